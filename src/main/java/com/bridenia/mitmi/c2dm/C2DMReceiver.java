/*
 * Receives push messages and registration callbacks; registration and unregistration are handed to
 * DeviceRegistrar, and each message is routed by its type extra. For plan and chat messages the
 * item ID is first stored through EventsData. Then either the screen already showing that item
 * gets a UI-update broadcast, or an Intent for the matching screen is built. List and tab screens
 * are told to refresh, and the Intent, if there is one, becomes a notification only when the
 * user's preferences allow that kind. Which screen is showing is read from static flags on the
 * chat and feed activities.
 */
package com.bridenia.mitmi.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.FENBETRA.EventsData;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.chat.ChatConversationActivity;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.interests.InterestsView;

/**
 * Receiver for manage Google Cloud Messages
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	public static String numeroChats = "NumeroChats";
	public static String numeroMensajes = "NumeroMensajes";
	
	public C2DMReceiver() {
		// The sender ID is handed to the base receiver.
		super(DeviceRegistrar.SENDER_ID);
    }
	
	/**
	 * Called when a registration token has been received.
	 *
	 * @param context the Context
	 * @param registrationId the registration ID as a String
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
	    DeviceRegistrar.registerWithServer(context, registrationId);
	}

	/**
	 * Called when the device has been unregistered.
	 *
	 * @param context the Context
	 */
	@Override
	public void onUnregistered(Context context) {
	    // Reads the token that registerWithServer saved in the same default preferences; it is
	    // null if none was saved.
	    final String deviceRegistrationID = Prefs.get(context).getString("deviceRegistrationID", null);
	    DeviceRegistrar.unregisterWithServer(context, deviceRegistrationID);
	    
	}
	
	/**
	 * Called when an error occurs.
	 *
	 * @param context the Context
     * @param errorId a String, containing a more detailed error code
     *
	 */
	@Override
	public void onError(Context context, String errorId){
		
	}

	/**
	 * Called when a C2D message is received
	 *
	 * @param context
     *          the Context
     * @param intent
     *          the Intent being received
	 */
	@Override
	public void onMessage(Context context, Intent intent) {


		EventsData ed;

		ed = new EventsData(this);

        /* Get the message and data payload */
        final Bundle extras = intent.getExtras();

        // With no extras nothing happens: no database write, no broadcast and no notification.
        if (extras != null) {
        	
        	final String message = (String) extras.get("message");
        	String type = (String) extras.get("type");
			String item_id = (String) extras.get("item_id");
        	long item_timestamp = 0;

			try{
                // A missing or non-numeric ts leaves 0, which is then sent as the timestamp extra.
                item_timestamp = Long.parseLong((String) extras.get("ts"));
			}catch (Exception e){
				e.printStackTrace();
			}

			boolean ACTIVITY_INVITATION = false;
			boolean ACTIVITY_COMMENT = false;
			boolean ACTIVITY_CHANGE = false;
			boolean FRIEND_REQUEST = false;
			boolean FRIEND_REQUEST_ACCEPTED = false;
			boolean CHANNEL_PROMOTION = false;
			boolean CHAT = false;
						
			// At most one flag is set. A null or unrecognised type leaves all of them false, so no
			// Intent is built, but the refresh broadcasts below still go out when a message is
			// present.
			if(type != null){
				if( type.equals("FRIEND_REQUEST")){
					FRIEND_REQUEST = true;
				}else if(type.equals("ACTIVITY_INVITATION")){
					ACTIVITY_INVITATION = true;
	        	}else if(type.equals("ACTIVITY_COMMENT")){
	        		ACTIVITY_COMMENT = true;
	        	}else if(type.equals("ACTIVITY_CHANGE")){
					ACTIVITY_CHANGE = true;
				}else if(type.equals("FRIEND_REQUEST_ACCEPTED")){
					FRIEND_REQUEST_ACCEPTED = true;
				}else if(type.equals("CHANNEL_PROMOTION")){
					CHANNEL_PROMOTION = true;
				}else if(type.equals("CHAT")){
					CHAT = true;
					// This is set before the message check, so the chat list is marked for refresh
					// even when the message text is absent.
					ChatListActivity.refreshList = true;
				} 
			}
			
    		Intent i = null;

    		// Without message text nothing is stored, broadcast or notified, because the
    		// notification needs that text.
    		if (message != null) { 

				if (ACTIVITY_INVITATION || ACTIVITY_COMMENT || ACTIVITY_CHANGE){
					       		
	
					ed.insertarDatos(item_id, EventsData.nombreTabla_Eventos);

					// When the comments screen is open on this same item, it is updated by
					// broadcast and i stays null, so no notification follows.
					if(FeedComments.isInFeedComments && FeedComments.FEED_ACTUAL_ID != null && FeedComments.FEED_ACTUAL_ID.equals(item_id)){

						Intent intentUpdateUI = new Intent("com.bridenia.mitmi.feed.FeedComments.UPDATE_UI");
						intentUpdateUI.putExtra("timestamp", item_timestamp);

						context.sendBroadcast(intentUpdateUI);

					}else{
						i = new Intent(getApplicationContext(),FeedComments.class);
						i.putExtra("fromNotification", true);
						i.putExtra("feedID", item_id);

						// The notification code differs per kind: 0 for plans, 1 for friends, 2
						// for promotions and 3 for chat.
						i.putExtra("notification", 0);

					}
					
				}else if( FRIEND_REQUEST || FRIEND_REQUEST_ACCEPTED){
					
					i = new Intent(getApplicationContext(), NewFriendsActivity.class);
					
					Person person = new Person(false);
					
					person.setUserID(item_id);
					
					// The Person travels inside a Bundle stored under "friend", so the receiving
					// screen reads the bundle extra first and then the serializable inside it.
					Bundle bundle = new Bundle();
				    bundle.putSerializable("friend", person );

				    i.putExtra("friend", bundle);
					i.putExtra("notification", 1);
					
				}else if(CHANNEL_PROMOTION){
					
					i = new Intent(getApplicationContext(),InterestsView.class);
					i.putExtra("fromNotification", true);
					i.putExtra("feedID", item_id);

					i.putExtra("notification", 2);

				}else if( CHAT){
					
					ed.insertarDatos(item_id, EventsData.nombreTabla_Chat);

					// There are three outcomes. The open conversation for this chat is updated, or
					// else a visible chat list is refreshed, or else a notification Intent is
					// built.
					if(ChatConversationActivity.isInChat && ChatConversationActivity.CHAT_ACTUAL_ID != null && ChatConversationActivity.CHAT_ACTUAL_ID.equals(item_id)){

						Intent intentUpdateUI = new Intent("com.bridenia.mitmi.chat.ChatConversationActivity.UPDATE_UI");
						intentUpdateUI.putExtra("timestamp", item_timestamp);

						context.sendBroadcast(intentUpdateUI);

					}else if(ChatListActivity.isInChatList){

						Intent intentUpdateUI = new Intent("com.bridenia.mitmi.chat.ChatListActivity.UPDATE_UI");

						context.sendBroadcast(intentUpdateUI);

					}else{

						i = new Intent(getApplicationContext(),ChatConversationActivity.class);
						i.putExtra("fromNotification", true);
						i.putExtra("chatID", item_id);

						i.putExtra("notification", 3);

					}
					
				}
				
				// The messages tab reloads; but for a chat (the inbox lists none), Tabs shows the messages
				// tab's red ball, and the plans tab reloads on a plan's news
				context.sendBroadcast(new Intent("com.bridenia.mitmi.messages.UPDATE_UI"));
				Intent intentRedBall = new Intent("com.bridenia.mitmi.activities.UPDATE_UI");
				// Only plan messages add update=true; friend and promotion messages send the
				// intent without it.
				if (ACTIVITY_INVITATION || ACTIVITY_COMMENT || ACTIVITY_CHANGE)
					intentRedBall.putExtra("update", true);
				if (!CHAT)
					context.sendBroadcast(intentRedBall);

				SharedPreferences prefs = Prefs.get(context);

                 // Every preference defaults to true, so notifications stay on until a key is
                 // stored as false. The master key is checked first, then only the key for this
                 // message's type. For example, a chat with silenceNotificationChat set to false
                 // builds an Intent but shows nothing.
                 if( i != null && prefs.getBoolean("silenceNotificationAll", true)){
                	 
					 if((!FRIEND_REQUEST && !FRIEND_REQUEST_ACCEPTED) || prefs.getBoolean("silenceNotificationFriend", true)){
						 
							if(!ACTIVITY_INVITATION || prefs.getBoolean("silenceNotificationActivityInvitation", true)){
				                if(!ACTIVITY_COMMENT || prefs.getBoolean("silenceNotificationActivityComment", true)){
				                	if(!ACTIVITY_CHANGE || prefs.getBoolean("silenceNotificationActivityEdit", true)){
				                		if(!CHANNEL_PROMOTION || prefs.getBoolean("silenceNotificationChannelPromotion", true)){
				                			if(!CHAT || prefs.getBoolean("silenceNotificationChat", true)){
				                				LauncherUtils.generateNotification(context, message, "Mitmi", i);
				                			}
				                			
				                		}
									}
								}

							}
							 

					 }



                 }
			 					
			}
			
        }
		
    }

}
