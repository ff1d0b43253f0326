/*
 * Notification settings screen, built from its own XML resource. A master "silenceNotificationAll"
 * entry enables or disables six per-type entries. Each entry logs an analytics event when clicked.
 * The enabled state is set once at creation and again on every click of the master entry, from the
 * stored boolean. The screen finishes in every onStop, so each visit rebuilds it from the stored
 * values.
 */
package com.bridenia.mitmi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class PreferencesNotifications extends PreferenceActivity {
	/**
	 * The six child fields are assigned after the master listener is registered. That works
	 * because the listener reads them only on a click, after onCreate has set them all.
	 */
	private Preference all, chat, friend, newActivity, commentActivity, editActivity, channelPromoted;
	private String userMeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_notifications);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored ID, or an empty string, becomes the analytics user ID in onStart.
		userMeID = prefs.getString("userID", "");

		all = (Preference) findPreference("silenceNotificationAll");

		all.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// A missing key counts as true. True enables every child entry and false disables
				// all six, matching the block at the end of onCreate.
				Boolean enable = preferences.getBoolean("silenceNotificationAll", true);

				if (enable) {
					chat.setEnabled(true);
					friend.setEnabled(true);
					newActivity.setEnabled(true);
					commentActivity.setEnabled(true);
					editActivity.setEnabled(true);
					channelPromoted.setEnabled(true);
				} else {
					chat.setEnabled(false);
					friend.setEnabled(false);
					newActivity.setEnabled(false);
					commentActivity.setEnabled(false);
					editActivity.setEnabled(false);
					channelPromoted.setEnabled(false);
				}

				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: desactivar todas notificaciones");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				// Returning true marks the click as handled; no other handling runs in this
				// listener.
				return true;
			}
		});

		chat = (Preference) findPreference("silenceNotificationChat");
		chat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: chat");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				// The per-type entries only log. Their enabled state changes only through the
				// master entry.
				return true;
			}
		});

		friend = (Preference) findPreference("silenceNotificationFriend");
		friend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: amigo");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				return true;
			}
		});

		newActivity = (Preference) findPreference("silenceNotificationActivityInvitation");
		newActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: nueva actividad");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				return true;
			}
		});

		commentActivity = (Preference) findPreference("silenceNotificationActivityComment");
		commentActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: comentario actividad");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				return true;
			}
		});

		editActivity = (Preference) findPreference("silenceNotificationActivityEdit");
		editActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: editar actividad");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				return true;
			}
		});

		channelPromoted = (Preference) findPreference("silenceNotificationChannelPromotion");
		channelPromoted.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes notificaciones: promocion mitmpoint");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				return true;
			}
		});

		// The child entries are synced to the stored master value before the screen is shown. A
		// fresh install, with no key, starts with all six enabled.
		if (prefs.getBoolean("silenceNotificationAll", true)) {
			chat.setEnabled(true);
			friend.setEnabled(true);
			newActivity.setEnabled(true);
			commentActivity.setEnabled(true);
			editActivity.setEnabled(true);
			channelPromoted.setEnabled(true);

		} else {
			chat.setEnabled(false);
			friend.setEnabled(false);
			newActivity.setEnabled(false);
			commentActivity.setEnabled(false);
			editActivity.setEnabled(false);
			channelPromoted.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each start and stop pair opens and closes one analytics session and one tracker activity
		// for this screen.
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
		 
		// The screen closes whenever it stops, so leaving it by any route does not keep it on the
		// back stack.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so the two calls stay paired on every
		// visit.
		FlurryAgent.onStartSession(PreferencesNotifications.this, "FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
