/*
 * Runs the comment screen for one plan: a list whose first row shows the plan's message, date,
 * place, picture and number of people going, and whose other rows show comments, newest first.
 * Comments are loaded from the local store through planesBD, refreshed from the server by
 * updateCommentsAsync, and merged into arrayComments, which the adapter reads on every draw. New
 * text and photo comments go into arrayComments at once, are posted by AsyncTasks, and are counted
 * in arraySendingComments so that no refresh starts while a send is pending. Activity results
 * drive edits to the plan's date, place and description, invitations, and sharing a photo comment
 * to Facebook or Twitter, each through its own AsyncTask.
 */
package com.bridenia.mitmi.feed;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.FENBETRA.EventsData;
import com.FENBETRA.PlanesBBDD;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.ChooseCalendar;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.activities.ChangePlanDescription;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.activities.TabActivityWho;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Feed;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ListActivity whose list is bound in onCreate to CommentsAdapter. The inner AsyncTasks read and
 * write the activity's fields, such as feed, arrayComments and progressBar, and they do so from
 * their UI-thread callbacks.
 */
public class FeedComments extends ListActivity
{
	/**
	 * Set when sharing to Twitter first had to open ConnectTwitter. If a token has been saved by
	 * then, onResume starts the share and clears the flag.
	 */
	private boolean twitterPressed;
	private Feed feed;
	/**
	 * Set to true in onActivityResult before authorizeCallback. LoginDialogListener.onComplete
	 * checks it and skips its own save and share while it is true.
	 */
	private boolean registerFacebook;
	/**
	 * Tells onCreateContextMenu which menu to build: true after a click on the header's place
	 * button, false after a click on its date button.
	 */
	private boolean menuForPlace;

	/**
	 * Static, so other code can see whether this screen is in front. It is true from onResume
	 * until onPause.
	 */
	public static boolean isInFeedComments;
	/**
	 * Id of the plan on show. onResume writes it whenever feed is set.
	 */
	public static String FEED_ACTUAL_ID;
	/**
	 * Static flag that asks for a comments refresh. updateComments starts a refresh only while it
	 * is true, and updateCommentsAsync clears it when its result arrives.
	 */
	public static boolean needsToUpdate;

	/**
	 * Plan id used for local writes through planesBD. It is the feed's id, or the notification's
	 * feed id when feed is null.
	 */
	private String id_mitmi;
	
    private TextView textLateralNews;

	private PlanesBBDD planesBD;
	
	/**
	 * List position passed in by the caller. onBackPressed hands it back unchanged.
	 */
	private int position;

	/**
	 * Feed id from the launching intent. GetPlanInfo uses it for the server fetch, and it is also
	 * passed to the local look-ups and to ev.removeFromId.
	 */
	private String feedIDNotification;
	/**
	 * True when the screen was launched with fromNotification, and set again whenever a broadcast
	 * arrives. While it is true, onResume skips its own full refresh.
	 */
	private boolean fromNotification;
	/**
	 * Id of the signed-in user, read from the default preferences in onCreate and again in
	 * onResume. Comments whose commenter_id equals it are drawn with the 'me' layout.
	 */
	private String userMeID = "";

	/**
	 * Static URL of the photo picked for sharing. A share toggle sets it before its dialog opens,
	 * and SharePhotoOnFacebook and SharePhotoOnTwitter read it.
	 */
	private static String uriShare;

	/**
	 * Comments shown below the header, newest first; index i is list row i + 1. rellenaPlan and a
	 * full refresh replace it with a new list, so keeping a reference to an old list would miss
	 * later changes.
	 */
	protected ArrayList<Comments> arrayComments;
	/**
	 * Holds one entry per send in flight. Each send adds an entry in onPreExecute and sendFinished
	 * removes one, so the size is the number of pending sends.
	 */
	private ArrayList<Integer> arraySendingComments;

	private ImageButton buttonSendPhoto;
	private Button buttonSend;

	private Button buttonInvite;

	private TextView textFeedName;

	private ProgressBar progressBar;
	private Handler mHandler;

	private Uri selectedImage;

	private Facebook mFacebook;

	/**
	 * The latest instance of each task, kept so that a new run can cancel the previous one and
	 * onPause can cancel sends and refreshes.
	 */
	private SharePhotoOnTwitter sharePhotoOnTwitter;
	private SharePhotoOnFacebook sharePhotoOnFacebook;
	private SendMessageToServer sendMessage;
	private SendCommentPhotoToServer sendCommentPhoto;
	private updateCommentsAsync updateCommentsAsync;
	private EditPlan editPlan;

	/**
	 * Action that mUpdateUIReceiver listens for. An optional long extra named timestamp asks only
	 * for comments after that time.
	 */
	public static final String UPDATE_UI_ACTION = "com.bridenia.mitmi.feed.FeedComments.UPDATE_UI";

	private EventsData ev;

	/**
	 * Adapter over arrayComments and feed. notifyDataSetChanged follows every change to either of
	 * them.
	 */
	private BaseAdapter adapter;

	private EditText textToSend;

	/**
	 * Reads the feed and the flags from the intent, wires the buttons, loads the stored comments
	 * and, when opened from a notification, loads the plan from the server. The text field starts
	 * disabled and stays so until a refresh or a send ends and calls habilitar.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_comments);

		twitterPressed = false;

		registerFacebook = false;
		
		menuForPlace = false;

		arraySendingComments = new ArrayList<Integer>();

		needsToUpdate = false;

		mHandler = new Handler();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		userMeID = pref.getString("userID", "");
		
		// A missing feed extra still yields an empty Feed, so later calls on feed have an object.
		// When the intent has no extras at all, feed stays null.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			Intent intent = getIntent();
			feed = intent.getParcelableExtra("feed");
			position = intent.getIntExtra("position", 0);
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			feedIDNotification = intent.getStringExtra("feedID");
			
			if (feed == null)
			{
				feed = new Feed();
			}
		}
		
		if (feed != null)
			id_mitmi = feed.getId();
		else
			id_mitmi = feedIDNotification;

		textFeedName = (TextView) findViewById(R.id.textViewFeedCommentsName);
		textFeedName.setText(feed.getMessage());

		buttonSendPhoto = (ImageButton) findViewById(R.id.buttonTabActivityCommentsPhoto);
		buttonSendPhoto.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				Intent intent = null;

				// Request code 30 comes back to onActivityResult, which uploads the returned
				// picture as a photo comment.
				intent = new Intent(getApplicationContext(), ChoosePicture.class);
				startActivityForResult(intent, 30); 
			}
		});

		buttonSend = (Button) findViewById(R.id.buttonTabActivityCommentsSend);
		buttonSend.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				sendMessage();				
			}
		});
		
		buttonInvite = (Button) findViewById(R.id.buttonInviteToPlan);
		buttonInvite.setVisibility(View.VISIBLE);
		buttonInvite.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				Intent intent = null;
				intent = new Intent(getApplicationContext(), TabActivityWho.class);
				// The result under INVITE carries friend lists that onActivityResult splits
				// between InviteToPlan and an SMS dialog.
				intent.putExtra("futureCheckin", true);
				startActivityForResult(intent, INVITE); 
			}
		});

		textToSend = (EditText) findViewById(R.id.buttonTabACtivityCommentsTextSend);
		textToSend.setOnEditorActionListener(new DoneOnEditorActionListener());

		// The field stays disabled until updateCommentsAsync or a send ends and calls habilitar,
		// so comments cannot be typed before a load has finished.
		desHabilitar();
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setVerticalFadingEdgeEnabled(false);

		synchronized (this) 
		{
			// arrayComments is null on first creation. The empty list lets the adapter draw just
			// the header row until rellenaPlan fills it.
			if (arrayComments == null)
			{
				arrayComments = new ArrayList<Comments>();
			}
	
			planesBD = new PlanesBBDD(getApplicationContext());
			
			adapter = new CommentsAdapter();
			
			listView.setAdapter(adapter);
			listView.setDivider(null);
			
			// From a notification, rellenoFeed first reads the plan from the local store.
			// GetPlanInfo then fetches it from the server and forces another refresh if it parses
			// a new feed.
			if (fromNotification)
			{
				rellenoFeed();
				
				GetPlanInfo getPlanInfo = new GetPlanInfo();
				getPlanInfo.execute();
			}
	
			// Registered here and unregistered in onDestroy, so broadcasts keep arriving for the
			// activity's whole life, including while it is paused.
			registerReceiver(mUpdateUIReceiver, new IntentFilter(FeedComments.UPDATE_UI_ACTION));
	
			// Runs after the adapter is set. The adapter reads the arrayComments field on each
			// draw, so the reassigned list shows on the next redraw.
			rellenaPlan();
		}
		
		ev = new EventsData(this);
		// Passes feedIDNotification, which is null when the intent had no feedID extra.
		ev.removeFromId(EventsData.nombreTabla_Eventos, feedIDNotification);
	    
	    textLateralNews = (TextView) findViewById(R.id.lateralNews);
    }
	
	/**
	 * Replaces arrayComments with the list that planesBD.getAllComments returns for the feed's id
	 * and the notification's id.
	 */
	private void rellenaPlan()
	{
		arrayComments = (ArrayList<Comments>) planesBD.getAllComments(feed.getId(), feedIDNotification);
    }
	
