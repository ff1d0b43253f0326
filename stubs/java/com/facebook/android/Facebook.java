/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service that cannot be
 * had here): authorize signs in at once as this device's Facebook account, whose token is
 * made once and kept in private prefs, and reports onComplete on the main looper.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {

	/** Callbacks of the sign-in and request dialogs. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	static final String PREFS = "facebook-standin";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in as this device's account with the given permissions. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString("account:" + appId, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("account:" + appId, token).commit();
		}
		accessToken = token;
		final Bundle values = new Bundle();
		values.putString("access_token", token);
		MAIN.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The sign-in result handed back through onActivityResult. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			accessToken = data.getStringExtra("access_token");
		}
	}

	/** Tokens of this stand-in do not expire, so there is never anything to extend. */
	public boolean extendAccessTokenIfNeeded(Context context, DialogListener listener) {
		return false;
	}

	/** Request dialogs (such as "apprequests") are sent as asked. */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		final Bundle values = new Bundle(parameters);
		MAIN.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(String token) {
		accessToken = token;
	}
}
