/*
 * Shows one user's profile (the signed-in user, a friend, a stranger, or the sender of a pending
 * friend request) above a two-tab list of that user's friends or interests. onCreate restores
 * cached lists from the default SharedPreferences and calls setView, which decides which person to
 * show and what each button does. The first onResume posts updateAll, which starts getFriends or
 * getInterests for the selected tab. Their JSON results are parsed into friendsOfFriends or
 * interestsOfFriends, and refresh runnables posted through the handlers rebind the ListView on the
 * UI thread. The flags me, unknownFriend, friendRequest and isFriendAccepted steer almost every
 * branch, and AcceptFriend flips them before redrawing. onPause saves mFriend and nulls it so that
 * onResume reloads it.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.Preferences;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityInfo;
import com.bridenia.mitmi.activities.ChannelView;
import com.bridenia.mitmi.activities.InterestsActivity;
import com.bridenia.mitmi.activities.TabActivities;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.DeviceRegistrar;
import com.bridenia.mitmi.c2dm.LauncherUtils;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.messages.TabMessages;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between the UI thread, AsyncTasks and bare threads; UI changes go through
 * mHandler or mHandler2, which are created in onCreate and so post to the main thread.
 */
public class FriendsActivity extends Activity{

	/**
	 * Request code for ChangeState; onActivityResult matches it to copy the returned "state"
	 * string into textState.
	 */
	public static int CHANGE_STATE = 200;
	/**
	 * Request code for EditProfile; it must stay distinct from CHANGE_STATE, PREFERENCES and
	 * CLOSE_FRIEND because onActivityResult tells the results apart only by this number.
	 */
	public static int EDIT_PROFILE = 5;

	/**
	 * The signed-in user's friend list, restored from the "Login.mFriend" preference. Whether
	 * userID is found here decides if the profile counts as a friend (contact button, menus).
	 * onPause sets it to null after saving, and onResume reloads it.
	 */
	private ArrayList<Person> mFriend;
	/**
	 * Id of the profile being shown, taken from the "userID" extra and set to "" when that extra
	 * is missing. AcceptFriend overwrites it with the invitation sender's id.
	 */
	private String userID = "";

	private TextView textName;
	private TextView textState;
	private TextView textHometown;
	private TextView textBirthday;
	private ImageView imageFriend;
	private Button buttonFriends;
	private Button buttonInterests;
	/**
	 * True when the launching intent marks this as the signed-in user's own profile. It selects
	 * editing controls instead of contact controls.
	 */
	private boolean me = false;
	private FriendsOfFriendsAdapter friendsAdapter;
	private InterestsAdapter interestsAdapter;

	private Handler mHandler;
	private Handler mHandler2;

	/**
	 * Each task reference is kept so that starting a new run can cancel the previous one first.
	 */
	private getFriends getFriends;
	private getInterests getInterests;
	private AcceptFriend acceptFriend;
	private StartPlan startPlan;

	/**
	 * Backing list for FriendsOfFriendsAdapter. The parsers replace it with a new list instead of
	 * clearing it, and the adapter reads the field on every call, so the replacement shows after
	 * the next notify or setAdapter.
	 */
	private ArrayList<Person> friendsOfFriends;
	/**
	 * Backing list for InterestsAdapter. It stays null until the first interests parse, and
	 * getCount treats null as zero rows.
	 */
	private ArrayList<Channels> interestsOfFriends;

	private ProgressBar progressBar;

	/**
	 * From the "showCreatePlan" extra; when true, setView makes the start-plan button visible
	 * after all the other branches have run.
	 */
	private boolean showCreatePlan;
	/**
	 * Set by quitFriend so that onBackPressed returns an "update" result to the caller.
	 */
	private boolean deleteFriend;
	/**
	 * From the intent extra; onBackPressed echoes it back with userID when deleteFriend is false.
	 */
	private boolean deleteFriendSelected;

	private Button buttonContact;
	private ListView arrayListView;
	/**
	 * True for a person outside the friend list. It is forced true whenever friendRequest is set,
	 * so both flags steer setView together.
	 */
	private boolean unknownFriend;
	private boolean friendRequest = false;
	/**
	 * Index into TabMessages.invitations used by setView to build the request sender, from the
	 * "position" extra.
	 */
	private int positionFriendRequest = 0;
	private String userMeID = "";

	/**
	 * One-shot flag: the contact button sets it and opens the options menu, and
	 * onPrepareOptionsMenu clears it after inflating the contact menu.
	 */
	private boolean buttonContactPressed;
	private boolean isFriendAccepted = false;
	// Variables para los request codes
	private int PREFERENCES = 2;
	/**
	 * Request code for nested profiles opened from the list, so that a "closeMain" result can
	 * ripple back up through every stacked profile.
	 */
	private int CLOSE_FRIEND = 3;
	/**
	 * People the signed-in user has already invited, restored from
	 * "FoundFriends.personInvitedFriendship". setView disables the invite button for anyone in it.
	 */
	private ArrayList<Person> personInvitedFriendship;

	private TextView textViewsProfile;
	private LinearLayout linearViewsProfile;
	/**
	 * When false, the unknown-friend branch of setView skips posting clickButtonFriends.
	 * AcceptFriend clears it because updateAll then reloads the list itself.
	 */
	private boolean clickFriendButton;
	/**
	 * Makes onResume post updateAll on its first run and after onPause cancelled an unfinished
	 * load; other resumes keep the list already loaded.
	 */
	private boolean isViewCreated;
	/**
	 * Guard against double taps in the friends list. The first tap clears it and opens a profile,
	 * and onResume sets it back to true.
	 */
	private boolean touchFriend = true;
	private LinearLayout linearLayoutState;
	/**
	 * Activity handed to ImageLoader; it is nulled in onPause and reassigned in onResume or lazily
	 * where images are drawn.
	 */
	private Activity activity;
	private LinearLayout buttonStartPlan;
	
