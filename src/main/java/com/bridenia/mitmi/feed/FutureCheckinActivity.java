/*
 * Screen for composing a planned activity at a place and posting it to the server. onCreate reads
 * the place, photo and proposal extras and wires buttons that open sub-screens for invitees, date,
 * channels, Twitter and Facebook login. onActivityResult stores what those screens return in
 * fields, and onResume redraws the button labels from them. On save, compruebaFutureCheckin checks
 * the device calendar for overlapping events and may offer an SMS to phone invitees, then the
 * CreateFutureCheckin task posts every collected field. After success the screen either finishes
 * at once (proposals) or offers to add the event to a calendar first.
 */
package com.bridenia.mitmi.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.ChooseCalendar;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ChannelSelection;
import com.bridenia.mitmi.activities.TabActivityWho;
import com.bridenia.mitmi.auxClases.CalendarArray;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.c2dm.Prefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Implements TextWatcher only so onTextChanged can hide the save button while the description is
 * empty.
 */
public class FutureCheckinActivity extends Activity implements TextWatcher{

	private EditText editDescription;
	private Button buttonInvite,buttonDate,buttonSave;
	private ToggleButton toggleFacebook,toggleTwitter,toggleMitpoint;
	private TextView textAddress,textTitle;
	private LinearLayout linearLayoutListFriendsPicture;
	private ImageView imageViewQuickPhoto;
	private ProgressBar progressBar;
	/**
	 * Set when the Twitter connect screen is opened for lack of a stored token; onResume reads it
	 * to set the toggle to whether a token now exists.
	 */
	private boolean twitterPressed;
	/**
	 * The running upload task, kept so createFutureCheckin can cancel an earlier one before
	 * starting a new one.
	 */
	private CreateFutureCheckin createFutureCheckin;

	// Variable off selected invited
	private final int INVITE = 10;

	// The real variable off selected timestamp
	private long startDate, endDate;

	// Variable off selected time category
	private final int DATE = 15;
	/**
	 * Zero means "no coordinate": doInBackground leaves out lat/lon when zero, and
	 * createFutureCheckin needs both non-zero unless a place id exists or this is a proposal.
	 */
	private double placeLat = 0, placeLon = 0;
	private String placeName = "", placeAddress = "", placeId = "", placeSource = "";
	private String interest;

	/**
	 * These invitee strings come back from the invite screen as comma-separated lists and are
	 * counted by splitting on commas.
	 */
	private String mitmiFriends;
	private String facebookFriendsJSON;
	private String facebookFriends;
	private String phoneFriends;
	private String emailFriends;
	/**
	 * Category key from the date screen; when present, onResume labels the date button with its
	 * category name instead of the relative start time.
	 */
	private String dateInterval;
	/**
	 * Set once the login result has been handled in onActivityResult, so
	 * LoginDialogListener.onComplete does not save the session and show the privacy dialog a
	 * second time.
	 */
	private boolean registerFacebook;

	private Handler mHandler;
	/**
	 * Sum of all invitee list sizes, shown on the invite button in onResume once above zero.
	 */
	private int numInvites;

	private Facebook mFacebook;

	// Variable off check if create activity from news feed proposal
	private boolean fromProposal;

	/**
	 * URI string of an attached photo; previewed in onCreate and sent as "picture".
	 */
	private String image;

	// Variable for alert facebook privacy
	private String FACEBOOK_PRIVACY = "";

	/**
	 * onActivityResult matches the literal 500, which equals this value.
	 */
	private final int CHANNEL_SELECTION = 500;
	/**
	 * Last channel selection; passed back to the channel screen so it can preselect, and sent as
	 * channel_ids.
	 */
	private String channelIDS;

