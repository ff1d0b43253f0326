/*
 * Shows a map with the signed-in user's marker and one marker per nearby place, restores the last
 * places list from shared preferences, and refreshes the list from a places query service when
 * asked. onCreate loads the saved list and user, then drawUser and drawPlaces each add one
 * MyMapOverlay per marker. The left, right and geo buttons move focus among those overlays by
 * matching each overlay's ID with placesMap or with the user's ID. The refresh button runs the
 * query on a background thread; setPlaces replaces placesMap, and refreshView, posted through
 * mHandler, rebuilds the overlays on the UI thread. isLocationDisplayed shows or hides the refresh
 * button as the map centre moves, and onPause writes placesMap back to preferences.
 */
package com.bridenia.mitmi.places;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.MyLocation;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.ZoomOverlay;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsPlacesActivity extends MapActivity {
	/**
	 * Places drawn as markers, in the order used by the left and right buttons; setPlaces replaces
	 * the whole list rather than editing it.
	 */
	protected ArrayList<Places> placesMap;
	/**
	 * Holds whichever marker overlay was created last, so after drawPlaces it is the last place's
	 * overlay; setFocus(null) on it only clears that overlay's focus.
	 */
	private MyMapOverlay itemizedoverlay = null;
	private MyLocation myLocationOverlay;
	private MapView mapView;
	/**
	 * geoPoint is the map centre seen by the previous isLocationDisplayed call; lastPoint is the
	 * centre saved in onPause and animated back to in onResume.
	 */
	private GeoPoint geoPoint, lastPoint;
	private Button buttonLeft, buttonRight, buttonGeo, buttonRefresh;
	private Person personMe;
	/**
	 * Scratch values shared by several methods, holding degrees in some places and microdegrees
	 * (degrees times 1E6) in others.
	 */
	private double lat, lon;
	/**
	 * Scratch values set by drawUser and read by drawPlaces, so every place draw passes the user's
	 * place text, which drawOnMap ignores on the place branch.
	 */
	private String name, place, userMeID;
	private Bitmap bitmap;
	private Drawable borde;
	/**
	 * Index into placesMap of the selected place; -1 means none, so the first right press selects
	 * 0 and the first left press wraps to the last place.
	 */
	private int position;
	private Handler mHandler;
	/**
	 * hasUpdated is set by the refresh thread and cleared by refreshView; viewButton turns true
	 * five seconds after onCreate and gates showing the refresh button.
	 */
	private boolean hasUpdated, viewButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.position = -1;
        this.viewButton = false;
        setContentView(R.layout.map);
        this.hasUpdated = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	        
        // Recuperamos el arraylist de lugares
        String serializedArrayPlaces = prefs.getString("TabPlaces.lugares", "");		        
        // An empty string means no list was saved, so the map starts with no places.
        if (!serializedArrayPlaces.equals("")) {
        	this.placesMap = (ArrayList<Places>) SerializeObjects.stringToObject(serializedArrayPlaces);
		} else {
			this.placesMap = new ArrayList<Places>();
		} 		
        // Empty when no ID is saved; it is URL-encoded into each query and passed to the analytics
        // session in onStart.
        this.userMeID = prefs.getString("userID", "");
        // Borramos el primero
        if (this.placesMap != null && this.placesMap.size() > 0) {
			// The first restored entry is never drawn or reachable by the buttons; the size check
			// keeps an empty list from throwing.
			this.placesMap.remove(0);
		}		        		        		        
		        
		// Login.mUserMe is shared static state; it is restored from preferences only when null, so
		// a user already in memory wins, and a blank Person is used if nothing was saved.
		if (Login.mUserMe == null) {
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");		        
			if (!serializedMUserMe.equals("")) {
				Login.mUserMe = (Person) SerializeObjects.stringToObject(serializedMUserMe);
			} else {
				Login.mUserMe = new Person();
			} 	
		}					
		this.personMe = Login.mUserMe;
		// Creo el mapView y la geopoint y el zoom necesarios
        this.mapView = (MapView) findViewById(R.id.mapview);
        this.mapView.getController().setZoom(17);
        ZoomOverlay zoomOverlay = new ZoomOverlay(getBaseContext(), this.mapView);
        this.mapView.getOverlays().add(zoomOverlay);
		// Seeds geoPoint with the starting centre so the first isLocationDisplayed call has
		// something to compare with.
		GeoPoint point = this.mapView.getMapCenter();
		this.geoPoint = point;
		// Created on the UI thread here, so runnables posted to it from the refresh thread run on
		// the UI thread.
		this.mHandler = new Handler();
		// Boton de refresco
		this.buttonRefresh = (Button) findViewById(R.id.buttonMapPlacesRefresh);
        this.buttonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// The network query and JSON parsing run off the UI thread; every view change is
				// posted back through mHandler.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// An analytics failure is caught separately so it cannot stop the
							// refresh.
							try {
								FlurryAgent.logEvent("Mapa sitios: boton refrescar");
							} catch (Exception e) {
								e.printStackTrace();
							}
							GeoPoint clickedPoint = MapsPlacesActivity.this.mapView.getMapCenter();
							// Converts E6 integers to degrees, e.g. 40416775 becomes 40.416775.
							double latCentro = (double)clickedPoint.getLatitudeE6()/(double)1000000;
							double lonCentro = (double)clickedPoint.getLongitudeE6()/(double)1000000;		
							MapsPlacesActivity.this.calculateZoomLevel(MapsPlacesActivity.this.mapView.getWidth());
							String urlConsulta = "https://mapservice.example/PlacesServer/api/place/query?lat=" + latCentro + "&lon=" + lonCentro + "&radius=" + TabPlaces.getRadius() + "&user_id=" + URLEncoder.encode(MapsPlacesActivity.this.userMeID, "UTF-8");
							String places = Connection.getURLContent(urlConsulta, prefs);
							// setPlaces throws on bad or failed responses, which lands in the
							// catch below: placesMap stays as it was, hasUpdated is not set, and
							// only the connection toast appears.
							MapsPlacesActivity.this.setPlaces(places);
							MapsPlacesActivity.this.hasUpdated = true;
							// hasUpdated is set before refreshView is posted, and refreshView
							// clears it again once the overlays are rebuilt.
							MapsPlacesActivity.this.mHandler.post(MapsPlacesActivity.this.refreshView);								
							// Static flag that tells TabPlaces its places changed.
							TabPlaces.hasChangedPlaces = true;
						} catch (Exception e) {
							MapsPlacesActivity.this.mHandler.post(MapsPlacesActivity.this.connectionProblem);
							e.printStackTrace();
						}						
					}
				});
				t.start();
			
			}
        	
        });
        
        // Dibujamos el usuario
        this.drawUser(); 
        
        // Creamos la Overlay de mi localizacion        
        this.myLocationOverlay = new MyLocation(getApplicationContext(), this.mapView, false);
		this.myLocationOverlay.enableMyLocation();
		this.mapView.getOverlays().add(myLocationOverlay);
		this.mapView.postInvalidate();
        
        // Dibujamos los lugares
        this.drawPlaces();
        
        // Boton izquierdo
        this.buttonLeft = (Button) findViewById(R.id.buttonLeft);
        this.buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the balloon of the last-created overlay before another marker takes
				// focus.
				if (MapsPlacesActivity.this.itemizedoverlay != null) {
					MapsPlacesActivity.this.itemizedoverlay.setFocus(null);
				}
				// Steps back with wraparound: with 4 places, 0 becomes -1 and wraps to 3. The
				// upper branch resets an index left beyond a list that shrank after a refresh.
				// With no places, -1 becomes size-1 = -1 and the guard below skips the move.
				MapsPlacesActivity.this.position--;
				if (MapsPlacesActivity.this.position < 0) {
					MapsPlacesActivity.this.position = MapsPlacesActivity.this.placesMap.size() - 1;
				} else if (MapsPlacesActivity.this.position > (MapsPlacesActivity.this.placesMap.size() - 1)) {
					MapsPlacesActivity.this.position = 0;
				}			
				
				if (MapsPlacesActivity.this.position >= 0 && MapsPlacesActivity.this.position < placesMap.size()) {
					try {
						// Informacion del mapView
						MapController mapControl = MapsPlacesActivity.this.mapView.getController();																	
					
						// Stored coordinates are strings; they are parsed and scaled to
						// microdegrees, and a parse failure is caught below, so that place is
						// skipped without a move.
						MapsPlacesActivity.this.lat = Double.parseDouble(placesMap.get(MapsPlacesActivity.this.position).getPlaceLat()) * 1E6;
						MapsPlacesActivity.this.lon = Double.parseDouble(placesMap.get(MapsPlacesActivity.this.position).getPlaceLon()) * 1E6;
					
						GeoPoint point =  new GeoPoint((int)MapsPlacesActivity.this.lat,(int)MapsPlacesActivity.this.lon);																				
					
						// Nos movemos a la posicion del lugar anterior														
						mapControl.animateTo(point);
					
						// Scans overlays in order, skipping zoom and location overlays; every
						// other overlay is cast to MyMapOverlay and compared by the ID it was
						// built with.
						List<Overlay> lista = MapsPlacesActivity.this.mapView.getOverlays();
						MyMapOverlay item = null;
						// Recorremos las overlays buscando la del lugar seleccionado
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay) {
								continue;
							} else if (overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyMapOverlay)overlay;
								String userID = item.getPlaceID();
								String userIDPersonMap = MapsPlacesActivity.this.placesMap.get(MapsPlacesActivity.this.position).getPlaceID();
																								
								// item is reset to null on each mismatch, so after the loop it is
								// non-null only when an overlay with the selected place's ID was
								// found.
								if (userID.equals(userIDPersonMap)) {									
									break;
								} else {
									item = null;
								}
							}
							
						}
						// Mostramos el bolo						
						if (item != null) {
							// Focusing the overlay's single item shows its balloon.
							item.setFocus(item.getItem(0));	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}        	
        });
        
        // Boton derecho
        this.buttonRight = (Button) findViewById(R.id.buttonRight);
        this.buttonRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (MapsPlacesActivity.this.itemizedoverlay != null) {
					MapsPlacesActivity.this.itemizedoverlay.setFocus(null);
				}
				// Steps forward with wraparound: from -1 the first press gives 0, and with 4
				// places 3 becomes 4 and wraps to 0. With no places, 0 exceeds size-1 = -1, is
				// reset to 0, and the guard below skips the move.
				MapsPlacesActivity.this.position = MapsPlacesActivity.this.position + 1;
				if (MapsPlacesActivity.this.position < 0) {
					MapsPlacesActivity.this.position = 0;
				} else if (MapsPlacesActivity.this.position > (MapsPlacesActivity.this.placesMap.size() - 1)) {
					MapsPlacesActivity.this.position = 0;
				}			
				
				if (MapsPlacesActivity.this.position >= 0 && MapsPlacesActivity.this.position < placesMap.size()) {
					try {
						// Informacion del mapView
						MapController mapControl = MapsPlacesActivity.this.mapView.getController();																	
					
						MapsPlacesActivity.this.lat = Double.parseDouble(placesMap.get(MapsPlacesActivity.this.position).getPlaceLat()) * 1E6;
						MapsPlacesActivity.this.lon = Double.parseDouble(placesMap.get(MapsPlacesActivity.this.position).getPlaceLon()) * 1E6;
					
						GeoPoint point =  new GeoPoint((int)MapsPlacesActivity.this.lat,(int)MapsPlacesActivity.this.lon);																				
					
						// Nos movemos a la posicion del siguiente lugar														
						mapControl.animateTo(point);
					
						List<Overlay> lista = MapsPlacesActivity.this.mapView.getOverlays();
						MyMapOverlay item = null;
						// Recorremos las overlays buscando la del lugar seleccionado
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay) {
								continue;
							} else if (overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyMapOverlay)overlay;
								// Obtenemos el identificador del lugar representado
								// por cada item overlay.
								String userID = item.getPlaceID();
								// The same ID match as the left button, against the newly selected
								// place.
								String userIDPersonMap = MapsPlacesActivity.this.placesMap.get(MapsPlacesActivity.this.position).getPlaceID();
																								
								if (userID.equals(userIDPersonMap)) {									
									break;
								} else {
									item = null;
								}
							}
							
						}
						// Mostramos el bolo						
						if (item != null) {
							item.setFocus(item.getItem(0));	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
        	
        });
        
        // Boton geolocalizacion
        this.buttonGeo = (Button) findViewById(R.id.buttonGeo);
        this.buttonGeo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (MapsPlacesActivity.this.itemizedoverlay != null) {
						MapsPlacesActivity.this.itemizedoverlay.setFocus(null);
					}
					MapController mapControl = MapsPlacesActivity.this.mapView.getController();
					// Uses the live fix when there is one; otherwise it falls back to the lat and
					// lon floats saved in preferences, whose 0 defaults give the point (0, 0).
					GeoPoint point = MapsPlacesActivity.this.myLocationOverlay.getMyLocation();
					if (point == null) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsPlacesActivity.this.getApplicationContext());
	    				MapsPlacesActivity.this.lat = (double)prefs.getFloat("lat", 0) * 1E6;
	    				MapsPlacesActivity.this.lon = (double)prefs.getFloat("lon", 0) * 1E6;
	    				point = new GeoPoint((int)MapsPlacesActivity.this.lat, (int)MapsPlacesActivity.this.lon);
					}
					if (point != null) {
						// Nos movemos a mi posicion														
						mapControl.animateTo(point);

						List<Overlay> lista = MapsPlacesActivity.this.mapView.getOverlays();
						MyMapOverlay item = null;
						// Recorremos las overlays buscando la del usuario
						for (Overlay overlay : lista) {
							if (overlay instanceof ZoomOverlay) {
								continue;
							} else if (overlay instanceof MyLocationOverlay) {
								continue;
							} else {
								item = (MyMapOverlay)overlay;
								String userID = item.getPlaceID();
								String userIDPersonMap = MapsPlacesActivity.this.personMe.getUserID();
																												
								// drawOnMap stores the user's ID in the same field that place
								// overlays use for place IDs, so the user's marker is found by
								// that ID.
								if (userID.equals(userIDPersonMap)) {									
									break;
								} else {
									item = null;
								}
							}
							
						}
						// Mostramos el bolo						
						if (item != null) {							
							// Removes the old user marker and adds a new one at the current point
							// with the vacio image, so only one user marker stays on the map; its
							// snippet is rebuilt from the saved place and a freshly computed
							// relative time.
							MapsPlacesActivity.this.mapView.getOverlays().remove(item);
							Drawable vacio = getResources().getDrawable(R.drawable.vacio);
							MapsPlacesActivity.this.itemizedoverlay = new MyMapOverlay(vacio, MapsPlacesActivity.this.mapView, MapsPlacesActivity.this.personMe.getUserID(), 20);														 							
							String relativeTime = RelativeTime.getRelativeTime((long)MapsPlacesActivity.this.personMe.getTimestamp(), false, false);
							OverlayItem overlayitem = new OverlayItem(point, MapsPlacesActivity.this.personMe.getName(), MapsPlacesActivity.this.personMe.getPlace() + " " + relativeTime);
							MapsPlacesActivity.this.itemizedoverlay.addOverlay(overlayitem);
							MapsPlacesActivity.this.mapView.getOverlays().add(MapsPlacesActivity.this.itemizedoverlay);
							MapsPlacesActivity.this.itemizedoverlay.setFocus(overlayitem);							
						}												
					}
					// Clears the selection so the next right press starts again at the first
					// place.
					MapsPlacesActivity.this.position = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
        	
        });
        
        // Activamos el boton de actualizar pasados 5 segundos
        this.mHandler.postDelayed(this.updateButton, 5000);
	}
	
	/**
	 * Adds one marker per place with its category icon; a place whose coordinates do not parse is
	 * skipped without stopping the others.
	 */
	private void drawPlaces() {
		// Informamos el mapView
		for (int i = 0; i < placesMap.size(); i++) {
        	this.name = placesMap.get(i).getPlaceName();
        	// The cast needs the category icon to be a bitmap resource.
        	this.bitmap = ((BitmapDrawable) getResources().getDrawable(TabPlaces.getCategoryIcon(placesMap.get(i).getPlaceCategory()))).getBitmap();
        	try {
        		this.lat = Double.parseDouble(placesMap.get(i).getPlaceLat());
        		this.lon = Double.parseDouble(placesMap.get(i).getPlaceLon());
        		this.drawOnMap(bitmap, this.lat, this.lon, this.name, this.place, "", false, null, placesMap.get(i));
        	} catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        	
        }
	}
	
	/**
	 * Draws the user at the saved coordinates with the vacio image and stores the computed
	 * relative time on personMe; any exception, such as unparseable coordinates, means no user
	 * marker is drawn.
	 */
	private void drawUser() {
		// Rellenamos los campos con la informacion de personMe
        try {
        	Drawable drawable = (Drawable) getResources().getDrawable(R.drawable.vacio);
            this.bitmap = ((BitmapDrawable) drawable).getBitmap();
		    this.name = this.personMe.getName();
		    this.place = this.personMe.getPlace();
		    long timestamp = (long)this.personMe.getTimestamp();
        	String relativeTime = RelativeTime.getRelativeTime(timestamp, false, false);
        	this.personMe.setRelativeTime(relativeTime);
		    this.lat = Double.parseDouble(this.personMe.getLat());
		    this.lon = Double.parseDouble(this.personMe.getLon());
        	this.drawOnMap(this.bitmap, this.lat, this.lon, this.name, this.place, relativeTime, true, this.personMe, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	// Funcion que recibe la informacion del lugar y lo pinta en el mapa.
	private void drawOnMap(Bitmap image, double lat, double lon, String name, String place, String timestamp, boolean mapMe, Person personMap, Places mapPlace) {
		// A null bitmap is replaced with the perfil image, so both branches below get an image.
		if (image == null) {
			image = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.perfil);
		}

		// Loaded on every call because createPicture reads borde; it must be set before
		// createPicture runs.
		this.borde = getResources().getDrawable(R.drawable.mitmi_map_border_grey);
		
		// The user branch keys the overlay by the user's ID and builds the snippet from place and
		// time; the place branch keys it by place ID, gives the item only a title, and uses the
		// framed picture from createPicture.
		if (mapMe) {
			// Creamos el estilo del bolo con la imagen recibida
			Drawable overlayDrawable = new BitmapDrawable(image);
			// Degrees become microdegrees and the int cast truncates, e.g. 40.4167754 gives
			// 40416775.
			lat *= 1E6;
			lon *= 1E6;
			GeoPoint point = new GeoPoint((int)lat, (int)lon);
			this.itemizedoverlay = new MyMapOverlay(overlayDrawable, this.mapView, personMap.getUserID(), 20);													 
			OverlayItem overlayitem = new OverlayItem(point, name, place + " " + timestamp);
			this.itemizedoverlay.addOverlay(overlayitem);
			this.mapView.getOverlays().add(this.itemizedoverlay);
			System.gc();
		} else {			
			Drawable picturePlace = this.createPicture(image);
			
			lat *= 1E6;
			lon *= 1E6;
			GeoPoint point = new GeoPoint((int)lat, (int)lon);
			this.itemizedoverlay = new MyMapOverlay(picturePlace, this.mapView, mapPlace.getPlaceID(), 70);													 
			OverlayItem overlayitem = new OverlayItem(point, name, null);
			this.itemizedoverlay.addOverlay(overlayitem);
			this.mapView.getOverlays().add(this.itemizedoverlay);
			System.gc();
		}
	}
	
	// Unificamos el Drawable de la imagen con el borde que contiene y el fondo, o un Drawable transparente
	private Drawable createPicture(Bitmap image) {
		// Creamos un Drawable en bitmap de fondo
		Drawable drawable;
		// Pixel sizes shrink only at 120 and 160 dpi: there the border is 63 by 88 and the
		// background and image 46 by 46; at any other density they are 83 by 125 and 66 by 66.
		if (image != null) {
			int offsetBordeH, offsetFondo, offsetBordeW;
			offsetBordeW = 0;
			offsetBordeH = 0;
			offsetFondo = 0;
			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int dpi = dm.densityDpi;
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
	        Drawable fondo_blanco = getResources().getDrawable(R.drawable.fondo_blanco);

	        Bitmap scaledBorde = Bitmap.createScaledBitmap(((BitmapDrawable) borde).getBitmap(), 83 - offsetBordeW, 125 - offsetBordeH, true);
	        Bitmap scaledFondo = Bitmap.createScaledBitmap(((BitmapDrawable) fondo_blanco).getBitmap(), 66 - offsetFondo, 66 - offsetFondo, true);
	        Bitmap scaledDrawable = Bitmap.createScaledBitmap(image, 66 - offsetFondo, 66 - offsetFondo, true);

	        // The image is drawn at the origin over the white background, then that composite is
	        // drawn at offset (9, 9) inside the border.
	        Bitmap overlayFondo = overlay(scaledFondo, scaledDrawable, true);
	        Bitmap overlay = overlay(scaledBorde, overlayFondo, false);
	        drawable = new BitmapDrawable(overlay);
		} else {
          drawable = getResources().getDrawable(android.R.color.transparent);
		}
		
		return drawable;
		
	}
	
    /**
     * Builds a new list from the JSON results array, where each field is optional, computes each
     * place's distance from the last saved position, and sorts by that distance.
     */
    private void setPlaces(String places) {
    	ArrayList<Places> newPlaces = new ArrayList<Places>();  
    	
        try {
        	
        	JSONObject objectPlaces = new JSONObject(places);
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        	
			double lat = (double)prefs.getFloat("lat", 0);
			double lon = (double)prefs.getFloat("lon", 0);
			// Location.distanceBetween writes the distance in meters to dist[0].
			float[] dist = new float[3];
			// Declared outside the loop, so an entry lacking lat or lon is measured with the
			// previous entry's value, or 0 for the first entry.
			double newLat = 0;
			double newLon = 0;
        	
        	if (objectPlaces.has("results")) {
        		JSONArray arrayPlaces = objectPlaces.getJSONArray("results");

				for (int i = 0; i < arrayPlaces.length(); i++) {
					Places placesObtained = new Places();
					JSONObject objectResult = (JSONObject)arrayPlaces.getJSONObject(i);
					
					if (objectResult.has("id")) {
						placesObtained.setPlaceID(objectResult.getString("id"));
					}
					
					if (objectResult.has("name")) {
						placesObtained.setPlaceName(objectResult.getString("name"));
					}
					
					if (objectResult.has("address")) {
						placesObtained.setPlaceAddress(objectResult.getString("address"));
					}
					
					if (objectResult.has("category")) {
						placesObtained.setPlaceCategory(objectResult.getString("category"));
					}
					
					if (objectResult.has("icon")) {
						placesObtained.setPlaceIcon(objectResult.getString("icon"));
					}
					
					if (objectResult.has("lat")) {
						placesObtained.setPlaceLat(objectResult.getString("lat"));
						newLat = Double.parseDouble(placesObtained.getPlaceLat());
					}
					
					if (objectResult.has("lon")) {
						placesObtained.setPlaceLon(objectResult.getString("lon"));
						newLon = Double.parseDouble(placesObtained.getPlaceLon());
					}
					
					Location.distanceBetween(lat, lon, newLat, newLon, dist);
					
					double distance = (double)dist[0];
					placesObtained.setPlaceDistance(distance + "");
											
					newPlaces.add(placesObtained);
				}   
				Places.sortArrayListDistance(newPlaces);
			}		
        	// Reached only when parsing succeeded; a response without results leaves an empty
        	// list.
        	placesMap = newPlaces;
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any failure is rethrown unchecked so the refresh thread's catch shows the connection
        	// toast.
        	throw new RuntimeException(e);
        }
				     
    }
    
    // Superpone dos Bitmaps
 	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, boolean fondo) {
 		// Copies bmp1 into a bitmap the canvas draws on, then draws bmp2 at the origin for the
 		// background step or at (9, 9) for the border step; on any exception it returns whatever
 		// was made so far, possibly null.
 		Bitmap bmOverlay = null;
 		try {
 			bmOverlay = Bitmap.createScaledBitmap(bmp1, bmp1.getWidth(), bmp1.getHeight(), true);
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
 	
 	/**
 	 * Calculates the width in meters covered by the map at the current zoom level.
 	 * @param screenWidth width of the map in pixels
 	 * @return width in meters
 	 */
 	private int calculateZoomLevel(int screenWidth) {		
 	    // Example: width 480 px at zoom 17 gives 40075004 / 256 = 156542.98 meters per pixel,
 	    // times 480 = 75140632, divided by 2^17 = 131072 gives 573 meters.
 	    double equatorLength = 40075004; // in meters
 	    double widthInPixels = screenWidth;
 	    double metersPerPixel = equatorLength / 256;
 	    double xwidthMeters = metersPerPixel * widthInPixels;
 	    int zoomLevel = 1;		
		double temp = this.mapView.getZoomLevel();

		zoomLevel = (int)((int) xwidthMeters / Math.pow(2.0, temp));
	 		
 		return zoomLevel;
 	}
 	
 	
 	/**
     * To show the route
     */     
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}	
	
	// Funcion que captura la nueva coordenada una vez se produce el movimiento
	@Override
	protected boolean isLocationDisplayed() {
		// The refresh button is shown only after the five-second delay and when the centre differs
		// from the previous call; otherwise it is hidden, but only while hasUpdated is set.
		int latE6, lonE6;
		GeoPoint newGeoPoint = this.mapView.getMapCenter();
		latE6 = newGeoPoint.getLatitudeE6();
		lonE6 = newGeoPoint.getLongitudeE6();
		// Si el punto no ha cambiado o el boton aun no esta habilitado, ocultamos el boton si ya se actualizo
		if ((this.geoPoint.getLatitudeE6() == latE6 && this.geoPoint.getLongitudeE6() == lonE6) || !this.viewButton) {
			if (this.hasUpdated) {
				this.buttonRefresh.setVisibility(View.INVISIBLE);	
			}	
		} else {
			// Si ha cambiado, mostramos el boton
			this.buttonRefresh.setVisibility(View.VISIBLE);
		}
		// Stores the centre for the next comparison, so the button reacts only to movement between
		// calls.
		this.geoPoint = newGeoPoint;
		
		// Only the button is updated here; the framework's answer is returned unchanged.
		return super.isLocationDisplayed();
	}
	 
	private Runnable updateButton = new Runnable() {
		public void run() {
			// From now on a moved map centre can show the refresh button.
			MapsPlacesActivity.this.viewButton = true;
		}
	};
	
	private Runnable refreshView = new Runnable() {
		public void run() {			
			// Focus is cleared before the overlays are removed, then the overlays are rebuilt as
			// the location overlay, one per place and a new zoom overlay.
			if (MapsPlacesActivity.this.itemizedoverlay != null) {
				MapsPlacesActivity.this.itemizedoverlay.setFocus(null);
			}
			MapsPlacesActivity.this.mapView.getOverlays().clear();
			MapsPlacesActivity.this.mapView.getOverlays().add(MapsPlacesActivity.this.myLocationOverlay);
			MapsPlacesActivity.this.drawPlaces();
			ZoomOverlay zoomOverlay = new ZoomOverlay(MapsPlacesActivity.this.getBaseContext(), MapsPlacesActivity.this.mapView);
	        MapsPlacesActivity.this.mapView.getOverlays().add(zoomOverlay);
	        MapsPlacesActivity.this.mapView.invalidate();
	        MapsPlacesActivity.this.buttonRefresh.setVisibility(View.INVISIBLE);	
	        // Resets the flag so the button stays hidden until the next completed refresh.
	        MapsPlacesActivity.this.hasUpdated = false;
		}
	};
	
	private Runnable connectionProblem = new Runnable() {
		public void run() {
			// Runs on the UI thread because it is posted through mHandler.
			Toast toast = Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
  
	// Creamos la nueva ubicacion
	@Override
	protected void onResume() {
		// Animates back to the centre saved in onPause, but only when the scratch lat and lon are
		// both nonzero.
		if (this.lastPoint != null) {
			if (this.lat != 0 && this.lon != 0) {
				if (this.mapView == null) {
					this.mapView = (MapView) findViewById(R.id.mapview);
				}
				this.mapView.getController().animateTo(this.lastPoint);
			}			
		}
		// Views and the location overlay are rebuilt if missing, so enabling location below cannot
		// hit a null.
		if (this.mapView == null) {
			this.mapView = (MapView) findViewById(R.id.mapview);
		}
		if (this.myLocationOverlay == null) {
			this.myLocationOverlay = new MyLocation(getApplicationContext(), this.mapView, false);
		}
		// Pairs with disableMyLocation in onPause so location updates run only while the activity
		// is in the foreground.
		this.myLocationOverlay.enableMyLocation();
		super.onResume();
	}
		
	// Guardamos el punto del mapView y desactivamos la localizacion
	@Override
	protected void onPause() {
		if (this.mapView == null) {
			this.mapView = (MapView) findViewById(R.id.mapview);
		}
		if (this.myLocationOverlay == null) {
			this.myLocationOverlay = new MyLocation(getApplicationContext(), this.mapView, false);
		}
		// Stops location updates and saves the centre for onResume.
		this.myLocationOverlay.disableMyLocation();
		this.lastPoint = this.mapView.getMapCenter();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	        
    	SharedPreferences.Editor editor = prefs.edit();
    	// An empty list is not saved, so it never overwrites the stored one; commit writes
    	// synchronously before the pause finishes.
    	if (this.placesMap != null && this.placesMap.size() > 0) {
    		// Añadimos el arraylist a las preferences
    		String serializedLugares = SerializeObjects.objectToString(this.placesMap);
    		editor.putString("TabPlaces.lugares", serializedLugares);
    		editor.commit();
    	}
		super.onPause();
	}
	
	// Recorremos recursivamente las vistas para desasignar referencias
    private void unbindDrawables(View view) {
        // Detaches each background's callback and, depth first, empties every ViewGroup after its
        // children are handled.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    @Override
    protected void onDestroy() {
    	// Releases the whole view tree under RootView before the activity is destroyed.
    	this.unbindDrawables(findViewById(R.id.RootView));		
    	System.gc();
        super.onDestroy();       
    }

	//Iniciamos la sesion de Flurry y la conexion de Google Analytics
	@Override
	public void onStart() {
		super.onStart();
		// onCreate has already run, so userMeID holds the stored ID, or an empty string, when it
		// is given to the analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(this.userMeID);
		EasyTracker.getInstance().activityStart(this);
	}
	
	//Finalizamos la sesion de Flurry y la conexion de Google Analytics
	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics sessions opened in onStart.
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}
	

}
