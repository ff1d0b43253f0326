/*
 * Map overlay that keeps its markers in a list and answers the map's createItem and size queries
 * from that list. Tapping a marker broadcasts a scroll request carrying the marker's title as an
 * integer id. It does this only while ActivityWhereNew.alreadyTapped is false, and sets that flag
 * on the first tap.
 */
package com.bridenia.mitmi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ActivityWhereItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context context;
	private String placeID;
	
	public ActivityWhereItemizedOverlay(Drawable defaultMarker, MapView mapView, String placeID) {
		// Anchors each marker's bottom centre on its map point.
		super(boundCenterBottom(defaultMarker));
		context = mapView.getContext();
		setPlaceID(placeID);
	}

	public void addOverlay(final OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate makes the map read the items again through size and createItem after each add.
		populate();
	}

	@Override
	protected OverlayItem createItem(final int i) {
		return m_overlays.get(i);
	}

	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onTap(final int index) {
		// Shared static guard: once set, further taps send nothing until the flag is cleared.
		if (!ActivityWhereNew.alreadyTapped){
			ActivityWhereNew.alreadyTapped = true;
			final Intent intentScroll = new Intent("com.bridenia.mitmi.activities.ActivityWhereNew.SCROLL_LIST_VIEW");
			try {
				// The title must be an integer string, e.g. "42" gives id 42; otherwise the
				// broadcast goes out with no id extra.
				intentScroll.putExtra("id", Integer.parseInt(m_overlays.get(index).getTitle()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			context.sendBroadcast(intentScroll);
		}
		return super.onTap(index);
	}

	public String getPlaceID() {
		return placeID;
	}

	public void setPlaceID(final String placeID) {
		this.placeID = placeID;
	}
}
