/*
 * Shows the interest channels of the user whose id and name arrive in the launching intent.
 * onCreate sets up the list and title, then starts GetInterests with that id. The background task
 * downloads the user's channels and has interestsFromFriends parse them into the shared
 * interestsOfFriends list. Only when that succeeds does onPostExecute attach a new
 * InterestsAdapter, which reads that list for its count and rows and opens InterestsView when a
 * row is tapped. A failed download or parse leaves the list without an adapter and shows a
 * connection-problem toast.
 */
package com.bridenia.mitmi.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.interests.InterestsView;
import com.bridenia.sectionlist.SectionListView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsInterestsList extends Activity {

	private String userMeID;

	private SectionListView listView;

	private InterestsAdapter adapter;

	private TextView textTitle;
	private ProgressBar progressBar;

	private ArrayList<Channels> interestsOfFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_interests_list);

		// Both default to empty so a launch without extras still runs, requesting with an empty id
		// and titling the screen with just the prefix.
		String user_id = "";
		String name = "";
		if (getIntent() != null)
			if (getIntent().getExtras() != null) {
				user_id = getIntent().getStringExtra("id");
				name = getIntent().getStringExtra("name");
			}

		SharedPreferences prefs = Prefs.get(this);

		listView = (SectionListView) findViewById(R.id.listViewFeedPersonInvited);
		listView.setFadingEdgeLength(0);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setNotSection(true);

		textTitle = (TextView) findViewById(R.id.textFeedPersonInvited);

		textTitle.setText(getString(R.string.textInterestsOf) + name);

		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);

		// Must be read before GetInterests starts, because doInBackground puts userMeID into the
		// request as the viewer id.
		userMeID = prefs.getString("userID", "");

		GetInterests getInterests = new GetInterests();
		getInterests.execute(user_id);

	}

	/**
	 * Runs on the background thread from doInBackground and replaces interestsOfFriends with a new
	 * list. Keys missing from an object leave that Channels field at its default. For example, an
	 * array of two objects yields a list of two channels in the same order.
	 */
	private synchronized void interestsFromFriends(String dataPlace) {
		try {

			JSONArray arrayJSONChannels = new JSONArray(dataPlace);
			interestsOfFriends = new ArrayList<Channels>();

			for (int i = 0; i < arrayJSONChannels.length(); i++) {
				Channels canal = new Channels();
				JSONObject objectChannel = arrayJSONChannels.getJSONObject(i);

				if (objectChannel.has("id"))
					canal.setId(objectChannel.getString("id"));
				if (objectChannel.has("name"))
					canal.setName(objectChannel.getString("name"));
				if (objectChannel.has("description"))
					canal.setDescription(objectChannel.getString("description"));
				if (objectChannel.has("picture"))
					canal.setPicture(objectChannel.getString("picture"));
				if (objectChannel.has("icon"))
					canal.setIcon(objectChannel.getString("icon"));
				if (objectChannel.has("subscribersCount"))
					canal.setSubscribersCount(objectChannel.getInt("subscribersCount"));
				if (objectChannel.has("promoted"))
					canal.setPromoted(objectChannel.getBoolean("promoted"));
				if (objectChannel.has("type"))
					canal.setType(objectChannel.getString("type"));
				if (objectChannel.has("common"))
					canal.setCommon(objectChannel.getBoolean("common"));
				if (objectChannel.has("subscribed"))
					canal.setSubscribed(objectChannel.getBoolean("subscribed"));
				// A common channel is always marked subscribed, overriding a "subscribed" value of
				// false.
				if (canal.isCommon())
					canal.setSubscribed(true);

				// The section label follows the promoted flag, so an object without "promoted"
				// lands in the non-promoted section.
				if (canal.isPromoted())
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelPromoted));
				else
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelNonPromoted));

				interestsOfFriends.add(canal);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Rethrowing lets doInBackground's catch turn a parse failure into a null result, so
			// no adapter is attached.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the outer interestsOfFriends directly instead of holding its own copy; getCount
	 * reports 0 while that list is null.
	 */
	private class InterestsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoader;

		public InterestsAdapter(Context applicationContext) {
			mLayoutInflater = LayoutInflater.from(applicationContext);
			imageLoader = new ImageLoader(applicationContext);
		}

		@Override
		public int getCount() {
			return (interestsOfFriends != null) ? interestsOfFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are addressed only by position into interestsOfFriends, so item and id lookups
			// return fixed values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A fresh row is inflated when there is no recycled view, when the recycled view is a
			// RelativeLayout, or for position 0. Any other recycled view is reused through the
			// ViewHolder stored in its tag.
			if (convertView == null || convertView instanceof RelativeLayout || position == 0) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.new_item, parent, false);

				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel);
				holder.textSubscribers = (TextView) convertView.findViewById(R.id.textViewSubscribers);
				holder.imageChannel = (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
				holder.linearMarco = ((LinearLayout) convertView.findViewById(R.id.linearMarco));
				holder.linearLayoutChannels = (LinearLayout) convertView.findViewById(R.id.linearLayoutChannels);
				holder.linearLayoutChannels.setFocusable(false);
				holder.linearLayoutChannels.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The listener is set again on every bind so it captures this row's position even when
			// the view is recycled. The bounds and null checks keep a tap from reading past the
			// list.
			holder.linearLayoutChannels.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (interestsOfFriends != null)
						if (position < interestsOfFriends.size() && interestsOfFriends.get(position) != null
								&& position >= 0) {

							Intent i = new Intent(getApplicationContext(), InterestsView.class);

							i.putExtra("interest", (Serializable) interestsOfFriends.get(position));
							i.putExtra("position", position);
							startActivity(i);
						}
				}
			});

			if (interestsOfFriends != null) {
				if (position < interestsOfFriends.size() && interestsOfFriends.get(position) != null && position >= 0) {
					holder.linearMarco.setVisibility(View.VISIBLE);

					holder.textName.setText(interestsOfFriends.get(position).getName());

					if (interestsOfFriends.get(position).isCommon()) {
						holder.textSubscribers.setVisibility(View.VISIBLE);
						holder.textSubscribers.setText(R.string.common);
					} else
						holder.textSubscribers.setVisibility(View.GONE);

					// Channels of type "INTERESES" hide the frame that was just made visible.
					if (interestsOfFriends.get(position).getType() != null) {
						if (interestsOfFriends.get(position).getType().equals("INTERESES")) {
							holder.linearMarco.setVisibility(View.GONE);
						}
					}

					// Spaces in the icon address become %20 before loading, so "a b.png" is
					// requested as "a%20b.png". A null or empty icon shows the placeholder
					// background instead.
					if (interestsOfFriends.get(position).getIcon() != null
							&& !interestsOfFriends.get(position).getIcon().equals("")) {
						try {
							imageLoader.DisplayImage(interestsOfFriends.get(position).getIcon().replaceAll(" ", "%20"),
									FriendsInterestsList.this, holder.imageChannel);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						holder.imageChannel.setBackgroundResource(R.drawable.placeholder_channel);
				}

			}

			return convertView;
		}

		private class ViewHolder {
			private TextView textName;
			private TextView textSubscribers;
			private ImageView imageChannel;
			private LinearLayout linearMarco;
			private LinearLayout linearLayoutChannels;
		}

	}

	/**
	 * Fetches the channels off the main thread and returns the raw response, or null if the
	 * request or the parse threw.
	 */
	private class GetInterests extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			String dataPlace = null;
			try {
				dataPlace = Connection.getURLContent("https://api.photofeed.example/AppServer/api/user/" + param[0]
						+ "/channels?viewer_id=" + userMeID + "&all=Y", Prefs.get(getApplicationContext()));
				// Parsing happens here, in the background, so onPostExecute only needs to check
				// for null.
				interestsFromFriends(dataPlace);
			} catch (Exception e) {
				e.printStackTrace();
				dataPlace = null;
			}
			return dataPlace;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			// A new adapter is built only after a successful parse, so getView never sees a
			// half-filled list.
			if (result != null) {
				adapter = new InterestsAdapter(getApplicationContext());

				listView.setAdapter(adapter);

			} else
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
