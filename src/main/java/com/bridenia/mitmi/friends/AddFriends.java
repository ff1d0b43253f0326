/*
 * Runs a screen for finding people to add as friends by four routes: a typed search, Twitter,
 * Facebook, and the phone's contacts. Each route shows the shared progress dialog, fetches a JSON
 * array from the server on a worker thread and appends it to friendsArray through
 * friendsFoundParser. It then opens FoundFriends when the list is non-empty, or shows a toast when
 * it is empty or the request failed. Opening FoundFriends pauses this activity, so onPause sorts
 * friendsArray and serializes it into shared preferences. Apart from these routes, GetSuggestions
 * loads a list of suggested people that SuggestionsAdapter shows below the header. Tapping a
 * suggestion opens NewFriendsActivity, and a result with deleteFriendSelected removes that person
 * from the list.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.ConnectTwitter;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriends extends Activity {
	/**
	 * Results of the latest search. Every listener replaces it with an empty list before starting,
	 * worker threads append to it, and onPause sorts and stores it.
	 */
	private ArrayList<Person> friendsArray;
	/**
	 * People who are already friends, deserialized from "Login.mFriend". friendsFoundParser leaves
	 * out any result whose id is found here.
	 */
	private ArrayList<Person> mFriend;
	private EditText editTextSearchMitmi;
	private Button buttonSearchMitmi;
	private LinearLayout buttonAddFacebook;
	private LinearLayout buttonAddTwitter;
	private LinearLayout buttonAddAgenda;
	private ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Set in onActivityResult before authorizeCallback runs. LoginDialogListener.onComplete then
	 * skips its own save and search, so addFacebook is posted once per login rather than twice.
	 */
	private boolean registerFacebook;
	private boolean fromTutorial;
	/**
	 * Set in onResume and cleared in onPause. facebook() falls back to this when it is null.
	 */
	private Activity mActivity;
	private Button startNow;
	private Facebook mFacebook;
	private String userMeID;
	private ListView listView;
	/**
	 * Set when the Twitter login screen is opened. onResume uses it to run addTwitter once a token
	 * has been stored.
	 */
	private boolean twitterPressed;
	private View header;
	private ArrayList<Person> arraySuggestions;
	private SuggestionsAdapter adapter;
	private GetSuggestions getSuggestions;
	private ProgressBar progressBar;
	/**
	 * Both handlers are created on the UI thread in onCreate, so the runnables posted to them run
	 * there, including addTwitter and addFacebook, which then start their own threads.
	 */
	private Handler mHandler2;
	
	/**
	 * Request code for NewFriendsActivity, matched by case 50 in onActivityResult.
	 */
	private final int SUGGESTIONS = 50;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_friends);
		twitterPressed = false;
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Empty when no user id is stored. It is used in request URLs and to drop the current user
		// from results.
		userMeID = prefs.getString("userID", "");

		if (getIntent() != null && getIntent().getExtras() != null)
			fromTutorial = getIntent().getBooleanExtra("fromTutorial", false);

		// An empty string means no friends list was stored, so mFriend starts empty and no result
		// is filtered out as an existing friend.
		String mFriendSerialized = prefs.getString("Login.mFriend", "");
		if (!mFriendSerialized.equals(""))
			mFriend = (ArrayList<Person>) SerializeObjects
					.stringToObject(mFriendSerialized);
		else
			mFriend = new ArrayList<Person>();

		registerFacebook = false;
		
		listView = (ListView) findViewById(R.id.listViewSuggestions);
		
		// Inflated against listView with attachToRoot false so that addHeaderView can add it. The
		// search box and buttons live in this header and scroll with the suggestions, which is why
		// they are looked up through header.
		header = getLayoutInflater().inflate(
				R.layout.add_friends_header_item, listView, false);
		listView.addHeaderView(header);
		
		buttonSearchMitmi = (Button) header.findViewById(R.id.buttonAddSearchMitmi);
		buttonAddFacebook = (LinearLayout) header.findViewById(R.id.buttonAddFacebook);
		buttonAddTwitter = (LinearLayout) header.findViewById(R.id.buttonAddTwitter);
		buttonAddAgenda = (LinearLayout) header.findViewById(R.id.buttonAddAgenda);
		editTextSearchMitmi = (EditText) header.findViewById(R.id.editTextAddMitmi);
		editTextSearchMitmi.setOnEditorActionListener(new DoneOnEditorActionListener());
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
		
		// One dialog is shared by every route: dialogoProgreso shows it, and noResults,
		// connectionProblem, onResume and onPause cancel it.
		progressDialog = new ProgressDialog(this);
		mHandler = new Handler();
		mHandler2 = new Handler();
		
		OnClickListener listenerSearchMitmi = new OnClickListener() {
			@Override
			public void onClick(View v) {
				friendsArray = new ArrayList<Person>();
				try {
					FlurryAgent.logEvent("A\u2013adir amigos: ver a\u2013adir buscar");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Spaces are removed before the length check. For example, "an a"
							// becomes "ana" (3 characters) and searches, while "a b" becomes "ab"
							// and the click does nothing.
							String search = editTextSearchMitmi.getText()
									.toString().replaceAll(" ", "");
							if (search.length() > 2) {
								// Only the search text is URL-encoded. The "&user_id=" suffix is
								// appended afterwards, so it arrives as a separate query
								// parameter.
								search = URLEncoder.encode(search, "UTF-8") + "&user_id=" + userMeID;
								// This runs on the worker thread, so the dialog is shown by
								// posting to the UI handler.
								mHandler.post(dialogoProgreso);	
								String searchValues = Connection
										.getURLContent("https://api.socialapp.example/AppServer/api/user/query?q="
												+ search, Prefs
												.get(getApplicationContext()));
								
								friendsFoundParser(searchValues, false, false);
								progressDialog.cancel();
								
								if (friendsArray != null
										&& friendsArray.size() > 0) {
									Intent intent = new Intent(
											getApplicationContext(),
											FoundFriends.class);
									intent.putExtra("notFacebook", true);
									startActivity(intent);
								} else
									mHandler.post(noResults);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
					}
				});
				thread.start();
			}
		};
		buttonSearchMitmi.setOnClickListener(listenerSearchMitmi);
		
		OnClickListener listenerTwitter = new OnClickListener() {

			@Override
			public void onClick(View v) {
				friendsArray = new ArrayList<Person>();
				FlurryAgent.logEvent("A\u2013adir amigos: ver a\u2013adir twitter");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// With no stored token, the user first goes through ConnectTwitter. The search is
				// started later from onResume once twitterPressed is set and a token exists.
				if (prefs.getString("twitterToken", "").equals(""))
				{
					twitterPressed = true;
					Intent intent = new Intent(getApplicationContext(),
							ConnectTwitter.class);
					startActivityForResult(intent, 20);
				}
				else
				{
					// The dialog is posted first, so it is queued ahead of addTwitter on the main
					// thread.
					mHandler.post(dialogoProgreso);
					mHandler2.post(addTwitter);
				}
				
			}
		};
		buttonAddTwitter.setOnClickListener(listenerTwitter);
		
		OnClickListener listenerAgenda = new OnClickListener() {
			@Override
			public void onClick(View v) {
				friendsArray = new ArrayList<Person>();
				// Unlike the text search, the dialog is queued before the worker thread starts.
				mHandler.post(dialogoProgreso);
				
				try {
					FlurryAgent.logEvent("A\u2013adir amigos: ver a\u2013adir agenda");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {						
							Cursor cursorNumbers = null;
							Cursor cursorEmails = null;
			
							cursorNumbers = getNumbers(getApplicationContext());
							cursorEmails = getEmails(getApplicationContext());
			
							cursorNumbers.moveToFirst();
							cursorEmails.moveToFirst();
			
							StringBuilder numbers = new StringBuilder();
							for (int i = 0; i < cursorNumbers.getCount(); i++) {
								cursorNumbers.moveToPosition(i);
								String number = cursorNumbers
										.getString(cursorNumbers
												.getColumnIndex(Phone.NUMBER));
			
								number = number.replaceAll(" ", "");
								numbers.append(number + ",");
							}
			
							for (int i = 0; i < cursorEmails.getCount(); i++) {
								cursorEmails.moveToPosition(i);
								String email = cursorEmails
										.getString(cursorEmails
												.getColumnIndex(Email.DATA));
			
								email = email.replaceAll(" ", "");
								numbers.append(email + ",");
							}
			
							cursorEmails.close();
							cursorNumbers.close();
			
							try {
								HashMap<String, String> queryHashMap = new HashMap<String, String>();
								// Sent as POST form fields q and user_id instead of in the URL as
								// the text search does.
								queryHashMap.put("q", numbers.toString());
								queryHashMap.put("user_id", userMeID);
			
								long t1 = System.currentTimeMillis();
								String searchNumberEmails = Connection
										.postMethod(
												"https://api.socialapp.example/AppServer/api/user/query",
												queryHashMap, "POST", Prefs
														.get(getApplicationContext()));
								long t2 = System.currentTimeMillis();
								double tt = (t2 - t1) * .001;
								// fromAgenda is true, so the parser also appends an invite-all
								// entry and the contacts that did not match.
								friendsFoundParser(searchNumberEmails, true, false);
								long t3 = System.currentTimeMillis();
								double ttt = (t3 - t2) * .001;								
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.post(connectionProblem);
								// Returning here keeps the size check below from also posting
								// noResults after connectionProblem.
								return;
							}
			
							if (friendsArray != null && friendsArray.size() > 0) {
								Intent intent = new Intent(getApplicationContext(), FoundFriends.class);
								intent.putExtra("fromAddAgenda", true);
								intent.putExtra("fullScreenAgenda", true);
								intent.putExtra("notFacebook", true);
								startActivity(intent);
							}
							else
								mHandler.post(noResults);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
					}
				});
				thread.start();
			}
		};
		buttonAddAgenda.setOnClickListener(listenerAgenda);
		
		OnClickListener listenerFacebook = new OnClickListener() {
			@Override
			public void onClick(View v) {
				friendsArray = new ArrayList<Person>();
				try {
					FlurryAgent.logEvent("A\u2013adir amigos: ver a\u2013adir facebook");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				String permissions = "";
				// Joins Mitmi.mPermissions with a trailing comma, in the same format stored at
				// login; for example, {"a","b"} gives "a,b,". A missing token or a different
				// stored string forces a new authorization instead of a search.
				for (String mString : Mitmi.mPermissions)
					permissions += mString + ",";
				
				String storedPermissions = prefs.getString("fbPermissions", "");
				boolean permissionsEquals = storedPermissions.equals(permissions);
				
				if (prefs.getString("facebookAccessToken", "").equals("") || !permissionsEquals) 
					facebook();				
				else
				{					
					mHandler.post(dialogoProgreso);
					mHandler2.post(addFacebook);
				}
			}
		};
		buttonAddFacebook.setOnClickListener(listenerFacebook);
		
		// In tutorial mode, the start button opens SelectInterests with request code 10.
		// onActivityResult finishes this activity for that code whatever the result.
		if (fromTutorial) {
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearFromTutorial);
			linearLayout.setVisibility(View.VISIBLE);
			
			LinearLayout linearPlus = (LinearLayout)findViewById(R.id.linearAddFriendsSearchBar);
			linearPlus.setVisibility(View.GONE);
			
			startNow = (Button) findViewById(R.id.buttonStart);
			startNow.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SelectInterests.class);
					intent.putExtra("fromTutorial", true);
					startActivityForResult(intent, 10);	
				}
			});
			
			TextView textViewTutorial = (TextView)findViewById(R.id.textViewAddFriendsTutorial);
			textViewTutorial.setText(R.string.tutorialAddFriends);
		}
		
		// Attached before any data arrives. getCount returns 0 until parseResults fills
		// arraySuggestions and onPostExecute notifies the adapter.
		adapter = new SuggestionsAdapter(getApplicationContext());
		listView.setAdapter(adapter);
		
		if (getSuggestions != null) {
			getSuggestions.cancel(true);
			getSuggestions = null;
		}
		
		// Fetches suggestions off the main thread, showing progressBar until onPostExecute.
		getSuggestions = new GetSuggestions();
		getSuggestions.execute();
	}
	
	/**
	 * Rebuilds arraySuggestions from scratch on each call. A null result leaves it empty, and
	 * missing fields become "" or 0. If parsing fails partway, the entries added before the error
	 * are kept.
	 */
	private void parseResults(String result) {
		try
		{
			arraySuggestions = new ArrayList<Person>();
			if (result != null) {
				JSONArray arrayResult = new JSONArray(result);
				
				for (int i = 0; i < arrayResult.length(); i++) {
					String id = "";
					String name = "";
					String email = "";
					String picture = "";
					String pictureBig = "";
					String hometown = "";
					double birthday = 0;
					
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
					friend.setHometown(hometown);
					
					arraySuggestions.add(friend);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts an asynchronous logout of any previous session, then opens Facebook authorization.
	 * The result reaches onActivityResult (case 32665) or LoginDialogListener.
	 */
	private void facebook() {
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
		if (mActivity == null)
			mActivity = this;
		mFacebook.authorize(mActivity, Mitmi.mPermissions,
				new LoginDialogListener());
	}
	
	/**
	 * Handles the keyboard's search action. Unlike the button, it turns spaces into commas instead
	 * of removing them, so "ana lopez" is sent as "ana,lopez" (encoded "ana%2Clopez"). It also
	 * sends no user_id and no notFacebook extra.
	 */
	private class DoneOnEditorActionListener implements
    OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				final String search = v.getText()
						.toString().replaceAll(" ", ",");
				// The length check counts the commas, so "a b" becomes "a,b" (3 characters) and
				// searches.
				if (search != null && !search.equals("") && (search.length() > 2)) {
					friendsArray = new ArrayList<Person>();
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								mHandler.post(dialogoProgreso);
								
								String searchValues = Connection
										.getURLContent("https://api.socialapp.example/AppServer/api/user/query?q="
												+ URLEncoder.encode(search, "UTF-8"), Prefs
												.get(getApplicationContext()));
								
								friendsFoundParser(searchValues, false, false);
								// Returning here skips the cancel below, because noResults cancels
								// the dialog itself.
								if (friendsArray == null || friendsArray.size() == 0) {
									mHandler.post(noResults);
									return;
								}
								
								Intent intent = new Intent(
										getApplicationContext(),
										FoundFriends.class);
								startActivity(intent);
								
								progressDialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.post(connectionProblem);
							}
						}
					});
					thread.start();
				}
				// The action counts as handled even when the text was too short to search. Other
				// action ids return false and get the default handling.
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Queries every phone row, returning only the number column. The caller must close the cursor.
	 */
	public static Cursor getNumbers(Context context) {
		final String[] PROJECTION = new String[] { Phone.NUMBER };

		Cursor cur = context.getContentResolver().query(Phone.CONTENT_URI,
				PROJECTION,
				// Which columns to return
				null,
				// Which rows to return (all rows)
				null, // Selection arguments (none)
				null);

		return cur;
	}
	
	/**
	 * Returns every contact email with spaces removed, each followed by a comma. Any exception
	 * along the way returns "".
	 */
	public static String allEmails(Context context) {
		try {
			Cursor cursorEmails = null;

			cursorEmails = getEmails(context);
			cursorEmails.moveToFirst();

			StringBuilder numbers = new StringBuilder();

			for (int i = 0; i < cursorEmails.getCount(); i++) {
				cursorEmails.moveToPosition(i);
				String email = cursorEmails.getString(cursorEmails
						.getColumnIndex(Email.DATA));

				email = email.replaceAll(" ", "");
				numbers.append(email + ",");
			}

			cursorEmails.close();
			return numbers.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns contact id, display name and address for every email row, ordered by address with
	 * localized collation. friendsFoundParser reads all three columns.
	 */
	private static Cursor getEmails(Context context) {
		final String[] PROJECTION_EMAIL = new String[] { Email.CONTACT_ID,
				Contacts.DISPLAY_NAME, Email.DATA };

		String SORT_ORDER_EMAIL = Email.DATA + " COLLATE LOCALIZED ASC";

		Cursor emailCur = context.getContentResolver().query(Email.CONTENT_URI,
				PROJECTION_EMAIL,
				// Which columns to return
				null,
				// Which rows to return (all rows)
				null, // Selection arguments (none)
				// Put the results in ascending order by email address
				SORT_ORDER_EMAIL);

		return emailCur;
	}

	/**
	 * Handles the login dialog's outcome. Success stores the token and the permission string in
	 * the format the Facebook click listener compares, then queues the dialog and addFacebook.
	 * Error and cancel post noResults, which dismisses the dialog and shows a toast.
	 */
	private final class LoginDialogListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			if (!registerFacebook) {
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook
						.getAccessToken());

				String permissions = "";
				for (String mString : Mitmi.mPermissions)
					permissions += mString + ",";
				editor.putString("fbPermissions", permissions);
				
				editor.commit();
				SessionEvents.onLoginSuccess();
				
				mHandler.post(dialogoProgreso);
				mHandler2.post(addFacebook);
			}
		}

		@Override
		public void onFacebookError(FacebookError error) {
			mHandler.post(noResults);
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			mHandler.post(noResults);
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			mHandler.post(noResults);
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Called when the logout request completes. It posts the logout-finished event to the UI
	 * thread.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Runs on the main thread through mHandler2 and checks the token again before starting its
	 * worker. The user id, token and secret are read from preferences and placed in the URL, and
	 * FoundFriends opens with fullScreen and fromTwitter.
	 */
	private Runnable addTwitter = new Runnable() {
		public void run() {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			if (!prefs.getString("twitterToken", "").equals("")) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							long t1 = System.currentTimeMillis();
							String searchValues = Connection
									.getURLContent(
											"https://api.socialapp.example/AppServer/api/user/"
													+ prefs.getString("userID",
															"")
													+ "/twitter?twitter_token="
													+ prefs.getString(
															"twitterToken", "")
													+ "&twitter_token_secret="
													+ prefs
															.getString(
																	"twitterTokenSecret",
																	""), prefs);
							long t2 = System.currentTimeMillis();
							double tt = (t2 - t1) * .001;
							friendsFoundParser(searchValues, false, false);
							long t3 = System.currentTimeMillis();
							double ttt = (t3 - t2) * .001;
							
							if (friendsArray != null && friendsArray.size() > 0) {
								Intent intent = new Intent(getApplicationContext(), FoundFriends.class);
								intent.putExtra("fullScreen", true);
								intent.putExtra("fromTwitter", true);
								startActivity(intent);
							}
							else
								mHandler.post(noResults);
							
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
					}
				});
				thread.start();
			}
		}		
	};

	/**
	 * fromFacbook is true here, so the parser puts the invite-top-friends entry first and skips
	 * sorting. Because that entry is added whenever the response parses, even a "[]" response
	 * leaves one entry, and FoundFriends opens instead of the noResults toast.
	 */
	private Runnable addFacebook = new Runnable() {
		public void run() {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			if (!prefs.getString("facebookAccessToken", "").equals("")) {
				Thread thread = new Thread(new Runnable() {
					public void run() {					
						try {
							long t1 = System.currentTimeMillis();
							String searchValues = Connection
									.getURLContent(
											"https://api.socialapp.example/AppServer/api/user/"
													+ prefs.getString("userID",
															"")
													+ "/fb_friends?access_token="
													+ prefs
															.getString(
																	"facebookAccessToken",
																	"")
													+ "&user_id=" + userMeID, prefs);
							long t2 = System.currentTimeMillis();
							double tt = (t2 - t1) * .001;
							friendsFoundParser(searchValues, false, true);
							
							long t3 = System.currentTimeMillis();
							double ttt = (t3 - t2) * .001;
							
							if (friendsArray != null && friendsArray.size() > 0) {
								Intent intent = new Intent(getApplicationContext(), FoundFriends.class);
								intent.putExtra("fullScreen", true);
								startActivity(intent);
							}
							else
								mHandler.post(noResults);
						} catch (Exception e) {							
							e.printStackTrace();
							mHandler.post(connectionProblem);
						}
					}
				});
				thread.start();
			}
		}
	};
	
	/**
	 * Appends to friendsArray without clearing it, and creates it if it is null. A response that
	 * is not a JSON array is caught, leaving the list unchanged, so callers usually fall through
	 * to noResults.
	 */
	private void friendsFoundParser(String searchValues, boolean fromAgenda, boolean fromFacbook) {
		String idFriendOfFriend = "";
		if (friendsArray == null)
			friendsArray = new ArrayList<Person>();
		
		try {
			JSONArray arrayFriendsFound = new JSONArray(searchValues);
			if (fromFacbook) {
				Person person = new Person(false);
				person.setUserID("INVITE_TOP_FRIENDS");
				person.setEmail("INVITE_TOP_FRIENDS");
				person.setInMitmi(false);
				person.setName(getString(R.string.textInviteTopFriends));
				friendsArray.add(person);
			}
			
			for (int i = 0; i < arrayFriendsFound.length(); i++) {
				Person person = new Person(false);
				JSONObject objectFriendsOfFriend = arrayFriendsFound
						.getJSONObject(i);
				// Reset for each item so that an entry without an id does not reuse the previous
				// entry's id in the filter below.
				idFriendOfFriend = "";
				
				// Defaults to true. A screen_name marks a Twitter account and sets it to false,
				// and a "mitmi" field then decides the value: "YES" gives true, anything else
				// false.
				person.setInMitmi(true);
				if (objectFriendsOfFriend.has("id")) {
					String idFriendOfFriend_ = objectFriendsOfFriend
							.getString("id");
					person.setUserID(idFriendOfFriend_);
					idFriendOfFriend = idFriendOfFriend_;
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
					person.setInMitmi(false);
				}
				
				if (objectFriendsOfFriend.has("mitmi")) {
					String mitmi = objectFriendsOfFriend.getString("mitmi");
					if (mitmi.equals("YES"))
						person.setInMitmi(true);
					else
						person.setInMitmi(false);
				}
				
				if (objectFriendsOfFriend.has("picture")) {
					String pictureFriendOfFriend = objectFriendsOfFriend.getString("picture");
					person.setPicture(pictureFriendOfFriend);
				}
											
				// Leaves out the current user and anyone already in mFriend.
				if (!idFriendOfFriend.equals(userMeID)
						&& (Person.findPersonByid(mFriend, idFriendOfFriend) == null))
					friendsArray.add(person);
			}
			
			// The Facebook list keeps server order, so the invite entry added at the front stays
			// first.
			if (!fromFacbook)
				Person.sortArrayListAlphabetic(friendsArray);
			
			// After the sorted server matches, appends an invite-all entry and then each contact
			// email not already in the list. These entries are marked not in the app and use the
			// contact id as user id. Because the check runs against the growing list, an address
			// that appears on two contacts is added once. Addresses that are only whitespace are
			// skipped.
			if (fromAgenda) {
				Cursor cursorEmails1 = getEmails(getApplicationContext());
				cursorEmails1.moveToFirst();
	
				Person personData = new Person(false);			
				personData.setName(getResources().getString(
						R.string.inviteAllAgenda));
				personData.setUserID("INVITE_ALL");
				personData.setEmail("INVITE_ALL");
				personData.setInMitmi(false);
				friendsArray.add(personData);
	
				if (cursorEmails1.getCount() > 0) {
					do {
						personData = new Person(false);
						int nameFieldColumnIndex1 = cursorEmails1
								.getColumnIndex(Phone.DISPLAY_NAME);
						String contactID = cursorEmails1.getString(cursorEmails1
								.getColumnIndex(Email.CONTACT_ID));
						String contact = cursorEmails1
								.getString(nameFieldColumnIndex1);
						String emailAddress = cursorEmails1.getString(cursorEmails1
								.getColumnIndex(Email.DATA));
						if (emailAddress != null) {
							String emailWithoutSpaces = emailAddress.replaceAll("\\s+",
									"");
							if (!emailWithoutSpaces.equals("")) {
								personData.setName(contact);
								personData.setUserID(contactID);
								personData.setEmail(emailAddress);
	
								if (Person.findPersonByEmail(friendsArray,
										emailAddress) == null) {
									personData.setInMitmi(false);
									friendsArray.add(personData);
								}
							}
						}
					} while (cursorEmails1.moveToNext());
				}
				cursorEmails1.close();			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted to mHandler from workers and listeners. It dismisses the dialog if it exists, then
	 * shows the no-results toast.
	 */
	private Runnable noResults = new Runnable() {
		public void run() {
			if (progressDialog != null) {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Toast.makeText(getApplicationContext(), R.string.noResults,
					Toast.LENGTH_SHORT).show();
		}
	};
	
	private Runnable dialogoProgreso = new Runnable() {
		public void run() {	
			progressDialog.setMessage(getResources().getString(
					R.string.searching));
			// Non-cancelable, so only the result runnables, onResume or onPause can dismiss it.
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);		
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the toast before cancelling the dialog, the reverse of noResults.
	 */
	private Runnable connectionProblem = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem,
					Toast.LENGTH_SHORT).show();
			if (progressDialog != null) {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		mActivity = this;

		// twitterPressed stays true while no token exists, so each later resume checks again until
		// a token appears.
		if (twitterPressed) {
			SharedPreferences prefsResume = Prefs.get(getApplicationContext());
			if (!prefsResume.getString("twitterToken", "").equals("")) {
				mHandler.post(dialogoProgreso);
				mHandler2.post(addTwitter);
				twitterPressed = false;
			}
		}
		
		// This cancel runs before the runnables posted just above, because they execute only after
		// onResume returns. A dialog queued for Twitter is therefore still shown, while one left
		// over from an earlier search is dismissed.
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.cancel();			
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onResume();
	}

	/**
	 * The list is sorted by section and serialized only when non-empty, so an empty search leaves
	 * the previously stored list in place. The dialog is also cancelled only in that branch.
	 */
	@Override
	protected void onPause() {
		mActivity = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();

		if (friendsArray != null && friendsArray.size() > 0) {
			long t1 = System.currentTimeMillis();
			Person.sortArrayListOrderSection(friendsArray);
			long t2 = System.currentTimeMillis();
			double tt = (t2 - t1) * .001;
			String friendsOfFriends = SerializeObjects.objectToString(friendsArray);
			editor.putString("AddFriends.friendsOfFriendsArray", friendsOfFriends);
			editor.commit();
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Request code 10 comes from the tutorial's SelectInterests, and 50 (SUGGESTIONS) from a
		// tapped suggestion.
		switch (requestCode) {
		case 10:
			finish();
			break;
		case 32665:
			// Facebook authorization activity
			if (resultCode == -1) {
				registerFacebook = true;
				if (mFacebook == null)
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				
				mFacebook.authorizeCallback(requestCode, resultCode,
						imageReturnedIntent);
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				
				String permissions = "";
				for (String mString : Mitmi.mPermissions)
					permissions += mString + ",";				
				editor.putString("fbPermissions", permissions);
				editor.commit();
				SessionEvents.onLoginSuccess();
				
				mHandler.post(dialogoProgreso);
				mHandler2.post(addFacebook);
			}		
			break;
		case 50:
			// Removes the suggestion whose id comes back in the result. An id not found makes
			// remove(null) a no-op. A new adapter, with its own ImageLoader, is then attached to
			// redraw the list.
			if (resultCode == Activity.RESULT_OK && arraySuggestions != null) {
				boolean deleteFriendSelected = imageReturnedIntent.getBooleanExtra("deleteFriendSelected", false);
				if (deleteFriendSelected) {
					String userID = imageReturnedIntent.getStringExtra("userID");
					Person find = Person.findPersonByid(arraySuggestions, userID);
					arraySuggestions.remove(find);									
					adapter = new SuggestionsAdapter(getApplicationContext());					
					
					if (listView == null)
						listView = (ListView)findViewById(R.id.listViewSuggestions);					
					listView.setAdapter(adapter);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing Tabs activity to the front instead of stacking
	 * a new one. onBackPressed then finishes this activity.
	 */
	private void startTabs() {
		Intent intent = new Intent(getApplicationContext(), Tabs.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onBackPressed() {
		startTabs();
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session, which is ended in onStop.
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
	
	/**
	 * Fetches suggestions near the stored location. The progress bar is shown before the request
	 * and hidden after it.
	 */
	private class GetSuggestions extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			
			// Without stored coordinates, getFloat returns 0 for both. For example, lat 40.5 and
			// lon -3.5 give "...friends_suggestions?lat=40.5&lon=-3.5&origin=ADD_FRIENDS".
			String URL = "https://api.socialapp.example/AppServer/api/user/"
					+ userMeID
					+ "/friends_suggestions?lat="
					+ prefs.getFloat("lat", 0)
					+ "&lon="
					+ prefs.getFloat("lon", 0) + "&origin=ADD_FRIENDS";

			try {
				result = Connection.getURLContent(URL, prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			
			// A failed request returns null, which leaves the current suggestions and adapter
			// untouched.
			if (result != null) {
				parseResults(result);
				if (adapter != null)
					adapter.notifyDataSetChanged();				
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Renders arraySuggestions as rows under the header. getItem and getItemId carry no data, so
	 * each row's own click listener uses the position instead of the list's item click.
	 */
	private class SuggestionsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoader;

		public SuggestionsAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		public int getCount() {
			return ((arraySuggestions != null) ? arraySuggestions.size() : 0);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// Rows are inflated once and then reused through the ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.interests_arraylist, parent, false);

				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder = new ViewHolder();

				holder.textName = (TextView) convertView.
						findViewById(R.id.textViewNameFriendsOfFriends);
				holder.imageFriend = (ImageView) convertView.
						findViewById(R.id.imageViewFriendsOfFriends);
				holder.linearLayout = (LinearLayout) convertView.
						findViewById(R.id.linearLayoutFriendsOfFriends);

				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A new listener is set on every bind so that it captures this row's current position,
			// not the position from when a recycled view was first created.
			holder.linearLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {				
					// The bounds are checked again at click time because arraySuggestions can be
					// replaced or shrunk after the row was bound.
					if (arraySuggestions != null && position >= 0 && position < arraySuggestions.size() && arraySuggestions.get(position) != null) {
						Intent intent = new Intent(getApplicationContext(),	NewFriendsActivity.class);
		
						String userID = arraySuggestions.get(position).getUserID();
						if (userID != null && userID.equals(userMeID))
							intent.putExtra("me", true);					
						else
							intent.putExtra("me", false);
		
						Bundle bundle = new Bundle();
						bundle.putSerializable("friend", arraySuggestions.get(position));
						intent.putExtra("friend", bundle);
						// The returned intent's extra of the same name is what triggers the
						// removal in case 50 of onActivityResult.
						intent.putExtra("deleteFriendSelected", true);
		
						startActivityForResult(intent, SUGGESTIONS);
					}				
				}
			});

			if (arraySuggestions != null && position >= 0	&& (position < arraySuggestions.size()) && (arraySuggestions.get(position) != null)) {
				
				holder.textName.setText(arraySuggestions.get(position).getName());
				imageLoader.DisplayImage(arraySuggestions.get(position).getPicture(), AddFriends.this, holder.imageFriend);
			}
			return convertView;
		}
		
		/**
		 * Caches the row's child views so that getView avoids repeated findViewById calls on
		 * recycled rows.
		 */
		private class ViewHolder {
			private ImageView imageFriend;
			private TextView textName;
			private LinearLayout linearLayout;
		}
	}
}
