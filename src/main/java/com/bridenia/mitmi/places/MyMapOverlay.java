/*
 * Map overlay of markers with info balloons, where tapping a balloon opens a detail screen for the
 * placeID given at construction. Markers are added with addOverlay and handed to the base class
 * through createItem and size. A tap on the current user's own marker opens the friends screen for
 * that user. Any other tap loads the place info from the server on a worker thread, passes it to
 * TabPlaces.placeParser and opens PlaceInfo, or shows a connection toast on failure.
 */
package com.bridenia.mitmi.places;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.json.JSONObject;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.FriendsActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class MyMapOverlay extends BalloonItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	/**
	 * Current user's id from preferences; it is compared with placeID to spot the user's own
	 * marker and is sent with the place request.
	 */
	private String userMeID = "";

	private ArrayList<Places> placesMap;
	
	private Context context;
	
	private String placeID;

	public MyMapOverlay(Drawable defaultMarker, MapView mapView, String placeID, int offset) {
		super(boundCenterBottom(defaultMarker), mapView, offset);
		
		context = mapView.getContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		userMeID = prefs.getString("userID", "");
		
		// Cached place list, read only to look up the source value for the request.
		String serializedArrayPlaces = prefs.getString("TabPlaces.lugares", "");
		
		if (placesMap == null) {
			if (!serializedArrayPlaces.equals("")) {
				placesMap = (ArrayList<Places>) SerializeObjects.stringToObject(serializedArrayPlaces);
			} else {
				placesMap = new ArrayList<Places>();
			}		
		}
		
		this.placeID = placeID;
	}
	
	public void addOverlay(OverlayItem overlay) {
	    m_overlays.add(overlay);
	    // populate() makes the base class re-read size and createItem, so the new marker gets
	    // drawn.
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
		if (placeID.equals(userMeID)) {
			Intent intent = new Intent(context, FriendsActivity.class);
			intent.putExtra("userID", placeID);
			intent.putExtra("me", true);
			context.startActivity(intent);
		} else {
			try {
				new Thread(new Runnable() {
					public void run() {
						try {
							
							String source = "";
							Places place = Places.findPlaceByid(placesMap, placeID);
							
							// The source parameter is added only when the place is found and has a
							// non-empty source.
							if (place != null && place.getSource() != null && !place.getSource().equals("")) {
								source = "&source=" + Places.findPlaceByid(placesMap, placeID).getSource();
							}
							
							String dataPlace = Connection.getURLContent("https://api.example/Server/api/place/" + placeID + "/info?user_id=" + userMeID + source, Prefs.get(context));
							
							
							// Parsing here throws on a reply that isn't a JSON object, which skips
							// placeParser and shows the toast.
							new JSONObject(dataPlace);
							TabPlaces.placeParser(dataPlace);
							
							Intent intent = new Intent(context, PlaceInfo.class);
							context.startActivity(intent);
							
						} catch (Exception e) {
							e.printStackTrace();
							// The worker thread has no looper, so the toast is posted to the main
							// one.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(context, R.string.connectionProblem, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Returning true marks the tap as handled, including when the request still runs in the
		// background.
		return true;
		
	}

	public String getPlaceID() {
		return placeID;
	}
	
	public String getUserMeID() {
		return userMeID;
	}
	
}
