/*
 * Shows the signed-in user and their friends as picture markers on a map, and lets the user step
 * through friends with left and right buttons or jump back to their own spot. onCreate restores
 * the friend list and the user from default shared preferences, keeps only friends with both
 * coordinates, and sets each friend's distance from the stored "lat"/"lon" before sorting. It then
 * adds a zoom overlay, the user's marker, a location overlay and one single-item MyItemizedOverlay
 * per friend. The button handlers share the position index and find a friend's marker by matching
 * its userID.
 */
package com.bridenia.mitmi.friends;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.MyLocation;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.ZoomOverlay;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapsActivity extends MapActivity {
	/**
	 * Friends that have both a latitude and a longitude, in the order the arrow buttons step
	 * through.
	 */
	private ArrayList<Person> personMap;

	private ImageLoader imageLoader;
	private MapView mapView;

	private MyLocation myLocationOverlay;
	private MyItemizedOverlay itemizedoverlay = null;

	/**
	 * Scratch values written by drawFriends, drawUser and the button handlers; they only carry
	 * data from one step to the next.
	 */
	private String name;
	private String place;
	private String picture;
	private double lon;
	private double lat;
	private Bitmap bitmap;

	private Person personMe;
	private Button buttonLeft;
	private Button buttonGeo;
	private Button buttonRight;

	/**
	 * Index into personMap of the friend last centred; -1 means none, so the first right press
	 * selects index 0 and the first left press wraps to the last friend.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.position = -1;
		setContentView(R.layout.map);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		this.personMap = new ArrayList<Person>();
		String serializedMFriend = prefs.getString("Login.mFriend", "");
		ArrayList<Person> mFriend = null;
		// An empty string is the "nothing saved" default, so the map then starts with no friends.
		if (!serializedMFriend.equals("")) {
			Object obj = SerializeObjects
					.stringToObject(serializedMFriend.toString());
			mFriend = (ArrayList<Person>) obj;
		} else {
			mFriend = new ArrayList<Person>();
		}
		for (Person person : mFriend) {
			String personLat = person.getLat();
			String personLon = person.getLon();
			if (personLat != null && !personLat.equals("")) {
				if (personLon != null && !personLon.equals("")) {
					personMap.add(person);
				}
			}
		}

		// Login.mUserMe is a static shared with the login screen; it is rebuilt from preferences
		// only when that cache is empty, and a blank Person is used if nothing was saved.
		if (Login.mUserMe == null) {
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if (!serializedMUserMe.equals("")) {
				Object obj = SerializeObjects
						.stringToObject(serializedMUserMe.toString());
				Login.mUserMe = (Person) obj;
			} else {
				Login.mUserMe = new Person();
			}
		}
		personMe = Login.mUserMe;

		// Missing "lat"/"lon" preferences default to 0, so distances are then measured from
		// latitude 0, longitude 0.
		setDistance(personMap, prefs.getFloat("lat", 0), prefs.getFloat("lon",
				0));
		Person.sortArrayListDistance(personMap);

		imageLoader = new ImageLoader(getApplicationContext());

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.getController().setZoom(17);
		mapView.getOverlays().add(new ZoomOverlay(getBaseContext(), mapView));
		// The user's marker is added before the location overlay and before every friend marker,
		// so it is the first MyItemizedOverlay in the overlay list.
		drawUser();
		myLocationOverlay = new MyLocation(getApplicationContext(), mapView,
				false);
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
		mapView.postInvalidate();

		drawFriends();

		buttonLeft = (Button) this.findViewById(R.id.buttonLeft);
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears any open balloon before the map moves.
				if (itemizedoverlay != null) {
					itemizedoverlay.setFocus(null);
				}
				position--;
				// Wraps around: from -1 the index becomes -2, then size-1; with an empty list it
				// stays at -1 and the check below skips the move.
				if (position < 0) {
					position = personMap.size() - 1;
				} else if (position > personMap.size() - 1) {
					position = 0;
				}
				if (position >= 0 && position < personMap.size()) {
					try {
						// GeoPoint takes integer microdegrees, e.g. 40.4168 becomes 40416800.
						lat = Double.parseDouble(personMap.get(position)
								.getLat())
								* 1e6;
						lon = Double.parseDouble(personMap.get(position)
								.getLon())
								* 1e6;

						GeoPoint point = new GeoPoint((int) lat, (int) lon);
						MapController mapControl = mapView.getController();
						mapControl.animateTo(point);

						List<Overlay> lista = mapView.getOverlays();
						MyItemizedOverlay item = null;
						// Every overlay that is neither a ZoomOverlay nor a MyLocationOverlay is
						// cast to MyItemizedOverlay. The loop stops on the marker whose userID
						// matches the selected friend, and item is reset to null on a mismatch, so
						// it stays null if no marker matches.
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay
									|| overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyItemizedOverlay) overlay;
								String userID = item.getUserID();
								String userIDPersonMap = personMap
										.get(position).getUserID();
								if (userID.equals(userIDPersonMap)) {
									break;
								} else {
									item = null;
								}
							}
						}

						if (item != null) {
							// Focusing the marker's only item opens its balloon.
							item.setFocus(item.getItem(0));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		buttonRight = (Button) this.findViewById(R.id.buttonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemizedoverlay != null) {
					itemizedoverlay.setFocus(null);
				}
				position++;
				// From -1 the first press lands on index 0; past the end it wraps to 0. With an
				// empty list position becomes 0, but the range check below fails, so nothing
				// moves.
				if (position < 0) {
					position = 0;
				} else if (position > personMap.size() - 1) {
					position = 0;
				}

				if (position >= 0 && position < personMap.size()) {
					try {
						lat = Double.parseDouble(personMap.get(position)
								.getLat())
								* 1e6;
						lon = Double.parseDouble(personMap.get(position)
								.getLon())
								* 1e6;

						GeoPoint point = new GeoPoint((int) lat, (int) lon);
						MapController mapControl = mapView.getController();
						mapControl.animateTo(point);

						List<Overlay> lista = mapView.getOverlays();
						MyItemizedOverlay item = null;
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay
									|| overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyItemizedOverlay) overlay;
								String userID = item.getUserID();
								String userIDPersonMap = personMap
										.get(position).getUserID();
								if (userID.equals(userIDPersonMap)) {
									break;
								} else {
									item = null;
								}
							}
						}

						if (item != null) {
							item.setFocus(item.getItem(0));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		buttonGeo = (Button) this.findViewById(R.id.buttonGeo);
		buttonGeo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemizedoverlay != null) {
					itemizedoverlay.setFocus(null);
				}
				try {
					// Falls back to the stored "lat"/"lon" preferences, converted to microdegrees,
					// when the location overlay has no fix yet.
					GeoPoint point = myLocationOverlay.getMyLocation();
					if (point == null) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						lat = prefs.getFloat("lat", 0) * 1e6;
						lon = prefs.getFloat("lon", 0) * 1e6;
						point = new GeoPoint((int) lat, (int) lon);
					}
					if (point != null) {
						MapController mapControl = mapView.getController();
						mapControl.animateTo(point);
						List<Overlay> lista = mapView.getOverlays();
						MyItemizedOverlay item = null;
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay
									|| overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyItemizedOverlay) overlay;
								String userMeID = item.getUserID();
								String userIDPersonMap = personMe.getUserID();
								if (userMeID.equals(userIDPersonMap)) {
									break;
								} else {
									item = null;
								}
							}
						}

						// The user's old marker is swapped for a new one with the empty drawable
						// at the current point, so the balloon shows the user's name, place and
						// relative time at the new spot.
						if (item != null) {
							mapView.getOverlays().remove(item);
							Drawable vacio = getResources().getDrawable(
									R.drawable.vacio);
							itemizedoverlay = new MyItemizedOverlay(vacio,
									mapView, personMe.getUserID(), 20);
							String relativeTime = RelativeTime
									.getRelativeTime(
											(long) personMe.getTimestamp(),
											false, false);
							OverlayItem overlayitem = new OverlayItem(point,
									personMe.getName(), personMe.getPlace()
											+ " " + relativeTime);
							itemizedoverlay.addOverlay(overlayitem);
							mapView.getOverlays().add(itemizedoverlay);
							itemizedoverlay.setFocus(overlayitem);
						}
					}
					// Resets the friend cursor, so the arrows start again from the first or last
					// friend.
					position = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setDistance(ArrayList<Person> arrayPerson, float latitude,
			float longitude) {
		for (Iterator<Person> iterator = arrayPerson.iterator(); iterator
				.hasNext();) {
			Person person = iterator.next();
			// Location.distanceBetween puts the distance in metres in dist[0], and the bearings in
			// the next slots when the array is long enough.
			float[] dist = new float[3];
			try {
				double lat = Double.parseDouble(person.getLat());
				double lon = Double.parseDouble(person.getLon());
				Location.distanceBetween(latitude, longitude, lat, lon, dist);
				person.setDistance(dist[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void drawFriends() {
		for (int i = 0; i < personMap.size(); i++) {
			name = personMap.get(i).getName();
			place = personMap.get(i).getPlace();
			long timestamp = (long) personMap.get(i).getTimestamp();
			String relativeTime = RelativeTime.getRelativeTime(timestamp,
					false, false);
			picture = personMap.get(i).getPicture();
			// When no bitmap is available, drawOnMap falls back to the default profile picture.
			bitmap = imageLoader.getBitmap(picture, true, false);

			// The relative time is also stored on the Person, so other code reading it sees the
			// same text.
			personMap.get(i).setRelativeTime(relativeTime);
			try {
				String latitude = personMap.get(i).getLat();
				String longitude = personMap.get(i).getLon();
				if (latitude == null || latitude.equals("")) {
					continue;
				}
				if (longitude == null || longitude.equals("")) {
					continue;
				}
				lat = Double.parseDouble(latitude);
				lon = Double.parseDouble(longitude);
				drawOnMap(bitmap, lat, lon, name, place, relativeTime, false,
						personMap.get(i));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private void drawUser() {
		try {
			Drawable vacio = getResources().getDrawable(R.drawable.vacio);
			Bitmap bitmap = ((BitmapDrawable) vacio).getBitmap();
			name = personMe.getName();
			place = personMe.getPlace();
			long timestamp = (long) personMe.getTimestamp();
			String relativeTime = RelativeTime.getRelativeTime(timestamp,
					false, false);
			personMe.setRelativeTime(relativeTime);
			// Parsing fails if the user has no saved coordinates; the catch then leaves the user
			// without a marker.
			lat = Double.parseDouble(personMe.getLat());
			lon = Double.parseDouble(personMe.getLon());

			drawOnMap(bitmap, lat, lon, name, place, relativeTime, true,
					personMe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawOnMap(Bitmap bitmap, double lat, double lon, String name,
			String place, String relativeTime, boolean me, Person person) {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getApplicationContext()
					.getResources(), R.drawable.perfil);
		}
		Drawable drawable = createImage(bitmap);
		// GeoPoint works in microdegrees
		lat = lat * 1e6;
		lon = lon * 1e6;
		GeoPoint point = new GeoPoint((int) lat, (int) lon);
		// The balloon offset is 70 for framed friend markers and 20 for the user's own marker,
		// which uses the plain bitmap without the frame.
		int offset = 70;
		if (me) {
			offset = 20;
			drawable = new BitmapDrawable(bitmap);
		}
		// Each person gets their own overlay holding one item, and the field ends up pointing at
		// the last overlay drawn.
		itemizedoverlay = new MyItemizedOverlay(drawable, mapView,
				person.getUserID(), offset);
		OverlayItem overlayitem = new OverlayItem(point, name, place + " "
				+ relativeTime);
		itemizedoverlay.addOverlay(overlayitem);
		mapView.getOverlays().add(itemizedoverlay);
		System.gc();
	}

	@SuppressWarnings("deprecation")
	private Drawable createImage(Bitmap bitmap) {
		Drawable drawable = null;
		if (bitmap != null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int dpi = dm.densityDpi;

			// Smaller frame and picture on low and medium density screens
			int offsetBordeW = 0;
			int offsetBordeH = 0;
			int offsetFondo = 0;
			Drawable borde = null;
			switch (dpi) {
			case 120:
				offsetBordeW = 20;
				offsetBordeH = 37;
				offsetFondo = 20;
				break;
			case 160:
				offsetBordeW = 20;
				offsetBordeH = 37;
				offsetFondo = 20;
				break;
			default:
				break;
			}
			borde = getResources().getDrawable(R.drawable.mitmi_map_border);
			Bitmap scaledBorde = Bitmap.createScaledBitmap(((BitmapDrawable) borde)
					.getBitmap(), 83 - offsetBordeW, 125 - offsetBordeH, true);

			Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, 66 - offsetFondo,
					66 - offsetFondo, true);
			// The picture is drawn onto the frame 9 pixels in from its top-left corner.
			bitmap = overlay(scaledBorde, bmp2, false);

			drawable = new BitmapDrawable(bitmap);
		} else {
			drawable = getResources().getDrawable(android.R.color.transparent);
		}
		return drawable;
	}

	/**
	 * Returns a bitmap the size of bmp1 with bmp2 drawn on top, at the origin when fondo is true
	 * and at (9,9) otherwise. If drawing throws, whatever bmOverlay holds at that point is
	 * returned, which may be null.
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, boolean fondo) {
		Bitmap bmOverlay = null;
		try {
			bmOverlay = Bitmap.createScaledBitmap(bmp1, bmp1.getWidth(), bmp1
					.getHeight(), true);
			Canvas canvas = new Canvas(bmOverlay);

			canvas.drawBitmap(bmp1, new Matrix(), null);
			if (fondo) {
				canvas.drawBitmap(bmp2, 0, 0, null);
			} else {
				canvas.drawBitmap(bmp2, 9, 9, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmOverlay;
	}

	@Override
	protected void onPause() {
		// Rebuilds the view and location overlay if they are missing, so location updates can
		// always be switched off here and back on in onResume.
		if (mapView == null) {
			mapView = (MapView) findViewById(R.id.mapview);
		}
		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocation(getApplicationContext(),
					mapView, false);
		}
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView == null) {
			mapView = (MapView) findViewById(R.id.mapview);
		}
		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocation(getApplicationContext(),
					mapView, false);
		}
		myLocationOverlay.enableMyLocation();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Walks the whole view tree from the root layout, detaching background drawables and
		// removing child views.
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Children are visited before removeAllViews, because removing them first would leave
			// nothing to walk.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
