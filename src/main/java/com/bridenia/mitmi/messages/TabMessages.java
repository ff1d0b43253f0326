/*
 * Shows the signed-in user's notifications as a list inside a tab host, fetching them from the
 * server on a background thread whenever the tab resumes, a UI-update broadcast arrives, an
 * accepted friend-request screen returns, or the refresh menu item is chosen. setUserNotifications
 * turns the JSON array into Notifications objects, each tagged with a numeric type code, sorts
 * them by timestamp and posts createViewInvitations, which builds a fresh InvitationsAdapter on
 * the UI thread. The static invitations list is shared by the parser, the adapter's click and
 * context-menu handlers, the two detail loaders and the delete task, all of which address rows by
 * index. Comment, edit, acceptance and promotion notifications are also kept in
 * savedNotifications, which is restored from preferences in onResume and written back in onPause
 * so that comment counts add up across loads. mHandler is first created in onResume, and the
 * runnables that post to it rely on that.
 */
package com.bridenia.mitmi.messages;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.ActivityInfo;
import com.bridenia.mitmi.activities.ChannelView;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.activities.TabActivities;
import com.bridenia.mitmi.auxClases.Notifications;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.friends.AddFriends;
import com.bridenia.mitmi.friends.FriendsActivity;
import com.bridenia.mitmi.friends.PingPongReceived;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list screen hosted as a child of a tab activity: the progress bar, add button, separators and
 * profile buttons it toggles belong to the parent's layout and are reached through getParent().
 */
public class TabMessages extends ListActivity {
	/**
	 * Replaced by a new InvitationsAdapter on every completed load; null until the first load
	 * reaches createViewInvitations.
	 */
	private BaseAdapter adapter;
	private ProgressBar progressBar;
	/**
	 * Full-screen spinner shown by createInitialView and hidden again only by
	 * createViewInvitations.
	 */
	private ProgressBar bigProgressBar;
	private Button buttonAdd;
	private ListView listView;
	/**
	 * Built by setAnimation immediately before each new adapter is attached.
	 */
	private LayoutAnimationController controller;
	private ImageView buttonProfile;
	/**
	 * Read from the default preferences key "userID"; it is part of the fetch and delete request
	 * paths and is the user id given to the analytics session.
	 */
	private String userMeID = "";
	/**
	 * Created on the UI thread in onResume, so every runnable posted to it runs on the UI thread;
	 * the worker threads use it to hand results and errors back.
	 */
	private Handler mHandler;	
	/**
	 * Static and replaced wholesale by each load; the click handlers, getActivityInfo,
	 * getActivityComment and the delete task all treat its indices as row positions.
	 */
	public static ArrayList<Notifications> invitations;
	public static boolean updateFromNotification = true;
	/**
	 * positionActivity is the invitations index read later by getActivityInfo or
	 * getActivityComment; positionDeletedNotification is the row chosen in the context menu, with
	 * -1 meaning no row.
	 */
	private int positionActivity, positionDeletedNotification = -1;
	/**
	 * True only after a click on an invitation (type 3); getActivityInfo then leaves the row in
	 * the list instead of removing it.
	 */
	private boolean isNewActivity;
	private ImageView separator;
	private ImageView separator2;
	private Toast toast;
	/**
	 * Notifications of types 4 to 10 carried between loads and sessions; an ACTIVITY_COMMENT's
	 * count is added to the saved entry with the same id.
	 */
	private ArrayList<Notifications> savedNotifications;
	/**
	 * Action of the broadcast that mUpdateUIReceiver answers by reloading the list.
	 */
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.messages.UPDATE_UI";
    /**
     * True between onResume and onPause, i.e. while this tab is in the foreground.
     */
    public static boolean isInMessageTab = false;	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on FRIEND_REQUEST.
	 */
	private final int 	ACTIVITY_COMMENT = 400,
						ACTIVITY_INFO = 401,
						FRIEND_REQUEST = 402;
	/**
	 * Time in milliseconds of the back press that last showed the exit toast; starting at 0 makes
	 * the first press only show the toast.
	 */
	private long lastBackPressTime = 0;	
	/**
	 * The most recent delete task, kept so onPause can cancel it.
	 */
	private deleteNotification mDeleteNotification;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only sets up the views and the receiver; the first load is started by onResume, which
		// also creates mHandler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_messages);
		
