/*
 * Lets the user choose people from three tabs and hands the choices back. onCreate reads three
 * intent flags into static fields and builds the tabs. On accept, the picks are gathered from the
 * three tab classes and the friend list is saved to preferences. For a future check-in, the picks
 * are packed into the result intent. When inviting, the picks are posted on a worker thread for
 * TabActivities.selectedActivity before the result is set. Otherwise the result is returned at
 * once. Results go to the parent activity when there is one.
 */
package com.bridenia.mitmi.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.HashMap;

public class TabActivityWho extends TabActivity {

	public static boolean fromInviteFriend;
	public static boolean editActivity;
	public static boolean futureCheckin;

	private Button buttonAccept;
	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity_who);

		// These are static, so each one is reassigned on every create; otherwise a value from an
		// earlier launch would carry over.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("inviteExtra")) fromInviteFriend = true;
		else fromInviteFriend = false;

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("editActivity")) editActivity = true;
		else editActivity = false;

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("futureCheckin")) futureCheckin = true;
		else futureCheckin = false;

		// Guests added to a plan start from none chosen.
		if (fromInviteFriend) CreateActivity.resetGuests(this);

		buttonAccept = (Button) findViewById(R.id.buttonActivityWhoAccept);
		buttonAccept.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The picks are read through newly built instances of each tab class, not through
				// the running tab activities.
				ActivityWhoOtherFriends btnWhoOtherFriend = new ActivityWhoOtherFriends();
				String[] otherFriends = btnWhoOtherFriend.acceptButton();
				ActivityWhoFacebook btnWhoFacebook = new ActivityWhoFacebook();
				String[] facebookFriends = btnWhoFacebook.acceptButton();
				ActivityWho btnWho = new ActivityWho();
				String mitmiFriends = btnWho.acceptButton(getApplicationContext());

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();

				// A null or empty list leaves any previously saved "Login.mFriend" untouched.
				if (ActivityWho.mFriend != null && ActivityWho.mFriend.size() > 0) {

					String serializedMFriend = SerializeObjects.objectToString(ActivityWho.mFriend);
					editor.putString("Login.mFriend", serializedMFriend);
					editor.commit();
				}

				Intent intent = new Intent();

				// Only a future check-in carries the picks back. Otherwise the result intent has
				// no extras.
				if (futureCheckin) {

					Bundle bundle = new Bundle();
					bundle.putString("mitmiFriends", mitmiFriends);
					bundle.putString("facebookFriends", facebookFriends[0]);
					bundle.putString("facebookFriendsJSON", facebookFriends[1]);
					bundle.putString("phoneFriends", otherFriends[0]);
					bundle.putString("emailFriends", otherFriends[1]);
					intent.putExtras(bundle);
				}

				// Returning here leaves setResult and finish to inviteGuests, which runs them only
				// after the network call.
				if (fromInviteFriend) {
					inviteGuests(intent);
					return;
				}

				// Return the results.
				if (getParent() == null) setResult(RESULT_OK, intent);
				else getParent().setResult(RESULT_OK, intent);

				finish();
			}
		});

		createTabs();
	}

	/** Invites the chosen guests to the plan on view, then hands back the result. */
	private void inviteGuests(final Intent intent) {

		// The post runs off the UI thread. The result is then set on the UI thread through
		// runOnUiThread.
		new Thread(new Runnable() {

			public void run() {

				// Starts as canceled, so any exception in the block, such as a null
				// selectedActivity or a failed post, returns RESULT_CANCELED.
				int result = RESULT_CANCELED;
				try {
					SharedPreferences prefs = Prefs.get(getApplicationContext());
					HashMap<String, String> data = CreateActivity.guests(TabActivities.selectedActivity.getOtherInvitedPeopleManualEntered());
					// The "phones" entry built by CreateActivity.guests is dropped before posting.
					data.remove("phones");
					data.put("user_id", prefs.getString("userID", ""));
					data.put("access_token", prefs.getString("facebookAccessToken", ""));
					Connection.postMethod(Connection.URL_MITMI_SERVER_SINGLE + "activity/" + TabActivities.selectedActivity.getActivityID() + "/invite", data, "PUT", prefs);
					// Set only once postMethod has returned without throwing.
					TabActivities.updateAfterCreatingActivity = true;
					result = RESULT_OK;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				final int resultCode = result;
				runOnUiThread(new Runnable() {

					public void run() {

						// Mirrors the direct path: when the screen is hosted inside a parent, the
						// parent carries the result.
						if (getParent() == null) setResult(resultCode, intent);
						else getParent().setResult(resultCode, intent);
						finish();
					}
				});
			}
		}).start();
	}

	private void createTabs() {

		// Initialize the tabs.
		setupTabHost();
		setupTab(getResources().getString(R.string.tabActivityWhoMitmi), new Intent(this, ActivityWho.class));
		setupTab(getResources().getString(R.string.tabActivityWhoFacebook), new Intent(this, ActivityWhoFacebook.class));
		setupTab(getResources().getString(R.string.tabActivityWhoOther), new Intent(this, ActivityWhoOtherFriends.class));

		// Selecting tabs 2, 1 and 0 in turn has TabHost create each tab's activity, ending on the
		// first tab.
		mTabHost.setCurrentTab(2);
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
	}

	private void setupTabHost() {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// On SDK levels above 10 the tab divider drawable is cleared.
		if (Build.VERSION.SDK_INT > 10) mTabHost.getTabWidget().setDividerDrawable(null);

		// Set up the tab host.
		mTabHost.setup();
	}

	private void setupTab(String tag, Intent intent) {

		View tabview = createTabView(mTabHost.getContext(), tag);

		// The label is both the tab's tag and the key createTabView uses to pick the indicator
		// layout.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);

		// Add the tab.
		mTabHost.addTab(setContent);
	}

	private View createTabView(final Context context, final String text) {

		View view;
		TextView tv;

		// The layout is chosen by comparing the label with the tab string resources. Any label
		// other than the first two gets the right-hand layout, so the three labels must stay
		// distinct.
		if (text.equals(getResources().getString(R.string.tabActivityWhoMitmi))) {

			view = LayoutInflater.from(context).inflate(R.layout.tabs_activities_left, null);
			tv = (TextView) view.findViewById(R.id.tabsText);
			tv.setText(text);
		}
		else if (text.equals(getResources().getString(R.string.tabActivityWhoFacebook))) {

			view = LayoutInflater.from(context).inflate(R.layout.tabs_activities_center, null);
			tv = (TextView) view.findViewById(R.id.tabsText);
			tv.setText(text);
		}
		else {

			view = LayoutInflater.from(context).inflate(R.layout.tabs_activities_right, null);
			tv = (TextView) view.findViewById(R.id.tabsText);
			tv.setText(text);
		}

		return view;
	}
}
