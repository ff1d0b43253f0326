/*
 * Main settings screen, built from an XML preference resource. Clicking an entry logs an analytics
 * event and then logs out, opens notification settings, the terms, a feedback email or the
 * tutorial. Logout clears three local databases and hands a result back to the caller. The screen
 * finishes itself in onStop unless a click has just opened one of its own sub-screens. onStart
 * clears that flag each time the screen comes back.
 */
package com.bridenia.mitmi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.FENBETRA.PlanesBBDD;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class Preferences extends PreferenceActivity {
	private Preference preferenceNotification, feedback, logout, tutorial, privacy;
	private String userMeID;
	/**
	 * Set by each click that leaves for another screen, so onStop keeps this activity alive while
	 * that screen is open.
	 */
	private boolean subScreenOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored user ID, or an empty string if none is saved, is passed to the analytics
		// session on every start.
		userMeID = prefs.getString("userID", "");

		logout = (Preference) findPreference("preferenceLogOut");
		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				//log
				try{
				// Analytics calls are wrapped so a logging failure cannot stop the action that
				// follows.
				FlurryAgent.logEvent("Ajustes: cerrar sesi\u2014n");
		 	}catch(Exception e){
		 		e.printStackTrace();
		 	}
				
				// borramos las TABLAS
				ChatBBDD chatBBDD = new ChatBBDD(getApplicationContext());
				// The three local databases are wiped before the screen reports logout, so the
				// caller never sees stale chats, events or plans.
				chatBBDD.borrarTablas();
				EventsData eventsData = new EventsData(getApplicationContext());
				eventsData.borrarTablas();
				PlanesBBDD planesBDD = new PlanesBBDD(getApplicationContext());
				planesBDD.borrarTablas();

				
				Intent mIntentBroadCasted = new Intent();
				Bundle mobjBundle = new Bundle();
				// These two extras are the only signal of logout that the caller receives with
				// RESULT_OK.
				mobjBundle.putBoolean("closeMain", true);
				mobjBundle.putBoolean("stayInMainActivity", true);
				mIntentBroadCasted.putExtras(mobjBundle);

				// When this activity is embedded in a parent activity, the result is set on the
				// parent, because that is the one the caller receives.
				if(getParent() == null)
					setResult(RESULT_OK, mIntentBroadCasted);
				 else
					getParent().setResult(RESULT_OK, mIntentBroadCasted);
				
				finish();

				// Returning true marks the click as handled. The other entries that start screens
				// return false.
				return true;
			}
		});

		preferenceNotification = (Preference) findPreference("preferenceNotification");
		preferenceNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes: ver editar notificaciones");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				Intent intent = new Intent(getApplicationContext(), PreferencesNotifications.class);
				subScreenOpen = true;
				startActivity(intent);
				return true;
			}
		});

		privacy = (Preference) findPreference("preferenceTermsOfService");
		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes: ver tos");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				Intent intent = new Intent(getApplicationContext(), Privacy.class);
				subScreenOpen = true;
				startActivity(intent);
				return false;
			}
		});

		feedback = (Preference) findPreference("preferenceFeedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes: enviar feedback");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
				
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				// Spaces in the localized subject are replaced by hand so the mailto URI parses;
				// for example "Send feedback" becomes "Send%20feedback".
				emailIntent.setData(Uri.parse(("mailto:info@mail.example?subject=" + getResources().getString(R.string.feedbackSubject)).replace(" ", "%20")));
				subScreenOpen = true;
				startActivity(Intent.createChooser(emailIntent, "Email"));
				return false;
			}
		});

		tutorial = (Preference) findPreference("preferenceTutorial");
		tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// log
				try{
					FlurryAgent.logEvent("Ajustes: ver tutorial");
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}
	
				Intent intent = new Intent(getApplicationContext(), Tutorial.class);
				subScreenOpen = true;
				startActivity(intent);
				return false;
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);

		// Leaving by Home or to another app closes the screen. Only a sub-screen opened from here
		// keeps it on the back stack.
		if (!subScreenOpen)
			finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start, so returning from a sub-screen re-arms the finish in onStop.
		subScreenOpen = false;
		FlurryAgent.onStartSession(Preferences.this, "FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