		userMeID = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("userID", "");
		
		// These views are looked up in the parent's layout, so this screen must be running inside
		// its tab host when created.
		progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
		buttonAdd = (Button) getParent().findViewById(R.id.buttonAdd);
		buttonAdd.setVisibility(View.GONE);
		
		separator = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator);
		separator.setVisibility(View.GONE);
		separator2 = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator2);
		separator2.setVisibility(View.GONE);
		// Registered here and unregistered in onDestroy, so reload broadcasts are also received
		// while the tab is paused.
		registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
    }
	
	// Shows the progress bars and loads the user's notifications in a background thread.
	private Runnable createInitialView = new Runnable() {
		
		// Runs on the UI thread through mHandler; views are looked up again when null because this
		// can be posted before they were found.
		@Override
		public void run() {
			if (progressBar == null)
				progressBar = (ProgressBar) getParent()
						.findViewById(R.id.progressBarTab);
			
			progressBar.setVisibility(View.VISIBLE);
			if (bigProgressBar == null) {
				bigProgressBar = (ProgressBar) findViewById(R.id.tabMessagesBigProgressBar);
			}
			bigProgressBar.setVisibility(View.VISIBLE);
			if (listView == null)
				listView = (ListView) findViewById(android.R.id.list);
			if (listView != null)
				listView.setVerticalFadingEdgeEnabled(false);
			// The request runs on a plain worker thread so the UI thread is never blocked;
			// setUserNotifications runs on that same thread and posts its results back.
			new Thread(new Runnable() {
				public void run() {
					try {
						String dataNotifications = Connection
								.getURLContent(
										"https://api.service.example/AppServer/api/user/"
												+ userMeID + "/notifications",
										Prefs.get(getApplicationContext()));
						setUserNotifications(dataNotifications);
					} catch (Exception e) {
						// JSON errors are caught inside setUserNotifications, so this catch
						// handles request failures; only the toast is posted and both spinners
						// keep their visibility.
						mHandler.post(connectionProblem);
						e.printStackTrace();
					}
				}
			}).start();		
		}
	};	
	
	// Shows a connection problem message.
	private Runnable connectionProblem = new Runnable() {
		
		// Posted through mHandler by the worker threads so the toast is created on the UI thread.
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();			
		}
	};	
	
	// Removes a notification from the list on the UI thread.
	private void removeInvitation(final int position) {
		// Removal and notifyDataSetChanged run together on the UI thread, so the adapter never
		// sees the list shrink without being told.
		mHandler.post(new Runnable() {
			public void run() {
				// A stale index is ignored: with three rows, position 3 removes nothing and only
				// refreshes the list.
				if (invitations != null && position < invitations.size())
					invitations.remove(position);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}
	
	// Drops a notification, once opened, from the saved ones; the same lock as setUserNotifications.
	private synchronized void forgetSaved(String id) {
		// Runs on the UI thread from a click while setUserNotifications may be running on a
		// worker; both are synchronized on this activity, so the saved list is not changed in the
		// middle of a parse.
		int saved = Notifications.findNotificationByid(savedNotifications, id);
		// findNotificationByid gives -1 when no saved entry has this id, and then nothing is
		// removed.
		if(saved != -1)
			savedNotifications.remove(saved);
	}
	
	/**
	 * Builds the list from the response on the calling worker thread; synchronized on this
	 * activity, the same monitor forgetSaved uses.
	 */
	private synchronized void setUserNotifications(String dataNotifications) {
		Notifications notification;
		JSONObject objectNotifications;
		// A new list is made on every load, so rows deleted or removed locally come back if the
		// server still returns them.
		invitations = new ArrayList<Notifications>();
		try {
			JSONArray arrayFriends;

			// A response that is not a JSON array throws here and goes to the catch below.
			arrayFriends = new JSONArray(dataNotifications);
			// Every element is appended to invitations, including ones without "type", with an
			// unmatched type, or PING_PONG without "pingpong"; those keep only a new Notifications
			// object's defaults.
			for (int i = 0; i < arrayFriends.length(); i++) {
				notification = new Notifications();
				objectNotifications = arrayFriends.getJSONObject(i);
				if (objectNotifications.has("type")) {
					// Type names are compared exactly and case-sensitively.
					if (objectNotifications.getString("type").equals("ACTIVITY_INVITATION")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						if (objectNotifications.has("category"))
							notification.setActivityCategory(objectNotifications.getString("category"));
						
						// The numeric code chosen here drives both the icon switch and the click
						// switch in InvitationsAdapter.getView.
						notification.setType(3);
						
					} else if (objectNotifications.getString("type").equals("NEW_NOTE")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(1);
						
					} else if (objectNotifications.getString("type").equals("PING_PONG")) {
						// A ping-pong's content, time, position and sender come from the nested
						// "pingpong" object, while its id comes from the outer object.
						if (objectNotifications.has("pingpong")) {
							JSONObject objectPingPong = objectNotifications.getJSONObject("pingpong");
							
							if (objectPingPong.has("content"))
								notification.setName(objectPingPong.getString("content"));
							if (objectPingPong.has("timestamp"))
								notification.setTimestamp(objectPingPong.getLong("timestamp"));
							if (objectNotifications.has("id"))
								notification.setId(objectNotifications.getString("id"));
							if (objectPingPong.has("lat"))
								notification.setLat(objectPingPong.getDouble("lat"));
							if (objectPingPong.has("lon"))
								notification.setLon(objectPingPong.getDouble("lon"));
							if(objectPingPong.has("sender")){
								JSONObject objectSender = objectPingPong.getJSONObject("sender");
								if (objectSender.has("id"))
									notification.setSenderID(objectSender.getString("id"));
								if (objectSender.has("name"))
									notification.setSender(objectSender.getString("name"));
								if (objectSender.has("picture"))
									notification.setSenderPicture(objectSender.getString("picture"));
							}
							
							// Set only inside this block, so a PING_PONG without "pingpong" keeps
							// the default type.
							notification.setType(2);
						}
						
					} else if (objectNotifications.getString("type").equals("FRIEND_REQUEST")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("picture"))
							notification.setSenderPicture(objectNotifications.getString("picture"));
						if (objectNotifications.has("pictureBig"))
							notification.setSenderPictureBig(objectNotifications.getString("pictureBig"));
						
						notification.setType(0);
					} else if (objectNotifications.getString("type").equals("ACTIVITY_COMMENT")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						// Merging happens only when "count" is present: if a saved entry has this
						// id, its count is added and the old entry is dropped so the new one
						// replaces it.
						if(objectNotifications.has("count")){
							int count = objectNotifications.getInt("count");
							int savedNotif = Notifications.findNotificationByid(savedNotifications, notification.getId());
							if(savedNotif != -1){
								// For example, a saved count of 2 and an incoming count of 3 give
								// this notification a count of 5.
								count += savedNotifications.get(savedNotif).getCount();
								savedNotifications.remove(savedNotif);
							}
							notification.setCount(count);
						}
						notification.setType(4); 
						// savedNotifications has been assigned in onResume before any load is
						// posted, so it is not null here.
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("ACTIVITY_CHANGE_DATE")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(5); 
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("ACTIVITY_CHANGE_PLACE")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(6); 
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("ACTIVITY_CHANGE_CANCEL")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(7); 
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("FRIEND_REQUEST_ACCEPTED")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(8); 
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("FB_FRIEND_NEW")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(9); 
						savedNotifications.add(notification);
					}else if (objectNotifications.getString("type").equals("CHANNEL_PROMOTION")) {
						if (objectNotifications.has("name"))
							notification.setName(objectNotifications.getString("name"));
						if (objectNotifications.has("timestamp"))
							notification.setTimestamp(objectNotifications.getLong("timestamp"));
						if (objectNotifications.has("id"))
							notification.setId(objectNotifications.getString("id"));
						if (objectNotifications.has("sender"))
							notification.setSender(objectNotifications.getString("sender"));
						
						notification.setType(10); 
						savedNotifications.add(notification);
					}
				}							
				// This lock is on the class object, not on the activity's monitor held by this
				// method.
				synchronized (TabMessages.class) { invitations.add(notification); }
			}
			
			// Ordered with Notifications.sortArrayListTimestamp before the list is shown.
			Notifications.sortArrayListTimestamp(invitations);			
			mHandler.post(createViewInvitations);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Elements parsed before the error are still shown, unsorted, followed by the
			// connection toast.
			mHandler.post(createViewInvitations);
			mHandler.post(connectionProblem);
		}
	}	
	/**
	 * Keeps the list reference given at creation, which is the invitations list of that load; rows
	 * are read from it directly because getItem and getItemId carry no data.
	 */
	private class InvitationsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Notifications> notifications;

		public InvitationsAdapter(Context context, ArrayList<Notifications> notifications) {
			mLayoutInflater = LayoutInflater.from(context);
			this.notifications = notifications;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, as when a load has not produced one.
			if(notifications != null)
				return notifications.size();
			else
				return 0;				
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
		 * Reuses recycled rows through ViewHolder; listeners are set again on every call because a
		 * recycled row may now show another position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.message_invitations_list, parent, false);
				// The row's inner layout is made clickable and carries the click and context-menu
				// listeners, so taps are handled there rather than by the list's item-click
				// mechanism.
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewNameMessageInvitations);
				holder.timeStamp = (TextView) convertView.findViewById(R.id.textViewTimestampMessageInvitations);
				holder.sender = (TextView) convertView.findViewById(R.id.textViewUserMessageInvitations);
				holder.imageCategory = (ImageView) convertView.findViewById(R.id.imageViewMessageInvitations);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutMessageInvitations);
				holder.linearLayoutCounter = (LinearLayout) convertView.findViewById(R.id.linearLayoutUserMessageCounter);
				holder.textCounter = (TextView) convertView.findViewById(R.id.textViewUserMessageCounter);
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int pos = position;
			// Recycled rows keep the visibility of their last use, so the counter is hidden first
			// and shown again only for comment notifications.
			holder.linearLayoutCounter.setVisibility(View.GONE);
			
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A position past the end of the list, left by a row removed meanwhile, only
					// refreshes the list.
					if(pos < notifications.size()){
						int type = notifications.get(pos).getType();
						Intent intentFriend;
						// Reset on every click so that only an invitation click (case 3) reaches
						// getActivityInfo with it set.
						isNewActivity = false;
						
						switch (type) {
						// Friend request: the notification id is passed as userID, and an OK
						// result with extras reloads the list in onActivityResult.
						case 0:
							intentFriend = new Intent(getApplicationContext(),
									FriendsActivity.class);
							intentFriend.putExtra("friendRequest", true);
							intentFriend.putExtra("position", pos);
							intentFriend.putExtra("userID", notifications.get(pos).getId());
							startActivityForResult(intentFriend, FRIEND_REQUEST);
							break;

						// Only the row position and a flag are passed to the ping-pong screen.
						case 2:
							progressBar.setVisibility(View.VISIBLE);
							Intent intent = new Intent(getApplicationContext(), PingPongReceived.class);
							intent.putExtra("fromMessage", true);
							intent.putExtra("position", pos);
							startActivity(intent);
							break;
						// Invitation: the activity is opened but the row stays, because
						// isNewActivity is true.
						case 3:
							positionActivity = pos;
							isNewActivity = true;
							mHandler.post(getActivityInfo);
							break;
						
						// Comment: the fetch is posted to run after this click returns, so
						// forgetSaved drops the saved count before it starts and the count is not
						// added into the next load.
						case 4:
							positionActivity = pos;
							mHandler.post(getActivityComment);
							forgetSaved(notifications.get(pos).getId());
							break;
						// Date, place and cancel changes (cases 5 to 7) open the activity info,
						// remove the row once it is opened, and forget the saved entry.
						case 5:
							positionActivity = pos;
							mHandler.post(getActivityInfo);
							forgetSaved(notifications.get(pos).getId());
							break;
						case 6:
							positionActivity = pos;
							mHandler.post(getActivityInfo);
							forgetSaved(notifications.get(pos).getId());
							break;
						case 7:
							positionActivity = pos;
							mHandler.post(getActivityInfo);
							forgetSaved(notifications.get(pos).getId());
							break;
						// Accepted friend request opens the friend with the same request code, so
						// an OK result with extras also reloads.
						case 8:
							Intent intentFriendAccepted = new Intent(getApplicationContext(),
									FriendsActivity.class);
							intentFriendAccepted.putExtra("userID", notifications.get(pos).getId());
							intentFriendAccepted.putExtra("fromFriendNotificationAccepted", true);
							startActivityForResult(intentFriendAccepted, FRIEND_REQUEST);
							break;
						case 9: 
							Intent mIntent = new Intent(getApplicationContext(), AddFriends.class);
							mIntent.putExtra("FB_FRIEND_NEW", true);
							startActivity(mIntent);
							break;
						// Channel promotion: the notification id is used as the channel id.
						case 10: 
							Intent intentPromotion = new Intent(getApplicationContext(), ChannelView.class);
							intentPromotion.putExtra("fromMessages", true);
							intentPromotion.putExtra("channel_id", notifications.get(pos).getId());
							startActivity(intentPromotion);
							break;						
						// Notes (type 1) and unknown types do nothing when tapped.
						default:
							break;
						}						
					}else				
						notifyDataSetChanged();
				}
			});
			
			holder.linearLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.delete_notification, menu);
					positionDeletedNotification = -1;
					// Looks the row up by id in invitations instead of using pos, since the
					// adapter's list and invitations can differ after a reload; -1 when the id is
					// not found, and onContextItemSelected then deletes nothing.
					positionDeletedNotification = Notifications.findNotificationByid(invitations, notifications.get(pos).getId());
				}
			});
		

			if(position >= 0){
				if(notifications.get(position) != null){
					String name = notifications.get(position).getName();
					// The shown text depends on the type: cancellation shows a fixed string, a
					// date change turns the name into a relative time, and a place change puts a
					// prefix before the new place.
					if(notifications.get(position).getType() == 7)
						name = getResources().getString(R.string.textNotificationEditActivityCancelled);
					else if(notifications.get(position).getType() == 5){
						// If the name is not a number or exceeds the int range, parsing fails and
						// the relative time of 0 is shown.
						long timestamp = 0;
						try{
							// The name holds the new date in seconds
							timestamp = Integer.parseInt(name);							
						}catch(Exception e){
							e.printStackTrace();
						}
						name = getResources().getString(R.string.textNotificationEditActivityDate)+RelativeTime.getRelativeTime(timestamp, false, false);
					}
					else if(notifications.get(position).getType() == 6)
						name = getResources().getString(R.string.textNotificationEditActivityPlace) + name;
					
					String sender = notifications.get(position).getSender();
					long timestamp = notifications.get(position).getTimestamp();
					int type = notifications.get(position).getType();
					
					// For an accepted friend request a fixed string replaces the sender.
					if (type == 8) {
						sender = getResources().getString(R.string.friendRequestAccepted);
					}
					String relativeTime = RelativeTime.getRelativeTime(timestamp, false, false);
					holder.textName.setText(name);
					holder.sender.setText(sender);
					holder.timeStamp.setText(relativeTime);
					
					switch (type) {
					case 0:
						holder.imageCategory.setImageResource(R.drawable.center_add_friend);
						break;
						
					case 1:
						holder.imageCategory.setImageResource(R.drawable.mitmi_notepad);
						break;
						
					case 2:
						holder.imageCategory.setImageResource(R.drawable.center_pingpong);
						break;
						
					case 3:
						// Unrecognised categories fall through to the generic icon.
						String category = notifications.get(position).getActivityCategory();
						if(category.equals(CreateActivity.CATEGORY_SHOPPING))
							holder.imageCategory.setImageResource(R.drawable.category_compras);
						else if(category.equals(CreateActivity.CATEGORY_EAT))
							holder.imageCategory.setImageResource(R.drawable.category_comida);
						else if(category.equals(CreateActivity.CATEGORY_LEISURE))
							holder.imageCategory.setImageResource(R.drawable.category_diversos);
						else 
							holder.imageCategory.setImageResource(R.drawable.category_otros);
						break;
					case 4:
						// Only comment notifications show the counter, holding the merged count.
						holder.textCounter.setText(notifications.get(position).getCount()+"");
						holder.linearLayoutCounter.setVisibility(View.VISIBLE);
						holder.imageCategory.setImageResource(R.drawable.calendar_comment);
						break;
					case 5:						
						holder.imageCategory.setImageResource(R.drawable.activity_edit);
						break;
					case 6:						
						holder.imageCategory.setImageResource(R.drawable.activity_edit);
						break;
					case 7:						
						holder.imageCategory.setImageResource(R.drawable.activity_cancel);
						break;
					case 8:						
						holder.imageCategory.setImageResource(R.drawable.center_add_friend);
						break;
					case 9: // FB_FRIEND_NEW						
						holder.imageCategory.setImageResource(R.drawable.center_add_friend);
						break;
					case 10: // channel promotion						
						holder.imageCategory.setImageResource(R.drawable.mitpoint_selected);
						break;

					default:
						break;
					}
				}
			}
			return convertView;
		}

		/**
		 * Holds a row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			private TextView textName, sender, textCounter;
			private TextView timeStamp;
			private ImageView imageCategory;
			private LinearLayout linearLayout, linearLayoutCounter;
		}
	}	
	
	// Shows the loaded notifications in the list.
	private Runnable createViewInvitations = new Runnable(){
		
		// Runs on the UI thread after each load; a new adapter is created over the current
		// invitations list and the layout animation is set before the adapter so the new rows
		// animate in.
		@Override
		public void run() {
			setAnimation();
			bigProgressBar.setVisibility(View.INVISIBLE);
			if (listView == null)
				listView = (ListView) findViewById(android.R.id.list);
			progressBar.setVisibility(View.INVISIBLE);
			adapter = new InvitationsAdapter(getApplicationContext(), invitations);
			if (listView == null)
				listView = (ListView) findViewById(android.R.id.list); 
			if(listView != null){
				listView.setLayoutAnimation(controller);
				listView.setAdapter(adapter);		
			}
		}
	};
	
	// Loads the selected activity and opens its info screen.
	private Runnable getActivityInfo = new Runnable() {
		
		@Override
		public void run() {
			// The spinner is shown on the UI thread before the worker starts.
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					try {
						// positionActivity is read when this worker runs, not when the row was
						// tapped.
						String idActivity = invitations.get(positionActivity).getId();
						String dataActivity = Connection.getURLContent(
								"https://api.service.example/AppServer/api/activity/"
										+ idActivity + "/info",
								Prefs.get(getApplicationContext()));
						// The activity's JSON is passed to TabActivities.getActivityInfo before
						// ActivityInfo is started.
						TabActivities.getActivityInfo(dataActivity, getApplicationContext(), idActivity);
						Intent intent = new Intent(getApplicationContext(),
								ActivityInfo.class);
						startActivityForResult(intent, ACTIVITY_INFO);
						// The row is removed for every opened notification except a new
						// invitation.
						if(!isNewActivity)
							removeInvitation(positionActivity);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(connectionProblem);
					}
				}
			}).start();
		}
	};
	
	// Loads the selected activity and opens its comments.
	private Runnable getActivityComment = new Runnable() {
		
		@Override
		public void run() {
			// Same flow as getActivityInfo, but opens the activity's comments and removes the row
			// in every case.
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					try {
						String idActivity = invitations.get(positionActivity).getId();
						String dataActivity = Connection.getURLContent(
								"https://api.service.example/AppServer/api/activity/"
										+ idActivity + "/info",
								Prefs.get(getApplicationContext()));
						TabActivities.getActivityInfo(dataActivity, getApplicationContext(), idActivity);
						Intent intent = new Intent(getApplicationContext(),
								FeedComments.class);
						// The comments screen receives the activity id as feedID together with a
						// flag marking that it was opened from a notification.
						intent.putExtra("fromNotification", true);
						intent.putExtra("feedID", idActivity);
						startActivityForResult(intent, ACTIVITY_COMMENT);
						removeInvitation(positionActivity);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(connectionProblem);
					}
				}
			}).start();
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The refresh item reloads the whole list from the server.
		case R.id.tab_update:
			mHandler.post(createInitialView);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void setAnimation(){
		// Each row fades in over 50 ms while sliding down from one row height above its place over
		// 100 ms.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// With a delay of 0.5 of the set's 100 ms, each row starts about 50 ms after the previous
		// one; the third row starts at about 100 ms.
		controller = new LayoutAnimationController(set, 0.5f);
	}
	
	/**
	 * Every resume hides the parent's controls, starts a new load and clears the unread marker on
	 * this tab.
	 */
	@Override
	protected void onResume() {
		ImageButton buttonProfileTabFriend = (ImageButton) getParent().findViewById(R.id.buttonProfileTabFriend);
		buttonProfileTabFriend.setVisibility(View.GONE);
		isInMessageTab = true;		
		if (progressBar == null)
			progressBar = (ProgressBar) getParent().findViewById(R.id.progressBarTab);
		progressBar.setVisibility(View.INVISIBLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Notifications kept between sessions (once: those in memory are newer, for a push reloads the hidden tab)
		String serializedMFriend = prefs.getString("TabMessages.savedNotifications", "");
		// Restored only when the field is null, i.e. on this instance's first resume; later
		// resumes keep the in-memory list.
		if (savedNotifications == null && !serializedMFriend.equals(""))
			savedNotifications = (ArrayList<Notifications>) SerializeObjects
					.stringToObject(serializedMFriend);
		else if (savedNotifications == null)
			savedNotifications = new ArrayList<Notifications>();
		
		userMeID = prefs.getString("userID", "");
		if (separator == null)
			separator = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator);
		separator.setVisibility(View.GONE);
		
		if (separator2 == null)
			separator2 = (ImageView) getParent().findViewById(R.id.imageViewTabSeparator2);
		separator2.setVisibility(View.GONE);
		
		if (buttonAdd == null)
			buttonAdd = (Button) getParent(). findViewById(R.id.buttonAdd);
		buttonAdd.setVisibility(View.GONE);
		
		if (buttonProfile == null)
			buttonProfile = (ImageButton) getParent(). findViewById(R.id.buttonProfile2);
		buttonProfile.setVisibility(View.GONE);
				
		// Created here on the UI thread before the first post.
		if (mHandler == null)
			mHandler = new Handler();
		mHandler.post(createInitialView);
			
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		try{
			// The unread marker sits on the fifth tab (index 4) of the host; a lookup failure is
			// caught and printed so the resume goes on.
			ImageView notificationRedBall =  (ImageView) Tabs.mTabHost.getTabWidget().getChildAt(4).findViewById(R.id.imageViewRedBall);
			notificationRedBall.setVisibility(View.INVISIBLE);		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		super.onResume();
	}
	
	/**
	 * onReceive runs on the main thread; the reload goes through mHandler like the other triggers.
	 */
	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	mHandler.post(createInitialView);
        }
    };
	
	@Override
	protected void onPause() {
		// Stores the notifications in the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		
		// The list is written only when it has rows, so an empty load leaves the previously stored
		// value in place.
		if (invitations != null && invitations.size() > 0) {
			String serializedInvitations = SerializeObjects
					.objectToString(invitations);
			editor.putString("TabMessages.invitations", serializedInvitations);
			editor.commit();
		}
		
		// savedNotifications is written even when empty, so onResume can restore it after the
		// activity is recreated.
		if(savedNotifications != null){
			String serializedSavedNotifications = SerializeObjects
					.objectToString(savedNotifications);
			editor.putString("TabMessages.savedNotifications", serializedSavedNotifications);
			editor.commit();
		}	
		
		// Cancels a pending notification deletion.
		if(mDeleteNotification != null)
			mDeleteNotification.cancel(true);
		
		isInMessageTab = false;
		super.onPause();
	}
	
	@Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	    		// Results without extras are ignored, as are all request codes other than an OK
	    		// FRIEND_REQUEST.
	    		if (data != null && data.getExtras() != null) {
	    			if (requestCode == FRIEND_REQUEST
	    					&& resultCode == Activity.RESULT_OK && mHandler != null ) {
	    				mHandler.post(createInitialView);
	    			}					
				}
	    		super.onActivityResult(requestCode, resultCode, data);
	    }
	
	@Override
		public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case R.id.delete_notification:
		  // Nothing is sent when the context menu could not resolve the row.
		  if(positionDeletedNotification !=-1)
		  {
			  // A new task is made for each delete because an AsyncTask runs only once.
			  mDeleteNotification = new deleteNotification();//executes this AsyncTask
		   	  mDeleteNotification.execute(positionDeletedNotification);
		  }
			  
		 return true;
		 default:
		  return super.onContextItemSelected(item);
		 }
	}
	
	@Override
	public void onBackPressed() {
		
		// A second press within 4 seconds exits: a press 3000 ms after the toast finds
		// lastBackPressTime not older than now minus 4000 and closes, while one 5000 ms after
		// shows the toast again.
		if(lastBackPressTime < System.currentTimeMillis() - 4000) {
		    toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
		    toast.show();
		    lastBackPressTime = System.currentTimeMillis();
		} else {
		    if (toast != null) {
		        toast.cancel();
		    }
		    Intent intent=new Intent();
			Bundle conData = new Bundle();
			// The closeMain extra is set on the parent's result when hosted in the tab activity,
			// otherwise on this screen's own result.
			conData.putBoolean("closeMain",true);
			intent.putExtras(conData);
			if(getParent()==null) {
			    setResult(Activity.RESULT_OK,intent);
			}
			else {
			    getParent().setResult(Activity.RESULT_OK,intent);
			}
			// Tabs.appClosed is set before the activity finishes.
			Tabs.appClosed = true;
		    super.onBackPressed();
		}
	}
	
	//flurry
	@Override
	public void onStart() {
	    // userMeID was read in onCreate, so the analytics user id is set before the first
	    // onResume.
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.setUserId(userMeID);
	    
	 // Starts the Google Analytics session.
	       EasyTracker.getInstance().activityStart(this);
	   }
	
	    @Override
	    public void onStop() {
	        super.onStop();
	        // Ends the sessions started in onStart.
	        FlurryAgent.onEndSession(this);
	        
	     // Stops the Google Analytics session.
	           EasyTracker.getInstance().activityStop(this);
	    }
	    
	    /**
	     * Deletes one notification on the server by its invitations index and then removes that
	     * row locally.
	     */
	    private class deleteNotification extends AsyncTask<Integer, Void, Integer>
		{	
			@Override
			protected void onPreExecute() 
			{
				if(progressBar !=  null)
					progressBar.setVisibility(View.VISIBLE);
				
				super.onPreExecute();
			}
			
			@Override
			protected Integer doInBackground(Integer... activityIndex)
			{		
				try {	
					//Log flurry event
					try{
						// The analytics call has its own catch so a failure there does not stop
						// the delete request.
						FlurryAgent.logEvent("Pesta–a mensajes: borrar notificacion");
					}catch(Exception e){
						e.printStackTrace();
					}
					HashMap<String, String> data = new HashMap<String, String>(); 
					// The index is read against invitations at run time; if a reload has replaced
					// the list meanwhile, the index refers to the new list.
					data.put("notification_id", invitations.get(activityIndex[0]).getId());
			
					Connection.postMethod(
						"https://api.service.example/AppServer/api/user/"
								+ userMeID + "/notification", data,
						"POST",
						Prefs.get(getApplicationContext()));
					
					int rm = activityIndex[0];
					// Removal is posted to the UI thread and queued before onPostExecute is
					// delivered; on a failed request the row stays and the connection toast is
					// shown.
					removeInvitation(rm);
					
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(connectionProblem);
				}
				// The result is always null and onPostExecute does not use it.
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) 
			{
				// Hides the spinner and refreshes the list whether or not the delete succeeded.
				if(progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
				
				super.onPostExecute(result);
			}
		}
	    
	    @Override
		protected void onDestroy() {
			// Unregister the UI receiver
	    	try{
	    		// Unregistering throws IllegalArgumentException if the receiver is not registered,
	    		// so the call is wrapped to let onDestroy finish.
	    		unregisterReceiver(mUpdateUIReceiver);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
			
			super.onDestroy();
		}
}
