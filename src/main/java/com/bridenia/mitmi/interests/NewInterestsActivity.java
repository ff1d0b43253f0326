/*
 * Shows the server's list of channels, grouped into subscribed, promoted and other sections, and
 * lets the user search, open, create or reach the Facebook channel. Two AsyncTasks, GetChannels
 * for the full list and PerformSearch for a text query, each refill the shared arrayChannels field
 * through parseChannels. Each then sorts the list and installs a new ChannelsAdapter wrapped in a
 * SectionListAdapterChannels. Screens opened with request UPDATE_VIEW report back through
 * onActivityResult, which reloads or patches the list. Side-menu taps post messages to
 * handlerIntents, and a request-755 result or a double back press sends a closeMain result and
 * ends this screen.
 */
package com.bridenia.mitmi.interests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.ChannelViewFacebook;
import com.bridenia.mitmi.activities.CreateChannel;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.sectionlist.SectionListAdapterChannels;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewInterestsActivity extends Activity implements AnimationLayout.Listener{
	protected AnimationLayout mLayout;
	private GetChannels getChannels;
	/**
	 * Rebuilt by every parseChannels call and read by both adapters, so after a reload or search
	 * it always holds the most recent reply.
	 */
	private ArrayList<Channels> arrayChannels;
	private ChannelsAdapter adapter;
	private ListView listViewChannels;
	/**
	 * Kept so a new search can cancel the previous one before starting, leaving at most one
	 * PerformSearch started from here at a time.
	 */
	private PerformSearch performSearch;
	private EditText editSearch;
	private Button buttonSearch;
	private Button buttonCreateMitpoint;
	private Channels createChannel;
	/**
	 * Time in milliseconds of the back press that showed the exit toast; zero until the first
	 * press.
	 */
	private long lastBackPressTime;
	/** Indica si la vista "channels" ha sido creada */
	private boolean viewCreated;
	private Channels facebookChannel;
	/**
	 * Set on the first tap of a Facebook channel; after that, taps open the channel without
	 * checking the stored token or permissions again.
	 */
	private boolean isFacebookUpdated=false;
	private ProgressDialog progressDialog;
	/**
	 * Cleared when the tutorial dialog is shown, so the loading dialog of GetChannels does not
	 * open on top of it.
	 */
	private boolean showLoading;
	private Toast toast;
	private ProgressBar progressBar;
	private SlidingMenu menuDesplegable;
	/**
	 * Set when the login result arrives through onActivityResult, which then saves the token
	 * itself, so LoginDialogListener.onComplete skips saving it a second time.
	 */
	private boolean registerFacebook;
	private Facebook mFacebook;
	/**
	 * Request code for CreateChannel and InterestsView; their results are handled in the
	 * UPDATE_VIEW branch of onActivityResult.
	 */
	private final int UPDATE_VIEW=88;
	/**
	 * When true, back goes straight to the default behaviour instead of asking for a second press
	 * to close the app.
	 */
	private boolean fromChannelSelection;
	/**
	 * Local database helper, used for the unread chat and event counts in onResume and passed to
	 * the sidebar open and close calls.
	 */
	private EventsData ev;
	/** Usada para enviar Runnables */
	private Handler mHandler;
	/** Lanzar mensajes con Intents desde el menu lateral */
	private Handler handlerIntents;
	private SectionListAdapterChannels sectionListAdapter;
	
	private TextView textActivityTitle;
	
	private TextView textLateralProfile;
	private TextView textLateralChats;
	private TextView textLateralNews;
	private TextView textLateralMyPlans;
	private TextView textLateralFriends;
	private TextView textLateralMitpoints;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels);
		
		viewCreated=false;
		isFacebookUpdated=false;
		registerFacebook=false;
		showLoading=true;
		mHandler=new Handler();
		// Side-menu clicks arrive here as messages whose "menuIntent" string picks the target
		// screen; an unknown or missing value only closes the sliding menu.
		handlerIntents = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				// Hides the sliding menu first so it is not left open behind the screen that is
				// about to start.
				if(menuDesplegable.isMenuShowing())
					menuDesplegable.showContent();
				String type = msg.getData().getString("menuIntent");
				if(type!=null && type.equals("menuFriends")){
					Intent intent = new Intent(getApplicationContext(), TabFriends.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target instead
					// of stacking a copy; request 755 lets a closeMain result from it end this
					// screen as well.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else if(type!=null && type.equals("menuPlans")){
					Intent intent = new Intent(getApplicationContext(), NewPlansFeedActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else if(type!=null && type.equals("menuFeed")){
					Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else if(type!=null && type.equals("menuChats")){
					Intent intent = new Intent(getApplicationContext(), ChatListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else if(type!=null && type.equals("menuProfile")){
					Intent intent = new Intent(getApplicationContext(),NewFriendsActivity.class );
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The profile screen is opened for the current user, and "fromLateral" marks
					// that it came from the side menu.
					intent.putExtra("me", true);
					intent.putExtra("fromLateral", true);
					startActivityForResult(intent, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}				
			}
		};
		
		// The extra is read only when the intent carries extras; otherwise fromChannelSelection
		// keeps its default of false.
		if(getIntent()!=null && getIntent().getExtras()!=null )
			fromChannelSelection=getIntent().getBooleanExtra("fromChannelSelection",false); 
		
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);
		
		editSearch=(EditText)findViewById(R.id.editTextSearchChannel);
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		        boolean handled = false;
		        // Only the keyboard search action triggers a query; other editor actions return
		        // false so the system handles them.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		        	if(v!=null && v.getText()!=null)
		        		searchChannels(v.getText().toString());
		            handled = true;
		        }
		        return handled;
		    }
		});
				
		buttonSearch=(Button)findViewById(R.id.buttonSearchChannel);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(editSearch!=null && editSearch.getText()!=null){
		        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					searchChannels(editSearch.getText().toString());
				}
			}
		});
		
		buttonCreateMitpoint=(Button)findViewById(R.id.buttonCreateChannel);
		buttonCreateMitpoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CreateChannel.class);
				startActivityForResult(intent, UPDATE_VIEW);
			}
		});

		
		/**
		 * Preferences
		 */
		SharedPreferences settings = Prefs.get(this);
		// The preference defaults to true and is written back as false at once, so the tutorial
		// dialog appears only on the first launch of this screen.
		boolean showTutorial = settings.getBoolean("showTutorialChannel", true);
		if(showTutorial){
			showLoading=false;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("showTutorialChannel", false);
			editor.commit();
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.channelTutorial1);
			dialog.setMessage(R.string.channelTutorial2);
			dialog.setPositiveButton(R.string.textAccept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog showDialog = dialog.create();
			// show() is wrapped so a failure to open the dialog does not stop onCreate.
			try {
				showDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The sliding menu is attached to this activity's content and slides in from the left; its
		// layout holds the views whose onClick handlers are the onClickLateral methods.
		menuDesplegable = new SlidingMenu(this);
		menuDesplegable.setMode(SlidingMenu.LEFT);
		menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
		menuDesplegable.setShadowDrawable(R.drawable.shadow);
		menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuDesplegable.setFadeDegree(0.35f);
		menuDesplegable.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menuDesplegable.setMenu(R.layout.menu_lateral_opciones);
				
		
		ev= new EventsData(this);
	}
	
	/** Busca en BBDD con un determinado texto 
	 * 
	 * @param searchText
	 */
	private void searchChannels(String searchText){
		// A non-empty text runs a server search, replacing any search still running; an empty text
		// reloads the full list through GetChannels; null does nothing.
		if(searchText!=null && !searchText.equals("")){
			if(performSearch!=null){
				performSearch.cancel(true);
				performSearch=null;
			}
			
			performSearch=new PerformSearch();
			performSearch.execute(searchText);
		}else if(searchText!=null && searchText.equals("")){
			if(getChannels!=null){
				getChannels.cancel(true);
				getChannels=null;
			}
			getChannels= new GetChannels();
			getChannels.execute("");
		}

	}
	
	
	/** Framework de Facebook */
	private Runnable connectionProblem = new Runnable() {  
	    public void run() {
	    	Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
	
	     };  
	}; 
	
	/** Parseador de Canales
	 * 
	 * @param data JSON con los datos
	 * @param withCreateChannel sin uso
	 * @return si ha tenido exito el parseador
	 */
	private boolean parseChannels(String data, boolean withCreateChannel){
		// Any JSON error, such as a reply that is not an array, is caught and gives false;
		// arrayChannels has already been replaced by a new list by then and keeps the channels
		// parsed before the error.
		try{
			
			arrayChannels=new ArrayList<Channels>();
			JSONArray arrayJSONChannels = new JSONArray(data);
			for(int i=0; i<arrayJSONChannels.length(); ++i){
				Channels canal = new Channels();
				JSONObject objectChannel = arrayJSONChannels.getJSONObject(i);
				
				// Every key is optional; a missing key leaves that Channels property at whatever
				// value the class starts with.
				if(objectChannel.has("id"))
					canal.setId(objectChannel.getString("id"));
				if(objectChannel.has("name"))
					canal.setName(objectChannel.getString("name"));
				if(objectChannel.has("description"))
					canal.setDescription(objectChannel.getString("description"));
				if(objectChannel.has("picture"))
					canal.setPicture(objectChannel.getString("picture"));
				if(objectChannel.has("icon"))
					canal.setIcon(objectChannel.getString("icon"));
				if(objectChannel.has("subscribersCount"))
					canal.setSubscribersCount(objectChannel.getInt("subscribersCount"));
				if(objectChannel.has("promoted"))
					canal.setPromoted(objectChannel.getBoolean("promoted"));
				if(objectChannel.has("type"))
					canal.setType(objectChannel.getString("type"));
				
				if(objectChannel.has("subscribed"))
					canal.setSubscribed(objectChannel.getBoolean("subscribed"));
				
				// The section follows a fixed priority: a channel both subscribed and promoted
				// goes to section 0 because subscribed is tested first, and only unsubscribed,
				// unpromoted channels reach section 2.
				if(canal.isSubscribed()){
					canal.setSectionID(0);
					canal.setChannelSectionName(getString(R.string.textYourMitpoints));
				}else if(canal.isPromoted()){
					canal.setSectionID(1);
					canal.setChannelSectionName( getString(R.string.sectionChannelPromoted));
				}else{
					canal.setSectionID(2);
					canal.setChannelSectionName( getString(R.string.sectionChannelNonPromoted));
				}
				
				if(objectChannel.has("creatorId"))
					canal.setCreatorID(objectChannel.getString("creatorId"));
				if(objectChannel.has("category"))
					canal.setCategory(objectChannel.getString("category"));
				
				arrayChannels.add(canal);
			}
				
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	private void startChannelFacebook(){
		// Does nothing until a Facebook channel has been assigned to facebookChannel.
		if(facebookChannel!=null){
			Intent intent= new Intent(getApplicationContext(), ChannelViewFacebook.class);
			intent.putExtra("description", facebookChannel.getDescription());
			intent.putExtra("type", facebookChannel.getType());
			intent.putExtra("channelName", facebookChannel.getName());
			startActivity(intent);
		}
	}
	
	/**
	 * Starts a logout of any previous session in the background and at once opens the
	 * authorization flow with Mitmi.mPermissions; the result reaches LoginDialogListener or the
	 * 32665 branch of onActivityResult.
	 */
	private void facebook(){
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
		mFacebook.authorize(this, Mitmi.mPermissions, new LoginDialogListener());
	}
	 
	/** Recuperar todos los canales */
	private class GetChannels extends AsyncTask<String, Void, Boolean>{
		private ArrayList<Channels> channels;

		@Override
		protected void onPreExecute() {
			// The dialog and progress bar are created or looked up lazily and reused across runs
			// of this task.
			if(progressDialog==null)
				progressDialog= new ProgressDialog(NewInterestsActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.searchingChannels));
			
			if(progressBar==null)
				progressBar=(ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			
			try{
				// The blocking dialog appears only before the list has first been shown and when
				// no tutorial is on screen; later reloads show just the progress bar.
				if(!viewCreated && showLoading)
					progressDialog.show();
			}catch(Exception e){e.printStackTrace();}
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// The request carries the stored userID, lat and lon, falling back to an empty id and
			// 0 coordinates when they are not saved.
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			try{
				String result=Connection.getURLContent("https://channels-api.example/AppServer/api/channel?user_id="+settings.getString("userID", "")+"&lat="+settings.getFloat("lat", 0F)+"&lon="+settings.getFloat("lon", 0F)+"&global=Y", settings);		        	       
		        boolean parse;
		        synchronized(NewInterestsActivity.this){
		        	parse=parseChannels(result, true);
		        	// A sorting failure is logged but does not change the result, so an unsorted list
		        	// is still shown.
		        	try{
		        		Channels.sortArrayListCategory(arrayChannels);
		        	}catch(Exception e){
		        		e.printStackTrace();
		        	}
		        	channels=arrayChannels;
		        }
		        
		        return parse;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if(progressBar!=null)
					progressBar.setVisibility(View.GONE);
				// Cancelled inside the try so a dialog that can no longer be dismissed does not
				// stop the list from being installed.
				progressDialog.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			// On failure the old adapter stays in place and viewCreated keeps its current value.
			if(result){
				synchronized(NewInterestsActivity.this){
					arrayChannels=channels;
				}
				// A new adapter pair is built on every success instead of being notified, because
				// parseChannels replaced the list object it would have pointed to.
				adapter=new ChannelsAdapter(getApplicationContext(), arrayChannels);
				
				sectionListAdapter= new SectionListAdapterChannels(getLayoutInflater(), adapter, arrayChannels);
				
				if(listViewChannels==null)
					listViewChannels=(ListView)findViewById(R.id.listViewChannels);				
				
				listViewChannels.setAdapter(sectionListAdapter);
				viewCreated=true;
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	private class PerformSearch extends AsyncTask<String, Void, Boolean>{
		private ArrayList<Channels> channels;

		@Override
		protected void onPreExecute() {
			if(progressBar==null)
				progressBar=(ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {

	        // The query text is URL-encoded, so for example "rock bar" is sent as "rock%20bar".
	        String url = "https://channels-api.example/AppServer/api/channel/query?q=" + Uri.encode(params[0])+"&global=Y";
			SharedPreferences settings=Prefs.get(getApplicationContext());
			try{
				String result=Connection.getURLContent(url, settings);		        	       
		        boolean parse;
		        synchronized(NewInterestsActivity.this){
		        	parse=parseChannels(result, false);
		        	try{
		        		Channels.sortArrayListCategory(arrayChannels);
		        	}catch(Exception e){
		        		e.printStackTrace();
		        	}
		        	channels=arrayChannels;
		        }
		        
		        return parse;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Returns null rather than false when the request fails, which onPostExecute treats
			// the same as a failed parse.
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressBar==null)
				progressBar=(ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.GONE);
			
			// The null check is needed because the result is a Boolean object and can be null when
			// doInBackground fails.
			if(result!=null && result){
				synchronized(NewInterestsActivity.this){
					arrayChannels=channels;
				}
				if(arrayChannels==null)
					arrayChannels=new ArrayList<Channels>();
				adapter=new ChannelsAdapter(getApplicationContext(), arrayChannels);
				sectionListAdapter= new SectionListAdapterChannels(getLayoutInflater(), adapter, arrayChannels);
				
				if(listViewChannels==null)
					listViewChannels=(ListView)findViewById(R.id.listViewChannels);				
				
				listViewChannels.setAdapter(sectionListAdapter);
				viewCreated=true;
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Rows read arrayChannel directly by position; getItem and getItemId return null and 0, so
	 * nothing here relies on the ListView's item lookups.
	 */
	private class ChannelsAdapter extends BaseAdapter{

		private LayoutInflater mLayoutInflater;
		private ArrayList<Channels> arrayChannel;
		private ImageLoader imageLoader;
		

		public ChannelsAdapter(Context context, ArrayList<Channels> arrayChannel) {
			mLayoutInflater = LayoutInflater.from(context);
			this.arrayChannel=arrayChannel;
			imageLoader= new ImageLoader(context);
		}

		@Override
		public int getCount() {
			return arrayChannel!=null?arrayChannel.size():0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/** Obtiene una vista con los datos del canal ya parseados de JSON a Array de Canales */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// New rows are inflated once and their child views stored in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.new_item, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);	
				
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel);
				holder.textSubscribers=(TextView)convertView.findViewById(R.id.textViewSubscribers);
				holder.imageChannel= (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
				holder.linearMarco= (View)convertView.findViewById(R.id.roundedView);
				holder.linearLayoutChannels=(LinearLayout)convertView.findViewById(R.id.linearLayoutChannels);
				holder.linearLayoutChannels.setFocusable(false);
				holder.linearLayoutChannels.setClickable(true);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The listener is set again on every call because a recycled row may have shown a
			// different position.
			holder.linearLayoutChannels.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(arrayChannel!=null && arrayChannel.get(position)!=null){
						
						String type=arrayChannel.get(position).getType();
						// For the Facebook channel the stored token and permissions decide whether
						// to log in first: an empty token or a changed permission list calls
						// facebook(), otherwise the channel opens directly.
						if(type!=null && type.equals("FACEBOOK")){
							facebookChannel=arrayChannel.get(position);
							if(!isFacebookUpdated){
								SharedPreferences settings = Prefs.get(getApplicationContext());
								isFacebookUpdated=true;
								
								// Permissions are joined with a trailing comma, so
								// {"email","user_likes"} becomes "email,user_likes,", the same
								// form LoginDialogListener saves for comparison.
								String permisos="";
								for (String permiso: Mitmi.mPermissions){
									permisos+=permiso+",";
								}
	
								// Los permisos guardados deben coincidir con los actuales
								boolean isSamePermission=settings.getString("fbPermissions", "").equals(permisos);
								
								if(settings.getString("facebookAccessToken", "").equals("") || !isSamePermission)
									facebook();
								else
									startChannelFacebook();
							}else{
								startChannelFacebook();
							}
						}else if(type!=null && type.equals("CREATE")){
							Intent intent = new Intent(getApplicationContext(), CreateChannel.class);
							startActivityForResult(intent, UPDATE_VIEW);
							
						}else{
							Intent intent= new Intent(getApplicationContext(), InterestsView.class);
							// The chosen channel and its position are passed so InterestsView can
							// return an edited copy that onActivityResult writes back into the
							// same slot.
							intent.putExtra("interest", (Serializable)arrayChannel.get(position));
							intent.putExtra("position", position);
							startActivityForResult(intent, UPDATE_VIEW);
						}
						
					}
				}
			});
			
			// Guards against a position outside the current list; such a row is returned without
			// its contents being reset.
			if(position<arrayChannel.size() && arrayChannel.get(position)!=null && position>=0){
				holder.linearMarco.setVisibility(View.VISIBLE);
				
				holder.textName.setText(arrayChannel.get(position).getName());
				
				holder.imageChannel.setVisibility(View.VISIBLE);
				// The image is cleared first so a recycled row does not keep the previous
				// channel's icon while a new one loads.
				holder.imageChannel.setBackgroundResource(android.R.color.transparent);
				holder.imageChannel.setImageResource(android.R.color.transparent);
				
	
				
				// Only a negative count hides the label; a count of 12 shows "12" followed by the
				// subscribers text.
				if(arrayChannel.get(position).getSubscribersCount()>=0){
					holder.textSubscribers.setVisibility(View.VISIBLE);
					holder.textSubscribers.setText(""+ arrayChannel.get(position).getSubscribersCount()+getResources().getString(R.string.textSubscriptors));
				}else{
					holder.textSubscribers.setVisibility(View.GONE);
				}
				
				if(arrayChannel.get(position).getType()!=null && arrayChannel.get(position).getType().equals("FACEBOOK")){
					holder.imageChannel.setBackgroundResource(R.drawable.facebook_icono);
					holder.linearMarco.setVisibility(View.INVISIBLE);
					
				}else if(arrayChannel.get(position).getType()!=null && arrayChannel.get(position).getType().equals("CREATE")){
					holder.linearMarco.setVisibility(View.INVISIBLE);
					holder.imageChannel.setBackgroundResource(R.drawable.plus);
				}else if(arrayChannel.get(position).getIcon()!=null && !arrayChannel.get(position).getIcon().equals("")){					
					try{
						// Spaces in the icon address are replaced by %20 before loading, so "my
						// icon.png" is requested as "my%20icon.png".
						imageLoader.DisplayImage(arrayChannel.get(position).getIcon().replaceAll(" ", "%20"), NewInterestsActivity.this, holder.imageChannel);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					
				}else{
					holder.imageChannel.setBackgroundResource(R.drawable.placeholder_channel);
				}
			}
				
			
			
			return convertView;
		}
		
		private class ViewHolder{
			private TextView textName;
			private TextView textSubscribers;
			private LinearLayout linearLayoutChannels;
			private ImageView imageChannel;
			private View linearMarco;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tab_update, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all the possible ActionBar items
        switch (item.getItemId()) {
            case R.id.tab_update:
            	
            	// The update menu item restarts the full list load, cancelling one that is still
            	// running.
            	if(getChannels!=null){
					getChannels.cancel(true);
					getChannels=null;
				}
				getChannels= new GetChannels();
				getChannels.execute("");
               
                break;
        }
		return true;
	}
	
	
	/**
	 * Login Facebook
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
    	/**
    	 * Skipped when the 32665 branch of onActivityResult has already saved the session, so the
    	 * token is not stored and the channel not opened twice.
    	 */
    	public void onComplete(Bundle values) {
    		if (!registerFacebook){
    			SessionStore.save(mFacebook, getApplicationContext());
        		
        		mFacebook.isSessionValid();
        		
        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            SharedPreferences.Editor editor = settings.edit();
	            // The saved token and the joined permission string are what the Facebook row click
	            // checks before deciding whether a new login is needed.
	            editor.putString("facebookAccessToken", mFacebook.getAccessToken());
	            
	            String permissions="";
	            for (String permission: Mitmi.mPermissions){
	               permissions+=permission+",";
	            }
	            editor.putString("fbPermissions", permissions);
	            editor.commit();
        		
        		SessionEvents.onLoginSuccess();

        		startChannelFacebook();
    		}	
    	}
    	
    	public void onFacebookError(FacebookError error) {
    		// Listener callbacks may run off the main thread, so the toast is posted through
    		// mHandler.
    		mHandler.post(connectionProblem);
    		SessionEvents.onLoginError(error.getMessage());
    	}
    	
    	public void onError(DialogError error) {
    		mHandler.post(connectionProblem);
    		SessionEvents.onLoginError(error.getMessage());
    	}

    	public void onCancel() {
    		SessionEvents.onLoginError("Action Canceled");
    	}
    }
	
	private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, final Object state) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                public void run() {        
                    SessionEvents.onLogoutFinish();
                }
            });
        }
    }
	
	/* Fin Framework Facebook */
	
	/** Llamada cuando se crea con éxito un nuevo Canal */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		switch (requestCode) {
		// A result with "update" or "hayCambio" reloads the whole list, while one carrying
		// "interest" replaces a single entry in place.
		case UPDATE_VIEW:
			if(resultCode == RESULT_OK){
				if(data!=null && data.getBooleanExtra("update", false)){
					if(getChannels!=null){
						getChannels.cancel(true);
						getChannels=null;
					}
					getChannels= new GetChannels();
					getChannels.execute("");
				}else if(data!=null && data.getSerializableExtra("interest")!=null){
					// The entry is swapped without changing the list size: with position 3,
					// element 3 is removed and the returned channel inserted at index 3; a missing
					// position defaults to 0.
					int pos=data.getIntExtra("position", 0);
					Channels canal= (Channels)data.getSerializableExtra("interest");
					arrayChannels.remove(pos);
					arrayChannels.add(pos, canal);
				}else if(data!=null && data.getBooleanExtra("hayCambio", false)){
					if(getChannels!=null){
						getChannels.cancel(true);
						getChannels=null;
					}
					getChannels= new GetChannels();
					getChannels.execute("");
				}
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			break;
		// Hands the returned login data to mFacebook.authorizeCallback, creating the Facebook
		// object if this activity was recreated, then saves token and permissions as
		// LoginDialogListener does.
		case 32665:
			if (resultCode == RESULT_OK) {
				// Set before the callback so LoginDialogListener.onComplete does not repeat this
				// save and start the channel a second time.
				registerFacebook=true;
				if(mFacebook==null)
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString("facebookAccessToken", mFacebook.getAccessToken());
	            String permissions="";
	            for (String permission: Mitmi.mPermissions){
	               permissions+=permission+",";
	            }
	            editor.putString("fbPermissions", permissions);
	            editor.commit();
        		SessionEvents.onLoginSuccess();
				startChannelFacebook();
				
			}
			break;
		// A screen opened from the side menu finished with RESULT_OK, so a closeMain result is
		// passed up to the parent, or to this activity's caller when there is none, and this
		// screen ends too.
		case 755:
			if(resultCode == RESULT_OK){
				Log.d("Mitmi", "CLOSE_APP: "+this.getClass().toString());
				Intent intent = new Intent ();
				Bundle bundle = new Bundle();
				bundle.putBoolean("closeMain", true);
				intent.putExtras(bundle);
				if(getParent() == null){
				    setResult(RESULT_OK, intent);
				} else {
				    getParent().setResult(RESULT_OK, intent);                  
				}
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		// An open sidebar takes the first back press, which only closes it.
		if(mLayout!= null && mLayout.isOpening()){
			mLayout.closeSidebar(ev);
		}else{
			if(!fromChannelSelection){
				// Two presses within 4000 ms close the app: a press at 10000 with no earlier toast
				// shows it and stores 10000; a press at 12000 closes; a press at 15000 would show
				// the toast again.
				if(lastBackPressTime < System.currentTimeMillis() - 4000){
         		  toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
         		  toast.show();
			       // Resetea el control del tiempo
			        lastBackPressTime = System.currentTimeMillis();
			    }else{
			        // Cancela el toast que avisa de cerrar la aplicación
			        if(toast != null){
			            toast.cancel();
			        }
			          
			        Intent intent = new Intent ();
					Bundle bundle = new Bundle();
					bundle.putBoolean("closeMain", true);
					intent.putExtras(bundle);
					if(getParent() == null){
				        setResult(RESULT_OK, intent);
					} else {
				        getParent().setResult(RESULT_OK, intent);                  
					}
					// Marks the app as closing before the default back handling finishes this
					// activity.
					Tabs.appClosed = true;
					super.onBackPressed();
			    }
			}else{
				super.onBackPressed();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		if(mLayout!= null && mLayout.isOpening()){
			mLayout.closeSidebar(ev);
		}
		
		// The side-menu labels are looked up once and cached for later resumes.
		if(textLateralMyPlans == null) textLateralMyPlans = (TextView)findViewById(R.id.lateralMyPlans);
		if(textLateralNews == null) textLateralNews	= (TextView)findViewById(R.id.lateralNews);
		if(textLateralFriends == null) textLateralFriends = (TextView)findViewById(R.id.lateralFriends);
		if(textLateralProfile == null) textLateralProfile = (TextView)findViewById(R.id.lateralMyProfile);
		if(textLateralMitpoints == null) textLateralMitpoints = (TextView)findViewById(R.id.lateralMitpoints);	    
		if(textLateralChats == null) textLateralChats = (TextView)findViewById(R.id.lateralChats);
		
		if(textActivityTitle == null) textActivityTitle = (TextView)findViewById(R.id.textTitle);
	    
		// The full list loads on the first resume only; viewCreated is set as soon as the task has
		// started so later resumes do not trigger another load.
		if(!viewCreated){
			if(getChannels!=null){
				getChannels.cancel(true);
				getChannels=null;
			}
			getChannels= new GetChannels();
			getChannels.execute("");
			viewCreated=true;
		}
		
		int numeroChats = ev.getTotalTabla(EventsData.nombreTabla_Chat);
		int numeroEventos = ev.getTotalTabla(EventsData.nombreTabla_Eventos);
		
		// Counts above zero are appended in orange, for example 3 unread chats shows the chats
		// label followed by "(3)"; a count of zero leaves the label as it was.
		if(numeroChats > 0){
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity) + "(" + numeroChats + ")");
			textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} else {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}
		if(numeroEventos > 0){
			textLateralNews.setText(getResources().getText(R.string.textLateralButtonFeed) + "(" + numeroEventos + ")");
			textLateralNews.setTextColor(getResources().getColor(R.color.btn_orange_light));
		}
		super.onResume();
	}
	
	
	
	public void onClickLateralFeed(View v){
		// The click is queued as a message rather than handled directly, so handlerIntents closes
		// the menu and starts the screen on a later pass of the main looper.
		Message msg = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuFeed");
		msg.setData(bundle);
		handlerIntents.sendMessageDelayed(msg,0);
	}
	
	public void onClickLateralFriends(View v){		
		Message msg = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuFriends");
		msg.setData(bundle);
		handlerIntents.sendMessageDelayed(msg,0);
	}
	
	public void onClickLateralPlans(View v){
		Message msg = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuPlans");
		msg.setData(bundle);
		handlerIntents.sendMessageDelayed(msg,0);
		
	}
	
	public void onClickLateralChats(View v){
		Message msg = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuChats");
		msg.setData(bundle);
		handlerIntents.sendMessageDelayed(msg,0);
	}
	public void onClickLateralProfile(View v){
		Message msg = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuProfile");
		msg.setData(bundle);
		handlerIntents.sendMessageDelayed(msg,0);
	}
	public void onClickLateralInterests(View v){
		// The sidebar is toggled only while the sliding menu is hidden; if the sliding menu is
		// showing, it is closed instead.
		if(mLayout!=null && !menuDesplegable.isMenuShowing()){
			mLayout.toggleSidebar(ev);
		}
		if(menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
	}
	
	/**
	 * Flips the sliding menu between shown and hidden.
	 */
	public void onClickLateralMenu(View v){
		if(menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
		else
			menuDesplegable.showMenu();
	}

	@Override
	public void onSidebarOpened() {
		
	}
	@Override
	public void onSidebarClosed() {
		
	}
	
	@Override
	public boolean onContentTouchedWhenOpening() {
		// A touch on the content while the sidebar is opening closes it; false is returned in
		// every case.
		if(mLayout != null){
				mLayout.closeSidebar(ev);
				return false;
		}
	        return false;       
	}
}
