/*
 * Shows one chat conversation as a list of message bubbles, sends text and photo messages, and
 * refreshes the conversation from the server. The chat arrives either as a serialized extra or as
 * a bare chat ID from a notification. onResume, the UPDATE_UI broadcast and a profile result all
 * set needsToUpdate and call updateComments, which starts UpdateCommentsAsync only while no send
 * is pending; getNewComments then parses the result into arrayComments and the local message
 * table. Each send adds a Comments entry to arrayComments before posting, pushes a marker onto
 * arraySendingComments, and pops it through sendFinished, which then runs any refresh that was put
 * off. CommentsAdapter reads arrayComments directly, so each change to that list is followed by
 * notifyDataSetChanged.
 */
package com.bridenia.mitmi.chat;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.auxClases.Chats;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.ChoosePicture;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationActivity extends ListActivity {
	
	//Datos
	protected ArrayList<Comments> arrayComments;
	/**
	 * One entry per send in flight. Only the size matters: while it is non-zero, updateComments
	 * starts no refresh.
	 */
	private ArrayList<Integer> arraySendingComments;
	private SendMessageToServer sendMessage;
	private SendCommentPhotoToServer sendCommentPhoto;
	/**
	 * Local copy of the chosen photo. SendCommentPhotoToServer.onPreExecute reads it, so it must
	 * be assigned before execute is called.
	 */
	private Uri selectedImage;
	private ProgressBar progressBar;
	private Chats chat;
	/**
	 * Compared with each commenter ID to choose the own or the other bubble layout. It is reread
	 * from preferences in onResume.
	 */
	private String userMeID = "";
	
	private ChatBBDD chatBD;
	
	/**
	 * When true, onBackPressed also asks the caller to refresh.
	 */
	private boolean fromProfile;
	/**
	 * Echoed back to the caller in onBackPressed. It is -1 when the extra is absent.
	 */
	private int positionInArray;
	private boolean fromNotification;
	/**
	 * Used as the chat ID only when no serialized chat comes with the intent.
	 */
	private String chatIDNotification;
	
	//Aux
	public static boolean isInChat = false;
	  
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.chat.ChatConversationActivity.UPDATE_UI";
	private final int FRIENDS_PROFILE = 90;
	/**
	 * Static so that it survives across instances. It is cleared only when a refresh completes, so
	 * a refresh that was put off by pending sends still runs later from sendFinished.
	 */
	public static boolean needsToUpdate;
	
	//Elementos grafico
	private CommentsAdapter adapter;
	private ListView listView;
	private EditText textToSend;
	private ImageButton buttonSendPhoto;
	private Button buttonSend;
	/**
	 * Forces getNewComments to rebuild the list even for an incremental fetch. It is set only by a
	 * profile result and reset at the end of onResume.
	 */
	private boolean updateFromProfile;
	/**
	 * ID of the conversation last resumed. It is static and is never cleared in this class.
	 */
	public static String CHAT_ACTUAL_ID;
	
	private TextView textFeedName;
	
	private EventsData ev;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_comments);
		
		isInChat = true;
		updateFromProfile = false;
		arraySendingComments = new ArrayList<Integer>();
		needsToUpdate = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = prefs.getString("userID", "");
		
		// The extras carry either a full serialized chat, or only a chat ID when the activity is
		// opened from a notification.
		if(getIntent()!=null && getIntent().getExtras()!=null){
			Intent intent = getIntent();
			fromProfile = intent.getBooleanExtra("fromProfile", false);
			positionInArray = intent.getIntExtra("position", -1);
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			chatIDNotification = intent.getStringExtra("chatID");
			
			// When the chat comes with its messages, that list becomes the adapter's data, so
			// messages added here also change the chat object returned in onBackPressed.
			chat = (Chats) intent.getSerializableExtra("chat");
			if(chat!=null && chat.getArrayMessages()!=null)
				arrayComments = chat.getArrayMessages();
			else
				arrayComments = new ArrayList<Comments>();
			
			// Notification path: a bare Chats holding only the ID is built, and the history comes
			// from the first refresh started in onResume.
			if(chat==null){
				chat = new Chats();
				chat.setChatID(chatIDNotification);
				arrayComments = new ArrayList<Comments>();
			}
		}
		
		textFeedName = (TextView) findViewById(R.id.textViewFeedCommentsName);
		// With no recipient, the title stays empty until getNewComments fills it from the first
		// sender who is not this user.
		if(chat!=null && chat.getRecipient()!=null)
			textFeedName.setText(chat.getRecipient().getName());
		
		buttonSendPhoto = (ImageButton) findViewById(R.id.buttonTabActivityCommentsPhoto);
		buttonSendPhoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChoosePicture.class);
				// Request code 30 is handled in onActivityResult, which turns the returned image
				// into a photo message.
				startActivityForResult(intent, 30);
			}
		});
		
		buttonSend = (Button) findViewById(R.id.buttonTabActivityCommentsSend);
		buttonSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		textToSend = (EditText) findViewById(R.id.buttonTabACtivityCommentsTextSend);
		textToSend.setOnEditorActionListener(new DoneOnEditorActionListener());
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setVerticalFadingEdgeEnabled(false);
		
		synchronized (this) {
			adapter = new CommentsAdapter();
			listView.setAdapter(adapter);
			listView.setDivider(null);
			
			// Scrolls to the end so the newest message is visible when the conversation opens.
			scrollMyListViewToBottom();
		}
		
        // Registered here and unregistered only in onDestroy, so broadcasts still start refreshes
        // while the activity is paused.
        registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
        
      //Borrar datos de la tabla Events
       //Se borra las notificaciones que coincidas con el id del post con un nuevo comentario
	    ev = new EventsData(getApplicationContext());
	    // Removes this chat's stored event entries now that the conversation is open.
	    ev.removeFromId(EventsData.nombreTabla_Chat, chat.getChatID());
	    
	    //Se crea la instancia de chatBD para borrar, insertar o actualizar
	   chatBD = new ChatBBDD(getApplicationContext());
	   chatBD.borrarEtiquetaNuevos(chat.getChatID());
	    
	}
	
	/**
	 * Adds the message to the list at once and then posts it. The task keeps a reference to the
	 * same object so it can remove it if the post fails. Empty text does nothing.
	 */
	private void sendMessage() {
		String text = textToSend.getText().toString();
		if(text!=null && !text.equals("")){
			Comments newComment = new Comments();
			newComment.setCommenter_id(userMeID);
			// Login.mUserMe is restored in onResume when it is null, so it is set by the time the
			// user can send.
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			newComment.setContent(text);
			// Timestamps are kept in seconds: 1234567 ms becomes 1234 s, the same unit the server
			// values are parsed into.
			newComment.setTimestamp(System.currentTimeMillis()/1000);
			
			arrayComments.add(newComment);
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			
			scrollMyListViewToBottom();
			
			// The input is cleared before the post completes. On failure, SendMessageToServer puts
			// the text back.
			textToSend.setText("");
			sendMessage = new SendMessageToServer();
			sendMessage.newComment = newComment;
			sendMessage.execute(text);
		}
	}
	
	private void scrollMyListViewToBottom() {
	    // Posted so that it runs after the list has laid out its new rows.
	    listView.post(new Runnable() {
	        @Override
	        public void run() {
	    		try{
	    			// Position getCount() is one past the last row, which aims the selection at
	    			// the end of the list. Any exception is only logged.
	    			listView.setSelection(adapter.getCount());	    			
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	        }
	    });
	}
	
	private Uri getUriOfFile(String picture){
		FileCache file = new FileCache(this);
		File pict = null;
		
		if(picture.startsWith("file") || picture.startsWith("content://media") || picture.contains("sdcard")){
			Uri uri = Uri.parse(picture);
			pict = new File(getPath(uri));
		}else
			pict = file.getFile(picture);
		
		Uri uri = null;
		if(pict!=null){
			String path = pict.getAbsolutePath();
			if(path.contains("/mnt/"))
				path = path.replace("/mnt", "");
			
			if(path.contains("file:/"))
				path = path.replace("file:/", "");

			uri = Uri.parse("file://"+path);
		}
		
		return uri;
	}
	
	/**
	 * Decodes a sampled-down bitmap in two passes so that large photos fit in memory. Example: for
	 * 1600x1200, halving gives 800x600 with scale 2; the next halving would give 300 (< 360), so
	 * the loop stops and the image decodes at about 800x600. Any error, including
	 * OutOfMemoryError, returns null, and the caller then falls back to the image loader.
	 */
	private Bitmap decodeFile(File f){
			Bitmap b = null;
			try {
			    //Decode image size
			    BitmapFactory.Options o = new BitmapFactory.Options();
			    // The first pass reads only the dimensions into outWidth and outHeight and
			    // allocates no pixels.
			    o.inJustDecodeBounds = true;
            	o.inInputShareable = true;
            	o.inPurgeable = true;
			    FileInputStream in = new FileInputStream(f);
			    try {
			    	BitmapFactory.decodeStream(in,null,o);
			    } finally {
			    	in.close();
			    }
			    
			    //The new size we want to scale to
			    final int REQUIRED_SIZE = 360;
			    
			    //Find the correct scale value. It should be the power of 2.
			    int width_tmp=o.outWidth, height_tmp=o.outHeight;
			    int scale = 1;
			    while(true){
			        // The loop stops as soon as either side would drop below 360, so the shorter
			        // side never ends up under 360 unless it already was.
			        if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) 
			            break;
			        width_tmp/=2;
			        height_tmp/=2;
			        scale*=2;
			    }
			    
			    //Decode with inSampleSize
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inSampleSize = scale;
			    o2.inPurgeable = true;
            	o2.inInputShareable = true;
			    in = new FileInputStream(f);
			    try {
			    	b = BitmapFactory.decodeStream(in, null, o2);
			    } finally {
			    	in.close();
			    }
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
		    return b;
	    }
	
    /**
     * Looks up the file path in the MediaStore DATA column. If the query gives no cursor or the
     * value is null, it falls back to the URI's own path.
     */
    public String getPath(Uri uri) {
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

    	String selectedImagePath = null;
    	if(cursor != null) {
    		try {
    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    			cursor.moveToFirst();
    			selectedImagePath = cursor.getString(column_index);
    		} finally {
    			cursor.close();
    		}
    	}
    	
    	if (selectedImagePath == null) {
    		selectedImagePath = uri.getPath();
    	}

    	return selectedImagePath;
    }
	
	/**
	 * Parses the server's JSON array of messages. For a full fetch, or after a profile result, the
	 * list is rebuilt from scratch; an incremental fetch appends only messages whose ID is not
	 * already present. Each parsed element, duplicate or not, is also passed to
	 * chatBD.insertarMensaje. A JSONException stops parsing at the bad element, and the elements
	 * before it are kept.
	 */
	private void getNewComments(String dataActivity, boolean lastComments){
		JSONObject objectComments;
		try {
			if(!lastComments || updateFromProfile)
				arrayComments = new ArrayList<Comments>();
			
			JSONArray arrayJSONComments = new JSONArray(dataActivity);
			for (int i = 0; i < arrayJSONComments.length(); i++) {
				objectComments = arrayJSONComments.getJSONObject(i);
				Comments comments = new Comments(); 
				if(objectComments.has("id"))
					comments.setId(objectComments.getString("id"));
				if(objectComments.has("message"))
					comments.setContent(objectComments.getString("message"));
				if(objectComments.has("commenter_id"))
					comments.setCommenter_id(objectComments.getString("commenter_id"));
				if(objectComments.has("timestamp"))
					comments.setTimestamp((long)objectComments.getDouble("timestamp"));
				
				if(objectComments.has("picture")){
					comments.setPicture(objectComments.getString("picture"));
				}
				
				// When a sender object is present, its id replaces any top-level commenter_id, and
				// it also yields a Person used for the profile screen.
				if(objectComments.has("sender")){
					JSONObject objectSender = objectComments.getJSONObject("sender");
					Person person = new Person(false);
					if(objectSender.has("id")){
						person.setUserID(objectSender.getString("id"));
						comments.setCommenter_id(objectSender.getString("id"));
					}
					if(objectSender.has("name")){
						person.setName(objectSender.getString("name"));
						comments.setCommenter_name(objectSender.getString("name"));
						
						// Fills an empty title with the other participant's name, skipping this
						// user's own messages.
						if(textFeedName!=null && textFeedName.getText().toString().length()==0){
							//Si no tenemos nombre (desde notif o desde la lista) y no es nuestro comentario -> ponerme el nombre
							if(person.getUserID()!=null && !person.getUserID().equals(userMeID))
								textFeedName.setText(person.getName());
						}
					}
					if(objectSender.has("picture")){
						person.setPicture(objectSender.getString("picture"));
						comments.setCommenter_picture(objectSender.getString("picture"));
					}
			    	if(objectSender.has("pictureBig")){
						person.setPictureBig(objectSender.getString("pictureBig"));
						comments.setPictureBig(objectSender.getString("pictureBig"));
					}
					
					comments.setCommenter(person);
				}
				
				if(!Comments.findComment(arrayComments, comments.getId()))
					arrayComments.add(comments);
				chatBD.insertarMensaje(chat.getChatID(), comments.getContent(), comments.getCommenter_id(), comments.getPicture(), String.valueOf(comments.getTimestamp()), comments.getCommenter_name(), comments.getCommenter_picture(), 0);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private UpdateCommentsAsync updateCommentsAsync;
	/**
	 * Starts a fetch only when one was asked for and no send is pending; otherwise the request
	 * waits for sendFinished. Any fetch still running is cancelled so that only one result
	 * arrives. A timestamp of 0 asks for the full history; any other value asks only for messages
	 * after it.
	 */
	private void updateComments(long timestamp){
		if(needsToUpdate && arraySendingComments.size()==0){
			if(updateCommentsAsync!=null){
				updateCommentsAsync.cancel(true);
				updateCommentsAsync = null;
			}
			updateCommentsAsync = new UpdateCommentsAsync();
			updateCommentsAsync.execute(timestamp);
		}
	}
	
	/**
	 * Fetches messages in the background and applies them to the list on the UI thread.
	 */
	private class UpdateCommentsAsync extends AsyncTask<Long, Void, String>{
		private boolean lastComments;
		
		@Override
		protected void onPreExecute() {
			if(progressBar==null)
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Long... timestamp) {			
			String urlContent = null;
			
			try{
				String askForLastComments = "";
				// Example: timestamp 1234 adds "&ts=1234" and marks the result as incremental.
				if(timestamp[0]!=0){
					askForLastComments = "&ts="+timestamp[0];//ts: timestamp (Long)
				}
				// Written on the background thread and read in onPostExecute, which runs after
				// doInBackground returns.
				lastComments = (!askForLastComments.equals("")) ? true : false; 
				// Any exception leaves urlContent null, which onPostExecute treats as no data.
				urlContent = Connection.getURLContent("https://chat-api.example/server/api/chat/"+chat.getChatID()+"/messages?viewer_id="+userMeID+askForLastComments, Prefs.get(getApplicationContext()));
				
			}catch(Exception e){
				e.printStackTrace();
			}

			return urlContent;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Cleared even when the result is null, so a failed fetch is not retried until the
			// next trigger.
			needsToUpdate = false;
			if(progressBar!=null)
				progressBar.setVisibility(View.INVISIBLE);
			
			if(result!=null)
				getNewComments(result, lastComments);
			
			if(adapter==null){
				adapter = new CommentsAdapter();
				listView.setAdapter(adapter);
			}else
				adapter.notifyDataSetChanged();
			
			scrollMyListViewToBottom();
			
			super.onPostExecute(result);
		}
	}
	
	/** A send has ended, sent or not: the comments refresh once none is left and a refresh was asked for. */
	private void sendFinished(){
		// The entries are interchangeable markers, so removing the first one is enough. The size
		// check keeps an extra call from throwing.
		if(arraySendingComments.size()>0)
			arraySendingComments.remove(0);
		if(arraySendingComments.size()==0 && needsToUpdate)
			updateComments(0);
	}
	
	/**
	 * Posts a text message. The caller sets newComment before execute, since onPostExecute removes
	 * exactly that object on failure.
	 */
	private class SendMessageToServer extends AsyncTask<String, Void, String>{
		private Comments newComment;
		
		@Override
		protected void onCancelled() {
			sendFinished();
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			// Pushes the pending marker; this blocks refreshes until sendFinished removes it.
			arraySendingComments.add(1);
			if(progressBar==null)
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			
			if(adapter!=null)
				adapter.notifyDataSetChanged();	
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... text) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("sender_id", userMeID);
			data.put("message", text[0]);
			String response = null;
			try {
				// A null response means failure, and onPostExecute undoes the message.
				response = Connection.postMultiPart("https://chat-api.example/server/api/chat/"+chat.getChatID()+"/message", data, "POST", getApplicationContext());
				FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(progressBar!=null)
				progressBar.setVisibility(View.INVISIBLE);
			
			sendFinished();
			
			// On failure, the message is taken off the list and its text is put back into the
			// input, replacing anything typed there meanwhile.
			if(result==null){
				arrayComments.remove(newComment);
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				textToSend.setText(newComment.getContent());
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts a photo message. The message shown in the list is built in onPreExecute from
	 * selectedImage; its empty content makes the adapter draw it as a photo.
	 */
	private class SendCommentPhotoToServer extends AsyncTask<Uri, Void, String>{
		private Comments newComment;
		
		@Override
		protected void onCancelled() {
			sendFinished();
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {	
			arraySendingComments.add(1);
			
			if(progressBar==null)
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);

			newComment = new Comments();
			newComment.setCommenter_id(userMeID);
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			
			// The local URI lets the adapter show the photo from storage before the server has
			// returned a picture reference.
			newComment.setUriInSD(selectedImage.toString());
			newComment.setContent("");
			newComment.setTimestamp(System.currentTimeMillis()/1000);
			
			arrayComments.add(newComment);
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			
			scrollMyListViewToBottom();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Uri... picture) {
			String response = null;
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("sender_id", userMeID);
				data.put("message", "");
				// The URI string itself is what goes into the form map.
				data.put("picture", picture[0].toString());
				
				response = Connection.postMultiPart("https://chat-api.example/server/api/chat/"+chat.getChatID()+"/message", data, "POST", getApplicationContext());
				FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(progressBar!=null)
				progressBar.setVisibility(View.INVISIBLE);
			
			sendFinished();
			
			// On success, the response string is stored as the message's picture. The message is
			// changed only if it is still found in the list.
			if(result!=null){
				
				int pos = arrayComments.indexOf(newComment);
				if(pos!=-1){
					arrayComments.get(pos).setPicture(result);
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds a new row for every position and ignores convertView. The view fields below are
	 * reassigned on each call, so they are only meaningful inside getView.
	 */
	private class CommentsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		
		private LinearLayout linearComment;
		private TextView textComment;
		private TextView commentTime;
		private ImageView imageCommenter;
		private LinearLayout linearCommentPhoto;
		private ImageButton buttonPhoto;
		private LinearLayout linearShareComment;
				
		private ImageLoader imageLoader;
		
		
		public CommentsAdapter(){
			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoader = new ImageLoader(getApplicationContext());
		}
		
		@Override
		public int getCount() {
			return (arrayComments!=null) ? arrayComments.size() : 0;
		}
		
		@Override
		public String getItem(int position) {
			// Only getView and getCount are used by this screen, so items and IDs carry no data.
			return null;
		}
		
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			boolean itsMe = false;
			// Own messages are detected by commenter ID. A null ID is drawn as the other
			// participant's.
			if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position)!=null && arrayComments.get(position).getCommenter_id()!=null){
				if(arrayComments.get(position).getCommenter_id().equals(userMeID))
					itsMe = true;
			}
			
			View view = mLayoutInflater.inflate(R.layout.feed_comments_item, parent, false) ;
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			
			// The row layout holds both bubble variants; the one that does not apply is hidden.
			if(itsMe){
				linearComment = (LinearLayout) view.findViewById(R.id.linearCommentFriend);
				linearComment.setVisibility(View.GONE);
				
				textComment = (TextView) view.findViewById(R.id.textViewTabActivityCommentTextMe);
				textComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				commentTime = (TextView) view.findViewById(R.id.textViewTabActivityCommentTimeMe);
				commentTime.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				imageCommenter = (ImageView) view.findViewById(R.id.imageViewTabActivityCommentMe);
				linearCommentPhoto = (LinearLayout) view.findViewById(R.id.linearLayoutPhotoCommentMe);
				buttonPhoto = (ImageButton) view.findViewById(R.id.imageViewInCommentPhotoMe);
				linearShareComment = (LinearLayout) view.findViewById(R.id.linearShareCommentMe);
			}else{
				linearComment = (LinearLayout) view.findViewById(R.id.linearCommentMe);
				linearComment.setVisibility(View.GONE);
				
				textComment = (TextView) view.findViewById(R.id.textViewTabActivityCommentText);
				textComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				commentTime = (TextView) view.findViewById(R.id.textViewTabActivityCommentTime);
				commentTime.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				imageCommenter = (ImageView) view.findViewById(R.id.imageViewTabActivityComment);
				linearCommentPhoto = (LinearLayout) view.findViewById(R.id.linearLayoutPhotoComment);
				buttonPhoto = (ImageButton) view.findViewById(R.id.imageViewInCommentPhoto);
				linearShareComment = (LinearLayout) view.findViewById(R.id.linearShareComment);
			}
			
			//Elementos
			if(arrayComments != null && position >= 0 && position < arrayComments.size() && arrayComments.get(position)!=null){
				//Se carga la imagen del commenter, solo si no soy yo
				if(!itsMe){
					// The avatar is loaded only for the other participant; the own bubble's avatar
					// view keeps whatever the layout gives it.
					imageLoader.DisplayImage(arrayComments.get(position).getCommenter_picture(), (ChatConversationActivity)ChatConversationActivity.this, imageCommenter);
				}
				textComment.setVisibility(View.VISIBLE);
				linearShareComment.setVisibility(View.GONE);
				
				//Time
				long timestamp = arrayComments.get(position).getTimestamp();
				boolean isFacebookActivity = false;
				String relativeTime = RelativeTime.getRelativeTime(timestamp, false, isFacebookActivity);
				// Shown by default and hidden again below for text messages.
				buttonPhoto.setVisibility(View.VISIBLE);
				commentTime.setText(relativeTime);
				
				//Content
				//Si no hay texto, el contenido va a ser una foto, por lo tanto habra que mostrar la imagen
				String comment = arrayComments.get(position).getContent();
				linearCommentPhoto.setVisibility(View.GONE);
				// Non-empty content means a text message. Otherwise the row is a photo, taken from
				// the server picture or from the local copy.
				if(comment!=null && !comment.equals("")){
					buttonPhoto.setVisibility(View.GONE);
					textComment.setText(comment);
				}else{
					final String picture = arrayComments.get(position).getPicture();
					final String pictureInSD = arrayComments.get(position).getUriInSD();
					textComment.setVisibility(View.GONE);
						
					if((picture!=null && !picture.equals("")) || (pictureInSD!=null && !pictureInSD.equals(""))){
						imageLoader = new ImageLoader(getApplicationContext());
						linearCommentPhoto.setVisibility(View.VISIBLE);
						
						//Uri
						if(pictureInSD!=null){
							FileCache file = new FileCache((ChatConversationActivity)ChatConversationActivity.this);
							File pict = null;
							
							if(pictureInSD.startsWith("file") || pictureInSD.startsWith("content://media") || pictureInSD.contains("sdcard")){
								Uri uri = Uri.parse(pictureInSD);
								pict = new File(getPath(uri));
							}else
								pict = file.getFile(pictureInSD);
							
							Bitmap bmp = decodeFile(pict);

							if(bmp!=null)
								buttonPhoto.setImageBitmap(bmp);
							else if(picture!=null)
								imageLoader.DisplayImage(picture, (ChatConversationActivity)ChatConversationActivity.this, buttonPhoto, true, false);
						}else if(picture!=null){
							// Tries the loader's stored file first and loads asynchronously only
							// when it is absent.
							Bitmap bmp = imageLoader.getFileBimap(picture, false, true);
							if(bmp!=null)
								buttonPhoto.setImageBitmap(bmp);
							else
								imageLoader.DisplayImage(picture, (ChatConversationActivity)ChatConversationActivity.this, buttonPhoto, true, false);
						}

						
						buttonPhoto.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								Uri uri = null;
								if(pictureInSD!=null)
									uri = getUriOfFile(pictureInSD);
								else if(picture!=null)
									uri = getUriOfFile(picture);
								
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(uri, "image/*");
								startActivity(intent);
							}
						});
					}
				}
				
				
				// Opens the commenter's profile. A RESULT_OK from it triggers a full refresh in
				// onActivityResult.
				imageCommenter.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), NewFriendsActivity.class);
						
						String userID = arrayComments.get(position).getCommenter_id();
						if(userID.equals(userMeID))
							intent.putExtra("me", true);
						else
							intent.putExtra("me", false);
						
						Bundle bundle = new Bundle();
						// The Person is wrapped in a Bundle under "friend", inside an extra also
						// named "friend".
						bundle.putSerializable("friend", arrayComments.get(position).getCommenter());
						intent.putExtra("friend", bundle);
						startActivityForResult(intent, FRIENDS_PROFILE);
					}
				});
				
			}
			
			return view;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		switch(requestCode) { 
		case 30:
			if(resultCode == RESULT_OK){  
				if(imageReturnedIntent!=null && imageReturnedIntent.getExtras()!=null && imageReturnedIntent.getExtras().getString("imageString")!=null){
					Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("imageString"));

					FileCache fileCache = new FileCache(this);
					// selectedImage is set before execute, because the task's onPreExecute reads
					// it to build the list entry.
					selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString()));
					
					if(selectedImage!=null){
						sendCommentPhoto = new SendCommentPhotoToServer();
						sendCommentPhoto.execute(selectedImage);
					}
					
				}else if(imageReturnedIntent!=null && imageReturnedIntent.getExtras()!=null && imageReturnedIntent.getExtras().getString("uriCamera")!=null){
					Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("uriCamera"));
					FileCache fileCache = new FileCache((ChatConversationActivity)ChatConversationActivity.this);
					selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString()));
					
					if(selectedImage!=null){
						sendCommentPhoto = new SendCommentPhotoToServer();
						sendCommentPhoto.execute(selectedImage);
					}
				}else{
					try {
						// Fallback when no extra names the image. Any failure here is logged and
						// nothing is sent.
						File photo = new File(CreateActivity.getLastImage(getApplicationContext()));
						Uri image = Uri.fromFile(photo);
						selectedImage = image;
						
						FileCache fileCache = new FileCache(this);
						selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString()));
						
						if(selectedImage!=null){
							sendCommentPhoto = new SendCommentPhotoToServer();
							sendCommentPhoto.execute(selectedImage);
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			break;
		// A profile change can alter names and pictures, so the whole conversation is fetched
		// again and rebuilt.
		case FRIENDS_PROFILE:
			if(resultCode == RESULT_OK){
				needsToUpdate = true;
				updateFromProfile = true;
				updateComments(0);
			}
			break;
		}
	}
	
	@Override
    public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("position", positionInArray);
		if(chat!=null){
			chat.setNew(false);
			chat.setArrayMessages(arrayComments);
			intent.putExtra("chat", chat);
		}
		
		if(fromProfile)
			intent.putExtra("refresh", true);
		
		if(getParent()!=null)
			getParent().setResult(RESULT_OK, intent);
		else
			setResult(RESULT_OK, intent);
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		isInChat = false;
		if(sendMessage!=null)
			sendMessage.cancel(false);
		if(sendCommentPhoto!=null)
			sendCommentPhoto.cancel(false);
		if(updateCommentsAsync!=null)
			updateCommentsAsync.cancel(true);
		
		 super.onPause();
	}
	
	@Override
	protected void onResume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = prefs.getString("userID", "");
		
		if(chat!=null)
			CHAT_ACTUAL_ID = chat.getChatID();
		
		// Restores the current user from its serialized form in preferences, or uses an empty
		// Person, so that sends can read a name and picture.
		if(Login.mUserMe==null){
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if(!serializedMUserMe.equals(""))
				Login.mUserMe = (Person) SerializeObjects.stringToObject(serializedMUserMe);
			else
				Login.mUserMe = new Person();
		}	
		
		isInChat = true;
		needsToUpdate = true;
		updateComments(0);
		// Reset only after the fetch has started; the fetch result is applied later, when this
		// flag is already false.
		updateFromProfile = false;
		
		super.onResume();
	}
	
	@Override
    public void onStart() {
        super.onStart();

		//Flurry Analytics
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Uses the user ID read in onCreate or the last onResume.
		FlurryAgent.setUserId(userMeID);
        //EasyTracker. Google Analytics
        EasyTracker.getInstance().activityStart(this);
    }

	@Override
	public void onStop() {
		super.onStop();
		
		//Flurry Analytics
		FlurryAgent.onEndSession(this);
    	//EasyTracker. Google Analytics
        EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
    protected void onDestroy() {   
		try {
			// Unregistering twice or without registration throws, so the exception is only logged.
			unregisterReceiver(mUpdateUIReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Sends on the editor's send action and on IME_NULL, which hardware Enter produces. Returning
	 * true consumes the event so the field adds no new line.
	 */
	private class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    	{
    		boolean handled = false;
    		
    		if(actionId == EditorInfo.IME_NULL) {
				sendMessage();
        		handled = true;
    		}
    		else if (actionId == EditorInfo.IME_ACTION_SEND){
    			sendMessage();
        		handled = true;
    		}
    		
    		return handled;
    	}
    }
	
	/**
	 * Any UPDATE_UI broadcast triggers a refresh. Its optional "timestamp" extra limits the fetch
	 * to newer messages; a missing extra gives 0, a full fetch.
	 */
	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	needsToUpdate = true;
			long timestamp = 0;
			if(intent!=null && intent.getExtras()!=null)
				timestamp = intent.getLongExtra("timestamp", 0);
			
        	updateComments(timestamp);       	
        }
    };
}
