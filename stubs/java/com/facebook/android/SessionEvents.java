/*
 * Stand-in for the Facebook SDK sample's SessionEvents: tells the registered listeners
 * of sign-in results.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners)) {
			l.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners)) {
			l.onAuthFail(error);
		}
	}

	/** Logout listeners: the app registers none, so there is no one to tell. */
	public static void onLogoutBegin() {
	}

	public static void onLogoutFinish() {
	}
}
