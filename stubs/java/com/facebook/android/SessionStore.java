/*
 * Stand-in for the Facebook SDK sample's SessionStore: keeps the session's token in
 * private prefs across starts.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

	private static final String KEY = "session-token";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(Facebook.PREFS, Context.MODE_PRIVATE);
	}

	public static boolean save(Facebook session, Context context) {
		return prefs(context).edit().putString(KEY, session.getAccessToken()).commit();
	}

	public static boolean restore(Facebook session, Context context) {
		session.setAccessToken(prefs(context).getString(KEY, null));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		prefs(context).edit().remove(KEY).commit();
	}
}
