/*
 * Holds one map marker for a single user and opens that user's FriendsActivity when its balloon is
 * tapped. The marker is anchored at its bottom centre, and the offset controls where the balloon
 * appears. The "me" extra is true only when the marker's userID equals the "userID" stored in
 * default preferences.
 */
package com.bridenia.mitmi.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context c;
	private String userID;
	private String userMeID = "";

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView,
			String userID, int offset) {
		super(boundCenterBottom(defaultMarker), mapView, offset);
		c = mapView.getContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		userMeID = prefs.getString("userID", "");
		this.userID = userID;
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate() must follow each add so the overlay asks size() and createItem() again;
		// otherwise a new item is neither drawn nor tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		Intent intent = new Intent(c, FriendsActivity.class);
		intent.putExtra("userID", userID);
		// userMeID is an empty string when no "userID" preference is saved, so "me" is then false
		// for any non-empty userID.
		if (userID.equals(userMeID)) {
			intent.putExtra("me", true);
		} else {
			intent.putExtra("me", false);
		}
		c.startActivity(intent);
		return true;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserMeID() {
		return userMeID;
	}
}
