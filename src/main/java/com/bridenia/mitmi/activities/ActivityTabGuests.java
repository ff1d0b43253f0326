/*
 * Shows the guests of the activity held in the shared static TabActivities.selectedActivity as a
 * sorted, animated, sectioned list, and reloads that activity from the server when needed.
 * onCreate restores the selected activity and the user's friend list from default shared
 * preferences if needed, sorts the invitees and wraps GuestsAdapter in a SectionListAdapter.
 * onResume sorts again, may reveal add-guest and edit buttons in the parent screen, and posts
 * update when the guest list is empty. update fetches on a background thread and posts setNewView
 * or connectionProblem back through mHandler2. Each row opens a profile or ping-pong screen
 * depending on whether the guest is in mFriend or is the user.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.FriendsActivity;
import com.bridenia.mitmi.friends.SendPingPong;
import com.bridenia.sectionlist.SectionListAdapter;
import com.bridenia.sectionlist.SectionListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class ActivityTabGuests extends Activity {
	
	/**
	 * Row adapter wrapped by sectionAdapter; it is also notified directly whenever the static
	 * invitee list changes.
	 */
	private BaseAdapter adapter;
	private SectionListAdapter sectionAdapter;
	private ListView listView;
	private LayoutAnimationController controller;
	/**
	 * Both handlers are created on the main thread in onCreate, so runnables posted from the
	 * worker thread run on the UI thread; mHandler starts update and mHandler2 delivers its
	 * outcome.
	 */
	private Handler mHandler;
	private Handler mHandler2;
	/**
	 * Set in onResume and cleared in onPause; getView falls back to this Activity when it is null
	 * before passing it to ImageLoader.
	 */
	private Activity activity;
	/**
	 * Friends of the current user, read from the "Login.mFriend" preference; membership decides
	 * the profile extras and whether the ping-pong button shows.
	 */
	private ArrayList<Person> mFriend;
	/**
	 * Current user's id from the "userID" preference, or an empty string; compared with guest ids
	 * and the host id.
	 */
	private String userMeID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_guests);
		
		mHandler = new Handler();
		mHandler2 = new Handler();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = prefs.getString("userID", "");
		
		// Restores only when no other screen has set the selection: a saved serialized copy is
		// used if present, otherwise an empty Activities so later calls have an object.
		if(TabActivities.selectedActivity == null){
			String lastQuestion = prefs.getString("TabActivities.selectedActivity", "");
			if(!(lastQuestion.equals(""))){
				TabActivities.selectedActivity = (Activities)SerializeObjects.stringToObject(lastQuestion);
			}
			else{
				TabActivities.selectedActivity = new Activities();
			}
		}
		
		String mFriendString = prefs.getString("Login.mFriend", "");
		if(!(mFriendString.equals(""))){
			mFriend = (ArrayList<Person>)SerializeObjects.stringToObject(mFriendString);
		}
		else{
			mFriend = new ArrayList<Person>();
		}
		
		// Sort time is logged in whole seconds through integer division, so a 450 ms sort logs 0.
		long time1 = System.currentTimeMillis();
		
		Person.sortArrayListCategory(TabActivities.selectedActivity.getInvitedPeopleArray());
		
		long time2 = System.currentTimeMillis();
		
		Log.d("Mitmi", "Tiempo ordenar: " + ((time2 - time1)/1000));
		
		// controller must exist before setLayoutAnimation is called on the list below.
		setAnimation();
		
		adapter = new GuestsAdapter(getApplicationContext());
		
		sectionAdapter = new SectionListAdapter(getLayoutInflater(), adapter,  getApplicationContext(), false, false, false, false, false);
	    
	    // The layout view is a SectionListView, stored through the plain ListView field.
	    listView = (SectionListView) findViewById(R.id.listViewTabActivitiesGuests);
	    
	    listView.setDivider(null);
	    
	    listView.setLayoutAnimation(controller);
	    
	    listView.setAdapter(sectionAdapter);
	}
	
	/**
	 * Each row fades in over 50 ms while sliding down from one row-height above its place over 100
	 * ms. The 0.5 delay starts each row half an animation length after the previous one.
	 */
	private void setAnimation(){
		
		// true makes both child animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0, 1);
	       animation.setDuration(50);
	       set.addAnimation(animation);
	       
	       animation = new TranslateAnimation(
	          Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
	          Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
	      );
	       animation.setDuration(100);
	       set.addAnimation(animation);

	       controller = new LayoutAnimationController(set, 0.5f);
	}
	
	@Override
	protected void onPause() {

		activity = null;
		
		super.onPause();
	}
	
	protected void onResume() {
		
		activity = this;
		
		// Sorting again picks up changes made to the shared list by other screens while this one
		// was paused.
		if(TabActivities.selectedActivity != null && TabActivities.selectedActivity.getInvitedPeopleArray() != null){
			Person.sortArrayListCategory(TabActivities.selectedActivity.getInvitedPeopleArray());
		}
		
		// For section numbers 5 and 2 only, controls in the parent screen's layout are revealed;
		// getParent() must be the hosting screen that holds these views.
		if((TabActivities.selectedActivity.getActivitySectionNumber() == 5) || (TabActivities.selectedActivity.getActivitySectionNumber() == 2)){
						
			LinearLayout linearLayout = (LinearLayout) getParent().findViewById(R.id.linearLayoutActivityInfoAddGuests);
			
			linearLayout.setVisibility(View.VISIBLE);
			
			// The listener is attached once per instance, because later resumes find the cached
			// button and skip this block.
			if(buttonAddGuests == null){
				buttonAddGuests = (Button) getParent().findViewById(R.id.buttonAddGuestsActivityTabInfo);
				if(buttonAddGuests != null){
					buttonAddGuests.setVisibility(View.VISIBLE);
					buttonAddGuests.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								FlurryAgent.logEvent("Pantalla actividad: invitar a m\u2021s personas a la actividad");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							Intent i = new Intent (getApplicationContext(), TabActivityWho.class);
							i.putExtra("inviteExtra", true);
							// Request code 60 is handled in onActivityResult, where a successful
							// result refetches the activity.
							startActivityForResult(i, 60);
						}
					});
				}
			}
			
			if(!(TabActivities.selectedActivity.getHostID() == null)){
				// The edit button appears only when the current user is the host of the activity.
				if(TabActivities.selectedActivity.getHostID().equals(userMeID) && (buttonEditActivityTabInfo == null)){
					buttonEditActivityTabInfo = (Button) getParent().findViewById(R.id.buttonEditActivityTabInfo);
					if(buttonEditActivityTabInfo != null){
						buttonEditActivityTabInfo.setVisibility(View.VISIBLE);
						buttonEditActivityTabInfo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {

								try{
									FlurryAgent.logEvent("Pantalla actividad: editar actividad");
								} catch (Exception e) {
									e.printStackTrace();
								}
								Intent i = new Intent(getApplicationContext(), CreateActivity.class);
								i.putExtra("editActivity", true);
								// Request code 99 sets ActivityInfo.updateAfterEdit on success.
								startActivityForResult(i, 99);
							}
						});
					}
				}
			}
		}
		
		// A server fetch happens on resume only when there are no guests; otherwise the cached
		// list is shown as it is.
		if(TabActivities.selectedActivity.getInvitedPeopleArray().size() == 0){
			mHandler.post(update);
		}
		
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		
		super.onResume();
	}
	/**
	 * Views from the parent layout, bound lazily in onResume; they stay null until a resume whose
	 * section number matches.
	 */
	private Button buttonAddGuests;
	private Button buttonEditActivityTabInfo;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 60 means guests were added, so the activity is refetched; 99 means the activity was
		// edited.
		switch (requestCode) {
		
		case 60:
			if(resultCode == RESULT_OK){
				mHandler.post(update);
			}
			break;
			
		// Case 99 falls through into default, which only breaks, so it has no further effect.
		case 99:
			if(resultCode == RESULT_OK){
				ActivityInfo.updateAfterEdit = true;
			}
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onStart() {
	    super.onStart();
	    
	    // Analytics sessions start here and end in onStop, so each visible period makes one
	    // session.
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
	 * Posted on the main thread once getActivityInfo has handled fresh data; it sorts and redraws
	 * so the new guests show in category order.
	 */
	private Runnable setNewView = (new Runnable() {
		public void run() {
			
			if(TabActivities.selectedActivity != null)
				Person.sortArrayListCategory(TabActivities.selectedActivity.getInvitedPeopleArray());
			
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	});
	
	/**
	 * Runs on the main thread through mHandler but only starts a new Thread, keeping the network
	 * call off the UI thread. Each post starts its own thread, so repeated posts fetch in
	 * parallel.
	 */
	private Runnable update = (new Runnable(){
		public void run() {
			new Thread(new Runnable() {
		        public void run() {
					try{
						// Builds the info request from the selected activity's ID and passes the
						// value from Prefs.get along with it.
						String activityInfoToParse = Connection.getURLContent("https://api.example/server/api/activity/" + (TabActivities.selectedActivity.getActivityID()) + "/info" , Prefs.get(getApplicationContext()));
			
						// Parsing and storing of the response are left to
						// TabActivities.getActivityInfo, keyed by the same activity ID.
						TabActivities.getActivityInfo(activityInfoToParse, getBaseContext(), (TabActivities.selectedActivity.getActivityID()));
						
						//	Actualizar en el Handler que finalizo la primera carga.
						mHandler2.post(setNewView);
						
					}catch (Exception e){
						// Any failure, whether in the request or in parsing, shows a short toast
						// through the main-thread handler instead of refreshing.
						e.printStackTrace();
						mHandler2.post(connectionProblem);
					}
				}}).start();}});
	
	private Runnable connectionProblem = (new Runnable() {
		
		@Override
		public void run() {
			
			Toast.makeText(getApplicationContext(), 
					R.string.connectionProblem, 
					Toast.LENGTH_SHORT).show();
		}
	});
	
	/**
	 * Reads the guests straight from TabActivities.selectedActivity on every call and keeps no
	 * copy, so any change to that list needs notifyDataSetChanged.
	 */
	private class GuestsAdapter extends BaseAdapter {
		
		public ImageLoader imageLoader;
		private LayoutInflater mLayoutInflater;
		
		public GuestsAdapter(Context context) {

			mLayoutInflater = LayoutInflater.from(context);
			
			imageLoader = new ImageLoader(context);
		}

		private class ViewHolder {
			
			private TextView textName;
			private TextView textInvited;
			private ImageView imageFriend;
			private Button buttonPingPong;
			private TextView textCommonFriends;
			private TextView textCommonFriendsNumber;
			private TextView textCommonInterests;
			private TextView textCommonInterestsNumber;
			private LinearLayout linearLayout;
		}
		
		@Override
		public int getCount() {

			// Zero rows when there is no selected activity or it has no invitee list.
			return (TabActivities.selectedActivity != null && TabActivities.selectedActivity.getInvitedPeopleArray() != null?TabActivities.selectedActivity.getInvitedPeopleArray().size():0);
		}

		@Override
		public Object getItem(int position) {

			// Rows take their data by position from the static list, so getItem and getItemId
			// return placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated only when no recycled view is given; its child views are
			// cached in a ViewHolder stored as the tag.
			ViewHolder holder = null;

			//	Se crean los item de la lista.
			if(convertView == null) {

				convertView = mLayoutInflater.inflate(R.layout.activity_tab_guests_listview, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				
				holder = new ViewHolder();

				holder.textName = (TextView) convertView.findViewById(R.id.textViewActivityTabGuestsName);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewActivityTabGuests);
				holder.buttonPingPong = (Button) convertView.findViewById(R.id.buttonSendPingPongActivityTabGuests);
				holder.textInvited = (TextView) convertView.findViewById(R.id.textViewInvitedTypeActivityTabGuests);
				holder.textCommonFriends = (TextView) convertView.findViewById(R.id.textCommonFriends);
				holder.textCommonFriendsNumber = (TextView) convertView.findViewById(R.id.textCommonFriendsNumber);
				holder.textCommonInterests = (TextView) convertView.findViewById(R.id.textCommonInterests);
				holder.textCommonInterestsNumber = (TextView) convertView.findViewById(R.id.textCommonInterestsNumber);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutActivityTabGuests);
				// The inner layout is clickable but not focusable so it receives the taps that
				// open a profile.
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);
								
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// position indexes the invitee list directly; userID is final so the click listeners
			// below can capture it.
			final String userID = TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getUserID();
			
			// A profile listener is set only for guests with an id, a real name (not null and not
			// the text "null") and neither flag isInvitedToFacebook nor isOtherInvited.
			if(userID != null && TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName() != null && !(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName().equals("null")) && !(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).isInvitedToFacebook()) && !(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).isOtherInvited()))
				holder.linearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(userID != null && TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName() != null && !(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName().equals("null"))){
						Intent i = new Intent (getApplicationContext(), FriendsActivity.class);
						// Someone who is neither a friend nor the user gets unknownFriend plus
						// name and picture extras along with the id.
						if (userID != null && (Person.findPersonByid(mFriend, userID) == null) && !userID.equals(userMeID)){
							
							i.putExtra("unknownFriend", true);
							
							i.putExtra("name", TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName());
							
							i.putExtra("picture", TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getPicture());
						}
						
						i.putExtra("userID", userID);
						
						i.putExtra("getData", true);
						// The me flag and one of three analytics events are chosen: own profile, a
						// friend's or a non-friend's.
						if(userID.equals(userMeID)){
							i.putExtra("me", true);
							try{
								FlurryAgent.logEvent("Pantalla actividad: ver propio perfil");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							i.putExtra("me", false);
							if (mFriend != null && Person.findPersonByid(mFriend, userID) != null){
								try{
									FlurryAgent.logEvent("Pantalla actividad: ver perfil amigo");
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try{
									FlurryAgent.logEvent("Pantalla actividad: ver perfil no amigo");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						startActivity(i);
					}
				}});
			else
				holder.linearLayout.setOnClickListener(null);
			
			// Ping-pong is offered only to guests in mFriend who are not the current user;
			// otherwise the button stays invisible but keeps its place in the row.
			if(mFriend != null && (Person.findPersonByid(mFriend, userID) != null) && !userID.equals(userMeID)){
				holder.buttonPingPong.setVisibility(View.VISIBLE);
				holder.buttonPingPong.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent i = new Intent(getApplicationContext(), SendPingPong.class);
						i.putExtra("userID", userID);
						startActivity(i);
						
						try{
							FlurryAgent.logEvent("Pantalla actividad: enviar ping pong");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			} else {
				holder.buttonPingPong.setVisibility(View.INVISIBLE);
			}
			
			if(TabActivities.selectedActivity.getInvitedPeopleArray() != null && TabActivities.selectedActivity.getInvitedPeopleArray().get(position) != null && (position >= 0)){
			
				holder.textName.setText(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getName());
				
				// Label and clickability are reset on every bind because rows are recycled; guests
				// with isInvitedToFacebook or isOtherInvited then get a label and an unclickable
				// row.
				holder.textInvited.setVisibility(View.GONE);
				
				holder.linearLayout.setClickable(true);
				
				if(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).isInvitedToFacebook()){
					
					holder.textInvited.setVisibility(View.VISIBLE);
					holder.textInvited.setText(R.string.tabGuestsInvitedFacebook);
					holder.linearLayout.setClickable(false);
				} else {
					 if (TabActivities.selectedActivity.getInvitedPeopleArray().get(position).isOtherInvited()){
						holder.textInvited.setVisibility(View.VISIBLE);
						holder.textInvited.setText(R.string.tabGuestsOtherInvited);
						holder.linearLayout.setClickable(false);
					}
				}
				
				// Covers binding while paused, when onPause has set activity to null.
				if(activity == null){
					activity = ActivityTabGuests.this;
				}

				// Guests without a picture get the default drawable; otherwise ImageLoader loads
				// the picture URL into the view.
				if(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getPicture() == null){
					
					holder.imageFriend.setImageResource(R.drawable.perfil);
				} else {					
					imageLoader.DisplayImage(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getPicture(), activity, holder.imageFriend);
				}
				
				// The count shows only above 1, so 1 common friend hides both views, like 0 does;
				// interests below follow the same rule.
				if(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getCommonFriends() > 1) {
					
					holder.textCommonFriends.setVisibility(View.VISIBLE);
					holder.textCommonFriendsNumber.setVisibility(View.VISIBLE);
					holder.textCommonFriendsNumber.setText(String.valueOf(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getCommonFriends()));
					
				} else {
					
					holder.textCommonFriends.setVisibility(View.GONE);
					holder.textCommonFriendsNumber.setVisibility(View.GONE);
				}
				
				if(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getCommonInterests() > 1){
					
					holder.textCommonInterests.setVisibility(View.VISIBLE);
					holder.textCommonInterestsNumber.setVisibility(View.VISIBLE);
					holder.textCommonInterestsNumber.setText(String.valueOf(TabActivities.selectedActivity.getInvitedPeopleArray().get(position).getCommonInterests()));
					
					
				} else {
					
					holder.textCommonInterests.setVisibility(View.GONE);
					holder.textCommonInterestsNumber.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}
}
