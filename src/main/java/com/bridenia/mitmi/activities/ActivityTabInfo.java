/*
 * Shows the details of the activity held in the shared field TabActivities.selectedActivity,
 * inside a tab whose parent activity owns the progress bar and some of the buttons. The screen
 * shows the name, place, organizer and times, plus either a map marker or a photo. Its controls
 * are RSVP, arrival, add guests, edit, cancel or delete, chosen by the activity's section number,
 * its host and whether it is cancelled. setView builds every view and listener from that shared
 * object: onCreate calls it once, and the update runnable calls it again after a background
 * refetch. Network calls run on plain threads and report back by posting runnables to handlers
 * created on the main thread. Dialogs use mActivity, which onResume sets and onPause clears.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.ChooseCalendar;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.ZoomOverlay;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.CalendarArray;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.MapsActivity;
import com.bridenia.mitmi.friends.MyItemizedOverlay;
import com.bridenia.mitmi.places.PlaceInfo;
import com.bridenia.mitmi.places.TabPlaces;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.util.HashMap;

/**
 * Extends MapActivity so the layout can hold a MapView; that base class requires isRouteDisplayed.
 */
public class ActivityTabInfo extends MapActivity {
	
	/**
	 * Context for the calendar dialogs. It is null between onPause and onResume, and
	 * showAlertCalendar falls back to this activity when it finds it null.
	 */
	private Activity mActivity;
	
	/**
	 * ID of the signed-in user, read from the default SharedPreferences key "userID" and empty
	 * when none is stored. It finds the user in the guest list, decides whether the user is the
	 * host, and is sent in every RSVP, arrival and delete request.
	 */
	private String userID = "";
	
	/**
	 * After each setView this is the same object as TabActivities.selectedActivity, so a change
	 * made through either reference shows in both.
	 */
	private Activities activityInfo;
	/**
	 * The current user's entry in the guest list, matched by userID; null when the list is null or
	 * the user is not in it.
	 */
	private Person me;
	private TextView activityName, activityPlaceName, activityPlaceAddress, activityStart, activityEnd, activityOrganizer;
	private Button buttonGo, buttonDontGo, buttonAddGuests, buttonEditActivityTabInfo;
	private LinearLayout mapa, linearLayoutGoPlace;
	private MapView mapView;
	private ImageView imageViewActivityInfo;
	
	/**
	 * True until the first onResume. That call skips recentering the map because onCreate's
	 * setView has just positioned it.
	 */
	private boolean firstInit;
	/**
	 * Set when the map is hidden and the photo view shown, either because there is no place or
	 * because the activity has a picture. It makes a tap on the map area open the cached photo
	 * instead of the map app, and it stops drawOnMap from running.
	 */
	private boolean hasBigImage;
	
	/**
	 * Kept so onPause can cancel a delete request that is still pending.
	 */
	private deleteActivity mDeleteActivity;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult refreshes the screen for each of
	 * them when the result is RESULT_OK.
	 */
	public final static int ADD_GUESTS = 60;
	public final static int EDIT_ACTIVITY = 99;
	private final int PROPOSAL = 105;

	/**
	 * Progress bar owned by the parent tab activity and looked up lazily through getParent(). It
	 * can stay null, so every use checks it first.
	 */
	private ProgressBar progressBar;
	
	// Main Handler
    private Handler mHandler;
	
    /**
     * OFFSET_BIG is passed to MyItemizedOverlay when drawOnMap builds the marker overlay.
     */
    public final static int OFFSET_BIG = 70;
    public final static int OFFSET_MEDIUM = 80;
    public final static int OFFSET_SMALL = 20;
    
    // Secundary Handler
    private Handler mHandler2;
    
    /**
     * Runs on the main thread once the place info has been parsed. The intent carries no extras,
     * so PlaceInfo gets nothing from this screen through it.
     */
    private Runnable goToPlace = new Runnable() {		
		@Override
		public void run() {
			if (progressBar!=null)
				progressBar.setVisibility(View.INVISIBLE);
			
			Intent intent = new Intent(getApplicationContext(), PlaceInfo.class);
			startActivity(intent);					
		}
	};
	
	/**
	 * Posted to the main thread, but the request itself runs on a new thread. The toast is posted
	 * back when the call returns without an exception, and connectionProblem when it fails.
	 */
	private Runnable cancelActivity = new Runnable() {		
		@Override
		public void run() {			
			new Thread(new Runnable() {				
				@Override
				public void run() {
					try {						
						// Sends the cancel request for this activity's ID, together with the
						// stored preferences.
						Connection.cancelActivity("https://api.example/server/api/activity/"+activityInfo.getActivityID(),
				    			Prefs.get(getApplicationContext())	);
						TabActivities.updateAfterCreatingActivity = true;
					
						mHandler2.post(showCancel);						
					} catch (Exception e) {
						e.printStackTrace();
						mHandler2.post(connectionProblem);
					}
					}
			}).start();											
		}
	};
	
	/**
	 * Confirmation toast, shown on the main thread after the cancel request returns.
	 */
	private Runnable showCancel = new Runnable() {		
		@Override
		public void run() {			
			Toast.makeText(getApplicationContext(), R.string.toastActivityCancelled, Toast.LENGTH_LONG).show();					
		}
	};

	

