/*
 * Shows a map and a list of places found around the map centre, and lets the user pick either one
 * of those places or the reverse-geocoded address of the current point. The map framework's call
 * to isLocationDisplayed starts a GetAddress lookup. The first lookup to finish starts a SetPlaces
 * search, which parses the response into lugares, rebuilds the list through createView and redraws
 * the markers through drawPlaces. A SCROLL_LIST_VIEW broadcast with an "id" extra scrolls the list
 * to that row, highlights it and swaps that marker to the large orange style. The launch flags
 * decide whether a pick is returned to the caller, passed to FutureCheckinActivity or sent to the
 * server by EditPlace.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.MyLocation;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.ZoomOverlay;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.ReverseGeocode;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FutureCheckinActivity;
import com.bridenia.mitmi.places.TabPlaces;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends MapActivity so it can host the MapView. The two overlays added first in onCreate stay at
 * indexes 0 and 1, and drawPlaces treats every overlay after them as a place marker.
 */
public class ActivityWhereNew extends MapActivity {
	/**
	 * Action of the broadcast that mUpdateUIReceiver listens for. Its int extra "id" is read as a
	 * list position.
	 */
	public static final String SCROLL_LIST_VIEW = "com.bridenia.mitmi.activities.ActivityWhereNew.SCROLL_LIST_VIEW";

	private MapView mapView;
	private ListView listView;
	private TextView textAddress;
	private ProgressBar progressBar;
	private ImageButton buttonUpdateActivityWhere;
	private ImageButton buttonSearch;
	/**
	 * Each task reference is kept so that starting a newer task of the same kind can cancel the
	 * pending one first.
	 */
	private EditPlace editPlace;
	private GetAddress getAddress;
	private SetPlaces setPlaces;
	private Handler mHandler;

	/**
	 * The launch flags below are read from the Intent extras in onCreate. Pick handlers test them
	 * in a fixed order: fromEditPlan, then futureCheckin, then fromPhoto, and otherwise EditPlace.
	 */
	private boolean fromProposal;
	private boolean futureCheckin;
	private String activityID;
	private String interest;
	private boolean fromPhoto;
	private boolean fromEditPlan;