	/**
	 * Only sets up views, extras and listeners; nothing is sent until the save button is pressed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.future_checkin);

		this.twitterPressed = false;
		this.registerFacebook = false;

		// Captured as final so the toggle listeners below can read tokens when they fire.
		final SharedPreferences prefs = Prefs.get(this);

		mHandler = new Handler();

		editDescription = (EditText)findViewById(R.id.editTextFutureCheckin);
		buttonInvite = (Button)findViewById(R.id.buttonFutureCheckinInvite);
		buttonDate = (Button)findViewById(R.id.buttonFutureCheckinDate);
		textAddress = (TextView)findViewById(R.id.textFutureCheckinAddress);
		progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
		textTitle = (TextView)findViewById(R.id.textViewTitleFutureCheckin);

		editDescription.addTextChangedListener(this);

		// Missing string extras come back null and missing lat/lon as 0, which the rest of the
		// class treats as "not given".
		if (getIntent() != null && getIntent().getExtras() != null){
			this.interest = getIntent().getStringExtra("interest");
			this.placeAddress = getIntent().getStringExtra("address");
			this.placeLat = getIntent().getDoubleExtra("lat", 0);
			this.placeLon = getIntent().getDoubleExtra("lon", 0);
			this.placeName = getIntent().getStringExtra("name");
			this.placeId = getIntent().getStringExtra("id");
			this.placeSource = getIntent().getStringExtra("source");
			this.fromProposal = getIntent().getBooleanExtra("fromProposal", false);
			this.image = getIntent().getStringExtra("image");
			// Label priority is place name, then address; with neither and a proposal, the whole
			// place section is hidden and the title switches to the proposal text.
			if (this.placeName != null){
				textAddress.setText(this.placeName);
			}else{
				if (this.placeAddress != null){
					textAddress.setText(this.placeAddress);
				}else{
					if (fromProposal){
						LinearLayout linearFutureCheckin = (LinearLayout)findViewById(R.id.linearFutureCheckin);
						linearFutureCheckin.setVisibility(View.GONE);
						textTitle.setText(R.string.textProposal);
					}
				}
			}

		}

		// A photo that fails to decode is only logged; the picture row is made visible either way.
		if (image != null){
			this.imageViewQuickPhoto = (ImageView)findViewById(R.id.imageViewQuickPhoto);
			try{
				imageViewQuickPhoto.setImageBitmap(ImageLoader.decodeUri(Uri.parse(image), this.getApplicationContext(), false, false));
			}catch(Exception e){
				e.printStackTrace();
			}
			this.linearLayoutListFriendsPicture = (LinearLayout)findViewById(R.id.linearLayoutListFriendsPicture);
			this.linearLayoutListFriendsPicture.setVisibility(View.VISIBLE);

		}

		// On click listener button Invite
		buttonInvite.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				// Launch invite selection
				Intent intent = new Intent(getApplicationContext(), TabActivityWho.class);
				intent.putExtra("futureCheckin", true);
				// The chosen invitees come back through onActivityResult under INVITE.
				startActivityForResult(intent, INVITE);
			}

		});

		// On click listener button Date
		buttonDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				// Launch date selection
				Intent intent = new Intent(getApplicationContext(), ActivityWhenSelection.class);
				intent.putExtra("futureCheckin", true);
				startActivityForResult(intent, DATE);
			}

		});

		toggleFacebook = (ToggleButton)findViewById(R.id.toggleButtonFutureCheckinFacebook);
		// Unchecking does nothing; checking either starts a new login or only asks the privacy
		// question.
		toggleFacebook.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){


			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					// Joins the permission list the same way the login handlers store it, trailing
					// comma included, so ["a","b"] becomes "a,b," and a plain string compare
					// detects a changed permission set.
					String fbPermissions = "";
					for (String permission : Mitmi.mPermissions){
						fbPermissions += permission + ",";
					}
					String savedPermission = prefs.getString("fbPermissions", "");
					boolean isSamePermission = savedPermission.equals(fbPermissions);
					// A new login is needed when no token is stored or the stored permission
					// string differs; otherwise the saved session is reused.
					if (prefs.getString("facebookAccessToken", "").equals("") || isSamePermission == false){
						facebook();
					}else{
						createDialogFacebook();		
					}
				}
			}
		});

		toggleTwitter = (ToggleButton)findViewById(R.id.toggleButtonFutureCheckinTwitter);
		// Connect screen opens only when no token is stored; the toggle state is corrected in
		// onResume from whether a token exists afterwards, not from this request's result.
		toggleTwitter.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){


			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					if (prefs.getString("twitterToken", "").equals("")){
						twitterPressed = true;
						Intent intent = new Intent(getApplicationContext(), ConnectTwitter.class);
						startActivityForResult(intent, 20);
					}

				}
			}
		});

		toggleMitpoint = (ToggleButton)findViewById(R.id.toggleButtonFutureCheckinMitpoint);
		// Every check reopens channel selection, seeded with the previous choice if there is one.
		toggleMitpoint.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){


			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					Intent intent = new Intent(getApplicationContext(), ChannelSelection.class);
					if (channelIDS != null){
						intent.putExtra("channelIDS", channelIDS);
					}
					startActivityForResult(intent, CHANNEL_SELECTION);
				}
			}
		});

		// On click listener button save
		buttonSave = (Button)findViewById(R.id.buttonFutureCheckinSave);
		buttonSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				// Check calendar conflicts and create the checkin
				compruebaFutureCheckin();
			}

		});

		// With an interest passed in, invitees and channel choice are hidden and the interest is
		// sent as channel_ids instead.
		if (this.interest != null){
			this.buttonInvite.setVisibility(View.GONE);
			this.toggleMitpoint.setVisibility(View.GONE);
		}


	}

	/**
	 * Not cancelable, so the user must choose; the answer is only stored in FACEBOOK_PRIVACY and
	 * read when the upload runs.
	 */
	private void createDialogFacebook(){

		// Dialog asking the privacy of the facebook event
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(R.string.dialogTitleFacebookEvent);

		// Setting Dialog Message
		alertDialog.setMessage(R.string.dialogBodyFacebookEvent);

		// On pressing positive button
		alertDialog.setPositiveButton(R.string.dialogPositiveFacebookEvent, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try{
					FACEBOOK_PRIVACY = "YES";
					dialog.cancel();

				}catch(Exception e){
					e.printStackTrace();
				}

			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton(R.string.dialogNegativeFacebookEvent, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					FACEBOOK_PRIVACY = "NO";
					dialog.cancel();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// Showing Alert Message
		alertDialog.setCancelable(false);
		AlertDialog alert = alertDialog.create();

		try{
			alert.show();
		}catch(Exception e){
			e.printStackTrace();
		}



	}

	/**
	 * Save flow: conflict check first, then the SMS offer when phone invitees exist, then the
	 * upload; each dialog continues the chain from its button.
	 */
	private void compruebaFutureCheckin(){
		// Dates are held in seconds but the calendar stores milliseconds, so they are scaled and
		// passed as text; startDate 1800 becomes "1800000".
		CalendarArray calendarConflict = this.checkCalendarConflicts(this.startDate*1000+"", this.endDate*1000+"", this.editDescription.getText().toString());

		// A conflict is only reported when both dates were picked; otherwise the flow goes
		// straight on.
		if (calendarConflict != null && this.startDate != 0 && this.endDate != 0){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			// Conflict times come back in milliseconds and are divided by 1000 because
			// RelativeTime is given seconds here, as in onResume.
			String message = getResources().getString(R.string.textConflictCalendar1)+calendarConflict.getEventTitle()+getResources().getString(R.string.textConflictCalendar2)+RelativeTime.getRelativeTime(calendarConflict.getDateStart()/1000, false, false)+getResources().getString(R.string.textConflictCalendar3)+RelativeTime.getRelativeTime(calendarConflict.getDateEnd()/1000, false, false);
			alertDialog.setMessage(message);

			// The positive button only closes the dialog so the user can change the date; creation
			// continues only from the negative button.
			alertDialog.setPositiveButton(R.string.buttonEditActivityLong, new DialogInterface.OnClickListener() {   

				public void onClick(DialogInterface dialog,int which) {
					try{
						dialog.cancel();

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});


			// on pressing cancel button
			alertDialog.setNegativeButton(R.string.buttonConflictCalendarContinue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try{
						dialog.cancel();
					}catch(Exception e){
						e.printStackTrace();
					}

					// With phone invitees the SMS dialog runs first and starts the upload from
					// either of its buttons.
					if (phoneFriends == null || phoneFriends.length()<=0){
						createFutureCheckin();
					}else{
						dialogoAlertaSMS();	
					}
				}
			});

			// Showing Alert Message
			alertDialog.setCancelable(false);
			AlertDialog alert = alertDialog.create();

			try{
				alert.show();
			}catch(Exception e){
				e.printStackTrace();
			}

		}else{
			if (phoneFriends == null || phoneFriends.length()<=0){
				createFutureCheckin();
			}else{
				dialogoAlertaSMS();	
			}
		}
	}
	
	/**
	 * Asks the user to import the activity on future checkin to the calendar
	 */
	private void showAlertCalendar() {
		// set dialog message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);



		alertDialogBuilder.setMessage(getApplicationContext().getResources().getString(R.string.textIncludeCalendar));

		alertDialogBuilder
		.setPositiveButton(getApplicationContext().getResources().getString(R.string.textYes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				// if this button is clicked, close
				// current activity
				dialog.cancel();

				// The calendar picker gets millisecond times, the description as title and the
				// address as location.
				Intent intent = new Intent(getApplicationContext(), ChooseCalendar.class);
				intent.putExtra("beginTime", startDate*1000);
				intent.putExtra("endTime", endDate*1000);
				intent.putExtra("title", editDescription.getText().toString());
				intent.putExtra("eventLocation", placeAddress);
				startActivity(intent);

				// The progress bar shown by onPreExecute stays visible until one of these buttons
				// is pressed.
				if (progressBar != null){
					progressBar.setVisibility(View.GONE);
				}

				// When hosted inside a parent activity the result is set on the parent, so whoever
				// started the parent sees RESULT_OK.
				if(getParent() == null) {
					setResult(Activity.RESULT_OK);
				} else {
					getParent().setResult(Activity.RESULT_OK);
				}
				finish();

			}

		})

		.setNegativeButton(getApplicationContext().getResources().getString(R.string.textNo),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, close the dialog
				// and the current activity
				dialog.cancel();
				if (progressBar != null){
					progressBar.setVisibility(View.GONE);
				}

				if(getParent() == null) {
					setResult(Activity.RESULT_OK);
				} else {
					getParent().setResult(Activity.RESULT_OK);
				}
				finish();

			}
		});