	/**
	 * Refresh of the whole screen. It shows the parent's progress bar, refetches the activity on a
	 * background thread, and then hands back to the main thread through setViewRunnable on success
	 * or connectionProblem on any exception. The options menu, the three activity results and the
	 * ActivityInfo.updateAfterEdit flag in onResume all trigger it.
	 */
	private Runnable update = new Runnable() {		
		@Override
		public void run() {
			// Show progressBar
			if (null==progressBar)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
			
			if (null!=progressBar)
				progressBar.setVisibility(View.VISIBLE);
			
			
			
			new Thread(new Runnable() {				
				@Override
				public void run() {			
					try {
						// For the "facebook" category a query string is appended. For an activity
						// with ID 42 it becomes "?fb_token=<stored token>&fb_event_id=42"; other
						// categories leave fb empty.
						String fb = "";
						if (TabActivities.selectedActivity!=null &&
								TabActivities.selectedActivity.getCategory()!=null &&
								TabActivities.selectedActivity.getCategory().equals("facebook")){
							String fbtoken = Prefs.get(getApplicationContext()).getString("facebookAccessToken", "");
							fb = "?fb_token="+fbtoken+"&fb_event_id="+TabActivities.selectedActivity.getActivityID();
						}
				    	String dataActivity = Connection.getURLContent("https://api.example/server/api/activity/"+
				    			TabActivities.selectedActivity.getActivityID()+"/info"+fb,
				    			Prefs.get(getApplicationContext()));
				    	// The fetched JSON goes to TabActivities.getActivityInfo. setView then
				    	// reads TabActivities.selectedActivity afresh, so that shared field is the
				    	// only way the new data reaches the screen.
				    	TabActivities.getActivityInfo(dataActivity, getBaseContext(), TabActivities.selectedActivity.getActivityID());	
				    	
				    	mHandler2.post(setViewRunnable);
				    	
					} catch(Exception e) {
						e.printStackTrace();
						mHandler2.post(connectionProblem);
					}	
					}
			}).start();
		}
	};
	
