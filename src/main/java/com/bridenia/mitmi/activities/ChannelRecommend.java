/*
 * Lets the user choose three ways to push a channel: in mitmi, on Facebook and on Twitter.
 * Checking Facebook or Twitter without a stored token first starts a login, either the Facebook
 * authorize flow or ConnectTwitter. A failed or abandoned login unchecks the box again. On accept
 * the choices are either returned to the caller as extras or, for an existing channel, sent by the
 * Recommend task with tokens read from preferences. The Facebook flow shares mFacebook and
 * registerFacebook between facebook(), its listener and onActivityResult.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.ConnectTwitter;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.util.HashMap;

/**
 * Recommends a mitpoint in mitmi (promotes it), on Facebook and on Twitter. Opened from
 * CreateChannel, it hands the three choices back (recommendMitmi, recommendFacebook,
 * recommendTwitter) for the channel about to be created; opened from ChannelView with
 * "fromViewingMitpoint" and "channelID", it sends them for that channel itself.
 */
public class ChannelRecommend extends Activity {

	private CheckBox checkMitmi, checkFacebook, checkTwitter;
	private boolean fromViewingMitpoint;
	private String channelID;
	private boolean twitterPressed;
	/**
	 * Set once onActivityResult has saved the session, so the authorize listener's onComplete does
	 * not save it a second time.
	 */
	private boolean registerFacebook;
	private Facebook mFacebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_recommend);

		// Without extras, fromViewingMitpoint stays false and channelID null, so accept returns
		// the choices instead of sending them.
		if (getIntent() != null && getIntent().getExtras() != null) {
			fromViewingMitpoint = getIntent().getBooleanExtra("fromViewingMitpoint", false);
			channelID = getIntent().getStringExtra("channelID");
		}

		checkMitmi = (CheckBox) findViewById(R.id.checkBoxRecommendMitmi);
		checkFacebook = (CheckBox) findViewById(R.id.checkBoxRecommendFacebook);
		checkTwitter = (CheckBox) findViewById(R.id.checkBoxRecommendTwitter);

		final SharedPreferences prefs = Prefs.get(this);

		checkFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A new login is needed when no token is stored or when the stored permission
				// string differs from the current one. Unchecking does nothing here.
				if (isChecked && (prefs.getString("facebookAccessToken", "").equals("")
						|| !prefs.getString("fbPermissions", "").equals(permissions()))) {
					facebook();
				}
			}
		});

		checkTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a missing token opens ConnectTwitter. twitterPressed tells onResume to
				// check the outcome once the screen is back.
				if (isChecked && prefs.getString("twitterToken", "").equals("")) {
					twitterPressed = true;
					startActivityForResult(new Intent(getApplicationContext(), ConnectTwitter.class), 20);
				}
			}
		});

		Button buttonAccept = (Button) findViewById(R.id.buttonRecommendAccept);
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fromViewingMitpoint) {
					new Recommend().execute();
				} else {
					Intent result = new Intent();
					result.putExtra("recommendMitmi", checkMitmi.isChecked());
					result.putExtra("recommendFacebook", checkFacebook.isChecked());
					result.putExtra("recommendTwitter", checkTwitter.isChecked());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}

	/** The permissions joined as the other screens store them in "fbPermissions". */
	private static String permissions() {
		// Each permission is followed by a comma, so permissions p1 and p2 give "p1,p2," and an
		// empty list gives "". The result is compared with "fbPermissions" character for
		// character.
		String permissions = "";
		for (String permission : Mitmi.mPermissions) {
			permissions += permission + ",";
		}
		return permissions;
	}

	private void facebook() {
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The current session is logged out first, with its reply ignored, before authorize asks
		// again with Mitmi.mPermissions.
		SessionEvents.onLogoutBegin();
		new AsyncFacebookRunner(mFacebook).logout(getApplicationContext(), new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
			}
		});
		mFacebook.authorize(this, Mitmi.mPermissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// When onActivityResult got here first, the session is already saved and this save
				// is skipped.
				if (!registerFacebook) {
					saveFacebookSession();
				}
			}

			public void onFacebookError(FacebookError error) {
				loginFailed(error.getMessage());
			}

			public void onError(DialogError error) {
				loginFailed(error.getMessage());
			}

			public void onCancel() {
				loginFailed("Action Canceled");
			}
		});
	}

	private void saveFacebookSession() {
		SessionStore.save(mFacebook, getApplicationContext());
		Prefs.get(this).edit().putString("facebookAccessToken", mFacebook.getAccessToken())
				.putString("fbPermissions", permissions()).commit();
		SessionEvents.onLoginSuccess();
	}

	/**
	 * Covers the Facebook error, dialog error and cancel paths alike. The box is unchecked and the
	 * toast shown on the UI thread through runOnUiThread.
	 */
	private void loginFailed(String message) {
		SessionEvents.onLoginError(message);
		runOnUiThread(new Runnable() {
			public void run() {
				checkFacebook.setChecked(false);
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK under request code 32665 is handled. registerFacebook is set before
		// authorizeCallback, so if the callback completes through the listener, the session is
		// still saved only once, by the next line.
		if (requestCode == 32665 && resultCode == RESULT_OK) {
			registerFacebook = true;
			if (mFacebook == null)
				mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			mFacebook.authorizeCallback(requestCode, resultCode, data);
			saveFacebookSession();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Back from ConnectTwitter: the box stays checked only if it stored a token.
		if (twitterPressed) {
			twitterPressed = false;
			// setChecked re-enters the Twitter listener. With a token present it does nothing, and
			// an unchecked box never starts a login.
			checkTwitter.setChecked(!Prefs.get(this).getString("twitterToken", "").equals(""));
		}
		super.onResume();
	}

	/** Sends the recommendation of channelID: the same fields CreateChannel sends on creation. */
	private class Recommend extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Each field is added only for its checked box. "user_id" is always sent.
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("user_id", prefs.getString("userID", ""));
			if (checkMitmi.isChecked())
				data.put("promote_mitmi", "Y");
			if (checkFacebook.isChecked())
				data.put("facebook_token", prefs.getString("facebookAccessToken", ""));
			if (checkTwitter.isChecked()) {
				data.put("twitter_token", prefs.getString("twitterToken", ""));
				data.put("twitter_token_secret", prefs.getString("twitterTokenSecret", ""));
			}
			try {
				// The channel is updated with PUT. Any exception yields null, which onPostExecute
				// reports as a connection problem.
				return Connection.postMultiPart("https://api.channel-server.example/AppServer/api/channel/" + channelID, data, "PUT", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or blank reply keeps the screen open so the user can try again. Only a
			// non-blank reply finishes it.
			if (result != null && result.trim().length() > 0) {
				Toast.makeText(getApplicationContext(), R.string.textRecommendDone, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
