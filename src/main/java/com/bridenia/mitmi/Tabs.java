package com.bridenia.mitmi;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridenia.mitmi.activities.TabActivities;
import com.bridenia.mitmi.friends.MapsActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.mitmi.messages.TabMessages;
import com.bridenia.mitmi.places.TabPlaces;

/**
 * The main screen once signed in: a TabActivity whose tabs are, in this order, friends (0),
 * plans (1), places (2), the friends map (3) and messages (4). Its layout holds the header
 * views that the tabs look up through getParent(); each tab indicator holds an
 * imageViewRedBall.
 */
public class Tabs extends TabActivity {

	public static TabHost mTabHost;

	/** Set by a screen that closes the app with the back key: Tabs then closes too. */
	public static boolean appClosed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		appClosed = false;
		mTabHost = getTabHost();

		// One line a tab, at its index
		addTab(R.string.tabFriends, TabFriends.class); // 0: friends.TabFriends
		addTab(R.string.tabActivities, TabActivities.class); // 1: activities.TabActivities
		addTab(R.string.tabPlaces, TabPlaces.class); // 2: places.TabPlaces
		addTab(R.string.tabMap, MapsActivity.class); // 3: friends.MapsActivity
		addTab(R.string.tabMessages, TabMessages.class); // 4: messages.TabMessages

		FriendAdder.friendAdder(this); // a launch counts; now and then it offers to add friends
		registerReceiver(redBall, new IntentFilter(TabActivities.UPDATE_UI_ACTION));
	}

	/** Shows the messages tab's red ball on an inbox notification, whichever tab is shown. */
	private final BroadcastReceiver redBall = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mTabHost.getTabWidget().getChildAt(4).findViewById(R.id.imageViewRedBall).setVisibility(View.VISIBLE);
		}
	};

	private void addTab(int label, Class<?> activity) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.textViewTab)).setText(label);
		TabHost.TabSpec tab = mTabHost.newTabSpec(getString(label)).setIndicator(indicator);
		tab.setContent(new Intent(this, activity));
		mTabHost.addTab(tab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appClosed) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(redBall);
		super.onDestroy();
	}
}
