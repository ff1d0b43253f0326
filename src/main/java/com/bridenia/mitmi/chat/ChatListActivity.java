/*
 * Shows the user's chats as a list, reading people and messages from a local ChatBBDD store and
 * refreshing that store from a server in a background task. GetChats downloads JSON for the stored
 * user ID, parserChats writes each chat's recipient and messages into the store, and onPostExecute
 * reloads arrayPerson and redraws the adapter. A refresh starts on the first onResume, on a later
 * onResume when the static refreshList flag is set, or when an UPDATE_UI_ACTION broadcast arrives,
 * and each start cancels the running task first. A left sliding menu posts navigation requests to
 * a Handler that opens other screens with request code 755, and an OK result from them finishes
 * this screen with a closeMain flag. Unread counts read through the EventsData instance are shown
 * on the side-menu labels.
 */
package com.bridenia.mitmi.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.FENBETRA.Mensaje;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends Activity implements AnimationLayout.Listener{

	/**
	 * Request code for ChatConversationActivity; an OK result from it only redraws the list.
	 */
	private static final int CHAT_CONVERSATION = 85;
    private ListView listView;
    /**
     * Rows of the list, replaced as a whole by instanciarPerson; the adapter reads it by position,
     * so it must be reloaded before notifyDataSetChanged.
     */
    private ArrayList<Person> arrayPerson;
    private ChatBBDD chatBD;
    private ChatsAdapter adapter;
    private Context father;
    private EventsData ev;
    /**
     * Only the latest refresh task is kept here; starting a new one cancels the previous task and
     * drops its reference.
     */
    private GetChats getChats;
    /**
     * False until the first onResume starts a fetch, so a new instance always loads from the
     * server once.
     */
    private boolean isViewCreated;
    private Toast toast;
    private TextView textLateralMyPlans, textLateralNews,textLateralFriends, textLateralProfile,
	textLateralMitpoints, textActivityTitle, textLateralChats;
    
    private ImageView imageSeparator, imageSeparator2;
	private ImageButton buttonProfile, buttonAdd;
	private ProgressBar progressBar;
    protected AnimationLayout mLayout;
	
	
	/**
	 * Broadcast action that triggers a server refresh for as long as the receiver is registered,
	 * from onCreate to onDestroy.
	 */
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.chat.ChatListActivity.UPDATE_UI";
    /**
     * Static flags readable from other classes: refreshList asks the next onResume to fetch again,
     * and isInChatList is true only between onResume and onPause.
     */
    public static boolean refreshList = false, isInChatList=false;

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long lastBackPressTime = 0;
	
	//Lateral
	private SlidingMenu menuDesplegable;
    
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list_activity);
		
		// Static fields outlive an activity instance, so they are reset here; the first fetch then
		// depends only on isViewCreated.
		refreshList=false;
		isViewCreated=false;
		
		// Animating layout
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);
		
		buttonProfile = (ImageButton) findViewById(R.id.buttonProfileTabFriend);
		buttonAdd = (ImageButton) findViewById(R.id.buttonProfile2);
		imageSeparator= (ImageView) findViewById(R.id.imageViewTabSeparator);
		imageSeparator2 = (ImageView) findViewById(R.id.imageViewTabSeparator2);
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
		listView= (ListView) findViewById(R.id.listViewChatListActivity);
		
		// The store is opened and arrayPerson loaded before the adapter is set, so the first
		// getCount already reflects the stored rows.
		synchronized (this) {
			chatBD = new ChatBBDD(getBaseContext());
			instanciarPerson();
			adapter = new ChatsAdapter();
			listView.setAdapter(adapter);
			listView.setDivider(null);
		}
		
		// Each broadcast restarts GetChats; onDestroy removes this registration.
		registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
		
		//Lateral
		menuDesplegable = new SlidingMenu(this);
        menuDesplegable.setMode(SlidingMenu.LEFT);
        menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
        menuDesplegable.setShadowDrawable(R.drawable.shadow);
        menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menuDesplegable.setFadeDegree(0.35f);
        menuDesplegable.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menuDesplegable.setMenu(R.layout.menu_lateral_opciones);
        //Fin lateral
        ev= new EventsData(this);
        
        father=this;
        
    	
	}	

	/**
	 * Replaces the row list with every user from the store; the cast throws ClassCastException if
	 * getAllUsuarios returns a List that is not an ArrayList.
	 */
	private void instanciarPerson()
	{
		arrayPerson= (ArrayList<Person>) chatBD.getAllUsuarios();
	}
	
	/**
	 * Reads a JSON array of chats, each with optional id, timestamp, recipient and messages; any
	 * missing key falls back to "" or 0. For example
	 * {"id":"c1","timestamp":5,"recipient":{"id":"u2","name":"N"}} leads to
	 * insertaUser("u2","N","","5","c1"). Rows stored before a parse error stay in the store.
	 */
	private void parserChats(String result)
	{
		try {
			JSONArray arrayJSONChats= new JSONArray(result);
			for (int i=0;i<arrayJSONChats.length();i++)
			{
				String chatID="", recipientID="",recipientPhoto="",recipientName="";
				long timestamp=0;
				JSONObject objectChat= arrayJSONChats.getJSONObject(i);
				if (objectChat.has("id"))
					chatID= objectChat.getString("id");
				if (objectChat.has("timestamp"))
					timestamp= objectChat.getLong("timestamp");
				// The user is stored only when a recipient object is present; the messages below
				// are still stored under chatID even then.
				if (objectChat.has("recipient"))
				{
					JSONObject objectRecipient= objectChat.getJSONObject("recipient");
					 if (objectRecipient.has("id"))
						 recipientID= objectRecipient.getString("id");
					 if (objectRecipient.has("picture"))
						 recipientPhoto= objectRecipient.getString("picture");
					 if (objectRecipient.has("name"))
						 recipientName= objectRecipient.getString("name");
					 
					 chatBD.insertaUser(recipientID, recipientName, recipientPhoto, String.valueOf(timestamp), chatID);
				}
				if (objectChat.has("messages"))
				{
					JSONArray arrayMessages= objectChat.getJSONArray("messages");
					for (int j=0;j<arrayMessages.length();j++)
					{
						String commenter_name="",commenter_picture="",commenter_id="", message="",picture="";
						long message_timestamp=0;
						JSONObject objectMessages= arrayMessages.getJSONObject(j);
						
						if (objectMessages.has("message"))
							message= objectMessages.getString("message");
						if (objectMessages.has("id"))
							objectMessages.getString("id");
						if (objectMessages.has("picture"))
							picture= objectMessages.getString("picture");
						if (objectMessages.has("timestamp"))
							message_timestamp= objectMessages.getLong("timestamp");

						if (objectMessages.has("sender"))
						{
							JSONObject objectComments= objectMessages.getJSONObject("sender");
							 if (objectComments.has("id"))
								 commenter_id= objectComments.getString("id");
							 if (objectComments.has("picture"))
								 commenter_picture= objectComments.getString("picture");
							 if (objectComments.has("name"))
								 commenter_name= objectComments.getString("name");
												}
						
						// Stored even without a sender object, with empty sender fields; every
						// message from the server is passed with the value 1.
						chatBD.insertarMensaje(chatID, message, commenter_id, picture, String.valueOf(message_timestamp), commenter_name, commenter_picture, 1);
					
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// doInBackground catches this and returns null, so onPostExecute leaves the current
			// list untouched.
			throw new RuntimeException(e);
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHAT_CONVERSATION) {
			if (resultCode == RESULT_OK) {
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}	
		else if (requestCode == 755)
		{
			if ((resultCode==RESULT_OK))
			{
				Log.d("Mitmi", "CLOSE_APP: "+getClass().toString());
				Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putBoolean("closeMain", true);
				i.putExtras(extras);
				// When hosted inside a parent activity, the result has to be set on the parent for
				// its caller to receive it.
				if (getParent() == null){
				    setResult(RESULT_OK, i);
				}
				else 
				{
					getParent().setResult(RESULT_OK, i);
				}
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * This adapter has to carry out two main functions:
	 * a) creates the appearance of each of the items in the list
	 * b) manage the transitions between screens to see a page
	 */
	private class ChatsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		public ImageLoader imageLoader;

		/**
		 * The inflater and image loader are created once per adapter and reused for every row.
		 */
		public ChatsAdapter() {
			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoader= new ImageLoader(getApplicationContext());
		}
		
		public int getCount() {
			// Counting zero while arrayPerson is null lets the list show empty before rows load.
			return arrayPerson!=null ? arrayPerson.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder tag; the click listener is set again on every
		 * call because a recycled view still holds the listener for its old position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.new_item, parent, false);
                convertView.setFocusable(true);
                convertView.setFocusableInTouchMode(true);
                // Creates a ViewHolder and store references to the View 
                // components defined in the XML layout file
                holder = new ViewHolder();
                (holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel))
                	.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
                (holder.textLastComment = (TextView) convertView.findViewById(R.id.textViewSubscribers))
                	.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
                holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
                (holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutChannels)).setFocusable(false);
                holder.linearLayout.setClickable(true);
                // Stores data to the View container to acces it quickly
                convertView.setTag(holder);
            } else {
                // Recycles an existing view
                holder = (ViewHolder) convertView.getTag();
            }
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) 
				{
					// Maps the row's user ID to the chat key used by the store, which is also
					// handed to the conversation screen.
					String id= chatBD.getMitmiIdUser (arrayPerson.get(position).getUserID());
					// Clears this chat's unread entries and recounts, so the side label shows the
					// chats still unread in orange, or plain white text when none remain.
					ev.removeFromId(EventsData.nombreTabla_Chat,id);
					int numeroChats=ev.getTotalTabla(EventsData.nombreTabla_Chat);
					if (numeroChats!=0)
					{
						textLateralChats.setText(getResources().getText(R.string.textChatsActivity) + "("+numeroChats+")");
						textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));
					}
					else 
					{
						textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
						textLateralChats.setTextColor((Color.WHITE));
					}
					// Position and chat key go to the conversation screen; its OK result redraws
					// this list through onActivityResult.
					Intent i= new Intent(getApplicationContext(), ChatConversationActivity.class);
					i.putExtra("position", position);
					i.putExtra("chatID", id);
					startActivityForResult(i, CHAT_CONVERSATION);
					
				}
			});

            
            // Guards against a position outside the current list, for example after arrayPerson
            // was replaced by a shorter one; such a row keeps its recycled contents.
            if (position >= 0 && position < arrayPerson.size() && arrayPerson.get(position) != null) 
    		{
            	String id= chatBD.getMitmiIdUser(arrayPerson.get(position).getUserID());
                holder.textName.setText(arrayPerson.get(position).getName());
                List<Mensaje> mensajes = chatBD.getMensajes(id);
                // Shows the text of the final element returned by getMensajes, or a blank line
                // when the chat has no messages.
                holder.textLastComment.setText(mensajes.isEmpty() ? "" : mensajes.get(mensajes.size() - 1).getTexto());
                imageLoader.DisplayImage(arrayPerson.get(position).getPicture(), ChatListActivity.this, holder.imageFriend);
                // When hayNuevos reports new messages the row gets new_item_background, otherwise
                // new_recuadro_p.
                if (!chatBD.hayNuevos(id))
                {
                	
                	
        			holder.linearLayout.setBackgroundResource(R.drawable.new_recuadro_p);
        			
        		}
                else
                {
                	
        			holder.linearLayout.setBackgroundResource(R.drawable.new_item_background);
        			
        		}
    		
    		}
			
			return convertView;
		}
		
		/**
		 * This class contains all the needed views for an element of the list
		 * (avoid calling {@link findViewById} again and again)
		 */
		private class ViewHolder {
            private TextView textName, textLastComment;
            private ImageView imageFriend;
            private LinearLayout linearLayout;
        }

	}
	
	
	
	/**
	 * Fetches and stores chats off the UI thread, then reloads the list on the UI thread; a null
	 * result means the fetch or parse failed.
	 */
	private class GetChats extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The spinner is shown for the length of the task and hidden in onPostExecute whatever
			// the result.
			if (progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) 
		{
			// A missing userID preference yields an empty string in the query.
			SharedPreferences settings = Prefs.get(getApplicationContext());

			String url= "https://api.example/AppServer/api/chat?user_id="+settings.getString("userID","");

			String result=null;
			try 
			{
				// Both the request and parserChats run here in the background, and any exception
				// from either leaves result null.
				result= Connection.getURLContent(url,settings);
				parserChats(result);
				
			} catch (Exception e) { e.printStackTrace(); result=null; }
			return result;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar!=null)
				progressBar.setVisibility(View.GONE);
			if (result!=null)
			{
				// Only a successful fetch reloads the rows from the store; on failure the old rows
				// stay on screen.
				instanciarPerson();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
				else 
				{
					// Recreates the adapter if it does not exist yet, binding it to the list so
					// the new rows appear.
					adapter= new ChatsAdapter();
					listView.setAdapter(adapter);
					
				}
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back first closes an opening sidebar, without starting the exit sequence.
		if (mLayout!=null && mLayout.isOpening()) 
			mLayout.closeSidebar(ev);
        
		else
		{
			// Exit needs two presses within 4000 ms: if the last toast was at 10000, a press at
			// 12000 (10000 < 8000 is false) closes the screen, while a press at 15000 (10000 <
			// 11000) shows the toast again.
			if (lastBackPressTime < System.currentTimeMillis() - 4000) 
			{
			   toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
			   toast.show();
			   lastBackPressTime = System.currentTimeMillis();
			} 
			else 
			{
			   if (toast != null) 
			   {
			       toast.cancel();
			       
			       
			   }
			   // Same closeMain result as for request 755, plus Tabs.appClosed, before the normal
			   // back handling finishes this screen.
			   Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putBoolean("closeMain", true);
				i.putExtras(extras);
			   if (getParent() == null){
				    setResult(RESULT_OK, i);
				}
				else 
				{
					getParent().setResult(RESULT_OK, i);
				}
				Tabs.appClosed=true;
			   super.onBackPressed();
			   
			}
		}
	};
	
	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// A broadcast forces a fetch now, so the pending refreshList request is cleared.
        	refreshList=false;
        	if (getChats!=null)
        	{
        		getChats.cancel(true);
        		getChats=null;
        	}
			getChats=new GetChats();
			getChats.execute();
        }
	};
	
	@Override
	protected void onResume() 
	{
				// The sidebar is closed here at the start and again after the title is set.
				if (mLayout!=null && mLayout.isOpening())
			mLayout.closeSidebar(ev);
			
		isInChatList=true;
		// The side-menu labels are looked up once and cached in their fields; later resumes reuse
		// them.
		if (textLateralMyPlans==null)
			textLateralMyPlans=(TextView)findViewById(R.id.lateralMyPlans);
		if (textLateralNews==null)
			textLateralNews=(TextView)findViewById(R.id.lateralNews);
		if (textLateralFriends==null)
			textLateralFriends=(TextView)findViewById(R.id.lateralFriends);
		if (textLateralProfile==null)
			textLateralProfile=(TextView)findViewById(R.id.lateralMyProfile);
		if (textLateralMitpoints==null)
			textLateralMitpoints=(TextView)findViewById(R.id.lateralMitpoints);
		if (textLateralChats==null)
			textLateralChats=(TextView)findViewById(R.id.lateralChats);
		if (textActivityTitle==null)
			textActivityTitle=(TextView)findViewById(R.id.textActivityTitle);

		textActivityTitle.setText(R.string.textChatsActivity);
		
		//gone extra views
		if (buttonProfile!=null)
			buttonProfile.setVisibility(View.GONE);
		if (buttonAdd!=null)
			buttonAdd.setVisibility(View.GONE);
		if (imageSeparator!=null)
			imageSeparator.setVisibility(View.GONE);
		if (imageSeparator2!=null)
			imageSeparator2.setVisibility(View.GONE);
		
		if (mLayout!=null && mLayout.isOpening()) 
			mLayout.closeSidebar(ev);
		
		// Fetches on the first resume or when another screen set refreshList; otherwise the stored
		// rows are shown as they are.
		if (!isViewCreated || refreshList)
		{
			isViewCreated=true;
			refreshList=false;
			if (getChats!=null)
        	{
        		getChats.cancel(true);
        		getChats=null;
        	}
			getChats=new GetChats();
			getChats.execute();
			
		}
		
		
		// Counts are read again on every resume so the side labels follow changes made while this
		// screen was hidden.
		int numeroChats=ev.getTotalTabla(EventsData.nombreTabla_Chat);
		int numeroEventos=ev.getTotalTabla(EventsData.nombreTabla_Eventos);
		if (numeroChats>0)
		{
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity) + "("+numeroChats+")");
			textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} else {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}
		// Only a non-zero event count changes the news label.
		if (numeroEventos>0)
		{
			textLateralNews.setText(getResources().getText(R.string.textLateralButtonFeed)+"("+numeroEventos+")");
			textLateralNews.setTextColor(getResources().getColor(R.color.btn_orange_light));
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Cleared here so other code sees this list as not visible while paused.
		isInChatList=false;
		super.onPause();
	}
	
	//LATERAL
	
	
	
	public void onClickLateralFeed(View v)
	{
		// Side-menu clicks post a message carrying a menuIntent key; with delay 0 it is queued and
		// handled after the current click finishes.
		Message msg= handlerIntents.obtainMessage();
        Bundle data = new Bundle();
        data.putString("menuIntent", "menuFeed");
        msg.setData(data);
        handlerIntents.sendMessageDelayed(msg, 0);
	}
	
	public void onClickLateralFriends(View v)
	{
		Message msg= handlerIntents.obtainMessage();
        Bundle data = new Bundle();
        data.putString("menuIntent", "menuFriends");
        msg.setData(data);
        handlerIntents.sendMessageDelayed(msg, 0);
	}
	
	public void onClickLateralPlans(View v)
	{
		Message msg= handlerIntents.obtainMessage();
        Bundle data = new Bundle();
        data.putString("menuIntent", "menuPlans");
        msg.setData(data);
        handlerIntents.sendMessageDelayed(msg, 0);
	}
	
	/**
	 * This screen already is the chat list, so the entry only hides the menu, toggling the
	 * AnimationLayout sidebar first when the menu is not showing.
	 */
	public void onClickLateralChats(View v)
	{
		
		if (mLayout!=null && !menuDesplegable.isMenuShowing())
        	mLayout.toggleSidebar(ev);

		if (menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
		
	}
	public void onClickLateralInterests(View v)
	{
		Message msg= handlerIntents.obtainMessage();
        Bundle data = new Bundle();
        data.putString("menuIntent", "menuInterests");
        msg.setData(data);
        handlerIntents.sendMessageDelayed(msg, 0);
	}
	public void onClickLateralProfile(View v)
	{
		Message msg= handlerIntents.obtainMessage();
        Bundle data = new Bundle();
        data.putString("menuIntent", "menuProfile");
        msg.setData(data);
        handlerIntents.sendMessageDelayed(msg, 0);
		
	}
	
	/**
	 * Toggles the sliding menu between shown and hidden.
	 */
	public void onClickLateralMenu(View v)
	{
		if (menuDesplegable.isMenuShowing())
			menuDesplegable.showContent();
		else
			menuDesplegable.showMenu();
	}
	

	/**
	 * Callback of AnimationLayout.Listener, with nothing to do on this screen.
	 */
	public void onSidebarOpened() 
	{
		
	}

	
	public void onSidebarClosed() 
	{
	}

	/**
	 * Touching the content while the sidebar opens closes it; returning false reports the touch as
	 * not consumed.
	 */
	@Override
	public boolean onContentTouchedWhenOpening() 
	{
		if (mLayout!=null)
			mLayout.closeSidebar(ev);
		return false;
	}
	/**
	 * Created during construction on the main thread, so messages run there and may start
	 * activities.
	 */
	private Handler handlerIntents= new Handler()
	{
			public synchronized void handleMessage(Message msg)
			{
				// The menu is hidden before navigating; a message with an unknown or missing
				// menuIntent does nothing else.
				if (menuDesplegable.isMenuShowing())
					menuDesplegable.showContent();
				String type = msg.getData().getString("menuIntent");
				if (type!=null && type.equals("menuFriends"))
				{
					Intent i = new Intent(getApplicationContext() ,TabFriends.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
				else if (type!=null && type.equals("menuPlans"))
				{
					Intent i = new Intent(getApplicationContext() ,NewPlansFeedActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					
					
				}
				else if (type!=null && type.equals("menuFeed"))
				{
					Intent i = new Intent(getApplicationContext() ,FeedActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
				else if (type != null && type.equals("menuInterests"))
				{
					Intent i = new Intent(getApplicationContext() ,NewInterestsActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
				else if (type != null && type.equals("menuProfile"))
				{
					// The profile entry opens NewFriendsActivity with the me and fromLateral
					// extras set to true.
					Intent i = new Intent(getApplicationContext() ,NewFriendsActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("me", true);
					i.putExtra("fromLateral", true);
					startActivityForResult(i, 755);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
				
			}

	};
	
	@Override
	protected void onDestroy() 
	{
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// the error is only logged and destruction goes on.
		try
		{
			unregisterReceiver(mUpdateUIReceiver);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
