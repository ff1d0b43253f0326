/*
 * Shows a list of places near the user, fetched as JSON from a places web service and filtered by
 * radius, by an optional name search and by an optional deals-only flag. A location fix from the
 * system LocationManager sets lat and lon. Then selectBetweenFilters or setSearchFilter builds a
 * query URL, and a worker thread downloads it with Connection.getURLContent and parses it in
 * setPlaces into the shared lugares list. Results reach the screen only through Runnables posted
 * to handlers created on the UI thread, chiefly createView, which binds lugares to PlacesAdapter;
 * setPlaces and onResume put a sentinel row whose ID is "search" at position 0, and it renders as
 * the search bar. Tapping a place fetches its details into the static placeFound and arrayDeals
 * and opens PlaceInfo, and onPause serializes these and the list into shared preferences so
 * onResume can restore them.
 */
package com.bridenia.mitmi.places;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.auxClases.Deals;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.TabFriends;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabPlaces extends ListActivity {
	/**
	 * Coordinates used in every query; onCreate seeds them from the "lat" and "lon" preferences (0
	 * if absent), and the location callbacks overwrite them before each location-based query.
	 */
	private double lat, lon;
	/**
	 * searchWithDeals is either empty or "&deals=Y" and is appended verbatim to each query URL;
	 * filterSearch holds the full name-search URL that handlerSetPlaces fetches.
	 */
	private String best, searchWithDeals = "", userMeID = "",  filterSearch = "";
    private LocationManager location;
	public static boolean hasChangedPlaces;
	/**
	 * getNewFix chooses between requesting a fresh location update and reusing the last known one;
	 * firstTimeSpinner absorbs the spinner's initial selection callback; isViewCreated makes
	 * onResume start the first load only once.
	 */
	private boolean getNewFix, firstTimeSpinner = true, isViewCreated;
	/**
	 * Written by worker threads in setPlaces and read on the UI thread by createView and the
	 * adapter; both sides lock on the activity instance.
	 */
	private ArrayList<Places> lugares;
	/**
	 * Both handlers are created in onCreate on the UI thread, so each Runnable posted to them from
	 * a worker thread runs on the UI thread, where views may be touched.
	 */
	private android.os.Handler mHandler, mHandler2;
	private Spinner spinnerDistance;
	private ProgressBar progressBar, bigProgressBar;
	private ListView listView;
	/**
	 * Labels are index-aligned with the radius switch in the spinner listener, e.g. index 0 "1/2
	 * km" maps to 500 metres.
	 */
	private static final String [] distances = {"1/2 km", "1 km","2 km", "3 km", "4 km", "5 km", "10 km", "20 km"};
	private Button buttonMap, buttonFilterDeals, buttonAdd;
	private ImageButton buttonProfile;
	private PlacesAdapter adapter;
	private ImageView separator, separator2; 
	/**
	 * Filled by placeParser from a place's detail response before PlaceInfo is started; static so
	 * it outlives this activity instance.
	 */
	public static Places placeFound;
	public static ArrayList<Deals> arrayDeals;
	/**
	 * URL-encoded name to search for; onResume runs a search when it is non-empty, and onPause
	 * clears it. The adapter decodes it back for display in the search bar.
	 */
	public static String SEARCH = "";
	private View footerView;
	/**
	 * pageNumber is the page the server last reported, and it is sent back only when the user asks
	 * for more results; lastBottonPosition records the list size at that moment so the list can be
	 * scrolled back near it.
	 */
	private static int pageNumber, radius, lastBottonPosition;
    private Toast toast;
	/**
	 * True between a tap on the "more results" footer and the next createView, which then appends
	 * and scrolls instead of replacing and animating.
	 */
	private static boolean addMoreResultsSelected;
	private long lastBackPressTime = 0;
	public static final String CATEGORY_RESTAURANT = "BARES_CAFES_Y_RESTAURANTES", CATEGORY_NIGHTLIFE = "NIGHTLIFE", 
			CATEGORY_SHOPS = "TIENDAS_DE_MODA_Y_HOGAR", CATEGORY_OTHERS = "OTROS";
	/**
	 * One-shot request, set from outside this class, to show the tab with the deals filter on;
	 * onCreate and onResume clear it after acting on it.
	 */
	public static boolean selectButtonDeals;
	/**
	 * Request code that identifies PlaceInfo's result in onActivityResult.
	 */
	private int PLACE_INFO = 999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_places);		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
		// The stored userID is sent in every query URL as the user_id parameter.
		userMeID = prefs.getString("userID", "");
		
		// Start from the first page
		pageNumber = 0;
		lastBottonPosition = 0;
		hasChangedPlaces = false;

        // The tab progress bar and the buttons below live in the parent activity's layout, so this
        // activity relies on running inside a parent that holds these views.
        progressBar= (ProgressBar) getParent().findViewById(R.id.progressBarTab);
        mHandler = new Handler();
        mHandler2 = new Handler();
		isViewCreated = false;
		addMoreResultsSelected = false;
		// 1000 metres matches the spinner's default selection at index 1 ("1 km") set below.
		radius = 1000; 

		// Closes any soft keyboard showing over this window when the tab is created.
		InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

		lat = prefs.getFloat("lat", 0);
		lon = prefs.getFloat("lon", 0);
		spinnerDistance = (Spinner) findViewById(R.id.spinnerPlaceDistance);
		
		buttonAdd = (Button) getParent().findViewById(R.id.buttonAdd);
		buttonAdd.setVisibility(View.GONE);
		
		separator = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator);
		separator.setVisibility(View.GONE);
		separator2 = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator2);		
		separator2.setVisibility(View.GONE);

		buttonMap = (Button) findViewById(R.id.buttonTabPlacesMap);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) { 
				// Opens MapsPlacesActivity; the analytics call is wrapped so a logging failure
				// cannot interrupt the click.
				Intent intent = new Intent(getApplicationContext(), MapsPlacesActivity.class);
				startActivity(intent);

		    	try {
			    	FlurryAgent.logEvent("Pesta\u2013a sitios: ver mapa");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		buttonFilterDeals = (Button) findViewById(R.id.buttonTabPlacesNotes);

		if(selectButtonDeals) {
			buttonFilterDeals.setSelected(true);
			selectButtonDeals = false;
		}

        buttonFilterDeals.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tab progress bar doubles as a busy flag: it is visible while a request is in
                // flight, so taps are ignored until createView, noResults or connectionProblem
                // hides it.
                if(progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);

                    // Toggling the button sets or clears the deals parameter and re-runs the
                    // location-based query with the current radius.
                    if(!buttonFilterDeals.isSelected()){ 
                        try {
                            FlurryAgent.logEvent("Pesta\u2013a sitios: mostrar ofertas");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        searchWithDeals = "&deals=Y";
                        buttonFilterDeals.setSelected(true);
                        selectBetweenFilters();
                    }
                    else{
                        buttonFilterDeals.setSelected(false);
                        searchWithDeals = "";
                        selectBetweenFilters();
                    }
                }	
            }
        });
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, distances);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDistance.setAdapter(adapter);
		spinnerDistance.setSelection(1);
		spinnerDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				// The spinner reports its initial selection once after layout; firstTimeSpinner
				// swallows that call so the setSelection(1) above starts no query.
				if(!firstTimeSpinner){
					// Each position maps to metres, e.g. position 6 ("10 km") gives radius 10000;
					// an unexpected position keeps the previous radius but still re-queries.
					switch (position) {
					case 0:
						radius = 500;
						break;
					case 1:
						radius = 1000;
						break;
					case 2:
						radius = 2000;
						break;
					case 3:
						radius = 3000;
						break;
					case 4:
						radius = 4000;
						break;
					case 5:
						radius = 5000;
						break;
					case 6:
						radius = 10000;
						break;
					case 7:
						radius = 20000;
						break;
					default:
						break;
					}
					
					selectBetweenFilters();
					try {
				    	FlurryAgent.logEvent("Pesta\u2013a sitios: cambiar radio");
					}
					catch (Exception e) {
						e.printStackTrace();
					}			
				}
				
				firstTimeSpinner = false;
			}

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

    /**
     * Posts setInitialFilter, which starts its own worker thread, so a call from any thread
     * triggers a network load without blocking the caller.
     */
    private void selectBetweenFilters() {
		mHandler.post(setInitialFilter);
	}

	/**
	 * Radius in metres as last chosen in the spinner; static so it can be read without an
	 * instance.
	 */
	public static int getRadius() {
		return radius;
	}

	/**
	 * name must already be URL-encoded, because it is concatenated into the query as is.
	 * page_number is added only when the user asked for more results and the server had reported a
	 * page, e.g. pageNumber 2 adds "&page_number=2".
	 */
	private void setSearchFilter(String name) { 
		String page_num = ""; 
		if(pageNumber != 0 && addMoreResultsSelected) { 
			page_num = "&page_number=" + pageNumber; 
		} 
		
		filterSearch = "https://places-api.example/server/api/place/" + "query?lat=" + lat + "&lon=" + lon + "&radius=" + radius + "&name=" + name + searchWithDeals + "&user_id=" + userMeID + page_num;
		
		// handlerSetPlaces reads filterSearch on its worker thread, so the field has to be set
		// before this post.
		mHandler.post(handlerSetPlaces);
	}

	/**
	 * Runs on a worker thread. On any failure it posts the connection toast and returns "", which
	 * makes the JSON parse in setPlaces fail and fall through to posting createView.
	 */
	private String getPlaces(String url) {
		String places = "";

		try {
			places = Connection.getURLContent(url, Prefs.get(getApplicationContext()));	
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(connectionProblem);
		}
		
		
		return places;
	}

	/**
	 * Parses a search response into lugares and posts createView. It runs on a worker thread and
	 * holds the activity lock, the same lock the adapter takes while binding rows.
	 */
	private void setPlaces(String places) {
		synchronized (this) {
			// First row is the search bar
			if(pageNumber == 0 || !addMoreResultsSelected || !buttonFilterDeals.isSelected()){
				lugares = new ArrayList<Places>();

				Places search = new Places();
				search.setPlaceID("search");			
				lugares.add(search);
			}
			else if(lugares != null)
				lugares = new ArrayList<Places>(lugares);

			try {
				JSONObject objectPlaces = new JSONObject(places);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
				double lat = this.lat;
				double lon = this.lon;

				// Distancia entre user y place
				float[] dist = new float[3];
				double distance, latitude = 0.0, longitude = 0.0;

				// The server's page_number is kept for the next "more results" request; a response
				// without it resets paging to 0.
				if(objectPlaces.has("page_number"))
					pageNumber = objectPlaces.getInt("page_number");
				else
					pageNumber = 0;
				
				if(objectPlaces.has("results")) {
					JSONArray arrayPlaces = objectPlaces.getJSONArray("results");

					// An empty page cuts the list back to the sentinel row alone, even when
					// earlier pages had been copied in, so the no-results check afterwards sees
					// size 1.
					if(arrayPlaces.length() == 0 && lugares.size() > 0)
						lugares = new ArrayList<Places>(lugares.subList(0, 1));

					for (int i = 0; i < arrayPlaces.length(); i++) {
						Places placesObtained = new Places();
						JSONObject objectResult = arrayPlaces.getJSONObject(i);

						if(objectResult.has("id"))
							placesObtained.setPlaceID(objectResult.getString("id"));

						if(objectResult.has("name"))
							placesObtained.setPlaceName(objectResult.getString("name"));

						if(objectResult.has("category"))
							placesObtained.setPlaceCategory(objectResult.getString("category"));

						if(objectResult.has("address"))
							placesObtained.setPlaceAddress(objectResult.getString("address"));

						if(objectResult.has("icon"))
							placesObtained.setPlaceIcon(objectResult.getString("icon"));

						// Coordinates arrive as strings; a malformed value makes
						// Double.parseDouble throw, which ends the parse in the outer catch while
						// keeping the rows already added.
						if(objectResult.has("lat")) {
							placesObtained.setPlaceLat(objectResult.getString("lat"));
							latitude = Double.parseDouble(placesObtained.getPlaceLat());
						}

						if(objectResult.has("lon")) {
							placesObtained.setPlaceLon(objectResult.getString("lon"));
							longitude = Double.parseDouble(placesObtained.getPlaceLon());
						}	

						if(objectResult.has("source"))
							placesObtained.setSource(objectResult.getString("source"));

						if(objectResult.has("discount")) {
							String discount = objectResult.getString("discount");
							
							// Whole-number discounts lose their trailing ".0", e.g. "15.0" becomes
							// "15", so the row shows "15%" rather than "15.0%".
							if(discount != null)
								if (discount.endsWith(".0"))
							        discount = discount.substring(0, discount.length() - 2);

							placesObtained.setDiscount(discount);
						}

						if(objectResult.has("final_price")) {
							String finalPrice = objectResult.getString("final_price");
							
							if(finalPrice != null)
								if (finalPrice.endsWith(".0"))
									finalPrice = finalPrice.substring(0, finalPrice.length() - 2);

							placesObtained.setFinalPrice(finalPrice);	
						}

						// Straight-line distance in metres from the user to the place, stored as a
						// string and converted to kilometres by the adapter.
						Location.distanceBetween(lat, lon, latitude, longitude, dist);
						distance = dist[0];
						placesObtained.setPlaceDistance(""+distance);

						synchronized (this) {
							lugares.add(placesObtained);	
						}
					}
				}

				if(!prefs.getBoolean("firstTimeInit", true)){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("firstTimeInit", false);
					editor.commit();
				}

				// createView is posted in both the success and the failure path, so the progress
				// indicators are hidden and the list is redrawn either way.
				mHandler2.post(createView);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler2.post(createView);
			}
		}

	}
	
	/**
	 * Maps a category code to a drawable. A null or unrecognised code, e.g. "PARK", falls back to
	 * the miscellaneous icon through the icon == 0 check, which works because generated resource
	 * IDs are non-zero.
	 */
	public static int getCategoryIcon(String category) {
		int icon = 0;

		if(category != null) {
			if(category.equals("BAR"))
				icon = R.drawable.mitmi_place_bar;
			else if(category.equals("BEAUTY_WELLNESS"))
				icon = R.drawable.mitmi_place_beauty_wellness;
			else if(category.equals("SPORTS"))
				icon = R.drawable.mitmi_place_sports;
			else if(category.equals("TRANSPORTATIONS"))
				icon = R.drawable.mitmi_place_transportations;
			else if(category.equals("CAFETERIA"))
				icon = R.drawable.mitmi_place_cafeteria;
			else if(category.equals("OUTDOORS"))
				icon = R.drawable.mitmi_place_outdoors;
			else if(category.equals("MONUMENT"))
				icon = R.drawable.mitmi_place_monument;
			else if(category.equals("FASHION"))
				icon = R.drawable.mitmi_place_fashion;
			else if(category.equals("RETAIL_STORE"))				
				icon = R.drawable.mitmi_place_retail_store;
			else if(category.equals("MISCELANEOUS"))				
				icon = R.drawable.mitmi_place_miscelaneous;
			else if(category.equals("HEALTH"))				
				icon = R.drawable.mitmi_place_health;
			else if(category.equals("CULTURAL"))				
				icon = R.drawable.mitmi_place_cultural;
			else if(category.equals("RESTAURANT"))				
				icon = R.drawable.mitmi_place_restaurant;
			else if(category.equals("THEATER"))				
				icon = R.drawable.mitmi_place_theater;
			else if(category.equals("NIGHTLIFE"))				
				icon = R.drawable.mitmi_place_nightlife;
		}

		if(icon == 0) 
			icon = R.drawable.mitmi_place_miscelaneous;

		return icon;
	}

	/**
	 * Builds the location-only query without a name parameter and runs the download and parse off
	 * the UI thread. After setPlaces returns, a list holding only the sentinel row means nothing
	 * was found, so the no-results toast is posted.
	 */
	private Runnable setInitialFilter = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
		            String page_num = "";
		            if (pageNumber != 0 && addMoreResultsSelected)
		                    page_num = "&page_number=" + pageNumber;

					String intialURL = "https://places-api.example/server/api/place/" + "query?lat=" + lat + "&lon=" + lon + "&radius=" + radius + searchWithDeals + "&user_id=" + userMeID + page_num;
					setPlaces(getPlaces(intialURL));

					ArrayList<Places> result = lugares;
					if(result != null)
						if(result.size() == 1)
							mHandler2.post(noResults);
				}			
			}).start();
		}
	};

	/**
	 * Works like setInitialFilter but fetches filterSearch, the URL built by setSearchFilter that
	 * includes the name parameter.
	 */
	private Runnable handlerSetPlaces = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					setPlaces(getPlaces(filterSearch));

					ArrayList<Places> result = lugares;
					if(result != null)
						if(result.size() == 1)	
							mHandler2.post(noResults);
				}			
			}).start();
		}	
	};

	/**
	 * Posted from worker threads after a failed download; besides the toast it clears the busy
	 * indicator so the deals button accepts taps again.
	 */
	private Runnable connectionProblem = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			if(progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Binds lugares to a new PlacesAdapter on the UI thread. The layout animation fades each row
	 * in over 50 ms while sliding it down from one row height above over 100 ms, and each row
	 * starts half an animation's duration after the previous one.
	 */
	private Runnable createView = new Runnable() {
		public void run(){
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);			
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f); 
			animation.setDuration(100);
			set.addAnimation(animation);
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);	

			if(bigProgressBar == null)
				bigProgressBar = (ProgressBar)findViewById(R.id.tabPlacesBigProgressBar);

			bigProgressBar.setVisibility(View.INVISIBLE);
			
			if(progressBar == null)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);

			progressBar.setVisibility(View.INVISIBLE);

			listView = null;
			listView = (ListView)findViewById(android.R.id.list);

			if(listView != null) {
				progressBar.setVisibility(View.INVISIBLE);
				
				if(lugares == null)
					lugares = new ArrayList<Places>();

				// The "more results" footer is offered only when the deals filter is on and the
				// list is non-empty. It is removed before being added so repeated createView calls
				// never stack two copies.
				if(buttonFilterDeals.isSelected() && lugares.size() > 0) {
					if(footerView == null)
						footerView =  ((LayoutInflater) getLayoutInflater()).inflate(R.layout.list_places_more_results, listView, false);

					footerView.setEnabled(true);
					footerView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Records where the old results end, e.g. 21 rows, so that after the
							// next page arrives the list can be scrolled to row 17; disabling the
							// footer blocks a second tap until createView enables it again.
							addMoreResultsSelected = true;
							lastBottonPosition = lugares.size();

							if(progressBar == null)
								progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);

							progressBar.setVisibility(View.VISIBLE);
							footerView.setEnabled(false);
							selectBetweenFilters();
						}
					});

					listView.removeFooterView(footerView);
					listView.addFooterView(footerView);
				}
				else {
					if(footerView == null)
						footerView =  ((LayoutInflater) getLayoutInflater()).inflate(R.layout.list_places_more_results, listView, false);

					listView.removeFooterView(footerView);
				}

				adapter = new PlacesAdapter(getApplicationContext(), lugares);
				adapter.notifyDataSetChanged();
				listView.setItemsCanFocus(true);

				// A normal load animates the rows in, while a "more results" load skips the
				// animation and scrolls back to the old end; the flag is then cleared so the next
				// load animates again.
				if(!addMoreResultsSelected)
					listView.setLayoutAnimation(controller);	
				else
					scrollMyListViewToBottom();

				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);		

				addMoreResultsSelected = false;
			}	

			// Keeps the deals button's selected state in line with searchWithDeals, e.g. after
			// onResume turned the filter on because selectButtonDeals was set.
			if (searchWithDeals != null) {
				if (!searchWithDeals.equals(""))
					buttonFilterDeals.setSelected(true);
			}

			InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
	};

	/**
	 * Posted when the parsed list holds only the sentinel row; it also clears the busy indicator.
	 */
	private Runnable noResults = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.noResults, Toast.LENGTH_SHORT).show();
			if(progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	private Runnable foundPlace = new Runnable() {
		public void run() {
			// placeParser has already filled the static placeFound and arrayDeals when this runs;
			// PlaceInfo's result comes back to onActivityResult under PLACE_INFO.
			Intent intent = new Intent(getApplicationContext(), PlaceInfo.class);
			startActivityForResult(intent, PLACE_INFO);
		}
	};

	private Runnable placeView = new Runnable() {
		// Starts a full reload: both progress bars become visible, and the location lookup is
		// queued behind this Runnable as a separate post.
		public void run(){
			if(progressBar == null)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);

			progressBar.setVisibility(View.VISIBLE);				

			if(bigProgressBar == null)
				bigProgressBar = (ProgressBar)findViewById(R.id.tabPlacesBigProgressBar);

			bigProgressBar.setVisibility(View.VISIBLE);

			listView = (ListView) findViewById(android.R.id.list);
			mHandler.post(requestLocalization);
		}
	};

	private Runnable requestLocalization = new Runnable() {
		// Picks the best enabled provider with low power use and no accuracy requirement. With
		// getNewFix set by the refresh menu item it waits for a new fix through trackListener;
		// otherwise it uses the last known location at once. With no provider or no stored fix it
		// only shows a toast.
		public void run() {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			location = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
			best = location.getBestProvider(criteria, true);

			if(best != null && getNewFix){
				// Minimum interval of 120000 ms and 0 m distance; trackListener unregisters after
				// its first callback, so this yields a single fix. Clearing getNewFix makes later
				// loads reuse the last known location.
				location.requestLocationUpdates(best, 120000, 0, trackListener);
				getNewFix = false;
			}
			else if (best != null && !getNewFix) {
                Location loc = location.getLastKnownLocation(best);

                if (loc != null) {
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();

                    lat = latitude;
                    lon = longitude;
                    selectBetweenFilters();
                }
                else
                    mHandler.post(toastLocalization);
            }
			else {
				mHandler.post(toastLocalization);
			}
		}	
	};

	private Runnable toastLocalization = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.noLocalization, Toast.LENGTH_SHORT).show();	

			if(progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);

			if(bigProgressBar != null)
				bigProgressBar.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * One-shot listener: it removes itself on the first update, stores the coordinates and starts
	 * the location-based query.
	 */
	private LocationListener trackListener = new LocationListener() {
		public void onLocationChanged(Location locationChanged) {
			if(location != null)
				location.removeUpdates(this);

			double latitude = locationChanged.getLatitude();
			double longitude = locationChanged.getLongitude();

			lat = latitude;
			lon = longitude;
			selectBetweenFilters();
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Adapter over lugares with two row types: the "search" sentinel renders the search bar, and
	 * other rows render places. getItem returns null and getItemId returns 0 for each position.
	 */
	private class PlacesAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Places> arrayLugares;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEARCH = 1;
		private static final int MAX_VIEWS = 2;

		public PlacesAdapter(Context context, ArrayList<Places> arrayLugares) {
			mLayoutInflater = LayoutInflater.from(context);
			this.arrayLugares = arrayLugares;
		}

		public int getCount() {
			return arrayLugares != null?arrayLugares.size():0;
		}

		/**
		 * The type depends only on whether the row's place ID is "search"; positions past the list
		 * end count as place rows.
		 */
		public int getItemViewType(int position) {
			if(position < arrayLugares.size()) {
				boolean search = arrayLugares.get(position).getPlaceID().equals("search");
				return search?TYPE_SEARCH:TYPE_ITEM; 
			}

			return TYPE_ITEM;
		}

		public int getViewTypeCount() {
			return MAX_VIEWS;
		}	

		public Object getItem(int arg0) { return null; }
		public long getItemId(int arg0) { return 0; }

		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position; 
			final int type = getItemViewType(position); 
			ViewHolder holder;

			// Row views are inflated fresh for position 0, when no view is offered, or when the
			// offered view is a RelativeLayout; otherwise the recycled view's holder is reused.
			if(convertView == null || convertView instanceof RelativeLayout || position == 0){
				holder = new ViewHolder();

				switch (type) {
				case TYPE_ITEM:
					convertView = mLayoutInflater.inflate(R.layout.list_places, parent, false);
					convertView.setFocusable(true);
					convertView.setFocusableInTouchMode(true);

					holder.textName = (TextView)convertView.findViewById(R.id.textViewNamePlace);
					holder.imagePlace = (ImageView)convertView.findViewById(R.id.imageViewPlace);
					holder.textDistance = (TextView)convertView.findViewById(R.id.textViewDistancePlace);
					holder.textAddress = (TextView)convertView.findViewById(R.id.textViewAddressPlace);
					holder.linearOffer = (LinearLayout)convertView.findViewById(R.id.linearLayoutOffer);
					holder.textOffer = (TextView)convertView.findViewById(R.id.textViewTabPlaceOffer);
					holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutTabPlaces);
					holder.linearLayout.setFocusable(false);
					holder.linearLayout.setClickable(true);
					break;

				case TYPE_SEARCH:
					holder.listView = (ListView)findViewById(android.R.id.list);
                    holder.listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					convertView = mLayoutInflater.inflate(R.layout.list_places_searchbar, listView, false);
					holder.searchPlace = (EditText)convertView.findViewById(R.id.editTextSearchPlace);
					holder.buttonSearch = (Button)convertView.findViewById(R.id.buttonSearchPlace);
					holder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayoutListPlacesSearchBar);
					break;

				default:
					break;
				}

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			if(position == 0) {
				// A search-type holder never sets linearLayout, so this check is true for the
				// search row and the search bar is inflated again, this time against parent.
				if(holder.searchPlace == null || holder.buttonSearch == null || holder.linearLayout == null) {
					convertView = mLayoutInflater.inflate(R.layout.list_places_searchbar, parent, false);
					holder.searchPlace = (EditText)convertView.findViewById(R.id.editTextSearchPlace);
					holder.buttonSearch = (Button)convertView.findViewById(R.id.buttonSearchPlace);
					holder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayoutListPlacesSearchBar);
				}

                // SEARCH is stored URL-encoded, so it is decoded before display, e.g.
                // "caf%C3%A9+bar" shows as "café bar".
                try	{	
                    if(SEARCH != null) {
                        if(!SEARCH.equals("")) {
                            holder.searchPlace.setText(URLDecoder.decode(SEARCH, "UTF-8"));
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The keyboard's search action runs the same name search through
                // DoneOnEditorActionListener.
                holder.searchPlace.setOnEditorActionListener(new DoneOnEditorActionListener());

                final ViewHolder holderSearch = holder;

                // Tapping the field or the surrounding bar opens the platform's search UI and
                // clears SEARCH.
                holder.searchPlace.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onSearchRequested();
                        SEARCH = "";
                    }
                });

                holder.buttonSearch.setOnClickListener(new View.OnClickListener() {
                    // The typed text is URL-encoded before it enters the query. Empty text falls
                    // back to the location-only query, while non-empty text runs the name search
                    // with the busy indicator shown.
                    public void onClick(View v) {
                        try
                        {
                            String search =	URLEncoder.encode(holderSearch.searchPlace.getText().toString(), "UTF-8");
                            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            if(search != null)
                                if(!search.equals("")) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    setSearchFilter(search);
                                }
                                else
                                    selectBetweenFilters();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        onSearchRequested();
                        SEARCH = "";
                    }
                });
            }

			if(arrayLugares != null) {
				// Place rows only: position 0 is excluded, and a holder that lacks the place
				// views, such as one built for the search bar, gets a freshly inflated place
				// layout.
				if(position < arrayLugares.size() && arrayLugares.get(position) != null && position > 0 && holder != null) {
					if(holder.textName == null || holder.textDistance == null || holder.textAddress == null || holder.imagePlace == null) {
						convertView = mLayoutInflater.inflate(R.layout.list_places, parent, false);
						holder.textName = (TextView)convertView.findViewById(R.id.textViewNamePlace);
						holder.imagePlace = (ImageView)convertView.findViewById(R.id.imageViewPlace);
						holder.textDistance = (TextView)convertView.findViewById(R.id.textViewDistancePlace);
						holder.textAddress = (TextView)convertView.findViewById(R.id.textViewAddressPlace);

						holder.linearOffer = (LinearLayout)convertView.findViewById(R.id.linearLayoutOffer);
						holder.textOffer = (TextView)convertView.findViewById(R.id.textViewTabPlaceOffer);

						holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutTabPlaces);
						holder.linearLayout.setFocusable(false);
						holder.linearLayout.setClickable(true);	
					}

					// Tapping a row fetches that place's details on a worker thread, using the
					// row's ID and, if present, its source. Building a JSONObject first makes a
					// malformed body throw into the catch, which posts the connection toast
					// instead of opening PlaceInfo.
					holder.linearLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							progressBar.setVisibility(View.VISIBLE);

							new Thread(new Runnable() {
								public void run() {
									String url, dataPlace;

									try{
										url = "https://places-api.example/server/api/place/" +  arrayLugares.get(pos).getPlaceID() + "/info?user_id=" + userMeID;	

										if(arrayLugares.get(pos).getSource() != null)
											url += "&source=" + arrayLugares.get(pos).getSource();

										dataPlace = Connection.getURLContent(url, Prefs.get(getApplicationContext()));
										
										if(dataPlace != null && !dataPlace.equals("")) {
											new JSONObject(dataPlace);
											placeParser(dataPlace);
											mHandler.post(foundPlace);
										}
										else
											mHandler.post(connectionProblem);
									}
									catch (Exception e) {
										e.printStackTrace();
										mHandler.post(connectionProblem);
									}	
								}			
							}).start();


						}
					});

					if(arrayLugares != null) {
						if(position < arrayLugares.size()) {
							// Takes the activity lock, the same one setPlaces holds while building
							// a list.
							synchronized (TabPlaces.this) {
								if(arrayLugares != null)
									if(position < arrayLugares.size())
										try {
											holder.textName.setText(arrayLugares.get(position).getPlaceName());

											// The stored distance is in metres; dividing by 1000
											// gives kilometres, e.g. "1534.2" becomes 1.5342
											// before TabFriends.roundTwoDecimals formats it. A
											// parse failure jumps to the catch and skips the rest
											// of this row's binding.
											double distance = Double.parseDouble(arrayLugares.get(position).getPlaceDistance());
											String preposition = getApplicationContext().getResources().getString(R.string.distancePreposition);
											distance = distance / 1000;

											holder.textDistance.setText(preposition +" "+ TabFriends.roundTwoDecimals(distance) +" km");
											holder.textAddress.setText(arrayLugares.get(position).getPlaceAddress());
											holder.imagePlace.setImageResource(getCategoryIcon(arrayLugares.get(position).getPlaceCategory()));

											// The offer strip is hidden by default and shown when
											// the deals filter is on, when the place has a
											// non-zero discount, or when it has a final price; a
											// discount takes precedence over a final price in the
											// text.
											holder.linearOffer.setVisibility(View.GONE);	

											if((buttonFilterDeals != null && (buttonFilterDeals.isSelected())) || 
													(arrayLugares.get(pos).getDiscount() != null && !arrayLugares.get(pos).getDiscount().equals("0")) ||
													(arrayLugares.get(pos).getFinalPrice() != null)) {
												holder.linearOffer.setVisibility(View.VISIBLE);

												if(arrayLugares.get(pos).getDiscount() != null && !arrayLugares.get(pos).getDiscount().equals("0"))
													holder.textOffer.setText("" + getResources().getString(R.string.reservar) + arrayLugares.get(pos).getDiscount() + "%");
												else if (arrayLugares.get(pos).getFinalPrice() != null)
													holder.textOffer.setText("" + getResources().getString(R.string.reservar) + arrayLugares.get(pos).getFinalPrice() + getResources().getString(R.string.euro));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
							}
						}	
					}	
				}
			}	

			return convertView;
		}

		/**
		 * Caches the child views of one inflated row; search rows fill searchPlace, buttonSearch
		 * and relativeLayout, and place rows fill the text, image and layout fields.
		 */
		private class ViewHolder {
			private TextView textName, textAddress, textDistance, textOffer;
			private ImageView imagePlace;
			private Button buttonSearch;
			private EditText searchPlace;
			private LinearLayout linearLayout, linearOffer;
			private RelativeLayout relativeLayout;
			private ListView listView;
		}
	}

	/**
	 * Parses a place-detail response into the static placeFound and arrayDeals. Being static and
	 * synchronized, concurrent calls from several row taps run one after another. If the body is
	 * not valid JSON, the exception is caught before placeFound is replaced, so the previous place
	 * stays.
	 */
	public static synchronized void placeParser(String dataPlace) {
		try {
			JSONObject objectPlace = new JSONObject(dataPlace);
			placeFound = new Places();
			
			if(objectPlace.has("name"))
				placeFound.setPlaceName(objectPlace.getString("name"));
			
			if(objectPlace.has("address"))
				placeFound.setPlaceAddress(objectPlace.getString("address"));
			
			if(objectPlace.has("source"))
				placeFound.setSource(objectPlace.getString("source"));
			
			if(objectPlace.has("category"))
				placeFound.setPlaceCategory(objectPlace.getString("category"));
			
			if(objectPlace.has("phone"))
				placeFound.setPlacePhone(objectPlace.getString("phone"));
			
			if(objectPlace.has("icon"))
				placeFound.setPlaceIcon(objectPlace.getString("icon"));
			
			if(objectPlace.has("id")) 
				placeFound.setPlaceID(objectPlace.getString("id"));
			
			if(objectPlace.has("lat"))
				placeFound.setPlaceLat(objectPlace.getString("lat"));
			
			if(objectPlace.has("lon"))
				placeFound.setPlaceLon(objectPlace.getString("lon"));
			
			// A rating that fails to parse is stored as 0 through the finally block; an empty
			// rating string is skipped, and the rating is left unset.
			float rating = 0;
			
			if(objectPlace.has("rating")) {
				if(!objectPlace.getString("rating").equals("")) {
					try {
						rating = Float.parseFloat(objectPlace.getString("rating"));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						placeFound.setPlaceRating(rating);
					}
				}
			}
			
			// Check-in counts follow the same pattern, so a non-numeric value is logged and stored
			// as 0; checkins is reset before the friends count so the total cannot carry over into
			// it.
			int checkins = 0;
			
			if(objectPlace.has("total_check_ins")) {
				try {
					checkins = Integer.parseInt(objectPlace.getString("total_check_ins"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					placeFound.setPlaceTotalCheckins(checkins);
				}
			}
			
			checkins = 0;
			
			if(objectPlace.has("number_check_ins_by_friends")) {
				try {
					checkins = Integer.parseInt(objectPlace.getString("number_check_ins_by_friends"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					placeFound.setPlaceFriendsCheckIns(checkins);
				}
			}

			// Reset on each call, so a place without "deals" leaves arrayDeals null rather than
			// holding the previous place's deals.
			arrayDeals = null;
			
			if(objectPlace.has("deals")) {
				arrayDeals = new ArrayList<Deals>();
				JSONArray array = objectPlace.getJSONArray("deals");
				
				for(int i = 0; i < array.length(); i++) {
					Deals deal = new Deals();
					JSONObject objectDeals = array.getJSONObject(i);

					if(objectDeals.has("id"))
						deal.setId(objectDeals.getString("id"));
					
					if(objectDeals.has("name"))
						deal.setName(objectDeals.getString("name"));
					
					if(objectDeals.has("description"))
						deal.setDescription(objectDeals.getString("description"));
					
					if(objectDeals.has("image_url"))
						deal.setImageURL(objectDeals.getString("image_url"));
					
					// Trimmed like the list discounts, e.g. "20.0" becomes "20"; original_price is
					// kept exactly as sent.
					if(objectDeals.has("discount")) {
						String discount = objectDeals.getString("discount");

						if (discount != null)
							if (discount.endsWith(".0"))
								discount = discount.substring(0, discount.length() - 2);

						deal.setDiscount(discount);
					}
					
					if(objectDeals.has("original_price"))
						deal.setOriginalPrice(objectDeals.getString("original_price"));
					
					if(objectDeals.has("final_price")) {
						String finalPrice = objectDeals.getString("final_price");

                        if (finalPrice != null) {
                            if (finalPrice.endsWith(".0")) {
                                finalPrice = finalPrice.substring(0, finalPrice.length() - 2);
                            }
                        }

						deal.setFinalPrice(finalPrice);
					}
					
					if(objectDeals.has("source"))
						deal.setSource(objectDeals.getString("source"));
					
					if(objectDeals.has("for_groups"))
						deal.setForGroups(objectDeals.getBoolean("for_groups"));

					arrayDeals.add(deal);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the parent's buttons that belong to other tabs, re-reads the user ID, and on the first
	 * resume queues placeView to start locating and loading. It then restores lugares from
	 * preferences, runs a pending name search, handles a hasChangedPlaces reload and applies a
	 * selectButtonDeals request.
	 */
	@Override
    protected void onResume(){
		ImageButton buttonProfileTabFriend = (ImageButton)getParent().findViewById(R.id.buttonProfileTabFriend);
		buttonProfileTabFriend.setVisibility(View.GONE);
		// Resuming never asks for a fresh fix; within this class only the refresh menu item sets
		// getNewFix.
		getNewFix = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
		userMeID = prefs.getString("userID", "");

        if(buttonAdd == null)
			buttonAdd = (Button) getParent().findViewById(R.id.buttonAdd);
		buttonAdd.setVisibility(View.GONE);

		if(buttonProfile == null)
			buttonProfile = (ImageButton) getParent().findViewById(R.id.buttonProfile2);

		buttonProfile.setVisibility(View.GONE);

		if(separator == null)
			separator = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator);
        separator.setVisibility(View.GONE);

		if(separator2 == null)
			separator2 = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator2);
		separator2.setVisibility(View.GONE);

		if(progressBar == null)
			progressBar= (ProgressBar) getParent().findViewById(R.id.progressBarTab);	

		if(bigProgressBar == null)	
			bigProgressBar = (ProgressBar) findViewById(R.id.tabPlacesBigProgressBar);

		bigProgressBar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);

		if(mHandler == null)
			mHandler = new Handler();

		if(!isViewCreated)
			mHandler.post(placeView);

		isViewCreated = true;	

		if(adapter != null)
			adapter.notifyDataSetChanged();

		if(!SEARCH.equals("")) {
			progressBar.setVisibility(View.VISIBLE);
			setSearchFilter(SEARCH);
		}

		// onPause nulls lugares after saving it, so a later resume restores the saved list. A
		// restored list whose first row is not the sentinel gets one inserted, so the adapter's
		// position 0 is the search bar.
		if (lugares == null) {		
			String serializedArrayPlaces = prefs.getString("TabPlaces.lugares", "");

			if(!serializedArrayPlaces.equals(""))
				lugares = (ArrayList<Places>)SerializeObjects.stringToObject(serializedArrayPlaces);
			else
				lugares = new ArrayList<Places>();

			if(lugares.size() > 0 && lugares.get(0).getPlaceID() != null) {
				if(!lugares.get(0).getPlaceID().equals("search")) {
					Places search = new Places();
					search.setPlaceID("search");			
					lugares.add(0, search);
				}
			}		
		}

		// Set from outside this class when the saved list changes; the saved copy is reloaded and
		// rebound to the list view at once.
		if (hasChangedPlaces) {
			hasChangedPlaces = false;
			String serializedArrayPlaces = prefs.getString("TabPlaces.lugares", ""); 

			if (!serializedArrayPlaces.equals("")) {
				lugares = (ArrayList<Places>) SerializeObjects.stringToObject(serializedArrayPlaces);
			}
			else{
				lugares = new ArrayList<Places>();
			}

			if (lugares.size() > 0) {
				if(lugares.get(0).getPlaceID() != null) {
					if (!lugares.get(0).getPlaceID().equals("search")) {
						Places search = new Places();
						search.setPlaceID("search");			
						lugares.add(0, search);
					}
				}
			}

			if (listView == null)
				listView = (ListView) findViewById(android.R.id.list);

			if (adapter == null)
				adapter = new PlacesAdapter(getApplicationContext(), lugares);

			adapter.notifyDataSetChanged();
			listView.setItemsCanFocus(true);
			listView.setAdapter(adapter);
		}

		// Turns on the deals parameter and re-queries; createView later marks the button selected
		// because searchWithDeals is non-empty.
		if(selectButtonDeals) {
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);

			searchWithDeals = "&deals=Y";
			selectBetweenFilters();
			selectButtonDeals = false;
		}

		super.onResume();
	}

	/**
	 * Saves the list, the last opened place and its deals as serialized strings in shared
	 * preferences. lugares is set to null after saving so onResume restores it from that copy, and
	 * SEARCH is cleared so a pending search does not run again on the next resume.
	 */
	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
		SharedPreferences.Editor editor = prefs.edit();

		if (lugares != null)
			if (lugares.size() > 0) {
				String serializedLugares = SerializeObjects.objectToString(lugares);
				editor.putString("TabPlaces.lugares", serializedLugares);
				editor.commit();
				lugares = null;
			}

		if (placeFound != null) {
			String serializedPlaceFound = SerializeObjects.objectToString(placeFound);
			editor.putString("TabPlaces.placeFound", serializedPlaceFound);
			editor.commit();
		}

		if(arrayDeals != null)
			if(arrayDeals.size() > 0) {
				String serializedArrayDeals = SerializeObjects.objectToString(arrayDeals);
				editor.putString("TabPlaces.arrayDeals", serializedArrayDeals);
				editor.commit();
			}

		SEARCH = "";
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Refresh restarts at page 0 and asks for a fresh location fix rather than the last known
		// one.
		case R.id.tab_update:
			pageNumber = 0;
			getNewFix = true;	
			mHandler.post(placeView);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		// Exiting needs two presses within 4000 ms: presses at 0 ms and 3000 ms close the app,
		// while a second press at 5000 ms only shows the toast again. The result carries closeMain
		// true to the parent, or to this activity when it has no parent, and Tabs.appClosed is
		// set.
		if (this.lastBackPressTime < System.currentTimeMillis() - 4000) {
			toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
			toast.show();
			this.lastBackPressTime = System.currentTimeMillis();
		} 
		else {
			if (toast != null)
				toast.cancel();

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("closeMain", true);
			intent.putExtras(bundle);

			if(getParent() == null)
				setResult(RESULT_OK, intent);
			else
				getParent().setResult(RESULT_OK, intent);
			
			Tabs.appClosed = true;
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions open here and close in onStop, bracketing the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
        EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters trackListener, which is still registered if a requested fix never arrived.
		if(location != null)
			location.removeUpdates(trackListener);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When PlaceInfo returns with the "close" extra true, switches the tab host to tab index
		// 1.
		if(data != null)
			if(data.getExtras() != null)
				if(requestCode == PLACE_INFO) {
					boolean closeMain = data.getExtras().getBoolean("close");
					
					if(closeMain)
						if(Tabs.mTabHost != null)
							Tabs.mTabHost.setCurrentTab(1);
				}		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    private void scrollMyListViewToBottom() {
		// Posted to the list so it runs after the new adapter is set; selecting lastBottonPosition
		// - 4 keeps the last few old rows in view above the new page, e.g. 21 becomes 17.
		listView.post(new Runnable() {
			public void run() {
				listView.setSelection(lastBottonPosition - 4); 
			}
		});
	}

	/**
	 * Runs a name search when the keyboard's search action fires. Unlike the search button, empty
	 * text starts nothing, but the action is still reported as handled.
	 */
	private class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				try{	
					String search =	URLEncoder.encode(v.getText().toString(), "UTF-8");

					if(search != null)
						if(!search.equals("")) {
							progressBar.setVisibility(View.VISIBLE);
							setSearchFilter(search);
						}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				handled = true;
			}
			
			return handled;
		}
	}

}
