/*
 * Stand-in for Google Maps v1's Overlay (the maps add-on cannot be had here): a layer of a
 * MapView, offered each tap on the map, topmost first.
 */
package com.google.android.maps;

public abstract class Overlay {

	/** Returns true when this layer handled the tap at p. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