	/**
	 * Posted by AcceptFriend.onPostExecute to confirm the acceptance with a short toast.
	 */
	private Runnable friendAccepted = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(FriendsActivity.this, FriendsActivity.this.getApplicationContext().getResources().getString(R.string.friendAccepted), Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Starts a new thread that runs getFriendsOfFriends, which is synchronized, but only when the
	 * profile is not marked unknown.
	 */
	private Runnable getDataFriend = new Runnable() {

		@Override
		public void run() {
			Thread threadSetViewFriends = new Thread(new Runnable(){
				public void run() {
					if(!unknownFriend){
						getFriendsOfFriends("");
					}
				}
			});
			threadSetViewFriends.start();

		}
	};

	/**
	 * update
	 */
	private Runnable update = new Runnable() {

		// Redraws the profile header and rebinds every listener by rerunning setView on the
		// posting handler's thread.
		public void run() {
			setView();
		}
	};

	/**
	 * Mensaje de problema con la conexión.
	 */
	private Runnable connectionProblem = new Runnable() {

		public void run() {
			Toast.makeText(FriendsActivity.this.getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Must run on the UI thread because it touches views; the parsers post it through mHandler2
	 * once friendsOfFriends is filled.
	 */
	private Runnable refreshViewFriends = new Runnable() {

		public void run() {

			buttonFriends.setSelected(true);

			// Sorts in place, so the adapter's positions match the alphabetical order that the
			// click handler then reads by index.
			Person.sortArrayListAlphabetic(friendsOfFriends);

			// The adapter is created once and only notified after that; it needs no reference to
			// the list because it reads the field directly.
			if (friendsAdapter == null) {
				friendsAdapter = new FriendsOfFriendsAdapter(FriendsActivity.this.getApplicationContext());
			} else {
				friendsAdapter.notifyDataSetChanged();
			}
			// The adapter is set again each time because the ListView may currently hold the
			// interests adapter or null after a friend-request redraw.
			arrayListView.setAdapter(friendsAdapter);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * UI-thread counterpart of refreshViewFriends for interests, posted by
	 * getInterests.onPostExecute after a successful download.
	 */
	private Runnable refreshViewInterests = new Runnable() {

		public void run() {

			buttonInterests.setSelected(true);

			if (interestsAdapter == null) {
				interestsAdapter = new InterestsAdapter(FriendsActivity.this.getApplicationContext());
			} else {
				interestsAdapter.notifyDataSetChanged();
			}
			arrayListView.setAdapter(interestsAdapter);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Switches to the friends tab. It cancels any interests load and any earlier friends load,
	 * then starts a fresh getFriends. A cancelled AsyncTask does not deliver onPostExecute, so
	 * stale results cannot overwrite the new ones.
	 */
	private Runnable clickButtonFriends = new Runnable() {

		public void run() {
			buttonFriends.setSelected(true);
			buttonInterests.setSelected(false);
			if (getInterests != null) {
				getInterests.cancel(true);
			}
			if (getFriends != null) {
				getFriends.cancel(true);
				getFriends = null;
			}
			getFriends = new getFriends();
			getFriends.execute();
		}

	};

	/**
	 * Switches to the interests tab. It cancels the friends load and any earlier interests load,
	 * then starts a new getInterests whose result replaces interestsOfFriends.
	 */
	private Runnable clickButtonInterests = new Runnable() {

		public void run() {
			buttonFriends.setSelected(false);
			buttonFriends.setEnabled(true);
			buttonInterests.setSelected(true);

			if (getFriends != null) {
				getFriends.cancel(true);
			}
			if (getInterests != null) {
				getInterests.cancel(true);
				getInterests = null;
			}

			if (getInterests != null) {
				getInterests.cancel(true);
				getInterests = null;
			}
			// Hacer la petición para obtener los canales.
			getInterests = new getInterests();
			getInterests.execute();
		}
	};
	
	/**
	 * Posted after updateAll and after an EditProfile result that reports "update", so that the
	 * header reflects changed data.
	 */
	private Runnable updateSetView = new Runnable(){

		@Override
		public void run() {
			setView();
		}
	};

	/**
	 * Reloads the selected tab. With the friends tab selected it restarts getFriends, and with the
	 * interests tab it restarts getInterests. A pending or unaccepted request, or an unknown
	 * profile, reloads nothing. Otherwise the own profile copies the cached friend-of-friends list
	 * and other profiles go through getFriendsOfFriends. In every case it posts updateSetView, so
	 * the header is redrawn after the reload starts.
	 */
	private Runnable updateAll = new Runnable() {

		public void run() {

			// Shown right away; the refresh runnables or getInterests.onPostExecute hide it again
			// when data arrives.
			progressBar.setVisibility(View.VISIBLE);

			try {
				String dataFriend = null;
				if (buttonFriends.isSelected()) {
					if (getFriends != null) {
						getFriends.cancel(true);
						getFriends = null;
					}
					getFriends = new getFriends();
					getFriends.execute();
				} else if (buttonInterests.isSelected()) {
					if (getInterests != null) {
						getInterests.cancel(true);
						getInterests = null;
					}
					getInterests = new getInterests();
					getInterests.execute();
				} else if (friendRequest || !isFriendAccepted) {
				} else if (unknownFriend) {
				} else {
					if (userID != null && userMeID != null && userID.equals(userMeID)) {
						friendsOfFriends = new ArrayList<Person>();
						// The entries are copied one by one into a new list so that the later sort
						// in refreshViewFriends does not reorder the cached list owned by
						// Login.mUserMe.
						for (int i = 0; i < Login.mUserMe.getFriendOfFriends().size(); i++) {
							friendsOfFriends.add(Login.mUserMe.getFriendOfFriends().get(i));
						}
						mHandler2.post(refreshViewFriends);
					} else {
						getFriendsOfFriends(dataFriend);
					}
					buttonFriends.setSelected(true);
				}
				mHandler2.post(updateSetView);

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(connectionProblem);
			}
		}
	};
	/**
	 * Toast of the form "<name><textCantCall>". It shows nothing when userID is not in mFriend, so
	 * it applies only to friends.
	 */
	private Runnable cantCall = new Runnable() {

		public void run() {
			Person foundPerson = Person.findPersonByid(mFriend, userID);
			if (foundPerson != null) {
				Toast.makeText(
						FriendsActivity.this.getApplicationContext(),
						new StringBuilder(String.valueOf(foundPerson.getName())).append(
								FriendsActivity.this.getResources().getString(R.string.textCantCall)).toString(),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Runs after the user confirms the unfriend dialog. It drops the person from the signed-in
	 * user's cached friend-of-friends list, from the invited list and from mFriend, and sets
	 * deleteFriend for onBackPressed. Then a background thread sends a PUT unfriend request
	 * carrying the friend's id, opens the signed-in user's own profile and finishes this screen.
	 */
	private Runnable quitFriend = new Runnable() {

		public void run() {
			Person foundPerson = Person.findPersonByid(mFriend, userID);
			deleteFriend = true;

			Person removedFromFoF = Person.findPersonByid(Login.mUserMe.getFriendOfFriends(), userID);
			if (removedFromFoF != null) {
				Login.mUserMe.getFriendOfFriends().remove(removedFromFoF);
			}

			Person foundPersonInvited = Person.findPersonByid(personInvitedFriendship, userID);
			if (foundPersonInvited != null) {
				personInvitedFriendship.remove(foundPersonInvited);
			}

			mFriend.remove(foundPerson);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this.getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			// The list is written even when the removal empties it, so the stored preference
			// matches mFriend.
			if (mFriend != null) {
				String serializedMFriend = SerializeObjects.objectToString(mFriend);
				editor.putString("Login.mFriend", serializedMFriend);
				editor.commit();
			}

			// The network call and the navigation happen only when the person was actually in
			// mFriend; the local removals above run either way.
			if (foundPerson != null) {
				new Thread(new Runnable() {
					public void run() {
						try {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("friend", foundPerson.getUserID());
							Connection.postMethod(
									new StringBuilder("https://api.example/AppServer/api/user/").append(userMeID)
											.append("/unfriend").toString(), data, "PUT",
									Prefs.get(getApplicationContext()));
							Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
							intent.putExtra("userID", userMeID);
							intent.putExtra("me", true);
							startActivity(intent);
							// finish is called only after the request returns without an
							// exception; a failed request leaves this profile open.
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Diálogo de alerta
	 */
	private Runnable dialogoAlerta = new Runnable() {
		// Asks "<alertQuitFriend><name>?" with Yes and No buttons. Yes posts quitFriend, and No
		// just closes the dialog. It shows nothing when userID is not a friend.
		public void run() {
			final Person foundPerson = Person.findPersonByid(mFriend, userID);
			if (foundPerson != null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendsActivity.this);
				// Configuramos el mensaje del AlertDialog
				alertDialog.setMessage(new StringBuilder(String.valueOf(FriendsActivity.this.getApplicationContext()
						.getResources().getString(R.string.alertQuitFriend))).append(foundPerson.getName())
						.append("?").toString());

				alertDialog.setPositiveButton(
						FriendsActivity.this.getApplicationContext().getResources().getString(R.string.textYes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								mHandler2.post(quitFriend);
							}
						});
				alertDialog.setNegativeButton(
						FriendsActivity.this.getApplicationContext().getResources().getString(R.string.textNo),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				alertDialog.setCancelable(true);
				// Creamos el dialog.
				AlertDialog alert = alertDialog.create();
				// Mostramos el dialog
				alert.show();
			}
		}
	};

	/**
	 * Reads the extras, restores cached state, picks the initial list content and draws the
	 * header. Loading from the network starts later, in onResume, through updateAll.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_activity);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this.getBaseContext());
		// Id of the signed-in user; it defaults to "" when it was never stored, and onResume reads
		// it again.
		userMeID = prefs.getString("userID", "");

		buttonContactPressed = false;
		clickFriendButton = true;
		deleteFriend = false;
		isViewCreated = false;

		linearLayoutState = (LinearLayout) findViewById(R.id.linearLayoutActivityFriendState);
		textName = (TextView) findViewById(R.id.textViewActivityFriendsName);
		textState = (TextView) findViewById(R.id.textViewActivityFriendsState);
		textHometown = (TextView) findViewById(R.id.textViewActivityFriendsHometown);
		textBirthday = (TextView) findViewById(R.id.textViewActivityFriendsBirthday);
		imageFriend = (ImageView) findViewById(R.id.imageViewActivityFriends);
		buttonFriends = (Button) findViewById(R.id.buttonActivityFriendsFriends);
		buttonInterests = (Button) findViewById(R.id.buttonActivityFriendsInterests);
		arrayListView = (ListView) findViewById(R.id.listViewArrayFriends);

		buttonContact = (Button) findViewById(R.id.buttonFriendSendPingPong);
		buttonStartPlan = (LinearLayout) findViewById(R.id.buttonStartPlan);

		linearViewsProfile = (LinearLayout) findViewById(R.id.textViewsProfile);
		textViewsProfile = (TextView) findViewById(R.id.textViewActivityFriendsProfileViews);

		unknownFriend = false;

		mHandler = new Handler();
		mHandler2 = new Handler();

		progressBar = (ProgressBar) this.findViewById(R.id.progressBarTab);
		progressBar.setVisibility(View.VISIBLE);

		// getExtras() is dereferenced directly, so the launching intent must carry at least one
		// extra.
		userID = this.getIntent().getExtras().getString("userID");

		if (userID == null) {
			userID = "";
		}

		me = (this.getIntent().getExtras().getBoolean("me"));

		friendRequest = this.getIntent().getExtras().getBoolean("friendRequest");
		positionFriendRequest = this.getIntent().getExtras().getInt("position");

		// These extras use getBooleanExtra with a false default, so they work whether or not the
		// caller set them.
		showCreatePlan = this.getIntent().getBooleanExtra("showCreatePlan", false);

		deleteFriendSelected = this.getIntent().getBooleanExtra("deleteFriendSelected", false);

		if (this.getIntent().getBooleanExtra("fromFriendNotificationAccepted", false)) {
			isFriendAccepted = true;
		}

		friendsOfFriends = new ArrayList<Person>();

		if (this.getIntent().getExtras().getBoolean("unknownFriend")) {
			unknownFriend = true;
		}

		// A friend request is treated as an unknown person too, so both the request and the
		// unknown-friend paths see the flag.
		if (friendRequest) {
			unknownFriend = true;
		}

		// Rellenamos mi propio usuario
		if (Login.mUserMe == null) {
			// The static user object is rebuilt from its serialized preference only when it is
			// null; an empty preference yields a blank Person so later calls do not meet a null.
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if (!serializedMUserMe.equals("")) {
				Login.mUserMe = (Person) SerializeObjects.stringToObject(serializedMUserMe);
			} else {
				Login.mUserMe = new Person();
			}
		}

		// Unlike the static fields, mFriend is reloaded from preferences on every onCreate, so
		// each profile screen works on its own copy.
		String serializedMFriend = prefs.getString("Login.mFriend", "");

		if (!serializedMFriend.equals("")) {
			mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);
		} else {
			mFriend = new ArrayList<Person>();
		}

		// Invitations are needed by setView for a pending request, so they are restored here if
		// the static list is empty.
		if (TabMessages.invitations == null) {
			String serializedInvitations = prefs.getString("TabMessages.invitations", "");
			if (!serializedInvitations.equals("")) {
				TabMessages.invitations = (ArrayList) SerializeObjects.stringToObject(serializedInvitations);
			} else {
				TabMessages.invitations = new ArrayList<>();
			}
		}

		serializedMFriend = prefs.getString("FoundFriends.personInvitedFriendship", "");
		if (!serializedMFriend.equals("")) {
			personInvitedFriendship = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);
		} else {
			personInvitedFriendship = new ArrayList<Person>();
		}

		// The list is seeded with the friend-of-friends cached on the person (a friend, or the
		// user when viewing their own profile) so it has content before any network reply.
		Person foundPerson = Person.findPersonByid(mFriend, userID);
		if (foundPerson == null) {
			if (userID.equals(userMeID)) {
				foundPerson = Login.mUserMe;
			}
		}

		if (foundPerson != null) {
			for (int i = 0; i < foundPerson.getFriendOfFriends().size(); i++) {
				friendsOfFriends.add(foundPerson.getFriendOfFriends().get(i));
			}
		}

		// For the own profile the seeded list is thrown away and an empty list is shown; updateAll
		// then fetches it because setView has selected the friends tab.
		setView();
		if (me) {
			friendsOfFriends = new ArrayList<Person>();
			mHandler.post(refreshViewFriends);
		}
	}

	/**
	 * Obtener datos de los amigos
	 */
	private synchronized void getCommonFriends(String dataCommonFriends) {

		friendsOfFriends = new ArrayList<Person>();

		try {
			JSONArray array = new JSONArray(dataCommonFriends);

			for (int i = 0; i < array.length(); i++) {

				JSONObject object = array.getJSONObject(i);
				Person commonFriend = new Person();

				if (object.has("id")) {
					String id = object.getString("id");
					commonFriend.setUserID(id);
				}

				if (object.has("name")) {
					String name = object.getString("name");
					commonFriend.setName(name);
				}

				if (object.has("picture")) {
					String picture = object.getString("picture");
					commonFriend.setPicture(picture);
				}

				if (object.has("pictureBig")) {
					String pictureBig = object.getString("pictureBig");
					commonFriend.setPictureBig(pictureBig);
				}

				if (object.has("common_friends")) {
					int common_friends = object.getInt("common_friends");
					commonFriend.setCommonFriends(common_friends);
				}

				if (object.has("common_interests")) {
					int common_interests = object.getInt("common_interests");
					commonFriend.setCommonInterests(common_interests);
				}

				// Each add is also taken under the class lock, on top of the instance lock held by
				// the synchronized method.
				synchronized (FriendsActivity.class) {
					friendsOfFriends.add(commonFriend);
				}

			}
			mHandler2.post(refreshViewFriends);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Obtener datos de amigos de amigos
	 */
	private synchronized void getFriendsOfFriends(String dataFromFriend) {

		friendsOfFriends = new ArrayList<Person>();

		try {

			String id = "";
			String name = "";
			String email = "";
			String phone = "";
			String picture = "";
			String pictureBig = "";
			String lat = "";
			String lon = "";
			String address = "";
			double timestamp = 0;
			String status = "";
			String available = "";
			double lastLogin = 0;
			double signUpDate = 0;
			double statusStamp = 0;
			String place = "";

			// Timestamps arrive as strings and go through Double.parseDouble, so a non-numeric
			// value throws and ends the parse inside the catch below, without a refresh.
			JSONObject objectDataFriend = new JSONObject(dataFromFriend);

			if (friendRequest) {
				Person friend = new Person();

				if (objectDataFriend.has("id")) {
					id = objectDataFriend.getString("id");
				}
				friend.setUserID(id);

				if (objectDataFriend.has("name")) {
					name = objectDataFriend.getString("name");
				}
				friend.setName(name);

				if (objectDataFriend.has("email")) {
					email = objectDataFriend.getString("email");
				}
				friend.setEmail(email);

				if (objectDataFriend.has("picture")) {
					picture = objectDataFriend.getString("picture");
				}
				friend.setPicture(picture);

				if (objectDataFriend.has("pictureBig")) {
					pictureBig = objectDataFriend.getString("pictureBig");
				}
				friend.setPictureBig(pictureBig);

				if (objectDataFriend.has("phone")) {
					phone = objectDataFriend.getString("phone");
				}
				friend.setPhone(phone);

				if (objectDataFriend.has("location")) {
					JSONObject objectLocation = objectDataFriend.getJSONObject("location");

					if (objectLocation.has("lat")) {
						lat = objectLocation.getString("lat");
						if (lat == null) {
							lat = "";
						}
					}
					friend.setLat(lat);

					if (objectLocation.has("lon")) {
						lon = objectLocation.getString("lon");
						if (lon == null) {
							lon = "";
						}
					}
					friend.setLon(lon);

					if (objectLocation.has("address")) {
						address = objectLocation.getString("address");
					}
					friend.setAddress(address);

					if (objectLocation.has("timestamp")) {
						timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
					}
					friend.setTimestamp(timestamp);

					if (objectLocation.has("name")) {
						place = objectLocation.getString("name");
					}
					// A literal "null" place name is turned into "" so that no "null" text reaches
					// the screen.
					if (place != null) {
						if (place.equals("null")) {
							place = "";
						}
					}
					friend.setPlace(place);
				}

				if (objectDataFriend.has("status")) {
					JSONObject objectStatus = objectDataFriend.getJSONObject("status");

					if (objectStatus.has("availability")) {
						available = objectStatus.getString("availability");
					}
					friend.setAvailability(available);

					if (objectStatus.has("content")) {
						status = objectStatus.getString("content");
					}
					friend.setStatus(status);

					if (objectStatus.has("timestamp")) {
						statusStamp = Double.parseDouble(objectStatus.getString("timestamp"));
					}
					friend.setStatusStamp(statusStamp);
				}

				if (objectDataFriend.has("lastLogin")) {
					lastLogin = Double.parseDouble(objectDataFriend.getString("lastLogin"));
				}
				friend.setLastLogin(lastLogin);

				if (objectDataFriend.has("signUpDate")) {
					signUpDate = Double.parseDouble(objectDataFriend.getString("signUpDate"));
				}
				friend.setSignUpDate(signUpDate);
				synchronized (FriendsActivity.class) {
					friendsOfFriends.add(friend);
				}
			}

			// These entries are added after the request sender, so with a friend request the
			// sender is at index 0 until refreshViewFriends sorts the list.
			if (objectDataFriend.has("friends")) {

				JSONArray arrayFriendsOfFriend = objectDataFriend.getJSONArray("friends");

				for (int i = 0; i < arrayFriendsOfFriend.length(); i++) {

					Person friendsOF = new Person();

					JSONObject objectFriendsOfFriend = arrayFriendsOfFriend.getJSONObject(i);

					if (objectFriendsOfFriend.has("id")) {
						String idFriendOfFriend = objectFriendsOfFriend.getString("id");
						friendsOF.setUserID(idFriendOfFriend);
					}

					if (objectFriendsOfFriend.has("name")) {
						String nameFriendOfFriend = objectFriendsOfFriend.getString("name");
						friendsOF.setName(nameFriendOfFriend);
					}

					if (objectFriendsOfFriend.has("picture")) {
						String pictureFriendOfFriend = objectFriendsOfFriend.getString("picture");
						friendsOF.setPicture(pictureFriendOfFriend);
					}

					if (objectFriendsOfFriend.has("pictureBig")) {
						String pictureBig1 = objectFriendsOfFriend.getString("pictureBig");
						friendsOF.setPictureBig(pictureBig1);
					}

					synchronized (FriendsActivity.class) {
						friendsOfFriends.add(friendsOF);
					}

				}
			}

			mHandler2.post(refreshViewFriends);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Intereses a partir de Canales.
	 */
	private synchronized void interestsFromFriends(String dataPlace) {

		try {

			JSONArray arrayJSONChannels = new JSONArray(dataPlace);
			interestsOfFriends = new ArrayList<Channels>();

			for (int i = 0; i < arrayJSONChannels.length(); i++) {

				Channels canal = new Channels();

				JSONObject objectChannel = arrayJSONChannels.getJSONObject(i);

				if (objectChannel.has("id")) {
					canal.setId(objectChannel.getString("id"));
				}

				if (objectChannel.has("name")) {
					canal.setName(objectChannel.getString("name"));
				}

				if (objectChannel.has("description")) {
					canal.setDescription(objectChannel.getString("description"));
				}

				if (objectChannel.has("picture")) {
					canal.setPicture(objectChannel.getString("picture"));
				}

				if (objectChannel.has("icon")) {
					canal.setIcon(objectChannel.getString("icon"));
				}

				if (objectChannel.has("subscribersCount")) {
					canal.setSubscribersCount(objectChannel.getInt("subscribersCount"));
				}

				if (objectChannel.has("promoted")) {
					canal.setPromoted(objectChannel.getBoolean("promoted"));
				}

				if (objectChannel.has("type")) {
					canal.setType(objectChannel.getString("type"));
				}

				if (objectChannel.has("common")) {
					canal.setCommon(objectChannel.getBoolean("common"));
				}

				if (objectChannel.has("subscribed")) {
					canal.setSubscribed(objectChannel.getBoolean("subscribed"));
				}

				// "selected" is read after "subscribed", so when both are present it wins. It also
				// marks the entry as type "INTERESES", which the adapter uses to hide the frame
				// and to route clicks to InterestsActivity.
				if (objectChannel.has("selected")) {
					canal.setSubscribed(objectChannel.getBoolean("selected"));
					canal.setType("INTERESES");
				}

				// The section label follows the promoted flag, which stays at the Channels default
				// when the key is missing.
				if (canal.isPromoted()) {
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelPromoted));
				} else {
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelNonPromoted));
				}

				interestsOfFriends.add(canal);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setea la visibilidad de los componentes de la vista y su funcionalidad
	 * con listeners
	 */
	private void setView() {

		buttonFriends.setText(R.string.tabFriends);

		textState.setVisibility(View.VISIBLE);
		linearLayoutState.setVisibility(View.VISIBLE);
		textName.setVisibility(View.VISIBLE);
		imageFriend.setVisibility(View.VISIBLE);
		buttonContact.setVisibility(View.VISIBLE);
		buttonStartPlan.setVisibility(View.VISIBLE);
		buttonFriends.setEnabled(true);
		buttonInterests.setEnabled(true);

		// Selects the friends tab when neither tab is selected, because updateAll decides what to
		// reload from this selection.
		if (!buttonFriends.isSelected()) {
			if (!buttonInterests.isSelected()) {
				buttonFriends.setSelected(true);
			}
		}

		Person person = null;

		// Se obtiene a nosotros mismos si me es cierto.
		if (me) {
			person = Login.mUserMe;
		} else {
			person = Person.findPersonByid(mFriend, userID);
		}

		// Person lookup order: a request from someone already in mFriend uses the entry that
		// getFriendsOfFriends placed in friendsOfFriends. An unaccepted request builds a Person
		// from invitations[positionFriendRequest]. An accepted friend not yet cached is filled
		// through Login and added to mFriend. Anything else falls back to friendsOfFriends.
		if (mFriend != null && friendRequest && Person.findPersonByid(mFriend, userID) != null) {
			person = Person.findPersonByid(friendsOfFriends, userID);
		} else if (friendRequest && !isFriendAccepted) {
			Person friendRequestPerson = new Person();
			friendRequestPerson.setName(TabMessages.invitations.get(positionFriendRequest).getName());
			friendRequestPerson.setPicture(TabMessages.invitations.get(positionFriendRequest).getSenderPicture());
			friendRequestPerson.setPictureBig(TabMessages.invitations.get(positionFriendRequest).getSenderPictureBig());
			friendRequestPerson.setUserID(TabMessages.invitations.get(positionFriendRequest).getId());
			person = friendRequestPerson;
		} else if (person == null && isFriendAccepted) {
			person = Login.fillFriends(userID, getApplicationContext());
			mFriend.add(person);
		} else if (person == null) {
			person = Person.findPersonByid(friendsOfFriends, userID);
		}

		// An unknown non-request profile is built only from the name, picture, hometown and
		// birthday extras that FriendsOfFriendsAdapter puts on the intent; its user id is taken
		// from userID.
		if (unknownFriend && !friendRequest) {
			person = new Person();
			person.setUserID(userID);

			if (this.getIntent() != null && this.getIntent().getExtras() != null) {
				String name = this.getIntent().getStringExtra("name");
				String picture = this.getIntent().getStringExtra("picture");
				String hometown = this.getIntent().getStringExtra("hometown");
				double birthday = this.getIntent().getDoubleExtra("birthday", 0);

				person.setName(name);
				person.setPictureBig(picture);
				person.setHometown(hometown);
				person.setBirthday(birthday);

			}
		} else if (person == null) {
			person = Login.fillFriends(userID, FriendsActivity.this.getApplicationContext());
		}
		// Final copy for the image-tap listener, which needs the person after this method returns.
		final Person persona = person;

		// Set friend
		if (person != null) {

			imageFriend.setVisibility(View.VISIBLE);

			person.getAvailability();

			textName.setText(person.getName());

			// The birthday is stored in seconds, hence the times 1000 for Calendar. The age is the
			// current year minus the birth year, one less until this year's birthday.
			if (person.getBirthday() > 0) {
				textBirthday.setVisibility(View.VISIBLE);

				long cumple = (long) person.getBirthday();
				Calendar cal = Calendar.getInstance();
				int actualYear = cal.get(Calendar.YEAR);
				int today = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
				cal.setTimeInMillis(cumple * 1000);
				int years = cal.get(Calendar.YEAR);
				if (today < cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH))
					years++;

				textBirthday.setText(new StringBuilder(String.valueOf(actualYear - years)).append(
						getResources().getString(R.string.yearsOld)).toString());
			} else {
				textBirthday.setVisibility(View.GONE);
			}

			if (person.getHometown() != null) {
				if (!person.getHometown().equals("")) {
					textHometown.setVisibility(View.VISIBLE);
					textHometown.setText(person.getHometown());
				} else {
					textHometown.setVisibility(View.GONE);
				}
			} else {
				textHometown.setVisibility(View.GONE);
			}

			String status = person.getStatus();
			if (status == null) {
				status = "";
			}
			if (!status.equals("")) {
				linearLayoutState.setVisibility(View.VISIBLE);
				textState.setText(status);
			} else {
				linearLayoutState.setVisibility(View.GONE);
			}

			// The own profile with no status shows the "add new state" prompt, and tapping the
			// state row opens ChangeState for a CHANGE_STATE result.
			if (me && status.equals("")) {
				linearLayoutState.setVisibility(View.VISIBLE);
				textState.setText(getApplicationContext().getResources().getString(R.string.textAddNewState));
			}

			if (me) {
				buttonStartPlan.setVisibility(View.INVISIBLE);
				linearLayoutState.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), ChangeState.class);
						startActivityForResult(intent, CHANGE_STATE);
					}
				});

				linearViewsProfile.setVisibility(View.VISIBLE);
				textViewsProfile.setText(String.valueOf(person.getViewsCount()));
			}

			// Only friends get the contact button. It sets buttonContactPressed and opens the
			// options menu, so onPrepareOptionsMenu builds the call/SMS/email menu instead of the
			// normal one.
			if (Person.findPersonByid(mFriend, userID) == null) {
				buttonContact.setVisibility(View.GONE);
			} else if (!me) {
				if (!friendRequest) {
					buttonContact.setVisibility(View.VISIBLE);
					buttonContact.setEnabled(true);
					buttonContact.setText(R.string.textContactFriend);
					buttonContact.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							buttonContactPressed = true;
							openOptionsMenu();
						}
					});
				}
			}

			// On the own profile the same button opens EditProfile, and an "update" result later
			// triggers a redraw.
			if (me) {
				buttonContact.setVisibility(View.VISIBLE);
				buttonContact.setText(R.string.editProfile);
				buttonContact.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), EditProfile.class);
						startActivityForResult(intent, EDIT_PROFILE);

						try {
							FlurryAgent.logEvent("Perfil: editar perfil");
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}

			// A pending request hides the state row and the plan button, renames the first tab to
			// common friends, clears the list until that load finishes, and turns the contact
			// button into "accept", which restarts AcceptFriend on each tap.
			if (friendRequest) {
				textState.setVisibility(View.GONE);
				buttonStartPlan.setVisibility(View.GONE);
				linearLayoutState.setVisibility(View.INVISIBLE);

				textName.setVisibility(View.VISIBLE);
				imageFriend.setVisibility(View.VISIBLE);
				buttonContact.setVisibility(View.VISIBLE);

				buttonFriends.setEnabled(true);
				buttonFriends.setSelected(true);
				buttonFriends.setText(R.string.buttonCommonFriends);

				mHandler2.post(clickButtonFriends);

				buttonInterests.setEnabled(true);
				buttonInterests.setBackgroundResource(R.drawable.btn_custom_right_short);
				arrayListView.setAdapter(null);

				buttonContact = (Button) findViewById(R.id.buttonFriendSendPingPong);
				buttonContact.setText(getResources().getString(R.string.buttonAcceptFriend));
				buttonContact.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (acceptFriend != null) {
							acceptFriend.cancel(true);
							acceptFriend = null;
						}
						acceptFriend = new AcceptFriend();
						acceptFriend.execute();
					}
				});
			} else if (unknownFriend) {
				buttonStartPlan.setVisibility(View.GONE);
				textState.setVisibility(View.GONE);
				linearLayoutState.setVisibility(View.INVISIBLE);

				buttonContact.setVisibility(View.VISIBLE);
				buttonContact.setText(getResources().getString(R.string.buttonInviteUnknownFriend));

				final Person personAdded = person;
				if (Person.findPersonByid(personInvitedFriendship, person.getUserID()) != null) {
					buttonContact.setEnabled(false);
				}

				buttonContact.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The person is added to the invited list and the button disabled before
						// the request is sent, so a second tap cannot post twice; a failed request
						// is only logged.
						personInvitedFriendship.add(personAdded);
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString(
								"FoundFriends.personInvitedFriendship",
								SerializeObjects.objectToString(personInvitedFriendship)).commit();
						buttonContact.setEnabled(false);

						new Thread(new Runnable() {

							public void run() {
								try {

									HashMap<String, String> friendID = new HashMap<String, String>();
									friendID.put("friend_id", userID);

									Connection.postMethod(
											new StringBuilder("https://api.example/AppServer/api/user/").append(
													userMeID).toString(), friendID, "POST",
											Prefs.get(getApplicationContext()));

									mHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), R.string.friendInvitedFriendship,
													Toast.LENGTH_SHORT).show();

										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();

					}
				});

				buttonFriends.setEnabled(true);
				buttonFriends.setSelected(true);
				buttonFriends.setText(R.string.buttonCommonFriends);
				// clickFriendButton is false after an acceptance, because updateAll already
				// reloads the list in that case.
				if (clickFriendButton) {
					mHandler2.post(clickButtonFriends);
				}
				buttonInterests.setEnabled(true);
				buttonInterests.setBackgroundResource(R.drawable.btn_custom_right_short);

				arrayListView.setAdapter(null);
			}

			// Checked last, so the extra overrides every branch above that hid the plan button.
			if (showCreatePlan) {
				buttonStartPlan.setVisibility(View.VISIBLE);
			}
			
			if(activity == null){
				activity = this;
			}
			
			ImageLoader imageLoader = new ImageLoader(getApplicationContext());

			// The large picture is preferred, and the small one is used when the large URL is null
			// or empty.
			if (person.getPictureBig() != null && !person.getPictureBig().equals("")) {
				imageLoader.DisplayImage(person.getPictureBig(), activity, imageFriend, true, false);
			} else {
				imageLoader.DisplayImage(person.getPicture(), activity, imageFriend, true, false);
			}

			if (me) {
				imageFriend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), EditProfile.class);
						startActivityForResult(intent, EDIT_PROFILE);
						try {
							FlurryAgent.logEvent("Perfil: editar perfil");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {

				// On another user's profile a tap opens the cached picture file in an external
				// image viewer; nothing opens when FileCache returns no file.
				imageFriend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						FileCache file = new FileCache(getApplicationContext());

						String picture;
						if (persona.getPictureBig() != null && !persona.getPictureBig().equals("")) {
							picture = persona.getPictureBig();
						} else {
							picture = persona.getPicture();
						}

						File pict = file.getFile(picture);
						if (pict != null) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							String path = pict.getAbsolutePath();

							// replaceAll removes every "/mnt" in the path, for example
							// "/mnt/sdcard/a.jpg" becomes "/sdcard/a.jpg", before it is wrapped in
							// a file URI.
							if (path.contains("/mnt/")) {
								path = path.replaceAll("/mnt", "");
							}
							intent.setDataAndType(Uri.parse("file://" + path), "image/*");
							startActivity(intent);
						}
					}
				});
			}

			buttonFriends.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A load is posted only when the tab is not already selected, so tapping the
					// active tab refetches nothing; the analytics event is logged either way.
					if (!buttonFriends.isSelected()) {
						mHandler2.post(clickButtonFriends);
					}

					if (me) {
						try {
							FlurryAgent.logEvent("Perfil: mostrar amigos");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							FlurryAgent.logEvent("Perfil amigo: mostrar amigos");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			});

			buttonInterests.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (!buttonInterests.isSelected()) {
						mHandler2.post(clickButtonInterests);
					}

					if (me) {
						try {
							FlurryAgent.logEvent("Perfil: mostrar Check Ins");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							FlurryAgent.logEvent("Perfil amigo: mostrar Check Ins");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

			});

			// The id is captured now so the plan is created for the person shown at this redraw,
			// even if userID changes later.
			final String personID = person.getUserID();

			buttonStartPlan.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (startPlan != null) {
						startPlan.cancel(true);
						startPlan = null;
					}
					startPlan = new StartPlan();
					startPlan.execute(personID);
				}
			});
		}
	}

