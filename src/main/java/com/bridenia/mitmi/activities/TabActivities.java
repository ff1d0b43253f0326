/*
 * Shows the user's activities as a sectioned, filterable list. It fetches them as JSON from the
 * app server, sorts each into a past, now, proposal or scheduled section, and opens a detail
 * screen for a tapped row. The lists live in the public static userActivities and
 * selectedActivity. onPause serializes both into default shared preferences, and onResume restores
 * them when they are null. onResume decides whether to build the view: createInitialView either
 * loads on a worker thread or shows the cached list at once and refreshes it through updateData.
 * Every network call runs off the main thread and comes back through mHandler posts that rebuild
 * the adapters. Facebook-category rows go through a login flow when no token is stored, and
 * FacebookActivities then fetches their details.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.FENBETRA.EventsData;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.bridenia.sectionlist.SectionListAdapter;
import com.bridenia.sectionlist.SectionListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher so typed text can drive the adapter's filter, and
 * AnimationLayout.Listener so touches on the content can close the sidebar.
 */
public class TabActivities extends ListActivity implements TextWatcher, AnimationLayout.Listener
{	
	/**
	 * Name of the location provider picked by requestLocalization. It is static, so every instance
	 * sees the last choice.
	 */
	private static String best;
	/**
	 * True from the end of onResume until onPause, so other classes can tell whether this screen
	 * is in the foreground.
	 */
	public static boolean isInTabActivities;
	/**
	 * Any class may set this to force onResume to rebuild and reload the list on the next resume.
	 * onResume clears it once used.
	 */
	public static boolean updateAfterCreatingActivity;
	/**
	 * Set to true on every row tap before the worker thread checks it, so the detail download
	 * always runs for non-Facebook rows.
	 */
	private boolean downloadDataActivity = true;
	
	/**
	 * Read from default preferences in onCreate and again in each onResume. When no id is stored
	 * it is the empty string, and every request URL is built with it.
	 */
	private String userID = "";
	/**
	 * Assigned only when requestLocalization runs, which is why trackListener and onDestroy check
	 * it for null before removing updates.
	 */
	private LocationManager location = null;
	private deleteActivity mDeleteActivity;
	/**
	 * Both adapters are replaced, not updated, whenever createView or createViewUpdated rebuilds
	 * the list.
	 */
	private SectionListAdapter sectionAdapter;
	private ActivitiesAdapter adapter;
	protected AnimationLayout mLayout;
	
	private ImageView separator;
	private ImageView separator2;
	private Button buttonAdd;
	/**
	 * Blocks a second row tap while a detail load is in progress. onResume resets it, and so does
	 * a failed load.
	 */
	private boolean linearPressed;
	
	/**
	 * Shared list of parsed activities. Refresh paths assign a new ArrayList rather than clearing
	 * this one, so an adapter built earlier keeps its old reference until notifyDataSetChanged
	 * swaps it.
	 */
	public static ArrayList<Activities> userActivities;
	/**
	 * The activity shown by the detail screen. getActivityInfo replaces it, and onPause persists
	 * it.
	 */
	public static Activities selectedActivity;
	/**
	 * Index of the row whose context menu was last opened. The value -1 means no row has been
	 * chosen, and onContextItemSelected ignores it.
	 */
	private int positionDeletedActivity = -1;
	
    /**
     * Kept so that a second back press inside the time window can cancel the hint toast before the
     * screen closes.
     */
    private Toast toast;  
    private ActivitiesChannels activitiesChannels;
	/**
	 * Request code for the create screen. onActivityResult treats it like INFO_ACTIVITY.
	 */
	public static final int CREATE_ACTIVITY = 50;	
	/**
	 * Created on the main thread in onCreate, so every runnable posted to it from a worker thread
	 * touches views on the UI thread.
	 */
	private Handler mHandler;
	
	private Facebook mFacebook;
    private FacebookActivities facebookActivities;
    /**
     * Static id of the Facebook row last tapped. FacebookActivities reads it instead of its own
     * parameters, because it is always executed with an empty array.
     */
    private static String activityIDFacebook;   
    private int INFO_ACTIVITY = 223; 
    /**
     * Set when onActivityResult has already stored the Facebook session.
     * LoginDialogListener.onComplete checks it so the token is not saved and the fetch not started
     * a second time.
     */
    private boolean registerFacebook;
    /**
     * Built by setAnimation. createView and ActivitiesChannels rebuild it before use, while
     * createViewUpdated reuses whichever controller was built last.
     */
    private LayoutAnimationController controller;	
    private ProgressBar progressBar, bigProgressBar;
    private TextView textActivityTitle;
    /**
     * False until the first onResume completes. After that the list is rebuilt only when
     * updateAfterCreatingActivity asks for it.
     */
    private boolean isViewCreated;

	/**
	 * Broadcast action that mUpdateUIReceiver listens for. An "update" extra in the intent
	 * triggers a reload.
	 */
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.activities.UPDATE_UI";	
    /**
     * Starts at 0, so the first back press is always more than 4000 ms after it and only shows the
     * hint.
     */
    private long lastBackPressTime = 0;
    private EventsData ev;
	
	private ImageButton buttonProfile;
	private SectionListView listView;
	/**
	 * Points at this screen while it is resumed and is null after onPause. getView and facebook()
	 * fall back to this when it is null.
	 */
	private Activity mActivity;
	
