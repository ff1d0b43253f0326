package com.bridenia.mitmi.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridenia.mitmi.R;

/**
 * A plan (TabActivities.selectedActivity) in two tabs, its info (ActivityTabInfo) and its guests
 * (ActivityTabGuests). The header holds what both tabs reach through getParent(): the progress
 * bar and the add-guests and edit buttons, which the tabs show when the plan allows them.
 */
public class ActivityInfo extends TabActivity {

	/** Set when the plan has been edited from the guests tab; the info tab then loads it again. */
	public static boolean updateAfterEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.tabActivityInfo, R.layout.tabs_activities_left, ActivityTabInfo.class);
		addTab(tabHost, R.string.tabActivityGuests, R.layout.tabs_activities_right, ActivityTabGuests.class);
		tabHost.setCurrentTab(0);
	}

	private void addTab(TabHost tabHost, int text, int indicator, Class<?> tab) {
		View view = LayoutInflater.from(this).inflate(indicator, null);
		((TextView) view.findViewById(R.id.tabsText)).setText(text);
		tabHost.addTab(tabHost.newTabSpec(getString(text)).setIndicator(view).setContent(new Intent(this, tab)));
	}
}