	/**
	 * Shared failure path for the refresh and the place lookup: it hides the progress bar and
	 * shows a short connection-problem toast.
	 */
	private Runnable connectionProblem = new Runnable() {		
		@Override
		public void run() {
			if (null==progressBar)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
			if (null!=progressBar)
				progressBar.setVisibility(View.GONE);
					
			Toast toast = Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	
	
	/**
	 * Success path of the refresh. It hides the progress bar before setView rebuilds the views on
	 * the main thread.
	 */
	private Runnable setViewRunnable= new Runnable() {		
		@Override
		public void run() {
			if (null==progressBar)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
			if (null!=progressBar)
				progressBar.setVisibility(View.GONE);
					
			
			setView();
		}
	};
	
	
	
	/**
	 * userID must be read and TabActivities.selectedActivity made non-null before setView runs.
	 * setView dereferences the activity immediately and compares userID with the host and guests.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);						
		setContentView(R.layout.activity_tab_info);				
		
		// Get info from user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		userID=prefs.getString("userID", "");
		
		// When the shared field is null, it is restored from the serialized copy in preferences.
		// If no copy exists, an empty Activities is used so setView has something to show.
		if(TabActivities.selectedActivity==null){
			String serializedSelectedActivity = prefs.getString("TabActivities.selectedActivity", ""); 		
			if (!serializedSelectedActivity.equals("")){
				TabActivities.selectedActivity = (Activities)SerializeObjects.stringToObject(serializedSelectedActivity);		
			}else{
				TabActivities.selectedActivity = new Activities();
			}
		}
		// Opening this screen marks the activity as viewed on the shared object.
		TabActivities.selectedActivity.setActivityViewed(true);
		
		hasBigImage = false;
		firstInit = true;
		
		// Main handler, for secundary threads
		mHandler = new Handler();
		mHandler2 = new Handler();
		
		// Set view with selected activity info
		setView();	
	}
	
	/**
	 * Builds the screen from TabActivities.selectedActivity. It fills the text fields, chooses the
	 * map or the photo, and attaches listeners whose behavior depends on hasPlace, the start and
	 * end times, the section number, the host and the cancelled flag. It runs on the main thread
	 * from onCreate and from setViewRunnable. Repeated calls replace listeners, but views hidden
	 * or shown by an earlier call keep that visibility.
	 */
	private void setView(){
		activityInfo = TabActivities.selectedActivity;
				
		// Set activity info
		activityName = (TextView) findViewById(R.id.textViewActivityTabInfoName);
		activityName.setText(activityInfo.getDescription());		
		
		// Main handler, for secundary threads
		mHandler = new Handler();
		mHandler2 = new Handler();
				
		// Stays true only when both the start and the end time are nonzero; otherwise the time
		// section becomes a tap target for proposing a time.
		boolean goodToGo = true;
		
		// Set activity place address
		activityPlaceAddress = (TextView) findViewById(R.id.textViewActivityTabInfoPlaceAddress);
		if (activityInfo.getPlaceAddress()!=null && !activityInfo.getPlaceAddress().equals(""))
			activityPlaceAddress.setText(activityInfo.getPlaceAddress());
		
		// Set activity place name
		activityPlaceName = (TextView) findViewById(R.id.textViewActivityTabInfoPlaceName);
		
		// Set style from sentence
		activityPlaceName.setTypeface(null, Typeface.NORMAL);
		activityPlaceName.setTextColor(Color.parseColor("#7692a4"));
		
		String place = activityInfo.getPlaceName();		
		boolean hasPlace;
		
		// Place cases. A real place name is shown as is. A null name with a null address shows the
		// place-proposal prompt and marks hasPlace false. Otherwise, for example a null name with
		// address "Main St 1" or the literal string "null", the address is shown in the name field
		// and the separate address line is hidden.
		if ((place!=null && !place.equals("null")) || activityInfo.getPlaceAddress()==null){
			if (place!=null){
				activityPlaceName.setText(place);
				hasPlace = true;
			}else{
				
				activityPlaceAddress.setVisibility(View.GONE);
				hasPlace = false;
				// Proposal
				activityPlaceName.setText(R.string.textPlaceProposal);
					
				// Set style from sentence
				activityPlaceName.setTypeface(null, Typeface.BOLD_ITALIC);
				activityPlaceName.setTextColor(Color.parseColor("#ff8000"));
				
			}
		}else{
			activityPlaceName.setText(activityInfo.getPlaceAddress());
			activityPlaceAddress.setVisibility(View.GONE);
			hasPlace = true;
		}		
	
		//Set activity organizer
		activityOrganizer = (TextView) findViewById(R.id.textViewActivityTabInfoOrganizer);
		activityOrganizer.setText(activityInfo.getHostName());		
		
		// Set activity start
		activityStart = (TextView) findViewById(R.id.textViewActivityTabInfoStart);
		
		// Set style from sentence
		activityStart.setTypeface(null, Typeface.BOLD);
		activityStart.setTextColor(Color.parseColor("#3076ff"));
		
		long timeStart = activityInfo.getStart();
		boolean isFacebookActivity = false;
		
		// A null category is written back as "" on the shared object, so the later equals calls
		// here and in the request threads cannot hit a null.
		if (activityInfo.getCategory()==null)
			activityInfo.setCategory("");
		
		if (activityInfo.getCategory().equals("facebook"))
			isFacebookActivity = true;
		
		// The relative text is computed even for a zero time, but it is only shown when the time
		// is nonzero; zero shows the time-proposal prompt in the proposal style.
		String relativeTimeStart = RelativeTime.getRelativeTime(timeStart, true, isFacebookActivity);
		if (timeStart!=0)
			activityStart.setText(relativeTimeStart);
		else{
			goodToGo = false;
			
			// Proposal
			activityStart.setText(R.string.textHourProposal);
			
			// Set style from sentence
			activityStart.setTypeface(null, Typeface.BOLD_ITALIC);
			activityStart.setTextColor(Color.parseColor("#ff8000"));
		}
		
		// Set activity end
		activityEnd = (TextView) findViewById(R.id.textViewActivityTabInfoEnd);
		// Set style from sentence
		activityEnd.setTypeface(null, Typeface.BOLD);
		activityEnd.setTextColor(Color.parseColor("#3076ff"));
		
		long timeEnd = activityInfo.getEnd();
		String relativeTimeEnd = RelativeTime.getRelativeTime(timeEnd, true, isFacebookActivity);
		
		if (timeEnd!=0)
			activityEnd.setText(relativeTimeEnd);
		else{
			goodToGo = false;
			
			// Proposal
			activityEnd.setText(R.string.textHourProposal);
			
			// Set style from sentence
			activityEnd.setTypeface(null, Typeface.BOLD_ITALIC);
			activityEnd.setTextColor(Color.parseColor("#ff8000"));
		}
		
		// Proposal
		// If one of the dates is missing, the time section opens the time proposal
		if (!goodToGo){
			LinearLayout linear = (LinearLayout) findViewById(R.id.linearActivityTabInfoWhen);
			linear.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ActivityWhenSelection.class);					
					intent.putExtra("fromProposal", true);
					intent.putExtra("activityID",activityInfo.getActivityID());
					startActivityForResult(intent, PROPOSAL);				
				}
			});
		}
		
		
		imageViewActivityInfo = (ImageView)findViewById(R.id.imageViewActivityTabInfo);
						
		buttonGo = (Button)findViewById(R.id.buttonTabActivityInfoGo);
		buttonDontGo = (Button)findViewById(R.id.buttonTabActivityInfoDontGo);
		
		mapView = (MapView)findViewById(R.id.mapViewTabActivityInfoStaticMap);
		// Without a place, the map is hidden and the photo view shown as a placeholder. With a
		// place and no usable picture (null, "" or "null"), the map is zoomed to level 17. With a
		// picture, the map is hidden and the picture is loaded into the photo view.
		if (!hasPlace){
			mapView.setVisibility(View.GONE);
			hasBigImage = true;
			
			ImageView image = (ImageView) findViewById (R.id.imageViewPhotoActivityInfo);
			image.setVisibility(View.VISIBLE);
		} else {
		if (null==activityInfo.getPicture() || 
				activityInfo.getPicture().equals("") ||
				activityInfo.getPicture().equals("null")){
			mapView.getController().setZoom(17);
			mapView.getOverlays().add(new ZoomOverlay(getBaseContext(),mapView));	
			
			
		} else {
			hasBigImage = true;
			
			mapView.setVisibility(View.GONE);
			
			ImageView image = (ImageView) findViewById (R.id.imageViewPhotoActivityInfo);
			image.setVisibility(View.VISIBLE);
			
			ImageLoader imageLoader = new ImageLoader(this);						
			imageLoader.DisplayImage(activityInfo.getPicture(), this, image, true, false, 0);
		}
		}
		// drawable is the transparent resource in every branch and becomes the marker image. The
		// category only chooses drawableActivity, the background of the small category icon.
		Drawable drawable = null;
		Drawable drawableActivity = null;
		
		
		String category = activityInfo.getCategory();
		if (category==null)
			category = "";
		
		// Choose the pictures for the activity category
		if (category.equals(CreateActivity.CATEGORY_SHOPPING)){
			drawable = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.transparent);
			drawableActivity = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.category_compras);
		}else if (category.equals(CreateActivity.CATEGORY_EAT)){
			drawable = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.transparent);
			drawableActivity = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.category_comida);
		}else if (category.equals(CreateActivity.CATEGORY_LEISURE)){
			drawable = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.transparent);
			drawableActivity = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.category_diversos);
		}else {
			drawable = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.transparent);
			drawableActivity = (Drawable)getApplicationContext().getResources().getDrawable(R.drawable.category_otros);
		}
		
		
		imageViewActivityInfo.setBackgroundDrawable(drawableActivity);
		
		// Degrees are scaled by 1e6 to the microdegree ints that GeoPoint takes; latitude 40.4168,
		// for example, becomes 40416800.
		if (!hasBigImage){
		Bitmap bitmap= ((BitmapDrawable)drawable).getBitmap();		
		drawOnMap(bitmap, activityInfo.getPlaceLat()*1e6, activityInfo.getPlaceLon()*1e6, "","","", "");
		}
		
		buttonGo = (Button)findViewById(R.id.buttonTabActivityInfoGo);
		buttonDontGo = (Button)findViewById(R.id.buttonTabActivityInfoDontGo);		
		
		mapa = (LinearLayout)findViewById(R.id.linearLayoutActivityTabInfoMap);
		
		mapa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Photo branch: the picture's file is taken from FileCache, and nothing opens when
				// the cache returns null.
				if (hasBigImage || activityInfo==null){
					FileCache file= new FileCache((Context)getApplicationContext());
					File pict = file.getFile(activityInfo.getPicture()); 
					if (null!=pict){
						
					Intent intent = new Intent();
			        intent.setAction(android.content.Intent.ACTION_VIEW);
			        
			        String path = pict.getAbsolutePath();
			        if (path.contains("/mnt/"))
			        	path = path.replaceAll("/mnt", "");
					intent.setDataAndType(Uri.parse("file://" + path), "image/*");
			        startActivity(intent);
			        
			        try {	
						FlurryAgent.logEvent("Pantalla actividad: mostrar foto descripci\u2014n");
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
				}else{
				
					try {	
						FlurryAgent.logEvent("Pantalla actividad: mostrar mapa");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Launch google maps
					String address = activityInfo.getPlaceAddress();
							if( activityInfo.getPlaceName()!=null && 
									!activityInfo.getPlaceName().equals("") &&
									!activityInfo.getPlaceName().equals("null"))
								address = activityInfo.getPlaceName();
					
				    // Builds a geo URI such as "geo:40.4,-3.7?q=Cafe" from the place coordinates
				    // and the chosen label.
				    String mapURL = "geo:" +
				    		activityInfo.getPlaceLat() + "," +
				    		activityInfo.getPlaceLon() +
				    		"?q="+address;
				    	Intent intentMap = new Intent(android.content.Intent.ACTION_VIEW, 
				    			Uri.parse(mapURL));
				    	// startActivity throws when no installed app handles the geo intent; the
				    	// exception is only logged.
				    	try{
				    	startActivity(intentMap);
				    	}catch (Exception e) {
							e.printStackTrace();
						}
				}
				
				
			}
		});
		
		// Three cases follow. A nonzero section number on an activity that is not cancelled gets
		// the RSVP controls. A cancelled activity gets only the cancelled label. Section number 0
		// gets a delete button.
		if (activityInfo.getActivitySectionNumber()!=0 && !activityInfo.isCancelled()){
			
			// Invitar a mas personas
			buttonAddGuests = (Button) getParent().findViewById(R.id.buttonAddGuestsActivityTabInfo);
			buttonAddGuests.setVisibility(View.VISIBLE);
			buttonAddGuests.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {	
						FlurryAgent.logEvent("Pantalla actividad: invitar a m\u2021s personas a la actividad");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(getApplicationContext(), TabActivityWho.class);
					intent.putExtra("inviteExtra", true);
					startActivityForResult(intent, ADD_GUESTS);	
					
				}
			});
			
			
			// Yes RSVP. The local state changes first, then the calendar prompt opens, then the
			// request runs on a background thread; the reply is never checked.
			buttonGo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					buttonGo.setSelected(true);
					buttonDontGo.setSelected(false);
					
					// Set RSVP button pressed for this invited person in this activity
					activityInfo.setButtonRsvpPressed(true);
					
					// The user's index is found in activityInfo's guest list and applied to
					// TabActivities.selectedActivity's list too. Each list is bounds-checked
					// separately, so a negative index from the lookup changes neither.
					int positionInArray = Person.getPositionInArray(activityInfo.getInvitedPeopleArray(), userID);
					
					if (positionInArray>=0 && positionInArray<activityInfo.getInvitedPeopleArray().size())
						activityInfo.getInvitedPeopleArray().get(positionInArray).setAssistsToActiviy(true);
					
					// Set RSVP button pressed for this invited person in this activity in selected activity
					if (positionInArray>=0 && positionInArray<TabActivities.selectedActivity.getInvitedPeopleArray().size()){
						
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setAssistsToActiviy(true);
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setActivitySection(getResources().getString(R.string.activityGuestConfirmed));
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setActivitySectionNumber(2);
						
					}
					
					// Only a yes RSVP offers to add the activity to the device calendar.
					showAlertCalendar();					
					
					try {	
						FlurryAgent.logEvent("Pantalla actividad: RSVP s\u2019");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// PUT to the activity's rsvp endpoint with activity_id, guest and response
					// "YES"; exceptions in this thread are not caught here.
					new Thread(new Runnable() {
						
						@Override
						public void run() {							
							HashMap<String, String> data = new HashMap<String, String>();
								
							data.put("activity_id", activityInfo.getActivityID());
							
							data.put("guest", userID);
							data.put("response", "YES");
							// For the "facebook" category the stored access token is added as
							// fb_token.
							if (activityInfo.getCategory().equals("facebook")){
								String fbtoken = Prefs.get(getApplicationContext()).getString("facebookAccessToken", "");									
								data.put("fb_token", fbtoken);
							} 
								
							Connection.putRsvpActivity("https://api.example/server/api/activity/"+activityInfo.getActivityID()+"/rsvp", data,
										Prefs.get(getApplicationContext()));							
						}
					}).start();
				}
			});
			
						
			// No RSVP: it mirrors the yes handler, but it stores section number 1 with the
			// not-coming label, sends response "NO" and does not offer the calendar.
			buttonDontGo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					buttonGo.setSelected(false);
					buttonDontGo.setSelected(true);
					
					// Set RSVP button pressed for this invited person in this activity					
					activityInfo.setButtonRsvpPressed(true);
					
					int positionInArray = Person.getPositionInArray(activityInfo.getInvitedPeopleArray(), userID);
					
					if (positionInArray>=0 && positionInArray<activityInfo.getInvitedPeopleArray().size())
						activityInfo.getInvitedPeopleArray().get(positionInArray).setAssistsToActiviy(false);
					
					// Set RSVP button pressed for this invited person in this activity in selected activity
					if (positionInArray>=0 && positionInArray<TabActivities.selectedActivity.getInvitedPeopleArray().size()){
						
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setAssistsToActiviy(false);
						
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setActivitySection(getResources().getString(R.string.activityGuestNotComing));
						TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setActivitySectionNumber(1);
												
					}
					
					try {	
						FlurryAgent.logEvent("Pantalla actividad: RSVP no");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							HashMap<String, String> data = new HashMap<String, String>();
							
							data.put("activity_id", activityInfo.getActivityID());							
							
							data.put("guest", userID);
							data.put("response", "NO");
							
							if (activityInfo.getCategory().equals("facebook")){
								String fbtoken = Prefs.get(getApplicationContext()).getString("facebookAccessToken", "");									
								data.put("fb_token", fbtoken);
							} 
							
							Connection.putRsvpActivity("https://api.example/server/api/activity/"+activityInfo.getActivityID()+"/rsvp", data,
									Prefs.get(getApplicationContext()));							
						}
					}).start();												
					
				}
			});
			
			// Section number 5 replaces the RSVP pair with a single arrival button, and it
			// replaces the yes listener set just above. The button starts disabled when the user's
			// entry already shows arrival.
			if (activityInfo.getActivitySectionNumber()==5){
				buttonDontGo.setVisibility(View.GONE);
				buttonGo.setText(getApplicationContext().getResources().getString(R.string.buttonArrivedToActivity));
				buttonGo.setTextColor(Color.parseColor("#5b5b5b"));
				
				
				if (activityInfo.getInvitedPeopleArray()!=null){				
    				me = Person.findPersonByid(activityInfo.getInvitedPeopleArray(),userID);
    				
    				if (me!=null && me.isArrivedToActivity())
    					buttonGo.setEnabled(false);
    			}
				
				
				buttonGo.setOnClickListener(new View.OnClickListener() {
				
								
					@Override
					public void onClick(View v) {
						// Disabling on the first tap makes later taps do nothing, so only one
						// arrival request is sent.
						if (buttonGo.isEnabled()){
							buttonGo.setEnabled(false);
							
							try {	
								FlurryAgent.logEvent("Pantalla actividad: he llegado");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							new Thread(new Runnable() {
														
								@Override
								public void run() {
									try {
									String arrivedToActivity = "https://api.example/server/api/activity/"+activityInfo.getActivityID()+"/arrived";
									
									HashMap<String, String> data = new HashMap<String, String>();
									
									data.put("guest", userID);
									
									if (activityInfo.getCategory().equals("facebook")){
										String fbtoken = Prefs.get(getApplicationContext()).getString("facebookAccessToken", "");									
										data.put("fb_token", fbtoken);
									} 
									
									Connection.postMethod(arrivedToActivity, data, "PUT", Prefs.get(getApplicationContext()));
									
									// The arrival flag is set on both guest lists only after the
									// request returns. This runs on the background thread, and the
									// UI is not updated.
									int positionInArray = Person.getPositionInArray(activityInfo.getInvitedPeopleArray(), userID);
									
									if (positionInArray>=0 && positionInArray<activityInfo.getInvitedPeopleArray().size())
											activityInfo.getInvitedPeopleArray().get(positionInArray).setArrivedToActivity(true);
									
									if (positionInArray>=0 && positionInArray<TabActivities.selectedActivity.getInvitedPeopleArray().size())
										TabActivities.selectedActivity.getInvitedPeopleArray().get(positionInArray).setArrivedToActivity(true);
									
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else 
							buttonGo.setEnabled(false);
					}
				});
				
				// The host of an activity with section number 5, 2 or 1 also gets the parent's
				// add-guests row and edit button. Edit opens CreateActivity in edit mode, and a
				// RESULT_OK under EDIT_ACTIVITY triggers a refresh.
				if (activityInfo.getHostID()!=null && activityInfo.getHostID().equals(userID) && (activityInfo.getActivitySectionNumber()==5 ||
						activityInfo.getActivitySectionNumber()==2 ||
						activityInfo.getActivitySectionNumber()==1)){
					
					
					LinearLayout linearLayout = (LinearLayout) getParent().findViewById(R.id.linearLayoutActivityInfoAddGuests);
					linearLayout.setVisibility(View.VISIBLE);
					
					buttonEditActivityTabInfo = (Button) getParent().findViewById(R.id.buttonEditActivityTabInfo);
					buttonEditActivityTabInfo.setVisibility(View.VISIBLE);
					buttonEditActivityTabInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {	
							FlurryAgent.logEvent("Pantalla actividad: editar actividad");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent(getApplicationContext(), CreateActivity.class);
						intent.putExtra("editActivity", true);
						startActivityForResult(intent, EDIT_ACTIVITY);	
						
					}
				});
					
				}
			} else if (userID.equals(activityInfo.getHostID())){
				
				// At section number 2 the host's No button becomes Cancel activity. Tapping it
				// hides the button, adds a red cancelled label to the button row and starts the
				// cancel request through cancelActivity.
				if (activityInfo.getActivitySectionNumber()==2){
					buttonGo.setVisibility(View.GONE);
					buttonDontGo.setText(R.string.buttonCancelActivity);
					buttonDontGo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							buttonDontGo.setSelected(true);
							buttonDontGo.setVisibility(View.GONE);
							
							TextView textCancelled = new TextView(getApplicationContext());
			    			textCancelled.setText(R.string.textActivityCancelled);
			    			textCancelled.setTextColor(Color.RED);
			    			textCancelled.setTextSize(18);
			    			
			    			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutActivityTabInfoButtons);
			    	    	linearLayout.addView(textCancelled);						
		    	    	
		    	    		mHandler.post(cancelActivity);
		    	    		try {	
								FlurryAgent.logEvent("Pantalla actividad: cancelar actividad");
							} catch (Exception e) {
								e.printStackTrace();
							}
				    	}
					});
						
						
				}
				// The same add-guests row and edit button as above, for a host whose section
				// number is 2 or 1.
				if (activityInfo.getActivitySectionNumber()==5 ||
						activityInfo.getActivitySectionNumber()==2 ||
						activityInfo.getActivitySectionNumber()==1){
					LinearLayout linearLayout = (LinearLayout) getParent().findViewById(R.id.linearLayoutActivityInfoAddGuests);
					linearLayout.setVisibility(View.VISIBLE);
					
					buttonEditActivityTabInfo = (Button) getParent().findViewById(R.id.buttonEditActivityTabInfo);
					buttonEditActivityTabInfo.setVisibility(View.VISIBLE);
					buttonEditActivityTabInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {	
							FlurryAgent.logEvent("Pantalla actividad: editar actividad");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent(getApplicationContext(), CreateActivity.class);
						intent.putExtra("editActivity", true);
						startActivityForResult(intent, EDIT_ACTIVITY);							
					}
				});
				}
			}
		} else if (activityInfo.isCancelled()){
			buttonGo.setVisibility(View.GONE);
			buttonDontGo.setVisibility(View.GONE);
			
			TextView textCancelled = (TextView) findViewById(R.id.textViewActivityTabInfoCancelled);						
			textCancelled.setVisibility(View.VISIBLE);
			
		} else 	{
				buttonGo.setVisibility(View.GONE);
				buttonDontGo.setText(R.string.deleteActivity);
				buttonDontGo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {	
									FlurryAgent.logEvent("Pantalla actividad: eliminar actividad");
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								mDeleteActivity = new deleteActivity();
								mDeleteActivity.execute(0);
								
								}	
				});
			}
		
		// The go-to-place row has three behaviors. A real place name outside the "facebook"
		// category fetches the place details. Any other place opens the map app. No place opens
		// the place proposal.
		linearLayoutGoPlace = (LinearLayout) findViewById(R.id.linearLayoutActivityTabInfoGoToPlace);
		
		// Facebook's  events won't have place info
		if (activityInfo.getPlaceName()!=null 
				&& !activityInfo.getPlaceName().equals("null")
				&& !activityInfo.getCategory().equals("facebook")){
			
			// Looked up here because the click handler below uses the field without looking it up
			// again.
			if (getParent()!=null)
				progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
			
			linearLayoutGoPlace.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show progressBar
				if (null!=progressBar)
					progressBar.setVisibility(View.VISIBLE);
				
				try {	
					FlurryAgent.logEvent("Pantalla actividad: mostrar detalles de sitio");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {							
							// The source parameter is appended only when the activity has one, for
							// example "&source=abc".
							String source = "";
							if (activityInfo.getSource()!=null)
								source = "&source="+activityInfo.getSource();
							
							// TabPlaces.placeParser receives the response, and then goToPlace
							// opens PlaceInfo on the main thread; any exception goes to
							// connectionProblem instead.
							String dataPlace = Connection.getURLContent ("https://api.example/server/api/place/"+activityInfo.getPlaceID()+"/info?user_id="+
							userID+source ,	Prefs.get(getApplicationContext()));
							new JSONObject(dataPlace);
							TabPlaces.placeParser(dataPlace);
							
							mHandler.post(goToPlace);
						}catch (Exception e) {
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
						}
				}).start();
			}		
		});		
		} else if (hasPlace){
			
			// The place is known only by address or by a name the lookup branch excludes, so the
			// same geo URI as the map tap is opened.
			linearLayoutGoPlace.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {

					// Launch google maps
					String address = activityInfo.getPlaceAddress();
							if( activityInfo.getPlaceName()!=null && 
									!activityInfo.getPlaceName().equals("") &&
									!activityInfo.getPlaceName().equals("null"))
								address = activityInfo.getPlaceName();
							
				    String mapURL = "geo:" +
				    		activityInfo.getPlaceLat() + "," +
				    		activityInfo.getPlaceLon() +
				    		"?q="+address;
				    	Intent intentMap = new Intent(android.content.Intent.ACTION_VIEW, 
				    			Uri.parse(mapURL));
				    	try{
				    	startActivity(intentMap);
				    	}catch (Exception e) {
							e.printStackTrace();
						}
				    														
				}
			});
			
			
		} else if (!hasPlace){
			// Without a place, the row opens ActivityWhereNew to propose one; RESULT_OK under
			// PROPOSAL triggers a refresh.
			linearLayoutGoPlace.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), ActivityWhereNew.class);					
						intent.putExtra("fromProposal", true);
						intent.putExtra("activityID",activityInfo.getActivityID());
						startActivityForResult(intent, PROPOSAL);	
						overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
					}
		});
		}	
	}
	
	/**
	 * Asks whether to add the activity to the calendar. On yes it checks the device calendar for
	 * an overlapping event. A conflict shows a second dialog naming that event, where Continue or
	 * the absence of a conflict opens ChooseCalendar with the activity's times, title and address.
	 */
	private void showAlertCalendar(){
    	
    	if(mActivity==null)
    		mActivity = this;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);	 				 	
    	 	
    	alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.textIncludeCalendar));
		 	    	 	    	       	
		alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.textYes), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog,int id) 
        	{        		        	
        		try{
        			dialog.cancel(); // Close popup
        		}catch(Exception e){e.printStackTrace();}
        		
        		CalendarArray calendarConflict;
        		// Seconds become millisecond strings by appending "000", so a start of 1400000000
        		// becomes "1400000000000", the unit the calendar columns use.
        		calendarConflict = checkCalendarConflicts(TabActivities.selectedActivity.getStart()+"000", TabActivities.selectedActivity.getEnd()+"000");
        		// Only the first overlapping event found is reported in the conflict message.
        		if (calendarConflict != null){
        		     			        		
        			if(mActivity==null)
        				mActivity = ActivityTabInfo.this;
        			
	        		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);	 				 	
	    	 	    	    	 	    	   
	    	 
	        		String message = getResources().getString(R.string.textConflictCalendar1) +
								calendarConflict.getEventTitle() +
								getResources().getString(R.string.textConflictCalendar2) +
								RelativeTime.getRelativeTime(calendarConflict.getDateStart() / 1000, false, false) +
								getResources().getString(R.string.textConflictCalendar3) +
								RelativeTime.getRelativeTime(calendarConflict.getDateEnd() / 1000, false, false);
	    	 	    	    	 	    	       	
	        		alertDialog.setMessage(message);
			 	    
					// AlertDialog Cancel button
					alertDialog.setPositiveButton(R.string.buttonCancelTerms, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) 
						{
							try{
								dialog.cancel(); 
							}catch(Exception e){e.printStackTrace();}
						}
	    			
					});
					// AlertDialog Continue button
					alertDialog.setNegativeButton(R.string.buttonConflictCalendarContinue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) 
					{
						try{
							dialog.cancel(); // Close popup
							Intent intent = new Intent (getApplicationContext(), ChooseCalendar.class);	
							// The same seconds-to-milliseconds conversion, done numerically for
							// the intent extras: 1400000000 becomes 1400000000000L.
							intent.putExtra("beginTime", TabActivities.selectedActivity.getStart()*1000L);
							intent.putExtra("endTime", TabActivities.selectedActivity.getEnd()*1000L);
							intent.putExtra("title", TabActivities.selectedActivity.getDescription());
							intent.putExtra("eventLocation", TabActivities.selectedActivity.getPlaceAddress());
							startActivity(intent);
	
						}catch(Exception e){e.printStackTrace();}
					
					}
						});
					// The conflict dialog can only be closed with one of its two buttons.
					alertDialog.setCancelable(false);
					AlertDialog alert = alertDialog.create();
					try{
						alert.show();
					}catch(Exception e){e.printStackTrace();}
					
        		
        			
        		}else{
        			Intent intent = new Intent (getApplicationContext(), ChooseCalendar.class);	
        			intent.putExtra("beginTime", TabActivities.selectedActivity.getStart()*1000L);
        			intent.putExtra("endTime", TabActivities.selectedActivity.getEnd()*1000L);
        			intent.putExtra("title", TabActivities.selectedActivity.getDescription());
        			intent.putExtra("eventLocation", TabActivities.selectedActivity.getPlaceAddress());
        			startActivity(intent);
        		}
        	}
		});
		 				  
		alertDialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.textNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) 
				{
					// Cancel
					dialog.cancel();
				
				}
		});
		  		
	  	//Set cancel after touch outside the dialog
		alertDialog.setCancelable(true);
			
		// show can throw when the activity's window is gone; the exception is caught and logged.
		try{
			alertDialog.show();
		}catch(Exception e){e.printStackTrace();}
    	        
    }
	
	/**
	 * Returns the first non-all-day calendar event that overlaps the given millisecond span, or
	 * null when there is none. The four OR clauses cover an event inside the span, an event
	 * covering the span, an event starting inside it, and an event ending inside it.
	 */
	private CalendarArray checkCalendarConflicts(String beginTime, String endTime){

		CalendarArray calendar=null;
  	    
  	    String[] projectionEvents = new String[] {"allDay", "calendar_id", "title", "dtstart", "dtend"};
		// Choose events that collide with selected event time span
		String selection = "allDay=0 AND ((dtstart>="+beginTime+" "
				+ "AND dtend<="+endTime+") "
				+ "OR (dtstart<="+beginTime+" AND dtend>="+endTime+") "
				+ "OR (dtstart>="+beginTime+" AND dtend>="+endTime+" AND dtstart<="+endTime+") "
				+ "OR (dtstart<="+beginTime+" AND dtend<="+endTime+" AND dtend >="+beginTime+"))";
		
		
		// The cursor is closed below, so it is not left to this activity to manage. The times are
		// concatenated straight into the selection, so they must be digit strings.
		Cursor cursorEvents= getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
					projectionEvents, selection, null, null);
				    		    		
		// The cursor must be on the first row before the column reads below; with zero rows those
		// reads are skipped.
		cursorEvents.moveToFirst();
		
		int numEventConflicts = cursorEvents.getCount();
		
		if (numEventConflicts>0){
			calendar = new CalendarArray();
			
			calendar.setCalendarID(cursorEvents.getString(cursorEvents.getColumnIndex("calendar_id")));	
			calendar.setEventTitle(cursorEvents.getString(cursorEvents.getColumnIndex("title")));
			calendar.setDateStart(cursorEvents.getDouble(cursorEvents.getColumnIndex("dtstart")));
			calendar.setDateEnd(cursorEvents.getDouble(cursorEvents.getColumnIndex("dtend")));  
			
		}
		
		cursorEvents.close();
		
		return calendar;	
		
	}
	
	/**
	 * Draws one marker at microdegree coordinates (ll for latitude, ll2 for longitude). It
	 * composes a border bitmap around the given image, or around the profile drawable when the
	 * image is null, and centers the map near the point.
	 */
	private void drawOnMap (Bitmap image, double ll, double ll2, String name, String extra, String relativeTime, String senderID){
		
		if (image==null){
			image = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.perfil);					
		} 
					        		    	
    	Drawable borde = getResources().getDrawable(R.drawable.mitmi_map_border);
		
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int dpi = dm.densityDpi;
		
		int offsetBordeW=0, offsetBordeH=0, offsetFondo=0;
		
		// At 120 or 160 dpi the sizes shrink: the border becomes 65x90 instead of 115x165, and the
		// image 46x46 instead of 96x96. Every other density keeps the full sizes.
		switch (dpi){
			//Low DPI
			case 120:
				offsetBordeW=50;
				offsetBordeH=75;
				offsetFondo=50;
				break;
			case 160:
				offsetBordeW=50;
				offsetBordeH=75;
				offsetFondo=50;
				break;
			default:
				break;		
		}
		
		Bitmap scaledBorde = Bitmap.createScaledBitmap(((BitmapDrawable) borde).getBitmap(), 115-offsetBordeW, 165-offsetBordeH, false);
		Bitmap scaledDrawable = Bitmap.createScaledBitmap(image, 96-offsetFondo, 96-offsetFondo, false);
		    	    
		// MapsActivity.overlay combines the scaled border and the scaled image into the single
		// marker bitmap.
		Bitmap overlay = MapsActivity.overlay(scaledBorde, scaledDrawable, false);
		
			    	    
		Drawable overlayD = new BitmapDrawable(overlay);
		        
		// The casts truncate the scaled coordinates, so 40416800.7 becomes 40416800.
		GeoPoint point = new GeoPoint((int)ll, (int)ll2);
		MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(overlayD, mapView, senderID, OFFSET_BIG);
       OverlayItem overlayitem = new OverlayItem(point, name, extra + " " + relativeTime);
            
       itemizedoverlay.addOverlay(overlayitem);
    
       // Clearing first means repeated setView calls do not stack markers; this marker overlay is
       // the only one left afterwards.
       mapView.getOverlays().clear();
       mapView.getOverlays().add(itemizedoverlay);
            	    	          
       // The map is animated to a point 700 microdegrees north and 300 west of the marker rather
       // than to the marker itself.
       GeoPoint pointCenter = new GeoPoint((int)ll+700, (int)ll2-300);		        	   
       mapView.getController().animateTo(pointCenter);
	}
	
  /**
   * Re-reads userID, restores the button states from the user's guest entry, recenters the map on
   * every resume but the first, and refreshes when another screen has set
   * ActivityInfo.updateAfterEdit.
   */
  @Override
	protected void onResume() {
	  // Asign Activity so the alerts can apply to this context
		mActivity = this;
	  
	    // Get info from user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		userID=prefs.getString("userID", "");
		
		// me is looked up again here because a refresh or an RSVP may have replaced or changed the
		// guest list since setView.
		if (activityInfo.getInvitedPeopleArray()!=null)				
			me = Person.findPersonByid(activityInfo.getInvitedPeopleArray(),userID);
											
		if (activityInfo.getActivitySectionNumber()==5){			
			buttonDontGo = (Button)findViewById(R.id.buttonTabActivityInfoDontGo);
			buttonGo = (Button)findViewById(R.id.buttonTabActivityInfoGo);
			
			buttonGo.setText(getApplicationContext().getResources().getString(R.string.buttonArrivedToActivity));			
											
			buttonDontGo.setVisibility(View.GONE);
							
				// A user who has already arrived keeps the arrival button disabled after returning
				// to this screen.
				if (me!=null && me.isArrivedToActivity()){
					buttonGo.setEnabled(false);
					
				}
			} else if (me!=null && (me.isRsvpYes() || me.isRsvpNo())){
			
			buttonDontGo = (Button)findViewById(R.id.buttonTabActivityInfoDontGo);
			buttonGo = (Button)findViewById(R.id.buttonTabActivityInfoGo);
			
			
				// The selected button follows the stored attendance flag, but only once the user
				// has answered yes or no.
				if (me.isAssistsToActiviy()){
					buttonGo.setSelected(true);
					buttonDontGo.setSelected(false);
				}else{
					buttonGo.setSelected(false);
					buttonDontGo.setSelected(true);
				}
			}			
	
		if (firstInit)
			firstInit = false;
		else {
			// Update map view location
			final double ll = activityInfo.getPlaceLat()*1e6;
			final double ll2 = activityInfo.getPlaceLon()*1e6;			
			
			GeoPoint pointCenter = new GeoPoint((int)ll+700, (int)ll2-300);		        	   
        	if (mapView==null)
        		mapView = (MapView)findViewById(R.id.mapViewTabActivityInfoStaticMap);
        	// Recomputes the same offset center as drawOnMap, so the view returns there after
        	// other screens move the map.
        	mapView.getController().animateTo(pointCenter);
		}						        		     
		
		// The flag is cleared right after posting, so each edit triggers one refresh.
		if (ActivityInfo.updateAfterEdit){
			mHandler.post(update);
			ActivityInfo.updateAfterEdit = false;
		}	
	
		super.onResume();
	}	
  
  /**
   * Clearing mActivity keeps dialogs from being built on this activity while it is paused.
   */
  @Override
  protected void onPause() {
	// Assign mActivity as null so the alerts won't appear while not on this app				
	mActivity = null;
	
	// cancel(false) does not interrupt a request already running, but a cancelled AsyncTask skips
	// onPostExecute. Leaving mid-delete therefore neither sets a result nor finishes this screen.
	if (null != mDeleteActivity)
		mDeleteActivity.cancel(false);
	  				
	super.onPause();  	
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {      
      // Inflate the menu items for use in the action bar
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.tab_update, menu);            
      return true;
  }
  
  /**
   * Every menu item is reported as handled, because the method always returns true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      switch (item.getItemId()) {
          case R.id.tab_update:
        	  // The refresh item posts the update runnable, and execution then falls through to
        	  // the default case's break.
        	  mHandler.post(update);
          default:
              break;
      }
      return true;
  }
  
	@Override
	protected boolean isRouteDisplayed() 
	{
				return false;
	}
	
	/**
	 * onCreate runs before onStart, so the analytics session already has the userID it read.
	 */
	@Override
    public void onStart() {
        super.onStart();
                
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        FlurryAgent.setUserId(userID);
        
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
		super.onDestroy();
	}
  
	/**
	 * Each of the three request codes refreshes the screen on RESULT_OK; cancelled results and
	 * other codes change nothing.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    
	    switch(requestCode) { 
	    case ADD_GUESTS: 
	        if(resultCode==RESULT_OK){ 
	        	mHandler.post(update);
	            	            
	        }
	        break; 
	    case EDIT_ACTIVITY: 
	        if(resultCode==RESULT_OK){ 
	        	mHandler.post(update);	        	               	            
	        }
	        break; 
	  
	    case PROPOSAL: 
	        if(resultCode==RESULT_OK){ 
	        	mHandler.post(update);
	        	TabActivities.updateAfterCreatingActivity = true;
	            	            
	        }
	        break; 
	  
	    } 
	}
	
	/**
	 * Deletes the activity for this user with a POST on a background thread, then finishes the
	 * screen with an "update" result, or shows connectionProblem when the request failed. The
	 * progress bar is shown and hidden around the request.
	 */
	private class deleteActivity extends AsyncTask<Integer, Void, Integer> {
		
	    @Override
	    protected void onPostExecute(Integer result) {	        
	    	if (progressBar!=null)
	    		progressBar.setVisibility(View.INVISIBLE);
	    	if (result==null) {
	    		mHandler.post(connectionProblem);
	    		return;
	    	}
	        
			Intent deleteActivity = new Intent();
	    	Bundle bundle = new Bundle();
			bundle.putBoolean("update", true);
			deleteActivity.putExtras(bundle);			
			
			// Inside a tab the result must go to the parent, because the parent is the activity
			// its caller receives results from.
			if(getParent()==null)
				setResult(RESULT_OK, deleteActivity);
			else
				getParent().setResult(RESULT_OK, deleteActivity);
			
			finish();
	        
	    	super.onPostExecute(result);
	    }
	    
	@Override
	protected void onPreExecute() {
		if (progressBar!=null)
			progressBar.setVisibility(View.VISIBLE);
		
		super.onPreExecute();
	}  
	@Override
	protected Integer doInBackground(Integer... activityIndex) {
		
		try{			
			
			HashMap<String, String> data = new HashMap<String, String>();
		    		
    		data.put("activity_id", activityInfo.getActivityID());
    		
			// POST to the user's activity endpoint with activity_id; a failure returns null.
			Connection.postMethod("https://api.example/server/api/user/"+userID+"/activity", data,
						"POST", Prefs.get(getApplicationContext()));
			return activityIndex[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return null;	
	}
	}
	
		
}
