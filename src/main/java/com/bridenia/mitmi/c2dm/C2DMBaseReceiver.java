/*
 * Turns the push service's intents into callbacks, one intent at a time, on the service's worker
 * thread. onHandleIntent reads each intent's action and extras and calls at most one of the four
 * abstract methods, which subclasses implement. The string passed to the constructor names that
 * worker thread.
 */
package com.bridenia.mitmi.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * The service that C2DMBroadcastReceiver hands the push service's intents to: a
 * REGISTRATION intent becomes onRegistered, onUnregistered or onError, a RECEIVE intent
 * onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	public abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			// This check runs first, so an intent with both "unregistered" and "error" counts as
			// an unregistration. A REGISTRATION intent with none of the three extras is dropped
			// without a callback.
			if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			} else if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