	/**
	 * Inflates the layout, reads userID, and wires the header buttons. Loading the list is left to
	 * onResume, which runs after this and after every return to the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activities);
	
		registerFacebook = false;
		updateAfterCreatingActivity = false;
		userID = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("userID", "");
		mHandler = new Handler();
		linearPressed = false;
		isViewCreated = false;
		
        separator = (ImageView)findViewById(R.id.imageViewTabSeparator);
        separator.setVisibility(View.VISIBLE);
        separator2 = (ImageView)findViewById(R.id.imageViewTabSeparator2);
        separator2.setVisibility(View.VISIBLE);
		
		listView = (SectionListView)findViewById(android.R.id.list);		
        progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
	        
        buttonProfile = (ImageButton)findViewById(R.id.buttonProfile2);
	    buttonProfile.setImageResource(R.drawable.mitmi_calendar_add_white_small);
	    buttonProfile.setVisibility(View.VISIBLE);
		buttonProfile.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
                Intent intent = new Intent(getApplicationContext(), CreateActivity.class);             
                // The create screen's result comes back through onActivityResult, which reloads
                // the list when the returned extras say "update".
                startActivityForResult(intent, CREATE_ACTIVITY);    
                // Analytics logging is wrapped so that a failure there cannot stop the screen from
                // opening.
                try
                {
                	FlurryAgent.logEvent("Pesta\u2013a actividades: nueva actividad");
                }
                catch (Exception e) 
                {
					e.printStackTrace();
				}
			}
		});
		
		buttonAdd = (Button)findViewById(R.id.buttonAdd);
    	buttonAdd.setVisibility(View.VISIBLE);
    	buttonAdd.setBackgroundResource(R.drawable.btn_header_orange);
    	buttonAdd.setText(R.string.buttonInterests);
    	buttonAdd.setOnClickListener(new View.OnClickListener() 
		{				
			public void onClick(View v) 
			{      						
				Intent intent = new Intent(getApplicationContext(), NewInterestsActivity.class); 							
				startActivity(intent);
	   	   		}			
		});
    	    	    	
        mLayout = (AnimationLayout)findViewById(R.id.animation_layout);
        mLayout.setListener(this);
        // Registered here and unregistered only in onDestroy, so broadcasts still arrive while the
        // screen is paused.
        registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
        ev = new EventsData(this); 
	}
	
	/**
	 * Starts a Facebook login. It logs out any earlier session first, then asks for
	 * Mitmi.mPermissions. The outcome reaches either LoginDialogListener or onActivityResult, and
	 * both store the token and start FacebookActivities.
	 */
	private void facebook ()
	{	
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");		
		SessionEvents.onLogoutBegin();         
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());        
        if (mActivity == null)
        	mActivity = this;
        // mActivity is null after onPause, so this screen itself is used as the host for the login
        // dialog.
        mFacebook.authorize(mActivity, Mitmi.mPermissions,new LoginDialogListener());
	}	
	
	/**
	 * Handles the row context menu. Only the delete item is handled here; other items go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean correct = true;
		
	    switch (item.getItemId()) 
	    {
        	case R.id.delete_activity:                         	
        		// Skips the delete when no row was chosen, or when the list has shrunk since the
        		// menu opened. For example, index 3 on a list that now holds 3 items is out of
        		// range.
        		if ((positionDeletedActivity == -1) || positionDeletedActivity >= userActivities.size())
        			break;	        		  
        		
        		try
                {
                	FlurryAgent.logEvent("Pesta\u2013a actividades: eliminar actividad");
    			}
                catch (Exception e) 
                {
					e.printStackTrace();
				}  
                
        		mDeleteActivity = new deleteActivity();
        		// The index is boxed into the varargs array that deleteActivity.doInBackground
        		// reads as activityIndex[0].
        		mDeleteActivity.execute(new Integer[] {Integer.valueOf(positionDeletedActivity)});       		
	    		break;
    	default:
    		correct = super.onContextItemSelected(item);
    	}
	    
    	return correct;
	}
	
	/**
	 * Builds the row entrance animation. Each row fades in over 50 ms while sliding down from one
	 * row height above its place over 100 ms.
	 */
	private void setAnimation ()
    {    	    	      
        AnimationSet set = new AnimationSet(true);
    	Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
        // A start Y of -1.0 relative to self means the row begins exactly its own height above its
        // final position and ends at 0.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);             
        animation.setDuration(100);
        set.addAnimation(animation);
        // The 0.5 delay staggers the rows: each starts after half of the previous row's animation
        // duration.
        controller = new LayoutAnimationController(set, 0.5f);    	        
    }	
	
	/**
	 * Parses a JSON array of activities and appends one Activities object per element to the given
	 * list. The list is not cleared, so callers pass a fresh one. It is synchronized on the class,
	 * so two loader threads never parse into lists at the same time. A JSONException stops
	 * parsing, but entries added before it stay in the list.
	 */
	public synchronized static void setUserActivities (String dataActivities, ArrayList<Activities> userActivities, Context myContext)
	{	
		JSONObject objectResult;
		
		 try 
         {
             JSONArray arrayActivities = new JSONArray(dataActivities);
             long hour, timeNow, month;
            	            
             SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
             // A stored coordinate of 0 is treated as "no location yet", so distances are computed
             // only when both lat and lon are non-zero.
             double lat = prefs.getFloat("lat", (float) 0.0);
             double lon = prefs.getFloat("lon", (float) 0.0);
             long offset;
           		 
             for (int j=0; j<arrayActivities.length(); j++)
 			{
            	 Activities activitiesUser = new Activities();
            	 objectResult = arrayActivities.getJSONObject(j);
	        		 
            	 if (objectResult.has("id"))
            		 activitiesUser.setActivityID(objectResult.getString("id"));
            	 
            	 if (objectResult.has("description"))
            		 activitiesUser.setDescription(objectResult.getString("description"));
            	 if (objectResult.has("category"))
            		 activitiesUser.setCategory(objectResult.getString("category"));
            	 if (objectResult.has("picture"))
            		 activitiesUser.setPicture(objectResult.getString("picture"));
            	 
            	 if (objectResult.has("lat"))
            	 {
            		 double compareLat = objectResult.getDouble("lat");            		 
            		 activitiesUser.setPlaceLat(compareLat);
            	 }
            	 if (objectResult.has("lon"))
            	 {
            		 double compareLon = objectResult.getDouble("lon");            		 
                     activitiesUser.setPlaceLon(compareLon);
            	 }
            	     	         	
            	 // hour holds the start and month the end, both in epoch seconds as sent by the
            	 // server. 0 means the field was absent, which the section rules below rely on.
            	 hour=month=0;            	 
            	 
            	 if (objectResult.has("dateStart"))
            	 {
            		 hour = objectResult.getLong("dateStart");
            		 activitiesUser.setStart (hour);
            	 }
            	 if (objectResult.has("dateEnd"))
            	 {
            		 month = objectResult.getLong("dateEnd");       		 
            		 activitiesUser.setEnd (month);
            	 }
            	 if (objectResult.has("cancelled")){
            		 activitiesUser.setCancelled(objectResult.getBoolean("cancelled"));
            	 }
            	 if (objectResult.has("number_guests")){
            		 activitiesUser.setNumberGuests(objectResult.getInt("number_guests"));
            	 }
            	 if (objectResult.has("number_comments")){
            		 activitiesUser.setNumberComments(objectResult.getInt("number_comments"));
            	 }
            	 if (objectResult.has("host"))
            	 {
            		 JSONObject objectHost = objectResult.getJSONObject("host"); 
            		 if (objectHost.has("name"))
            			 activitiesUser.setHostName(objectHost.getString("name"));
            	 }   
            	 if (objectResult.has("fb_friend_reference"))
            	 {
            		 JSONObject objectHost = objectResult.getJSONObject("fb_friend_reference"); 
            		 if (objectHost.has("name"))
            			 activitiesUser.setInvitedName(objectHost.getString("name"));
            	 }   
            	 if (objectResult.has("place"))
            	 {
            		 JSONObject objectPlace = objectResult.getJSONObject("place"); 
            		 if (objectPlace.has("name"))
            			 activitiesUser.setPlaceName(objectPlace.getString("name"));  
            		 if (objectPlace.has("address"))
            			 activitiesUser.setPlaceAddress(objectPlace.getString("address"));            		  
            		 if (objectPlace.has("id"))
                		 activitiesUser.setPlaceID(objectPlace.getString("id"));
            	 }
            	 // Facebook activities get the America/Los_Angeles offset added. getOffset returns
            	 // milliseconds, so dividing by 1000 gives seconds. An offset of -28800000 ms
            	 // becomes -28800 s, which moves a start of 1000000 to 971200.
            	 if (activitiesUser.getCategory().equals("facebook"))
	             {
            		offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(month);
     				offset = offset/1000;
     				month = offset+month;
     				
     				offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(hour);
     				offset = offset/1000;
     				hour = offset+hour;
	             }		                 
            	 // Current time in seconds, so it can be compared directly with the server's
            	 // second-based start and end.
            	 timeNow = (System.currentTimeMillis()/1000);
 	             
            	 // Picks the section. With now = 2000: start 0 and end 0 gives proposal (1). End
            	 // 1500 gives past (0). Start 1000 with end 0 is also past, since the start has
            	 // gone by. Start 1000 with end 3000 gives now (5). Start 3000 with end 0 gives
            	 // programmed (2). Start 2000 with end 0 matches no branch and keeps the object's
            	 // initial section.
            	 if ((month ==0 && hour==0))
            	 {
            		 activitiesUser.setActivitySection(myContext.getResources().getString(R.string.activitySectionProposal));
 	                 activitiesUser.setActivitySectionNumber(1);
            	 }
            	 else if (month < timeNow && (month != 0 || hour < timeNow)){
            		 activitiesUser.setActivitySection(myContext.getResources().getString(R.string.activitySectionPast)); 
            		 activitiesUser.setActivitySectionNumber(0);
            	 }
            	 else if (hour < timeNow && timeNow < month)
            	 {
            		 activitiesUser.setActivitySection(myContext.getResources().getString(R.string.activitySectionNow));
            		 activitiesUser.setActivitySectionNumber(5);
            	 }
            	 else if (timeNow < hour){
            		 activitiesUser.setActivitySection(myContext.getResources().getString(R.string.activitySectionProgrammed));
            		 activitiesUser.setActivitySectionNumber(2);
            	 }
            	 
            	 
            	 if (lat != 0 && lon != 0){
                	 
                	 // TabFriends.getDistance takes its coordinates as strings, hence the
                	 // concatenations. The result is stored as is, and getView divides its own
                	 // result by 1000 for display in km.
                	 double distance = TabFriends.getDistance(""+lat,""+lon,""+activitiesUser.getPlaceLat(), ""+activitiesUser.getPlaceLon());
                	 activitiesUser.setPlaceDistance(distance);
                 }
            	 
            	 // Every parsed element is appended, whatever its section. Sorting happens later
            	 // in createView through Activities.sortArrayListCategory.
            	 userActivities.add (activitiesUser);            		            	 
 			}	     	             
         } 
         catch (JSONException e) 
         {
             e.printStackTrace();            
         }        
	}
	
	/**
	 * Parses one activity's detail JSON into a brand-new static selectedActivity, including
	 * comments and all guest lists. Unlike setUserActivities, it turns a JSONException into a
	 * RuntimeException, so the calling thread's catch block reports the failure. The object is
	 * assigned before parsing, so a failure leaves a partly filled selectedActivity behind.
	 */
	public synchronized static void getActivityInfo (String dataActivity, Context myContext, String activityID)
	{			
		try 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
			selectedActivity = new Activities();
			
			double lat = prefs.getFloat("lat", (float) 0.0);
	        double lon = prefs.getFloat("lon", (float) 0.0);
	        long timeNow;
	    	long offset = 0;
	        float []dist = new float[3];
	        double latitude = 0;
        	double longitude = 0;
        	        	        	   
            long month,hour;
           
            JSONObject objectResult = new JSONObject(dataActivity);
            
           	// Falls back to the id the caller already knows when the detail response does not echo
           	// it.
           	if (objectResult.has("id"))
           		selectedActivity.setActivityID(objectResult.getString("id"));
           	else
           		selectedActivity.setActivityID(activityID);           	
        		 
        	if (objectResult.has("description"))
        		selectedActivity.setDescription(objectResult.getString("description"));
        	if (objectResult.has("category"))
        		selectedActivity.setCategory(objectResult.getString("category"));
        	if (objectResult.has("visibility"))
        		selectedActivity.setVisibility(objectResult.getString("visibility"));
        	if (objectResult.has("picture"))
        		selectedActivity.setPicture(objectResult.getString("picture"));
        	
        	if (objectResult.has("facebookEventId"))
        		selectedActivity.setFacebookEventId(objectResult.getString("facebookEventId"));     
        	if (objectResult.has("facebookPublicEvent"))
        		selectedActivity.setFacebookPublicEvent(objectResult.getBoolean("facebookPublicEvent"));  
        	          	     	            	 

        	 hour=month=0;          
            	 
        	if (objectResult.has("dateStart"))
        	{
        		hour = objectResult.getLong("dateStart");
        		selectedActivity.setStart(hour);
        	}
        		             
        	if (objectResult.has("dateEnd"))
        	{
	       		month = objectResult.getLong("dateEnd");       		 
	       		selectedActivity.setEnd (month);
	        }
        	if (objectResult.has("cancelled")){
		       		 selectedActivity.setCancelled(objectResult.getBoolean("cancelled"));
		       	 }
	       	 
	       	if (objectResult.has("hostUser"))
	       	{
	       		JSONObject objectHost = objectResult.getJSONObject("hostUser"); 
	       		if (objectHost.has("name"))
	       			 selectedActivity.setHostName(objectHost.getString("name"));
	       		// hostID is set to the empty string rather than left unset when the host has no
	       		// id.
	       		if (objectHost.has("id"))
		       		 selectedActivity.setHostID(objectHost.getString("id"));
	       		else
	       			 selectedActivity.setHostID("");
	       	}
	             	   
       	    		
	       	if (objectResult.has("place"))
	       	{
	       		JSONObject objectPlace = objectResult.getJSONObject("place"); 
	       		if (objectPlace.has("name"))
	       			selectedActivity.setPlaceName(objectPlace.getString("name"));  
	            if (objectPlace.has("address"))
	            	selectedActivity.setPlaceAddress(objectPlace.getString("address"));
	            if (objectPlace.has("id"))
	            	selectedActivity.setPlaceID(objectPlace.getString("id"));
	            if (objectPlace.has("rating"))
	            	selectedActivity.setPlaceRating(objectPlace.getDouble("rating"));
	            if (objectPlace.has("phone"))
	            	selectedActivity.setPlacePhone(objectPlace.getString("phone"));   
	            
	            // Coordinates are read from the top-level object, but only when a place object is
	            // present. Otherwise latitude and longitude stay 0 for the distance below.
	            if (objectResult.has("lat"))
	            {
	            	latitude = objectResult.getDouble("lat");
	            	selectedActivity.setPlaceLat (latitude);       
	            }
	            if (objectResult.has("lon"))
	            {
	            	longitude = objectResult.getDouble("lon");
	            	selectedActivity.setPlaceLon (longitude);                     	            	
	            }
	       	}               
	              	       	
	       	// Each comment becomes a Comments object appended to selectedActivity. The timestamp
	       	// is read as a double and truncated to long, and missing commenter fields become empty
	       	// strings.
	       	if (objectResult.has("comments")){
	       		JSONArray arrayComments = objectResult.getJSONArray("comments");
	       		for (int j=0; j<arrayComments.length(); j++)
	 			{
	       			JSONObject objectComments = arrayComments.getJSONObject(j);
	       			Comments comments = new Comments();
	       			
	       			if (objectComments.has("picture"))
	       				comments.setPicture(objectComments.getString("picture"));                     	            		
	       			if (objectComments.has("content"))
	       				comments.setContent(objectComments.getString("content"));
	       			if (objectComments.has("timestamp"))
	       				comments.setTimestamp((long)objectComments.getDouble("timestamp"));
	       			if (objectComments.has("commenter_id"))
	       				comments.setCommenter_id(objectComments.getString("commenter_id"));	 
	       			else
	       				comments.setCommenter_id("");
	       			
	       			if (objectComments.has("commenter_name"))
	       				comments.setCommenter_name(objectComments.getString("commenter_name"));	 
	       			else
	       				comments.setCommenter_name("");
	       			if (objectComments.has("commenter_picture"))
	       				comments.setCommenter_picture(objectComments.getString("commenter_picture"));	 
	       			else
	       				comments.setCommenter_picture("");
	       			       
	       			
	       			selectedActivity.getComments().add(comments);
	       			
	 			}
	       	}
                     
       	
       		// All six guest arrays are appended in order to the one invited-people list: guests,
       		// fbGuests, other_guests, rsvps_yes, rsvps_no, then arrived. A person listed in
       		// several arrays therefore gets one entry per array. The section numbers are invited
       		// 0, not coming 1, confirmed 2 and arrived 3.
       		if (objectResult.has("guests")){
	       		JSONArray arrayGuests = objectResult.getJSONArray("guests");
	       		for (int j=0; j<arrayGuests.length(); j++)
	 			{
	     			JSONObject objectGuests = arrayGuests.getJSONObject(j);
	     			Person guest = new Person();
	     			
	     			if (objectGuests.has("id"))
	     				guest.setUserID(objectGuests.getString("id"));
	     			if (objectGuests.has("name"))
	     				guest.setName(objectGuests.getString("name"));
	     			if (objectGuests.has("picture"))
	     				guest.setPicture(objectGuests.getString("picture"));
	     			
	     			guest.setActivitySection(myContext.getResources().getString(R.string.activityGuestInvited));
	     			guest.setActivitySectionNumber(0);
	     			
	     			selectedActivity.getInvitedPeopleArray().add(guest);
	     			
	 			}
	       	}
       		
       		if (objectResult.has("fbGuests")){
	       		JSONArray arrayGuests = objectResult.getJSONArray("fbGuests");
	       		for (int j=0; j<arrayGuests.length(); j++)
	 			{
	     			JSONObject objectGuests = arrayGuests.getJSONObject(j);
	     			Person guest = new Person();
	     			
	     			if (objectGuests.has("id"))
	     				guest.setUserID(objectGuests.getString("id"));
	     			if (objectGuests.has("name"))
	     				guest.setName(objectGuests.getString("name"));
	     			if (objectGuests.has("picture"))
	     				guest.setPicture(objectGuests.getString("picture"));
	     			
	     			// Marks guests that come from the fbGuests array, so they can be told apart
	     			// from the plain guests added above.
	     			guest.setInvitedToFacebook(true);
	     			guest.setActivitySection(myContext.getResources().getString(R.string.activityGuestInvited));
	     			guest.setActivitySectionNumber(0);
	     			
	     			selectedActivity.getInvitedPeopleArray().add(guest);
	     			
	 			}
	       	}
       		
       		if (objectResult.has("other_guests")){
	       		JSONArray arrayGuests = objectResult.getJSONArray("other_guests");
	       		for (int j=0; j<arrayGuests.length(); j++)
	 			{
	     			JSONObject objectGuests = arrayGuests.getJSONObject(j);
	     			Person guest = new Person();
	     			
	     			if (objectGuests.has("name"))
	     				guest.setName(objectGuests.getString("name"));
	     			
	     			// Entries from other_guests carry only a name and the otherInvited flag, with
	     			// no id or picture.
	     			guest.setOtherInvited(true);
	     			guest.setActivitySection(myContext.getResources().getString(R.string.activityGuestInvited));
	     			guest.setActivitySectionNumber(0);
	     			
	     			selectedActivity.getInvitedPeopleArray().add(guest);
	     			
	 			}
	       	}
             	          	       	

       		if (objectResult.has("rsvps_yes"))
       		{
	       		JSONArray arrayRsvpsYes = objectResult.getJSONArray("rsvps_yes");
	       		for (int j=0; j<arrayRsvpsYes.length(); j++)
	 			{
	     			JSONObject objectRsvpsYes = arrayRsvpsYes.getJSONObject(j);
	     			Person rsvpsYes = new Person();
	     			
	     			 if (objectRsvpsYes.has("id"))
	      				rsvpsYes.setUserID(objectRsvpsYes.getString("id"));
	     			 if (objectRsvpsYes.has("name"))
	      				rsvpsYes.setName(objectRsvpsYes.getString("name"));
	     			 if (objectRsvpsYes.has("picture"))
	      				rsvpsYes.setPicture(objectRsvpsYes.getString("picture"));
	     			            	 
	     			 // Confirmed entries get both assistsToActiviy and rsvpYes set, and go into
	     			 // section 2.
	     			 rsvpsYes.setAssistsToActiviy(true);
	     			 rsvpsYes.setRsvpYes(true);
	     			 
	     			 rsvpsYes.setActivitySection(myContext.getResources().getString(R.string.activityGuestConfirmed));
	     			 rsvpsYes.setActivitySectionNumber(2);
	     			 
	     			 selectedActivity.getInvitedPeopleArray().add(rsvpsYes);
	     			
	 			}
       		}              
              
       		if (objectResult.has("rsvps_no"))
       		{          
  	       		JSONArray arrayRsvpsNo = objectResult.getJSONArray("rsvps_no");
  	       		for (int j=0; j<arrayRsvpsNo.length(); j++)
  	 			{
  	     			JSONObject objectRsvpsNo = arrayRsvpsNo.getJSONObject(j);
  	     			Person rsvpsNo =new Person();
  	     			
  	     			 if (objectRsvpsNo.has("id"))
	      				rsvpsNo.setUserID(objectRsvpsNo.getString("id"));
  	     			if (objectRsvpsNo.has("name"))
	      				rsvpsNo.setName(objectRsvpsNo.getString("name"));
	     			 if (objectRsvpsNo.has("picture"))
	      				rsvpsNo.setPicture(objectRsvpsNo.getString("picture"));
	     			            	 
	     			 // Declined entries get assistsToActiviy false and rsvpNo true, and go into
	     			 // section 1.
	     			 rsvpsNo.setAssistsToActiviy(false);
	     			 rsvpsNo.setRsvpNo(true);
	     			
	     			 rsvpsNo.setActivitySection(myContext.getResources().getString(R.string.activityGuestNotComing));
	     			 rsvpsNo.setActivitySectionNumber(1);
	     			
	     			 selectedActivity.getInvitedPeopleArray().add(rsvpsNo);
	     			
  	 			}
       		}
       		
       		if (objectResult.has("arrived"))
       		{
	       		JSONArray arrayArrived = objectResult.getJSONArray("arrived");
	       		for (int j=0; j<arrayArrived.length(); j++)
	 			{
	     			JSONObject objectArrived = arrayArrived.getJSONObject(j);
	     			Person arrived = new Person();
	     			
	     			if (objectArrived.has("id"))
	     				arrived.setUserID(objectArrived.getString("id"));
	     			if (objectArrived.has("name"))
	     				arrived.setName(objectArrived.getString("name"));
	     			if (objectArrived.has("picture"))
	     				arrived.setPicture(objectArrived.getString("picture"));
                       		
	     			// Arrived entries go into section 3, after the confirmed and declined ones in
	     			// the section numbering.
	     			arrived.setArrivedToActivity(true);
	     			arrived.setActivitySection(myContext.getResources().getString(R.string.activityGuestHasArrived));
	     			arrived.setActivitySectionNumber(3);
	     			
	     			selectedActivity.getInvitedPeopleArray().add(arrived);            		            	 
	 			}   
       		}
	       	                     
 	             
 	             // Applies the same America/Los_Angeles seconds shift as setUserActivities, so
 	             // list rows and the detail screen classify Facebook events alike.
 	             if (selectedActivity.getCategory().equals("facebook"))
 	             {
 	            	offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(month);
 	 				offset = offset/1000;
 	 				month = offset+month;
 	 				
 	 				offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(hour);
 	 				offset = offset/1000;
 	 				hour = offset+hour;
 	             }
 	             
 	             timeNow = System.currentTimeMillis()/1000;
 	             
 	             // Same section rules as in setUserActivities. For example, with now = 2000, start
 	             // 1000 and end 3000, the activity lands in section 5.
 	             if ((month ==0 && hour==0))
	           	 {
	           		selectedActivity.setActivitySection(myContext.getResources().getString(R.string.activitySectionProposal));
	                selectedActivity.setActivitySectionNumber(1);
	           	 }
	           	 else if (month < timeNow && (month != 0 || hour < timeNow)){
	           		 selectedActivity.setActivitySection(myContext.getResources().getString(R.string.activitySectionPast)); 
	           		selectedActivity.setActivitySectionNumber(0);
	           	 }
	           	 else if (hour < timeNow && timeNow < month)
	           	 {
	           		 selectedActivity.setActivitySection(myContext.getResources().getString(R.string.activitySectionNow));
	           		selectedActivity.setActivitySectionNumber(5);
	           	 }
	           	 else if (timeNow < hour){
	           		 selectedActivity.setActivitySection(myContext.getResources().getString(R.string.activitySectionProgrammed));
	           		selectedActivity.setActivitySectionNumber(2);
	           	 }	           	                            

	                	 // Location.distanceBetween writes the distance in meters into dist[0]. It
	                	 // runs even when the stored or place coordinates are 0.
	                	 Location.distanceBetween(lat, lon, latitude, longitude, dist);
	                	 double distance = dist[0];
	                	 selectedActivity.setPlaceDistance(distance);
         } 
         catch (JSONException e) 
         {
             e.printStackTrace();            
             // Rethrown so that the row-click thread and FacebookActivities reach their catch
             // blocks and report a connection problem.
             throw new RuntimeException(e);
         }        
	      
	}	
	
    /**
     * Scans the static userActivities, not the adapter's current list. A row matches when its
     * lowercased description contains the constraint exactly as typed. Null descriptions never
     * match, and an empty constraint matches every row that has a description.
     */
    private ArrayList<Activities> getFilteredResults(String constraint)
    {
    	ArrayList<Activities> filteredResults = new ArrayList<Activities>();
    	String nameOfActivity;
    	for (Activities activityName : userActivities)
    	{
    		nameOfActivity = activityName.getDescription();
    		if (nameOfActivity != null && nameOfActivity.toLowerCase().contains(constraint))
    		{
    			filteredResults.add(activityName);
    		}
    	}
    	return filteredResults;
    }	
	
    /**
     * Asks for a single location fix from the best enabled provider, with no accuracy requirement
     * and low power. When no provider is enabled it posts toastLocalization instead.
     */
    private Runnable requestLocalization = new Runnable() 
	{
	    public void run() 
	    {	  	    	
	    	Criteria criteria = new Criteria();
		  	criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		  	criteria.setPowerRequirement(Criteria.POWER_LOW);
		  	
		  	location = (LocationManager) getSystemService(LOCATION_SERVICE); 
			best = location.getBestProvider(criteria, true);		
        		
	  		if (best != null)
	  			location.requestLocationUpdates(best, (long)2*60*1000, 0, trackListener);
	  		else
	  			mHandler.post(toastLocalization);
	    }
	};

	/**
	 * Stores the first fix as floats under "lat" and "lon" in default preferences, where the
	 * parsers and getView read it. It then stops further updates.
	 */
	private LocationListener trackListener = new LocationListener()
	{
		public void onLocationChanged(Location location_change) 
		{		 
		    SharedPreferences 	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    SharedPreferences.Editor prefsPrivateEditor = prefs.edit();

			double lat = location_change.getLatitude();
			double lng = location_change.getLongitude();		 
			prefsPrivateEditor.putFloat("lat", (float)lat);
			prefsPrivateEditor.putFloat("lon",(float)lng);
			// The current time is stored as a float, next to the coordinates, under "lastTime".
			prefsPrivateEditor.putFloat("lastTime", System.currentTimeMillis());
			prefsPrivateEditor.commit();		 		
			
			if (location != null)
		    	location.removeUpdates(this);	
		}
		
		public void onProviderDisabled(String provider)
		{		 
		}
		
		public void onProviderEnabled(String provider)
		{		 
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{		 
		}
	};
			
	
	/**
	 * Reports that no location provider is available and hides both spinners. The null checks
	 * cover the case where createInitialView has not yet looked up the views.
	 */
	private Runnable toastLocalization = new Runnable() 
	{
	    public void run() 
	    {   	    	
		    Toast.makeText(getApplicationContext(), R.string.noLocalization, Toast.LENGTH_SHORT).show();	
		    if (progressBar != null)
				 progressBar.setVisibility(ProgressBar.INVISIBLE);
	    	if (bigProgressBar != null)
				bigProgressBar.setVisibility(ProgressBar.INVISIBLE);
	    }
	}; 	
	
	/**
	 * Looks up the list views and chooses how to fill the list. An empty list is downloaded on a
	 * worker thread behind the big spinner. A non-empty cached list is shown at once and then
	 * refreshed in the background.
	 */
	private Runnable createInitialView = new Runnable() 
	{
	    public void run() 
	    {
			progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
	        progressBar.setVisibility(ProgressBar.VISIBLE);
	        
			listView = (SectionListView)findViewById(android.R.id.list);
			bigProgressBar = (ProgressBar)findViewById(R.id.tabActivitiesBigProgressBar);
			
			if (userActivities != null && userActivities.size() == 0)
			{
				bigProgressBar.setVisibility(ProgressBar.VISIBLE);
				listView.setVisibility(View.GONE);
				new Thread(new Runnable() 
		    	{
		    		public void run() 
		    		{		    
		    			try
		    			{		  		  				    						    		
		    				// The static list is replaced before parsing, and setUserActivities
		    				// then fills the new list in place.
		    				userActivities = new ArrayList<Activities>();
		    				String dataActivities = Connection.getURLContent("https://app-server.example/AppServer/api/activity/"+userID, Prefs.get(getApplicationContext()));
		    				setUserActivities (dataActivities, userActivities, getApplicationContext());
		    				
		    				mHandler.post(createView);    						    			
		    			}
		    			catch (Exception e) 
		    			{
		    				// On failure both the toast and createView are posted, so the spinners
		    				// are hidden and the list is shown with whatever was parsed, possibly
		    				// nothing.
		    				mHandler.post(connectionProblem);
		    				mHandler.post(createView);
		    	    		e.printStackTrace(); 		    				
		    			}     	
		    		}		    		
		    	}).start();		
			}
			else
			{
				mHandler.post(createView);
				// updateData is queued after createView, so the cached rows appear first and the
				// fresh download replaces them later.
				mHandler.post(updateData);
			}
							
	    }
	};	
	
	/**
	 * Builds the list from userActivities on the main thread. It hides both spinners, rebuilds the
	 * layout animation, sorts the list, and wraps it in new ActivitiesAdapter and
	 * SectionListAdapter instances.
	 */
	private Runnable createView = new Runnable() 
	{
	    public void run() 
	    {
	    	bigProgressBar.setVisibility(ProgressBar.INVISIBLE);
	    	// Called here because listView.setLayoutAnimation below needs a fresh controller.
	    	setAnimation();
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);	        

            Activities.sortArrayListCategory(userActivities);
            
	        adapter = new ActivitiesAdapter(getApplicationContext(), userActivities);
			sectionAdapter = new SectionListAdapter(getLayoutInflater(), adapter, getApplicationContext(),true,false,false,false,false);
			listView.setDivider(null);
			listView.setLayoutAnimation(controller);
			listView.setAdapter(sectionAdapter);
			listView.setVisibility(View.VISIBLE);	
				
	    }		
	};

	/**
	 * Shows the connection-problem toast and hides only the small spinner. Callers that also use
	 * the big spinner post createView afterwards to hide it.
	 */
	private Runnable connectionProblem = new Runnable() 
	{
	    public void run() 
	    {
	    	Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();	    		    	
	    	if (progressBar != null)
		        progressBar.setVisibility(ProgressBar.INVISIBLE);	
	    }
	}; 	
		
	/**
	 * Reloads the list from the server on a worker thread. An empty response leaves the current
	 * list untouched. Otherwise the list is reparsed and createViewUpdated rebuilds the adapters.
	 */
	private Runnable updateData = new Runnable() 
	{
	    public void run() 
	    {   	   	    	
	        progressBar.setVisibility(ProgressBar.VISIBLE);

	    	new Thread(new Runnable() 
	    	{
	    		public void run() 
	    		{		    
	    			try
	    			{	    					
	    				String dataActivities = Connection.getURLContent("https://app-server.example/AppServer/api/activity/"+userID, Prefs.get(getApplicationContext()));
	    				
	    				if (!dataActivities.equals("")){
	    					userActivities = new ArrayList<Activities>();
				    		setUserActivities (dataActivities, userActivities, getApplicationContext());					    		     
				     			    		
				    		mHandler.post(createViewUpdated);    						    	
	    				}				    		
	    			}
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    				mHandler.post(connectionProblem);
	    			}		    			
	    		}		    		
	    	}).start();		      
	    }
	};
	
	/**
	 * Same rebuild as createView, but without setAnimation. It uses the controller built by the
	 * latest setAnimation call.
	 */
	private Runnable createViewUpdated = new Runnable() 
	{
	    public void run() 
	    {	
		    bigProgressBar.setVisibility(ProgressBar.INVISIBLE);
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);	         
	        
            Activities.sortArrayListCategory(userActivities);
            
        	adapter = new ActivitiesAdapter(getApplicationContext(), userActivities);
			sectionAdapter = new SectionListAdapter(getLayoutInflater(), adapter, getApplicationContext(),true,false,false,false,false);
			listView.setDivider(null);
			listView.setLayoutAnimation(controller);
			listView.setAdapter(sectionAdapter);
			listView.setVisibility(View.VISIBLE);					                  
	    }		
	};	
	
    /**
     * Row adapter over a list of activities, with a Filter that narrows the rows by description.
     */
    private class ActivitiesAdapter extends BaseAdapter implements Filterable 
    {
    	private LayoutInflater mLayoutInflater;
		private ArrayList<Activities> activities;
		private ImageLoader imageLoader;
		
    	/**
    	 * Marks that the next notifyDataSetChanged comes from publishResults. That call then keeps
    	 * the filtered list instead of resetting to userActivities.
    	 */
    	private boolean filter = false;
    	
		public ActivitiesAdapter(Context context, ArrayList<Activities> items) 
		{				
			mLayoutInflater = LayoutInflater.from(context);	
			activities = items;		

			imageLoader=new ImageLoader(getApplicationContext(),3);		
		}
		
		@Override
	    public int getCount() 
		{
			// A null list shows no rows instead of failing.
			return activities != null ? activities.size() : 0;
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return 0;
	    }

	    /**
	     * Any call not triggered by the filter re-points the adapter at the current static
	     * userActivities. For example, after deleteActivity removes an item, the adapter shows the
	     * updated static list. After a filter publishes 2 of 10 rows, the flag keeps those 2 for
	     * that one call and is then cleared.
	     */
	    @Override
	    public void notifyDataSetChanged() 
	    {
	    	if (!filter)
	    		activities = userActivities;
	    	
	    	filter = false;
	        super.notifyDataSetChanged();
	    }

	    /**
	     * Returns a new Filter on each call. performFiltering runs on the Filter's worker thread,
	     * and publishResults runs on the UI thread.
	     */
	    public Filter getFilter() 
	    {
	    	return new Filter() 
	    	{
	    		@Override
	    		protected void publishResults(CharSequence constraint, FilterResults results) 
	    		{
	    			activities = (ArrayList<Activities>) results.values;
	    			filter = true;
	    			notifyDataSetChanged();
	    		}

	    		@Override
	    		protected FilterResults performFiltering(CharSequence constraint) 
	    		{
	    			ArrayList<Activities> filteredResults = getFilteredResults(constraint.toString());
	    			FilterResults results = new FilterResults();
	    			results.values = filteredResults;
	    			return results;
	    		}
	    	};
	    }

		/**
		 * Builds or recycles one row. It shows the optional picture, wires the tap and long-press
		 * handlers, then fills the texts and counts. Tapping a row loads its details and opens the
		 * detail screen.
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{  
	    	ViewHolder holder;

	        // New rows cache their child views in a ViewHolder stored as the tag, so recycled rows
	        // skip the findViewById calls.
	        if (convertView == null) 
	        {
	            convertView = mLayoutInflater.inflate(R.layout.activity_item, parent, false);
	            convertView.setFocusable(true);
	            convertView.setFocusableInTouchMode(true);	            
	            
				holder = new ViewHolder();
	             
				holder.textName = (TextView) convertView.findViewById(R.id.textViewActivityListName);
	            holder.textAddress = (TextView) convertView.findViewById(R.id.textViewActivityListPlace);
	            holder.timeStamp = (TextView) convertView.findViewById(R.id.textViewActivityListTime);
	            holder.textDistance = (TextView) convertView.findViewById(R.id.textViewActivityListDistance);	         	         
	            holder.organizer = (TextView) convertView.findViewById(R.id.textViewActivityOrganizer);
	            holder.numberComments = (TextView) convertView.findViewById(R.id.textViewActivityComments);
	            holder.numberGuests = (TextView) convertView.findViewById(R.id.textViewActivityParticipants);
		        
	            holder.imageCategory = (ImageView)convertView.findViewById(R.id.imageViewActivityList); 
		        holder.linearLayoutDescriptionPhoto = (LinearLayout)convertView.findViewById(R.id.linearLayoutActivityDescriptionPhoto);
	            holder.imageViewDescriptionPhoto = (ImageView)convertView.findViewById(R.id.imageViewActivityDescriptionPhoto);
	            holder.imageViewActivityComments = (ImageView)convertView.findViewById(R.id.imageViewActivityComments);
	            holder.imageViewActivityParticipants = (ImageView)convertView.findViewById(R.id.imageViewActivityParticipants);
	            holder.textViewActivityOrganizedBy = (TextView)convertView.findViewById(R.id.textViewActivityOrganizedBy);            
	           
		        holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutActivityList);  
		        holder.linearLayout.setFocusable(false);		        
		        holder.linearLayout.setClickable(true);
		        holder.linearLayout.setLongClickable(true);		        
		      	        
	            convertView.setTag(holder);
	        }
	        else 
	        {
	           holder = (ViewHolder) convertView.getTag();	      
	        }
	        	        
	        // The photo is shown only when the activity has a non-empty picture URL. It is scaled
	        // to the screen width minus 28 px, so a 480 px screen gives 452.
	        if (position < activities.size() && activities.get(position).getPicture() != null && !activities.get(position).getPicture().equals(""))
	        {
	        	DisplayMetrics dm = new DisplayMetrics();
	        	getWindowManager().getDefaultDisplay().getMetrics(dm);
	    		int width=dm.widthPixels-28;
	    		
	    		holder.linearLayoutDescriptionPhoto.setVisibility(View.VISIBLE);
        		if (mActivity == null)
        			mActivity = TabActivities.this;
	    		imageLoader.DisplayImage(activities.get(position).getPicture(), mActivity, holder.imageViewDescriptionPhoto, true, true, width);
	        }
	        else
	        	holder.linearLayoutDescriptionPhoto.setVisibility(View.GONE);		
	        
	        // Final copy of the position, so the worker thread and the context menu listener can
	        // capture it.
	        final int pos = position;
	        	        
		    holder.linearLayout.setOnClickListener(new View.OnClickListener() 
		    {	
				public void onClick(View v) 
				{
				  	downloadDataActivity = true;
				  	selectedActivity = new Activities();
				  	
					// Shows the spinner and cancels any running channel load before starting the
					// detail load.
					progressBar.setVisibility(ProgressBar.VISIBLE);
					if (activitiesChannels != null)
						activitiesChannels.cancel(true);
					
				  	// Only the first tap acts. linearPressed stays true until onResume or a failed
				  	// load clears it.
				  	if (!linearPressed)
				  	{					  			
				  		linearPressed=true;	
				  				  		
				  		// Facebook rows are fetched with the stored Facebook token. Without a
				  		// token, a login is started first, and its listener runs
				  		// FacebookActivities.
				  		if (activities.get(position).getCategory() != null && activities.get(position).getCategory().equals("facebook"))
				  		{
				  			activityIDFacebook = activities.get(position).getActivityID();
				  			if (Prefs.get(getApplicationContext()).getString("facebookAccessToken", "").equals("")) 		
				  				facebook();
	                    	else
	                    	{
	                    		// Cancels an earlier Facebook fetch, so only the newest tap's
	                    		// result opens the detail screen.
	                    		if (facebookActivities != null){
	                    			facebookActivities.cancel(true);
	                    			facebookActivities = null;
	                    		}
	                    		facebookActivities = new FacebookActivities();
	                    		facebookActivities.execute(new String [] {});	                            		            		
	                    	}
				  		}
				  		else
				  		{
							// Other rows load /info for the activity on a worker thread.
							// getActivityInfo fills selectedActivity, and the detail screen is
							// then opened for result INFO_ACTIVITY.
							new Thread(new Runnable() 
					    	{
					    		public void run() 
					    		{				  		  			
					  		    			try
					    			    	{    	
					    				    	if (downloadDataActivity)
					    				    	{										  					    						    	    		 
					    				    		String dataActivity = Connection.getURLContent("https://app-server.example/AppServer/api/activity/"+ activities.get(pos).getActivityID()+"/info", Prefs.get(getApplicationContext()));
					    				    		getActivityInfo (dataActivity, getApplicationContext(),activities.get(pos).getActivityID());     	
					    				    	}	    		    				    		
								    			  	
								    			Intent intent = new Intent(getApplicationContext(), ActivityInfo.class);						    				  				
								    			startActivityForResult(intent, INFO_ACTIVITY);				    			  						    			    		
					    			    	}	
							    			catch (Exception e) 
							    			{
							    				e.printStackTrace();
							    				// Reset so the user can tap again after a failed
							    				// load.
							    				linearPressed = false;
							    				mHandler.post(connectionProblem);							    			
							    			}   							    		
					    		}		    		
					    	}).start();		
				  		}	
				  	}	
				}
		    });		    	   
		    
		    // A long press opens the delete menu and records this row's position for
		    // onContextItemSelected.
		    holder.linearLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
			{
				public void onCreateContextMenu(ContextMenu contextMenu, View view,	ContextMenu.ContextMenuInfo menuInfo) 
				{
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.delete_activity, contextMenu);						
					positionDeletedActivity = pos;
				}
			});			
	        
	        // Skips filling the texts when the position is outside the current list, which can
	        // change while a filter is active.
	        if (position >= 0 && position < activities.size() && activities.get(position) !=  null)
	        {
	            holder.textName.setText(activities.get(position).getDescription());
	            holder.timeStamp.setVisibility(View.VISIBLE);
	            
	            // The address is preferred, the place name is used when there is no address, and
	            // the line is hidden when both are empty.
	            if (activities.get(position).getPlaceAddress() != null && !activities.get(position).getPlaceAddress().equals(""))
	            {
	            	holder.textAddress.setVisibility(View.VISIBLE);
	            	holder.textAddress.setText(activities.get(position).getPlaceAddress());
	            }
	            else if (activities.get(position).getPlaceName() != null && !activities.get(position).getPlaceName().equals(""))
	            {
	            	holder.textAddress.setVisibility(View.VISIBLE);
	            	holder.textAddress.setText(activities.get(position).getPlaceName());
	            }
	            else
	            	holder.textAddress.setVisibility(View.GONE);
	            
	            // The time line shows one of four things: red "cancelled" text, a countdown for
	            // section 5, the relative start for scheduled and past rows, or nothing for
	            // proposals (section 1).
	            if (!activities.get(position).isCancelled())
	            {
	            	// Countdown to the end. getEnd is in seconds, so it is scaled to milliseconds
	            	// before subtracting now. For example, 90 minutes left is 5400000 ms: 90
	            	// minutes is over 60, so it shows 5400000/3600000 = 1 h.
	            	if (activities.get(position).getActivitySectionNumber() == 5)
	            	{
	            		String end;
	            		long millisEnd = activities.get(position).getEnd();
	            		millisEnd*=1000;
	            		long millisNow = (System.currentTimeMillis());
	            		millisEnd-=millisNow;
	            		
	            		// Up to 60 minutes shows whole minutes, up to 1440 minutes (one day) shows
	            		// whole hours, and anything longer shows whole days.
	            		if ((millisEnd)/60000 <= 60)
	            			end = ""+(millisEnd)/60000 +" min";
	            		else if ((millisEnd)/60000 <= 1440)
	            			end = ""+(millisEnd)/3600000 +" h";
	            		else
	            			end = ""+(millisEnd)/86400000 +getResources().getString(R.string.stringDays);
	            		
	            		end = getResources().getString(R.string.endIn)+end;	                				    
	                    holder.timeStamp.setText(end);	    
	                    holder.timeStamp.setTextColor(Color.parseColor("#38a8ff"));
	            	}
	            	else if (activities.get(position).getActivitySectionNumber() != 1)
	            	{
	            		long timestamp = activities.get(position).getStart();
	            		String relativeTime = RelativeTime.getRelativeTime(timestamp, false, false);
	            			            		
	            		holder.timeStamp.setText(relativeTime);
	            		holder.timeStamp.setTextColor(Color.parseColor("#38a8ff"));
	            	}	    	            	   
	            	else{
	            		holder.timeStamp.setVisibility(View.GONE);
	            	}
	            }
	            else
	            {
	            	holder.timeStamp.setText(getApplicationContext().getResources().getString(R.string.textActivityCancelled));
	            	holder.timeStamp.setTextColor(Color.RED);
	            }
	            
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            double lat = prefs.getFloat("lat", (float) 0.0);
	            double lon = prefs.getFloat("lon", (float) 0.0);
	            
	            // The distance appears only when both the place and the stored user position have
	            // non-zero coordinates.
	            if (activities.get(position).getPlaceLat() != 0 && activities.get(position).getPlaceLon() != 0 && lat != 0 && lon != 0)
	            {      
		            holder.textDistance.setVisibility(View.VISIBLE);

	            	double distance = TabFriends.getDistance(""+lat,""+lon,""+activities.get(position).getPlaceLat(), ""+activities.get(position).getPlaceLon());
	                String preposition = getApplicationContext().getResources().getString(R.string.distancePreposition);
	                
	                // getDistance's result is divided by 1000 for display, so for example 2345
	                // becomes "2.35 km" after rounding to two decimals.
	                distance/=1000;
	                String textDistance = preposition+" "+TabFriends.roundTwoDecimals(distance) + " km";
	                holder.textDistance.setText(textDistance);
	            }
	            else
		            holder.textDistance.setVisibility(View.GONE);
	            
	            holder.textViewActivityOrganizedBy.setText(R.string.textActivityOrganizer);
	            holder.organizer.setText(activities.get(position).getHostName());
	            
	            holder.imageViewActivityParticipants.setVisibility(View.VISIBLE);
	        	holder.imageViewActivityParticipants.setImageResource(R.drawable.mitmi_number_participants);	            
	            holder.imageViewActivityComments.setVisibility(View.VISIBLE);         
	            holder.numberComments.setVisibility(View.VISIBLE);
	            holder.numberGuests.setVisibility(View.VISIBLE); 
	            
	            holder.numberComments.setText(""+activities.get(position).getNumberComments());
	            holder.numberGuests.setText(""+activities.get(position).getNumberGuests());	
	            
	            // Facebook rows hide the guest and comment counts, swap the participants icon for
	            // the Facebook icon, and replace the time text with RelativeTime called with its
	            // third argument set to true.
	            if (activities.get(position).getCategory() != null && activities.get(position).getCategory().equals("facebook"))
	            {
	            	holder.numberGuests.setVisibility(View.GONE);
	            	holder.numberComments.setVisibility(View.GONE);
	            	holder.imageViewActivityComments.setVisibility(View.GONE);
	            	
	            	holder.imageViewActivityParticipants.setImageResource(R.drawable.facebook_icon);
		            long timestamp = activities.get(position).getStart();
		            String relativeTime = RelativeTime.getRelativeTime(timestamp, false, true);
	            		            	
	                holder.timeStamp.setText(relativeTime);
	            }
	        }                	          	
	        return convertView;
	    }
		
		/**
		 * Holds the child views of one inflated row, so recycled rows can be filled without
		 * looking them up again.
		 */
		private class ViewHolder 
		{
			private TextView textName,  timeStamp,textAddress,textDistance, organizer, numberGuests, numberComments, textViewActivityOrganizedBy;
			private ImageView imageCategory, imageViewDescriptionPhoto, imageViewActivityComments, imageViewActivityParticipants;
			private LinearLayout linearLayout,linearLayoutDescriptionPhoto;		
		}
    }
    
	/**
	 * Loads activities from the user's channels near the stored position. It replaces
	 * userActivities and posts createViewUpdated only when the response is non-empty.
	 */
	private class ActivitiesChannels extends AsyncTask < String, Void, String > 
	{
		@Override
		protected void onPreExecute()
		{
	    	if (progressBar != null)
	    		progressBar.setVisibility(ProgressBar.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected String doInBackground (String... params)
		{
			String result = null;
		  	try 
		  	{
		  		SharedPreferences prefs = Prefs.get(getApplicationContext());
		  		// Sends the stored lat and lon as query parameters. They are 0.0 when no fix has
		  		// been stored yet.
		  		String dataActivities = Connection.getURLContent("https://app-server.example/AppServer/api/user/"+userID+"/channels_activities?lat="+prefs.getFloat("lat", (float) 0.0)+"&lon="+prefs.getFloat("lon", (float) 0.0), prefs);
		  		
		  		if (!dataActivities.equals(""))
		  		{
		  			userActivities = new ArrayList<Activities>();
		  			setUserActivities (dataActivities, userActivities, getApplicationContext());
		  			// "OK" marks success. A null result, either from an empty response or an
		  			// exception, makes onPostExecute skip the rebuild.
		  			result = "OK";
		  		}
		    } 
	    	catch (Exception e) 
	    	{
		    	e.printStackTrace();
		    	mHandler.post(connectionProblem);
		    }  	
		  	
			return result;
		}		
	    		        
		@Override
		protected void onPostExecute (String result)
	    {	
			if (progressBar != null)
				progressBar.setVisibility(ProgressBar.GONE);
			
			// Rebuilt here because createViewUpdated reuses the current controller.
			setAnimation();
			if (result != null)
				mHandler.post(createViewUpdated);
		    super.onPostExecute(result);	    
	    }
	}
    
	/**
	 * Deletes the activity at the given index on the server, then removes it from the local list.
	 */
	private class deleteActivity extends AsyncTask<Integer, Void, Integer> 
    {     
        protected void onPostExecute(Integer result)
        {
            if (progressBar != null)
                progressBar.setVisibility(ProgressBar.INVISIBLE);	          
            if (adapter != null)
               	adapter.notifyDataSetChanged();
            
			super.onPostExecute(result);
        }
        
        protected void onPreExecute()
        {
    	    if (progressBar != null)
	            	progressBar.setVisibility(ProgressBar.VISIBLE);	  	         	       	    	

            super.onPreExecute();
        }       
 
    	protected Integer doInBackground(Integer... activityIndex) 
    	{
    	  	try 
    	  	{
    		  	HashMap<String, String> data = new HashMap<String, String>();
    		  	// Reads the id before the request. An index past the end throws and is reported as
    		  	// a connection problem.
    		  	data.put("activity_id", userActivities.get(activityIndex[0]).getActivityID());   		            		
	    	  		
	    	  	Connection.postMethod("https://app-server.example/AppServer/api/user/"+userID+"/activity", data, "POST",Prefs.get(getApplicationContext()));	    		   			          	           	   	
	    		// The object, not the index, is captured for removal. If the list is replaced or
	    		// reordered before the post runs, the index is no longer used.
	    		final Activities delete = userActivities.get(activityIndex[0]);
	    		mHandler.post(new Runnable()
	    		{
	    			public void run()
	    			{
	    				// Runs on the main thread, because the adapter reads userActivities there.
	    				// onPostExecute refreshes the adapter again and hides the spinner.
	    				userActivities.remove(delete);    	
	    				if (adapter != null)
	    					adapter.notifyDataSetChanged();
	    			}
	    		});
		    } 
	    	catch (Exception e) 
	    	{
		    	e.printStackTrace();
		    	mHandler.post(connectionProblem);
		    }  
	    	return null;
        }     
    }   
	
	/**
	 * Fetches the detail of the tapped Facebook activity, identified by activityIDFacebook, and
	 * opens the detail screen on success.
	 */
	private class FacebookActivities extends AsyncTask < String, Void, String > 
	{
		@Override
		protected void onPreExecute()
		{
	    	if (progressBar != null)
	    		progressBar.setVisibility(ProgressBar.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected String doInBackground (String... activityID)
		{    		  	
		  	try 
		  	{
		  		SharedPreferences prefs = Prefs.get(getApplicationContext());
		  		// The Facebook token and event id go in the query string. getActivityInfo then
		  		// fills selectedActivity, and any parse failure throws to the catch below.
		  		String dataActivity = Connection.getURLContent("https://app-server.example/AppServer/api/activity/"+activityIDFacebook+"/info?fb_token="+prefs.getString("facebookAccessToken", "")+"&fb_event_id="+activityIDFacebook, prefs);
	    		getActivityInfo (dataActivity, getApplicationContext(),activityIDFacebook);                        
	    		return "OK";
		    } 
	    	catch (Exception e) 
	    	{
		    	e.printStackTrace();
		    }  	
		  	
			return null;
		}		
	    		        
		@Override
		protected void onPostExecute (String result)
	    {	
			if (progressBar != null)
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			
			// Opens the detail screen only after selectedActivity has been filled. A null result
			// shows the connection-problem toast instead.
			if (result != null)
			{
				Intent intent = new Intent(getApplicationContext(), ActivityInfo.class);   	
	  		  	startActivityForResult(intent,INFO_ACTIVITY);	
			}
			else
				mHandler.post(connectionProblem);
		    super.onPostExecute(result);	    
	    }
	}

    /**
     * Restores views, listeners and shared state, then decides whether to load. Loading happens on
     * the first resume, and whenever updateAfterCreatingActivity was set since the last one.
     */
    @Override
	protected void onResume() 
	{
	    // Closes the sidebar if it was left open.
	    if (mLayout != null && mLayout.isOpening())
        {      
            mLayout.closeSidebar(ev);
        }
        
       	textActivityTitle = (TextView)findViewById(R.id.textActivityTitle);	
	   	textActivityTitle.setText(R.string.tabActivity);
	   	
		// Reattaches the drawable callbacks that onPause detached with unbindDrawables.
		rebindDrawables(findViewById(R.id.RootView));
		mActivity = this;
		if (buttonAdd == null)
			buttonAdd = (Button)findViewById(R.id.buttonAdd);
		
		buttonAdd.setVisibility(View.VISIBLE);
        buttonAdd.setText(R.string.buttonInterests);
        buttonAdd.setBackgroundResource(R.drawable.btn_header_orange);   
        buttonAdd.setOnClickListener(new View.OnClickListener() 
		{				
			public void onClick(View v) 
			{  
				Intent intent = new Intent(getApplicationContext(), NewInterestsActivity.class); 			            						
				startActivity(intent);
	   	   		}			
		});
        
        ImageButton buttonProfileTabFriend = (ImageButton)findViewById(R.id.buttonProfileTabFriend);
        buttonProfileTabFriend.setVisibility(View.GONE);
        
		isInTabActivities = true;		
		// Re-enables row taps after returning from the detail screen.
		linearPressed = false;
		
		if (separator == null)
			separator = (ImageView)findViewById(R.id.imageViewTabSeparator);
        separator.setVisibility(View.VISIBLE);
        
        if (separator2 == null)
        	separator2 = (ImageView)findViewById(R.id.imageViewTabSeparator2);
        separator2.setVisibility(View.VISIBLE);
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Re-read in case another screen changed the stored user id while this one was paused.
		userID = prefs.getString("userID", "");
			 
		if (progressBar == null)
			progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
		progressBar.setVisibility(ProgressBar.INVISIBLE);	        
        
		if (buttonProfile == null)
			buttonProfile = (ImageButton)findViewById(R.id.buttonProfile2);
        buttonProfile.setImageResource(R.drawable.mitmi_calendar_add_white_small);
        buttonProfile.setVisibility(View.VISIBLE);
		buttonProfile.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{                 	
                Intent intent = new Intent(getApplicationContext(), CreateActivity.class);             
                startActivityForResult(intent, CREATE_ACTIVITY);  
                try
                {
                	FlurryAgent.logEvent("Pesta\u2013a actividades: nueva actividad");
                }
                catch (Exception e) 
                {
					e.printStackTrace();
				}
			}
		});
		
		
		// After the process has been recreated, the statics are null, so they are rebuilt from the
		// strings that onPause saved. They fall back to empty objects when nothing was saved.
		if (selectedActivity == null)
		{
			String serializeSelectedActivity = prefs.getString("TabActivities.selectedActivity", "");      			  
			if (!serializeSelectedActivity.equals(""))
			{				
				selectedActivity = (Activities)SerializeObjects.stringToObject(serializeSelectedActivity);
			}
			else
				selectedActivity = new Activities();
		}		
		 	
		if (userActivities == null)
		{			
			String serializeActivities = prefs.getString("TabActivities.userActivities", "");      			  
			if (!serializeActivities.equals(""))
			{
				userActivities = (ArrayList<Activities>) SerializeObjects.stringToObject(serializeActivities);
			}
			else
				userActivities = new ArrayList<Activities>();
		}			
		
		if (mHandler == null)
			mHandler = new Handler();	
		
		
		// Loads only on the first resume or when another screen asked for a refresh. Other resumes
		// keep the existing list.
		if (!isViewCreated || updateAfterCreatingActivity)
		{
			updateAfterCreatingActivity = false;
			
			double lat = prefs.getFloat("lat", (float) 0.0);
			double lon = prefs.getFloat("lon", (float) 0.0);			
			// A stored coordinate of 0 counts as missing. The fix arrives later through
			// trackListener, so this load still uses the old values.
			if (lat == 0 || lon == 0)
				mHandler.post(requestLocalization);
			
			// Posted after requestLocalization, so the provider request is made before the list
			// loads.
			mHandler.post(createInitialView);
		}		
		isViewCreated = true;
		
		super.onResume();
	}	    
	
    /**
     * Unregisters the broadcast receiver registered in onCreate and stops location updates. Any
     * failure is logged so the superclass call still runs.
     */
    @Override
	protected void onDestroy() 
	{    	
		try 
		{
			unregisterReceiver(mUpdateUIReceiver);
			if (location != null)
				location.removeUpdates(trackListener);
		    unbindDrawables(findViewById(R.id.RootView));		    
		    System.gc();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		 
		super.onDestroy();
	}
    
    /**
     * Saves the shared state into default preferences, cancels the background tasks, and detaches
     * drawable callbacks before the screen leaves the foreground.
     */
    @Override
	protected void onPause() 
	{ 
    	mActivity = null;
    	
	    SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
				
		// selectedActivity is saved when it has a category. When it has none but was viewed, its
		// invited-people list is cleared in memory first and the rest is saved.
		if (TabActivities.selectedActivity != null && selectedActivity.getCategory() != null)
		{
			String serializeActivity = SerializeObjects.objectToString(TabActivities.selectedActivity);
			prefsPrivateEditor.putString("TabActivities.selectedActivity", serializeActivity);                  
	    	prefsPrivateEditor.commit();
		}
		else if(TabActivities.selectedActivity != null && selectedActivity.isActivityViewed()){
			selectedActivity.getInvitedPeopleArray().clear();
			String serializeActivity = SerializeObjects.objectToString(TabActivities.selectedActivity);
			prefsPrivateEditor.putString("TabActivities.selectedActivity", serializeActivity);                  
	    	prefsPrivateEditor.commit();
		}
		 
		// The list is saved only when non-empty, so an empty list leaves the previously saved copy
		// in place.
		if (TabActivities.userActivities != null && TabActivities.userActivities.size()>0)
		{
			String serializePlanes = SerializeObjects.objectToString(TabActivities.userActivities);
		    prefsPrivateEditor.putString("TabActivities.userActivities", serializePlanes);                  
		    prefsPrivateEditor.commit();
		}
		else if (TabActivities.userActivities != null && TabActivities.userActivities.size()>0)
		{
			String serializePlanes = SerializeObjects.objectToString(TabActivities.userActivities);
		    prefsPrivateEditor.putString("TabActivities.userFacebookActivities", serializePlanes);                  
		    prefsPrivateEditor.commit();
		}

		// cancel(false) lets a running delete request finish, while the channel load is cancelled
		// with interruption allowed.
		if (mDeleteActivity != null)
			mDeleteActivity.cancel(false);
		
		if (activitiesChannels !=  null)
			activitiesChannels.cancel(true);
		 
		isInTabActivities = false;
		// Paired with rebindDrawables in onResume.
		unbindDrawables(findViewById(R.id.RootView));		
	    				
		super.onPause(); 	
	}     
    
	/**
	 * The refresh menu item asks for a new location fix and reloads the list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean correct = true;
		
        switch (item.getItemId()) 
        {
	        case R.id.tab_update:
	        	mHandler.post(requestLocalization);
	        	mHandler.post(updateData);
	        	break;		        
        default:
            correct = super.onOptionsItemSelected(item);
        }
        
        return correct;
    }     	
	
	/**
	 * Handles three kinds of result: create and detail results can request a reload, a Facebook
	 * authorization result stores the session and loads the tapped event, and a result from the
	 * side-menu screens can close this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	
		if (requestCode == CREATE_ACTIVITY || requestCode == INFO_ACTIVITY) 
		{
	         if(resultCode == RESULT_OK)
	         {	        	 	        	 
	        	 // A reload happens only when RESULT_OK comes with extras whose "update" boolean
	        	 // is true. A missing key reads as false.
	        	 if (returnedIntent!=null && returnedIntent.getExtras()!= null)
	        	 {
		        	 boolean update = returnedIntent.getExtras().getBoolean("update");
		        	 if (update)
		        	 {
		      	    	mHandler.post(requestLocalization);
		        		mHandler.post(updateData);		      	    			        		 
		        	 }
	        	 }	        	 
	         }   		        
		 }
		 else if (requestCode == 32665)
		 {
			 // Passes the authorization result to the Facebook object and stores the session and
			 // token. Setting registerFacebook first makes LoginDialogListener skip the same work.
			 if(resultCode == RESULT_OK)
	         {
				 registerFacebook = true;  
				 if (mFacebook == null)
					 mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
					 
				 mFacebook.authorizeCallback(requestCode, resultCode, returnedIntent);
					
				 SessionStore.save(mFacebook, getApplicationContext());
				 mFacebook.isSessionValid();

				 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                 SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                 prefsPrivateEditor.putString("facebookAccessToken", mFacebook.getAccessToken());
                 String permission = "";
                 // Permissions are joined with a trailing comma, so ["a", "b"] is stored as
                 // "a,b,".
                 for (String s : Mitmi.mPermissions){
                  	permission+=s+",";
                 }               
                 prefsPrivateEditor.putString("fbPermissions", permission);
                 prefsPrivateEditor.commit();                    
                    
                 SessionEvents.onLoginSuccess();                       
                 
                 if (facebookActivities!=null)
                 {
                	facebookActivities.cancel(true);
                 	facebookActivities = null;
                 } 
                 facebookActivities = new FacebookActivities();
             	 facebookActivities.execute(new String [] {});
             						 		 
				 // Returns right after starting FacebookActivities, which opens the detail screen
				 // when it finishes.
				 return;
	         }
		 }	 
		 else if (requestCode == 755) 
	     {
	         // Request code 755 is used by the side-menu navigation in handlerIntents. When that
	         // screen returns RESULT_OK, this one finishes too.
	         if(resultCode == RESULT_OK)
	        	 finish();	   
	     }	
	}
	
    /**
     * Closes an open sidebar. Otherwise it needs two presses within 4000 ms to exit: the first
     * shows a hint and records the time.
     */
    @Override
    public void onBackPressed() 
    {    	
    	if (mLayout != null && mLayout.isOpening())
        {      
            mLayout.closeSidebar(ev);
        }
        else
        {
	    	// With a first press at 10000 ms, a second at 12000 exits because 10000 is not below
	    	// 12000 - 4000. A second press at 15000 only shows the hint again.
	    	if (lastBackPressTime < System.currentTimeMillis() - 4000) 
		    {
		        toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
		        toast.show();
		        lastBackPressTime = System.currentTimeMillis();
		    } 
	    	else 
		    {
		        if (toast != null) 
		           toast.cancel();

	    		Intent intent = new Intent();
		         
		        Bundle bundle = new Bundle();
		        bundle.putBoolean("closeMain", true);
		         
		        intent.putExtras(bundle);
		         
		        // Inside a tab host the result goes to the parent, with "closeMain" set, and
		        // Tabs.appClosed is flagged before the normal back handling.
		        if(getParent() == null)
		            setResult(Activity.RESULT_OK, intent);
		        else
		            (getParent()).setResult(Activity.RESULT_OK, intent);
		         
		        Tabs.appClosed = true;
		        
		        super.onBackPressed();
		    }
        }
    }

    /**
     * Starts the Flurry and Google Analytics sessions for the visible period. onStop ends them.
     */
    @Override
    public void onStart() 
    {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");       
	    FlurryAgent.setUserId(userID);   
        EasyTracker.getInstance().activityStart(this);    
    }
    
    @Override
    public void onStop() 
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
       EasyTracker.getInstance().activityStop(this);
    }
    
	/**
	 * Receives the Facebook login dialog outcome. On success it stores the session, token and
	 * permissions, unless onActivityResult already did, and then starts FacebookActivities. Errors
	 * post the connection-problem toast.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener 
    {
       public void onComplete(Bundle values) 
       {    	
           if (!registerFacebook)
           {
	           SessionStore.save(mFacebook, getApplicationContext());
	           mFacebook.isSessionValid();
	                     
	           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	           SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
	           prefsPrivateEditor.putString("facebookAccessToken", mFacebook.getAccessToken());
	           String permission = "";
	           for (String s : Mitmi.mPermissions)
	           {
	        	  	permission+=s+",";
	           }
		       prefsPrivateEditor.putString("fbPermissions", permission);
		       prefsPrivateEditor.commit();
	                    
	           SessionEvents.onLoginSuccess();         
	                  
	           if (facebookActivities!=null)
	           {
	        	   facebookActivities.cancel(true);
	        	   facebookActivities = null;
	           }
	           facebookActivities = new FacebookActivities();
	           facebookActivities.execute(new String[] {});
           }
       }
       
       public void onFacebookError(FacebookError error) 
       {
    	   mHandler.post(connectionProblem);
           SessionEvents.onLoginError(error.getMessage());
       }
           
       public void onError(DialogError error) 
       {
    	   mHandler.post(connectionProblem);
           SessionEvents.onLoginError(error.getMessage());
       }
       
       public void onCancel() 
       {
           // Cancelling reports a login error but shows no toast.
           SessionEvents.onLoginError("Action Canceled");
       }
    }
    
    /**
     * Posts the logout-finished event back to the main thread, because the Facebook runner calls
     * onComplete from its own thread.
     */
    private class LogoutRequestListener extends BaseRequestListener 
    {
        public void onComplete(String response, final Object state) 
        {
        	mHandler.post(new Runnable()
        	{
        		public void run()        		
        		{
                     SessionEvents.onLogoutFinish();        			
        		}        		
        	});
        }
    } 	
	
	// Listeners
	
	private Handler handlerIntents = new Handler()
    {
       // Turns the "menuIntent" string from the side-menu clicks into a screen to open. It uses
       // request code 755, so onActivityResult can finish this screen when that one returns
       // RESULT_OK.
       @Override
	   public synchronized void handleMessage(Message msg2)
	   {			   	  	   
	   	   String test = msg2.getData().getString("menuIntent");
	   	   
	   	   if (test != null && test.equals("menuFriends"))
	   	   {
	   		   Intent intent = new Intent(getApplicationContext(), TabFriends.class);
			   // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target screen
			   // instead of stacking a new one.
			   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			   startActivityForResult (intent,755);					   
			   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);			   
	   	   }
	   	   else if (test != null && test.equals("menuFeed"))
	   	   {
	   		   Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
			   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			   startActivityForResult (intent,755);					   
			   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);			   
	   	   }
	   	   else if (test != null && test.equals("menuChats"))
	   	   {
	   		   Intent intent = new Intent(getApplicationContext(), ChatListActivity.class);
			   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			   startActivityForResult (intent,755);					   
			   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);			   
	   	   }	   	   
       }
    };
        
    /**
     * Each lateral menu click packs its target into a message. A delay of 0 still queues the
     * message instead of running it inline.
     */
    public void onClickLateralFeed (View v)
    {
    	Message msg2 = handlerIntents.obtainMessage();
        Bundle b2 = new Bundle();
        b2.putString("menuIntent", "menuFeed");
        msg2.setData(b2);
        handlerIntents.sendMessageDelayed(msg2, 0); 
    }
    
    public void onClickLateralFriends (View v)
    {
        Message msg2 = handlerIntents.obtainMessage();
        Bundle b2 = new Bundle();
        b2.putString("menuIntent", "menuFriends");
        msg2.setData(b2);
        handlerIntents.sendMessageDelayed(msg2, 0);       
    }    
    
    /**
     * Clicking the plans entry, which is this screen, only toggles the sidebar.
     */
    public void onClickLateralPlans (View v)
    {
    	if (mLayout != null)
        {      
            mLayout.toggleSidebar(ev);
        }
    }
    
    public void onClickLateralChats (View v)
    {
        Message msg2 = handlerIntents.obtainMessage();
        Bundle b2 = new Bundle();
        b2.putString("menuIntent", "menuChats");
        msg2.setData(b2);
        handlerIntents.sendMessageDelayed(msg2, 0);
    }
    
    /**
     * Toggles the sidebar and keeps the menu button pressed while the sidebar is opening.
     */
    public void onClickLateralMenu (View v)
    {
    	if (mLayout != null)
        {      
            mLayout.toggleSidebar(ev);
        }
    	
    	if (mLayout != null && mLayout.isOpening())
         	v.setPressed(true);
        else
        	v.setPressed(false);
    }
	
    @Override
    public void onSidebarOpened() 
    {
    }
    
    @Override
    public void onSidebarClosed() 
    {	
    }
    
    /**
     * Any touch on the content while the sidebar is open closes it.
     */
    @Override
    public boolean onContentTouchedWhenOpening() 
    {
    	if (mLayout != null)
    		mLayout.closeSidebar(ev);
    			
    	return false; // Do not cancel this event
    }
    
    @Override
	public void afterTextChanged(Editable s) 
    {	
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
	{
		
	}

	/**
	 * Sends each text change to the adapter's filter. Nothing happens before the first createView
	 * has built the adapter.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		if (adapter != null)
			adapter.getFilter().filter(s);	
	}
		
    /**
     * When the broadcast carries "update", it reloads the location and the list. It always shows
     * the red dot on tab indicator 4, and a failure to find that view is only logged.
     */
    private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if (intent.hasExtra("update"))
        	{
        		mHandler.post(requestLocalization);
        		mHandler.post(updateData);
        	}
        	try
        	{
		    	TabWidget tabs = Tabs.mTabHost.getTabWidget();
				View tabIndicator = tabs.getChildAt(4);
				ImageView imageViewRedBall = (ImageView) tabIndicator.findViewById(R.id.imageViewRedBall);
				imageViewRedBall.setVisibility(ImageView.VISIBLE);
        	}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}  
        			
        }
    };       
    
    /**
     * Walks the view tree depth-first and detaches every background drawable's callback.
     * rebindDrawables reverses this.
     */
    private void unbindDrawables(View view) 
	{
	    if (view.getBackground() != null)
	        view.getBackground().setCallback(null);	        
	    
	    if (view instanceof ViewGroup) 
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
	        	unbindDrawables(((ViewGroup) view).getChildAt(i));	
	    }
	}
    
    /**
     * Reattaches each background drawable to its own view, recursively, so the drawables can
     * invalidate their views again after onPause detached them.
     */
    private void rebindDrawables(View view) 
	{
	    if (view.getBackground() != null)
	        view.getBackground().setCallback(view);	        
	    
	    if (view instanceof ViewGroup) 
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
	        	rebindDrawables(((ViewGroup) view).getChildAt(i));	
	    }
	}
    
}
