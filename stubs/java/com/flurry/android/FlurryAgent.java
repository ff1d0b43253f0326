/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (an analytics service that cannot be
 * had here): sessions, user ids and events are accepted and reported nowhere.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUserId(String userId) {
	}

	public static void logEvent(String eventId) {
	}
}