	/**
	 * Replaces feed with the result of planesBD.getFeed and redraws. It then sets needsToUpdate
	 * and passes timestamp 0, which forces a full refresh.
	 */
	private void rellenoFeed() 
	{
		feed = planesBD.getFeed(feed.getId(), feedIDNotification);
		adapter.notifyDataSetChanged();
		
		needsToUpdate = true;
		updateComments(0);
    }
	
	/**
	 * Disables the comment field. habilitar undoes this when a send or a refresh ends.
	 */
	private void desHabilitar()
	{
		textToSend.setEnabled(false);
	}
	
	private void habilitar()
	{
		textToSend.setEnabled(true);
	}

	/**
	 * Writes the fields that EditPlan sent into the local plan row. Keys that were not sent were
	 * never put in data, so data.get returns null for them. The modification time passed is the
	 * current time in milliseconds.
	 */
	private void actualizarBaseDatos(HashMap<String, String> data) 
	{
		String latitud = data.get("lat");
		String longitud = data.get("lon");
		String name = data.get("name");
		String address = data.get("address");
		String ini = data.get("date_ini");
		String fin = data.get("date_end");
		String dateinterval = data.get("date_interval");
		String descripcion = data.get("description");

		planesBD.updatePlan(id_mitmi, ini, fin, name, 
				latitud, longitud, address, descripcion, 
				-1, dateinterval, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Shows the comment at the top of the list before the server replies, clears the field, and
	 * starts SendMessageToServer. Empty text does nothing. The timestamp is in seconds: for
	 * example, 12,345 ms becomes 12.
	 */
	private void sendMessage() 
	{
		String text = textToSend.getText().toString();
		if (text != null && !text.equals(""))
		{
			Comments newComment = new Comments();
			newComment.setCommenter_id(userMeID);
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			newComment.setContent(text);
			newComment.setTimestamp((System.currentTimeMillis()/1000L));
			
			arrayComments.add(0, newComment);
			adapter.notifyDataSetChanged();
				
			textToSend.setText("");
	
			sendMessage = new SendMessageToServer();
			// Set before execute because doInBackground and onPostExecute use it to store or roll
			// back this exact comment.
			sendMessage.newComment = newComment;
			sendMessage.execute(text);
			
		}
	}

	/** A send has ended, sent or not: the comments refresh once none is left and a refresh was asked for. */
	private void sendFinished()
	{
		// The size check keeps an extra call from throwing. Removing index 0 is enough because
		// every entry holds the same value.
		if (arraySendingComments.size() > 0)
			arraySendingComments.remove(0);
		// Passing 0 asks for the full list, so a refresh that was asked for while sends were
		// pending is not lost.
		if (arraySendingComments.size() == 0 && needsToUpdate)
			updateComments(0);
	}

	/**
	 * Posts one text comment. AsyncTask runs either onPostExecute or onCancelled, never both, and
	 * each of them calls sendFinished and habilitar, so the pending count drops exactly once per
	 * send.
	 */
	private class SendMessageToServer extends AsyncTask<String, Void, String> 
	{

		@Override
		protected void onPreExecute() 
		{
			// Counted before the request starts, so updateComments holds off until sendFinished
			// runs.
			arraySendingComments.add(1);
			
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			
			if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
			
			
			desHabilitar();
			super.onPreExecute();
		}

		/**
		 * Runs instead of onPostExecute when onPause cancels the task. cancel(false) lets the
		 * request finish, but its result is not delivered to onPostExecute.
		 */
		@Override
		protected void onCancelled()
		{
			sendFinished();
			habilitar();
			super.onCancelled();
		}

		private Comments newComment;

		@Override
		protected String doInBackground(String... text) 
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("user_id", userMeID);
			data.put("commentContent", text[0]);
			
			// Plans of type facebook also send the stored Facebook token.
			if (feed.getType() != null && feed.getType().equals("facebook"))
			{
				SharedPreferences pref = Prefs.get(getApplicationContext());
				String fbtoken = pref.getString("facebookAccessToken", "");
				data.put("fb_token", fbtoken);
			}
			
			String s = null; 
			try 
			{
				s = Connection.postMultiPart("https://api.example/AppServer/api/feed/" + feed.getId() + "/comment", data, "POST", 
						getApplicationContext());
				// A null response means the send failed. Only a reply leads to the local writes,
				// insertarMensaje with an empty picture and then aumentarComentarios.
				if (s != null)
				{
					planesBD.insertarMensaje(id_mitmi, newComment.getContent(), "", 
							String.valueOf(newComment.getTimestamp()), 
							newComment.getCommenter_id(), newComment.getCommenter_name(), 
							newComment.getCommenter_picture());
					planesBD.aumentarComentarios(id_mitmi);
				}
				FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
			} 
			catch (Exception e) 
			{
				// Any exception leaves s null, which onPostExecute treats as a failed send.
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			sendFinished();
			
			// On failure the optimistic comment is removed by reference, and its text is put back
			// in the field so it can be sent again.
			if (result == null)
			{
				arrayComments.remove(newComment);
				adapter.notifyDataSetChanged();
				textToSend.setText(newComment.getContent());
			}
			
			habilitar();

			super.onPostExecute(result);
		}
	}

	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent();
		// Hands the feed, possibly edited on this screen, and the original position back to the
		// caller.
		intent.putExtra("feed", (java.io.Serializable) feed);
		intent.putExtra("position", position); 
		setResult(RESULT_OK, intent);

		super.onBackPressed();
	}

	/**
	 * Draws the header row at position 0 from feed, and each comment row from arrayComments at
	 * position - 1. Every call inflates a new view and stores its child views in the fields below,
	 * so those fields only describe the row being built in the current getView call.
	 */
	private class CommentsAdapter extends BaseAdapter 
	{
		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoaderUser;
		private ImageLoader imageLoaderPhoto;

		//Item layout:
		private LinearLayout linearComment;
		private TextView textComment;
		private TextView commentTime;
		private ImageView imageCommenter;
		private LinearLayout linearCommentPhoto;
		private ImageButton buttonPhoto;
		private LinearLayout linearShareComment;
		private ToggleButton shareFacebook;
		private ToggleButton shareTwitter;
		private TextView textMessage;
		private ImageView imageFeed;
		private ProgressBar progressBar;
		private LinearLayout linearCheckin;
		private Button textCheckinPlace;
		private Button textCheckinDate;
		private LinearLayout linearLayoutFeedButtons;
		private LinearLayout linearLayoutLikesText;
		private LinearLayout linearPlace;
		private TextView textLikes;
		private LinearLayout linearBubble;

		public CommentsAdapter() 
		{
			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoaderUser = new ImageLoader(getApplicationContext());
			imageLoaderPhoto = new ImageLoader(getApplicationContext());
		}

		@Override
		public int getCount() 
		{
			// One extra row for the header; when there is no list, only the header shows. For
			// example, 3 comments give 4 rows.
			if(arrayComments != null)
				return arrayComments.size()+1;
			else
				return 1;
		}

		/**
		 * Rows are built straight from arrayComments, so items and ids are not used.
		 */
		@Override
		public String getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		/**
		 * Inflates the header layout for row 0 and the comment layout for every other row, then
		 * binds the one it chose.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View view;
			boolean itsMe = false;
			if (position == 0)
			{
				view = mLayoutInflater.inflate(R.layout.feed_item_style_comment, parent, false);
			}
			else
			{
				view = mLayoutInflater.inflate(R.layout.feed_comments_item, parent, false);
				// These bounds and null checks keep a draw from throwing while the list changes.
				// itsMe stays false whenever one of the checks fails.
				if (arrayComments != null && (position -1) < arrayComments.size() && 
						arrayComments.get(position -1) != null &&
						arrayComments.get(position -1).getCommenter_id() != null &&
						userMeID != null)
					itsMe = arrayComments.get(position -1).getCommenter_id().equals(userMeID);
			}
						
			if (position != 0)
			{
				// The comment layout holds both a 'me' variant and a friend variant. The variant
				// not needed is hidden, and the views of the other one are bound.
				if (itsMe)
				{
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
					shareFacebook = (ToggleButton) view.findViewById(R.id.toggleButtonShareCommentFacebookMe);
					shareTwitter = (ToggleButton) view.findViewById(R.id.toggleButtonShareCommentTwitterMe);				
				}
				else
				{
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
					shareFacebook = (ToggleButton) view.findViewById(R.id.toggleButtonShareCommentFacebook);
					shareTwitter = (ToggleButton) view.findViewById(R.id.toggleButtonShareCommentTwitter);					
				}
			}
			else
			{
				textMessage = (TextView) view.findViewById(R.id.textFeedMessage);
				textMessage.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));

				imageFeed = (ImageView) view.findViewById(R.id.imageViewFeedFoto);
				progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
				
				linearCheckin = (LinearLayout) view.findViewById(R.id.relativeLayoutFeedCheckin);

				textCheckinPlace = (Button) view.findViewById(R.id.textViewFeedCheckinPlace);
				textCheckinPlace.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				
				textCheckinDate = (Button) view.findViewById(R.id.textViewFeedCheckinDate);
				textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				
				linearLayoutFeedButtons = (LinearLayout)view.findViewById(R.id.linearLayoutFeedButtons);
				linearLayoutLikesText = (LinearLayout)view.findViewById(R.id.linearLayoutLikesText);
				linearPlace = (LinearLayout)view.findViewById(R.id.linearLayoutFeedPlace);
				textLikes = (TextView)view.findViewById(R.id.textNumPersonLikes);
				textLikes.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				
				linearBubble = (LinearLayout) view.findViewById(R.id.linearLayoutFeedItemBubbleBottom);
			}
			
			// The header is first styled as plain buttons that cannot be clicked. The calls
			// further down make the date and place buttons clickable again so that they open
			// context menus.
			if (position == 0 && feed != null)
			{
				//Feed
				textCheckinDate.setTextColor(Color.parseColor("#262626"));
				textCheckinPlace.setTextColor(Color.parseColor("#262626"));
				textCheckinDate.setClickable(false);
				textCheckinPlace.setClickable(false);
				textCheckinPlace.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
				textCheckinDate.setBackgroundResource(R.drawable.new_btn);
				textCheckinPlace.setBackgroundResource(R.drawable.new_btn);
				linearBubble.setBackgroundResource(R.drawable.feed_item_bubble_comment_bottom);
				
				linearLayoutFeedButtons.setVisibility(View.GONE);
				
				imageFeed.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				// A cached bitmap is shown at once. Otherwise the spinner shows while
				// imageLoaderPhoto loads the picture.
				String picture = feed.getObjectUrl();
				if (picture != null)
				{
					imageFeed.setVisibility(View.VISIBLE);
					Bitmap bmp = imageLoaderPhoto.getFileBimap(picture, false, true);
					if (bmp != null)
					{
						imageFeed.setImageBitmap(bmp);
					}
					else
					{
						progressBar.setVisibility(View.VISIBLE);
						imageLoaderPhoto.DisplayImageAnim(picture, FeedComments.this, imageFeed, true);
					}
				}

				linearCheckin.setVisibility(View.VISIBLE);
				linearPlace.setVisibility(View.VISIBLE);

				textCheckinDate.setClickable(true);
				textCheckinPlace.setClickable(true);
				
				textCheckinDate.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) {
						menuForPlace = false;
						// The menu is registered for this click only and unregistered at once, so
						// a long press does not open it. menuForPlace tells onCreateContextMenu
						// which menu to build.
						registerForContextMenu(v);
						openContextMenu(v);
						unregisterForContextMenu(v);
					}
				});
				
				textCheckinPlace.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) {
						// Same pattern as the date button, but it asks for the place menu.
						menuForPlace = true;
						registerForContextMenu(v);
						openContextMenu(v);
						unregisterForContextMenu(v);
					}
				});
				
				if (feed.getPlaceName() != null)
					textCheckinPlace.setText(feed.getPlaceName());
				else
				{
					textCheckinPlace.setText(R.string.textNoPlace);
					textCheckinPlace.setTextColor(Color.parseColor("#ff8000"));
				}

				// Section 5 is set in getFeedInfo for a plan that is under way. The end date is in
				// seconds, so it is multiplied by 1000 to compare with the clock. Integer division
				// rounds down: 45 minutes left shows 45 min; 90 minutes is 5,400,000 ms, more than
				// 60 minutes, so it shows 5,400,000 / 3,600,000 = 1 h; 3,000 minutes shows
				// 180,000,000 / 86,400,000 = 2 days.
				if (feed.getSectionNumber() == 5) //Se esta celebrando
				{
					long endDate = (long)feed.getEndDate()*1000;
					long now = System.currentTimeMillis();
					
					long remaining = endDate - now;
					String time;

					if (remaining/(60*1000) <= 60)
						time = remaining/(60*1000) + " min";
					else if (remaining/(60*1000) <= 1440)
						time = remaining/(60*60*1000) + " h";
					else
						time = remaining/(24*60*60*1000) + getResources().getString(R.string.stringDays);

					time = getResources().getString(R.string.endIn) + time;

					textCheckinDate.setText(time);
				}
				else
				{
					// For other sections a named interval wins over a start date. With neither,
					// the no-date text is shown in orange.
					if (feed.getDateInterval() != null)
					{
						textCheckinDate.setText(ActivityWhenSelection.getCategoryName(feed.getDateInterval(), getApplicationContext()));
					}
					else if (feed.getStartDate() > 0)
					{
						String fecha = RelativeTime.getRelativeTime(feed.getStartDate(), false, false);
						textCheckinDate.setText(fecha);
					}
					else
					{
						textCheckinDate.setText(R.string.textNoDate);
						textCheckinDate.setTextColor(Color.parseColor("#ff8000"));
					}
				}

				// Tapping the message opens ChangePlanDescription with the current text. Its
				// result comes back under EDIT_DESCRIPTION.
				if (feed.getMessage() != null && !feed.getMessage().equals(""))
				{
					textMessage.setVisibility(View.VISIBLE);
				
					textMessage.setText(feed.getMessage());
				
					textMessage.setOnClickListener(new OnClickListener() 
					{
						
						@Override
						public void onClick(View v) 
						{
							Intent intent = null;

							intent = new Intent(getApplicationContext(),  ChangePlanDescription.class);
							intent.putExtra("description", feed.getMessage());
							startActivityForResult(intent, EDIT_DESCRIPTION);
						}
					});
				}
				else
				{
					textMessage.setVisibility(View.INVISIBLE);
				}
				
				linearLayoutLikesText.setVisibility(View.VISIBLE);
				int count = feed.getLikesCount();
				// The plural resource is chosen by count, and count is also the format argument.
				textLikes.setText(getResources().getQuantityString(R.plurals.personGo, count, count));

				// Opens the list of people going and tells it whether this is a facebook plan.
				linearLayoutLikesText.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(getApplicationContext(), FeedInvitedPersonActivity.class);
						
						boolean facebook = false;
						if (feed.getType() != null && feed.getType().equals("facebook"))
						{
							facebook = true;
						}						
						
						intent.putExtra("id", feed.getId());
						intent.putExtra("facebook", facebook);
						intent.putExtra("checkin", true);
						
						startActivity(intent);
					}
				});

			}
			else 
			{
				// Same bounds guard as above. A row whose comment is gone keeps its inflated view
				// unbound.
				if (arrayComments != null && 
						(position -1) >= 0 && (position -1) < arrayComments.size() &&
						arrayComments.get(position -1) != null)
				{
					long timestamp = (long)arrayComments.get(position -1).getTimestamp();
					boolean isFacebookActivity = false;

					String relativeTime = RelativeTime.getRelativeTime(timestamp, false, isFacebookActivity);	
					commentTime.setText(relativeTime);

					String comment = arrayComments.get(position -1).getContent();

					// These are the defaults for a text comment. A comment with no content is
					// drawn as a photo instead.
					linearCommentPhoto.setVisibility(View.GONE);
					textComment.setVisibility(View.VISIBLE);
					buttonPhoto.setVisibility(View.VISIBLE);
					if (comment != null && !comment.equals(""))
					{
						buttonPhoto.setVisibility(View.GONE);
						textComment.setText(comment);
					}
					else
					{
						final String picture = arrayComments.get(position -1).getPicture();
						final String pictureInSD = arrayComments.get(position -1).getUriInSD();
						textComment.setVisibility(View.GONE);

						// A photo row needs either a server picture or a local copy. With neither,
						// both the text and the photo stay hidden.
						if ((picture != null && !picture.equals("")) || 
								(pictureInSD != null && !pictureInSD.equals("")))
						{
							linearCommentPhoto.setVisibility(View.VISIBLE);
				
							if (pictureInSD != null)
							{
								FileCache file = new FileCache(FeedComments.this);
								File pict;
								if (pictureInSD.startsWith("file") || pictureInSD.startsWith("content://media") || 
										pictureInSD.contains("sdcard"))
								{
									Uri uri = Uri.parse(pictureInSD);
									pict = new File(getPath(uri));
								}
								else
								{
									pict = file.getFile(pictureInSD);
								}
								
								Bitmap bmp = decodeFile(pict);
								if (bmp != null)
									buttonPhoto.setImageBitmap(bmp);
								else if (picture != null) 
								{
									imageLoaderPhoto.DisplayImage(picture, FeedComments.this, buttonPhoto, true, false);
								}
							}
							else if (picture != null)
							{
								Bitmap bmp = imageLoaderPhoto.getFileBimap(picture, false, true);
								if (bmp != null)
									buttonPhoto.setImageBitmap(bmp);
								else
									imageLoaderPhoto.DisplayImage(picture, FeedComments.this, buttonPhoto, true, false);
							}
	
							// Opens the picture in an image viewer, and uses the local copy when
							// there is one.
							buttonPhoto.setOnClickListener(new OnClickListener() 
							{
	
								@Override
								public void onClick(View v) 
								{
									Uri uri = null;
									if (pictureInSD != null)
									{
										uri = getUriOfFile(pictureInSD);
									}
									else if (picture != null)
									{
										uri = getUriOfFile(picture);
									}
									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW); 
									intent.setDataAndType(uri, "image/*");
									startActivity(intent);
								}
							});
							
							// Sharing needs a server URL. A photo that is still uploading has only
							// a local copy, so it shows no share toggles.
							if (picture != null)
							{
								linearShareComment.setVisibility(View.VISIBLE);
		
								shareFacebook.setOnCheckedChangeListener(new OnCheckedChangeListener() 
								{		
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
									{
										// Only switching a toggle on has an effect. The dialog's
										// No button switches it back off, and this check ignores
										// that change.
										if (isChecked)
										{
											uriShare = picture;
											dialogShareFacebook(shareFacebook);
										}
									}
								});
		
								shareTwitter.setOnCheckedChangeListener(new OnCheckedChangeListener() 
								{		
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
									{
										if (isChecked)
										{
											uriShare = picture;
											dialogShareTwitter(shareTwitter);
										}
									}
								});
								
								
							}
						}
					}

					// For plans with a type other than facebook, opens the commenter's profile,
					// with the me flag set when the commenter is the current user. pictureBig
					// fills both picture fields of the Person.
					imageCommenter.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							if (feed != null && feed.getType() != null && !feed.getType().equals("facebook"))
							{
								Intent intent = new Intent(getApplicationContext(), NewFriendsActivity.class);

								String userID = arrayComments.get(position-1).getCommenter_id();
								if (userID.equals(userMeID))
								{
									intent.putExtra("me", true);
								}
								else
								{
									intent.putExtra("me", false);
								}

								Bundle bundle = new Bundle();

								Person person = new Person(false);
								person.setUserID(userID);
								person.setName(arrayComments.get(position-1).getCommenter_name());
								person.setPictureBig(arrayComments.get(position-1).getPictureBig());
								person.setPicture(arrayComments.get(position-1).getPictureBig());

								bundle.putSerializable("friend", person);
								intent.putExtra("friend", bundle);

								startActivity(intent); 
							}
						}
					});

					// Avatars are loaded only for other people's comments.
					if (!itsMe)
					{
						imageLoaderUser.DisplayImage(arrayComments.get(position -1).getCommenter_picture(), FeedComments.this, imageCommenter);
					}
				}	
			}
			

			return view;
		}

	}

	/**
	 * Sends on the Enter key (IME_NULL) or on the keyboard's send action, and returns true so the
	 * event is consumed. Any other action is left to the default handling.
	 */
	private class DoneOnEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			//Enviar con la tecla enter o con la accion de enviar del teclado
			if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEND)
			{
				sendMessage();
				return true;
			}
			return false;
		}
	}

	/**
	 * Dispatches on the request code: the Facebook login result, a picture for a photo comment
	 * (30), the plan edits (EDIT_PLACE, EDIT_DATE, EDIT_DESCRIPTION) and invitations (INVITE).
	 * Every case acts only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) 
		{
		case 32665: //FACEBOOK
			if (resultCode == RESULT_OK)
			{
				// Set before authorizeCallback so that LoginDialogListener.onComplete, if that
				// call reaches it, does not also save the session and start a second share.
				registerFacebook = true;

				if (mFacebook == null)
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");


				mFacebook.authorizeCallback(requestCode, resultCode, imageReturnedIntent);

				//Guardar info en el SharedPreferences...
				SessionStore.save(mFacebook, getApplicationContext());

				mFacebook.isSessionValid();

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = pref.edit();
				
				editor.putString("facebookAccessToken", mFacebook.getAccessToken()); 
				String fbPermissions = "";
				// Permissions are joined with a trailing comma, so [a, b] gives 'a,b,'.
				// shareOnFacebook builds the same string and compares it with this one to see
				// whether the stored token was granted the current permissions.
				for (String SPERMISSION : Mitmi.mPermissions) 
				{
					fbPermissions += SPERMISSION + ","; 
				}
				
				editor.putString("fbPermissions", fbPermissions);
				editor.commit(); 

				SessionEvents.onLoginSuccess();

				if (sharePhotoOnFacebook != null)
				{
					sharePhotoOnFacebook.cancel(false);
					sharePhotoOnFacebook = null;
				}
				sharePhotoOnFacebook = new SharePhotoOnFacebook();
				sharePhotoOnFacebook.execute();
			}
			break; 
		// The picture arrives as a gallery string, as a camera URI, or, when neither extra is
		// present, through CreateActivity.getLastImage. Each path resolves it with getUriOfFile
		// and passes it to FileCache.saveImageToSD; the returned string becomes selectedImage,
		// which is then uploaded.
		case 30: //Sacar foto
			if (resultCode == RESULT_OK) 
			{
				if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null &&
						imageReturnedIntent.getExtras().getString("imageString") != null)
				{
					//estas en la galeria
					Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("imageString"));
			
					FileCache file = new FileCache(FeedComments.this);
					selectedImage = Uri.parse(file.saveImageToSD(getUriOfFile(image.toString()).toString()));
					if (selectedImage != null) 
					{
						sendCommentPhoto = new SendCommentPhotoToServer();
						sendCommentPhoto.execute(selectedImage);
					}
				}
				else if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null &&
						imageReturnedIntent.getExtras().getString("uriCamera") != null)
				{
					Uri image = Uri.parse(imageReturnedIntent.getExtras().getString("uriCamera"));
			
					FileCache file = new FileCache(FeedComments.this);
					selectedImage = Uri.parse(file.saveImageToSD(getUriOfFile(image.toString()).toString()));
					if (selectedImage != null) 
					{
						sendCommentPhoto = new SendCommentPhotoToServer();
						sendCommentPhoto.execute(selectedImage);
					}
				}
				else
				{
					// Any failure in this fallback, such as there being no last image, is printed,
					// and no upload starts.
					try
					{
						Uri image = Uri.fromFile(new File(CreateActivity.getLastImage(getApplicationContext())));
						selectedImage = image;
						FileCache file = new FileCache(FeedComments.this);
						selectedImage = Uri.parse(file.saveImageToSD(getUriOfFile(image.toString()).toString()));
						if (selectedImage != null) 
						{
							sendCommentPhoto = new SendCommentPhotoToServer();
							sendCommentPhoto.execute(selectedImage);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		case EDIT_PLACE:
			if (resultCode == RESULT_OK)
			{
				if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null)
				{
					// Missing coordinates default to 0 and are sent as 0.0.
					String lat = String.valueOf(imageReturnedIntent.getDoubleExtra("lat", 0));
					String lon = String.valueOf(imageReturnedIntent.getDoubleExtra("lon", 0));
					String name = imageReturnedIntent.getStringExtra("name");
					String address = imageReturnedIntent.getStringExtra("address");
					String id = imageReturnedIntent.getStringExtra("id");
					String source = imageReturnedIntent.getStringExtra("source");
					
					// The name shown prefers the place's name and falls back to its address. The
					// server receives both as they came.
					if (name != null)
					{
						feed.setPlaceName(name);
					}
					else if (address != null)
					{
						feed.setPlaceName(address);
					}
					
					// A pending edit is cancelled so that only the latest edit's result updates
					// the local plan.
					if (editPlan != null)
					{
						editPlan.cancel(true);
						editPlan = null;
					}

					editPlan = new EditPlan();
					// EditPlan reads its ten arguments by position: lat, lon, place id, source,
					// start, end, interval, description, name, address. Null arguments are left
					// out of the request.
					editPlan.execute(lat, lon, id, source, null, null, null, null, name, address);
				}
			}
			break;
		case EDIT_DATE:
			if (resultCode == RESULT_OK)
			{
				if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null)
				{
					// The dates arrive as longs and are sent as their decimal text. Missing values
					// become 0.
					long startDate = imageReturnedIntent.getLongExtra("startDate", 0);
					long endDate = imageReturnedIntent.getLongExtra("endDate", 0);
					String dateInterval = imageReturnedIntent.getStringExtra("dateInterval");
					
					if (feed != null)
					{
						feed.setStartDate(startDate);
						feed.setEndDate(endDate);
						feed.setDateInterval(dateInterval);
					}
					
					if (editPlan != null)
					{
						editPlan.cancel(true);
						editPlan = null;
					}
					
					editPlan = new EditPlan();
					editPlan.execute(null, null, null, null, String.valueOf(startDate), String.valueOf(endDate), dateInterval, null, null, null);
				}
			}
			break;
		case EDIT_DESCRIPTION:
			if (resultCode == RESULT_OK)
			{
				if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null)
				{
					String description = imageReturnedIntent.getStringExtra("description");
					
					if (feed != null)
					{
						feed.setMessage(description);
					}
					
					if (editPlan != null)
					{
						editPlan.cancel(true);
						editPlan = null;
					}
					
					editPlan = new EditPlan();
					editPlan.execute(null, null, null, null, null, null, null, description, null, null);
				}
			}
			break;
		case INVITE:
			if (resultCode == RESULT_OK)
			{
				String facebookFriendsJSON = imageReturnedIntent.getStringExtra("facebookFriendsJSON");
				String mitmiFriends = imageReturnedIntent.getStringExtra("mitmiFriends");
				String phoneFriends = imageReturnedIntent.getStringExtra("phoneFriends");
				String emailFriends = imageReturnedIntent.getStringExtra("emailFriends");

				// Invitations by app id, by email or on Facebook go through InviteToPlan. Phone
				// numbers go through an SMS that the user confirms. Both can happen for one
				// result.
				if (mitmiFriends != null || emailFriends != null || facebookFriendsJSON != null)
				{
					InviteToPlan inviteToPlan = new InviteToPlan();
					inviteToPlan.execute(facebookFriendsJSON, mitmiFriends, emailFriends);
				}
				if (phoneFriends != null && !phoneFriends.equals(""))
				{
					dialogoAlertaSMS(phoneFriends);
				}

			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Asks whether to send an SMS. On yes, it opens the SMS composer with the numbers and the text
	 * from getSMSText. A BadTokenException from show, which is thrown when the window is gone, is
	 * printed and ignored.
	 */
	private void dialogoAlertaSMS(final String phoneFriends)
    {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.confirmSMSActivity));
        alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.textYes), 
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog,int id) 
            {
                dialog.cancel(); 
                Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", phoneFriends);
                smsIntent.putExtra("sms_body", getSMSText());
                startActivity(smsIntent);
            }
        });
        alertDialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.textNo), 
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog,int id) 
            {
                dialog.cancel(); 
            }
        });
        alertDialog.setCancelable(true);
        AlertDialog alert = alertDialog.create();
        try
        {
            alert.show();
        }
        catch(WindowManager.BadTokenException b)
        {
            b.printStackTrace();
        }
    }
	
	/**
	 * Builds the invitation text from five fixed parts placed around the sender, the plan name,
	 * the day, the hour and the place, and keeps it within 160 characters.
	 */
	private String getSMSText()
    {
        StringBuilder sms = new StringBuilder();
        String smsPart1 = getResources().getString(R.string.SMSActivityPart1);
        String smsPart2 = getResources().getString(R.string.SMSActivityPart2);
        String smsPart3 = getResources().getString(R.string.SMSActivityPart3);
        String smsPart4 = getResources().getString(R.string.SMSActivityPart4);
        String smsPart5 = getResources().getString(R.string.SMSActivityPart5);

        String sender = Login.mUserMe.getName();
        // A name longer than 20 characters becomes its first 16 characters plus '...', 19
        // characters in all.
        if (sender != null && sender.length() > 20)
        {
            sender = sender.substring(0, 16) + "...";
        }
        
        if (sender == null)
            sender = "";

        DateFormat formatDay = new SimpleDateFormat("d MMM");
        DateFormat formatHour = new SimpleDateFormat("HH':'mm");
        
          // The start date is stored in seconds. Multiplying by 1000 gives the milliseconds that
          // SimpleDateFormat formats, using the device's default zone and locale.
          String day = formatDay.format((double)feed.getStartDate()*1000);
          String hour = formatHour.format((double)feed.getStartDate()*1000);

        // Falls back to the address when the name is empty. A place longer than 40 characters
        // becomes its first 36 characters plus '...', 39 characters in all.
        String activityPlace = feed.getPlaceName(); 
        if (activityPlace == null || activityPlace.length() == 0)
        {
        	activityPlace = feed.getPlaceAddress();
        }
        
        if (activityPlace != null && activityPlace.length() > 40)
        {
            activityPlace = activityPlace.substring(0, 36) + "...";
        }

        if (activityPlace == null)
            activityPlace = "";

        String activityName= null;
        if (feed.getMessage() != null)
        {
        	 activityName = feed.getMessage();
        }
       
        if (activityName != null)
        {
            // Room left for the plan name once every other piece is counted. For example, if the
            // other pieces use 100 characters, leftSpace is 60, and a 70-character name becomes
            // its first 57 characters plus '...', exactly 60.
            int leftSpace = 160 - smsPart1.length() - smsPart2.length() - 
                    smsPart3.length() - smsPart4.length() - smsPart5.length() - 
                    day.length() - hour.length() - activityPlace.length() - sender.length();
            if (activityName.length() > leftSpace)
            {
                activityName = activityName.substring(0, leftSpace - 3) + "...";
            }
        }

        if (activityName == null)
            activityName = "";

        sms.append(sender).
        append(smsPart1).
        append(activityName).
        append(smsPart2).
        append(day).
        append(smsPart3).
        append(hour).
        append(smsPart4).
        append(activityPlace).
        append(smsPart5);

        // A final cut to 159 characters handles a text that is still over 160.
        if (sms.length() > 160)
        {
            // make sure we don't have an oversized sms
        	sms.setLength(159);
        }

        return sms.toString();
    }

	/**
	 * Parses the server's plan JSON into a new Feed, filling in only the keys present, and writes
	 * it to the local store with insertarPlan and then updatePlan. If anything throws, the
	 * previous feed is put back, so a caller can tell success by feed no longer being the same
	 * object.
	 */
	private void getFeedInfo(String result) 
	{
		Feed previousFeed = feed;
		feed = new Feed();
		
		try 
		{
			long dateStart = 0;
			long dateEnd = 0;
			
			JSONObject objectFeed = new JSONObject(result); 
			
			if (objectFeed.has("actor"))
			{
				Person person = new Person();
				JSONObject objectActor = objectFeed.getJSONObject("actor");
				if (objectActor.has("id"))
				{
					person.setUserID(objectActor.getString("id"));
				}
				
				if (objectActor.has("name"))
				{
					person.setName(objectActor.getString("name"));
				}
				
				if (objectActor.has("picture"))
				{
					person.setPicture(objectActor.getString("picture"));
				}
				
				if (objectActor.has("pictureBig"))
				{
					person.setPictureBig(objectActor.getString("pictureBig"));
				}
				
				feed.setActor(person);
			}
			
			if (objectFeed.has("object"))
			{
				JSONObject objectObject = objectFeed.getJSONObject("object");
				if (objectObject.has("date"))
				{
					feed.setTimestamp(objectObject.getDouble("date"));
				}
				
				if (objectObject.has("objectURL"))
				{
					feed.setObjectUrl(objectObject.getString("objectURL"));
				}
				
				// When both keys are present, picture overrides objectURL.
				if (objectObject.has("picture"))
				{
					feed.setObjectUrl(objectObject.getString("picture"));
				}
				
				if (objectObject.has("locationName"))
				{
					feed.setLocationName(objectObject.getString("locationName"));
				}
				
				if (objectObject.has("message"))
				{
					feed.setMessage(objectObject.getString("message"));
				}
				
				if (objectObject.has("startDate"))
				{
					feed.setStartDate(objectObject.getDouble("startDate"));
					dateStart = (long) objectObject.getDouble("startDate");
				}
				
				if (objectObject.has("endDate"))
				{
					feed.setEndDate(objectObject.getDouble("endDate"));
					dateEnd = (long) objectObject.getDouble("endDate");
				}
				
				if (objectObject.has("dateInterval"))
				{
					feed.setDateInterval(objectObject.getString("dateInterval"));
				}
				
				if (objectObject.has("place"))
				{
					JSONObject objectPlace = objectObject.getJSONObject("place");
					String address = null;
					
					if (objectPlace.has("address"))
					{
						feed.setPlaceAddress(objectPlace.getString("address"));
						address = objectPlace.getString("address");
					}
					
					// The place name falls back to the address when no name is given.
					if (objectPlace.has("name"))
					{
						feed.setPlaceName(objectPlace.getString("name"));
						feed.setLocationName(objectPlace.getString("name"));
					}
					else if (address != null)
					{
						feed.setPlaceName(address);
					}
					
					if (objectPlace.has("lat"))
					{
						feed.setPlaceLat(objectPlace.getDouble("lat"));
					}
					
					if (objectPlace.has("lon"))
					{
						feed.setPlaceLon(objectPlace.getDouble("lon"));
					}
				}
				
				long timeNow = System.currentTimeMillis()/1000;

				// Dates are in seconds. No dates gives section 1; a plan that is already over
				// gives 0; one under way gives 5; one yet to start gives 2. With now = 200: start
				// 100 and end 0 give 0, because end 0 < 200 and start 100 < 200; start 300 and end
				// 0 fail the first two tests and give 2; start 100 and end 300 give 5.
				if (dateStart == 0 && dateEnd == 0)
				{
					feed.setSectionNumber(1); //GENERAL
				}
				else if (dateEnd < timeNow && (dateEnd != 0 || dateStart < timeNow))
				{
					feed.setSectionNumber(0);
				}
				else if (dateStart < timeNow && timeNow < dateEnd)
				{
					feed.setSectionNumber(5); //ESTA CELEBRANDOSE
				}
				else if (timeNow < dateStart)
				{
					feed.setSectionNumber(2); //PROXIMAMENTE
				}
			}
			
			// The type, id and counts sit at the top level, outside object.
			if (objectFeed.has("type"))
				feed.setType(objectFeed.getString("type"));
			
			if (objectFeed.has("id"))
				feed.setId(objectFeed.getString("id"));
			
			if (objectFeed.has("timestamp"))
				feed.setTimestamp(objectFeed.getDouble("timestamp"));
			
			if (objectFeed.has("likesCount"))
				feed.setLikesCount(objectFeed.getInt("likesCount"));
			
			if (objectFeed.has("commentsCount"))
				feed.setCommmentsCount(objectFeed.getInt("commentsCount"));
			
			if (objectFeed.has("like"))
				feed.setLike(objectFeed.getBoolean("like"));
			
			planesBD.insertarPlan(feed.getId(), String.valueOf(feed.getStartDate()), String.valueOf(feed.getEndDate()), feed.getDateInterval(), feed.getPlaceName(), 
					String.valueOf(feed.getPlaceLat()), String.valueOf(feed.getPlaceLon()), feed.getPlaceAddress(), feed.getObjectUrl(), feed.getMessage(),
					feed.getActor().getUserID(), feed.getActor().getName(), feed.getActor().getPicture(), feed.isLike(), feed.getLikesCount(), 
					feed.getCommmentsCount(), String.valueOf(feed.getTimestamp())); 
			
			planesBD.updatePlan(feed.getId(), String.valueOf(feed.getStartDate()), String.valueOf(feed.getEndDate()), feed.getPlaceName(), 
					String.valueOf(feed.getPlaceLat()), String.valueOf(feed.getPlaceLon()), feed.getPlaceAddress(), feed.getMessage(), 
					feed.getCommmentsCount(), feed.getDateInterval(), String.valueOf(feed.getTimestamp()));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			feed = previousFeed;
		}
	}

	/**
	 * Fetches the plan named by feedIDNotification while a progress dialog is shown, then parses
	 * the reply with getFeedInfo.
	 */
	private class GetPlanInfo extends AsyncTask<String, Void, String>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(FeedComments.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			
			try
			{
				// show can throw if the activity's window is gone. The fetch goes ahead either
				// way.
				progressDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String result = null;
			
			String url = "https://api.example/AppServer/api/feed/"+ feedIDNotification + "?user_id=" + userMeID;

			try 
			{
				result = Connection.getURLContent(url, Prefs.get(getApplicationContext()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{	
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Feed previousFeed = feed;
			if (result != null)
				getFeedInfo(result);
			// getFeedInfo swaps in a new Feed only on success, so a changed reference means new
			// data. The title and header are then redrawn and a full comment refresh is forced.
			if (feed != previousFeed)
			{
				textFeedName.setText(feed.getMessage());
				
				adapter.notifyDataSetChanged();
				needsToUpdate = true;
				updateComments(0);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends a plan change as a PUT to the activity endpoint, or to its fb_activity form with the
	 * Facebook token for facebook plans. The fields sent are kept in data so that onPostExecute
	 * can copy them into the local plan.
	 */
	private class EditPlan extends AsyncTask<String, Void, String> 
	{
		HashMap<String,String> data = new HashMap<String,String>();

		@Override
		protected void onPreExecute() 
		{
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... text) 
		{
			String url = null;

			TimeZone timezone = TimeZone.getDefault();
			
			//Añadir las cosas que se van a modificar
			if (text[0] != null)
				data.put("lat", text[0]);
			if (text[1] != null)
				data.put("lon", text[1]);
			if (text[2] != null)
				data.put("place_id", text[2]);
			if (text[3] != null)
				data.put("place_source", text[3]);
			if (text[4] != null)
				data.put("date_ini", text[4]);
			if (text[5] != null)
				data.put("date_end", text[5]);
			if (text[6] != null)
				data.put("date_interval", text[6]);
			if (text[7] != null)
				data.put("description", text[7]);
			if (text[8] != null)
				data.put("name", text[8]);
			if (text[9] != null)
				data.put("address", text[9]);

			// The device's time zone id is always added to the changed fields.
			data.put("timezone", timezone.getID());

			try 
			{
				if (feed.getType() != null)
				{
					if (feed.getType().equals("facebook"))
					{
						url = "https://api.example/AppServer/api/activity/" + feed.getId() + "/fb_activity";
						
						String fbtoken = Prefs.get(getApplicationContext()).getString("facebookAccessToken", "");
						data.put("access_token", fbtoken);
					}
					else
					{
						url = "https://api.example/AppServer/api/activity/" + feed.getId();
					}
				}
				else
				{
					url = "https://api.example/AppServer/api/activity/" + feed.getId();
				}

				return Connection.postMultiPart(
						url,
						data, "PUT", getApplicationContext());
			
			} catch (Exception e) 
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// The local plan is updated only after the server has replied.
			if (result != null)
			{
				actualizarBaseDatos(data);
			}
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (result != null)
			{
				Toast.makeText(getApplicationContext(), 
						R.string.toastEditPlanDone, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the chosen invitees as a PUT: Facebook guests, app user ids and emails, each one only
	 * when present, plus the user id and the stored Facebook token.
	 */
	private class InviteToPlan extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			HashMap<String,String> data = new HashMap<String,String>();

			SharedPreferences pref = Prefs.get(getApplicationContext());

			if (params[0] != null)
			{
				data.put("fb_guests", params[0]);
			}
			if (params[1] != null)
			{
				data.put("user_ids", params[1]);
			}
			if (params[2] != null)
			{
				data.put("others_email", params[2]);
			}
			
			data.put("user_id", userMeID);
			data.put("access_token", pref.getString("facebookAccessToken", ""));
			
			String s = null;

			try 
			{
				s = Connection.postMethod(
						"https://api.example/AppServer/api/activity/" + feed.getId() + "/invite",
						data, "PUT", pref);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
			if (result != null)
			{
				Toast.makeText(getApplicationContext(), 
						R.string.toastInvited, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks before sharing to Facebook. No unchecks the toggle and sends nothing; an exception in
	 * either button is printed.
	 */
	private void dialogShareFacebook(final ToggleButton toggle)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(R.string.textShareFacebook);
		alertDialog.setPositiveButton(R.string.textYes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					dialog.dismiss();

					shareOnFacebook();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		alertDialog.setNegativeButton(R.string.textNo, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					dialog.dismiss();
	
					toggle.setChecked(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		alertDialog.setCancelable(true);

		AlertDialog alert = alertDialog.create();

		try
		{
			alert.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shares at once when a token is stored and the stored permission string equals the current
	 * one. Otherwise facebook() logs out and asks for a new login, and the share is then started
	 * by LoginDialogListener or by onActivityResult.
	 */
	private void shareOnFacebook()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String fbPermissions = "";
		for (String SPERMISSION : Mitmi.mPermissions) 
		{
			fbPermissions += SPERMISSION + ","; 
		}
		String fbPermissionsOld = pref.getString("fbPermissions", "");
		boolean samePermission = false;
		if (fbPermissionsOld.equals(fbPermissions))
		{
			samePermission = true;
		}

		if (pref.getString("facebookAccessToken", "").equals("") || samePermission == false)
		{
			facebook();	
		}
		else
		{
			// Any earlier share task is cancelled without interruption before the new one starts.
			if (sharePhotoOnFacebook != null)
			{
				sharePhotoOnFacebook.cancel(false);
				sharePhotoOnFacebook = null;
			}
			sharePhotoOnFacebook = new SharePhotoOnFacebook();
			sharePhotoOnFacebook.execute();
		}
	}

	/**
	 * Same confirmation flow as dialogShareFacebook, leading to shareOnTwitter.
	 */
	private void dialogShareTwitter(final ToggleButton toggle)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(R.string.textShareTwitter);
		alertDialog.setPositiveButton(R.string.textYes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					dialog.dismiss();

					shareOnTwitter();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		alertDialog.setNegativeButton(R.string.textNo, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					dialog.dismiss();
	
					toggle.setChecked(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		alertDialog.setCancelable(true);

		AlertDialog alert = alertDialog.create();

		try
		{
			alert.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With no stored token, opens ConnectTwitter with request code 20 and leaves twitterPressed
	 * set; onResume starts the share once a token is present. With a token, it shares at once.
	 */
	private void shareOnTwitter() 
	{
		String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("twitterToken", "");
		if (token.equals(""))
		{
			twitterPressed = true;
			startActivityForResult(new Intent(getApplicationContext(), ConnectTwitter.class), 20); 
		}
		else
		{
			if (sharePhotoOnTwitter != null)
			{
				sharePhotoOnTwitter.cancel(false);
				sharePhotoOnTwitter = null;
			}
			sharePhotoOnTwitter = new SharePhotoOnTwitter();
			sharePhotoOnTwitter.execute();
		}
	}

	/**
	 * Starts a new Facebook session: logs out asynchronously, then asks for authorization with the
	 * app's permissions and reports to LoginDialogListener.
	 */
	private void facebook()
	{
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");	

		//Quitar los datos de facebook
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());

		mFacebook.authorize(this, Mitmi.mPermissions,
				new LoginDialogListener());

	}

	/**
	 * Logout callbacks arrive on a background thread, so the finish event is posted to mHandler,
	 * which was created on the UI thread in onCreate.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		} 
	}

	/**
	 * Reads only the image size first, then decodes with the largest power-of-two sample size that
	 * keeps both sides at least 360. For example, 2000x1500 halves to 1000x750 and then 500x375;
	 * halving again would give 250, under 360, so the scale is 4. Returns null on any exception or
	 * OutOfMemoryError.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		FileInputStream in = null;
		try 
		{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inInputShareable = true;
			o.inPurgeable = true;
			in = new FileInputStream(f);
			BitmapFactory.decodeStream(in,null,o);
			in.close();

			final int REQUIRED_SIZE = 360;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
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
			in = new FileInputStream(f);
			// The stream opened here is closed in the finally block.
			b = BitmapFactory.decodeStream(in, null, o2);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Connection.closeQuietly(in);
		}
		return b;
	}

	/**
	 * Asks the content resolver for the MediaStore DATA column of uri. When there is no cursor or
	 * no value, it uses uri.getPath().
	 */
	public String getPath(Uri uri) 
	{
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if(cursor!=null)
		{
			try
			{
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
			finally
			{
				cursor.close();
			}
		}
		if(path==null)
		{
			path = uri.getPath();
		}

		return path;
	}

	private Uri getUriOfFile(String urlIn)
	{
		FileCache file = new FileCache(FeedComments.this);
			
		File pict;
		if (urlIn.startsWith("file") || 
				urlIn.startsWith("content://media") || 
				urlIn.contains("sdcard"))
		{
			Uri uri = Uri.parse(urlIn);
			pict = new File(getPath(uri));
		}
		else
		{
			pict = file.getFile(urlIn);
		}
		
		Uri uri = null;

		if (pict != null)
		{
			String absPath = pict.getAbsolutePath();

			if (absPath.contains("/mnt/"))
				absPath = absPath.replace("/mnt", "");
			if (absPath.contains("file:/"))
				absPath = absPath.replace("file:/", "");
			
			uri = Uri.parse("file://" + absPath);
		}
		return uri;
	}

	/**
	 * Handles the result of the authorization started by facebook(). On success, unless
	 * registerFacebook shows onActivityResult is handling it, it saves the session, stores the
	 * token and the permission string, and starts the share.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			if (!registerFacebook)
			{
				//Guardar info en el SharedPreferences...
				SessionStore.save(mFacebook, getApplicationContext());

				mFacebook.isSessionValid();

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken()); 
				String fbPermissions = "";
				for (String SPERMISSION : Mitmi.mPermissions) 
				{
					fbPermissions += SPERMISSION + ","; 
				}
				editor.putString("fbPermissions", fbPermissions);
				editor.commit();

				SessionEvents.onLoginSuccess();

				if (sharePhotoOnFacebook != null)
				{
					sharePhotoOnFacebook.cancel(false);
					sharePhotoOnFacebook = null;
				}
				sharePhotoOnFacebook = new SharePhotoOnFacebook();
				sharePhotoOnFacebook.execute();
			}
		}

		/**
		 * Each failure path shows the connection-problem toast and reports the error to
		 * SessionEvents.
		 */
		public void onFacebookError(FacebookError error) {
			mHandler.post(noResults);
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			mHandler.post(noResults);
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			mHandler.post(noResults);
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Shared by every LoginDialogListener failure path. It is posted through mHandler, so the
	 * toast is shown from the UI thread.
	 */
	private Runnable noResults = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Posts uriShare with the stored Facebook token to the share_comment endpoint. A non-null
	 * reply shows a success toast.
	 */
	private class SharePhotoOnFacebook extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String s = null;
			try
			{
				SharedPreferences pref = Prefs.get(getApplicationContext());

				HashMap<String,String> data = new HashMap<String,String>();
				data.put("user_id", userMeID);
				data.put("picture_url", uriShare);
				data.put("facebook_token", pref.getString("facebookAccessToken", ""));
				s = Connection.postMethod("https://api.example/AppServer/api/activity/" + feed.getId() + "/share_comment", data, "POST", pref);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (result != null)
			{
				Toast.makeText(getApplicationContext(), 
						R.string.textShareCorrect, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Same as SharePhotoOnFacebook, but it sends the stored Twitter token and secret.
	 */
	private class SharePhotoOnTwitter extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String s = null; 
			try
			{
				SharedPreferences pref = Prefs.get(getApplicationContext());
				HashMap<String,String> data = new HashMap<String,String>();

				data.put("user_id", userMeID);
				data.put("picture_url", uriShare);
				data.put("twitter_token", pref.getString("twitterToken", ""));
				data.put("twitter_token_secret", pref.getString("twitterTokenSecret", ""));
				s = Connection.postMethod("https://api.example/AppServer/api/activity/" + feed.getId() + "/share_comment", data, "POST", pref);
			}  
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (result != null)
			{
				Toast.makeText(getApplicationContext(), 
						R.string.textShareCorrect, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads selectedImage as a photo comment. onPreExecute adds a comment with empty content and
	 * the local URI, so the adapter draws it as a photo at once. On success the response string
	 * becomes its picture, which also shows the share toggles.
	 */
	private class SendCommentPhotoToServer extends AsyncTask<Uri, Void, String> 
	{		
		private Comments newComment;
		
		@Override
		protected void onPreExecute() 
		{
			// Counted before the upload starts, as in SendMessageToServer, so that updateComments
			// waits for it.
			arraySendingComments.add(1);
			
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}	

			newComment = new Comments();
			
			newComment.setCommenter_id(userMeID);
			newComment.setCommenter_name(Login.mUserMe.getName());
			newComment.setCommenter_picture(Login.mUserMe.getPicture());
			// selectedImage must already have been set by onActivityResult. It is read here, on
			// the UI thread, before the upload begins.
			newComment.setUriInSD(selectedImage.toString());
			newComment.setContent("");
			newComment.setTimestamp((System.currentTimeMillis()/1000L));
			
			arrayComments.add(0, newComment);
			
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			desHabilitar();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled()
		{
			sendFinished();
			habilitar();
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Uri... picture) 
		{
			String s = null; 
			try
			{
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("user_id", userMeID);
				data.put("commentContent", "");
				data.put("commentPicture", picture[0].toString());
				
				if (feed.getType() != null && feed.getType().equals("facebook"))
				{
					SharedPreferences pref = Prefs.get(getApplicationContext());
					String fbtoken = pref.getString("facebookAccessToken", "");
					data.put("fb_token", fbtoken);
				}

				s = Connection.postMultiPart("https://api.example/AppServer/api/feed/" + feed.getId() + "/comment", 
						data, 
						"POST", 
						getApplicationContext());
				
				FlurryAgent.logEvent("Pantalla actividad: dejar comentario");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}

			sendFinished();
			
			if (result != null)
			{
				// If the comment is no longer in arrayComments, pos is -1 and only the local store
				// below is written.
				int pos = arrayComments.indexOf(newComment);
				if (pos != -1)
				{
					arrayComments.get(pos).setPicture(result);
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			habilitar();
			
			if (result != null)
			{
				planesBD.insertarMensaje(id_mitmi, "", result, String.valueOf(newComment.getTimestamp()), 
						newComment.getCommenter_id(), newComment.getCommenter_name(), 
						newComment.getCommenter_picture());
				planesBD.aumentarComentarios(id_mitmi);
			}
			
			super.onPostExecute(result);
		}
	}

	/**
	 * Marks the screen as no longer in front and cancels pending work. Sends are cancelled with
	 * cancel(false), so their onCancelled still lowers the pending count; the refresh is cancelled
	 * with cancel(true), which may interrupt its request.
	 */
	@Override
	protected void onPause() 
	{
		isInFeedComments = false;
	
		if (sendMessage != null)
		{
			sendMessage.cancel(false);
		}
		if (sendCommentPhoto != null)
		{
			sendCommentPhoto.cancel(false);
		}
		if (updateCommentsAsync != null)
		{
			updateCommentsAsync.cancel(true);
		}
		super.onPause();
	}

	/**
	 * Finishes a pending Twitter share, reloads the user id and Login.mUserMe, publishes
	 * isInFeedComments and FEED_ACTUAL_ID, and refreshes the comments unless the screen was opened
	 * from a notification.
	 */
	@Override
	protected void onResume() 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		//Twitter
		if (twitterPressed)
		{
			String token = pref.getString("twitterToken", ""); 
			if (!token.equals(""))
			{
				if (sharePhotoOnTwitter != null)
				{
					sharePhotoOnTwitter.cancel(false);
					sharePhotoOnTwitter = null;
				}
				sharePhotoOnTwitter = new SharePhotoOnTwitter();
				sharePhotoOnTwitter.execute();
				twitterPressed = false;
			}				
		}

		userMeID = pref.getString("userID", "");
		
		// Login.mUserMe is restored from its serialized copy in the preferences, or set to an
		// empty Person, because sendMessage and the photo upload read its name and picture.
		if(Login.mUserMe == null)
		{
			//Si no hay usuario definido, cojo de la preferencia
			String serializedMUserMe = pref.getString("Login.mUserMe", "");
			if(!serializedMUserMe.equals(""))
				Login.mUserMe = (Person)SerializeObjects.stringToObject(serializedMUserMe);
			else
				Login.mUserMe = new Person();
		}
		
		isInFeedComments = true;
		
		if (feed != null)
			FeedComments.FEED_ACTUAL_ID = feed.getId();
		
		// For a notification launch, the refresh comes from rellenoFeed and GetPlanInfo in
		// onCreate.
		if (!fromNotification)
		{	
			needsToUpdate = true;
			updateComments(0);
		}
		
		super.onResume();
	}

	/**
	 * Fetches comments for the plan. Timestamp 0 asks for the whole list; any other value is sent
	 * as ts and marks the result as new comments to merge in. Plans of type facebook use the
	 * fb_comments endpoint with the token and without ts, though lastComments still follows the
	 * timestamp.
	 */
	private class updateCommentsAsync extends AsyncTask<Long, Void, Integer>
	{
		private String dataActivity;
		private boolean lastComments;

		@Override
		protected void onPreExecute() 
		{
			if (progressBar == null)
			{
				progressBar = (ProgressBar) findViewById(R.id.progressBarTab);
			}

			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Long... timestamp) 
		{
			try
			{
				lastComments = false; 
				
				SharedPreferences pref = Prefs.get(getApplicationContext());

				String urlQuery = "";
				if (timestamp[0] != 0)
					urlQuery = "&ts=" + timestamp[0];
				
				if (!urlQuery.equals(""))
					lastComments = true;
				
				String url;
				
				if (feed.getType() != null && feed.getType().equals("facebook"))
				{
					url = "https://api.example/AppServer/api/activity/" + feed.getId() + "/fb_comments?" + "fb_token=" + pref.getString("facebookAccessToken", "");
				}
				else
				{
					url = "https://api.example/AppServer/api/feed/" + feed.getId() +"/comments?user_id=" + userMeID + urlQuery; 
				}
				
				dataActivity = Connection.getURLContent(url, pref); 
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The result travels through dataActivity; the Integer returned is always null.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Cleared whether or not the fetch worked, so another refresh needs the flag set
			// again.
			needsToUpdate = false;
			
			if (dataActivity != null)
			{
				getNewComments(dataActivity, lastComments);
			}
			if (progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			
			habilitar();
			
			super.onPostExecute(result);
		}
	}

	/**
	 * A full result replaces arrayComments, while a partial one is added to it. A comment joins
	 * the list only when Comments.findComment finds none with its id, but every parsed comment is
	 * passed to insertarMensaje. The list is then sorted newest first. Malformed JSON stops the
	 * loop and skips the sort, keeping the comments already added.
	 */
	private void getNewComments(String data, boolean lastComments) 
	{
		try 
		{
			if (!lastComments)
			{
				arrayComments = new ArrayList<Comments>();
			}
			
			JSONArray arrayJSONComments = new JSONArray(data);
			for(int i = 0; i < arrayJSONComments.length(); i++)
			{
				JSONObject objectComments = (JSONObject) arrayJSONComments.getJSONObject(i);
				
				Comments comments = new Comments();
				// A missing picture or content is written locally as an empty string but left
				// unset on the Comments object.
				String picture = "";
				String content = "";

				if (objectComments.has("picture"))
				{
					picture = objectComments.getString("picture");
					comments.setPicture(picture);
				}
				
				if (objectComments.has("id"))
				{
					String id = objectComments.getString("id");
					comments.setId(id);
				}
				
				if (objectComments.has("content"))
				{
					content = objectComments.getString("content");
					comments.setContent(content);
				}
										
				if (objectComments.has("timestamp"))
				{
					comments.setTimestamp((long)objectComments.getDouble("timestamp"));
				}
				
				if (objectComments.has("commenter_id"))
				{
					comments.setCommenter_id(objectComments.getString("commenter_id"));
				}
				
				if (objectComments.has("commenter_name"))
				{
					comments.setCommenter_name(objectComments.getString("commenter_name"));
				}
				
				if (objectComments.has("commenter_picture"))
				{
					comments.setCommenter_picture(objectComments.getString("commenter_picture"));
				}
				
				if (objectComments.has("commenter_picture_big"))
				{
					comments.setPictureBig(objectComments.getString("commenter_picture_big"));
				}

				if (!Comments.findComment(arrayComments, comments.getId()))
				{
					arrayComments.add(0, comments);
				}
				
				planesBD.insertarMensaje(feed.getId(), content, picture, String.valueOf(comments.getTimestamp()), 
						comments.getCommenter_id(), comments.getCommenter_name(), 
						comments.getCommenter_picture());
			}
			Comments.sortArrayListTimestampReverse(arrayComments);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
	}

	private ListView listView;
	/**
	 * Request codes, kept apart from each other and from 20, 30 and the Facebook code so that
	 * onActivityResult can tell the results apart.
	 */
	private final int EDIT_PLACE = 150;
	private final int EDIT_DATE = 155;
	private final int EDIT_DESCRIPTION = 160;
	private final int INVITE = 165;

	/**
	 * Runs for UPDATE_UI_ACTION broadcasts. It forces a refresh with the broadcast's timestamp,
	 * where 0 (no extra) means the full list, and sets fromNotification so that onResume does not
	 * start another full refresh.
	 */
	private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			needsToUpdate = true;
			
			long timestamp = 0;
			if (intent != null &&
					intent.getExtras() != null)
			{
				timestamp = intent.getLongExtra("timestamp", 0);
			}
			
			FeedComments.this.fromNotification = true;
			updateComments(timestamp);
		}
	};

	/**
	 * Starts a refresh only when one was asked for and no send is pending, cancelling and
	 * replacing a refresh that is already running. A request held back here is taken up by
	 * sendFinished when the last send ends.
	 */
	private void updateComments(long timestamp)
	{
		if (needsToUpdate && arraySendingComments.size() == 0)
		{ 
			if (updateCommentsAsync != null)
			{
				updateCommentsAsync.cancel(true);
				updateCommentsAsync = null;
			}

			updateCommentsAsync = new updateCommentsAsync();
			updateCommentsAsync.execute(timestamp);
		}
	}

	/**
	 * Posts after 100 ms so the list has laid out its rows before it selects and scrolls to the
	 * position adapter.getCount(), one past the last row.
	 */
	private void scrollMyListViewToBottom() 
	{
		listView.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Select the last row so it will scroll into view...
				try
				{
					listView.setSelection(adapter.getCount());
					listView.smoothScrollToPosition(adapter.getCount());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 100);
	}

	@Override
	protected void onDestroy() 
	{		
    	try
    	{
            // unregisterReceiver throws when the receiver is not registered. That exception is
            // printed and ignored.
            unregisterReceiver(mUpdateUIReceiver);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
		super.onDestroy();
	}
	
	/**
	 * Opens the analytics sessions. onStop closes them, so the two must stay paired.
	 */
	@Override  
	public void onStart() 
	{  
		super.onStart();  
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}  
	
	@Override  
	public void onStop() 
	{  
		super.onStop();  
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Builds the same date text as the header row, for the title of the date context menu: the
	 * time left for a plan under way, otherwise the interval name, the relative start time or the
	 * no-date string.
	 */
	private String getTime()
	{
		String result = "";
		
		if (feed.getSectionNumber() == 5) //Se esta celebrando
		{
			long endDate = (long)feed.getEndDate()*1000;
			long now = System.currentTimeMillis();

			long remaining = endDate - now;
			String time;

			if (remaining/(60*1000) <= 60)
				time = remaining/(60*1000) + " min";
			else if (remaining/(60*1000) <= 1440)
				time = remaining/(60*60*1000) + " h";
			else
				time = remaining/(24*60*60*1000) + getResources().getString(R.string.stringDays);

			time = getResources().getString(R.string.endIn) + time;

			result = time;
		}
		else
		{
			if (feed.getDateInterval() != null)
			{
				result = ActivityWhenSelection.getCategoryName(feed.getDateInterval(), getApplicationContext());
			}
			else if (feed.getStartDate() > 0)
			{
				String fecha = RelativeTime.getRelativeTime(feed.getStartDate(), false, false);
				result = fecha;
			}
			else
			{
				result = getString(R.string.textNoDate);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the menu for the button just clicked. The full place menu appears only when the
	 * plan's latitude is not 0, and the full date menu only when there is an interval or a start
	 * date.
	 */
	@Override
	// Creates the menu items
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    MenuInflater inflater = getMenuInflater();
	    
	    if (menuForPlace)
		{
	    	menu.setHeaderTitle(feed.getPlaceName());
	    	if (feed.getPlaceLat() != 0)
	    		inflater.inflate(R.menu.feed_place, menu);
	    	else
	    		inflater.inflate(R.menu.feed_place_single, menu);
		}
	    else
	    {
	    	menu.setHeaderTitle(getTime());
	    	if (feed.getDateInterval() != null || feed.getStartDate() > 0)
	    		inflater.inflate(R.menu.feed_date, menu);
	    	else
	    		inflater.inflate(R.menu.feed_date_single, menu);
	    }
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * change_date and change_place open editors whose results come back under EDIT_DATE and
	 * EDIT_PLACE. add_to_calendar passes the dates converted from seconds to milliseconds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.change_date:
	        {
				Intent intent = new Intent(getApplicationContext(), ActivityWhenSelection.class);
				intent.putExtra("fromEditPlan", true);
				
				startActivityForResult(intent, EDIT_DATE);  
	        	break;
	        }
	        case R.id.add_to_calendar:
	        {
	        	Intent intent = new Intent(getApplicationContext(), ChooseCalendar.class);
	        	
	        	intent.putExtra("beginTime", (long) feed.getStartDate() * 1000L);
	        	intent.putExtra("endTime", (long) feed.getEndDate() * 1000L);
	        	intent.putExtra("title", feed.getMessage());
	        	intent.putExtra("eventLocation", feed.getPlaceName());
	        	
	        	startActivity(intent);
	        	break;
	        }
	        case R.id.change_place:
	        {
				Intent intent = new Intent(getApplicationContext(), ActivityWhereNew.class);
				intent.putExtra("fromEditPlan", true);
				startActivityForResult(intent, EDIT_PLACE);  
	        	break;
	        }
	        case R.id.how_to_go_to_place:
	        {
				// Opens a map for plans with coordinates. The label is the place name unless it is
				// empty or the text null, and the address otherwise. For example, lat 1.5, lon
				// 2.25 and the name Park give geo:1.5,2.25?q=Park.
				if (feed != null && feed.getPlaceLat() != 0)
				{
					String address = feed.getPlaceAddress();
					
					if (feed.getPlaceName() != null && !feed.getPlaceName().equals("") && 
							!feed.getPlaceName().equals("null"))
					{
						address = feed.getPlaceName();
					}
					
					String mapURL = "geo:" + feed.getPlaceLat() + "," + feed.getPlaceLon() + "?q=" + address; 
					Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(mapURL));
					try
					{
						startActivity(intentMap);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				break;
	        }
	        default:
	            break;
	    }

	    return super.onContextItemSelected(item);
	}
}
