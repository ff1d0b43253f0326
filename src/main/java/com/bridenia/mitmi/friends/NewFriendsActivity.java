/*
 * Shows one user's profile screen, either the signed-in user's own profile or another user's, and
 * lets the viewer act on the friendship from it. onCreate picks the person from the intent extras,
 * the static Login.mUserMe or a serialized copy in Prefs, then either draws the own profile at
 * once or runs GetPersonInfo to fetch the other user's profile and friendship status. setView
 * redraws every field and chooses the action button from the four friendship flags, which
 * parseResults and AcceptFriend change. The chat, accept/invite and unfriend actions each run as
 * an AsyncTask against the server. The results of child screens and the back key pass closing and
 * refresh flags up to the calling or parent activity, and a sliding side menu sends navigation
 * requests through a Handler.
 */
package com.bridenia.mitmi.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.FENBETRA.EventsData;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.Preferences;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.bridenia.mitmi.auxClases.Chats;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.DeviceRegistrar;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatConversationActivity;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.feed.FeedInvitedPersonActivity;
import com.bridenia.mitmi.feed.FriendsInterestsList;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AnimationLayout.Listener so the sidebar layout can report open and close events and
 * touches on the content while it is opening.
 */
public class NewFriendsActivity extends Activity implements AnimationLayout.Listener{

	/**
	 * The profile being shown; it is filled from the intent and, for another user, overwritten
	 * field by field by parseResults on the background thread.
	 */
	private Person person;

	/**
	 * Task handles are kept so that a second tap can cancel a running request before a new one
	 * starts.
	 */
	private GetPersonInfo getPersonInfo;
	private StartChat startChat;
	private AcceptFriend acceptFriend;

	private TextView textFriendsName;
	private TextView textBio;
	private TextView textBirthday;
	private TextView textHometown;
	private TextView textProfileViews;
	private ImageView friendPhoto;
	private LinearLayout buttonChat;
	private Button buttonInfo;
	private Button buttonNews;
	private Button buttonEditProfile;
	private Button buttonTabBar;
	private ImageButton buttonSettings;
	private LinearLayout linearProgressBar;
	private ProgressBar progressBar;
	
	private TextView textNumFriends;
	private TextView textNumInterests;

	private LinearLayout linearProfileViews;
	private LinearLayout linearLayoutFriendsInfo;
	private LinearLayout linearFriendBio;
	private LinearLayout linearNumFriends;
	private LinearLayout linearNumInterests;
	
	/**
	 * Id of the signed-in user read from Prefs; it is sent as viewer_id, sender_id or the owner of
	 * the friend list in the server requests.
	 */
	private String userMeID;
	/**
	 * Local database helper; onResume reads unread chat and event counts from it, and it is passed
	 * to the AnimationLayout sidebar calls.
	 */
	private EventsData ev;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and START_CHAT
	 * falls through into the PREFERENCES handling.
	 */
	private final int CHANGE_STATE=25;
	private final int START_CHAT=30;
	private final int PREFERENCES=35;
	private final int EDIT_PROFILE=40;
	/**
	 * Toast and time of the last back press, used by onBackPressed to ask for a second press
	 * before the app closes.
	 */
	private Toast toast;
	private long lastBackPressTime = 0;

	//Menú lateral
	private SlidingMenu menuDesplegable;
	/**
	 * Sidebar layout; its listener is removed in onResume when the screen was not opened from the
	 * side menu.
	 */
	protected AnimationLayout mLayout;
	private TextView textLateralNews;
	private TextView textLateralFriends;
	private TextView textLateralMyPlans;
	private TextView textLateralChats;
	private TextView textLateralProfile;
	private TextView textLateralMitpoints;
	private LinearLayout linearLateralButton;

	/**
	 * me is true when the signed-in user's own profile is shown; fromLateral is true when the
	 * screen was opened from the side menu; deleteFriendSelected changes what the back key returns
	 * to the caller.
	 */
	private boolean me;
	private boolean fromLateral;
	private boolean deleteFriendSelected;

	/**
	 * Friendship states named after the server's friendshipStatus values; parseResults sets at
	 * most one to true per response, and setView checks them in this order to choose the action
	 * button.
	 */
	private boolean AWAITS_CONFIRMATION;
	private boolean INVITATION_SENT;
	private boolean FRIEND;
	private boolean NOT_FRIEND;