	private MyLocation myLocationOverlay;
	private LinearLayout linearLayoutActivityWhereCurrentAddress;
	private TextView listVoid;
	/**
	 * Point whose address is shown. Clicking the address row submits this point.
	 */
	private GeoPoint geoPoint;
	/**
	 * Gates the reverse-geocode lookup in isLocationDisplayed. It is set on a touch release and
	 * cleared once a lookup starts or after a geocode response moves the map.
	 */
	private boolean canReverseGeocode;
	/**
	 * When true, isLocationDisplayed looks up the user's fix instead of the map centre.
	 */
	private boolean firstAddress;
	/**
	 * Places from the last response. A place's index here is its list position, and drawPlaces
	 * also writes it as the marker's title.
	 */
	private ArrayList<Places> lugares;
	/**
	 * Set to false by setPlaces only for a response that holds a geocode but no "results". In that
	 * case SetPlaces skips drawing the markers.
	 */
	private boolean drawPlacesGeocode = true;
	public static boolean userMovedMap;
	/**
	 * Guards the automatic first search, so only the first completed address lookup triggers it.
	 */
	private boolean initialFilterSet;
	/**
	 * Search text. When it is non-empty, setSearchInitialFilter adds it as a name filter, and
	 * onResume runs that search once and then clears the text.
	 */
	public static String SEARCH;
	public static boolean alreadyTapped;
	private PlacesAdapter adapter;
	/**
	 * List position that is highlighted and shown with the large marker. -1 means none.
	 */
	private int idFromTap;
	public static boolean hasChangedLocation;
	/**
	 * Position that was highlighted before idFromTap, so scrollListView can shrink its marker
	 * back.
	 */
	private int previousIdFromTap;

	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra scrolls to position 0.
			int pos = intent.getIntExtra("id", 0);
			scrollListView(pos);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_where_new);

		// Defaults used when the activity is started without extras. interest then stays null.
		fromProposal = false;
		futureCheckin = false;
		activityID = "";
		if (getIntent() != null && getIntent().getExtras() != null) {
			fromProposal = getIntent().getBooleanExtra("fromProposal", false);
			// If extras exist but lack "activityID", this becomes null, and that null ends up in
			// the EditPlace URL.
			activityID = getIntent().getStringExtra("activityID");
			futureCheckin = getIntent().getBooleanExtra("futureCheckin", false);
			interest = getIntent().getStringExtra("interest");
			fromPhoto = getIntent().getBooleanExtra("fromPhoto", false);
			fromEditPlan = getIntent().getBooleanExtra("fromEditPlan", false);
		}

		// Created on the UI thread, so runnables posted to it, such as createView, run on that
		// thread.
		mHandler = new Handler();

		// Init map
		mapView = (MapView) findViewById(R.id.mapviewActivityWhere);
		// Starts at zoom level 17.
		mapView.getController().setZoom(17);
		// The zoom overlay ends up at index 0 and the location overlay at index 1. drawPlaces
		// keeps exactly these two when it clears the markers.
		mapView.getOverlays().add(new ZoomOverlay(getBaseContext(), mapView));
		myLocationOverlay = new MyLocation(getApplicationContext(), mapView, true);
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
		mapView.postInvalidate();

		textAddress = (TextView) findViewById(R.id.activityWhereTextCurrentAddress);
		// Lets the first location fix trigger an address lookup.
		canReverseGeocode = true;
		firstAddress = false;
		userMovedMap = false;
		initialFilterSet = false;
		hasChangedLocation = false;
		alreadyTapped = false;
		// These statics outlive the instance, so each new activity resets them here.
		SEARCH = "";
		idFromTap = -1;
		previousIdFromTap = -1;
		// Unregistered in onDestroy.
		registerReceiver(mUpdateUIReceiver, new IntentFilter(SCROLL_LIST_VIEW));
		// A finger release re-enables reverse geocoding, so the next isLocationDisplayed call
		// looks up the new map centre. Returning false lets the MapView still pan and zoom.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					canReverseGeocode = true;
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					userMovedMap = true;
				return false;
			}
		});

		linearLayoutActivityWhereCurrentAddress = (LinearLayout) findViewById(R.id.linearLayoutActivityWhereCurrentAddress);
		progressBar = (ProgressBar) findViewById(R.id.activityWhereBigProgressBar);
		// Stays visible until the first SetPlaces finishes.
		progressBar.setVisibility(View.VISIBLE);
		listVoid = (TextView) findViewById(R.id.activityWhereListVoid);
		listVoid.setVisibility(View.GONE);

		buttonUpdateActivityWhere = (ImageButton) findViewById(R.id.buttonUpdateActivityWhere);
		buttonUpdateActivityWhere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the place search around the current map centre, keeping any SEARCH text.
				setSearchInitialFilter();
			}
		});

		buttonSearch = (ImageButton) findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

	// Scroll to the element that has been clicked on the map
	private void scrollListView(final int pos) {
		// A broadcast can arrive before createView has looked up the list.
		if (listView == null)
			listView = (ListView) findViewById(R.id.listViewActivityWhere);

		// Shifts the highlight: the old position becomes previous and pos becomes current.
		previousIdFromTap = idFromTap;
		idFromTap = pos;
		alreadyTapped = false;
		// The scroll and re-bind are posted so they run after the current UI work.
		// notifyDataSetChanged re-runs getView, which paints the idFromTap row with the
		// highlighted background.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.smoothScrollToPosition(pos);
				adapter.notifyDataSetChanged();
			}
		});
		try {
			List<Overlay> lista = mapView.getOverlays();
			final int previousPos = previousIdFromTap;

			ActivityWhereItemizedOverlay item = null;
			// Pass 0 redraws the marker at pos large with the orange border. Pass 1 redraws the
			// previously highlighted marker small with the grey border.
			for (int i = 0; i < 2; i++) {
				final int at = (i == 0) ? pos : previousPos;

				// Pass 1 is skipped when the same position was tapped again, because that would
				// undo pass 0, or when nothing was highlighted before.
				if ((i == 1 && previousIdFromTap == idFromTap) || (i == 1 && previousIdFromTap == -1))
					break;

				// Searches the overlays for the marker whose place ID matches lugares.get(at). It
				// skips the zoom and location overlays and casts every other overlay to
				// ActivityWhereItemizedOverlay.
				for (Overlay row : lista) {
					if (row instanceof ZoomOverlay || row instanceof MyLocationOverlay)
						continue;

					item = (ActivityWhereItemizedOverlay) row;
					String placeID = item.getPlaceID();
					String placeIDMap = lugares.get(at).getPlaceID();
					// On a match, item keeps the matched overlay. Otherwise item is reset, so a
					// failed search leaves it null and nothing is redrawn.
					if (placeID.equals(placeIDMap)) {
						break;
					} else {
						item = null;
					}
				}

				if (item != null) {
					Bitmap category = ((BitmapDrawable) getResources().getDrawable(
							TabPlaces.getCategoryIcon(lugares.get(at).getPlaceCategory()))).getBitmap();
					if (category == null)
						category = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.perfil);

					Drawable picturePlace;
					if (i == 0)
						picturePlace = createPicture(category, true);
					else
						picturePlace = createPicture(category, false);

					// Centres the marker horizontally and puts its bottom edge on the point. For
					// example, an 83x125 image gets bounds (-41, -125, 41, 0).
					picturePlace.setBounds(-picturePlace.getIntrinsicWidth() / 2,
							-picturePlace.getIntrinsicHeight(), picturePlace.getIntrinsicWidth() / 2, 0);
					// Each marker overlay holds a single item, so index 0 is the place's item.
					item.getItem(0).setMarker(picturePlace);
				}
			}
		} catch (Exception e) {
			// A failure, such as a position outside lugares, is only logged.
			e.printStackTrace();
		}
	}

	// Draw Places on the Map
	private void drawPlaces() {
		try {
			if (mapView == null)
				mapView = (MapView) findViewById(R.id.mapviewActivityWhere);

			// Remove all the markers of the map
			int length = mapView.getOverlays().size();
			// Removes index 2 (length - 2) times, leaving only the zoom and location overlays. For
			// example, 7 overlays lead to 5 removals.
			for (int i = 2; i < length; i++) {
				mapView.getOverlays().remove(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int id;
		String address;
		String placeID;
		// Adds one small marker per place. The title is the place's index as text.
		for (int i = 0; i < lugares.size(); i++) {
			id = i;
			address = lugares.get(i).getPlaceAddress();
			Bitmap category = ((BitmapDrawable) getResources().getDrawable(
					TabPlaces.getCategoryIcon(lugares.get(i).getPlaceCategory()))).getBitmap();
			try {
				double lat = Double.parseDouble(lugares.get(i).getPlaceLat());
				double lon = Double.parseDouble(lugares.get(i).getPlaceLon());
				placeID = lugares.get(i).getPlaceID();
				drawOnMap(category, lat, lon, id, address, placeID, lugares.get(i), false, -1);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Redraws the map with the new set of overlays.
		mapView.invalidate();
	}

	// Draw each Place on the Map
	private void drawOnMap(Bitmap category, double lat, double lon, int id, String address, String placeID,
			Places mapPlace, boolean bigSize, int newPos) {
		// Falls back to a profile drawable when the category icon has no bitmap.
		if (category == null)
			category = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.perfil);

		Drawable picturePlace;
		if (bigSize)
			picturePlace = createPicture(category, true);
		else
			picturePlace = createPicture(category, false);
		
		// GeoPoint takes integer microdegrees, so 40.4168 becomes 40416800.
		lat = lat * 1E6;
		lon = lon * 1E6;

		// Place it on the map
		GeoPoint point = new GeoPoint((int) lat, (int) lon);
		ActivityWhereItemizedOverlay itemizedoverlay = new ActivityWhereItemizedOverlay(picturePlace, mapView, placeID);
		OverlayItem overlayitem = new OverlayItem(point, "" + id, null);
		itemizedoverlay.addOverlay(overlayitem);

		// newPos -1 appends the marker. A valid index inserts it there. Any other value leaves the
		// marker off the map.
		if (newPos == -1)
			mapView.getOverlays().add(itemizedoverlay);
		else if (newPos < mapView.getOverlays().size())
			mapView.getOverlays().add(newPos, itemizedoverlay);

		System.gc();
	}

	/**
	 * Builds a marker bitmap: the category icon drawn over a white square, which is then drawn at
	 * (9, 9) inside a grey border, or an orange one when bigSize is true.
	 */
	private Drawable createPicture(Bitmap category, boolean bigSize) {
		Drawable marker;
		if (category != null) {
			Drawable borde;
			if (bigSize)
				borde = getResources().getDrawable(R.drawable.mitmi_map_border_orange);
			else
				borde = getResources().getDrawable(R.drawable.mitmi_map_border_grey);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int offsetBordeW = 0, offsetBordeH = 0, offsetFondo = 0;
			// Medium and low density shrink the parts to a 63x88 border and a 46x46 square. High
			// and extra-high density keep 83x125 and 66x66. Any other density keeps the zero
			// offsets and so gets the same sizes as high.
			switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
				offsetBordeW = 20;
				offsetBordeH = 37;
				offsetFondo = 20;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				offsetBordeW = 0;
				offsetBordeH = 0;
				offsetFondo = 0;
				break;
			case DisplayMetrics.DENSITY_LOW:
				offsetBordeW = 20;
				offsetBordeH = 37;
				offsetFondo = 20;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				offsetBordeW = 0;
				offsetBordeH = 0;
				offsetFondo = 0;
				break;
			}

			Drawable fondo_blanco = getResources().getDrawable(R.drawable.fondo_blanco);
			Bitmap scaledBorde = Bitmap.createScaledBitmap(((BitmapDrawable) borde).getBitmap(), 83 - offsetBordeW,
					125 - offsetBordeH, true);
			Bitmap scaledFondo = Bitmap.createScaledBitmap(((BitmapDrawable) fondo_blanco).getBitmap(),
					66 - offsetFondo, 66 - offsetFondo, true);
			Bitmap scaledDrawable = Bitmap.createScaledBitmap(category, 66 - offsetFondo,
					66 - offsetFondo, true);
			// The icon is drawn at (0, 0) on the equal-sized white square. That result is then
			// drawn into the border.
			Bitmap overlayFondo = overlay(scaledFondo, scaledDrawable, true);
			Bitmap overlay = overlay(scaledBorde, overlayFondo, false);
	
			marker = new BitmapDrawable(overlay);
		} else {
			marker = getResources().getDrawable(android.R.color.transparent);
		}
		return marker;
	}

	/**
	 * Copies bmp1 at its own size, draws it onto a canvas, then draws bmp2 on top at (0, 0) when
	 * fondo is true, or at (9, 9) otherwise. A failure is logged and the method returns whatever
	 * bmOverlay holds, possibly null.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, boolean fondo) {
		Bitmap bmOverlay = null;
		try {
			bmOverlay = Bitmap.createScaledBitmap(bmp1, bmp1.getWidth(), bmp1.getHeight(), true);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, new Matrix(), null);
			if (fondo)
				canvas.drawBitmap(bmp2, 0, 0, null);
			else 
				canvas.drawBitmap(bmp2, 9, 9, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmOverlay;
	}

	// All the places will be parsed with this method
	private boolean setPlaces(String places) {
		// Replaced rather than cleared, so a parse failure leaves only the places read before the
		// error.
		lugares = new ArrayList<Places>();
		drawPlacesGeocode = true;
		boolean hasResults = false;

		try {
			double lat;
			double lon;
			// distanceBetween writes the distance in metres to index 0 and the bearings to indexes
			// 1 and 2.
			float result[] = new float[3];
			double distancia;
			JSONObject objectPlaces;
			JSONArray arrayPlaces;

			objectPlaces = new JSONObject(places);

			// Before a fix, distances are from the map's centre, around which the search was made
			GeoPoint from = myLocationOverlay.getMyLocation() != null ? myLocationOverlay.getMyLocation() : mapView.getMapCenter();
			// Converts microdegrees back to degrees for distanceBetween.
			lat = from.getLatitudeE6() / 1E6;
			lon = from.getLongitudeE6() / 1E6;
			// Shared across loop iterations, so a place without "lat" or "lon" keeps the previous
			// place's value for its distance.
			double latitude = 0;
			double longitude = 0;
			if (objectPlaces.has("results")) {
				drawPlacesGeocode = true;
				hasResults = true;
				arrayPlaces = objectPlaces.getJSONArray("results");
				for (int i = 0; i < arrayPlaces.length(); i++) {
					Places placesObtained = new Places();
					JSONObject objectResult = arrayPlaces.getJSONObject(i);
					if (objectResult.has("id"))
						placesObtained.setPlaceID(objectResult.getString("id"));
					if (objectResult.has("name"))
						placesObtained.setPlaceName(objectResult.getString("name"));
					if (objectResult.has("address"))
						placesObtained.setPlaceAddress(objectResult.getString("address"));
					if (objectResult.has("category"))
						placesObtained.setPlaceCategory(objectResult.getString("category"));
					if (objectResult.has("icon"))
						placesObtained.setPlaceIcon(objectResult.getString("icon"));
					if (objectResult.has("lat")) {
						placesObtained.setPlaceLat(objectResult.getString("lat"));
						latitude = Double.parseDouble(placesObtained.getPlaceLat());
					}
					if (objectResult.has("lon")) {
						placesObtained.setPlaceLon(objectResult.getString("lon"));
						longitude = Double.parseDouble(placesObtained.getPlaceLon());
					}
					if (objectResult.has("source"))
						placesObtained.setSource(objectResult.getString("source"));
					if (objectResult.has("discount")) {
						String discount = objectResult.getString("discount");
						// Strips a trailing ".0", so "15.0" becomes "15" and "15.5" is kept. A
						// discount of "0.0" thus becomes "0", which the adapter treats as no
						// discount.
						if (discount != null && discount.endsWith(".0"))
							discount = discount.substring(0, discount.length() - 2);
						placesObtained.setDiscount(discount);
					}
					if (objectResult.has("final_price")) {
						String finalPrice = objectResult.getString("final_price");
						if (finalPrice != null && finalPrice.endsWith(".0"))
							finalPrice = finalPrice.substring(0, finalPrice.length() - 2);
						placesObtained.setFinalPrice(finalPrice);
					}
					// The distance is stored as a string of metres, for example "1234.5". The
					// adapter divides it by 1000 for display.
					Location.distanceBetween(lat, lon, latitude, longitude, result);
					distancia = result[0];
					placesObtained.setPlaceDistance("" + distancia);
					lugares.add(placesObtained);
				}
			}

			if (objectPlaces.has("geocode")) {
				// For a geocode-only response the markers are left as they are.
				if (!hasResults)
					drawPlacesGeocode = false;
				JSONObject objectGeocode = objectPlaces.getJSONObject("geocode");
				if (objectGeocode.has("latitude"))
					latitude = objectGeocode.getDouble("latitude");
				if (objectGeocode.has("longitude"))
					longitude = objectGeocode.getDouble("longitude");
				geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
				// Stops isLocationDisplayed from starting another lookup that would replace
				// geoPoint while the map animates to the geocoded point.
				canReverseGeocode = false;
				mapView.getController().animateTo(geoPoint);
				// cancel(true) stops the older lookup's onPostExecute, so an outdated address
				// cannot overwrite the new one.
				if (getAddress != null) {
					getAddress.cancel(true);
					getAddress = null;
				}
				getAddress = new GetAddress();
				getAddress.execute(geoPoint);
			}
		} catch (Exception e) {
			// An empty or malformed response, such as the "" that getPlaces returns on failure,
			// ends here and leaves lugares empty or partly filled.
			e.printStackTrace();
		}

		return drawPlacesGeocode;
	}

	/**
	 * Fetches the place query in the background, then parses the response and updates the list and
	 * markers on the UI thread.
	 */
	private class SetPlaces extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listVoid.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... filterSearch) {
			// Only the first argument, the query URL, is used.
			return getPlaces(filterSearch[0]);
		}

		@Override
		protected void onPostExecute(String places) {
			// Parsed here, on the UI thread: the list's adapter reads lugares and the geocode moves the map
			setPlaces(places);
			alreadyTapped = false;

			progressBar.setVisibility(View.GONE);
			listVoid.setVisibility(View.GONE);
			// An empty result shows the empty-list message in place of the list.
			if (lugares != null && lugares.size() == 0)
				listVoid.setVisibility(View.VISIBLE);

			// Posted, so the adapter is rebuilt after this callback returns.
			mHandler.post(createView);

			// Markers are drawn unless the response only held a geocode
			if (drawPlacesGeocode) {
				drawPlaces();
			}

			// Resets the flag to its default for the next response.
			drawPlacesGeocode = true;
			super.onPostExecute(places);
		}
	}

	// Calculates the address according to the user position (reverse
	// geocoding)
	private class GetAddress extends AsyncTask<GeoPoint, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(GeoPoint... geoPoint) {
			// Converts the point's microdegrees to degrees before the lookup.
			String address = ReverseGeocode.getFromLocation(geoPoint[0].getLatitudeE6() / 1E6,
					geoPoint[0].getLongitudeE6() / 1E6, 1);
			return address;
		}

		@Override
		protected void onPostExecute(final String address) {
			// Set the address
			textAddress.setText(address);

			// Clicking the address picks the current location
			linearLayoutActivityWhereCurrentAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					double lat = geoPoint.getLatitudeE6() / 1E6;
					double lon = geoPoint.getLongitudeE6() / 1E6;
					if (fromEditPlan) {
						Intent intent = new Intent();
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						intent.putExtra("address", address);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else if (futureCheckin) {
						Intent intent = new Intent(getApplicationContext(), FutureCheckinActivity.class);
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						intent.putExtra("address", address);
						intent.putExtra("interest", interest);
						intent.putExtra("fromProposal", fromProposal);
						// Request code 45 is what onActivityResult waits for to close this screen.
						startActivityForResult(intent, 45);
					} else if (fromPhoto) {
						Intent intent = new Intent(getApplicationContext(), FutureCheckinActivity.class);
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						intent.putExtra("address", address);
						intent.putExtra("interest", interest);
						intent.putExtra("fromProposal", fromProposal);
						// When the activity runs inside a parent, the result is set on the parent.
						if (getParent() != null)
							getParent().setResult(Activity.RESULT_OK, intent);
						else
							setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						if (editPlace != null) {
							editPlace.cancel(true);
							editPlace = null;
						}
						editPlace = new EditPlace();
						// Only lat and lon are sent, so the server receives no place_id or
						// place_source.
						editPlace.execute("" + lat, "" + lon);
					}
				}
			});
			
			// Only the first finished lookup starts the automatic search around the map centre.
			if (!initialFilterSet) {
				initialFilterSet = true;
				setSearchInitialFilter();
			}
			
			super.onPostExecute(address);
		}
	}

	/**
	 * Builds the place query for a 500 m radius around the map centre, with the user ID stored in
	 * preferences ("" if there is none), and starts a new SetPlaces.
	 */
	private void setSearchInitialFilter() {
		String userMeID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
				"userID", "");
		double lat = mapView.getMapCenter().getLatitudeE6() / 1E6;
		double lon = mapView.getMapCenter().getLongitudeE6() / 1E6;
		String filterSearch = "https://api.places-service.example/BrideniaServer/api/place/query?lat=" + lat + "&lon=" + lon
				+ "&radius=500&user_id=" + userMeID;
		// SEARCH is appended exactly as given, together with the flag that also matches addresses.
		if (SEARCH != null && !SEARCH.equals(""))
			filterSearch += "&name=" + SEARCH + "&also_search_address=Y";
		
		// Cancelling stops the older task's onPostExecute, so its response cannot overwrite the
		// newer one.
		if (setPlaces != null)
			setPlaces.cancel(true);
		setPlaces = new SetPlaces();
		setPlaces.execute(filterSearch);
	}

	/**
	 * Returns the response body, or "" when the request throws. The URL and response are logged.
	 */
	private String getPlaces(String url) {
		String places = "";
		Log.i("Mitmi", "URL: " + url);
		try {
			places = Connection.getURLContent(url, Prefs.get(getApplicationContext()));
			Log.i("Mitmi", "Response: " + places);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return places;
	}

	// Return ID for the Icon according to the category of each place
	public static int getCategoryIcon(String category) {
		int icon = 0;
		if (category != null) {
			if (category.equals("BAR"))
				icon = R.drawable.mitmi_place_bar;
			else if (category.equals("BEAUTY_WELLNESS"))
				icon = R.drawable.mitmi_place_beauty_wellness;
			else if (category.equals("SPORTS"))
				icon = R.drawable.mitmi_place_sports;
			else if (category.equals("TRANSPORTATIONS"))
				icon = R.drawable.mitmi_place_transportations;
			else if (category.equals("CAFETERIA"))
				icon = R.drawable.mitmi_place_cafeteria;
			else if (category.equals("OUTDOORS"))
				icon = R.drawable.mitmi_place_outdoors;
			else if (category.equals("MONUMENT"))
				icon = R.drawable.mitmi_place_monument;
			else if (category.equals("FASHION"))
				icon = R.drawable.mitmi_place_fashion;
			else if (category.equals("RETAIL_STORE"))
				icon = R.drawable.mitmi_place_retail_store;
			else if (category.equals("MISCELANEOUS"))
				icon = R.drawable.mitmi_place_miscelaneous;
			else if (category.equals("HEALTH"))
				icon = R.drawable.mitmi_place_health;
			else if (category.equals("CULTURAL"))
				icon = R.drawable.mitmi_place_cultural;
			else if (category.equals("RESTAURANT"))
				icon = R.drawable.mitmi_place_restaurant;
			else if (category.equals("THEATER"))
				icon = R.drawable.mitmi_place_theater;
			else if (category.equals("NIGHTLIFE"))
				icon = R.drawable.mitmi_place_nightlife;
		}
		if (icon == 0)
			icon = R.drawable.mitmi_place_miscelaneous;
		return icon;
	}

	// Round a double to one decimal
	public static double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.#");
		String format = twoDForm.format(d).replaceAll(",", ".");
		double number = 0;
		try {
			number = Double.parseDouble(format);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number;
	}

	/**
	 * Sends the chosen point, and optionally a place ID and source, as a PUT to the activity with
	 * activityID, then closes the screen on success.
	 */
	private class EditPlace extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityWhereNew.this);
			progressDialog.setMessage(getResources().getString(R.string.toastEditPlan));
			// Not cancelable, so the dialog stays up until the request returns.
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {
			String response = null;
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("lat", strings[0]);
				data.put("lon", strings[1]);
				// Only the list pick passes the third and fourth arguments. The address pick sends
				// just lat and lon.
				if (strings.length > 2)
					data.put("place_id", strings[2]);
				if (strings.length > 3)
					data.put("place_source", strings[3]);
				String url = "https://api.places-service.example/BrideniaServer/api/activity/" + activityID;
				response = Connection.postMultiPart(url, data, "PUT", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null result, meaning the request threw, leaves the screen open with no message.
			// Any non-null response counts as success.
			if (result != null) {
				Toast.makeText(getApplicationContext(), R.string.toastEditPlanDone, Toast.LENGTH_SHORT).show();
				if (getParent() == null)
					setResult(Activity.RESULT_OK);
				else
					getParent().setResult(Activity.RESULT_OK);
				finish();
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
			super.onPostExecute(result);
		}
	}

	// Builds the list adapter with a fade and slide-in layout animation
	private Runnable createView = new Runnable() {
		public void run() {
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			set.addAnimation(animation);

			LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

			// A new adapter each time. It reads lugares directly, so it always shows the current
			// list.
			adapter = new PlacesAdapter(getApplicationContext());
			adapter.notifyDataSetChanged();

			listView = (ListView) findViewById(R.id.listViewActivityWhere);

			listView.setLayoutAnimation(controller);
			listView.setAdapter(adapter);
		}
	};

	// ListView adapter
	private class PlacesAdapter extends BaseAdapter {
		private class ViewHolder {
			private TextView textName;
			private TextView textDistance;
			private TextView textAddress;
			private ImageView imagePlace;
			private LinearLayout linearOffer;
			private TextView textOffer;
			private LinearLayout linearLayout;
		}

		private LayoutInflater mLayoutInflater;

		public PlacesAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override public Object getItem(int position) {
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			if (lugares != null)
				return lugares.size();
			else
				return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// A fresh row is inflated and its holder tagged. A recycled row reuses the tagged
			// holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_places, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder.textName = (TextView) convertView.findViewById(R.id.textViewNamePlace);
				holder.imagePlace = (ImageView) convertView.findViewById(R.id.imageViewPlace);
				holder.textDistance = (TextView) convertView.findViewById(R.id.textViewDistancePlace);
				holder.textAddress = (TextView) convertView.findViewById(R.id.textViewAddressPlace);
				holder.linearOffer = (LinearLayout) convertView.findViewById(R.id.linearLayoutOffer);
				holder.textOffer = (TextView) convertView.findViewById(R.id.textViewTabPlaceOffer);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutTabPlaces);
				// The inner layout takes clicks but not focus.
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows outside lugares or with a null place come back unbound.
			if (position < lugares.size() && lugares.get(position) != null && position >= 0 && holder != null) {
				// Re-inflates when the holder is missing any views, so the lookups below do not
				// hit nulls.
				if (holder.textName == null || holder.textDistance == null || holder.textAddress == null
						|| holder.imagePlace == null) {
					convertView = mLayoutInflater.inflate(R.layout.list_places, parent, false);
					holder.textName = (TextView) convertView.findViewById(R.id.textViewNamePlace);
					holder.imagePlace = (ImageView) convertView.findViewById(R.id.imageViewPlace);
					holder.textDistance = (TextView) convertView.findViewById(R.id.textViewDistancePlace);
					holder.textAddress = (TextView) convertView.findViewById(R.id.textViewAddressPlace);
					holder.linearOffer = (LinearLayout) convertView.findViewById(R.id.linearLayoutOffer);
					holder.textOffer = (TextView) convertView.findViewById(R.id.textViewTabPlaceOffer);
					holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutTabPlaces);
					holder.linearLayout.setFocusable(false);
					holder.linearLayout.setClickable(true);
				}

				// The default background is set on every bind, so a recycled row does not keep an
				// earlier highlight.
				holder.linearLayout.setBackgroundResource(R.drawable.layout_custom);

				final int pos = position;
				// Same branch order as the address row, but it also passes the place's name, ID
				// and source.
				holder.linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							double lat = Double.parseDouble(lugares.get(pos).getPlaceLat());
							double lon = Double.parseDouble(lugares.get(pos).getPlaceLon());
							if (fromEditPlan) {
								Intent intent = new Intent();
								intent.putExtra("lat", lat);
								intent.putExtra("lon", lon);
								intent.putExtra("name", lugares.get(pos).getPlaceName());
								intent.putExtra("id", lugares.get(pos).getPlaceID());
								intent.putExtra("source", lugares.get(pos).getSource());
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else if (futureCheckin) {
								Intent intent = new Intent(getApplicationContext(), FutureCheckinActivity.class);
								intent.putExtra("lat", lat);
								intent.putExtra("lon", lon);
								intent.putExtra("name", lugares.get(pos).getPlaceName());
								intent.putExtra("id", lugares.get(pos).getPlaceID());
								intent.putExtra("source", lugares.get(pos).getSource());
								intent.putExtra("interest", interest);
								intent.putExtra("fromProposal", fromProposal);
								startActivityForResult(intent, 45);
							} else if (fromPhoto) {
								Intent intent = new Intent(getApplicationContext(), FutureCheckinActivity.class);
								intent.putExtra("lat", lat);
								intent.putExtra("lon", lon);
								intent.putExtra("name", lugares.get(pos).getPlaceName());
								intent.putExtra("id", lugares.get(pos).getPlaceID());
								intent.putExtra("source", lugares.get(pos).getSource());
								intent.putExtra("interest", interest);
								intent.putExtra("fromProposal", fromProposal);
								if (getParent() != null)
									getParent().setResult(Activity.RESULT_OK, intent);
								else
									setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								if (editPlace != null) {
									editPlace.cancel(true);
									editPlace = null;
								}
								editPlace = new EditPlace();
								// The four arguments give EditPlace the place_id and place_source
								// fields.
								editPlace.execute("" + lat, "" + lon,
										lugares.get(pos).getPlaceID(),
										lugares.get(pos).getSource());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Marks the row picked from the map.
				if (position == idFromTap)
					holder.linearLayout.setBackgroundResource(R.drawable.layout_bg_p);
				
				if (position < lugares.size()) {
					try {
						holder.textName.setText(lugares.get(position).getPlaceName());
						double distance = Double.parseDouble(lugares.get(position).getPlaceDistance());
						String preposition = getApplicationContext().getResources().getString(
								R.string.distancePreposition);
						// Converts metres to kilometres: "1234.5" becomes 1.2345 and is shown as
						// "1.2 km".
						distance = distance / 1000;
						holder.textDistance.setText(preposition + " " + roundTwoDecimals(distance) + " km");
						// The address text "null" is shown as blank.
						if (!lugares.get(position).getPlaceAddress().equals("null"))
							holder.textAddress.setText(lugares.get(position).getPlaceAddress());
						else
							holder.textAddress.setText("");
						holder.imagePlace.setImageResource(getCategoryIcon(lugares.get(position).getPlaceCategory()));
						// The offer is hidden, then shown as a discount such as "20%" when the
						// discount is set and not "0". Otherwise it shows the final price, such as
						// "9.5€", when that is set.
						holder.linearOffer.setVisibility(View.GONE);
						if (lugares.get(pos).getDiscount() != null && !lugares.get(pos).getDiscount().equals("0")) {
							holder.linearOffer.setVisibility(View.VISIBLE);
							holder.textOffer.setText(lugares.get(pos).getDiscount() + "%");
						} else if (lugares.get(pos).getFinalPrice() != null) {
							holder.linearOffer.setVisibility(View.VISIBLE);
							holder.textOffer.setText(lugares.get(pos).getFinalPrice() + "€");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When FutureCheckinActivity finishes with OK, the OK is passed up to this screen's caller
		// and the screen closes.
		if (requestCode == 45 && resultCode == Activity.RESULT_OK) {
			if (getParent() == null)
				setResult(Activity.RESULT_OK);
			else
				getParent().setResult(Activity.RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		if (mapView == null)
			mapView = (MapView) findViewById(R.id.mapviewActivityWhere);

		if (myLocationOverlay == null)
			myLocationOverlay = new MyLocation(getApplicationContext(), mapView, true);

		// Stops location updates while the screen is in the background. onResume restarts them.
		myLocationOverlay.disableMyLocation();
		alreadyTapped = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView == null)
			mapView = (MapView) findViewById(R.id.mapviewActivityWhere);

		if (myLocationOverlay == null)
			myLocationOverlay = new MyLocation(getApplicationContext(), mapView, true);

		myLocationOverlay.enableMyLocation();
		alreadyTapped = false;

		// Runs a search that was set while the screen was paused, then clears it so it runs only
		// once.
		if (!SEARCH.equals("")) {
			setSearchInitialFilter();
			SEARCH = "";
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped because unregistering a receiver that is not registered throws.
			unregisterReceiver(mUpdateUIReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity. No route is shown.
		return false;
	}

	/**
	 * Used as the trigger for address lookups. When allowed and a fix exists, it looks up the
	 * address of the map centre, or of the fix when firstAddress is set, and then blocks further
	 * lookups until the next touch release or location change.
	 */
	@Override
	protected boolean isLocationDisplayed() {
		// Before first zoom in on the user it will place the marker on the
		// user position
		// Then, when the user makes a click on the map, it will place the
		// marker on his last click
		if ((canReverseGeocode && myLocationOverlay.getMyLocation() != null)
				|| (MyLocation.hasChangedLocation && myLocationOverlay.getMyLocation() != null)) {
			geoPoint = null;
			MyLocation.hasChangedLocation = false;
			// When the map is centred exactly on the fix, firstAddress is cleared and the centre
			// is used.
			if ((myLocationOverlay.getMyLocation().getLatitudeE6() == mapView.getMapCenter().getLatitudeE6())
					&& (myLocationOverlay.getMyLocation().getLongitudeE6() == mapView.getMapCenter().getLongitudeE6())) {
				firstAddress = false;
			}

			if (firstAddress) {
				geoPoint = myLocationOverlay.getMyLocation();
			} else {
				geoPoint = mapView.getMapCenter();
			}

			// The pending lookup is cancelled so only the newest one sets the address.
			if (getAddress != null) {
				getAddress.cancel(true);
				getAddress = null;
			}
			getAddress = new GetAddress();
			getAddress.execute(geoPoint);
			canReverseGeocode = false;
		}
		return super.isLocationDisplayed();
	}
}
