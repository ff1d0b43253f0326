/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (a sign-in service that
 * cannot be had here): logout ends the session and reports on the main looper.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/** Ends the session now; a later authorize signs in again. */
	public void logout(Context context, final BaseRequestListener listener) {
		facebook.setAccessToken(null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete("true", null);
			}
		});
	}
}
