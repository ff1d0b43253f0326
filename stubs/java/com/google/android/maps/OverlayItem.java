/*
 * Stand-in for Google Maps v1's OverlayItem (the maps add-on cannot be had here): a marked
 * point with a title and a snippet.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** A marker of its own, in place of its overlay's default one. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
