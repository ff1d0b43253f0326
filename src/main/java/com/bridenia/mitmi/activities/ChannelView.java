/*
 * Shows one channel's detail screen with three tab-like buttons: a description, a list of its
 * activities and a list of its subscribers. onCreate builds the static channel, either from intent
 * extras or from the id alone when opened from messages, and then starts GetActivities. That task
 * fetches the full channel JSON, and parseDataChannels replaces the static channel and the two
 * backing lists before the texts and adapters are refreshed. Subscribing, editing, creating a plan
 * and recommending all go through click listeners wired in setView. A changed channel is reported
 * back to the caller as an "update" result when the screen closes.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.FriendsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelView extends Activity {

	/**
	 * Shared static state, replaced wholesale by parseDataChannels and by the edit result, so
	 * every listener reads it at click time and sees the latest object rather than the one that
	 * existed when the listener was wired.
	 */
	public static Channels channel;
	/**
	 * Consumed by onResume: while true, the next resume clears it and reloads the channel;
	 * onCreate resets it to false.
	 */
	public static boolean createPlan;
	private ProgressDialog progressDialog;
	private Button buttonEdit, buttonSubscribe, buttonDescription, buttonActivities, buttonSubscribers, buttonRecommendChannel;
	private TextView textDescription, textSubscribers, textChannelName;
	private ImageView picture;
	private ArrayList<Activities> arrayActivities;
	private ArrayList<Person> arrayPersonSubscribed;
	private ListView listView;
	private CustomAdapter adapterActivities;
	private SubscribersAdapter adapterSubscribers;
	private ProgressBar progressBar, bigProgressBar;
	/**
	 * Set after a successful subscribe toggle or an edit that returned an update; onBackPressed
	 * reads it to decide whether to hand an "update" result to the caller.
	 */
	private boolean hasChangedInformation;
	/**
	 * Request codes that let onActivityResult tell the edit-channel result apart from the
	 * create-plan result.
	 */
	private final int EDIT_CHANNEL = 400;
	private final int CREATE_PLAN = 405;
	/**
	 * Task handles are kept so a running task of the same kind is cancelled before a new one
	 * starts, leaving at most one live task per field.
	 */
	private GetInfoActivity getInfoActivity;
	/**
	 * Inflated once, lazily, and reused; it is removed before being added again so tab switches
	 * never stack duplicate footers.
	 */
	private View viewFooter;
	private LinearLayout linearLayoutDescription;
	private Subscribe subscribe;
	private GetActivities getActivities;
	/**
	 * Decides whether GetActivities' onPostExecute has to wire the whole view (only the id was
	 * known at start) or just refresh the texts.
	 */
	private boolean fromMessages;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without extras there is no channel id to load, so the screen closes at once.
		if (getIntent()!=null && getIntent().getExtras()!=null) {
			
			setContentView(R.layout.channel_view);
			hasChangedInformation = false;
			createPlan = false;
			
			buttonEdit = (Button) findViewById(R.id.buttonEditChannel);
			picture = (ImageView) findViewById(R.id.imageViewImageChannel);
			buttonSubscribe = (Button) findViewById(R.id.buttonSubscribeChannel);
			buttonDescription = (Button) findViewById(R.id.buttonChannelDescription);
			buttonActivities = (Button) findViewById(R.id.buttonChannelActivities);
			buttonSubscribers = (Button) findViewById(R.id.buttonChannelDeals);
			textDescription = (TextView) findViewById(R.id.textViewChannelDescription);
			textSubscribers = (TextView) findViewById(R.id.textChannelNumberSuscriptors);
			textChannelName = (TextView) findViewById(R.id.textChannelName);
			listView = (ListView) findViewById(R.id.listViewChannelDescription);
			linearLayoutDescription = (LinearLayout) findViewById(R.id.linearLayoutChannelDescription);
			progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			bigProgressBar = (ProgressBar) findViewById(R.id.channelViewBigProgressBar);
			buttonRecommendChannel = (Button) findViewById(R.id.buttonRecommendChannel);
			
			// Only the channel id arrives on this path, so setView is deferred until the data is
			// loaded, and a non-cancelable dialog blocks input meanwhile; show() is guarded so a
			// failure to show it does not stop the load.
			if (getIntent().getBooleanExtra("fromMessages", false)) {
				
				fromMessages = true;
				channel = new Channels();
				channel.setId(getIntent().getStringExtra("channel_id"));
				
				progressDialog = new ProgressDialog(ChannelView.this);
				progressDialog.setMessage(getResources().getString(R.string.connecting));
				progressDialog.setCancelable(false);
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				if (getActivities!=null) {
					getActivities.cancel(true);
					getActivities = null;
				}
				getActivities = new GetActivities();
				getActivities.execute();
				
			} else {
				// Here the caller already supplies the channel fields (missing ones fall back to
				// null, 0 or false), so the view is wired at once and GetActivities then refreshes
				// it with server data.
				channel = new Channels();
				channel.setId(getIntent().getStringExtra("channel_id"));
				channel.setDescription(getIntent().getStringExtra("description"));
				channel.setPicture(getIntent().getStringExtra("picture"));
				channel.setName(getIntent().getStringExtra("channelName"));
				channel.setSubscribersCount(getIntent().getIntExtra("subscribers", 0));
				channel.setSubscribed(getIntent().getBooleanExtra("subscribedToChannel", false));
				channel.setCreatorID(getIntent().getStringExtra("creatorId"));
				channel.setCategory(getIntent().getStringExtra("category"));
				channel.setPromoted(getIntent().getBooleanExtra("promoted", false));
				channel.setType(getIntent().getStringExtra("type"));
				
				setView();
				
				if (getActivities!=null) {
					getActivities.cancel(true);
					getActivities = null;
				}
				getActivities = new GetActivities();
				getActivities.execute();
			}
			
		} else {
			finish();
		}
	}
	
	/** Shows the channel's description, name, subscriber count and the subscribe button's label. */
	private void setTexts() {
		textDescription.setText(channel.getDescription());
		// The count is concatenated directly with a resource string, for example 12 followed by
		// the subscribers label.
		textSubscribers.setText(channel.getSubscribersCount()+getResources().getString(R.string.textSubscriptors));
		textChannelName.setText(channel.getName());
		
		if (channel.isSubscribed()) {
			buttonSubscribe.setText(R.string.unsubscribe);
		} else {
			buttonSubscribe.setText(R.string.subscribe);
		}
	}
	
	/**
	 * Loads the picture, opens the description tab and installs every click listener; it is called
	 * from onCreate, after the fromMessages load and after an edit update, and each call replaces
	 * the earlier listeners.
	 */
	private void setView() {
		ImageLoader imageLoader = new ImageLoader(ChannelView.this);
		imageLoader.DisplayImage(channel.getPicture(), this, picture, true, false);    
		
		listView.setVisibility(View.GONE);
		linearLayoutDescription.setVisibility(View.VISIBLE);
		
		setTexts();
		
		// The selected state of the three tab buttons is the only tab state; GetActivities'
		// onPreExecute reads the description button's state to decide whether to show the big
		// progress bar.
		buttonDescription.setSelected(true);
		buttonDescription.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clicking the tab that is already selected does nothing.
				if (!buttonDescription.isSelected()) {
					listView = (ListView) findViewById(R.id.listViewChannelDescription);
					listView.setVisibility(View.GONE);
		    		linearLayoutDescription.setVisibility(View.VISIBLE);
					buttonDescription.setSelected(true);
					buttonActivities.setSelected(false);
					buttonSubscribers.setSelected(false);
				} 
			}
		});
		
		buttonActivities.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!buttonActivities.isSelected()) {
					listView = (ListView) findViewById(R.id.listViewChannelDescription);
						
						// Inflated with the list as parent only for layout parameters; attaching
						// is left to addFooterView.
						if (viewFooter == null) {
							viewFooter = getLayoutInflater().inflate( R.layout.bottom_view_new_plan, listView, false);
						}
						
						// The footer's click opens CreateActivity for this channel with
						// CREATE_PLAN, whose OK result triggers a reload of the activity list.
						LinearLayout linear = (LinearLayout) viewFooter.findViewById(R.id.linearLayoutAddNewPlan);
						linear.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(getApplicationContext(), CreateActivity.class);
								intent.putExtra("fromChannel", true);
								intent.putExtra("channelIDS", channel.getId());
								intent.putExtra("channelName", channel.getName());
								startActivityForResult(intent, CREATE_PLAN);
								overridePendingTransition (R.anim.slide_in_up, R.anim.slide_out_up);
							}
						});
					
						// The footer is removed first and added back only for channels whose type
						// is not "COMPANY"; a null type counts as non-company, so the add-plan
						// footer then appears.
						listView.removeFooterView(viewFooter);
						if (channel.getType()==null || !channel.getType().equals("COMPANY")) {
							listView.addFooterView(viewFooter);	
						}
					
					listView.setVisibility(View.VISIBLE);
					linearLayoutDescription.setVisibility(View.GONE);
					buttonDescription.setSelected(false);
					buttonActivities.setSelected(true);
					buttonSubscribers.setSelected(false);
						// The adapter is only replaced once the activity list has been loaded;
						// before that the list view keeps whatever adapter it already had.
						if (arrayActivities!=null) {
							adapterActivities = new CustomAdapter(getApplicationContext());
							listView.setAdapter(adapterActivities);
						}
				}
			}
		});
		
		buttonSubscribers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!buttonSubscribers.isSelected()) {
					listView = (ListView) findViewById(R.id.listViewChannelDescription);
					if (listView!=null) {
						if (viewFooter == null) {
							viewFooter = getLayoutInflater().inflate( R.layout.bottom_view_new_plan, listView, false);
						}
						 // The subscribers tab never shows the add-plan footer, so it is removed
						 // before the list is shown.
						 if (viewFooter!=null) {
					        	listView.removeFooterView(viewFooter);
					        	
								listView.setVisibility(View.VISIBLE);
								linearLayoutDescription.setVisibility(View.GONE);
								buttonDescription.setSelected(false);
								buttonActivities.setSelected(false);
								buttonSubscribers.setSelected(true);
								if (arrayPersonSubscribed!=null) {
									adapterSubscribers = new SubscribersAdapter(getApplicationContext());
									listView.setAdapter(adapterSubscribers);
								}
						 }
					} 
				}
			}
		});
		
		// The endpoint follows the current state: a subscribed channel calls .../unsubscribe and
		// an unsubscribed one calls .../subscribe; any earlier toggle task is cancelled first.
		buttonSubscribe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (subscribe!=null) {
					subscribe.cancel(true);
					subscribe = null;
				}
				subscribe = new Subscribe();
				
				String url = null;
				
				if (channel.isSubscribed()) {
					url = "https://api.example/server/api/channel/"+channel.getId()+"/unsubscribe";
				} else {
					url = "https://api.example/server/api/channel/"+channel.getId()+"/subscribe";
				}
				
				subscribe.execute(new String[]{url});
			}
		});
		
		// The edit button is made visible and wired only when the stored user id equals the
		// channel's creator id; otherwise it keeps its layout visibility.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("userID", "").equals(channel.getCreatorID())) {
			buttonEdit.setVisibility(View.VISIBLE);
			buttonEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), CreateChannel.class);
					intent.putExtra("edit", true);
					intent.putExtra("title", channel.getName());
					intent.putExtra("description", channel.getDescription());
					intent.putExtra("category", channel.getCategory());
					intent.putExtra("channelID", channel.getId());
					intent.putExtra("promoted", channel.isPromoted());
					intent.putExtra("type", channel.getType());
					// The whole channel travels as a serializable extra under "interest"; the edit
					// screen's update result is read back from that same key.
					intent.putExtra("interest", channel);
					startActivityForResult(intent, EDIT_CHANNEL);
				}
			});
		}
		
		buttonRecommendChannel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChannelRecommend.class);
				intent.putExtra("channelID", channel.getId());
				intent.putExtra("fromViewingMitpoint", true);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fetches the full channel record (fields, subscribers and activities) for the stored viewer
	 * and hands it to parseDataChannels on the UI thread.
	 */
	private class GetActivities extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// The big bar is shown only while a list tab is visible, i.e. when the description tab
			// is not selected.
			if (bigProgressBar!=null && buttonDescription!=null && !buttonDescription.isSelected()) {
				bigProgressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String returned = null;
			
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Any failure in the request leaves the result null, which onPostExecute treats as
				// "nothing loaded".
				returned = Connection.getURLContent("https://api.example/server/api/channel/"+channel.getId()+"?viewer_id="+prefs.getString("userID", ""), prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return returned;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (bigProgressBar!=null) {
				bigProgressBar.setVisibility(View.GONE);
			}
			// The dialog exists only on the fromMessages path; dismissing it is guarded in case
			// the window is already gone.
			if (progressDialog!=null && progressDialog.isShowing()) {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On a null result nothing is parsed, so the channel keeps the values it was built
			// with, but the texts (or the whole view) are still refreshed below.
			if (result != null) {
				parseDataChannels(result);
				if (adapterSubscribers!=null) {
					adapterSubscribers.notifyDataSetChanged();
				}
			}
			// On the fromMessages path this is the first point where the channel's data exists, so
			// the listeners are wired only now.
			if (fromMessages) {
				setView();
			} else {
				setTexts();
			}
			
		    // A fresh activity adapter is set on the shared list view whenever the activity list
		    // exists after a successful load.
		    if (result != null) {
		    	if (arrayActivities!=null) {
			        adapterActivities = new CustomAdapter(getApplicationContext());
			        listView.setAdapter(adapterActivities);
		    	}
		    }
		    super.onPostExecute(result);
		}
	}
	
	/**
	 * Parses the channel JSON into a new static channel, setting only the keys that are present,
	 * and refills the subscriber and activity lists; any parse error is printed and everything set
	 * before it stays in place.
	 */
	private void parseDataChannels(String result) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			JSONObject objectChannel = new JSONObject(result);
			
			// The new object replaces the one built from intent extras, so any field missing from
			// the JSON loses the earlier value.
			channel = new Channels();
			
			if (objectChannel.has("id")) {
				channel.setId(objectChannel.getString("id"));
			}
			if (objectChannel.has("name")) {
				channel.setName(objectChannel.getString("name"));
			}
			if (objectChannel.has("description")) {
				channel.setDescription(objectChannel.getString("description"));
			}
			if (objectChannel.has("picture")) {
				channel.setPicture(objectChannel.getString("picture"));
			}
			if (objectChannel.has("icon")) {
				channel.setIcon(objectChannel.getString("icon"));
			}
			if (objectChannel.has("subscribersCount")) {
				channel.setSubscribersCount(objectChannel.getInt("subscribersCount"));
			}
			if (objectChannel.has("promoted")) {
				channel.setPromoted(objectChannel.getBoolean("promoted"));
			}
			if (objectChannel.has("type")) {
				channel.setType(objectChannel.getString("type"));
			}
			if (objectChannel.has("subscribed")) {
				channel.setSubscribed(objectChannel.getBoolean("subscribed"));
			}
			// The section label is chosen after "promoted" has been read, so a missing key falls
			// back to the non-promoted label.
			if (channel.isPromoted()) {
				channel.setChannelSectionName(getResources().getString(R.string.sectionChannelPromoted));
			} else {
				channel.setChannelSectionName(getResources().getString(R.string.sectionChannelNonPromoted));
			}
			if (objectChannel.has("creatorId")) {
				channel.setCreatorID(objectChannel.getString("creatorId"));
			}
			if (objectChannel.has("category")) {
				channel.setCategory(objectChannel.getString("category"));
			}
			
			// The subscriber list is only replaced when the key exists; otherwise the previous
			// list stays.
			if (objectChannel.has("subscribers")) {
				JSONArray arraySubscribers = objectChannel.getJSONArray("subscribers");
				arrayPersonSubscribed = new ArrayList<Person>();
				for (int i=0; i<arraySubscribers.length(); i++) {
					JSONObject objectSubscriber = arraySubscribers.getJSONObject(i);
					Person person = new Person();
					if (objectSubscriber.has("id")) {
						person.setUserID(objectSubscriber.getString("id"));
					}
					if (objectSubscriber.has("name")) {
						person.setName(objectSubscriber.getString("name"));
					}
					if (objectSubscriber.has("picture")) {
						person.setPicture(objectSubscriber.getString("picture"));
					}
					if (objectSubscriber.has("common_friends")) {
						person.setCommonFriends(objectSubscriber.getInt("common_friends"));
					}
					if (objectSubscriber.has("common_interests")) {
						person.setCommonInterests(objectSubscriber.getInt("common_interests"));
					}
					
					// Finding the stored user among the subscribers marks the channel as
					// subscribed even when the "subscribed" key said otherwise.
					if (person.getUserID().equals(prefs.getString("userID", ""))) {
						channel.setSubscribed(true);
					}
					arrayPersonSubscribed.add(person);
				}
			}
			
			// The activities are passed on as their raw JSON string and parsed by TabActivities
			// into a fresh list.
			if (objectChannel.has("activities")) {
				String stringActivities = objectChannel.getString("activities");
				arrayActivities = new ArrayList<Activities>();
				TabActivities.setUserActivities(stringActivities, arrayActivities, getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends a PUT with the stored user id to the given subscribe or unsubscribe URL; on any
	 * non-null response the local state is flipped without re-reading the server.
	 */
	private class Subscribe extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String returned = null;
			
			HashMap<String, String> data = new HashMap<String, String>();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			data.put("user_id", prefs.getString("userID", ""));
			
			try {
				// params[0] is the full URL chosen by the subscribe button's listener.
				returned = Connection.postMethod(params[0], data, "PUT", prefs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return returned;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		    if (result != null) {
		    	hasChangedInformation = true;
		    	// The toggle follows local state: with 5 subscribers and not subscribed, a success
		    	// sets subscribed and shows 6; the reverse path shows 4.
		    	if (!channel.isSubscribed()) {
		    		buttonSubscribe.setText(R.string.unsubscribe);
		    		channel.setSubscribed(true);
		    		channel.setSubscribersCount(channel.getSubscribersCount()+1);
					textSubscribers.setText(channel.getSubscribersCount()+getResources().getString(R.string.textSubscriptors));
		    		// The toast is posted through a Handler created here on the UI thread, so it
		    		// runs after this callback returns.
		    		new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.subscribedOK, Toast.LENGTH_SHORT).show();
						}
					});
		    	} else {
		    		buttonSubscribe.setText(R.string.subscribe);
		    		channel.setSubscribed(false);
		    		channel.setSubscribersCount(channel.getSubscribersCount()-1);
					textSubscribers.setText(channel.getSubscribersCount()+getResources().getString(R.string.textSubscriptors));
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.unsubscribedOK, Toast.LENGTH_SHORT).show();
						}
					});
		    	}
		    } else {
	    		// A null response (request failed or threw) changes nothing and only reports a
	    		// connection problem.
	    		new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
					}
				});
	    	}
	    super.onPostExecute(result);
		}
	
	}
	
	@Override
    protected void onResume() {
    	// Reload when another screen has set the static flag; the flag is cleared first so a
    	// single request causes a single reload.
    	if (createPlan) {
    		createPlan = false;
    		if (getActivities!=null) {
    			getActivities.cancel(true);
    			getActivities = null;
    		}
    		getActivities = new GetActivities();
    		getActivities.execute();
    	}
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An edit that returned "update" replaces the channel with the returned object and
		// rebuilds the view; "delete" asks the caller to refresh and closes this screen.
		if (requestCode == EDIT_CHANNEL) {
			if (resultCode == RESULT_OK && data!=null) {
				if (data.getExtras()!=null) {
					if (data.getBooleanExtra("update", false)) {
						hasChangedInformation = true;
						channel = (Channels) data.getSerializableExtra("interest");
						setView();
					} else if (data.getBooleanExtra("delete", false)) {
						
						
						Intent update = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("update", true);
						update.putExtras(bundle);
						// When this activity is embedded in a parent activity, the result must be
						// set on the parent for the caller to receive it.
						if (getParent()==null) {
							setResult(RESULT_OK, update);
						} else {
							getParent().setResult(RESULT_OK, update);
						}
						
						finish();
					}
				}
			}
		} else if (requestCode == CREATE_PLAN) {
			// A successfully created plan is reloaded from the server so it appears in the
			// activity list.
			if (resultCode == RESULT_OK) {
				if (getActivities!=null) {
					getActivities.cancel(true);
					getActivities = null;
				}
				getActivities = new GetActivities();
				getActivities.execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Binds arrayActivities to rows showing description, address and relative start time; a row
	 * click loads that activity's details.
	 */
	private class CustomAdapter extends BaseAdapter {
		
		private LayoutInflater mLayoutInflater;

		
		public CustomAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A list that has not loaded yet gives an empty list instead of failing.
			return (arrayActivities != null? arrayActivities.size() : 0);
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			
			// Rows are recycled with a view holder stored in the tag, so the views are looked up
			// once per inflated row.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_channel_activities, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				
		        viewHolder = new ViewHolder();
				viewHolder.textName = (TextView)convertView.findViewById(R.id.textViewNameActivityChannel);
				viewHolder.textAddress = (TextView)convertView.findViewById(R.id.textViewAddressActivityChannel);
				viewHolder.textDate = (TextView)convertView.findViewById(R.id.textViewTimeActivityChannel);
				viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutListActivityChannel);
				viewHolder.linearLayout.setFocusable(false);
				viewHolder.linearLayout.setClickable(true);
				convertView.setTag(viewHolder);
		    } else {
		    	viewHolder = (ViewHolder) convertView.getTag();
		    }
			

			// The listener is set on every bind so a recycled row opens the activity at its
			// current position, not the one it showed before.
			viewHolder.linearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getInfoActivity!=null) {
						getInfoActivity.cancel(true);
						getInfoActivity = null;
					}
					getInfoActivity = new GetInfoActivity();
					getInfoActivity.execute(new String[] {arrayActivities.get(position).getActivityID()});
					
				}
			});
			
			if (arrayActivities.get(position)!=null && position>=0) {
				
				String name = arrayActivities.get(position).getDescription();
				String address = arrayActivities.get(position).getPlaceAddress();
				// The start value is turned into a relative time text by RelativeTime.
				String date = RelativeTime.getRelativeTime(arrayActivities.get(position).getStart(), false, false);
				

				viewHolder.textAddress.setText(address);
				viewHolder.textDate.setText(date);
				viewHolder.textName.setText(name);
			}
			return convertView;
		}
		
		private class ViewHolder {
			private TextView textName, textAddress, textDate;
			private LinearLayout linearLayout;
		}
	}
	
	/**
	 * Fetches one activity's info, passes the response and the id to
	 * TabActivities.getActivityInfo, then opens ActivityInfo without extras if that succeeded.
	 */
	private class GetInfoActivity extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String returned = null;
			try {
				returned = Connection.getURLContent("https://api.example/server/api/activity/"+params[0]+"/info", Prefs.get(getApplicationContext()));
				TabActivities.getActivityInfo(returned, getApplicationContext(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure in either the request or TabActivities' processing nulls the result,
				// so no info screen is opened.
				returned = null;
			}
			return returned;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (bigProgressBar!=null) {
				bigProgressBar.setVisibility(View.GONE);
			}
			if (result!=null) {
				Intent intent = new Intent(getApplicationContext(), ActivityInfo.class);
				startActivity(intent);
			}
		    super.onPostExecute(result);
		}
	}
	
	@Override
	public void onBackPressed() {
		// When something changed, the caller (or the parent activity when embedded) receives an
		// "update" result before the screen closes.
		if (hasChangedInformation) {
			Intent update = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("update", true);
			update.putExtras(bundle);
			if (getParent()==null) {
				setResult(RESULT_OK, update);
			} else {
				getParent().setResult(RESULT_OK, update);
			}
			
			finish();
		}
		super.onBackPressed();
	}
	
	/*
	 * Inner class that implements base adapter for Subscribers
	 */
	
	private class SubscribersAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		public ImageLoader imageLoader;

		/**
		 * Each adapter owns its own ImageLoader for the subscriber pictures.
		 */
		public SubscribersAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		@Override
		public int getCount() {
			return (arrayPersonSubscribed != null)?arrayPersonSubscribed.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Binds arrayPersonSubscribed rows with name, picture and counts of shared friends and
		 * interests; a row click opens that person's profile.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.friends_of_friends_arraylist, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				viewHolder = new ViewHolder();
				viewHolder.textName = (TextView) convertView.findViewById(R.id.textViewNameFriendsOfFriends);
				viewHolder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewFriendsOfFriends);
				viewHolder.textCommonFriends = (TextView) convertView.findViewById(R.id.textCommonFriends);
				viewHolder.textCommonFriendsNumber = (TextView) convertView.findViewById(R.id.textCommonFriendsNumber);
				viewHolder.textCommonInterests = (TextView) convertView.findViewById(R.id.textCommonInterests);
				viewHolder.textCommonInterestsNumber = (TextView) convertView.findViewById(R.id.textCommonInterestsNumber);
				viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutFriendsOfFriends);
				viewHolder.linearLayout.setFocusable(false);
				viewHolder.linearLayout.setClickable(true);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.linearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Find if the person belongs to your friends
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
					// The click looks up the person at the position bound last, so recycled rows
					// open the person they currently show.
					String userID = arrayPersonSubscribed.get(position).getUserID();
					
					String serializedMFriend1 = prefs.getString("Login.mFriend", "");
					ArrayList<Person> mFriend;
					
					// The cached friend list is deserialized from preferences; an empty stored
					// value gives an empty list, so every other user then counts as unknown.
					if (!serializedMFriend1.equals("")) {
						mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(serializedMFriend1);
					} else {
						mFriend = new ArrayList<Person>();
					}
					
					Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
					// Someone who is neither a stored friend nor the current user is flagged as
					// unknown, and their name and picture are passed along with the id.
					if (userID!=null && Person.findPersonByid(mFriend, userID)==null && !userID.equals(prefs.getString("userID", ""))) {
						intent.putExtra("unknownFriend", true);
						intent.putExtra("name", arrayPersonSubscribed.get(position).getName());
						intent.putExtra("picture", arrayPersonSubscribed.get(position).getPicture());
					}
					intent.putExtra("userID", userID);
					intent.putExtra("getData", true);
					// The "me" flag lets FriendsActivity tell the current user's own profile from
					// others.
					if (userID.equals(prefs.getString("userID", ""))) {
						intent.putExtra("me", true);
					} else {
						intent.putExtra("me", false);
					}
					startActivity(intent);
				}
			});

			if (arrayPersonSubscribed!=null && arrayPersonSubscribed.get(position)!=null && position>=0) {
				viewHolder.textName.setText(arrayPersonSubscribed.get(position).getName());
				imageLoader.DisplayImage(arrayPersonSubscribed.get(position).getPicture(), ChannelView.this, viewHolder.imageFriend);
				
				// Shared friends show from 1 upward, but shared interests only from 2: a count of
				// 1 hides both interest views, while 2 shows them.
				if (arrayPersonSubscribed.get(position).getCommonFriends()>0) {
					viewHolder.textCommonFriends.setVisibility(View.VISIBLE);
					viewHolder.textCommonFriendsNumber.setVisibility(View.VISIBLE);
					viewHolder.textCommonFriendsNumber.setText(arrayPersonSubscribed.get(position).getCommonFriends()+"");	
				} else {
					viewHolder.textCommonFriends.setVisibility(View.GONE);
					viewHolder.textCommonFriendsNumber.setVisibility(View.GONE);
				}
				if (arrayPersonSubscribed.get(position).getCommonInterests()>1) {
					viewHolder.textCommonInterests.setVisibility(View.VISIBLE);
					viewHolder.textCommonInterestsNumber.setVisibility(View.VISIBLE);
					viewHolder.textCommonInterestsNumber.setText(arrayPersonSubscribed.get(position).getCommonInterests()+"");
				} else {
					viewHolder.textCommonInterests.setVisibility(View.GONE);
					viewHolder.textCommonInterestsNumber.setVisibility(View.GONE);
				}
			} 
			return convertView; 
		}

		private class ViewHolder {
			private TextView textName, textCommonFriends, textCommonFriendsNumber, textCommonInterests, textCommonInterestsNumber;
			private ImageView imageFriend;
			private LinearLayout linearLayout;
		}
	}
}