	/**
	 * Reads the extras, binds the views and then takes one of two paths: the own profile is drawn
	 * at once with setView, while another user's profile is loaded by GetPersonInfo, which calls
	 * setView before and after the request.
	 */
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_friends_activity);

		// The "friend" bundle carries a serialized Person; the boolean extras default to false
		// when missing.
		if (getIntent() != null  && getIntent().getExtras() != null){
			if (getIntent().getBundleExtra("friend") != null) 
				person = (Person) getIntent().getBundleExtra("friend").getSerializable("friend");
			me = getIntent().getBooleanExtra("me", false);
			deleteFriendSelected = getIntent().getBooleanExtra("deleteFriendSelected", false);
			fromLateral = getIntent().getBooleanExtra("fromLateral", false);

			// From the side menu the profile is always the signed-in user, taken from the static
			// Login.mUserMe or, if that is null, rebuilt from the serialized string stored under
			// "Login.mUserMe"; an empty stored string gives a blank Person.
			if (fromLateral) {
				person = Login.mUserMe;

				//Almacenamiento provisional de datos de usuario
				if (person == null){
					String personStored = Prefs.get(this).getString("Login.mUserMe", "");
					if (!personStored.equals(""))
						Login.mUserMe = (Person) SerializeObjects.stringToObject(personStored);
					else
						Login.mUserMe = new Person();
					person = Login.mUserMe;
				}
			}
		}

		// Without a person there is nothing to show, so the activity is asked to close.
		if (person == null) {
			finish();
			return;
		}
		// An empty string is the default when no user id has been stored.
		userMeID = Prefs.get(this).getString("userID", "");

		// Se referencian variables con objetos de la interfaz
		friendPhoto = (ImageView) findViewById(R.id.imageViewActivityFriends);
		buttonTabBar = (Button) findViewById(R.id.buttonFriendTabBar);
		buttonChat = (LinearLayout) findViewById(R.id.buttonFriendChat);
		buttonInfo = (Button) findViewById(R.id.buttonFriendsInfo);
		buttonNews = (Button) findViewById(R.id.buttonFriendsNews);

		buttonSettings = (ImageButton) findViewById(R.id.imageButtonFriendTabBar);
		textBirthday = (TextView) findViewById(R.id.textViewActivityFriendsBirthday);
		textHometown = (TextView) findViewById(R.id.textViewActivityFriendsHometown);
		textProfileViews = (TextView) findViewById(R.id.textViewActivityFriendsProfileViews);
		textFriendsName = (TextView) findViewById(R.id.textViewActivityFriendsName);
		textFriendsName.setTypeface(Typefaces.get(this, "helvetica_bold"));
		textBio = (TextView) findViewById(R.id.textFriendBio);

		linearProfileViews = (LinearLayout) findViewById(R.id.textViewsProfile);
		linearLayoutFriendsInfo = (LinearLayout) findViewById(R.id.linearLayoutFriendsInfo);
		linearFriendBio =(LinearLayout) findViewById(R.id.linearFriendBio);
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
		linearNumFriends = (LinearLayout) findViewById(R.id.linearFriendNumFriends);
		linearNumInterests = (LinearLayout) findViewById(R.id.linearFriendNumInterests);
		textNumFriends =(TextView) findViewById(R.id.textFriendNumFriends);
		textNumInterests = (TextView) findViewById(R.id.textFriendNumInterests);
		linearProgressBar = (LinearLayout) findViewById(R.id.linearProgressBar);
		linearLateralButton = (LinearLayout) findViewById(R.id.linearLateralButton);
		buttonEditProfile = (Button) findViewById(R.id.buttonEditProfile);

		// The activity registers itself as the sidebar listener; onResume may clear it again.
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);

		// The Info tab starts selected; the two tab listeners only show or hide the info block and
		// swap the selected state.
		buttonInfo.setSelected(true);
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linearLayoutFriendsInfo.setVisibility(View.VISIBLE);
				buttonInfo.setSelected(true);
				buttonNews.setSelected(false);
			}
		});
		buttonNews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linearLayoutFriendsInfo.setVisibility(View.GONE);
				buttonInfo.setSelected(false);
				buttonNews.setSelected(true);
			}
		});

		// Own profile: the person is rebuilt again from Login.mUserMe or the stored string, the
		// chat button is hidden and the edit button appears; no network request is made, so the
		// progress area is hidden at once.
		if (me) {
			person = new Person();
			
			// If Login.mUserMe is null and nothing is stored, person stays the blank Person
			// created just above.
			if (Login.mUserMe == null){
				String personStored = Prefs.get(this).getString("Login.mUserMe", "");
				if (!personStored.equals(""))
					person = (Person) SerializeObjects.stringToObject(personStored);
			}
			else person = Login.mUserMe;
			linearProgressBar.setVisibility(View.GONE);
			buttonChat.setVisibility(View.GONE);
			buttonEditProfile.setVisibility(View.VISIBLE);
			buttonEditProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), EditProfile.class);
					startActivityForResult(intent, EDIT_PROFILE);
				}
			});
			setView(true);	
		}else{
			// Another user's profile: each tap on chat cancels a StartChat that is still running
			// before starting a new one, so only the latest request opens a conversation.
			buttonChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (startChat != null){
						startChat.cancel(true);
						startChat = null;
					}
					startChat = new StartChat();
					startChat.execute();
				}
			});
			// The profile request runs in the background; the action button appears only after its
			// response has set a friendship flag.
			getPersonInfo = new GetPersonInfo();
			getPersonInfo.execute();
		}

		//Se instancia el menú lateral desplegable
		menuDesplegable = new SlidingMenu(this);
		// The side menu slides from the left, can be dragged from anywhere on the screen, and
		// slides the content along with it.
		menuDesplegable.setMode(SlidingMenu.LEFT);
		menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
        menuDesplegable.setShadowDrawable(R.drawable.shadow);
        menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menuDesplegable.setFadeDegree(0.35f);
        menuDesplegable.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menuDesplegable.setMenu(R.layout.menu_lateral_opciones);

		// Created last, but before onResume, which reads chat and event counts from it.
		ev = new EventsData(this);
	}

	/**
	 * Redraws every profile field from person; picture is true only when the photo must be loaded
	 * again, because GetPersonInfo's second call and AcceptFriend pass false to keep the image
	 * already shown.
	 */
	private void setView(boolean picture){
		if (picture){
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.DisplayImage(person.getPictureBig(), this, friendPhoto, true, true);
		}
		
		textFriendsName.setText(person.getName());

		// The birthday is stored in seconds since the epoch; zero or a negative value hides the
		// age line.
		if (person.getBirthday() > 0){
			textBirthday.setVisibility(View.VISIBLE);
			long cumple = (long) person.getBirthday();
			Calendar calActual = Calendar.getInstance();
			Calendar calCumple = Calendar.getInstance();
			calCumple.setTimeInMillis(cumple*1000);
			// The age is the difference in years, minus one when this year's birthday has not come
			// yet. For example, born 15 June 1990 and viewed on 10 March 2024: 2024 - 1990 = 34,
			// and March comes before June, so the age is 33.
			int year = calActual.get(Calendar.YEAR) - calCumple.get(Calendar.YEAR);
			if (calActual.get(Calendar.MONTH) < calCumple.get(Calendar.MONTH)) year= year-1;
			// Same month: the day decides. Born 20 May and viewed on 18 May gives one year less;
			// viewed on 20 May, the full difference is kept.
			if (calActual.get(Calendar.MONTH) == calCumple.get(Calendar.MONTH) && (calActual.get(Calendar.DATE) < calCumple.get(Calendar.DATE))) year= year-1;

			textBirthday.setText(year + getResources().getString(R.string.yearsOld));
		}else
			textBirthday.setVisibility(View.GONE);

		// The hometown line is hidden when it is null or empty.
		if (person.getHometown() != null && !person.getHometown().equals("")){
			textHometown.setVisibility(View.VISIBLE);
			textHometown.setText(person.getHometown());
		}else
			textHometown.setVisibility(View.GONE);

		// The bio block is hidden when the status is null or the literal text "null"; an empty
		// string still shows it, so in own-profile mode the change-state hint can appear.
		if (person.getStatus() != null && !person.getStatus().equals("null")){
			linearFriendBio.setVisibility(View.VISIBLE);
			textBio.setText(person.getStatus());
		}else
			linearFriendBio.setVisibility(View.GONE);

		// Listeners are set again on each call; they read person when tapped, so they always use
		// the latest profile data.
		linearNumFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FeedInvitedPersonActivity.class);
				intent.putExtra("id", person.getUserID());
				intent.putExtra("name", person.getName());
				intent.putExtra("fromProfile", true);
				startActivity(intent);
			}
		});
		// The counts are ints; adding "" turns them into text for setText.
		textNumFriends.setText(person.getFriendsCount()+"");
		
		linearNumInterests.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FriendsInterestsList.class);
				intent.putExtra("id", person.getUserID());
				intent.putExtra("name", person.getName());
				startActivity(intent);
			}
		});
		textNumInterests.setText(person.getInterestsCount()+"");

		// Own profile: the view count appears, tapping the bio opens ChangeState for a result, and
		// the settings button replaces the action button.
		if (me){
			linearProfileViews.setVisibility(View.VISIBLE);
			textProfileViews.setText(person.getViewsCount()+"");

			// The hint is only visible while the bio text is empty.
			textBio.setHint(R.string.changeState);
			linearFriendBio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ChangeState.class);
					startActivityForResult(intent, CHANGE_STATE);
				}
			});

			buttonTabBar.setVisibility(View.GONE);
			buttonSettings.setVisibility(View.VISIBLE);

			buttonSettings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent (NewFriendsActivity.this, Preferences.class);
					startActivityForResult(intent, PREFERENCES);
				}
			});
		}else{
			// The first true flag wins. AWAITS_CONFIRMATION shows an accept button that runs
			// AcceptFriend.
			if (AWAITS_CONFIRMATION){
				buttonTabBar.setVisibility(View.VISIBLE);
				buttonTabBar.setText(R.string.buttonAcceptFriend);
				buttonTabBar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (acceptFriend != null){
							acceptFriend.cancel(true);
							acceptFriend = null;
						}
						acceptFriend = new AcceptFriend();
						acceptFriend.execute();
					}
				});
			}
			else if (INVITATION_SENT){
				// An invitation already sent: the button stays visible and pressed but cannot be
				// clicked.
				buttonTabBar.setVisibility(View.VISIBLE);
				buttonTabBar.setPressed(true);
				buttonTabBar.setText(R.string.buttonInviteUnknownFriend);
				buttonTabBar.setOnClickListener(null);
				buttonTabBar.setClickable(false);
			}
			else if (FRIEND){
				// Friends: the action button is replaced by an overflow button that opens the
				// delete-friend context menu.
				buttonTabBar.setVisibility(View.GONE);
				buttonSettings.setVisibility(View.VISIBLE);
				buttonSettings.setImageResource(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
				buttonSettings.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The view is registered only while the menu is open, so a long press on
						// the button does not open it.
						registerForContextMenu(v);
						openContextMenu(v);
						unregisterForContextMenu(v);
					}
				});
			}
			else if (NOT_FRIEND){
				// Not friends: the same AcceptFriend task sends the invitation. Its onPostExecute
				// turns NOT_FRIEND into INVITATION_SENT, or AWAITS_CONFIRMATION into FRIEND.
				buttonTabBar.setVisibility(View.VISIBLE);
				buttonTabBar.setText(R.string.buttonInviteUnknownFriend);
				buttonTabBar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (acceptFriend != null){
							acceptFriend.cancel(true);
							acceptFriend = null;
						}
						acceptFriend = new AcceptFriend();
						acceptFriend.execute();
					}
				});
			}
		}
	}

	/**
	 * Loads another user's profile: it draws the data already known, fetches and parses the server
	 * profile in the background, then draws again without reloading the photo.
	 */
	private class GetPersonInfo extends AsyncTask<String, Void, String>{

		/**
		 * Runs on the UI thread before the request, so the photo and name from the intent show
		 * while the rest loads.
		 */
		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (linearProgressBar != null)
				linearProgressBar.setVisibility(View.VISIBLE);
			setView(true);
			super.onPreExecute();
		};

		/**
		 * Both the request and parseResults run here, off the UI thread; any exception is logged,
		 * and the response stays null only if the request itself failed.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			String response = null;
			try{
				// The user whose profile is requested is person's id; viewer_id is the signed-in
				// user, so the server can report the friendship status between the two.
				String URLConnect = "https://api.example/server/api/"+"user/"+person.getUserID()+"/profile_info?viewer_id="+userMeID;

				response =Connection.getURLContent(URLConnect,Prefs.get(getApplicationContext()));
				// Parsing here means the friendship flags are already set when onPostExecute calls
				// setView.
				parseResults(response);
			}catch (Exception e) {
				e.printStackTrace();
			}					
			return response;
		};

		/**
		 * A null result means the request failed, and the screen keeps what onPreExecute drew.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (linearProgressBar != null)
				linearProgressBar.setVisibility(View.GONE);
			if (result != null)
				setView(false);
			super.onPostExecute(result);
		};
	}

	/**
	 * Copies the profile JSON into person and sets the matching friendship flag. A missing key
	 * writes "" or 0, so every field is overwritten even when the server omits it.
	 */
	private void parseResults(String info){

		//Se obtienen los parámetros del perfil del usuario
		try {
			// Defaults used for any key that is absent.
			String userID = "";
			String name = "";
			String urlPicture = "";
			String email = "";
			String phone = "";
			String status = "";
			int interestsCount = 0;
			int friendsCount = 0;
			String friendshipStatus = "";

			// A malformed body throws here; the catch below then leaves person and all flags
			// unchanged.
			JSONObject objectFriend = new JSONObject(info); 

			if(objectFriend.has("id"))
				userID = objectFriend.getString("id");	
			person.setUserID(userID);

			if(objectFriend.has("name"))
				name = objectFriend.getString("name");
			person.setName(name);

			if(objectFriend.has("pictureBig"))
				urlPicture = objectFriend.getString("pictureBig");
			person.setPictureBig(urlPicture);

			if(objectFriend.has("email"))
				email = objectFriend.getString("email");
			person.setEmail(email);

			if(objectFriend.has("phone"))
				phone = objectFriend.getString("phone");
			person.setPhone(phone);

			if(objectFriend.has("bio"))
				status = objectFriend.getString("bio");
			person.setStatus(status);

			if(objectFriend.has("interestsCount"))
				interestsCount = objectFriend.getInt("interestsCount");
			person.setInterestsCount(interestsCount);

			if(objectFriend.has("friendsCount"))
				friendsCount = objectFriend.getInt("friendsCount");
			person.setFriendsCount(friendsCount);

			if(objectFriend.has("friendshipStatus"))
				friendshipStatus = objectFriend.getString("friendshipStatus");
			person.setFriendshipStatus(friendshipStatus);

			// Only the four known status strings set a flag; any other value, or a missing one,
			// sets none, and setView then shows no action button.
			if (friendshipStatus.equals("AWAITS_CONFIRMATION"))
				AWAITS_CONFIRMATION = true;
			else if (friendshipStatus.equals("INVITATION_SENT"))
				INVITATION_SENT = true;
			else if (friendshipStatus.equals("FRIEND"))
				FRIEND = true;
			else if (friendshipStatus.equals("NOT_FRIEND"))
				NOT_FRIEND = true;

		} catch (Exception e) {
			// An error part way through the parse leaves the fields written so far on person.
			e.printStackTrace();
		}
	}

	/**
	 * Sends a POST with friend_id to the signed-in user's resource. The same request either sends
	 * a friendship invitation or accepts a pending one, depending on the current state.
	 */
	private class AcceptFriend extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		/**
		 * Returns the server response, or null when the request threw.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {
				HashMap<String, String> datos = new HashMap<String, String>();
				String friendID = person.getUserID();
				datos.put("friend_id", friendID);
				// The third argument gives the HTTP method to Connection.postMethod.
				result = Connection.postMethod("https://api.example/server/api/"+"user"+"/"+userMeID, datos, "POST", Prefs.get(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Any non-null response is treated as success and moves the state one step forward before
		 * redrawing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			if (result != null){
				// NOT_FRIEND becomes INVITATION_SENT and AWAITS_CONFIRMATION becomes FRIEND; other
				// states are left as they are, and the screen is still redrawn.
				if (NOT_FRIEND){
					NOT_FRIEND = false;
					INVITATION_SENT = true;
				}

				else if (AWAITS_CONFIRMATION){
					AWAITS_CONFIRMATION = false;
					FRIEND = true;
				}
				setView(false);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks the server to open or reuse a chat between the two users, parses it into a Chats object
	 * and opens the conversation screen with it.
	 */
	private class StartChat extends AsyncTask<String, Void, Chats>{

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		@Override
		protected Chats doInBackground(String... arg0) {
			String response = null;
			Chats chats = null;
			try{
				// The shown person is the receiver and the signed-in user is the sender.
				String URLConnect = "https://api.example/server/api/"+"chat/start?receiver_id="+person.getUserID()+"&sender_id="+userMeID;
				response =Connection.getURLContent(URLConnect,Prefs.get(getApplicationContext()));
				chats = parserChats(response);
			}catch (Exception e) {
				e.printStackTrace();
			}					
			return chats;
		};

		/**
		 * A null result, from a failed request or failed parse, opens nothing.
		 */
		@Override
		protected void onPostExecute(Chats result) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (result != null){
				// The static flag makes the chat list reload when it is shown again, since a new
				// chat may now exist.
				ChatListActivity.refreshList = true;
				Intent intent = new Intent(getApplicationContext(), ChatConversationActivity.class);
				intent.putExtra("fromProfile", true);
				intent.putExtra("chat", result);
				startActivityForResult(intent, START_CHAT);
			}
			super.onPostExecute(result);
		};
	}

	/**
	 * Builds a Chats from the chat JSON: id, timestamp, recipient and messages, each message with
	 * its sender. Returns null when the JSON cannot be parsed.
	 */
	private Chats parserChats(String info){

		Chats chats = null;

		try {
			// The recipient and message Person objects are built with the false constructor
			// argument, and fields whose keys are missing are left unset.
			JSONObject objectChat = new JSONObject(info);
			chats = new Chats();
			Person recipient = new Person(false);
			JSONObject objectRecipient;

			String chatID = "";
			long timestamp = 0;
			if(objectChat.has("id")){
				chatID = objectChat.getString("id");
				chats.setChatID(chatID);
			}
			
			if(objectChat.has("timestamp")){
				timestamp = objectChat.getLong("timestamp");
				chats.setTimestamp(timestamp);
			}
			

			// The recipient's large picture is read from "picture_big", while a sender's large
			// picture is read from "pictureBig" below.
			if(objectChat.has("recipient")){
				objectRecipient = objectChat.getJSONObject("recipient");

				String recipientID = "";
				String recipientPhoto = "";
				String recipientPhotoBig = "";
				String recipientName = "";
				
				if(objectRecipient.has("id")){
					recipientID = objectRecipient.getString("id");
					recipient.setUserID(recipientID);
				}

				if(objectRecipient.has("picture")){
					recipientPhoto = objectRecipient.getString("picture");
					recipient.setPicture(recipientPhoto);
				}

				if(objectRecipient.has("picture_big")){
					recipientPhotoBig = objectRecipient.getString("picture_big");
					recipient.setPictureBig(recipientPhotoBig);
				}

				if(objectRecipient.has("name")){
					recipientName = objectRecipient.getString("name");
					recipient.setName(recipientName);
				}

				chats.setRecipient(recipient);
			}
			
			if(objectChat.has("messages")){
				JSONArray arrayMessages = objectChat.getJSONArray("messages");
				JSONObject objectMessages;
				JSONObject objectComments;

				// Each array entry becomes one Comments object, added in array order before the
				// sort.
				for (int j = 0; j < arrayMessages.length(); j++) {
					objectMessages = arrayMessages.getJSONObject(j);
					Comments comment = new Comments();
					Person sender = new Person(false);
					String message = "";
					String picture = "";
					long message_timestamp = 0;

					if(objectMessages.has("message")){
						message = objectMessages.getString("message");
						comment.setContent(message);
					}
					
					if(objectMessages.has("picture")){
						picture = objectMessages.getString("picture");
						comment.setPicture(picture);
					}
					
					if(objectMessages.has("timestamp")){
						message_timestamp = objectMessages.getLong("timestamp");
						comment.setTimestamp(message_timestamp);
					}
					
					if(objectMessages.has("sender")){
						objectComments = objectMessages.getJSONObject("sender");
						String commenter_id = "";
						String commenter_picture = "";
						String commenter_picture_big = "";
						String commenter_name = "";

						if(objectComments.has("id")){
							commenter_id = objectComments.getString("id");
							sender.setUserID(commenter_id);
							comment.setCommenter_id(commenter_id);
						}
						
						if(objectComments.has("picture")){
							commenter_picture = objectComments.getString("picture");
							comment.setCommenter_picture(commenter_picture);
							sender.setPicture(commenter_picture);
						}
						
						if(objectComments.has("pictureBig")){
							commenter_picture_big = objectComments.getString("pictureBig");
							sender.setPictureBig(commenter_picture_big);
						}
						
						if(objectComments.has("name")){
							commenter_name = objectComments.getString("name");
							comment.setCommenter_name(commenter_name);
							sender.setName(commenter_name);
						}
						
						comment.setCommenter(sender);
					}
					
					// Messages are appended to the list that Chats already holds, so nothing is
					// replaced.
					chats.getArrayMessages().add(comment);
				}
				// Sorted by timestamp after all messages are added, so the server's order does not
				// matter.
				Comments.sortArrayListTimestamp(chats.getArrayMessages());

			}


		} catch (JSONException e) {
			// Any JSON error gives null, even after the fields have partly been read, and
			// StartChat then opens no conversation.
			e.printStackTrace();
			chats = null;
		}
		return chats;
	}

	/**
	 * Removes the friend with a PUT to the unfriend resource, then returns update=true to the
	 * caller and closes the screen.
	 */
	private class BorrarAmigo extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * Always returns null; the response and any exception do not change what onPostExecute
		 * does.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> datos = new HashMap<String, String>();
			datos.put("friend", person.getUserID());
			try{
				Connection.postMethod("https://api.example/server/api/"+"user"+"/"+userMeID+"/unfriend",datos,"PUT",Prefs.get(getApplicationContext()));
			}catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * The result is sent back with RESULT_OK whether or not the request worked, so the caller
		 * refreshes its list either way.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			Intent intent = new Intent();
			intent.putExtra("update", true);
			setResult(RESULT_OK, intent);
			finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Handles results from the screens this activity starts. It updates the bio or redraws the
	 * profile, and it passes refresh or close requests on to the parent activity when there is
	 * one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// ChangeState returns the new text under "state"; only the label is updated here, not
		// person.
		case CHANGE_STATE:
			if(resultCode == RESULT_OK){
				if (data != null && data.getExtras() != null){
					String state = data.getExtras().getString("state");
					if (textBio == null)
						textBio=(TextView) findViewById(R.id.textFriendBio);
					textBio.setText(state);
				}
			}
			break;

		// After the profile is edited it is drawn again with the photo reloaded. This reads the
		// person already held, so the new data only appears if the edit screen changed that same
		// object.
		case EDIT_PROFILE:
			if(resultCode == RESULT_OK){
				setView(true);
			}
			break;

		case START_CHAT:
			if(resultCode == RESULT_OK){
				if (data != null && data.getExtras() != null){
					// A "refresh" result from the conversation is passed on as RESULT_OK to the
					// parent, or to this activity when there is none, so the caller can reload its
					// chats.
					boolean viewChats = data.getBooleanExtra("refresh", false);
					if (viewChats)
						if (getParent() != null)
							getParent().setResult(RESULT_OK);
						else
							setResult(RESULT_OK);
				}
			}
			// Sigue con la comprobación de cierre de PREFERENCES

		case PREFERENCES:
			// Reached from PREFERENCES and, by fall-through, from START_CHAT; only a result with
			// closeMain true acts.
			if(resultCode == RESULT_OK){
				if (data != null && data.getExtras() != null){
					boolean closeMain = data.getExtras().getBoolean("closeMain");
					boolean stayInMainActivity = data.getExtras().getBoolean("stayInMainActivity");
					if (closeMain){
						// On closing, the device is unregistered from the server and any valid
						// Facebook session is logged out in the background before the screen is
						// left.
						DeviceRegistrar.unregisterWithServer(getApplicationContext(),"");
						Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						if (mFacebook.isSessionValid()){
							SessionEvents.onLogoutBegin();
							AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
							asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
						}
						// stayInMainActivity brings Mitmi to the top, clearing activities above
						// it, and reports closeMain through the parent or this activity before
						// finishing; otherwise the activity just finishes.
						if (stayInMainActivity){
							Intent intent = new Intent(getApplicationContext(), Mitmi.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							Bundle extras = new Bundle();
							extras.putBoolean("closeMain", true);
							intent.putExtras(extras);
						    if (getParent() == null) {
						        setResult(Activity.RESULT_OK, intent);
						    } else {
						        getParent().setResult(Activity.RESULT_OK, intent);
						    }
							finish();
						}else{
							finish();
						}
					}
				}
			}
			break;

		// 755 is the request code used by every navigation started from the side menu; a RESULT_OK
		// from one of those screens closes this one too and passes closeMain further up.
		case 755:
			if (resultCode == RESULT_OK){
				Log.d("Mitmi", "CLOSE_APP: " + this.getClass().toString());
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("closeMain", true);
				intent.putExtras(bundle);
			    if (getParent() == null) {
			        setResult(Activity.RESULT_OK, intent);
			    } else {
			        getParent().setResult(Activity.RESULT_OK, intent);
			    }
				finish();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Facebook logout callback; it posts SessionEvents.onLogoutFinish through a Handler rather
	 * than calling it directly in onComplete.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			Handler mHandler = new Handler();

			mHandler.post(new Runnable() {
				public void run() {			
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Back has three behaviours: from the side menu it closes the sidebar or asks for a second
	 * press to close the app; after a friend was chosen for deletion it returns what the caller
	 * needs; otherwise it is the normal back.
	 */
	@Override
	public void onBackPressed() {
		// deleteFriendSelected takes priority over fromLateral, because the first branch requires
		// it to be false.
		if (!deleteFriendSelected && fromLateral){
			if ((mLayout != null) && (mLayout.isOpening())){
				mLayout.closeSidebar(ev);
			}else{
				// A second press within 4000 ms closes the app. For example, a press at t=10000
				// shows the toast and stores 10000; a press at t=12000 finds 10000 < 8000 false
				// and closes; a press at t=15000 instead finds 10000 < 11000 true and shows the
				// toast again.
				if (lastBackPressTime < System.currentTimeMillis() - 4000) {
					toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
					toast.show();
					lastBackPressTime = System.currentTimeMillis();
				}else{
					if (toast != null) {
						toast.cancel();
					}
					// Closing reports closeMain to the parent or to this activity and sets the
					// static Tabs.appClosed flag before the normal back handling.
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					extras.putBoolean("closeMain", true);
					intent.putExtras(extras);
				    if (getParent() == null) {
				        setResult(Activity.RESULT_OK, intent);
				    } else {
				        getParent().setResult(Activity.RESULT_OK, intent);
				    }
					Tabs.appClosed = true;
					super.onBackPressed();
				}
			}
		}
		else if (deleteFriendSelected){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// A friend request returns update=true; an existing friend returns its userID with
			// deleteFriendSelected, so the caller can remove that one entry.
			if (person.isRequest()){
				bundle.putBoolean("update", true);
			}else{
				bundle.putBoolean("deleteFriendSelected", true);
				bundle.putString("userID", person.getUserID());
			}
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
		}else{	
			super.onBackPressed();
		}
	}

	/**
	 * Asks the user to confirm the removal with a dialog; only the positive button starts
	 * BorrarAmigo, and the dialog can also be dismissed with back.
	 */
	private void deleteFriend(){
		String dialogMsg = getApplicationContext().getResources().getString(R.string.alertQuitFriend)+person.getName()+"?";
		String positiveText = getApplicationContext().getResources().getString(R.string.textYes);
		String negativeText = getApplicationContext().getResources().getString(R.string.textNo);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(dialogMsg);
		alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				BorrarAmigo borrarAmigo = new BorrarAmigo();
				borrarAmigo.execute();
				return;
			}
		});

		alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				return;
			}
		});
		alertDialog.setCancelable(true);
		AlertDialog alert=alertDialog.create();
		alert.show();
	}

	/**
	 * The menu is inflated only for the overflow button, since setView registers the view just
	 * while it opens the menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_friend, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * The delete item only opens the confirmation dialog; the removal itself happens in
	 * BorrarAmigo.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_friend:
			deleteFriend();
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	// ************************************** LATERAL MENU BEHAVIOUR ***************************************

	@Override
	protected void onResume() {
		// The side menu's text views are looked up only while still null, so repeated resumes
		// reuse them.
		if (textLateralMyPlans == null)
			textLateralMyPlans	= (TextView) findViewById(R.id.lateralMyPlans);
		if (textLateralNews == null)
			textLateralNews = (TextView) findViewById(R.id.lateralNews);
		if (textLateralFriends == null)
			textLateralFriends	= (TextView) findViewById(R.id.lateralFriends);
		if (textLateralProfile == null)
			textLateralProfile	= (TextView) findViewById(R.id.lateralMyProfile);
		if (textLateralMitpoints == null)
			textLateralMitpoints= (TextView) findViewById(R.id.lateralMitpoints);
		if (textLateralChats == null)
			textLateralChats	= (TextView) findViewById(R.id.lateralChats);

		// The side-menu button shows only when the screen was opened from the side menu; otherwise
		// the sidebar listener is removed so its callbacks no longer reach this activity.
		if (fromLateral){
			if (linearLateralButton != null)
				linearLateralButton.setVisibility(View.VISIBLE);
			if ((mLayout != null) && (mLayout.isOpening())){
				mLayout.closeSidebar(ev);
			}
		}else{
			if (linearLateralButton != null)
				linearLateralButton.setVisibility(View.GONE);
			if (mLayout != null)
				mLayout.setListener(null);
		}

		// Counts the rows in the local chat and event tables; each label gets the count and the
		// highlight colour only when it is above zero.
		int numeroChats = ev.getTotalTabla(EventsData.nombreTabla_Chat);
		int numeroEventos = ev.getTotalTabla(EventsData.nombreTabla_Eventos);

		if (numeroChats>0){
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity)+"("+numeroChats+")");
			textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));	
		} else {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}
		if (numeroEventos>0){
			textLateralNews.setText(getResources().getText(R.string.textLateralButtonFeed)+"("+numeroEventos+")");
			textLateralNews.setTextColor(getResources().getColor(R.color.btn_orange_light));	
		}
		super.onResume();
	}

	/**
	 * The sidebar open and close callbacks need no action here.
	 */
	@Override
	public void onSidebarOpened() {	
	}

	@Override
	public void onSidebarClosed() {
	}

	/**
	 * A touch on the content while the sidebar opens closes it; returning false leaves the touch
	 * to other handlers.
	 */
	@Override
	public boolean onContentTouchedWhenOpening() {
		if (mLayout != null)
			mLayout.closeSidebar(ev);
		return false;
	}

	/**
	 * Every side-menu navigation goes through this Handler, so the menu is closed first and each
	 * screen starts with the same flags, request code and fade transition.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerIntents = new Handler() {
		@Override
		public synchronized void handleMessage(Message message) {

			//Se cierra el menú lateral antes de navegar a otra página
			if (menuDesplegable.isMenuShowing()) menuDesplegable.showContent();

			// "menuIntent" names the target screen; an unknown or missing value starts nothing.
			String i = message.getData().getString("menuIntent");
			if (i != null && i.equals("menuFriends")){
				// SINGLE_TOP with CLEAR_TOP reuses a running copy of the screen and removes the
				// activities above it; request code 755 lets a close request from it reach
				// onActivityResult.
				Intent intent = new Intent (getApplicationContext(), TabFriends.class); 
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult(intent, 755);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			else if (i != null && i.equals("menuPlans")){
				Intent intent = new Intent (getApplicationContext(), NewPlansFeedActivity.class);
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult(intent, 755);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			else if (i != null && i.equals("menuFeed")){
				Intent intent = new Intent (getApplicationContext(), FeedActivity.class); 
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult(intent, 755);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			else if (i != null && i.equals("menuInterests")){
				Intent intent = new Intent (getApplicationContext(), NewInterestsActivity.class); 
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult(intent, 755);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			else if (i != null && i.equals("menuChats")){
				Intent intent = new Intent (getApplicationContext(), ChatListActivity.class); 
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult(intent, 755);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
			}
		}
	};

	/**
	 * The side-menu click handlers only post a message with the target name; the zero delay still
	 * runs the navigation later on the main thread, in handlerIntents.
	 */
	public void onClickLateralPlans(View v){
		Message message = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuPlans");
		message.setData(bundle);
		handlerIntents.sendMessageDelayed(message,0);
	}

	public void onClickLateralFriends(View v){
		Message message = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuFriends");
		message.setData(bundle);
		handlerIntents.sendMessageDelayed(message,0);
	}

	public void onClickLateralFeed(View v){
		Message message = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuFeed");
		message.setData(bundle);
		handlerIntents.sendMessageDelayed(message,0);
	}
	
	public void onClickLateralChats(View v){
		Message message = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuChats");
		message.setData(bundle);
		handlerIntents.sendMessageDelayed(message,0);
	}

	public void onClickLateralInterests(View v){
		Message message = handlerIntents.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("menuIntent", "menuInterests");
		message.setData(bundle);
		handlerIntents.sendMessageDelayed(message,0);
	}
	
	/**
	 * The AnimationLayout sidebar is toggled only while the sliding menu is hidden, and an open
	 * sliding menu is closed.
	 */
	public void onClickLateralProfile (View v){
		if ((mLayout != null) && (!menuDesplegable.isMenuShowing()))
			mLayout.toggleSidebar(ev);
		if (menuDesplegable.isMenuShowing()) menuDesplegable.showContent();
	}

	/**
	 * Opens the sliding menu, or closes it when it is already showing.
	 */
	public void onClickLateralMenu (View v){
		if (menuDesplegable.isMenuShowing()) menuDesplegable.showContent();
		else menuDesplegable.showMenu();
	}
}
