/*
 * Stand-in for Google Maps v1's MapActivity (the maps add-on cannot be had here): the
 * activity that hosts a MapView, which asks it isLocationDisplayed after each move or redraw.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