		// Setting Cancelable
		alertDialogBuilder.setCancelable(true);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		try{
			alertDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first timed event that overlaps the given millisecond range, or null when none
	 * does.
	 */
	private CalendarArray checkCalendarConflicts(String beginTime, String endTime, String title){


		String[] projectionEvents = new String[]{
				"allDay",
				"calendar_id",
				"title",
				"dtstart",
				"dtend"
		};

		// The four OR groups are: event inside the range, event covering it, event starting inside
		// and ending after, event starting before and ending inside. For a range 10..20, an event
		// 5..12 matches the last group and 15..25 the third. All-day events and events titled
		// exactly like the description are skipped.
		String selection = "allDay=0 AND title!=? AND ((dtstart>="+beginTime+" AND dtend<="+endTime+") OR (dtstart<="+beginTime+" AND dtend>="+endTime+") OR (dtstart>="+beginTime+" AND dtend>="+endTime+" AND dtstart<="+endTime+") OR (dtstart<="+beginTime+" AND dtend<="+endTime+" AND dtend >="+beginTime+"))";

		// The title is bound as a selection argument, while the times are written straight into
		// the selection text.
		Cursor cursorEvents = getContentResolver().query(Uri.parse("content://com.android.calendar/events"),projectionEvents,selection,new String[]{title},null);

		cursorEvents.moveToFirst();
		CalendarArray calendar = null;
		// Only the first row is read, so with several overlaps the dialog names just one.
		if (cursorEvents.getCount()>0){
			calendar = new CalendarArray();
			calendar.setCalendarID(cursorEvents.getString(cursorEvents.getColumnIndex("calendar_id")));
			calendar.setEventTitle(cursorEvents.getString(cursorEvents.getColumnIndex("title")));
			// Start and end are read as doubles, matching the /1000 done by the conflict message.
			calendar.setDateStart(cursorEvents.getDouble(cursorEvents.getColumnIndex("dtstart")));
			calendar.setDateEnd(cursorEvents.getDouble(cursorEvents.getColumnIndex("dtend")));
		}

		cursorEvents.close();

		return calendar;
	}

	/**
	 * If there is no place id, no full coordinate pair and this is not a proposal, nothing is sent
	 * and no message is shown.
	 */
	private void createFutureCheckin(){
		if (placeId != null || (placeLat != 0 && placeLon != 0) || fromProposal){
			if (createFutureCheckin != null){
				createFutureCheckin.cancel(true);
				createFutureCheckin = null;
			}
			createFutureCheckin = new CreateFutureCheckin();
			createFutureCheckin.execute();
		}
	}

	/**
	 * Builds the form from the screen's fields and posts it; the result is the server response
	 * text, or null when the request threw.
	 */
	private class CreateFutureCheckin extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			if (progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Optional keys are added only when their value exists, so the server sees no empty
			// placeholders.
			HashMap<String, String> data = new HashMap<String, String>();
			String response = null;
			SharedPreferences prefs = Prefs.get(getApplicationContext());

			if (editDescription != null && !editDescription.getText().toString().equals("")){
				data.put("description", editDescription.getText().toString());
			}

			// Zero coordinates and non-positive dates are left out, keeping "unset" distinct from
			// a real value.
			if (placeLat != 0){
				data.put("lat", placeLat+"");
			}
			if (placeLon != 0){
				data.put("lon", placeLon+"");
			}
			if (placeSource != null){
				data.put("place_source", placeSource);
			}
			if (placeId != null){
				data.put("place_id", placeId);
			}
			// Dates are sent in seconds, as received from the date screen.
			if (startDate > 0){
				data.put("date_ini", startDate+"");
			}
			if (endDate > 0){
				data.put("date_end", endDate+"");
			}
			if (dateInterval != null){
				data.put("date_interval", dateInterval);
			}
			if (image != null){
				data.put("picture", image);
			}

			// Device time zone id plus fixed category, notify and visibility values go with every
			// request.
			data.put("timezone", TimeZone.getDefault().getID());
			data.put("category", "OTROS");
			data.put("notify", "YES");
			data.put("visibility", "PRIVATE");

			// send twitter token and secret token
			if (toggleTwitter.isChecked() == true && !prefs.getString("twitterToken", "").equals("") && !prefs.getString("twitterTokenSecret", "").equals("")){
				data.put("twitter_token", prefs.getString("twitterToken", ""));
				data.put("twitter_token_secret", prefs.getString("twitterTokenSecret", ""));
			}

			// send invites
			if (mitmiFriends != null && !mitmiFriends.equals("")){
				data.put("user_ids", mitmiFriends);
			}
			if (emailFriends != null && !emailFriends.equals("")){
				data.put("others_email", emailFriends);
			}
			// Facebook guests need the stored access token; an unanswered privacy question is sent
			// as "NO".
			if (facebookFriendsJSON != null && !facebookFriendsJSON.equals("")){
				data.put("fb_guests", facebookFriendsJSON);
				data.put("access_token", prefs.getString("facebookAccessToken", ""));
				if (FACEBOOK_PRIVACY == null || (FACEBOOK_PRIVACY != null && FACEBOOK_PRIVACY.equals(""))){
					FACEBOOK_PRIVACY = "NO";
				}
				data.put("fb_privacy", FACEBOOK_PRIVACY);
			}

			// Both branches use the same key, so when both exist the HashMap keeps channelIDS and
			// the interest is replaced.
			if (interest != null){
				data.put("channel_ids", interest);
			}

			if (channelIDS != null){
				data.put("channel_ids", channelIDS);
			}

			try {
				// The stored user id is appended to the path; any exception leaves response null,
				// which onPostExecute treats as a connection problem.
				String url = "https://api.example/AppServer/api/activity/feed/"+prefs.getString("userID", "");
				response = Connection.postMultiPart(url, data, "POST", getApplicationContext());

			} catch (Exception e) {
				Log.d("Vity1234",e.toString());
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-null response counts as success, whatever its content.
			if (result != null){
				// Proposals finish right away; other activities first get the add-to-calendar
				// prompt, which finishes the screen from either button.
				if (!fromProposal){
					showAlertCalendar();
				}else{

					setResult(RESULT_OK);
					finish();
				}

			}else{
				if (progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
				// Failure hides the progress bar and shows the connection toast; the screen stays
				// open so the user can retry.
				mHandler.post(connectionProblem);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Receives the outcome of the authorize call started in facebook().
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Skipped when onActivityResult already handled the login, so the session is saved
			// only once.
			if (registerFacebook == false){

				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();


				// Save session token and permissions
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Stores the token and the same comma-joined permission string the Facebook toggle
				// compares against.
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String fbPermissions = "";
				for (String permission : Mitmi.mPermissions){
					fbPermissions += permission + ",";
				}
				editor.putString("fbPermissions", fbPermissions);
				editor.commit();


				SessionEvents.onLoginSuccess();
				createDialogFacebook();
			}

		}

		/**
		 * Both error paths show the connection toast through the handler and report the failure to
		 * SessionEvents.
		 */
		public void onFacebookError(FacebookError error) {
			mHandler.post(connectionProblem);
			SessionEvents.onLoginError(error.getMessage());

		}

		public void onError(DialogError error) {
			mHandler.post(connectionProblem);
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * Cancel only reports to SessionEvents; no toast is shown and the toggle stays checked.
		 */
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}


	/**
	 * Starts an asynchronous logout of any previous session, then a fresh authorize with the
	 * shared permission list; the result arrives in LoginDialogListener or onActivityResult.
	 */
	private void facebook(){
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
		mFacebook.authorize(this, Mitmi.mPermissions, new LoginDialogListener());

	}

	/**
	 * Logout completes on a background thread, so the finish event is posted through mHandler.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Shared toast for every failed upload or login, always posted through mHandler.
	 */
	private Runnable connectionProblem = new Runnable(){
		public void run(){
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Stores what each sub-screen returned; onResume, which runs after this, redraws the labels
	 * from these fields.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		SharedPreferences prefs = Prefs.get(getApplicationContext());

		switch(requestCode){

		case INVITE:
			if (resultCode == RESULT_OK){
				facebookFriends = data.getStringExtra("facebookFriends");
				facebookFriendsJSON = data.getStringExtra("facebookFriendsJSON");
				mitmiFriends = data.getStringExtra("mitmiFriends");
				phoneFriends = data.getStringExtra("phoneFriends");
				emailFriends = data.getStringExtra("emailFriends");

				// Recounted from zero on each return; mitmiFriends "1,2,3" and emailFriends "a"
				// give 4. split drops trailing empty parts, so "a,b," counts 2.
				numInvites = 0;
				if (facebookFriends != null && !facebookFriends.equals("")){
					numInvites += facebookFriends.split(",").length;
				}
				if (mitmiFriends != null && !mitmiFriends.equals("")){
					numInvites += mitmiFriends.split(",").length;
				}
				if (phoneFriends != null && !phoneFriends.equals("")){
					numInvites += phoneFriends.split(",").length;
				}
				if (emailFriends != null && !emailFriends.equals("")){
					numInvites += emailFriends.split(",").length;
				}
			}
			break;
		// A successful result with request code 32665 goes to the Facebook object's
		// authorizeCallback, and the session, token and permission string are then saved.
		case 32665:
			if (resultCode == RESULT_OK){
				registerFacebook = true;
				// A new Facebook object is created when mFacebook is still null at this point.
				if (mFacebook == null){
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				}
				mFacebook.authorizeCallback(requestCode, resultCode, data);

				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();


				// Save session token and permissions
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String fbPermissions = "";
				for (String permission : Mitmi.mPermissions){
					fbPermissions += permission + ",";
				}
				editor.putString("fbPermissions", fbPermissions);
				editor.commit();


				SessionEvents.onLoginSuccess();
				createDialogFacebook();
			}
			break;
		// Both dates are in seconds and default to 0, which later code reads as "not chosen".
		case DATE:
			if (resultCode == RESULT_OK){
				this.startDate = data.getLongExtra("startDate", 0);
				this.endDate = data.getLongExtra("endDate", 0);
				this.dateInterval = data.getStringExtra("dateInterval");
			}
			break;
		case 500:
			// Only a successful return with extras replaces the previous channel selection.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null){
				channelIDS = data.getStringExtra("channelIDS");
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refreshes the toggle and button labels after sub-screens return.
	 */
	@Override
	protected void onResume() {
		if (twitterPressed){
			SharedPreferences prefs = Prefs.get(this);
			// twitterPressed stays true while no token exists, so every later resume checks again.
			if (!prefs.getString("twitterToken", "").equals("")){
				toggleTwitter.setChecked(true);
				this.twitterPressed = false;
			}else{
				toggleTwitter.setChecked(false);
			}
		}

		// The label reads as the count followed by the invited text, e.g. "4 " plus the resource
		// string.
		if (this.numInvites > 0 && this.buttonInvite != null){
			this.buttonInvite.setText(""+this.numInvites+" "+this.getString(R.string.textActivityWhoInviteds));
		}
		// A date category takes priority over the concrete start time for the label.
		if (this.dateInterval != null && this.buttonDate != null){
			this.buttonDate.setText(ActivityWhenSelection.getCategoryName(this.dateInterval, this.getApplicationContext()));
		}else{
			if (this.startDate > 0 && this.buttonDate != null){
				this.buttonDate.setText(RelativeTime.getRelativeTime(this.startDate, false, false));
			}
		}

		super.onResume();
	}

	/**
	 * Builds the invitation SMS, fitting it into 160 characters by shortening the sender, place
	 * and description.
	 */
	private String getSMSText(){
		StringBuilder sms = new StringBuilder();

		// Create SMS
		String smsPart1 = this.getResources().getString(R.string.SMSActivityPart1);
		String smsPart2 = this.getResources().getString(R.string.SMSActivityPart2);
		String smsPart3 = this.getResources().getString(R.string.SMSActivityPart3);
		String smsPart4 = this.getResources().getString(R.string.SMSActivityPart4);
		String smsPart5 = this.getResources().getString(R.string.SMSActivityPart5);

		String sender = Login.mUserMe.getName();
		// Names over 20 characters become the first 16 plus "...", 19 in all.
		if (sender != null && sender.length() > 20){
			sender = sender.substring(0, 16)+"...";
		}
		
		String day;
		String hour;
		// Both formats use the device's default locale and time zone; startDate is scaled from
		// seconds to milliseconds.
		DateFormat formatDay = new SimpleDateFormat("d MMM");
		DateFormat formatHour = new SimpleDateFormat("HH':'mm");
		day = formatDay.format(startDate*1000);
		hour = formatHour.format(startDate*1000);
		// Falls back to the address when there is no place name, and to empty text if both are
		// missing.
		String name = placeName;
		if (name == null || name.length() == 0){
			name = this.placeAddress;
		}
		if (name == null) name = "";
		// Place names over 40 characters become the first 36 plus "...", 39 in all.
		if (name != null && name.length() > 40){
			name = name.substring(0, 36)+"...";
		}
	

		String activityName = null;
		if (editDescription != null){
			activityName = editDescription.getText().toString();
		}

		if (activityName != null){
			// The description gets whatever remains of 160 after all other parts; if they take
			// 120, a 50-character description is cut to its first 37 plus "...", 40 in all.
			int length = 160 - smsPart1.length() - smsPart2.length() - smsPart3.length() - smsPart4.length() - smsPart5.length() - day.length() - hour.length() - name.length() - sender.length();
			if (activityName.length() > length){
				activityName = activityName.substring(0, length-3)+"...";
			}
		}
		


		sms.append(sender).append(smsPart1).append(activityName).append(smsPart2).append(day).append(smsPart3).append(hour).append(smsPart4).append(name).append(smsPart5);

		// Final cap: anything still longer than 160 characters is cut to 159.
		if (sms.length() > 160){
			sms.setLength(159);
		}


		return sms.toString();
	}

	/**
	 * Asks the user if wants to send an SMS to invite people
	 */
	private void dialogoAlertaSMS() {
		// set dialog message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);



		alertDialogBuilder.setMessage(getApplicationContext().getResources().getString(R.string.confirmSMSActivity));

		alertDialogBuilder
		.setPositiveButton(getApplicationContext().getResources().getString(R.string.textYes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				// if this button is clicked, open the SMS app
				// and create the checkin
				dialog.cancel();

				// Opens the SMS composer by MIME type with the phone invitee list as address and
				// the built text as body.
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", phoneFriends);
				smsIntent.putExtra("sms_body", getSMSText());
				startActivity(smsIntent);

				try{
					FlurryAgent.logEvent("Pantalla Crear Actividad: invitar a otros contactos");
				}catch(Exception e){
					e.printStackTrace();
				}

				// The upload starts right after the composer opens, without waiting for the SMS to
				// be sent.
				createFutureCheckin();

			}

		})

		.setNegativeButton(getApplicationContext().getResources().getString(R.string.textNo),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, close the dialog
				// and create the checkin without SMS
				dialog.cancel();
				// Declining the SMS still creates the activity.
				createFutureCheckin();
			}
		});

		// Setting Cancelable
		alertDialogBuilder.setCancelable(true);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		try{
			// Only BadTokenException is caught here, unlike the other dialogs, which catch any
			// Exception.
			alertDialog.show();
		}catch(WindowManager.BadTokenException e){
			e.printStackTrace();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Keeps the save button visible only while the description has at least one character.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null && s.length() > 0){
			buttonSave.setVisibility(View.VISIBLE);
		}else{
			buttonSave.setVisibility(View.GONE);
		}
	}


}
