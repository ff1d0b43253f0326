/*
 * Shows one chat conversation as a scrolling list of message bubbles and sends new text and photo
 * messages to the server. onCreate reads the chat ID and flags from the intent, clears the chat's
 * new-message mark in the local ChatBBDD database, builds arrayComments from the stored messages
 * and binds CommentsAdapter to the list. When the screen is opened from a notification,
 * UpdateCommentsAsync also fetches the latest messages, writes them into the database and reloads
 * the list from there. Text messages are shown and stored at once, while photo messages are added
 * only after the upload returns a response. Static fields isInChat, needsToUpdate and
 * CHAT_ACTUAL_ID expose this screen's state to other classes, and onBackPressed returns the
 * updated chat to the caller.
 */
package com.bridenia.mitmi.chat;

import android.app.ListActivity;
import android.content.Intent;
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
import android.view.View.OnClickListener;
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
import android.widget.TextView.OnEditorActionListener;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.FENBETRA.Mensaje;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationActivityVity extends ListActivity {
	/**
	 * Logged-in user's ID from the default shared preferences key "userID". It is compared with
	 * each commenter ID to choose the own or friend bubble layout, and it is read again in
	 * onResume.
	 */
	private String userMeID = "";
	/**
	 * The caller's list position from the "position" extra, or -1 if that extra is absent. It
	 * stays 0 when the intent has no extras at all, and onBackPressed returns it unchanged.
	 */
	private int positionInArray;
	private boolean fromProfile;
	/**
	 * Backing list for the adapter. getCommentsFromDataBase replaces it as a whole, and the send
	 * paths append to it, so the adapter must be notified after either change.
	 */
	protected ArrayList<Comments> arrayComments;
	private CommentsAdapter adapter;
	private ListView listView;
	private Button buttonSend;
	private EditText textToSend;
	private boolean fromNotification;
	/**
	 * Static flag that is true from onCreate and onResume until onPause.
	 */
	public static boolean isInChat;
	private boolean updateFromProfile;
	private UpdateCommentsAsync updateCommentsAsync;
	private ProgressBar progressBar;
	private TextView textFeedName;
	/**
	 * Used only as a counter of sends in flight. Each send task adds one entry in onPreExecute and
	 * removes one when it finishes, and the stored values are never read.
	 */
	private ArrayList<Integer> arraySendingComments;
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.chat.ChatConversationActivity.UPDATE_UI";
	/**
	 * Static flag set by onResume and by an OK result from the friend profile screen, and cleared
	 * when UpdateCommentsAsync finishes.
	 */
	public static boolean needsToUpdate;
	private Person person;
	private ImageButton buttonSendPhoto;
	private Uri selectedImage;
	private EventsData ev;
	private ChatBBDD chatBD;
	/**
	 * Chat ID from the "chatID" extra, used as the key for every database read and write in this
	 * screen. It stays null when the intent carries no extras.
	 */
	private String chatIDNotification;
	private Chats chat;
	private SendMessageToServer sendMessage;
	private SendCommentPhotoToServer sendCommentPhoto;
	/**
	 * Request code for the friend profile screen; case 90 in onActivityResult handles its result.
	 */
	private final int FRIENDS_PROFILE = 90;
	public static String CHAT_ACTUAL_ID; //id del chat actual
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_comments);

		isInChat = true;
		updateFromProfile = false;
		arraySendingComments = new ArrayList<Integer>();
		needsToUpdate = false;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The default is "" when no user ID has been saved yet.
		userMeID = sharedPrefs.getString("userID", "");
		
		// Extras are read only when they exist; otherwise fromProfile and fromNotification stay
		// false and chatIDNotification stays null.
		if(getIntent() != null && getIntent().getExtras() != null){
			Intent intent = getIntent();
			fromProfile = intent.getBooleanExtra("fromProfile", false);
			positionInArray = intent.getIntExtra("position", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			chatIDNotification = intent.getStringExtra("chatID");
		}
		
		chatBD = new ChatBBDD(getApplicationContext());
		
		// Clears the chat's new-message tag before the messages are loaded, so the chat no longer
		// counts as unread.
		chatBD.borrarEtiquetaNuevos(chatIDNotification);
		
		// Fills arrayComments before the adapter is created, so the first layout already shows the
		// stored messages.
		getCommentsFromDataBase();
		
		// Reads the chat partner's record from the database; its name becomes the header title.
		person = chatBD.getUsuario(chatIDNotification);
		
		textFeedName = (TextView)findViewById(R.id.textViewFeedCommentsName);
		textFeedName.setText(person.getName());
	
		buttonSendPhoto = (ImageButton)findViewById(R.id.buttonTabActivityCommentsPhoto);
		buttonSendPhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChoosePicture.class);
			 	// Request code 30 is handled by the choose-image branch of onActivityResult.
			 	startActivityForResult(intent, 30); //abrir actividad para escoger imagenes
				
			}
		});
		
		buttonSend = (Button)findViewById(R.id.buttonTabActivityCommentsSend);
		buttonSend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				sendMessage();	
			}			
		});
		
		textToSend = (EditText)findViewById(R.id.buttonTabACtivityCommentsTextSend);
		// Sends the message on the keyboard's Enter or Send action, just like the send button.
		textToSend.setOnEditorActionListener(new DoneOnEditorActionListener());
		
		listView = (ListView)findViewById(android.R.id.list);
		listView.setVerticalFadingEdgeEnabled(false);

		//Aqui se le pone el adaptador al listview
		synchronized (this) {
			this.adapter =new CommentsAdapter();
			listView.setAdapter(adapter);
			listView.setDivider(null);
			// The scroll is posted to the list, so it runs after the adapter's rows are laid out.
			scrollMyListViewToBottom();		
		}
		
		if(this.fromNotification){ //si viene de la notificacion actualiza
			this.updateCommentsAsync = new UpdateCommentsAsync();
			// Passes the current time in milliseconds. Because it is nonzero, doInBackground
			// appends it as the "ts" query parameter.
			this.updateCommentsAsync.execute(System.currentTimeMillis());
		}
		
		ev = new EventsData(getApplicationContext());
        // Removes the chat's pending entry from the events table for this chat ID.
        ev.removeFromId(EventsData.nombreTabla_Chat, chatIDNotification);
	}

	/**
	 * Rebuilds chat from the database and points arrayComments at chat's message list, so both
	 * share one list. The adapter is not notified here; callers do that themselves.
	 */
	private void getCommentsFromDataBase() {

		chat = rellenoListaChats();

		chat.setChatID(chatIDNotification);
		
		arrayComments = chat.getArrayMessages();
	}
	
    /**
     * Converts each stored Mensaje into a Comments object, keeping the order the database returns.
     * The stored date string is parsed with Long.valueOf, so a non-numeric value throws
     * NumberFormatException.
     */
    private Chats rellenoListaChats(){
     	List<Mensaje> mensajes;
     	mensajes = chatBD.getMensajes(chatIDNotification);
     	Chats devolver = new Chats();
      	Iterator<Mensaje> it = mensajes.listIterator();
      	List<Comments> c = new ArrayList<Comments>();

    	while(it.hasNext()){
    		Mensaje m = it.next();
      		Comments caux = new Comments();
      		caux.setCommenter_id(m.getIdAutor());
      		caux.setCommenter_name(m.getName_sender());
      		caux.setCommenter_picture(m.getPicture_sender());
      		caux.setContent(m.getTexto());
      		caux.setPicture(m.getFoto());
      		caux.setTimestamp(Long.valueOf(m.getFecha()));
      		caux.setId(m.getIdMitmi());
    		c.add(caux);
    	}
    	   	
    	// The cast holds because c is created as an ArrayList.
    	devolver.setArrayMessages((ArrayList<Comments>) c);
		return devolver;
	
	}
    
	/**
	 * Does nothing for empty text. Otherwise the message is added to the list and the database
	 * before the server answers, so it stays visible and stored even if the upload fails.
	 * Timestamps are in seconds (milliseconds / 1000), matching the photo path.
	 */
	private void sendMessage(){		
		String text = textToSend.getText().toString();
		if(text != null && !text.equals("")){
			Comments newComment = new Comments();
			newComment.setCommenter_id(userMeID);
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			newComment.setContent(text);
			newComment.setPicture("");
			newComment.setTimestamp(System.currentTimeMillis() / 1000);
			arrayComments.add(newComment);
			if(this.adapter != null)
				adapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
			// Clears the box only after its text has been copied into the comment and into the
			// task argument.
			textToSend.setText("");
			sendMessage = new SendMessageToServer();
			sendMessage.execute(text);
			// Messages written here use the last argument 0, while messages fetched from the
			// server in getNewComments use 1.
			chatBD.insertarMensaje(chatIDNotification, newComment.getContent(), newComment.getCommenter_id(), newComment.getPicture(), String.valueOf(newComment.getTimestamp()), newComment.getCommenter_name(), newComment.getCommenter_picture(), 0);
		}
	}
	
	/**
	 * Selects the position equal to the item count, one past the last row, to bring the end of the
	 * list into view. It is posted so it runs after pending layout, and any exception is printed
	 * and ignored.
	 */
	private void scrollMyListViewToBottom() {
	    listView.post(new Runnable() {
	        @Override
	        public void run() {
	        try{
	        	listView.setSelection(adapter.getCount());
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        }
	    });
	}
	
	private Uri getUriOfFile(String picture){
	    File pict;
	    FileCache file = new FileCache(this);
	    if(picture.startsWith("file") || picture.startsWith("content://media") || picture.contains("sdcard")){
	    	Uri uri = Uri.parse(picture);
        	pict = new File(getPath(uri));
	    }else
	    	pict = file.getFile(picture);
		
    	Uri uri;
    	if(pict != null){
			String pictSD = pict.getAbsolutePath();		
			if(pictSD.contains("/mnt/"))
				pictSD = pictSD.replace("/mnt", "");
			if(pictSD.contains("file:/"))
				pictSD = pictSD.replace("file:/", "");  
			
			uri = Uri.parse("file://" + pictSD);  
			
    	}else
    		uri = null;
    	
    	return uri;
	}
	
	/**
	 * Decodes in two passes. The first reads only the image bounds; then the sample size doubles
	 * while both halved sides stay at least 360. For 1600x1200 the first halving gives 800x600
	 * with scale 2, and the next would give a height of 300, which is below 360, so the loop stops
	 * and the image is decoded at about 800x600. Any exception or OutOfMemoryError yields null.
	 */
	private Bitmap decodeFile(File f){
		Bitmap bf = null;
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        o.inInputShareable = true;
	        o.inPurgeable = true;
	        BitmapFactory.decodeStream(new FileInputStream(f), null, o);

	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE=360;
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true){
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        o2.inPurgeable = true;
	        o2.inInputShareable = true;
	        bf = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
	        
	    } catch (OutOfMemoryError e) {e.printStackTrace();}
	    catch (Exception e) {e.printStackTrace();}
	    
	    return bf;
	}
	
	/**
	 * Looks up the MediaStore DATA column for the URI. When the query gives no cursor or the
	 * column is null, it falls back to the URI's own path.
	 */
	public String getPath(Uri uri) {
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = managedQuery(uri, projection, null, null, null);
    	String filePath;
        if(cursor != null){
        	int column_index = cursor
        	    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	cursor.moveToFirst();
        	filePath = cursor.getString(column_index);	
        }else
        	filePath = null;
        
        if (filePath == null)
    	    return uri.getPath();

    	return filePath;
	    }
	
	/**
	 * Case 90 marks the screen for an update after an OK result from the profile screen. Case 30
	 * takes the picked image from the "imageString" extra, else from "uriCamera", else from
	 * CreateActivity's last image. Each branch copies the image with FileCache.saveImageToSD and
	 * uploads the copy's URI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    switch(requestCode) { 
	    case 90:
	    	if(resultCode == RESULT_OK){
	    		needsToUpdate = true;
	    		updateFromProfile = true;
	    	}
	    	break;
	    case 30: //escoger imagen
	        if(resultCode == RESULT_OK){ 
        		if(imageReturnedIntent != null && imageReturnedIntent.getExtras() != null && imageReturnedIntent.getExtras().getString("imageString") != null){
        			Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("imageString"));
        			FileCache fileCache = new FileCache(this);
        			selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString())); 	
        			if(selectedImage != null){
        				this.sendCommentPhoto = new SendCommentPhotoToServer();
        				this.sendCommentPhoto.execute(selectedImage);
        			}
        			
        		}else if(imageReturnedIntent != null && imageReturnedIntent.getExtras() != null &&  imageReturnedIntent.getExtras().getString("uriCamera") != null){
        			Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("uriCamera"));
        			FileCache fileCache = new FileCache(this);
        			selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString())); 	
        			if(selectedImage != null){
        				this.sendCommentPhoto = new SendCommentPhotoToServer();
        				this.sendCommentPhoto.execute(selectedImage);
        			}
        		}else{	
        			try {
						File photo;
						// Any exception in this fallback branch is printed, and no photo is sent.
						photo = new File(CreateActivity.getLastImage(getApplicationContext()));
						Uri image = Uri.fromFile(photo);
			    		selectedImage = image;
			    		FileCache fileCache = new FileCache(this);
						selectedImage = Uri.parse(fileCache.saveImageToSD(getUriOfFile(image.toString()).toString())); 
						if(selectedImage != null){
							this.sendCommentPhoto = new SendCommentPhotoToServer();
							this.sendCommentPhoto.execute(selectedImage);
						}
						
					} catch (Exception e) {e.printStackTrace();}
        		}
		    }
	    }
	}
	
	/**
	 * Unlike text messages, a photo bubble is added only after the upload returns a non-null
	 * response. The comment is built in onPreExecute on the UI thread, and its uriInSD is set from
	 * selectedImage, so the bubble can show the local copy.
	 */
	private class SendCommentPhotoToServer extends AsyncTask<Uri, Void, String> {
		private Comments newComment;
    	@Override
        protected void onPreExecute() {
			// Adds one entry to the in-flight counter; onPostExecute removes it only when a
			// response came back.
			arraySendingComments.add(1);
			if(progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			newComment = new Comments();			
			newComment.setCommenter_id(userMeID);
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			newComment.setUriInSD(selectedImage.toString());
			newComment.setContent("");
			newComment.setTimestamp(System.currentTimeMillis() / 1000);
            super.onPreExecute();
		}

    	@Override
        protected String doInBackground(Uri... picture) {
   
    		String response = null;
    		try {
    			HashMap<String, String> data = new HashMap<String, String>();
    			data.put("sender_id", userMeID);
    			data.put("message", "");
    			// Sends an empty message together with the local image URI string under "picture".
    			data.put("picture", picture[0].toString());
    			response = Connection.postMultiPart("https://api.chatapp.example/AppServer/api/chat/" + chat.getChatID() + "/message", data, "POST",getApplicationContext());
    			FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
    			
    			// Stores the server's response body as the comment's picture, so the database row
    			// holds whatever the server returned.
    			newComment.setPicture(response);
    			chatBD.insertarMensaje(chatIDNotification, newComment.getContent(), newComment.getCommenter_id(), newComment.getPicture(), String.valueOf(newComment.getTimestamp()), newComment.getCommenter_name(), newComment.getCommenter_picture(), 0);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the task returns null, and onPostExecute then adds no bubble.
				response = null;
			}
    		return response; 
        }
    	
        @Override
        protected void onPostExecute(String result) {
        	if(progressBar != null)
    			progressBar.setVisibility(View.INVISIBLE);
        	if(result != null && arraySendingComments.size() > 0)
        		arraySendingComments.remove(0);
        	if(result != null){
    			arrayComments.add(newComment);
    			if(adapter != null)
    				adapter.notifyDataSetChanged();
    			scrollMyListViewToBottom();
        	}
            super.onPostExecute(result);
        }
    }
    
    //ASYNCTASK PARA ENVIAR EL COMENTARIO AL SERVER
    private class SendMessageToServer extends AsyncTask<String, Void, String> {
    	
    	/**
    	 * The text is already in the list and the database by this point, because sendMessage put
    	 * it there; this only shows the progress bar and refreshes the list.
    	 */
    	@Override
        protected void onPreExecute() {
			arraySendingComments.add(1);
			
			if(progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if(adapter != null)
				adapter.notifyDataSetChanged();
            super.onPreExecute();
		}

    	@Override
        protected String doInBackground(String... text) {
   
    		String response = null;
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("sender_id", userMeID);
			data.put("message", text[0]);
			try {
				// The response is not parsed. onPostExecute only uses the task's completion to
				// hide the progress bar and decrement the counter.
				response = Connection.postMultiPart("https://api.chatapp.example/AppServer/api/chat/" + chat.getChatID() + "/message", data, "POST",getApplicationContext());
				FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
    		return response; 
        }
    	
        @Override
        protected void onPostExecute(String result) {
        	if(progressBar != null)
    			progressBar.setVisibility(View.INVISIBLE);
        	// Removes one counter entry whatever the result, unlike the photo task.
        	if(arraySendingComments.size() > 0)
        		arraySendingComments.remove(0);
            super.onPostExecute(result);
        }
    }
	
	
    //ASYNCTASK PARA COGER LAS ULTIMAS ACTULIZACIONES DEL SERVER
    private class UpdateCommentsAsync extends AsyncTask<Long, Void, String> {
    	
    	@Override
        protected void onPreExecute() {
			if(progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
		}

    	/**
    	 * A timestamp of 0 leaves out the "ts" parameter and asks for the full history; any other
    	 * value is appended as "&ts=<value>". Exceptions are printed, and the task then returns
    	 * null.
    	 */
    	@Override
        protected String doInBackground(Long... timestamp) {
   
    		String response = null;
			try {
				String askForLastComments = "";
				if(timestamp[0]!=0)
					askForLastComments = "&ts=" + timestamp[0];
				response = Connection.getURLContent("https://api.chatapp.example/AppServer/api/chat/" + chat.getChatID() + "/messages?viewer_id="+ userMeID +askForLastComments, Prefs.get(getApplicationContext()));
			} catch (Exception e) {e.printStackTrace();}
    		return response; 
        }
    	
        @Override
        protected void onPostExecute(String result) {
        	// Cleared even when the request failed and there is nothing to parse.
        	needsToUpdate = false;
        	if(progressBar != null)
    			progressBar.setVisibility(View.INVISIBLE);
        	if(result != null)
				getNewComments(result);
			
        	// Creates the adapter if it is missing; otherwise notifies it, because getNewComments
        	// may have replaced arrayComments.
        	if(adapter == null){
				adapter = new CommentsAdapter();
				listView.setAdapter(adapter);
			}else
				adapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
            super.onPostExecute(result);
        }
    }

	/**
	 * Parses a JSON array of message objects, in which every field is optional. A "sender"
	 * object's id overrides "commenter_id". Each message is stored with the last argument 1, and
	 * then the whole list is reloaded from the database, so the displayed order is the database
	 * order. A JSONException partway through keeps the earlier inserts but skips the reload.
	 */
	private void getNewComments(String dataActivity) {
		try{
			JSONArray arrayJSONComments = new JSONArray(dataActivity);
			for(int i = 0; i<arrayJSONComments.length(); i++){
				JSONObject objectComments = arrayJSONComments.getJSONObject(i);
				Comments comments = new Comments();
				if (objectComments.has("message"))
					comments.setContent(objectComments.getString("message"));

				if (objectComments.has("commenter_id"))
					comments.setCommenter_id(objectComments.getString("commenter_id"));
				if (objectComments.has("timestamp"))
					comments.setTimestamp((long)objectComments.getDouble("timestamp"));
				if (objectComments.has("picture"))
					comments.setPicture(objectComments.getString("picture"));
				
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
			    			// Fills an empty header with the first other user's name, and only
			    			// when the screen was opened from a notification.
			    			if(fromNotification && textFeedName !=null && textFeedName.getText().toString().length() == 0 && person.getUserID()!= null && !person.getUserID().equals(userMeID))
			    				textFeedName.setText(person.getName());
					}if(objectSender.has("picture")){
						person.setPicture(objectSender.getString("picture"));
						comments.setCommenter_picture(objectSender.getString("picture"));
					}if(objectSender.has("pictureBig")){
						person.setPictureBig(objectSender.getString("pictureBig"));
						comments.setPictureBig(objectSender.getString("pictureBig"));
					}
					comments.setCommenter(person);
				}
				chatBD.insertarMensaje(chatIDNotification, comments.getContent(), comments.getCommenter_id(), comments.getPicture(), String.valueOf(comments.getTimestamp()), comments.getCommenter_name(), comments.getCommenter_picture(), 1);
			}
			getCommentsFromDataBase();
		}catch (JSONException e) {e.printStackTrace();}		
	}
	
	/**
	 * Inflates a new row on every call and ignores convertView. Each row layout holds both an own
	 * and a friend bubble, and the unused one is hidden. The view fields are overwritten on each
	 * call, so they only hold meaning during getView and the click listeners that call sets up.
	 */
	private class CommentsAdapter extends BaseAdapter{
		private LayoutInflater mLayoutInflater;
		private ImageView imageCommenter;
		private TextView textComment;
		private TextView commentTime;
		private ImageLoader imageLoader;
		private LinearLayout linearComment;
		private LinearLayout linearShareComment;
		private LinearLayout linearCommentPhoto;
		private ImageButton buttonPhoto;

		
		public CommentsAdapter(){
			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoader = new ImageLoader(getApplicationContext());
		}

		@Override
		public int getCount() {
			// Returns 0 while arrayComments is null, so the list can be bound before any messages
			// are loaded.
			return arrayComments != null ? arrayComments.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final boolean itsMe;
			// A missing comment or commenter ID is treated as another user's message.
			if(arrayComments != null && position < arrayComments.size() && arrayComments.get(position) != null && arrayComments.get(position).getCommenter_id() != null)
				itsMe = arrayComments.get(position).getCommenter_id().equals(userMeID);
			else
				itsMe = false;
			convertView = mLayoutInflater.inflate(R.layout.feed_comments_item,parent, false);
			convertView.setFocusable(true);
			convertView.setFocusableInTouchMode(true);

			if(itsMe){
				// For an own message the friend container is hidden and the "Me" views are used;
				// the else branch does the reverse.
				linearComment = (LinearLayout) convertView.findViewById(R.id.linearCommentFriend);
				linearComment.setVisibility(View.GONE);
				textComment = (TextView)convertView.findViewById(R.id.textViewTabActivityCommentTextMe);
				textComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				commentTime = (TextView) convertView.findViewById(R.id.textViewTabActivityCommentTimeMe);
				commentTime.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				imageCommenter = (ImageView)convertView.findViewById(R.id.imageViewTabActivityCommentMe);
				linearCommentPhoto = (LinearLayout)convertView.findViewById(R.id.linearLayoutPhotoCommentMe);
				buttonPhoto = (ImageButton)convertView.findViewById(R.id.imageViewInCommentPhotoMe);
				linearShareComment = (LinearLayout)convertView.findViewById(R.id.linearShareCommentMe);
			}else{
				linearComment = (LinearLayout) convertView.findViewById(R.id.linearCommentMe);
				linearComment.setVisibility(View.GONE);
				textComment = (TextView)convertView.findViewById(R.id.textViewTabActivityCommentText);
				textComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				commentTime = (TextView) convertView.findViewById(R.id.textViewTabActivityCommentTime);
				commentTime.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				imageCommenter = (ImageView)convertView.findViewById(R.id.imageViewTabActivityComment);
				linearCommentPhoto = (LinearLayout)convertView.findViewById(R.id.linearLayoutPhotoComment);
				buttonPhoto = (ImageButton)convertView.findViewById(R.id.imageViewInCommentPhoto);
				linearShareComment = (LinearLayout)convertView.findViewById(R.id.linearShareComment);
			}
			
			if(arrayComments != null && position >= 0 && position < arrayComments.size()){
				if(arrayComments.get(position) != null){
					// Only other users' avatars are loaded; the own bubble keeps the layout's
					// default image.
					if(!itsMe)
						imageLoader.DisplayImage(arrayComments.get(position).getCommenter_picture(), ChatConversationActivityVity.this, imageCommenter);
					
					textComment.setVisibility(View.VISIBLE);				
					linearShareComment.setVisibility(View.GONE);

					String date = RelativeTime.getRelativeTime(arrayComments.get(position).getTimestamp(), false, false);
					buttonPhoto.setVisibility(View.VISIBLE);

					commentTime.setText(date);
					
					String comment = arrayComments.get(position).getContent();
					
					final String picture, pictureInSD;	
					linearCommentPhoto.setVisibility(View.GONE);
					// A photo is shown only when the content is null or empty, so a text message
					// never shows a picture.
					if(comment == null || comment.equals("")){
						picture = arrayComments.get(position).getPicture();
						pictureInSD = arrayComments.get(position).getUriInSD();
						
						textComment.setVisibility(View.GONE);
						// The photo area is shown when there is either a remote picture name or a
						// local copy.
						if((picture != null && !picture.equals("")) || (pictureInSD != null && !pictureInSD.equals(""))){	 //si hay foto
							imageLoader = new ImageLoader(getApplicationContext());		
							linearCommentPhoto.setVisibility(View.VISIBLE);
							
							// A local copy is preferred and decoded at reduced size by decodeFile.
							// If decoding gives null, the remote picture is loaded instead, when
							// there is one.
							if(pictureInSD != null){
								FileCache file = new FileCache(ChatConversationActivityVity.this);
								File pict;
								if(pictureInSD.startsWith("file") || pictureInSD.startsWith("content://media") || pictureInSD.contains("sdcard")){
									Uri uri = Uri.parse(pictureInSD);
					            	pict = new File(getPath(uri));
								}else{
									pict = file.getFile(pictureInSD);
								}
		
								Bitmap bmp = decodeFile(pict);
								if(bmp != null)
									buttonPhoto.setImageBitmap(bmp);
								else if(picture != null)
									imageLoader.DisplayImage(picture, ChatConversationActivityVity.this, buttonPhoto, true,false);
								

							}else if(picture != null){
								// For a remote picture, the cached bitmap is used when present;
								// otherwise ImageLoader loads it into the button.
								Bitmap bmp = imageLoader.getFileBimap(picture, false,true);
								if(bmp != null)
									buttonPhoto.setImageBitmap(bmp);
								else
									imageLoader.DisplayImage(picture, ChatConversationActivityVity.this, buttonPhoto, true,false);
							}
				
							
							buttonPhoto.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									// Opens the image in an external viewer, preferring the local
									// copy over the remote name. The URI is null if getUriOfFile
									// finds no file.
									Uri uri = null;
									if(pictureInSD != null)
										uri = getUriOfFile(pictureInSD);
									else if(picture != null)
										uri = getUriOfFile(picture);
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(uri, "image/*");
									startActivity(intent);
								}							
							});
						}
					}
					// Opens the commenter's profile with request code 90. The "me" extra is true
					// when the commenter ID equals the logged-in user's ID.
					imageCommenter.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v){
							Intent intent = new Intent(getApplicationContext(), NewFriendsActivity.class);
							String userID = arrayComments.get(position).getCommenter_id();
							if(userID.equals(userMeID))
								intent.putExtra("me", true);
							else
								intent.putExtra("me", false);
							Bundle bundle = new Bundle();
							bundle.putSerializable("friend", arrayComments.get(position).getCommenter());
							intent.putExtra("friend", bundle);
							startActivityForResult(intent, FRIENDS_PROFILE);
						}
					});
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Returns the list position, the chat marked as not new with its current messages, and
	 * "refresh" when the screen was opened from a profile. The result goes to the parent activity
	 * when there is one, and otherwise to this activity.
	 */
	@Override
	public void onBackPressed(){
		Intent intent = new Intent();
		intent.putExtra("position", positionInArray);
		if(chat != null){
			chat.setNew(false);
			chat.setArrayMessages(arrayComments);
			intent.putExtra("chat",chat);
		}
		if(fromProfile)
			intent.putExtra("refresh", true);
		if(getParent() != null)
			getParent().setResult(RESULT_OK, intent);
		else
			setResult(RESULT_OK, intent);
		
		ChatConversationActivityVity.this.finish();
		super.onBackPressed();
	}
	
	private class DoneOnEditorActionListener implements OnEditorActionListener {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        boolean handled = false;
	        // IME_NULL is the action reported for the Enter key; IME_ACTION_SEND is the keyboard's
	        // Send button. Any other action returns false and is left to default handling.
	        if (actionId == EditorInfo.IME_NULL) {
	        	sendMessage();
	            handled = true;
	        }else if(actionId == EditorInfo.IME_ACTION_SEND){
	        	sendMessage();
	            handled = true;
	        }
	        return handled;
	    }
	}
	
	/**
	 * cancel(false) does not interrupt a request that is already running. Following AsyncTask
	 * rules, a cancelled task then gets onCancelled instead of onPostExecute, so its list and
	 * counter updates are skipped.
	 */
	@Override
	protected void onPause(){
		isInChat = false;
		if(sendMessage != null)
			sendMessage.cancel(false);
		if(sendCommentPhoto != null)
			sendCommentPhoto.cancel(false);
        super.onPause();
	}
	
	/**
	 * Reloads the user ID and publishes the current chat ID. If Login.mUserMe is null, it is
	 * restored from its serialized form in preferences, or else replaced by an empty Person, so
	 * the send paths can read a name and picture. Both update flags are then set.
	 */
	@Override
	protected void onResume(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = prefs.getString("userID", "");
		if(chat != null)
			CHAT_ACTUAL_ID = chat.getChatID();
		
		if(Login.mUserMe == null){
    		String profileString = prefs.getString("Login.mUserMe", "");
   		 	if(!profileString.equals("")){
   			Login.mUserMe = (Person) SerializeObjects.stringToObject(profileString);
   		 	}else
   			 Login.mUserMe = new Person();
		}
		isInChat = true;
		needsToUpdate = true;
		updateFromProfile = true;
		super.onResume();
	}
	
	/**
	 * Starts the analytics sessions; onStop ends them, so the two calls stay paired.
	 */
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
