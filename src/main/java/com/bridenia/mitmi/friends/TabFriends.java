/*
 * Shows the signed-in user's friends as a sectioned, searchable list, with friend suggestions
 * ahead of the friends, plus a sliding side menu that opens the app's other screens. onCreate
 * restores the user and the friend list from preferences. The first onResume then either draws
 * that cached list at once and fetches suggestions, or shows a large spinner and runs UpdateView,
 * which reloads the friends from the server, redraws through createViewUpdated and then starts
 * GetSuggestions. Typing in the search box filters the friends through FriendsAdapter's Filter,
 * and tapping a row opens a profile whose result comes back through onActivityResult. onPause
 * writes the user and the list back to preferences so the next onCreate can reuse them.
 */
package com.bridenia.mitmi.friends;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.FENBETRA.EventsData;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.bridenia.mitmi.auxClases.Chats;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatConversationActivity;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.bridenia.sectionlist.SectionListAdapterFriends;
import com.bridenia.sectionlist.SectionListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFriends extends ListActivity implements TextWatcher, AnimationLayout.Listener {
	private EditText searchFriend;
	private Button cancelSearchFriend;
	protected AnimationLayout mLayout;
	private ProgressBar progressBar, bigProgressBar;					
	private LocationManager location = null;	
	private EventsData ev;
	private Person personMe;
	private Button buttonAdd;
	private ImageView separator, separator2;
	/**
	 * mFriend holds the user's friends and is replaced wholesale by UpdateView. friendsSuggestions
	 * is rebuilt from scratch by every parseResults call. FriendsAdapter reads both fields
	 * directly whenever its own lists are reset.
	 */
	private ArrayList<Person> mFriend, friendsSuggestions;
	private SectionListView listView;
	private SectionListAdapterFriends sectionAdapter;
	private LayoutAnimationController controller;
	private Toast toast;
	private GetSuggestions getSuggestions;
	private UpdateView updateView;
	private StartChat startChat;
	private FriendsAdapter adapter;	
	/**
	 * linearPressed blocks a second profile launch until onResume clears it. isViewCreated makes
	 * the initial load run on the first onResume only. showAnimation is set only when that load
	 * had no cached friends, so only then does the list animate in.
	 */
	private boolean linearPressed, isViewCreated, showAnimation;
	private ImageButton buttonProfile, buttonAddFriends;
	private TextView textActivityTitle, textLateralMyPlans, textLateralNews, textLateralFriends, textLateralProfile, textLateralMitpoints, textLateralChats;
	private SlidingMenu menuDesplegable;
	/**
	 * friendChat is set by a row's context-menu listener and read later by StartChat, so it always
	 * names the last row whose context menu was opened.
	 */
	private String userMeID = "", friendChat;
	private Handler mHandler;
	/**
	 * Request code for the profile screen opened by tapping a row; onActivityResult uses it to
	 * handle removal of a suggestion, closing the app or a refresh.
	 */
	private int CLOSE_FRIEND=3;
	/**
	 * Time of the last back press that showed the exit toast; onBackPressed compares it with the
	 * clock to detect a second press within four seconds.
	 */
	private long		lastBackPressTime = 0;
	
	private final int PROFILE = 20;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_friends);
		
		// The user ID is read here and again in onResume, so a login change made while this screen
		// was paused is picked up before any request is built.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = prefs.getString("userID","");		
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
		
		linearPressed = false;
		mHandler = new Handler();
		
		isViewCreated = false;
		showAnimation = false;	

		searchFriend = (EditText)findViewById(R.id.editTextSearchFriends);
		// Every keystroke reaches onTextChanged, which runs the adapter's filter.
		searchFriend.addTextChangedListener(this);
		cancelSearchFriend = (Button)findViewById(R.id.buttonCancelSearchFriend);
		cancelSearchFriend.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	// Clearing the text fires the same watcher with an empty constraint;
            	// filterNumberOfChars then returns to zero and the suggestions come back into the
            	// list.
            	searchFriend.setText("");
            }
        });
		setAnimation();
		listView = (SectionListView) findViewById(android.R.id.list);
		listView.setFadingEdgeLength(0);
		separator = (ImageView)findViewById(R.id.imageViewTabSeparator);
		separator.setVisibility(View.VISIBLE);
		separator2 = (ImageView)findViewById(R.id.imageViewTabSeparator2);
		separator2.setVisibility(View.VISIBLE);
		
		// Login.mUserMe is static, so it can be null after the process was recreated; it is
		// restored from its serialized copy, or replaced with an empty Person so later reads of
		// personMe find an object.
		if(Login.mUserMe == null) {
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if(!serializedMUserMe.equals("")) {		
				Login.mUserMe =  (Person) SerializeObjects.stringToObject(serializedMUserMe);
			}else {
				Login.mUserMe = new Person();
			}
		}
		
		// The friend list is always reloaded from the copy written by onPause; with no copy it
		// starts empty, which later makes onResume take the UpdateView path.
		String serializedMFriend = prefs.getString("Login.mFriend", "");
		if(!serializedMFriend.equals("")) {
			mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);	
		}else {
			mFriend = new ArrayList<Person>();
		}
		
		personMe = Login.mUserMe;
			
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
        mLayout.setListener(this);        
		// The sliding menu is attached with SLIDING_CONTENT so the content view slides away. Its
		// item clicks arrive in the onClickLateral methods below.
		menuDesplegable = new SlidingMenu(this);
		menuDesplegable.setMode(SlidingMenu.LEFT);
		menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);        
		menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
		menuDesplegable.setShadowDrawable(R.drawable.shadow);
		menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuDesplegable.setFadeDegree(0.35f);
		menuDesplegable.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menuDesplegable.setMenu(R.layout.menu_lateral_opciones);					
        // ev is read in onResume to count chat and event rows for the side-menu badges, and it is
        // passed to every sidebar close or toggle.
        ev = new EventsData(this);
	}
	/**
	 * Fills friendsSuggestions from a JSON array of people; each missing field falls back to an
	 * empty string, 0 or false. A null result leaves an empty list. A parse error part way through
	 * is only logged, keeping the entries added before it.
	 */
	private void parseResults(String result){
        try {
        	friendsSuggestions = new ArrayList<Person>();
        	if (result!=null){
        		JSONArray arrayResult = new JSONArray(result);
        		String id = "",name="",email="",picture="",pictureBig="",hometown="";
        		boolean request=false;
        		double birthday = 0;
        		for(int i = 0;i<arrayResult.length();i++) {
        			// The defaults are reset on every pass so a field absent from one entry does
        			// not inherit the previous entry's value.
        			id = "";name="";email="";picture="";pictureBig="";hometown="";
    				request=false;
    				birthday = 0;
    				JSONObject objectFriend = arrayResult.getJSONObject(i);
    				Person friend = new Person();
    				
    	    		if (objectFriend.has("id"))
    	    			id = objectFriend.getString("id");
    	    		friend.setUserID(id);
    	    		
    	    		if (objectFriend.has("name"))
    	    			name = objectFriend.getString("name");
    	    		friend.setName(name);
    	    		
    	    		if (objectFriend.has("email"))
    	    			email = objectFriend.getString("email");
    	    		friend.setEmail(email);
    	    		
    	    		if (objectFriend.has("picture"))
    	    			picture = objectFriend.getString("picture");
    	    		friend.setPicture(picture);
    	    			    	    		
    	    		if (objectFriend.has("pictureBig"))
    	    			pictureBig = objectFriend.getString("pictureBig");
    	    		friend.setPictureBig(pictureBig);
    	    		
    	    		if (objectFriend.has("birthday"))
    	    			birthday = objectFriend.getDouble("birthday");
    	    		friend.setBirthday(birthday);
    	    		
    	    		if (objectFriend.has("hometown"))
    	    			hometown = objectFriend.getString("hometown");
    	    		
    	    		if(objectFriend.has("request"))
    	    			request = objectFriend.getBoolean("request");
    	    		
    	    		friend.setRequest(request);
    	    		
    	    		friend.setHometown(hometown);
    				    	    		
    	    		// The friend flag copies the request flag, so a suggestion with request true
    	    		// counts as a friend. The row click then does not pass deleteFriendSelected
    	    		// for it.
    	    		friend.setFriend(request);
    	    		
    	    		// List position 3 marks a suggestion that has a request and 2 one that does
    	    		// not; the section adapter receives these Person objects.
    	    		if(request)
    	    			friend.setListPosition(3);
    	    		else
    	    			friend.setListPosition(2);
    	    		
    	    		friend.setSuggestion(true);
    	    		
    	    		friendsSuggestions.add(friend);    	    			
    			}
        	}
        }catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * Builds the row entrance animation: a 50 ms fade-in combined with a 100 ms slide down from
	 * one row height above. Each row starts half a row's duration after the one before it.
	 * createViewUpdated applies it only when showAnimation is set.
	 */
	private void setAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		controller = new LayoutAnimationController(set, 0.5f);
	}	
	
    /**
     * Checks for a last known fix from the best low-power provider the user has allowed. When no
     * provider is enabled, location is switched off in Prefs or no fix exists, it hides the
     * progress bars through toastLocalization.
     */
    private void requestLastLocalization(){
		Criteria criteria = new Criteria();		        
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		location = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String best = location.getBestProvider(criteria, true);
		if(best != null && Prefs.get(getApplicationContext()).getBoolean("enableLocation", true)) {
			Location loc = location.getLastKnownLocation(best);      
			if(loc != null) {         
				loc.getLatitude();
				loc.getLongitude();
			}else {
				mHandler.post(toastLocalization);
			}
		}else {
			mHandler.post(toastLocalization);
		}	        	    	    
    }
    /**
     * Posted once from the first onResume: it registers trackListener for continuous updates (zero
     * interval and distance) on the best enabled low-power provider. If none exists or the user
     * turned location off, it only hides the progress bars.
     */
    private Runnable requestLocalization = new Runnable() {
		public void run() {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			location = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String best = location.getBestProvider(criteria, true);
			if(best != null && Prefs.get(getApplicationContext()).getBoolean("enableLocation", true)) {
				location.requestLocationUpdates(best, 0L, 0f, trackListener);
			}else {
				mHandler.post(toastLocalization);
			}
		}
	};
    /**
     * Despite the name, this only hides both progress bars; null checks are needed because
     * bigProgressBar is looked up only in onResume.
     */
    private Runnable toastLocalization = new Runnable() {
		public void run() {		
			if(progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			if(bigProgressBar != null)
				bigProgressBar.setVisibility(View.INVISIBLE);
		}
	};
	// Stores the received position and stops listening after the first fix
	private LocationListener trackListener = new LocationListener() {
		public void onLocationChanged(Location locationChanged) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			double lat = locationChanged.getLatitude();
			double lon = locationChanged.getLongitude();
			editor.putFloat("lat", (float) lat);
			editor.putFloat("lon", (float) lon);
			// The timestamp is stored with putFloat, so it is read back as a float under the key
			// lastTime.
			editor.putFloat("lastTime", System.currentTimeMillis());
			editor.commit();
			// Removing the listener after the first callback turns the continuous request into a
			// single fix; onDestroy removes it again in case no fix ever arrived.
			if(location != null)
				location.removeUpdates(this);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
	};
	/**
	 * Runs on the first onResume when cached friends exist. It shows the list at once from
	 * mFriend, sorted by Person.sortNearbyCategory. friendsSuggestions is usually still null at
	 * this point, so suggestions appear only when GetSuggestions rebuilds the adapters.
	 */
	private Runnable createInitialView = new Runnable() {
		public void run() {		
			setAnimation();
			adapter = new FriendsAdapter(getApplicationContext(),mFriend,null);
			sectionAdapter = new SectionListAdapterFriends(
					TabFriends.this.getLayoutInflater(), 
					adapter,mFriend,friendsSuggestions,getApplicationContext());
        	if(progressBar == null)
        		progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
        	// The small bar is left visible here; GetSuggestions hides it in onPostExecute.
        	progressBar.setVisibility(View.VISIBLE);
        	
        	Person.sortNearbyCategory(mFriend);
        	
        	if(listView == null)
				listView = (SectionListView) findViewById(android.R.id.list); 
			listView.setAdapter(sectionAdapter);
			listView.setVisibility(View.VISIBLE);
		}
	};
	private Runnable visibleBigProgressBar = new Runnable() {
		public void run() {	
			if(bigProgressBar == null)
        		bigProgressBar = (ProgressBar)findViewById(R.id.tabFriendsBigProgressBar);
        	bigProgressBar.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Posted by UpdateView after a successful reload: it hides the big spinner and rebuilds both
	 * adapters from the new mFriend with no suggestions. The GetSuggestions run that UpdateView
	 * starts next adds them back.
	 */
	private Runnable createViewUpdated = new Runnable() {
		public void run() {	
			if(progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);			
        	// bigProgressBar is not looked up here; it relies on onResume having assigned it
        	// before any UpdateView could finish.
        	bigProgressBar.setVisibility(View.INVISIBLE);
        	Person.sortNearbyCategory(mFriend);
        	adapter = new FriendsAdapter(getApplicationContext(),mFriend,null);
			sectionAdapter = new SectionListAdapterFriends(
					TabFriends.this.getLayoutInflater(), 
					adapter,mFriend,null,getApplicationContext());        	
        	if(listView == null)
				listView = (SectionListView) findViewById(android.R.id.list); 	        	
        	adapter.notifyDataSetChanged();
        	sectionAdapter.notifyDataSetChanged();
			listView.setAdapter(sectionAdapter);
			
			if(showAnimation)
				listView.setLayoutAnimation(controller);              
		}
	};
	/**
	 * Parses four decimal strings and returns the distance in metres from
	 * Location.distanceBetween. It returns -1 when any string is null or not a number, because the
	 * exception is caught and resultado keeps its initial value.
	 */
	public static double getDistance(String sLatitudeOrigin,String sLongitudeOrigin, String sLatitudeDestination, String sLongitudeDestination) {
    	double resultado = -1;
    	try {
    		double nLatitudeOrigin = Double.parseDouble(sLatitudeOrigin);
        	double nLongitudeOrigin = Double.parseDouble(sLongitudeOrigin);    		
        	double nLatitudeDestination = Double.parseDouble(sLatitudeDestination);
        	double nLongitudeDestination = Double.parseDouble(sLongitudeDestination);
        	float[] dist = new float[3];        	
        	// The destination is passed as the start point; distance is the same either way, and
        	// only dist[0] is used, not the bearings.
        	Location.distanceBetween(nLatitudeDestination, nLongitudeDestination, nLatitudeOrigin, nLongitudeOrigin, dist);
        	resultado = dist[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
        return resultado;
    }
	/**
	 * Case-insensitive substring match on each friend's name, skipping friends with a null name
	 * and any user ID already added. An empty name matches every named friend. For example, "an"
	 * keeps "Ana" and "Juan".
	 */
	private ArrayList<Person> getFilteredResults( String name) {
        ArrayList<Person> filteredResults = new ArrayList<Person>();
        String lowerName = name.toLowerCase();
       
        if(mFriend != null){
        	Iterator<Person> itr= mFriend.iterator();
            while(itr.hasNext()) {
	            Person friendName = (Person) itr.next();
	            String nameOfFriend = friendName.getName();
	            if ((nameOfFriend != null) && (nameOfFriend.toLowerCase().contains(lowerName))) {            
	            	// A linear search of the results built so far, so duplicates in mFriend with
	            	// the same user ID appear once.
	            	if(Person.findPersonByid(filteredResults, friendName.getUserID()) == null)
	            		filteredResults.add(friendName);
	            }
        	} 
        }
        return filteredResults;
    }
	
	/**
	 * Every context-menu item starts a chat with friendChat, the row set when the menu was built;
	 * an earlier StartChat still running is cancelled first.
	 */
	public boolean onContextItemSelected(MenuItem item) {		
		if(startChat != null){
			startChat.cancel(true);
			startChat = null;
		}
		startChat = new StartChat();
		startChat.execute();
		return true;
	}
	
	/**
	 * Asks the server to open a chat between friendChat and the current user. It parses the reply
	 * with parserChats and, if that yields a chat, opens the conversation screen.
	 */
	private class StartChat extends AsyncTask<String, Void, Chats> {
		@Override
 		protected void onPreExecute(){
			if (progressBar != null)     		
	    		progressBar.setVisibility(View.VISIBLE);
				
    		super.onPreExecute();
    	}
		@Override
        protected Chats doInBackground(String... params) {
			Chats chats = null;
			try {	        	
				String url = "https://api.friendsapp.example/AppServer/api/chat/start?receiver_id=" + friendChat + "&sender_id=" + userMeID;
				// Any network or parse failure is logged and leaves chats null, so onPostExecute
				// only hides the progress bar.
				String result = Connection.getURLContent(url, Prefs.get(getApplicationContext()));
				        	
	        	chats = parserChats(result);
			} catch (Exception e) {
				e.printStackTrace();				
			}
            return chats;
		}
		@Override
		protected void onPostExecute(Chats result) {
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
			
			if (result != null){
	    		// Set before launching so the chat list reloads when the user goes back to it.
	    		ChatListActivity.refreshList = true;
	    		Intent intent = new Intent(getApplicationContext(), ChatConversationActivity.class);
				intent.putExtra("fromProfile", true);
				intent.putExtra("chat", result);
				
	            startActivityForResult(intent, 1);
        	}
			super.onPostExecute(result);
		}
	}
		
	/**
	 * Fetches another user's profile and appends each entry of its friends array, with only id,
	 * name and picture, to that user's getFriendOfFriends list inside mFriend. It then sorts that
	 * list alphabetically. Any failure posts connectionProblem to the UI thread.
	 */
	private void getFriendsOfFriends(String userid){
		Person amigo2;
		try{			
			String urlUser = "https://api.friendsapp.example/AppServer/api/user/info?user_id="+ userid;
			String dataFromFriend = Connection.getURLContent(urlUser, Prefs.get(getApplicationContext()));
			
			JSONObject objectDataFriend = new JSONObject(dataFromFriend);
			if (objectDataFriend.has("friends")){
				JSONArray arrayFriendsOfFriend = objectDataFriend.getJSONArray("friends");
				
				for(int i = 0;i<arrayFriendsOfFriend.length();i++) {
					amigo2 = new Person();
					JSONObject objectFriendsOfFriend = arrayFriendsOfFriend.getJSONObject(i);						
					if(objectFriendsOfFriend.has("id")){
						String idFriendOfFriend = objectFriendsOfFriend.getString("id");
						amigo2.setUserID(idFriendOfFriend);
					}
					if(objectFriendsOfFriend.has("name")){
						String nameFriendOfFriend = objectFriendsOfFriend.getString("name");
						amigo2.setName(nameFriendOfFriend);
					}
					if (objectFriendsOfFriend.has("picture")){
						String pictureFriendOfFriend = objectFriendsOfFriend.getString("picture");
						amigo2.setPicture(pictureFriendOfFriend);							
					}
																		
					Person.findPersonByid(mFriend, userid).getFriendOfFriends().add(amigo2);					
				}
			}
			Person.sortArrayListAlphabetic(Person.findPersonByid(mFriend, userid).getFriendOfFriends());			
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(connectionProblem);
		}
	}
	
	/**
	 * Shown when a reload fails. It assumes both progress bars have already been assigned, which
	 * onResume does before any request starts.
	 */
	private Runnable connectionProblem = new Runnable() {		
		public void run() {			
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();  
			progressBar.setVisibility(View.INVISIBLE);
			bigProgressBar.setVisibility(View.INVISIBLE);
		}
	};	
	
	/**
	 * Keeps one fractional digit despite the name, because the pattern is "#.#". For example,
	 * 3.14159 formats as "3.1" and parses to 3.1. Commas are replaced so locales that write "3,1"
	 * still parse; a parse failure returns 0.
	 */
	public static double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.#");
    	String format = twoDForm.format(d).replaceAll(",", ".");
    	double number = 0;
    	try{
    		number = Double.parseDouble(format);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	return number;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tab_update, menu);		
		return true;
	}
	
	/**
     * Handle result from previously started activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Results without extras are ignored here, so returning from a child with no data changes
        // nothing on this screen.
        if(data != null && data.getExtras() != null) {
        	if(requestCode == CLOSE_FRIEND) {
        		boolean closeMain = data.getExtras().getBoolean("closeMain");
        		boolean update = data.getExtras().getBoolean("update");
        		boolean deleteFriendSelected = data.getBooleanExtra("deleteFriendSelected", false);
        		// A suggestion was removed from the profile screen: it is taken out of
        		// friendsSuggestions and both adapters are rebuilt so the row disappears without a
        		// reload.
        		if (deleteFriendSelected && friendsSuggestions!=null){
        			String userID = data.getStringExtra("userID");
        			Person amigo = Person.findPersonByid(friendsSuggestions, userID);
					friendsSuggestions.remove(amigo);					
					adapter = new FriendsAdapter(getApplicationContext(), mFriend,friendsSuggestions);
					sectionAdapter = new SectionListAdapterFriends(
							TabFriends.this.getLayoutInflater(), 
							adapter,mFriend,friendsSuggestions,getApplicationContext());
					
			    	if (listView==null)
						listView = (SectionListView) findViewById(android.R.id.list);
					adapter.notifyDataSetChanged();
					sectionAdapter.notifyDataSetChanged();
					
					listView.setAdapter(sectionAdapter);
        		}else if(closeMain) {
        			Intent intent = new Intent();
    				Bundle bundle = new Bundle();
    				bundle.putBoolean("closeMain", true);
    				intent.putExtras(bundle);
    				if(getParent() == null) {
    					setResult(RESULT_OK, intent);
    				}else {
    					getParent().setResult(RESULT_OK, intent);
    				}
    				finish();
        		}else if(update) {
    				if(updateView != null){				
    					updateView.cancel(true);
    					updateView = null;
    				}
    				updateView = new UpdateView();
    				updateView.execute();
    			}else {
    				finish();
    			}	
        	}else if(requestCode == PROFILE) {
     		   	boolean closeMain = data.getExtras().getBoolean("closeMain");
     		   	if(closeMain)
     		   		finish();
     	   }else if(requestCode == 755 && resultCode == RESULT_OK) {
    		   Log.d("Mitmi", "CLOSE_APP: " + getClass().toString());
																			
    		   Intent intent = new Intent();
   				Bundle bundle = new Bundle();
   				bundle.putBoolean("closeMain", true);
   				intent.putExtras(bundle);
   				if(getParent() == null) {
   					setResult(RESULT_OK, intent);
   				}else {
   					getParent().setResult(RESULT_OK, intent);
   				}
   				finish();
    	   }  
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The refresh menu item reloads friends through UpdateView, which then also refetches
		// suggestions.
		case R.id.tab_update:
			if(updateView != null){				
				updateView.cancel(true);
				updateView = null;
			}
			updateView = new UpdateView();
			updateView.execute();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Downloads friend suggestions for the current user, sending the stored latitude and longitude
	 * (0.0 when never stored). It parses them into friendsSuggestions on the background thread
	 * and, on success, rebuilds the adapters with friends and suggestions together.
	 */
	private class GetSuggestions extends AsyncTask<String, Void, String> {
    	@Override
 		protected void onPreExecute(){   
    		if (progressBar != null)     		
        		progressBar.setVisibility(View.VISIBLE);
    		super.onPreExecute();
    	}
    	@Override
        protected String doInBackground(String... params) {      		  		 	        			
        	String result=null;
        	
        	SharedPreferences prefs = Prefs.get(getApplicationContext());
        	// location_only_name holds the latitude and location_only_date the longitude.
        	float location_only_name = prefs.getFloat("lat", (float) 0.0);
        	float location_only_date = prefs.getFloat("lon", (float) 0.0);	        	

        	String URL = "https://api.friendsapp.example/AppServer/api/user/"+userMeID+"/friends_suggestions?lat="+location_only_name+"&lon="+location_only_date+"&origin=FRIENDS_LIST";
        	
			try	 {
		        result = Connection.getURLContent(URL, prefs);
		        
		        // Parsing runs here, off the UI thread, so friendsSuggestions is replaced before
		        // onPostExecute builds the adapters from it.
		        parseResults(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
            return result;
        }
			
    	@Override
        protected void onPostExecute(String result) {
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
    		// A null result means the request failed; the list then keeps whatever adapter it had.
    		if (result!= null) {
    			adapter = new FriendsAdapter(getApplicationContext(),mFriend,friendsSuggestions);
    			sectionAdapter = new SectionListAdapterFriends(
    					TabFriends.this.getLayoutInflater(), 
    					adapter,mFriend,friendsSuggestions,getApplicationContext());
    			
    	    	if (listView==null)
    				listView = (SectionListView) findViewById(android.R.id.list);
    	    	
    	    	adapter.notifyDataSetChanged();
    	    	sectionAdapter.notifyDataSetChanged();
    	    	
    	    	listView.setAdapter(sectionAdapter);    	    	
		    }
    		
    		super.onPostExecute(result);
    	}
	}
	
	/**
	 * Reloads the current user's profile, letting Login.fillUser put the friends into newFriends.
	 * It then swaps them into mFriend, redraws, and always chains a new GetSuggestions run, even
	 * after a failure.
	 */
	private class UpdateView extends AsyncTask<String, Void, String> {
		private ArrayList<Person> newFriends;
		protected void onPreExecute(){
			if(progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
        protected String doInBackground(String... params) {  
			String result = null;
			try {
				String urlUser = "https://api.friendsapp.example/AppServer/api/user/info?user_id="+ userMeID;
        		result = Connection.getURLContent(urlUser, Prefs.get(getApplicationContext()));
        		// newFriends is created only after the download returns, so a network failure
        		// leaves it null and onPostExecute keeps the old mFriend.
        		newFriends = new ArrayList<Person>();
        		
        		Login.fillUser(result,newFriends,getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();				
			}
            return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (newFriends != null)
				mFriend = newFriends;
			if (result!= null){
				// Redrawing is posted to mHandler instead of being done inline, so it runs after
				// this callback returns.
				mHandler.post(createViewUpdated);
			}else
			{
				mHandler.post(connectionProblem);
			}
			if (getSuggestions != null){
				getSuggestions.cancel(true);
				getSuggestions = null;
			}
			getSuggestions = new GetSuggestions();
        	getSuggestions.execute();
			super.onPostExecute(result);
		}
		
	}
			
	/**
	 * Persists the user and the friend list as serialized strings under the keys onCreate and
	 * onResume read back. An empty friend list is not written, so an older non-empty copy stays in
	 * preferences.
	 */
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
		SharedPreferences.Editor editor = prefs.edit();
		
		if(Login.mUserMe != null) {
			String serializedMUserMe = SerializeObjects.objectToString(Login.mUserMe);		
			editor.putString("Login.mUserMe", serializedMUserMe);
			editor.commit();
		}
		
		if(mFriend != null && mFriend.size() > 0) {
			String serializedMFriend = SerializeObjects.objectToString(mFriend);
			editor.putString("Login.mFriend", serializedMFriend);
			editor.commit();
		}
	    super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open sidebar. Otherwise the first press shows a toast and only a
		// second press within 4 seconds exits. For example, with the toast at time t, a press at
		// t+2000 exits because t is not less than t-2000, but a press at t+5000 shows the toast
		// again.
		if(mLayout != null && mLayout.isOpening()) {
			mLayout.closeSidebar(ev);
		}else if (lastBackPressTime < System.currentTimeMillis() - 4000) {
	        toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
	        toast.show();
	        lastBackPressTime = System.currentTimeMillis();
	    } else {
	        if (toast != null)
	           toast.cancel();
	        Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("closeMain", true);
			intent.putExtras(bundle);
			if(getParent() == null) {
				setResult(RESULT_OK, intent);
			}else {
				getParent().setResult(RESULT_OK, intent);
			}
			// The static flag is set before the activity finishes so other screens can see the app
			// is being closed.
			Tabs.appClosed = true;
	       super.onBackPressed();	    
	    }
	}
	
	/**
	 * Backs the list rows for both suggestions and friends: positions from 0 to the number of
	 * suggestions minus 1 are suggestions and the rest are friends. While a search is active
	 * (filterNumberOfChars is not 0), suggestions are left out and positions map straight to the
	 * filtered friends.
	 */
	public class FriendsAdapter extends BaseAdapter implements Filterable  {

    	private LayoutInflater mLayoutInflater;	
		private ImageLoader imageLoader;
		/**
		 * filter is true only between a publishResults call and the notifyDataSetChanged it
		 * triggers, so that one refresh keeps the filtered list instead of resetting to mFriend.
		 */
		private boolean filter = false;
		private int filterNumberOfChars;
		/**
		 * arrayAmigos is the list the current position belongs to. getView and its click and
		 * context-menu listeners each set it again before use, because the listeners run later,
		 * after other rows have changed it.
		 */
		private ArrayList<Person> arrayPerson, arraySuggestions, arrayAmigos; 
		
		public FriendsAdapter(Context context,ArrayList<Person> arrayPerson,ArrayList<Person> arraySuggestions){			
			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
			this.arrayPerson = arrayPerson;
			this.arraySuggestions = arraySuggestions;
		}
		
		private class ViewHolder {                        	
        	private TextView textName;
        	private ImageView imageFriend;
        	private LinearLayout linearLayout;	        	
        	private LinearLayout textSubName;
        }
		
		@Override
        public void notifyDataSetChanged() {
			// Any refresh not caused by the filter points the adapter back at the activity's
			// current lists, which picks up a new mFriend after UpdateView.
			if (!filter) {				
				this.arrayPerson = mFriend;
				this.arraySuggestions = friendsSuggestions;
			}
			filter = false;
			super.notifyDataSetChanged();
		}		
		
		@Override
		public int getCount() {
			if (arrayPerson==null)
				arrayPerson = mFriend;
						
			if (arraySuggestions==null)
				arraySuggestions = friendsSuggestions;
			
			int nSizePerson = 0;
			if (arrayPerson!=null)
				nSizePerson += arrayPerson.size();
			
			if (arraySuggestions!=null && filterNumberOfChars==0)
				nSizePerson += arraySuggestions.size();
			
			return nSizePerson;
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}		
		@Override
		public Filter getFilter() {			
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,FilterResults results) {
					// The constraint length decides whether suggestions are shown: any typed text
					// hides them and an empty string restores them.
					if (constraint!=null)
						filterNumberOfChars = constraint.length();
					arrayPerson = (ArrayList<Person>) results.values;
					FriendsAdapter.this.filter = true;
					notifyDataSetChanged();
				}				 
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results;
					// Runs on the Filter's worker thread and reads mFriend there; the results
					// reach the adapter only through publishResults on the UI thread.
					ArrayList<Person> filteredResults = getFilteredResults(constraint.toString());	 					        					  
		            results = new FilterResults();
		            results.values = filteredResults;					 		        					 
		            return results;
				}
			};
			return filter;
		}
		
		/**
		 * Exposes the search state, so code holding the adapter can tell filtered from unfiltered
		 * rows.
		 */
		public int getFilterNumberOfChars(){
			return filterNumberOfChars;
		}
				
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {		
			ViewHolder holder;
			int position = pos;
			
			// Maps the list position to a list and index. Example: with 3 suggestions and no
			// search, pos 4 selects arrayPerson and position becomes 1, the second friend.
			if (arraySuggestions!=null && pos<arraySuggestions.size() && filterNumberOfChars==0)
				arrayAmigos = arraySuggestions;
			else{
				arrayAmigos = arrayPerson;
				if (arraySuggestions!=null && filterNumberOfChars==0) position-=arraySuggestions.size();
			}
			
			if (convertView == null) {				
				convertView = mLayoutInflater.inflate(R.layout.new_item, parent, false);
				convertView.setFocusable(true); 
				convertView.setFocusableInTouchMode(true);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
				holder.textSubName = (LinearLayout)convertView.findViewById(R.id.textViewSubName);
				holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutChannels);     
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);
				convertView.setTag(holder);
				
			}else {				
				holder = (ViewHolder) convertView.getTag();
			}			
			
			// A new listener is set on every bind, so recycled rows always open the person at
			// their current position.
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					// The progress bar is shown on every tap, even when the guard below skips the
					// launch; onResume hides it again.
					progressBar.setVisibility(View.VISIBLE);
					int posRef = pos;
					if (arraySuggestions!=null && posRef<arraySuggestions.size() && filterNumberOfChars==0)
						arrayAmigos = arraySuggestions;
					else{
						arrayAmigos = arrayPerson;
						if (arraySuggestions!=null && filterNumberOfChars==0) posRef-=arraySuggestions.size();
					}
					// linearPressed stops a quick double tap from opening two profiles; it is
					// reset in onResume when this screen returns.
					if (!linearPressed && posRef<arrayAmigos.size() && arrayAmigos.get(posRef).getUserID() != null) {			
												
						linearPressed = true;
		        		String userID = arrayAmigos.get(posRef).getUserID();
		        			
						Intent intent = new Intent(getApplicationContext(),NewFriendsActivity.class);							
						if (userID.equals(userMeID)) {
							intent.putExtra("me", true);																	
						}else {
							intent.putExtra("me", false);
						}
						
						// Only suggestions not marked as friends are flagged for removal, which
						// onActivityResult handles under CLOSE_FRIEND.
						if(arrayAmigos.get(posRef).isSuggestion() && !arrayAmigos.get(posRef).isFriend())
							intent.putExtra("deleteFriendSelected", true);
						
						Bundle bundle = new Bundle();
		        		bundle.putSerializable("friend", (Serializable) arrayAmigos.get(posRef));	        		
		        		intent.putExtra("friend", bundle);
		        		
						startActivityForResult(intent, CLOSE_FRIEND);
					}					
				}					
			});

			// The range checks leave a recycled row showing its old contents instead of throwing
			// when the lists changed size since getCount was read.
			if (arrayAmigos.size()>0 && 
				  position>=0 &&
				  position<arrayAmigos.size() && 
				  arrayAmigos.get(position) != null &&
				  arrayAmigos.get(position).getName() != null) {			
				 	holder.textName.setText(arrayAmigos.get(position).getName());	
				 						 	
				 	holder.textSubName.setVisibility(View.GONE);
				 										
					imageLoader.DisplayImage(arrayAmigos.get(position).getPicture(), TabFriends.this, holder.imageFriend);						
			}
			
			// Opening the context menu records the row's user ID in friendChat;
			// onContextItemSelected then starts a chat with that person.
			holder.linearLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
					int posRef = pos;
					if (arraySuggestions!=null && posRef<arraySuggestions.size() && filterNumberOfChars==0)
						arrayAmigos = arraySuggestions;
					else{
						arrayAmigos = arrayPerson;
						if (arraySuggestions!=null && filterNumberOfChars==0) posRef-=arraySuggestions.size();
					}
					   friendChat = arrayAmigos.get(posRef).getUserID();
					   getMenuInflater().inflate(R.menu.new_chat_menu, menu);
				}
			});
			
			return convertView;
		}
    }
	
	@Override
	protected void onResume() {
		// An open sidebar is closed whenever the screen comes back to the front.
		if(mLayout != null && mLayout.isOpening())
			mLayout.closeSidebar(ev);
		
		if(textLateralMyPlans == null)
			textLateralMyPlans = (TextView)findViewById(R.id.lateralMyPlans);	        
		
		if(textLateralNews == null)
			textLateralNews = (TextView)findViewById(R.id.lateralNews);
		
        if(textLateralFriends == null)
			textLateralFriends = (TextView)findViewById(R.id.lateralFriends);
        
        if(textLateralProfile == null)
			textLateralProfile = (TextView)findViewById(R.id.lateralMyProfile);        
        
        if(textLateralMitpoints == null)
        	textLateralMitpoints = (TextView)findViewById(R.id.lateralMitpoints);
        
        if(textLateralChats == null)
        	textLateralChats = (TextView)findViewById(R.id.lateralChats);
        
        if(textActivityTitle == null)
        	textActivityTitle = (TextView)findViewById(R.id.textActivityTitle);
		textActivityTitle.setText(R.string.tabFriends);
		
		linearPressed = false;
		if(separator == null)
			separator = (ImageView)findViewById(R.id.imageViewTabSeparator);
		separator.setVisibility(View.VISIBLE);
		if(separator2 == null)
			separator2 = (ImageView)findViewById(R.id.imageViewTabSeparator2);
		separator2.setVisibility(View.VISIBLE);	
		
		if(listView == null)
			listView = (SectionListView) findViewById(android.R.id.list);
		
		// Clearing the search on every resume runs the filter with an empty string, so the full
		// list with suggestions is shown again.
		if (searchFriend!=null)
			searchFriend.setText("");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	userMeID = prefs.getString("userID","");
    	
  		if(progressBar == null)
  			progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
  		
  		if(bigProgressBar == null)
  			bigProgressBar = (ProgressBar)findViewById(R.id.tabFriendsBigProgressBar);
  		
  		progressBar.setVisibility(View.INVISIBLE);
  		bigProgressBar.setVisibility(View.INVISIBLE);
  		
  		if(buttonAdd == null)
  			buttonAdd = (Button)findViewById(R.id.buttonAdd);
  		buttonAdd.setVisibility(View.GONE);
		
        if(buttonAddFriends == null)
        	buttonAddFriends = (ImageButton)findViewById(R.id.buttonProfileTabFriend);
        buttonAddFriends.setImageResource(R.drawable.mitmi_user_add_white_small);       
        buttonAddFriends.setVisibility(View.VISIBLE);
        // The listener is set again on each resume, replacing the previous one, and opens the
        // add-friends screen and logs an analytics event.
        buttonAddFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(getApplicationContext(), AddFriends.class);
				startActivity(intent);
				try{
					FlurryAgent.logEvent("Pesta\u2013a amigos: a\u2013adir amigos");
				}catch(Exception e){
					e.printStackTrace();
				}	
			}
		});
		
		if(buttonProfile == null)
			buttonProfile = (ImageButton)findViewById(R.id.buttonProfile2);
		buttonProfile.setVisibility(View.GONE);
  		
		// Same restore as in onCreate, in case the static user was cleared while this screen was
		// in the background.
		if(Login.mUserMe == null) {
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if(!serializedMUserMe.equals("")) {		
				Login.mUserMe =  (Person) SerializeObjects.stringToObject(serializedMUserMe);
			}else {
				Login.mUserMe = new Person();
			}
		}
		
		if(mFriend == null) {
			String serializedMFriend = prefs.getString("Login.mFriend", "");
			if(!serializedMFriend.equals("")) {
				mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);	
			}else {
				mFriend = new ArrayList<Person>();
			}
		}
		
		if(personMe == null)
			personMe = Login.mUserMe;
		
		if(mHandler == null)
			mHandler = new Handler();
					
		// The first load runs once per activity instance. Cached friends plus a known user ID are
		// drawn at once while suggestions download; otherwise the big spinner shows and UpdateView
		// fetches everything before drawing with the entrance animation.
		if(!isViewCreated) {
			mHandler.post(requestLocalization);
			if(mFriend != null && mFriend.size() > 0 && 
		   	   personMe != null &&
		   	   personMe.getUserID() != null &&
		   	   !personMe.getUserID().equals("")) {
				mHandler.post(createInitialView);				
				if (getSuggestions != null){
					getSuggestions.cancel(true);
					getSuggestions = null;
				}
				getSuggestions = new GetSuggestions();
	        	getSuggestions.execute();
			}else {
				showAnimation = true;
				mHandler.post(visibleBigProgressBar);
				if(updateView != null){				
					updateView.cancel(true);
					updateView = null;
				}
				updateView = new UpdateView();
				updateView.execute();				
			}
		}
		
		// Later resumes only refresh the existing adapters, which resets them to the current
		// mFriend and friendsSuggestions.
		if (adapter!=null)
			adapter.notifyDataSetChanged();
		if (sectionAdapter!=null)
			sectionAdapter.notifyDataSetChanged();
		
		isViewCreated = true;				
		// Row counts from the local event store drive the side-menu badges: a non-zero count is
		// added in parentheses and the label turns orange.
		int numeroChats = ev.getTotalTabla(EventsData.nombreTabla_Chat);		
		int numeroEventos = ev.getTotalTabla(EventsData.nombreTabla_Eventos);		
		
		if(numeroChats > 0) {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity)+"("+numeroChats+")");
			textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} else {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}       
		
		// The news label is changed only when the count is positive, so it keeps whatever text the
		// layout gave it otherwise.
		if(numeroEventos > 0) {
			textLateralNews.setText(getResources().getText(R.string.textLateralButtonFeed)+"("+numeroEventos+")");
			textLateralNews.setTextColor(getResources().getColor(R.color.btn_orange_light));
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Drops background drawable callbacks across the whole view tree before the activity goes
		// away.
		unbindDrawables(findViewById(R.id.RootView));
	    System.gc();
		if (searchFriend!=null)
			searchFriend.removeTextChangedListener(this);
		// The posted location request and the listener are removed so nothing calls back into a
		// destroyed activity.
		if (mHandler != null)
			mHandler.removeCallbacks(requestLocalization);
		if (location != null)
			location.removeUpdates(trackListener);
		super.onDestroy();		
	}
	
	/**
	 * Walks the tree depth first from the given view, clearing each background's callback, so one
	 * call on the root covers every descendant.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        	unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Starts the analytics session for this screen and tags it with the current user ID;
	    // onStop ends both sessions.
	    String idFlurry = "FLURRY_API_KEY";		    
	    FlurryAgent.onStartSession(this, idFlurry);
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
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		// The adapter exists only once a list has been drawn; text typed before that is not
		// filtered.
		if (adapter!=null) {			
			adapter.getFilter().filter(s);
		}
	}
		
	@Override
	public void onSidebarOpened() {
		
	}
	@Override
	public void onSidebarClosed() {

	}
	/**
	 * Touching the content while the sidebar is open closes it.
	 */
	@Override
	public boolean onContentTouchedWhenOpening() {
		if(mLayout != null)
			mLayout.closeSidebar(ev);
		return false;
	}
	
	/**
	 * Builds a Chats object from the start-chat reply: ID, timestamp, recipient and messages, each
	 * field set only when present. Messages are sorted by timestamp. A JSONException returns null,
	 * which StartChat treats as no chat to open.
	 */
	private Chats parserChats(String result){
        Chats chats;
        try {				
        	JSONObject objectChat = new JSONObject(result);
        	chats = new Chats();
    		Person recipient = new Person(false);
    		
    		String chatID = "";
			if (objectChat.has("id")){
				chatID = objectChat.getString("id");
				chats.setChatID(chatID);
			}
			
			long timestamp = 0;
			if (objectChat.has("timestamp")){
				timestamp = objectChat.getLong("timestamp");
				chats.setTimestamp(timestamp);
			}
			
			if (objectChat.has("recipient")){
				JSONObject objectRecipient = objectChat.getJSONObject("recipient");
				String recipientID = "",recipientPhoto = "",recipientPhotoBig = "",recipientName = "";			
								
				if (objectRecipient.has("id")){
					recipientID = objectRecipient.getString("id");
					recipient.setUserID(recipientID);
				}
				
				if (objectRecipient.has("picture")){
					recipientPhoto = objectRecipient.getString("picture");
					recipient.setPicture(recipientPhoto);
				}
				
				if (objectRecipient.has("picture_big")){
					recipientPhotoBig = objectRecipient.getString("picture_big");
					recipient.setPictureBig(recipientPhotoBig);
				}
				
				if (objectRecipient.has("name")){
					recipientName = objectRecipient.getString("name");
					recipient.setName(recipientName);
				}										
				chats.setRecipient(recipient);
			}			
			
			if (objectChat.has("messages")){				
				JSONArray arrayMessages = objectChat.getJSONArray("messages");
				for(int j = 0;j<arrayMessages.length();j++) {
					JSONObject objectMessages = arrayMessages.getJSONObject(j);
					Comments comment = new Comments();
					Person sender = new Person(false);
					String message = "";
					if (objectMessages.has("message")){
						message = objectMessages.getString("message");
						comment.setContent(message);
					}
					
					String picture = "";
					if (objectMessages.has("picture")){
						picture = objectMessages.getString("picture");
						comment.setPicture(picture);
					}
					
					long message_timestamp = 0;
					if (objectMessages.has("timestamp")){
						message_timestamp = objectMessages.getLong("timestamp");
						comment.setTimestamp(message_timestamp);
					}
					
					
					if (objectMessages.has("sender")){
						JSONObject objectComments = objectMessages.getJSONObject("sender");
						
						String commenter_id = "",commenter_picture = "", commenter_picture_big="", commenter_name = "";
						
						if (objectComments.has("id")){
							commenter_id = objectComments.getString("id");
							sender.setUserID(commenter_id);
							comment.setCommenter_id(commenter_id);
						}
							
						if (objectComments.has("picture")){
							commenter_picture=objectComments.getString("picture");
							comment.setCommenter_picture(commenter_picture);
							sender.setPicture(commenter_picture);
						}
						
						// Sender pictures use the key "pictureBig" while the recipient uses
						// "picture_big"; each key is read as written.
						if (objectComments.has("pictureBig")){
							commenter_picture_big=objectComments.getString("pictureBig");
							sender.setPictureBig(commenter_picture_big);
						}
						
						if (objectComments.has("name")){
							commenter_name = objectComments.getString("name");
							comment.setCommenter_name(commenter_name);
							sender.setName(commenter_name);
						}
						comment.setCommenter(sender);
					}
					// Every message is added, even one with no sender, whose comment then has no
					// commenter.
					chats.getArrayMessages().add(comment);
				}
				Comments.sortArrayListTimestamp(chats.getArrayMessages());
			}
        }catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
        return chats;
	
	}
	/**
	 * Side-menu clicks arrive here as messages carrying a menuIntent string. The sliding menu is
	 * closed first, then the matching screen starts with clear-top and single-top flags under
	 * request code 755, so its close-app result is handled in onActivityResult. Unknown or missing
	 * types do nothing beyond closing the menu.
	 */
	private Handler handlerIntents = new Handler() {
	    @Override
		public synchronized void handleMessage(Message msg) {	
	    	if(menuDesplegable.isMenuShowing())
				menuDesplegable.showContent();
	    	String type = msg.getData().getString("menuIntent");
	    	if(type != null && type.equals("menuPlans")) {
	    		Intent intent = new Intent(getApplicationContext(), NewPlansFeedActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		        				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivityForResult(intent, 755);
		        overridePendingTransition( android.R.anim.fade_in,android.R.anim.fade_out);
	    	}else if(type != null && type.equals("menuFeed")) {
				Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		        				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivityForResult(intent, 755);
		        overridePendingTransition( android.R.anim.fade_in,android.R.anim.fade_out);
		    }else if(type != null && type.equals("menuChats")) {
		    	Intent intent = new Intent(getApplicationContext(),ChatListActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		        				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivityForResult(intent, 755);
		        overridePendingTransition( android.R.anim.fade_in,android.R.anim.fade_out);
		    }else if(type != null && type.equals("menuInterests")) {
		    	Intent intent = new Intent(getApplicationContext(),NewInterestsActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		        				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	startActivityForResult(intent, 755);
		    	overridePendingTransition( android.R.anim.fade_in,android.R.anim.fade_out);
		    }else if(type != null && type.equals("menuProfile")) {
		    	Intent intent = new Intent(getApplicationContext(),NewFriendsActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		        				Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The profile screen is told it shows the current user and was opened from the
				// side menu.
				intent.putExtra("me", true);
				intent.putExtra("fromLateral",true);							
				
				startActivityForResult(intent, 755);
				overridePendingTransition( android.R.anim.fade_in,android.R.anim.fade_out);
		    }
	    }
	};
	
	/**
	 * Each side-menu button posts its target through handlerIntents with no delay instead of
	 * starting the activity directly, so all of them share the close-menu and launch steps.
	 */
	public void onClickLateralFeed(View v) {
    	Message msg = handlerIntents.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString("menuIntent", "menuFeed");
    	msg.setData(bundle);
    	handlerIntents.sendMessageDelayed(msg, 0);
    }
    /**
     * This screen is already Friends, so its menu item only toggles the AnimationLayout sidebar
     * when the sliding menu is not showing, then hides the sliding menu if it is.
     */
    public void onClickLateralFriends(View v) {
    	if(mLayout != null && !menuDesplegable.isMenuShowing())
			mLayout.toggleSidebar(ev);
		if(menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
    }
    public void onClickLateralPlans(View v) {
    	Message msg = handlerIntents.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString("menuIntent", "menuPlans");
    	msg.setData(bundle);
    	handlerIntents.sendMessageDelayed(msg, 0);
    }
    public void onClickLateralChats(View v) {
    	Message msg = handlerIntents.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString("menuIntent", "menuChats");
    	msg.setData(bundle);
    	handlerIntents.sendMessageDelayed(msg, 0);
    }
    public void onClickLateralInterests(View v) {
    	Message msg = handlerIntents.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString("menuIntent", "menuInterests");
    	msg.setData(bundle);
    	handlerIntents.sendMessageDelayed(msg, 0);
    }
    public void onClickLateralProfile(View v) {
    	Message msg = handlerIntents.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString("menuIntent", "menuProfile");
    	msg.setData(bundle);
    	handlerIntents.sendMessageDelayed(msg, 0);
    }
    /**
     * The menu button toggles the sliding menu open or closed.
     */
    public void onClickLateralMenu(View v) {
    	if (menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
		else
			menuDesplegable.showMenu();
    }
}
