/*
 * Builds a plan in the static activityCreated, which this screen and the when, where and who
 * screens edit in turn, and refreshes the shown choices after each one returns. The who screens
 * keep their marked people in static lists. resetGuests clears them when this screen opens, and
 * guests() turns them, with the hand-written entries, into the fields the server takes. Saving
 * runs one SaveActivity at a time: it gathers the form into a field map, sends it and, on success,
 * opens the SMS app for invited phones before returning. onPause serializes the plan into
 * preferences.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.ChoosePicture;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a plan, or edits the one being viewed ("editActivity"): its description, category and
 * picture, and when, where and who through ActivityWhenSelection, ActivityWhereNew and
 * TabActivityWho, which fill activityCreated. A plan may also start from a channel
 * ("fromChannel", "channelIDS", "channelName") or from a booked deal ("fromDeal", "timeStart" and
 * "timeEnd" in milliseconds). Saving POSTs a new plan (PUTs an edited one) and hands back
 * RESULT_OK with "update".
 */
public class CreateActivity extends Activity {

	public static final String CATEGORY_SHOPPING = "COMPRAS";
	public static final String CATEGORY_EAT = "COMIDA";
	public static final String CATEGORY_LEISURE = "OCIO";
	private static final String CATEGORY_OTHERS = "OTROS";
	/**
	 * The order must match the entries of R.array.createActivityCategories. The spinner position
	 * indexes this array when saving, and the stored category picks the position when opening.
	 */
	private static final String[] CATEGORIES = { CATEGORY_OTHERS, CATEGORY_EAT, CATEGORY_LEISURE, CATEGORY_SHOPPING };

	/** The plan being created or edited, shared with the when, where and who screens. */
	public static Activities activityCreated;

	/**
	 * Request codes of the four child screens, read back in onActivityResult.
	 */
	private static final int WHEN = 10;
	private static final int WHERE = 11;
	private static final int WHO = 12;
	private static final int PICTURE = 13;

