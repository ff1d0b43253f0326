/*
 * Keeps the map following the device. Each new fix is turned into a GeoPoint: the map jumps to it
 * on the where-new screen unless the user has panned, and glides to it anywhere else. The fix is
 * also saved to the default shared preferences before the overlay's own handling runs.
 */
package com.bridenia.mitmi;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class MyLocation extends MyLocationOverlay {
	public static boolean hasChangedLocation = false; // sirve para saber si se ha actualizado la localizacion o ya no
	private MapView mapView;
	private boolean isActivityWhereNew; // si llamamos desde el mapa
	private Context context;

	public MyLocation(Context context, MapView mapView, boolean activity) {
		super(context, mapView);
		this.mapView = mapView;
		this.context = context;
		hasChangedLocation = false;
		this.isActivityWhereNew = activity;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {

		if (isActivityWhereNew) { // ActivityWhereNew
			if (!ActivityWhereNew.userMovedMap) {
				GeoPoint mGeoPoint;
				// GeoPoint takes integer microdegrees, so a latitude of 40.4168 becomes (int)
				// 40416800.0 = 40416800; any digits beyond the sixth decimal are truncated.
				mGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
				mapView.getController().setCenter(mGeoPoint);
			}
		} else {
			GeoPoint mGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapView.getController().animateTo(mGeoPoint);
		}

		// The flag is raised only while the user has not panned, so a fix received after panning
		// does not count as an update.
		if (!ActivityWhereNew.userMovedMap)
			hasChangedLocation = true;

		// actualizamos localizacion
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("lat", (float) location.getLatitude());
		editor.putFloat("lon", (float) location.getLongitude());
		editor.putFloat("lastTime", System.currentTimeMillis());
		editor.commit();
		// The superclass runs last, after the map has moved and the values are saved.
		super.onLocationChanged(location);
	}
}
