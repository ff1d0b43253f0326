package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.FriendsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterestsActivity extends Activity {

	private InterestsAdapter adapter;
	private AddOrRemoveInterests addOrRemoveInterests;
	private ArrayList<Person> arrayPersonInterests;
	private Button buttonILikeIt;
	private GetInterests getInterests;
	private String interestID;
	private boolean isSelected;
	private ListView listView;
	private ArrayList<Person> mFriend;
	private ProgressBar progressBar;
	private TextView textHeader;
	private TextView textTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.interests_activity);

		if (getIntent() != null && getIntent().getExtras() != null) {

			SharedPreferences prefs = Prefs.get(this);

			// Search for saved instances.
			if (Login.mUserMe == null) {

				String serializedMUserMe = prefs.getString("Login.mUserMe", "");

				if (!serializedMUserMe.equals("")) {

					Login.mUserMe = (Person) SerializeObjects.stringToObject(serializedMUserMe);
				}
				else {

					Login.mUserMe = new Person();
				}
			}

			textHeader = (TextView) findViewById(R.id.textInterestName);
			textTitle = (TextView) findViewById(R.id.textPeopleLike);
			progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			listView = (ListView) findViewById(R.id.listViewInterestsList);
			buttonILikeIt = (Button) findViewById(R.id.buttonILikeIt);

			isSelected = getIntent().getBooleanExtra("selected", false);
			if (isSelected) {
				buttonILikeIt.setText(R.string.textIdontLikeIt);
			}
			else {
				buttonILikeIt.setText(R.string.textILikeIt);
			}

			buttonILikeIt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (addOrRemoveInterests != null) {

						addOrRemoveInterests.cancel(true);
						addOrRemoveInterests = null;
					}

					// Post the interest information.
					addOrRemoveInterests = new AddOrRemoveInterests();
					addOrRemoveInterests.execute(new Boolean[] { isSelected });
				}
			});

			// Search for saved instances.
			String serializedMFriend = Prefs.get(this).getString("Login.mFriend", "");

			if (!serializedMFriend.equals(""))
				mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend);
			else
				mFriend = new ArrayList<Person>();

			String name = getIntent().getStringExtra("name");
			interestID = getIntent().getStringExtra("id");

			textHeader.setText(name);
			textTitle.setText(getString(R.string.textPeopleLike) + name);

			if (getInterests != null) {

				getInterests.cancel(true);
				getInterests = null;
			}

			getInterests = new GetInterests();
			getInterests.execute();
		}
		else
			finish();
	}

	/**
	 * Get results list of person interests.<BR>
	 * <BR>
	 * @param result - Get result list.
	 */
	private void parseResults(String result) {

		try {
			arrayPersonInterests = new ArrayList<Person>();

			if (result != null) {

				JSONArray arrayResult = new JSONArray(result);

				for (int i = 0; i < arrayResult.length(); i++) {

					String id = "";
					String name = "";
					String email = "";
					String picture = "";
					String pictureBig = "";
					double birthday = 0;
					String hometown = "";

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

					arrayPersonInterests.add(friend);
				}
			}
		}
		catch (Exception e) {

			e.printStackTrace();
			arrayPersonInterests = null;
		}
	}

	/**
	 * Control event press back button.<BR>
	 * <BR>
	 */
	@Override
	public void onBackPressed() {

		// Prepare to return the results.
		Intent update = new Intent();

		Bundle bundle = new Bundle();
		bundle.putBoolean("update", true);
		update.putExtras(bundle);

		// Return the results.
		if (getParent() == null)
			setResult(RESULT_OK, update);
		else
			getParent().setResult(RESULT_OK, update);

		super.onBackPressed();
	}

	/**
	 * Save before we lose display.<BR>
	 * <BR>
	 */
	@Override
	protected void onPause() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();

		if (Login.mUserMe != null) {

			String serializedMUserMe = SerializeObjects.objectToString(Login.mUserMe);
			editor.putString("Login.mUserMe", serializedMUserMe);
			editor.commit();
		}

		super.onPause();
	}

	/**
	 * Adapter to populate data in Interests from.<BR>
	 * <BR>
	 */
	private class InterestsAdapter extends BaseAdapter {

		// Suggestions list adapter properties.
		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoader;

		/**
		 * Constructor.<BR>
		 * <BR>
		 * @param context - Context.
		 */
		public InterestsAdapter(Context context) {

			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		/**
		 * Get size arrayList<BR>
		 * <BR>
		 * @return size arrayList
		 */
		public int getCount() {

			return arrayPersonInterests != null ? arrayPersonInterests.size() : 0;
		}

		/**
		 * Get object arrayList.<BR>
		 * <BR>
		 * @param arg0 - Click position.
		 * @return null.
		 */
		public Object getItem(int arg0) {

			return null;
		}

		/**
		 * Get id of object arrayList.<BR>
		 * <BR>
		 * @param arg0 - Click position.
		 * @return 0.
		 */
		public long getItemId(int arg0) {

			return 0;
		}

		/**
		 * Get view arrayList<BR>
		 * <BR>
		 * @param position - Click position.
		 * @param convertView - Component containing fields to control.
		 * @param parent - Component containing the view is created.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Initialize the necessary vars.
			final ViewHolder holder;

			// Ensures that a view exists.
			if (convertView == null) {

				convertView = mLayoutInflater.inflate(R.layout.interests_arraylist, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameFriendsOfFriends);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewFriendsOfFriends);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutFriendsOfFriends);
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			holder.linearLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (arrayPersonInterests != null) {

						if (position >= 0 && position < arrayPersonInterests.size()) {

							if (arrayPersonInterests.get(position) != null) {

								String userID = arrayPersonInterests.get(position).getUserID();

								// Define target activity.
								Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
								intent.putExtra("userID", userID);
								intent.putExtra("me", false);

								// Search if the friend is in our friends.
								Person mPerson = Person.findPersonByid(mFriend, arrayPersonInterests.get(position).getUserID());

								if (mPerson == null) {

									intent.putExtra("unknownFriend", true);
									intent.putExtra("getData", true);
									intent.putExtra("name", arrayPersonInterests.get(position).getName());
									intent.putExtra("birthday", arrayPersonInterests.get(position).getBirthday());
									intent.putExtra("hometown", arrayPersonInterests.get(position).getHometown());
								}

								String pictureBig = arrayPersonInterests.get(position).getPictureBig();

								// Use the big picture if there is one.
								if (pictureBig != null && !pictureBig.equals(""))
									intent.putExtra("picture", pictureBig);
								else
									intent.putExtra("picture", arrayPersonInterests.get(position).getPicture());

								// Show activity.
								startActivity(intent);
							}
						}
					}
				}
			});

			if (arrayPersonInterests != null) {

				if (position >= 0 && position < arrayPersonInterests.size()) {

					if (arrayPersonInterests.get(position) != null) {

						holder.textName.setText(arrayPersonInterests.get(position).getName());
						imageLoader.DisplayImage(arrayPersonInterests.get(position).getPicture(), InterestsActivity.this, holder.imageFriend);

						if (arrayPersonInterests.size() == 1) holder.linearLayout.setBackgroundResource(R.drawable.tabla_unica);
						else if (position == 0) holder.linearLayout.setBackgroundResource(R.drawable.tabla_superior);
						else if (position == arrayPersonInterests.size() - 1) holder.linearLayout.setBackgroundResource(R.drawable.tabla_inferior_short);
						else holder.linearLayout.setBackgroundResource(R.drawable.tabla_medio);
					}
				}
			}

			return convertView;
		}

		/**
		 * Class ViewHolder Name of friends and friend image.<BR>
		 * <BR>
		 */
		private class ViewHolder {

			// Vars component of ListView.
			private TextView textName;
			private ImageView imageFriend;
			private LinearLayout linearLayout;
		}
	}

	/**
	 * Async Task like or dislike this interest.<BR>
	 * <BR>
	 */
	private class AddOrRemoveInterests extends AsyncTask<Boolean, Void, String> {

		/**
		 * Control event pre executing.<BR>
		 * <BR>
		 */
		@Override
		protected void onPreExecute() {

			if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		/**
		 * Initial configuration.<BR>
		 * <BR>
		 * @param params - Whether the interest is currently selected.
		 * @return URL response (result).
		 */
		@Override
		protected String doInBackground(Boolean... params) {

			// Prepare preferences.
			SharedPreferences prefs = Prefs.get(getApplicationContext());

			// Prepare the string.
			String result = null;

			// Prepare address and data for either delete a interest or add it.
			String address;
			HashMap<String, String> data = new HashMap<String, String>();

			if (!params[0]) {

				address = "https://api-server.example/AppServer/api/user/" + prefs.getString("userID", "") + "/add_interests";

				data.put("source", "LIKE");
				data.put("interests", interestID);
			}
			else {

				address = "https://api-server.example/AppServer/api/user/" + prefs.getString("userID", "") + "/remove_interest";

				data.put("interest_id", interestID);
			}

			try {

				// Post the interest information to the server.
				result = Connection.postMethod(address, data, "PUT", prefs);
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			return result;
		}

		/**
		 * After completing the background task.<BR>
		 * <BR>
		 * @param result - Server response.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (progressBar != null) progressBar.setVisibility(View.GONE);

			if (result != null) {

				if (isSelected) isSelected = false;
				else isSelected = true;

			}

			int numberInterests = Login.mUserMe.getInterestsCount();
			if (isSelected) {
				buttonILikeIt.setText(R.string.textIdontLikeIt);
				if (result != null) Login.mUserMe.setInterestsCount(numberInterests + 1);
			}
			else {
				buttonILikeIt.setText(R.string.textILikeIt);
				if (result != null) Login.mUserMe.setInterestsCount(numberInterests - 1);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Async Task to get the people who like this interest.<BR>
	 * <BR>
	 */
	private class GetInterests extends AsyncTask<String, Void, String> {

		/**
		 * Control event pre executing.<BR>
		 * <BR>
		 */
		@Override
		protected void onPreExecute() {

			if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		/**
		 * Initial configuration.<BR>
		 * <BR>
		 * @param params - Unused.
		 * @return URL response (result).
		 */
		@Override
		protected String doInBackground(String... params) {

			// Get application preferences.
			SharedPreferences prefs = Prefs.get(getApplicationContext());

			// Build URL from parameters.
			String URL = "https://api-server.example/AppServer/api/interest/" + interestID + "/info" + "?user_id=" + prefs.getString("userID", "") + "&lat=" + prefs.getFloat("lat", 0) + "&lon=" + prefs.getFloat("lon", 0);

			String result = null;

			try {

				// Get information from URL.
				result = Connection.getURLContent(URL, prefs);

				// Decode the JSON attribute with user data.
				parseResults(result);
				if (arrayPersonInterests == null) result = null;
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			return result;
		}

		/**
		 * After completing the background task.<BR>
		 * <BR>
		 * @param result - Server response.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (progressBar != null) progressBar.setVisibility(View.GONE);

			if (result != null) {

				adapter = new InterestsAdapter(getApplicationContext());
				listView.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
}
