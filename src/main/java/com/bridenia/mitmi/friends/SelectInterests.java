/*
 * Loads the list of interest channels for the current user from the server, shows each one as a
 * checkable row, and sends the selected channel ids back with a PUT request. onCreate restores the
 * cached user if needed and starts GetInterests. Its background step fills the shared
 * arrayInterests list, which InterestsAdapter renders and edits in place and SendInterests later
 * reads. When the screen is opened from the tutorial, a start button sends the selection and at
 * once opens a feed screen for a result. Whatever that screen returns, onActivityResult moves on
 * to NewInterestsActivity and closes this screen.
 */
package com.bridenia.mitmi.friends;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Interests;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectInterests extends Activity {
	private ArrayList<Interests> arrayInterests;
	private ListView listView;
	private InterestsAdapter adapter;
	private GetInterests getInterests;
	private SendInterests sendInterests;
	private ProgressBar progressBar;
	private Button buttonAccept;
	/**
	 * Stays false when the intent carries no extras; when extras exist but lack the "fromTutorial"
	 * key, it defaults to true.
	 */
	private boolean fromTutorial;
	private int interestCount;
	/**
	 * Request code for the feed screen opened by redireccion; onActivityResult does not check it.
	 */
	private final int CONEXION_TUTORIAL = 289;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_interests);
		if (getIntent() != null && getIntent().getExtras() != null)
			fromTutorial = getIntent().getBooleanExtra("fromTutorial", true);
		listView = (ListView) findViewById(R.id.listViewAddInterests);
		buttonAccept = (Button) findViewById(R.id.buttonAddInterestAccept);
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until GetInterests has built arrayInterests. Any running send is
				// cancelled and a fresh task is created, because an AsyncTask instance can execute
				// only once.
				if (arrayInterests != null) {
					if (sendInterests != null) {
						sendInterests.cancel(true);
						sendInterests = null;
					}
					sendInterests = new SendInterests();
					sendInterests.execute();
				}
			}
		});
		SharedPreferences prefs = Prefs.get(this);
		// When the static user is null, it is rebuilt from the string that onPause saves, or
		// replaced by an empty Person when none is stored. Either way SendInterests.onPostExecute
		// can call it without a null check.
		if (Login.mUserMe == null) {
			String mUserMeString = prefs.getString("Login.mUserMe", "");
			if (!mUserMeString.equals(""))
				Login.mUserMe = (Person) SerializeObjects.stringToObject(mUserMeString);
			else
				Login.mUserMe = new Person();
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
		// In tutorial mode the accept button is hidden and the start section is shown in its
		// place.
		if (fromTutorial) {
			LinearLayout linearSelectInterestsStartNow = (LinearLayout) findViewById(R.id.linearSelectInterestsStartNow);
			linearSelectInterestsStartNow.setVisibility(View.VISIBLE);
			buttonAccept.setVisibility(View.INVISIBLE);
			Button buttonStart = (Button) findViewById(R.id.buttonNext);
			buttonStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (arrayInterests != null) {
						if (sendInterests != null) {
							sendInterests.cancel(true);
							sendInterests = null;
						}
						sendInterests = new SendInterests();
						sendInterests.execute();
					}
					// redireccion runs right after the send is started, without waiting for its
					// result, and even when arrayInterests is still null.
					redireccion();
				}
			});
		}
		if (getInterests != null) {
			getInterests.cancel(true);
			getInterests = null;
		}
		getInterests = new GetInterests();
		getInterests.execute();
	}

	/**
	 * The result of the screen opened here drives onActivityResult, which leaves this activity.
	 */
	private void redireccion() {
		Intent intent = new Intent(getApplicationContext(), FeedComments.class);
		intent.putExtra("fromNotification", true);
		intent.putExtra("feedID", "514c9e68e4b099523cdd4b77");
		startActivityForResult(intent, CONEXION_TUTORIAL);
	}

	/**
	 * Runs on the GetInterests background thread. A new list replaces the old one before parsing,
	 * so a null result leaves an empty list, and if parsing throws partway the items added before
	 * the failure stay. A missing "id", "name" or "selected" key leaves that Interests default
	 * untouched.
	 */
	private void parseResults(String result) {
		try {
			arrayInterests = new ArrayList<Interests>();
			if (result != null) {
				JSONArray arrayResult = new JSONArray(result);
				for (int i = 0; i < arrayResult.length(); i++) {
					Interests interest = new Interests();
					JSONObject objectResult = arrayResult.getJSONObject(i);
					if (objectResult.has("id"))
						interest.setId(objectResult.getString("id"));
					if (objectResult.has("name"))
						interest.setNombre(objectResult.getString("name"));
					if (objectResult.has("selected"))
						interest.setSelected(objectResult.getBoolean("selected"));
					arrayInterests.add(interest);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, so returning from the feed screen always leads to
		// NewInterestsActivity and ends this screen.
		Intent intent = new Intent(getApplicationContext(), NewInterestsActivity.class);
		startActivity(intent);
		this.finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class GetInterests extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			// The user id comes from preferences and defaults to an empty string.
			String URL = "https://social-api.example/AppServer/api/channel/global?user_id=" + prefs.getString("userID", "");
			try {
				result = Connection.getURLContent(URL, prefs);
				// Parsing happens here, off the main thread, so arrayInterests is already filled
				// when onPostExecute builds the adapter.
				parseResults(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// With a null result no adapter is set and the list stays empty.
			if (result != null) {
				adapter = new InterestsAdapter(getApplicationContext());
				listView.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPause() {
		// Saves the user under the key that onCreate reads back when the static user is null, so
		// changes such as the interest count can be restored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		if (Login.mUserMe != null) {
			String mUserMeString = SerializeObjects.objectToString(Login.mUserMe);
			editor.putString("Login.mUserMe", mUserMeString);
			editor.commit();
		}
		super.onPause();
	}

	private class SendInterests extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			StringBuilder newArrayInterest = new StringBuilder();
			// interestCount is a field so that onPostExecute can store it on the user after the
			// request.
			interestCount = 0;
			// Builds a comma-terminated id list. Selecting ids "a" and "c" out of three gives
			// "a,c," and an interestCount of 2. With nothing selected, the parameter is an empty
			// string.
			for (Interests interestTemp : arrayInterests) {
				if (interestTemp.isSelected()) {
					newArrayInterest.append(interestTemp.getId());
					newArrayInterest.append(",");
					interestCount++;
				}
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("channels_ids", newArrayInterest.toString());
			params.put("user_id", prefs.getString("userID", ""));
			try {
				result = Connection.postMethod("https://social-api.example/AppServer/api/channel/subscribe", params, "PUT", prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// Only a non-null response updates the count and sets the closeTutorial result.
			if (result != null) {
				Login.mUserMe.setInterestsCount(interestCount);
				Intent intent = new Intent();
				intent.putExtra("closeTutorial", true);
				setResult(Activity.RESULT_OK, intent);
				// From the tutorial it waits for the plan it opened, then goes on to the channels.
				if (!fromTutorial) SelectInterests.this.finish();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads and writes arrayInterests directly: toggling a row changes the selected flag of the
	 * shared Interests object, which SendInterests later reads.
	 */
	private class InterestsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public InterestsAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		private class ViewHolder {
			private TextView textName;
			private CheckBox checkView;
			private RelativeLayout relativeLayoutInterest;
		}

		@Override
		public int getCount() {
			// Before GetInterests finishes, the list is null and the adapter reports no rows.
			return arrayInterests != null ? arrayInterests.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled, and the holder caches their child views so findViewById runs
			// only when a row is inflated.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.add_interests_item, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textAddInterestName);
				holder.checkView = (CheckBox) convertView.findViewById(R.id.checkBoxAddInterests);
				holder.relativeLayoutInterest = (RelativeLayout) convertView.findViewById(R.id.linearAddInterestsItem);
				holder.relativeLayoutInterest.setFocusable(false);
				holder.relativeLayoutInterest.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder finalHolder = holder;
			// Listeners are replaced on every bind so they capture the current position. This
			// happens before setChecked below, so the programmatic check fires the new listener,
			// which writes back the value just read. An old listener would instead change the item
			// at a previous position.
			holder.checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (arrayInterests != null) {
						if (position >= 0 && position < arrayInterests.size()) {
							if (arrayInterests.get(position) != null) {
								if (isChecked) {
									arrayInterests.get(position).setSelected(true);
								} else {
									arrayInterests.get(position).setSelected(false);
								}
							}
						}
					}
				}
			});
			// Tapping anywhere on the row toggles the checkbox and the item; setChecked also fires
			// the checked-change listener, which sets the same flag.
			holder.relativeLayoutInterest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (arrayInterests != null) {
						if (position >= 0 && position < arrayInterests.size()) {
							if (arrayInterests.get(position) != null) {
								if (finalHolder.checkView.isChecked()) {
									finalHolder.checkView.setChecked(false);
									arrayInterests.get(position).setSelected(false);
								} else {
									finalHolder.checkView.setChecked(true);
									arrayInterests.get(position).setSelected(true);
								}
							}
						}
					}
				}
			});
			// The bounds and null checks guard against the list being shorter than the requested
			// position.
			if (arrayInterests != null) {
				if (position >= 0 && position < arrayInterests.size()) {
					if (arrayInterests.get(position) != null) {
						holder.textName.setText(arrayInterests.get(position).getNombre());
						if (arrayInterests.get(position).isSelected())
							holder.checkView.setChecked(true);
						else
							holder.checkView.setChecked(false);
					}
				}
			}
			return convertView;
		}
	}
}
