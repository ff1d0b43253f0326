/*
 * Shows a list of people and lets the user add, invite or send a Facebook app request to each one,
 * or invite everyone at once. The list is loaded from shared preferences under
 * "AddFriends.friendsOfFriendsArray". When the "fromTwitter" extra is set, a search bar is added;
 * it runs a PerformSearch task whose results parseResults collects into foundInSearch and saves
 * under the same key, and onPostExecute swaps them into friendsOfFriendsArray.
 * FriendsOfFriendsAdapter, wrapped by a SectionListAdapter, draws the rows, and each row's button
 * picks a server or Facebook call from the person's ID, screen name, isInMitmi flag and
 * isFacebook. Worker threads report back through mHandler, and moveToInvited shifts people into
 * personInvitedFriendship, which onPause saves.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.sectionlist.SectionListAdapter;
import com.bridenia.sectionlist.SectionListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoundFriends extends Activity {

	/**
	 * Section-aware wrapper around adapter, built with the three intent flags; the list view holds
	 * this wrapper, not adapter itself.
	 */
	private SectionListAdapter sectionAdapter;

	private ListView listView;

	private EditText editSearch;

	private Button buttonSearch;

	/**
	 * Row adapter over friendsOfFriendsArray; notifyDataSetChanged is called on it whenever that
	 * array is replaced or shrinks.
	 */
	private FriendsOfFriendsAdapter adapter;

	/**
	 * People shown in the list: read in onCreate, replaced by Twitter search results, and shrunk
	 * as invitations succeed, with each change saved back under
	 * "AddFriends.friendsOfFriendsArray".
	 */
	private ArrayList<Person> friendsOfFriendsArray;

	/**
	 * Taken from the "fullScreen" extra; when true, contact emails are not shown and a not-in-app
	 * person without a screen name gets a Facebook app request on click.
	 */
	private boolean isFacebook;

	/**
	 * Shared by PerformSearch and InviteAll: whichever runs first creates it, and later tasks
	 * reuse it with their own message.
	 */
	private ProgressDialog progressDialog;

	/**
	 * People already invited; loaded in onCreate from "FoundFriends.personInvitedFriendship",
	 * appended to on successful invitations, and written back in onPause.
	 */
	private ArrayList<Person> personInvitedFriendship;

	/**
	 * Created on the UI thread in onCreate, so Runnables that worker threads post to it run on the
	 * UI thread.
	 */
	private Handler mHandler;

	/**
	 * Set in onResume and cleared in onPause; getView falls back to the activity itself when this
	 * is null, and passes it to the image loader.
	 */
	private Activity activity;

	private boolean fromAddAgenda;

	/**
	 * Current user's ID from the "userID" preference; it forms part of every server path and drops
	 * the user from search results.
	 */
	private String userMeID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		// Keeps the soft keyboard hidden when the screen opens, even when the search field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must come before setContentView; Android rejects window features requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.found_friends);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// An empty string means no list was saved, so the screen starts with an empty list instead
		// of deserializing.
		String uidArrayString = prefs.getString("AddFriends.friendsOfFriendsArray", "");
		if (!uidArrayString.equals("")) {
			friendsOfFriendsArray = (ArrayList<Person>) SerializeObjects.stringToObject(uidArrayString);
		} else {
			friendsOfFriendsArray = new ArrayList<Person>();
		}
		if (personInvitedFriendship == null) {
			// Restores invitations saved by onPause, so people invited in earlier visits are kept.
			String fof = prefs.getString("FoundFriends.personInvitedFriendship", "");
			if (!fof.equals("")) {
				personInvitedFriendship = (ArrayList<Person>) SerializeObjects.stringToObject(fof);
			} else {
				personInvitedFriendship = new ArrayList<Person>();
			}
		}
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			// The "fullScreen" extra also drives setTheme, so the same flag selects both the theme
			// and the Facebook-specific row behavior.
			this.isFacebook = this.getIntent().getExtras().getBoolean("fullScreen");
		}
		userMeID = prefs.getString("userID", "");
		boolean notFacebook = false;
		fromAddAgenda = false;
		boolean fromTwitter = false;
		// These three flags go to the SectionListAdapter; extras that are absent read as false.
		if (this.getIntent() != null & this.getIntent().getExtras() != null) {
			notFacebook = this.getIntent().getExtras().getBoolean("notFacebook");
			fromAddAgenda = this.getIntent().getExtras().getBoolean("fromAddAgenda");
			fromTwitter = this.getIntent().getExtras().getBoolean("fromTwitter");
		}

		mHandler = new Handler();
		this.adapter = new FriendsOfFriendsAdapter(getApplicationContext());
		this.sectionAdapter = new SectionListAdapter(getLayoutInflater(), adapter, getApplicationContext(), false, true,
				notFacebook, fromAddAgenda, fromTwitter);
		this.listView = (SectionListView) findViewById(R.id.listViewFoundFriends);
		this.listView.setAdapter(sectionAdapter);

		// Twitter mode only: the search bar layout is inserted as the second child of RootView,
		// just below its first child.
		if (fromTwitter) {
			View header = getLayoutInflater().inflate(R.layout.list_friends_searchbar, null);
			LinearLayout linear = (LinearLayout) findViewById(R.id.RootView);
			linear.addView(header, 1);
			editSearch = (EditText) header.findViewById(R.id.editTextSearchFriend);
			editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the keyboard's search action starts a search; other actions return
					// false so the default handling still runs.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						if (v != null && v.getText() != null)
							searchTwitter(v.getText().toString());
						handled = true;
					}
					return handled;
				}
			});
			buttonSearch = (Button) header.findViewById(R.id.buttonSearchFriend);
			buttonSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button does the same as the keyboard's search action: it hides the
					// keyboard and searches the current text.
					if (editSearch != null && editSearch.getText() != null) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						searchTwitter(editSearch.getText().toString());
					}
				}
			});
		}

	}

	/**
	 * Task for the current search; searchTwitter cancels it before starting a new one.
	 */
	private PerformSearch performSearch;

	/** What the last Twitter search found, shown once the search is over (the list is the UI thread's). */
	private ArrayList<Person> foundInSearch;

	/**
	 * Null or empty text is ignored. A cancelled AsyncTask gets onCancelled instead of
	 * onPostExecute, so an older search cannot replace the list after a newer one has started.
	 */
	private void searchTwitter(String text) {
		if (text != null && !text.equals("")) {
			if (performSearch != null) {
				performSearch.cancel(true);
				performSearch = null;
			}
			performSearch = new PerformSearch();
			performSearch.execute(text);
		}
	}

	/**
	 * Searches on a background thread and returns null when the request throws, false when the
	 * response is not a JSON array, and true once foundInSearch holds the results.
	 */
	private class PerformSearch extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Any exception from show() is printed and the search still runs.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(FoundFriends.this);
			if (progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.searching));
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPreExecute();
		}

		protected Boolean doInBackground(String... param) {
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			// The query is percent-encoded with Uri.encode, so spaces or '&' in the text cannot
			// break the URL; the stored Twitter token and secret are appended, or empty strings if
			// none are stored.
			String postURL = "https://api.example/Server/api/user/" + userMeID + "/twitter_search?q="
					+ Uri.encode(param[0]) + "&twitter_token=" + prefs.getString("twitterToken", "")
					+ "&twitter_token_secret=" + prefs.getString("twitterTokenSecret", "");
			Boolean result = null;
			try {
				// Any exception from the request or from parsing leaves result null, and
				// onPostExecute then leaves the list as it was.
				String response = Connection.getURLContent(postURL, Prefs.get(getApplicationContext()));
				result = parseResults(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a true result swaps in foundInSearch. It was filled on the background thread,
			// but AsyncTask runs onPostExecute after doInBackground finishes, so the list is
			// complete when it is read here.
			if (result != null && result) {
				friendsOfFriendsArray = foundInSearch;
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Expects a JSON array of objects in which every key is optional; a missing key leaves that
	 * Person field unset. For example, [{"id":"7","name":"Ann","screen_name":"ann"},{"id":"42"}]
	 * with userMeID "42" yields one person, Ann, with screen name "ann" and isInMitmi false.
	 * Returns true only when every entry parses.
	 */
	private boolean parseResults(String result) {
		try {
			String idFriendOfFriend = "";
			JSONArray arrayFriendsFound = new JSONArray(result);
			foundInSearch = new ArrayList<Person>();
			for (int i = 0; i < arrayFriendsFound.length(); i++) {
				Person person = new Person(false);
				// Reset for each entry, so an entry without "id" is not compared using the
				// previous entry's ID.
				idFriendOfFriend = "";
				JSONObject objectFriendsOfFriend = arrayFriendsFound.getJSONObject(i);

				if (objectFriendsOfFriend.has("id")) {
					idFriendOfFriend = objectFriendsOfFriend.getString("id");
					person.setUserID(idFriendOfFriend);
				}
				if (objectFriendsOfFriend.has("name")) {
					String nameFriendOfFriend = objectFriendsOfFriend.getString("name");
					person.setName(nameFriendOfFriend);
				}
				if (objectFriendsOfFriend.has("email")) {
					String emailFriendOfFriend = objectFriendsOfFriend.getString("email");
					person.setEmail(emailFriendOfFriend);
				}
				if (objectFriendsOfFriend.has("screen_name")) {
					String screenName = objectFriendsOfFriend.getString("screen_name");
					person.setScreenName(screenName);
					// A screen name marks the person as not in the app, which gives the row the
					// invite label and sends clicks down the Twitter invite path when isFacebook
					// is set.
					person.setInMitmi(false);
				}
				if (objectFriendsOfFriend.has("picture")) {
					String pictureFriendOfFriend = objectFriendsOfFriend.getString("picture");
					person.setPicture(pictureFriendOfFriend);
				}
				// Leaves the current user out of their own search results.
				if (!idFriendOfFriend.equals(userMeID)) {
					foundInSearch.add(person);
				}
			}

			// Saved under the key onCreate reads, so reopening the screen shows the last search. A
			// JSONException part-way through skips this step and returns false, so the partial
			// list is neither saved nor shown.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			String serializedfriendsArray = SerializeObjects.objectToString(foundInSearch);
			editor.putString("AddFriends.friendsOfFriendsArray", serializedfriendsArray);
			editor.commit();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setTheme(int resid) {
		boolean isFullScreen = false;
		boolean isFullScreenAgenda = false;
		if (getIntent() != null && getIntent().getExtras() != null) {
			isFullScreen = getIntent().getExtras().getBoolean("fullScreen");
			isFullScreenAgenda = getIntent().getExtras().getBoolean("fullScreenAgenda");
		}
		super.setTheme(isFullScreen || isFullScreenAgenda ? android.R.style.Theme : resid);
	}

	@Override
	protected void onResume() {
		activity = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// Re-read on every resume, so a user ID changed while the screen was paused is used by
		// later requests.
		userMeID = prefs.getString("userID", "");
		super.onResume();
	}

	@Override
	protected void onPause() {
		activity = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		// An empty invited list is not written, so a value already stored under that key stays as
		// it was.
		if (personInvitedFriendship != null && personInvitedFriendship.size() > 0) {
			String serializedFriendsOfFriendsArray = SerializeObjects.objectToString(personInvitedFriendship);
			editor.putString("FoundFriends.personInvitedFriendship", serializedFriendsOfFriendsArray);
			editor.commit();
		}
		System.gc();
		super.onPause();
	}

	/**
	 * Picks up to 50 distinct random indexes and returns the user IDs at those indexes,
	 * comma-separated, in random order. With 3 people all three are returned, for example "b,a,c";
	 * with 80 people, 50 are returned. A null or empty list gives "". The redraw loop always ends
	 * because count never exceeds the list size.
	 */
	private String get50Ids() {
		StringBuilder ids = new StringBuilder();
		if (friendsOfFriendsArray != null) {
			ArrayList<Integer> arrayIdsSelected = new ArrayList<Integer>();
			Random random = new Random();
			int count = 50;
			if (friendsOfFriendsArray.size() < 50) {
				count = friendsOfFriendsArray.size();
			}
			for (int i = 0; i < count; i++) {
				int id;
				do {
					id = random.nextInt(friendsOfFriendsArray.size());
				} while (arrayIdsSelected.contains(id));
				ids.append(friendsOfFriendsArray.get(id).getUserID());
				// The separator is added after every ID except the last, so the string has no
				// trailing comma.
				if (i != count - 1) {
					ids.append(",");
				}
				arrayIdsSelected.add(id);
			}
		}
		return ids.toString();
	}

	/**
	 * Rows read friendsOfFriendsArray by position directly rather than through getItem.
	 */
	private class FriendsOfFriendsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public FriendsOfFriendsAdapter(Context context) {

			mLayoutInflater = LayoutInflater.from(context);
			// One image loader is created per adapter and shared by all rows.
			imageLoader = new ImageLoader(context, 3);
		}

		public int getCount() {
			// A null list shows no rows.
			return friendsOfFriendsArray != null ? friendsOfFriendsArray.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated and their child views cached in a ViewHolder; recycled rows
			// take the cached holder from the tag.
			if (convertView == null) {
				// This a new view we inflate the new layout
				convertView = mLayoutInflater.inflate(R.layout.list_friends_found, parent, false);

				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				// Creates a ViewHolder and stores references to the child views
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameFriendsFound);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewFriendsFound);
				holder.buttonAddFriend = (Button) convertView.findViewById(R.id.buttonAddFriends);
				holder.textEmail = (TextView) convertView.findViewById(R.id.textViewEmailFriendsFound);
				holder.linear = (LinearLayout) convertView.findViewById(R.id.linearListFriendFound);
				holder.linear.setFocusable(true);
				holder.linear.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may still show another person's state, so the button state and label
			// are set again for every bind.
			holder.buttonAddFriend.setEnabled(true);

			if (!friendsOfFriendsArray.get(position).isInMitmi()) {
				holder.buttonAddFriend.setText(R.string.textInvite);
			} else {
				holder.buttonAddFriend.setText(R.string.buttonAddFriends);
			}
			final int pos = position;
			if (friendsOfFriendsArray != null && friendsOfFriendsArray.get(position) != null && position >= 0) {
				String name = friendsOfFriendsArray.get(position).getName();
				String email = friendsOfFriendsArray.get(position).getEmail();
				holder.textName.setText(name);
				holder.textEmail.setVisibility(View.GONE);
				// A contact's email is shown only when isFacebook is false, the person is not in
				// the app, and the email is non-null and differs from the name.
				if (!isFacebook && !friendsOfFriendsArray.get(position).isInMitmi()) {
					if (email == null) {
					} else if (email.equals(name)) {

					} else {
						holder.textEmail.setVisibility(View.VISIBLE);
						holder.textEmail.setText(email);
					}
				}
				// A screen name overrides whatever the email step chose: screen name "ann" shows
				// "@ann".
				if (friendsOfFriendsArray.get(position).getScreenName() != null) {
					email = "@" + friendsOfFriendsArray.get(position).getScreenName();
					holder.textEmail.setVisibility(View.VISIBLE);
					holder.textEmail.setText(email);
				}
				// activity is null between onPause and onResume, so the activity itself is used
				// instead.
				if (activity == null)
					activity = FoundFriends.this;
				imageLoader.DisplayImage(friendsOfFriendsArray.get(position).getPicture(), activity, holder.imageFriend);
				holder.buttonAddFriend.setVisibility(View.VISIBLE);

				// The special IDs "INVITE_ALL" and "INVITE_TOP_FRIENDS" mark action rows, which
				// show the default profile picture and no second line.
				if (friendsOfFriendsArray.get(position).getUserID() != null
						&& friendsOfFriendsArray.get(position).getUserID().equals("INVITE_ALL")) {
					holder.imageFriend.setImageResource(R.drawable.perfil);
					holder.textEmail.setVisibility(View.GONE);
				}
				if (friendsOfFriendsArray.get(position).getUserID() != null
						&& friendsOfFriendsArray.get(position).getUserID().equals("INVITE_TOP_FRIENDS")) {
					holder.imageFriend.setImageResource(R.drawable.perfil);
					holder.textEmail.setVisibility(View.GONE);
				}

			}
			// The click listener is set on every bind because a recycled button keeps its previous
			// listener. An "INVITE_ALL" row cancels any running InviteAll task and starts a new
			// one.
			if (friendsOfFriendsArray.get(position).getUserID() != null
					&& friendsOfFriendsArray.get(position).getUserID().equals("INVITE_ALL")) {
				holder.buttonAddFriend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (inviteAll != null) {
							inviteAll.cancel(true);
							inviteAll = null;
						}
						inviteAll = new InviteAll();
						inviteAll.execute();
					}
				});

			} else if (friendsOfFriendsArray.get(position).getUserID() != null
					&& friendsOfFriendsArray.get(position).getUserID().equals("INVITE_TOP_FRIENDS")) {
				// An "INVITE_TOP_FRIENDS" row opens the Facebook "apprequests" dialog addressed to
				// get50Ids(). Completion changes nothing; errors and cancelling show toasts.
				holder.buttonAddFriend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Sends an app request to up to 50 randomly chosen friends
						Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

						Bundle params = new Bundle();
						params.putString("message", getString(R.string.textFacebookAppRequest));
						params.putString("to", get50Ids());
						mFacebook.dialog(FoundFriends.this, "apprequests", params, new DialogListener() {
							public void onComplete(Bundle values) {
							}

							public void onFacebookError(FacebookError e) {
								Toast.makeText(getApplicationContext(), R.string.textErrorOcurrido, Toast.LENGTH_SHORT)
										.show();
							}

							public void onError(DialogError e) {
								Toast.makeText(getApplicationContext(), R.string.textErrorOcurrido, Toast.LENGTH_SHORT)
										.show();
							}

							public void onCancel() {
								Toast.makeText(getApplicationContext(), R.string.textNoInvitationSent,
										Toast.LENGTH_SHORT).show();
							}

						});

					}
				});
			} else {
				// On a person row, the click looks up the person by ID, then chooses a path. If
				// isFacebook is set and the person is not in the app, it sends a Facebook request
				// when there is no screen name, or a Twitter invite when there is one. A person in
				// the app gets a friend request, and anyone else gets an email invitation, or
				// nothing if they have no email.
				holder.buttonAddFriend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						final String userID = friendsOfFriendsArray.get(pos).getUserID();
						final String userName = friendsOfFriendsArray.get(pos).getName();
						final String screenName = friendsOfFriendsArray.get(pos).getScreenName();
						boolean isInMitmi = friendsOfFriendsArray.get(pos).isInMitmi();
						final Person deleted = Person.findPersonByid(friendsOfFriendsArray, userID);
						try {
							if (isFacebook && !isInMitmi) {
								if (screenName == null) {
									try {
										FlurryAgent.logEvent("A\u2013adir amigos: ver a\u2013adir buscar");
									} catch (Exception e) {
										e.printStackTrace();
									}
									Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

									Bundle params = new Bundle();
									params.putString("message", getString(R.string.textFacebookAppRequest));
									params.putString("to", userID);
									// Sent through the Facebook dialog; the person stays in the
									// list whether or not the request is sent.
									mFacebook.dialog(FoundFriends.this, "apprequests", params, new DialogListener() {
										public void onComplete(Bundle values) {
										}

										public void onFacebookError(FacebookError e) {
											Toast.makeText(getApplicationContext(), R.string.textErrorOcurrido,
													Toast.LENGTH_SHORT).show();
										}

										public void onError(DialogError e) {
											Toast.makeText(getApplicationContext(), R.string.textErrorOcurrido,
													Toast.LENGTH_SHORT).show();
										}

										public void onCancel() {
											Toast.makeText(getApplicationContext(), R.string.textNoInvitationSent,
													Toast.LENGTH_SHORT).show();
										}

									});
								} else {
									// Network calls run on a plain thread, and all UI work goes
									// back through mHandler.
									Thread t = new Thread(new Runnable() {
										public void run() {
											try {
												FlurryAgent.logEvent("A\u2013adir amigos: a\u2013adir amigo de twitter");
												HashMap<String, String> friendID = new HashMap<String, String>();
												friendID.put("twitter_token", prefs.getString("twitterToken", ""));
												friendID.put("twitter_token_secret",
														prefs.getString("twitterTokenSecret", ""));
												friendID.put("invite_screen_name", screenName);
												String twInvitation = Connection.postMethod(
														"https://api.example/Server/api/user/" + userMeID
																+ "/twitter_invite", friendID,
														"POST",
														Prefs.get(getApplicationContext()));
												// Counts as success only when the response is
												// exactly the empty string; null or any other body
												// shows the failure toast and leaves the list
												// unchanged.
												if (twInvitation != null && twInvitation.equals("")) {
													mHandler.post(new Runnable() {
														public void run() {
															Toast
																	.makeText(
																			getBaseContext(),
																			getResources().getString(
																					R.string.fbInvitation) + userName,
																			Toast.LENGTH_SHORT).show();
														}
													});
													SharedPreferences.Editor editor = prefs.edit();
													// Unlike moveToInvited, these list and preference
													// changes happen on this worker thread, and only the
													// redraw is posted to the UI thread.
													personInvitedFriendship.add(friendsOfFriendsArray.get(pos));
													friendsOfFriendsArray.remove(deleted);
													String serializedFriendsOfFriendsArray = SerializeObjects
															.objectToString(friendsOfFriendsArray);
													editor.putString("AddFriends.friendsOfFriendsArray",
															serializedFriendsOfFriendsArray);
													editor.commit();
													mHandler.post(updateListView);

												} else {
													mHandler.post(new Runnable() {
														public void run() {
															Toast.makeText(getBaseContext(), R.string.twInvitation,
																	Toast.LENGTH_SHORT).show();
														}
													});
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									t.start();
								}
							} else if (isInMitmi) {
								Thread t = new Thread(new Runnable() {
									public void run() {
										try {
											HashMap<String, String> friendID = new HashMap<String, String>();
											// The response is not checked: any return counts as
											// sent, and only an exception shows the
											// connection-problem toast.
											friendID.put("friend_id", userID);
											Connection.postMethod("https://api.example/Server/api/user/" + userMeID,
													friendID,
													"POST",
													Prefs.get(getApplicationContext()));
											mHandler.post(toastInvitationSent);
											// The same looked-up person is both added to the
											// invited list and removed from the shown list.
											moveToInvited(prefs, deleted, deleted);
										} catch (Exception e) {
											e.printStackTrace();
											mHandler.post(toastConnectionProblem);
										}
									}
								});
								t.start();
								try {
									FlurryAgent.logEvent("A\u2013adir amigos agenda: a\u2013adir amigo");
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								final String email = friendsOfFriendsArray.get(pos).getEmail();
								// With no email there is no way to invite, so the click does
								// nothing.
								if (email == null || email.equals("")) {

								} else {
									try {
										FlurryAgent.logEvent("A\u2013adir amigos agenda: enviar invitaci\u2014n");
									} catch (Exception e) {
										e.printStackTrace();
									}
									Thread t = new Thread(new Runnable() {
										public void run() {
											try {
												HashMap<String, String> friendID = new HashMap<String, String>();
												friendID.put("friend_email", email);
												Connection.postMethod(
														"https://api.example/Server/api/user/" + userMeID
																+ "/send_invitation", friendID,
														"POST",
														Prefs.get(getApplicationContext()));
												mHandler.post(toastInvitationSent);
												// The person at pos at run time is added as invited,
												// while removal uses the person looked up by ID at
												// click time.
												moveToInvited(prefs, friendsOfFriendsArray.get(pos), deleted);
											} catch (Exception e) {
												e.printStackTrace();
												mHandler.post(toastConnectionProblem);
											}
										}
									});
									t.start();
								}
							}
						} catch (Exception e) {
							// Catches failures while preparing or starting a request; exceptions
							// inside the threads are handled there.
							e.printStackTrace();
						}

					}

				});
			}

			return convertView;
		}

		/**
		 * Created in the adapter's constructor and used for every row's picture.
		 */
		public ImageLoader imageLoader;

		/**
		 * Cached child views of one row, stored as the row's tag.
		 */
		private class ViewHolder {
			private TextView textName;

			private ImageView imageFriend;

			private TextView textEmail;

			private Button buttonAddFriend;

			private LinearLayout linear;
		}
	}

	/**
	 * Runs on the UI thread and redraws the list; it closes the screen once the list is empty, for
	 * example after the last person is invited.
	 */
	private Runnable updateListView = new Runnable() {
		public void run() {
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (friendsOfFriendsArray.size() == 0) {
				FoundFriends.this.finish();
			}
		}
	};

	private Runnable toastInvitationSent = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.toastInvitationSent, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Once a request or invitation is sent, moves the person from the list to the invited ones,
	 * saves the list and redraws it, on the UI thread.
	 */
	private void moveToInvited(final SharedPreferences prefs, final Person invited, final Person deleted) {
		// Posted because callers are worker threads: the list change, the save and the redraw all
		// then run on the UI thread, one after another.
		mHandler.post(new Runnable() {
			public void run() {
				SharedPreferences.Editor editor = prefs.edit();
				personInvitedFriendship.add(invited);
				friendsOfFriendsArray.remove(deleted);
				String serializedFriendsOfFriendsArray = SerializeObjects
						.objectToString(friendsOfFriendsArray);
				editor.putString("AddFriends.friendsOfFriendsArray",
						serializedFriendsOfFriendsArray);
				editor.commit();
				// Run directly rather than posted, since this code is already on the UI thread.
				updateListView.run();
			}
		});
	}

	private Runnable toastConnectionProblem = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Starts the Flurry session and analytics tracking for this screen; onStop ends both, so the
	 * calls stay paired.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches background drawables from the whole view tree below RootView, so they no longer
		// point back at the destroyed views.
		unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}

	private InviteAll inviteAll;

	/**
	 * Sends every email from AddFriends.allEmails as "q" to the invite-all endpoint. A non-null
	 * response shows a success toast and closes the screen; null shows the connection-problem
	 * toast and keeps it open.
	 */
	private class InviteAll extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressDialog == null)
				progressDialog = new ProgressDialog(FoundFriends.this);
			if (progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.textSendingInvitation));
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPreExecute();
		}

		protected String doInBackground(String... param) {
			String result = null;
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				// Built on the background thread, since it is passed the application context
				// rather than the activity.
				data.put("q", AddFriends.allEmails(getApplicationContext()));
				result = Connection.postMethod("https://api.example/Server/api/user/" + userMeID
						+ "/send_invitation_all", data,
						"POST", Prefs.get(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.cancel();
				if (result != null) {
					Toast.makeText(getApplicationContext(), R.string.toastCorrectInvite, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Walks the tree depth-first and clears only background drawable callbacks; image contents are
	 * left as they are.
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
}
