package com.bridenia.mitmi;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/** Zooms the map in by one level, centred on the point, when it is tapped twice in quick succession. */
public class ZoomOverlay extends Overlay {

	private final MapView mapView;
	private long lastTap = -1;

	public ZoomOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView map) {
		long now = SystemClock.uptimeMillis();
		boolean doubleTap = lastTap >= 0 && now - lastTap <= ViewConfiguration.getDoubleTapTimeout();
		lastTap = doubleTap ? -1 : now;
		if (doubleTap) {
			mapView.getController().animateTo(p);
			mapView.getController().setZoom(mapView.getZoomLevel() + 1);
		}
		return doubleTap;
	}
}
