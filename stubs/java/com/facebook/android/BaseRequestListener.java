/*
 * Stand-in for the Facebook SDK sample's BaseRequestListener: the callback of an
 * AsyncFacebookRunner request; subclasses handle the response.
 */
package com.facebook.android;

public abstract class BaseRequestListener {
	public abstract void onComplete(String response, Object state);
}