	private boolean editActivity;
	private String channelIDS;
	/** The time span chosen before the when screen opened, kept should it be left without a choice. */
	private String previousInterval;
	private EditText editDescription;
	private Spinner spinnerCategory;
	private TextView textWhen, textWhere, textWho;
	private ImageView imagePicture;
	private ProgressBar progressBar;
	/**
	 * Non-null while a save runs. The save button ignores taps until onPostExecute clears it.
	 */
	private SaveActivity saveActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_activity);

		Intent intent = getIntent();
		editActivity = intent.getBooleanExtra("editActivity", false);
		TextView title = (TextView) findViewById(R.id.textViewCreateActivityTitle);

		if (editActivity) {
			// When the viewed plan is no longer in memory, it is read back from its serialized
			// copy in preferences, or an empty plan is used if none was stored.
			if (TabActivities.selectedActivity == null) {
				String serialized = Prefs.get(this).getString("TabActivities.selectedActivity", "");
				TabActivities.selectedActivity = serialized.equals("") ? new Activities() : (Activities) SerializeObjects.stringToObject(serialized);
			}
			// A copy: the plan on view changes only once the server has the edit.
			activityCreated = (Activities) SerializeObjects.stringToObject(SerializeObjects.objectToString(TabActivities.selectedActivity));
			title.setText(R.string.titleEditActivity);
		} else {
			activityCreated = new Activities();
			if (intent.getBooleanExtra("fromDeal", false)) {
				// The deal passes milliseconds and the plan keeps seconds, so 1500000000000
				// becomes 1500000000. A missing extra gives 0, which showChoices and the save
				// treat as no time.
				activityCreated.setStart(intent.getLongExtra("timeStart", 0) / 1000);
				activityCreated.setEnd(intent.getLongExtra("timeEnd", 0) / 1000);
			}
			if (intent.getBooleanExtra("fromChannel", false)) {
				// channelIDS is only set here, so only plans started from a channel send
				// "channel_ids".
				channelIDS = intent.getStringExtra("channelIDS");
				title.setText(intent.getStringExtra("channelName"));
			}
		}
		// Runs on every open, editing included, so marks left from an earlier plan are neither
		// counted nor sent.
		resetGuests(this);

		editDescription = (EditText) findViewById(R.id.editTextCreateActivityDescription);
		editDescription.setText(activityCreated.getDescription());

		spinnerCategory = (Spinner) findViewById(R.id.spinnerCreateActivityCategory);
		ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(this, R.array.createActivityCategories, android.R.layout.simple_spinner_item);
		categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategory.setAdapter(categories);
		// With no match, as for a null category, the first entry (OTROS) stays selected. "OCIO"
		// selects position 2.
		for (int i = 0; i < CATEGORIES.length; i++) {
			if (CATEGORIES[i].equals(activityCreated.getCategory())) {
				spinnerCategory.setSelection(i);
			}
		}

		textWhen = (TextView) findViewById(R.id.textViewCreateActivityWhen);
		textWhere = (TextView) findViewById(R.id.textViewCreateActivityWhere);
		textWho = (TextView) findViewById(R.id.textViewCreateActivityWho);
		imagePicture = (ImageView) findViewById(R.id.imageViewCreateActivityPicture);
		progressBar = (ProgressBar) findViewById(R.id.progressBarCreateActivity);

		findViewById(R.id.linearLayoutCreateActivityWhen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A span ("this afternoon") is chosen again, or replaced by an exact time.
				previousInterval = activityCreated.getDateInterval();
				activityCreated.setDateInterval(null);
				Intent when = new Intent(getApplicationContext(), ActivityWhenSelection.class);
				if (editActivity) {
					when.putExtra("editActivity", true);
					when.putExtra("activityID", activityCreated.getActivityID());
				}
				startActivityForResult(when, WHEN);
			}
		});
		findViewById(R.id.linearLayoutCreateActivityWhere).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent where = new Intent(getApplicationContext(), ActivityWhereNew.class);
				where.putExtra("fromEditPlan", true);
				startActivityForResult(where, WHERE);
			}
		});
		findViewById(R.id.linearLayoutCreateActivityWho).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent who = new Intent(getApplicationContext(), TabActivityWho.class);
				if (editActivity) {
					who.putExtra("editActivity", true);
				}
				startActivityForResult(who, WHO);
			}
		});
		imagePicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), ChoosePicture.class), PICTURE);
			}
		});

		Button buttonSave = (Button) findViewById(R.id.buttonCreateActivitySave);
		buttonSave.setText(editActivity ? R.string.buttonSaveActivity : R.string.buttonCreateActivity);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (saveActivity == null) {
					saveActivity = new SaveActivity();
					saveActivity.execute();
				}
			}
		});

		showChoices();
	}

	/** Shows what has been chosen for when, where and who. */
	private void showChoices() {
		// An interval name wins over an exact start, which wins over the prompt. The place shows
		// its name, else its address, else the prompt.
		if (activityCreated.getDateInterval() != null && !activityCreated.getDateInterval().equals("")) {
			textWhen.setText(ActivityWhenSelection.getCategoryName(activityCreated.getDateInterval(), this));
		} else if (activityCreated.getStart() > 0) {
			textWhen.setText(RelativeTime.getRelativeTime(activityCreated.getStart(), true, false));
		} else {
			textWhen.setText(R.string.textHourProposal);
		}

		if (activityCreated.getPlaceName() != null) {
			textWhere.setText(activityCreated.getPlaceName());
		} else if (activityCreated.getPlaceAddress() != null) {
			textWhere.setText(activityCreated.getPlaceAddress());
		} else {
			textWhere.setText(R.string.textPlaceProposal);
		}

		// Counts the hand-written entries plus every marked person in the three lists, so two
		// entries and three marked friends show 5. A person marked in two lists counts twice.
		int guests = activityCreated.getOtherInvitedPeopleManualEntered().size();
		for (ArrayList<Person> list : chosenLists()) {
			for (Person person : list) {
				if (person.isInvitedCreatedActivity()) {
					guests++;
				}
			}
		}
		textWho.setText(getString(R.string.textCreateActivityGuests, guests));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen changes nothing except restoring the span cleared before the
		// when screen. showChoices is not rerun.
		if (resultCode != RESULT_OK) {
			if (requestCode == WHEN) {
				activityCreated.setDateInterval(previousInterval);
			}
			return;
		}
		// Missing lat or lon extras become 0. When both are 0, the save treats the plan as having
		// no place.
		if (requestCode == WHERE && data != null) {
			activityCreated.setPlaceLat(data.getDoubleExtra("lat", 0));
			activityCreated.setPlaceLon(data.getDoubleExtra("lon", 0));
			activityCreated.setPlaceID(data.getStringExtra("id"));
			activityCreated.setSource(data.getStringExtra("source"));
			activityCreated.setPlaceName(data.getStringExtra("name"));
			activityCreated.setPlaceAddress(data.getStringExtra("address"));
		} else if (requestCode == PICTURE) {
			Uri image = null;
			try {
				// The picture comes from "imageString", else "uriCamera", else the newest gallery
				// image. Any failure, decoding included, leaves both the shown picture and the
				// stored value unchanged.
				if (data != null && data.getExtras() != null && data.getExtras().getString("imageString") != null) {
					image = Uri.parse(data.getExtras().getString("imageString"));
				} else if (data != null && data.getExtras() != null && data.getExtras().getString("uriCamera") != null) {
					image = Uri.parse(data.getExtras().getString("uriCamera"));
				} else {
					image = Uri.fromFile(new File(getLastImage(getApplicationContext())));
				}
				imagePicture.setImageBitmap(decodeUri(image, getApplicationContext()));
				activityCreated.setSelectedImage(image.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// WHEN and WHO results carry nothing read here, since those screens write into
		// activityCreated. The labels are simply refreshed.
		showChoices();
	}

	@Override
	protected void onPause() {
		// The description typed so far is copied into the plan before the plan is serialized under
		// "CreateActivity.activityCreated".
		activityCreated.setDescription(editDescription.getText().toString());
		Prefs.get(this).edit().putString("CreateActivity.activityCreated", SerializeObjects.objectToString(activityCreated)).commit();
		super.onPause();
	}

	private static ArrayList<Person>[] chosenLists() {
		// guests() relies on this order: index 0 is app friends, 1 is Facebook friends and 2 is
		// contacts.
		@SuppressWarnings("unchecked")
		ArrayList<Person>[] lists = new ArrayList[] { ActivityWho.mFriend, ActivityWhoFacebook.mFacebookFriends, ActivityWhoOtherFriends.otherFriendsInvited };
		// Null lists become empty ones only in the returned array. The static fields stay null.
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				lists[i] = new ArrayList<Person>();
			}
		}
		return lists;
	}

	/**
	 * Clears the guests chosen for an earlier plan: the marks on the friends kept in preferences
	 * and the Facebook friends and contacts the who screens load again.
	 */
	static void resetGuests(Context context) {
		SharedPreferences prefs = Prefs.get(context);
		String serialized = prefs.getString("Login.mFriend", "");
		if (!serialized.equals("")) {
			// Marks are cleared on the stored friend list and written back, and then the three
			// static lists are dropped.
			ArrayList<Person> friends = (ArrayList<Person>) SerializeObjects.stringToObject(serialized);
			for (Person friend : friends) {
				friend.setInvitedCreatedActivity(false);
			}
			prefs.edit().putString("Login.mFriend", SerializeObjects.objectToString(friends)).commit();
		}
		ActivityWho.mFriend = null;
		ActivityWhoFacebook.mFacebookFriends = null;
		ActivityWhoOtherFriends.otherFriendsInvited = null;
	}

	/**
	 * The guests chosen in the who screens, as the server takes them: "user_ids" (ids joined by
	 * commas), "fb_guests" (a JSON array of {name, id, picture}) and "others_email" ("name;email,"
	 * for each); phones ("name;phone," for each) go under "phones", to be invited by SMS.
	 * manualEntered holds the people written in by hand, as "name;phone" or "name;email".
	 */
	static HashMap<String, String> guests(ArrayList<String> manualEntered) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		JSONArray facebook = new JSONArray();
		StringBuilder emails = new StringBuilder();
		StringBuilder phones = new StringBuilder();
		ArrayList<Person>[] lists = chosenLists();
		for (Person friend : lists[0]) {
			// App friends are deduplicated by user id. Facebook friends and contacts are not.
			if (friend.isInvitedCreatedActivity() && !ids.contains(friend.getUserID())) {
				ids.add(friend.getUserID());
			}
		}
		for (Person friend : lists[1]) {
			if (friend.isInvitedCreatedActivity()) {
				facebook.put(new JSONObject().put("name", friend.getName()).put("id", friend.getUserID()).put("picture", friend.getPicture()));
			}
		}
		ArrayList<String> others = new ArrayList<String>(manualEntered);
		for (Person contact : lists[2]) {
			if (contact.isInvitedCreatedActivity()) {
				// A contact is sent by email when it has one, else by phone, in the same
				// "name;value" form as the hand-written entries.
				others.add(contact.getName() + ";" + (contact.getEmail() != null ? contact.getEmail() : contact.getPhone()));
			}
		}
		for (String other : others) {
			(other.contains("@") ? emails : phones).append(other).append(',');
		}

		HashMap<String, String> data = new HashMap<String, String>();
		// Keys with nothing to send are left out, so a plan with no guests yields an empty map.
		if (!ids.isEmpty()) {
			data.put("user_ids", android.text.TextUtils.join(",", ids));
		}
		if (facebook.length() > 0) {
			data.put("fb_guests", facebook.toString());
		}
		if (emails.length() > 0) {
			data.put("others_email", emails.toString());
		}
		if (phones.length() > 0) {
			data.put("phones", phones.toString());
		}
		return data;
	}

	/** Sends the plan; a new plan is POSTed for the user, an edited one PUT to its id. */
	private class SaveActivity extends AsyncTask<Void, Void, String> {

		private String phones;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			activityCreated.setDescription(editDescription.getText().toString());
			activityCreated.setCategory(CATEGORIES[spinnerCategory.getSelectedItemPosition()]);
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			try {
				HashMap<String, String> data = guests(activityCreated.getOtherInvitedPeopleManualEntered());
				// Phones are taken out of the map so they never reach the server. onPostExecute
				// invites them by SMS.
				phones = data.remove("phones");
				if (data.containsKey("fb_guests")) {
					// Facebook guests are sent together with the stored Facebook token on the same
					// request.
					data.put("access_token", prefs.getString("facebookAccessToken", ""));
					data.put("fb_privacy", "NO");
				}
				// onPreExecute has just copied the text field, so the description is not null
				// here. Empty text is not sent.
				if (!activityCreated.getDescription().equals("")) {
					data.put("description", activityCreated.getDescription());
				}
				data.put("category", activityCreated.getCategory());
				data.put("visibility", "PRIVATE");
				data.put("notify", "YES");
				data.put("timezone", TimeZone.getDefault().getID());
				if (activityCreated.getDateInterval() != null && !activityCreated.getDateInterval().equals("")) {
					data.put("date_interval", activityCreated.getDateInterval());
				}
				if (activityCreated.getStart() > 0) {
					data.put("date_ini", String.valueOf(activityCreated.getStart()));
				}
				if (activityCreated.getEnd() > 0) {
					data.put("date_end", String.valueOf(activityCreated.getEnd()));
				}
				// A place at exactly 0,0 counts as no place. Place id and source go only with an
				// id, and the name falls back to the address.
				if (activityCreated.getPlaceLat() != 0 || activityCreated.getPlaceLon() != 0) {
					data.put("lat", String.valueOf(activityCreated.getPlaceLat()));
					data.put("lon", String.valueOf(activityCreated.getPlaceLon()));
					if (activityCreated.getPlaceID() != null) {
						data.put("place_id", activityCreated.getPlaceID());
						data.put("place_source", activityCreated.getSource());
					}
					String placeName = activityCreated.getPlaceName() != null ? activityCreated.getPlaceName() : activityCreated.getPlaceAddress();
					if (placeName != null) {
						data.put("place_name", placeName);
					}
				}
				if (channelIDS != null) {
					data.put("channel_ids", channelIDS);
				}
				if (activityCreated.getSelectedImage() != null) {
					data.put("picture", activityCreated.getSelectedImage());
				}

				// An edit PUTs to the plan's id and a new plan POSTs to the user's id. An
				// exception returns "", which onPostExecute reports as a failure.
				if (editActivity) {
					return Connection.postMultiPart(Connection.URL_MITMI_CREATE_ACTIVITY + activityCreated.getActivityID(), data, "PUT", getApplicationContext());
				}
				return Connection.postMultiPart(Connection.URL_MITMI_CREATE_ACTIVITY + prefs.getString("userID", ""), data, "POST", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			// Cleared before the result checks, so a failed save can be retried with the button.
			saveActivity = null;
			if (result == null || result.trim().equals("")) {
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
				return;
			}
			if (phones != null) {
				Intent sms = new Intent(Intent.ACTION_VIEW);
				sms.setType("vnd.android-dir/mms-sms");
				// Each "name;" is stripped and commas become semicolons, so "a;600,b;700," becomes
				// "600;700;".
				sms.putExtra("address", phones.replaceAll("[^,]*;", "").replace(',', ';'));
				sms.putExtra("sms_body", getString(R.string.textInvitationSMS, activityCreated.getDescription()));
				// If nothing can open the SMS intent, the error is only logged. The plan is
				// already saved and the screen still closes.
				try {
					startActivity(sms);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Flags the plan list to reload and tells the caller through "update".
			TabActivities.updateAfterCreatingActivity = true;
			Intent update = new Intent();
			update.putExtra("update", true);
			setResult(RESULT_OK, update);
			finish();
		}
	}

	/** The path of the newest picture in the gallery (the one just taken with the camera). */
	public static String getLastImage(Context context) {
		// Sorted by _ID descending, so the first row has the highest id. At least one image must
		// exist, and the cursor is closed in finally either way.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	public static Bitmap decodeUri(Uri selectedImage, Context context) throws FileNotFoundException {
		return Connection.decodeUri(selectedImage, context);
	}
}