	/**
	 * Start plan
	 */
	private class StartPlan extends AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FriendsActivity.this);
			progressDialog.setMessage(FriendsActivity.this.getResources().getString(R.string.creatingActivity));

			// show() is wrapped because the window may no longer be able to show a dialog; the
			// task goes on either way.
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Crear actividad en el servidor.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("visibility", "PRIVATE");
			data.put("category", "OTROS");
			data.put("user_ids", params[0]);

			String s;
			try {
				s = Connection.postMultiPart(
						new StringBuilder("https://api.example/AppServer/api/activity/").append(userMeID)
								.toString(), data, "POST", FriendsActivity.this.getApplicationContext());

				if (s != null) {

					String dataActivity = Connection.getURLContent("https://api.example/AppServer/api/activity/"
							+ s + "/info", Prefs.get(FriendsActivity.this.getApplicationContext()));

					TabActivities.getActivityInfo(dataActivity, FriendsActivity.this.getApplicationContext(), s);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in creating or fetching the activity makes the result null, so no
				// screen is opened.
				s = null;
			}

			return s;

		}

		@Override
		protected void onPostExecute(String result) {

			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (result != null) {
					Intent intent = new Intent(getApplicationContext(), ActivityInfo.class);
					startActivity(intent);
				}
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Obtener amigos del amigo.
	 */
	private class getFriends extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar = (ProgressBar) FriendsActivity.this.findViewById(R.id.progressBarTab);
			}
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String urlUser;
			String data = null;
			try {
				urlUser = "https://api.example/AppServer/api/user/" + userID + "/friends?viewer_id=" + userMeID;

				data = Connection.getURLContent(urlUser, Prefs.get(FriendsActivity.this.getApplicationContext()));

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(connectionProblem);
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// Parsing happens here on the UI thread, so getCommonFriends and its refresh post
				// run on the main looper.
				getCommonFriends(result);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Obtener intereses
	 */
	private class getInterests extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String data = null;
			try {

				data = Connection.getURLContent(
						new StringBuilder("https://api.example/AppServer/api/user/").append(userID)
								.append("/interests?viewer_id=").append(userMeID).toString(), Prefs.get(getApplicationContext()));

			} catch (Exception e) {

				e.printStackTrace();
			}

			return data;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			if (result != null) {
				interestsFromFriends(result);
				mHandler.post(refreshViewInterests);
			} else {
				mHandler.post(connectionProblem);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * AcceptFriend de notificaciones.
	 */
	private class AcceptFriend extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}

			isFriendAccepted = true;
			friendRequest = false;
			unknownFriend = false;

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// The "position" extra selects the invitation. Its id becomes the new userID, so
				// later loads and menus address the sender.
				int position = FriendsActivity.this.getIntent().getExtras().getInt("position");
				positionFriendRequest = position;

				HashMap<String, String> friendID = new HashMap<String, String>();
				String senderID = TabMessages.invitations.get(position).getId();
				userID = senderID;
				friendID.put("friend_id", senderID);

				Connection.postMethod(
						new StringBuilder("https://api.example/AppServer/api/user/").append(userMeID).toString(),
						friendID, "POST", Prefs.get(FriendsActivity.this.getApplicationContext()));
				return senderID;

			} catch (Exception e) {
				e.printStackTrace();
			}

			// On error the result is null, so onPostExecute restores the request state and shows
			// the connection problem message.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				friendRequest = true;
				unknownFriend = true;
				isFriendAccepted = getIntent().getBooleanExtra("fromFriendNotificationAccepted", false);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				mHandler.post(connectionProblem);
				super.onPostExecute(result);
				return;
			}
			clickFriendButton = false;
			mHandler.post(friendAccepted);
			mHandler.post(updateAll);
			super.onPostExecute(result);
		}

	}

	/**
	 * FriendsOfFriendsAdapter para mostrar los datos.
	 */
	private class FriendsOfFriendsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		public ImageLoader imageLoader;

		public FriendsOfFriendsAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		/**
		 * ViewHolder como se describe en la documentacion de Android. Para
		 * mejorar el rendimiento holds views en esta clase.
		 */
		private class ViewHolder {

			private TextView textName;
			private ImageView imageFriend;
			private TextView textCommonFriends;
			private TextView textCommonFriendsNumber;
			private TextView textCommonInterests;
			private TextView textCommonInterestsNumber;
			private LinearLayout linearLayout;
		}

		public int getCount() {
			return friendsOfFriends != null ? friendsOfFriends.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A new row is inflated only when no recycled view is offered; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.friends_of_friends_arraylist, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder = new ViewHolder();

				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameFriendsOfFriends);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewFriendsOfFriends);
				holder.textCommonFriends = (TextView) convertView.findViewById(R.id.textCommonFriends);
				holder.textCommonFriendsNumber = (TextView) convertView.findViewById(R.id.textCommonFriendsNumber);
				holder.textCommonInterests = (TextView) convertView.findViewById(R.id.textCommonInterests);
				holder.textCommonInterestsNumber = (TextView) convertView
						.findViewById(R.id.textCommonInterestsNumber);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutFriendsOfFriends);
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Opens the tapped person's profile in a new FriendsActivity. Non-friends other than
			// the user get unknownFriend plus name, the large picture is preferred, and "me" is
			// set for the user's own id. CLOSE_FRIEND lets a closeMain result ripple back.
			// touchFriend blocks further taps until onResume.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (touchFriend) {
						touchFriend = false;

						FriendsActivity.this.progressBar.setVisibility(View.VISIBLE);
						String userID = friendsOfFriends.get(position).getUserID();

						Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);

						if (userID != null) {
							if (Person.findPersonByid(mFriend, userID) == null) {
								if (!userID.equals(userMeID)) {

									intent.putExtra("unknownFriend", true);
									intent.putExtra("name", friendsOfFriends.get(position).getName());

								}
							}
						}

						String pictureBig = friendsOfFriends.get(position).getPictureBig();
						if (pictureBig != null) {
							if (!pictureBig.equals("")) {
								intent.putExtra("picture", pictureBig);
							} else {
								intent.putExtra("picture", friendsOfFriends.get(position).getPicture());
							}
						} else {
							intent.putExtra("picture", friendsOfFriends.get(position).getPicture());
						}

						intent.putExtra("userID", userID);
						intent.putExtra("getData", true);

						if (userID.equals(userMeID)) {
							intent.putExtra("me", true);
						} else {
							intent.putExtra("me", false);
						}

						startActivityForResult(intent, CLOSE_FRIEND);
					}

				}
			};

			holder.linearLayout.setOnClickListener(onClickListener);

			if (friendsOfFriends.get(position) != null) {
				if (position >= 0) {
					if(activity == null){
						activity = FriendsActivity.this;
					}
					holder.textName.setText(friendsOfFriends.get(position).getName());
					imageLoader.DisplayImage(friendsOfFriends.get(position).getPicture(), activity, holder.imageFriend);

					// Common counts show only above one: a count of 1 hides both the label and the
					// number, and 2 shows "2".
					if (friendsOfFriends.get(position).getCommonFriends() > 1) {
						holder.textCommonFriends.setVisibility(View.VISIBLE);
						holder.textCommonFriendsNumber.setVisibility(View.VISIBLE);
						holder.textCommonFriendsNumber.setText(String.valueOf(friendsOfFriends.get(position)
								.getCommonFriends()));
					} else {
						holder.textCommonFriends.setVisibility(View.GONE);
						holder.textCommonFriendsNumber.setVisibility(View.GONE);
					}

					if (friendsOfFriends.get(position).getCommonInterests() > 1) {
						holder.textCommonInterests.setVisibility(View.VISIBLE);
						holder.textCommonInterestsNumber.setVisibility(View.VISIBLE);
						holder.textCommonInterestsNumber.setText(String.valueOf(friendsOfFriends.get(position)
								.getCommonInterests()));
					} else {
						holder.textCommonInterests.setVisibility(View.GONE);
						holder.textCommonInterestsNumber.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Adapter para los intereses.
	 */
	private class InterestsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoader;

		public InterestsAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		/**
		 * ViewHolder como se describe en la documentacion de Android. Para
		 * mejorar el rendimiento holds views en esta clase.
		 */
		private class ViewHolder {

			private TextView textName;
			private TextView textSubscribers;
			private ImageView imageChannel;
			private LinearLayout linearMarco;
			private LinearLayout linearLayoutChannels;

		}

		public int getCount() {
			return interestsOfFriends != null ? interestsOfFriends.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Row 0 and any RelativeLayout view are always inflated fresh; only other recycled
			// rows reuse their holder.
			if (convertView == null || (convertView instanceof RelativeLayout) || position == 0) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_channels, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel);
				holder.textSubscribers = (TextView) convertView.findViewById(R.id.textViewSubscribers);
				holder.imageChannel = (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
				holder.linearMarco = (LinearLayout) convertView.findViewById(R.id.linearMarco);
				holder.linearLayoutChannels = (LinearLayout) convertView.findViewById(R.id.linearLayoutChannels);
				holder.linearLayoutChannels.setFocusable(false);
				holder.linearLayoutChannels.setClickable(true);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			OnClickListener onClickListener = new OnClickListener() {

				public void onClick(View v) {
					// The index is checked again at click time because interestsOfFriends may have
					// been replaced since the row was bound.
					if (interestsOfFriends != null) {
						if (position < interestsOfFriends.size()) {
							if (interestsOfFriends.get(position) != null) {
								if (position >= 0) {

									if (interestsOfFriends.get(position).getType() != null) {
										// Type "INTERESES", set by the parser for "selected"
										// entries, opens InterestsActivity; every other type,
										// including null, opens ChannelView with the channel's
										// details.
										if (interestsOfFriends.get(position).getType().equals("INTERESES")) {
											Intent intent = new Intent(getApplicationContext(), InterestsActivity.class);
											intent.putExtra("name", interestsOfFriends.get(position).getName());
											intent.putExtra("id", interestsOfFriends.get(position).getId());
											intent.putExtra("selected", interestsOfFriends.get(position).isSubscribed());
											startActivity(intent);
										} else {
											Intent intent = new Intent(getApplicationContext(), ChannelView.class);
											intent.putExtra("description", interestsOfFriends.get(position)
													.getDescription());
											intent.putExtra("picture", interestsOfFriends.get(position).getPicture());
											intent.putExtra("subscribers", interestsOfFriends.get(position)
													.getSubscribersCount());
											intent.putExtra("channel_id", interestsOfFriends.get(position).getId());
											intent.putExtra("channelName", interestsOfFriends.get(position).getName());
											intent.putExtra("subscribedToChannel", interestsOfFriends.get(position)
													.isSubscribed());
											startActivity(intent);
										}
									} else {
										Intent intent = new Intent(getApplicationContext(), ChannelView.class);
										intent.putExtra("description", interestsOfFriends.get(position).getDescription());
										intent.putExtra("picture", interestsOfFriends.get(position).getPicture());
										intent.putExtra("subscribers", interestsOfFriends.get(position)
												.getSubscribersCount());
										intent.putExtra("channel_id", interestsOfFriends.get(position).getId());
										intent.putExtra("channelName", interestsOfFriends.get(position).getName());
										intent.putExtra("subscribedToChannel", interestsOfFriends.get(position)
												.isSubscribed());
										startActivity(intent);
									}

								}
							}
						}
					}
				}
			};

			holder.linearLayoutChannels.setOnClickListener(onClickListener);

			if (interestsOfFriends != null) {
				if (position < interestsOfFriends.size()) {
					if (interestsOfFriends.get(position) != null) {
						if (position >= 0) {
							holder.linearMarco.setVisibility(View.VISIBLE);

							holder.textName.setText(interestsOfFriends.get(position).getName());

							if (interestsOfFriends.get(position).isCommon()) {
								holder.textSubscribers.setVisibility(View.VISIBLE);
								holder.textSubscribers.setText(R.string.common);
							} else {
								holder.textSubscribers.setVisibility(View.GONE);
							}

							if (interestsOfFriends.get(position).getType() != null) {
								if (interestsOfFriends.get(position).getType().equals("INTERESES")) {
									// Interest rows hide the frame that channel rows show around
									// their picture.
									holder.linearMarco.setVisibility(View.GONE);
								}
							}

							if (interestsOfFriends.get(position).getIcon() != null) {
								if (!interestsOfFriends.get(position).getIcon().equals("")) {
									try {
										// Spaces in the icon URL are encoded first, for example "a
										// b.png" becomes "a%20b.png".
										imageLoader.DisplayImage(interestsOfFriends.get(position).getIcon()
												.replaceAll(" ", "%20"), FriendsActivity.this, holder.imageChannel);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									holder.imageChannel.setImageResource(R.drawable.placeholder_channel);
								}
							} else {
								holder.imageChannel.setImageResource(R.drawable.placeholder_channel);
							}
						}
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Saves mFriend only when it is non-empty, then nulls it so that onResume reads it back from
	 * preferences. Running loads are cancelled so they cannot post results into a paused screen.
	 */
	@Override
	protected void onPause() {
		
		activity = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this.getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();

		if (mFriend != null && mFriend.size() > 0) {
			String serializedMFriend = SerializeObjects.objectToString(mFriend);
			editor.putString("Login.mFriend", serializedMFriend);
			editor.commit();
			mFriend = null;
		}

		if (getFriends != null) {
			if (getFriends.getStatus() != AsyncTask.Status.FINISHED) {
				isViewCreated = false;
			}
			getFriends.cancel(true);
		}

		if (getInterests != null) {
			if (getInterests.getStatus() != AsyncTask.Status.FINISHED) {
				isViewCreated = false;
			}
			getInterests.cancel(true);
		}

		super.onPause();
	}

	/**
	 * Reads userMeID again and restores any list that onPause released. updateAll is posted on
	 * the first resume and after onPause cancelled a load, since isViewCreated is set right after.
	 */
	@Override
	protected void onResume() {
		activity = this;
		
		touchFriend = true;
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
		progressBar.setVisibility(View.GONE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this.getBaseContext());
		userMeID = prefs.getString("userID", "");

		if (personInvitedFriendship == null) {
			String serializedMFriend = prefs.getString("FoundFriends.personInvitedFriendship", "");
			if (!serializedMFriend.equals("")) {
				personInvitedFriendship = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);
			} else {
				personInvitedFriendship = new ArrayList<Person>();
			}
		}

		if (mFriend == null) {
			String serializedMFriend = prefs.getString("Login.mFriend", "");
			if (!serializedMFriend.equals("")) {
				mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);
			} else {
				mFriend = new ArrayList<Person>();
			}
		}

		if (!isViewCreated) {

			mHandler.post(updateAll);

		}
		isViewCreated = true;

		super.onResume();
	}

	/**
	 * Rebuilt every time the menu opens. After the contact button the menu depends on whether the
	 * friend's phone parses (full contact menu or one without number). Otherwise the own id gets
	 * the edit-profile menu, and an empty id on either side or any other user gets the friend
	 * menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		if (buttonContactPressed) {
			buttonContactPressed = false;

			String numberParsed = LauncherUtils
					.parseTelephoneNumber(Person.findPersonByid(mFriend, userID).getPhone());
			if (numberParsed != null) {
				inflater.inflate(R.menu.tab_contact_friend, menu);
			} else {
				inflater.inflate(R.menu.tab_contact_friend_without_number, menu);
			}

		} else if (userMeID.equals("") || userID.equals("")) {
			inflater.inflate(R.menu.tab_friend, menu);
		} else if (userMeID.equals(userID)) {
			inflater.inflate(R.menu.tab_edit_profile, menu);
		} else {
			inflater.inflate(R.menu.tab_friend, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Refresh reruns updateAll, which restarts the load for the selected tab and redraws
			// the header.
			case R.id.tab_update:
	
				this.mHandler.post(this.updateAll);
	
				return true;
	
			case R.id.tab_edit_profile:
	
				try {
					FlurryAgent.logEvent("Perfil: editar perfil");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				Intent intentEdit = new Intent(getApplicationContext(), EditProfile.class);
				this.startActivityForResult(intentEdit, EDIT_PROFILE);
	
				return true;
	
			case R.id.tab_preferences:
	
				// Loggear evento preferencias
				try {
					FlurryAgent.logEvent("Pantalla perfil: ir a ajustes");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				Intent intent = new Intent(getApplicationContext(), Preferences.class);
				startActivityForResult(intent, PREFERENCES);
	
				return true;
	
			// Works only for friends: a null, empty or unparsable phone number posts cantCall,
			// which names the friend in a toast.
			case R.id.tab_call: {
	
				final Person foundPerson = Person.findPersonByid(mFriend, userID);
				if (foundPerson != null) {
	
					try {
						FlurryAgent.logEvent("Perfil amigo: llamar");
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					String phone = foundPerson.getPhone();
					if (phone != null) {
						if (!phone.equals("")) {
							String phoneParsed = LauncherUtils
									.parseTelephoneNumber(foundPerson.getPhone());
							if (phoneParsed == null) {
								this.mHandler.post(cantCall);
							} else {
								startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneParsed)));
							}
						} else {
							this.mHandler.post(cantCall);
						}
					} else {
						this.mHandler.post(cantCall);
					}
				}
				return true;
			}
	
			case R.id.tab_quit_friend:
	
				this.mHandler.post(dialogoAlerta);
	
				try {
					FlurryAgent.logEvent("Perfil amigo: dejar de ser amigo");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				return true;
	
			case R.id.tab_email:
	
				// The email intent puts the friend's address in EXTRA_EMAIL, with "plain/text" as
				// its type.
				final Person foundPersonEmail = Person.findPersonByid(mFriend, userID);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { foundPersonEmail.getEmail() });
				startActivity(emailIntent);
	
				try {
					FlurryAgent.logEvent("Perfil amigo: enviar email");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				return true;
	
			// Opens the SMS composer addressed to the parsed number; a null, empty or unparsable
			// phone posts cantCall instead.
			case R.id.tab_sms: {
	
				final Person foundPersonSMS = Person.findPersonByid(mFriend, userID);
				if (foundPersonSMS != null) {
	
					try {
						FlurryAgent.logEvent("Perfil amigo: enviar SMS");
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					String phone = foundPersonSMS.getPhone();
					if (phone != null) {
	
						if (!phone.equals("")) {
	
							String phoneParsed = LauncherUtils
									.parseTelephoneNumber(foundPersonSMS.getPhone());
	
							if (phoneParsed != null) {
								final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
								smsIntent.putExtra("address", phoneParsed);
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
							} else {
								mHandler.post(cantCall);
							}
	
						} else {
							mHandler.post(cantCall);
						}
					} else {
						mHandler.post(cantCall);
					}
				}
				return true;
			}
	
			// Hands userID to SendPingPong, which is started without expecting a result.
			case R.id.tab_ping_pong:
	
				Intent intentPingPong = new Intent(getApplicationContext(), SendPingPong.class);
				intentPingPong.putExtra("userID", userID);
				startActivity(intentPingPong);
	
				try {
					FlurryAgent.logEvent("Perfil amigo: enviar ping pong");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The result goes to the parent when this screen is embedded in one, otherwise to this
	 * activity. deleteFriend takes precedence, so a friend removed here reports "update" instead
	 * of "deleteFriendSelected".
	 */
	@Override
	public void onBackPressed() {
		if (deleteFriend) {
			// Metemos un bundle y un intent para indicar que hay que
			// actualizar.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("update", true);
			intent.putExtras(bundle);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				getParent().setResult(Activity.RESULT_OK, intent);
			}
		} else if (deleteFriendSelected) {
			// Metemos un bundle y un intent donde pondremos al usuario que ha
			// sido eliminado.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteFriendSelected", true);
			// Coger el usuario
			bundle.putString("userID", userID);
			intent.putExtras(bundle);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				getParent().setResult(Activity.RESULT_OK, intent);
			}
		}
		super.onBackPressed();
	}

	/**
	 * Acts only when the result carries extras, and resultCode is not checked. It handles a new
	 * state text, an edit-profile redraw, logout from preferences, and a closeMain passed up from
	 * a nested profile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (data != null) {
			if (data.getExtras() != null) {
				if(requestCode == CHANGE_STATE){
					String state = data.getExtras().getString("state");

					if (textState == null) {
						textState = (TextView) findViewById(R.id.textViewActivityFriendsState);
					}

					textState.setText(state);
				}else if(requestCode == EDIT_PROFILE){
					
					boolean update = data.getExtras().getBoolean("update");
					if(update){
						mHandler.post(updateSetView);
					}
					
				}else if (requestCode == PREFERENCES) {
					
					boolean closeMain = data.getExtras().getBoolean("closeMain");
					boolean stayInMainActivity = data.getExtras().getBoolean("stayInMainActivity");
					// On logout from preferences the device is unregistered and any valid Facebook
					// session is logged out, before this screen finishes.
					if (closeMain) {

						// Dar de baja el dispositivo en el servidor
						DeviceRegistrar.unregisterWithServer(this.getApplicationContext(), "");

						// Desconectarse de facebook si se esta logueado
						Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						if (mFacebook.isSessionValid()) {
							SessionEvents.onLogoutBegin();
							AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
							asyncRunner.logout(this.getApplicationContext(), new LogoutRequestListener());
						}
						if (stayInMainActivity) {
							// With stayInMainActivity the main screen is brought to the top,
							// clearing the stack above it, and a closeMain result is also set
							// before finishing.
							Intent intent = new Intent(getApplicationContext(), Mitmi.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							Bundle bundle = new Bundle();
							bundle.putBoolean("closeMain", true);
							intent.putExtras(bundle);
							if (getParent() == null) {
								setResult(Activity.RESULT_OK, intent);
							} else {
								getParent().setResult(Activity.RESULT_OK, intent);
							}
							finish();
						} else {
							finish();
						}
					}
				} else if (requestCode == CLOSE_FRIEND) {

					boolean closeMain = data.getExtras().getBoolean("closeMain");
					// A nested profile asked to close everything, so the same closeMain result is
					// passed to this screen's caller before finishing, which repeats up the chain.
					if (closeMain) {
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
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports the end of logout to SessionEvents once the asynchronous logout request completes.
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
	 * Analytics sessions are opened here and closed in onStop; userMeID is already read in
	 * onCreate by the time onStart runs.
	 */
	@Override
	public void onStart() {
		super.onStart();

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

		super.onDestroy();
	}

}
