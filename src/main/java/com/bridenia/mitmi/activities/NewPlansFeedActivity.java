/*
 * Shows the signed-in user's own plans as a pull-to-refresh list, first from the local PlanesBBDD
 * cache and then from the server feed, and lets the user comment, mark attendance or delete a
 * plan. GetFeed downloads JSON, parserFeed turns it into Feed objects grouped into time sections,
 * and FeedAdapter binds the shared arrayFeed list to rows. Attendance and deletion change
 * arrayFeed, the local database and the server through SendLike and DeletePlan. Side menus, the
 * arc menu and results from other activities all go through handlerIntents or onActivityResult,
 * which start other screens or reload the feed.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.FENBETRA.EventsData;
import com.FENBETRA.PlanesBBDD;
import com.arcMenu.ArcMenu;
import com.aviary.android.feather.FeatherActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.feed.FutureCheckinActivity;
import com.bridenia.mitmi.friends.ChoosePicture;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.bridenia.sectionlist.SectionListAdapterFeed;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewPlansFeedActivity extends Activity implements AnimationLayout.Listener {

	private ImageButton  buttonProfile, buttonAdd;
	private ImageView imageSeparator, imageSeparator2;
	protected AnimationLayout mLayout;
	private ProgressBar progressBar;
	/**
	 * Set false in onCreate and true on the first onResume, which starts the first GetFeed.
	 */
	private boolean isViewCreated;
	private EventsData ev;
	private SlidingMenu menuDesplegable;
	private Toast toast;
	/**
	 * Time in milliseconds of the back press that showed the exit toast; zero means none yet, so
	 * the first press always shows the toast.
	 */
	private long lastBackPressTime = 0;
	private PlanesBBDD planesBBDD;
	/**
	 * Held as a Context but cast to Activity when passed to the image loader, so it must always be
	 * this activity.
	 */
	private Context father;
	private PullToRefreshListView listView;
	private FeedAdapter adapter;
	
	/**
	 * Single list shared by the adapter, the click listeners, the parser and the delete task; it
	 * is replaced as a whole by instanciaLista and parserFeed, and changed in place by likes,
	 * comment results and deletion.
	 */
	private ArrayList<Feed> arrayFeed;
	/**
	 * Request code for FeedComments; its result carries back an updated Feed and its position,
	 * which replaces that entry in arrayFeed.
	 */
	public static final int OPEN_COMMENTS = 706;
	/**
	 * At most one like request and one feed download are kept; starting a new one cancels the
	 * previous task first.
	 */
	private SendLike sendLike;
	private GetFeed getFeed;
	private SectionListAdapterFeed sectionAdapter;

	// Views del menu lateral
	private TextView textLateralMyPlans, textLateralNews, textLateralFriends,
	textLateralMitpoints, textLateralChats, textLateralProfile, textActivityTitle;
	
	// uri para guardar las fotografías
	private Uri imageUri;
	
	
	/**
	 * Builds the arc menu, the animated sidebar, the pull-to-refresh list and the sliding menu,
	 * then fills the list from the local database so rows appear before any download finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_plans_feed_activity);

		// Menú Arco Mitmipoints
		ArcMenu menu = (ArcMenu) findViewById(R.id.arcMenu);
		// The three arc menu items do not start activities themselves; each posts a message with a
		// "menuIntent" code to handlerIntents, delayed by 700 ms.
		ImageView camara = new ImageView(this);
		camara.setImageResource(R.drawable.arcmenu_photo);
		menu.addItem(camara, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handlerIntents.obtainMessage();
				Bundle b = new Bundle();
				b.putString("menuIntent", "arcMenuPhoto");
				msg.setData(b);
				handlerIntents.sendMessageDelayed(msg, 700);
			}
		});

		ImageView plan = new ImageView(this);
		plan.setImageResource(R.drawable.arcmenu_plan);
		menu.addItem(plan, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handlerIntents.obtainMessage();
				Bundle b = new Bundle();
				b.putString("menuIntent", "arcMenuCheckin");
				msg.setData(b);
				handlerIntents.sendMessageDelayed(msg, 700);
			}
		});

		ImageView proposal = new ImageView(this);
		proposal.setImageResource(R.drawable.arcmenu_proposal);
		menu.addItem(proposal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handlerIntents.obtainMessage();
				Bundle b = new Bundle();
				b.putString("menuIntent", "arcMenuProposal");
				msg.setData(b);
				handlerIntents.sendMessageDelayed(msg, 700);
			}
		});

		isViewCreated = false;

		// Objeto para el menú lateral
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);

		// Botones para añadir plan y seleccionar amigos
		buttonProfile = (ImageButton) findViewById(R.id.buttonProfileTabFriend);
		buttonAdd = (ImageButton) findViewById(R.id.buttonProfile2);
		imageSeparator = (ImageView) findViewById(R.id.imageViewTabSeparator);
		imageSeparator2 = (ImageView) findViewById(R.id.imageViewTabSeparator2);
		progressBar = (ProgressBar) findViewById(R.id.progressBarTab);

		listView = (PullToRefreshListView) findViewById(R.id.listViewFeedActivity);
		listView.setFadingEdgeLength(0);
		listView.setVerticalFadingEdgeEnabled(false);
		
		// Pulling down cancels any running download and starts a new GetFeed with no page
		// argument, so the request is the first page only.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	// Do work to refresh the list here.
		    	if (getFeed != null) {
					getFeed.cancel(true);
					getFeed = null;
				}
				getFeed = new GetFeed();
				getFeed.execute();
		    }
		});
		
		// Creamos nuestro menú deslizable
		menuDesplegable = new SlidingMenu(this);
		menuDesplegable.setMode(SlidingMenu.LEFT);
		menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
		menuDesplegable.setShadowDrawable(R.drawable.shadow);
		menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuDesplegable.setFadeDegree(0.35f);
		menuDesplegable.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menuDesplegable.setMenu(R.layout.menu_lateral_opciones);


		// Base de datos de eventos
		ev = new EventsData(this);
		father = this;

		// The database, cached list and adapter are created together; the adapter needs arrayFeed,
		// which instanciaLista fills from planesBBDD, so the order of these three steps matters.
		synchronized (this) {
			planesBBDD = new PlanesBBDD(getApplicationContext());
			instanciaLista();
			adapter = new FeedAdapter();
			listView.setAdapter(adapter);
		}
		
	}










	/**
	 * Loads the plans stored for the current userID from planesBBDD and makes that list the
	 * adapter's data; with no stored userID the empty string is used as the key.
	 */
	private void instanciaLista() {

		SharedPreferences prefs = Prefs.get(getApplicationContext());
		String id = prefs.getString("userID", "");
		// Replaces the field with a new list rather than adding to it, so anything held in the old
		// list is dropped.
		arrayFeed = (ArrayList<Feed>) planesBBDD.getAllPlanesMios(id);

	}
	//===========================================================
	// 	DESCARGAMOS LOS PLANES
	//===========================================================
	private class GetFeed extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The shared progress bar is shown for the whole download and hidden again in
			// onPostExecute whatever the result.
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}



		@Override
		protected String doInBackground(String... arg0) {

			SharedPreferences prefs = Prefs.get(getApplicationContext());
			String nextPage = "";
			// An optional first argument is appended to the query unchanged, so a caller must pass
			// it already formatted as extra query text; the shown calls pass nothing.
			if (arg0 != null && arg0.length > 0) {
				nextPage = arg0[0];
			}
			final String id = prefs.getString("userID", "");
			final String url = "https://api.backend.example/AppServer/api/feed?user_id=" + id + nextPage;
			String retorno = null;
			try {
				retorno = Connection.getURLContent(url, prefs);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in download or parsing returns null, which tells onPostExecute to
				// leave the adapter untouched.
				retorno = null;
			}
			return retorno;
		}


		@Override
		protected void onPostExecute(String result) {

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (result != null) {
				// Parsed here, on the UI thread, as the adapter on screen reads arrayFeed.
				parserFeed(result);
				// The adapter is normally set in onCreate, so this branch only runs if it was
				// never created; it also builds a section adapter over the same list, which is not
				// attached to the list view here.
				if (adapter == null) {

					adapter = new FeedAdapter();
					listView.setAdapter(adapter);
					sectionAdapter = new SectionListAdapterFeed(getLayoutInflater(), adapter, arrayFeed, null);
				}
				else{
					// The adapter reads the arrayFeed field on every call, so a notify is enough
					// to show the list that parserFeed just assigned.
					adapter.notifyDataSetChanged();
				}


			}
			// The pull-to-refresh header is closed and the list scrolled to the top even when the
			// download failed, so the spinner never stays stuck.
			listView.onRefreshComplete();
			listView.scrollToPosition(0);
			super.onPostExecute(result);
		}
	}


	//==============================================================================
	//	PARSER DE DATOS DE PLANES
	//==============================================================================
	private void parserFeed(String dataFeed){

		// Tiempo actual
		final long timeNow = System.currentTimeMillis()/1000;

		// Calendario para sacar el número de día hoy y el de mañana
		Calendar calHoy = Calendar.getInstance();
		// Today's day of the year is read before the loop because calHoy is later reused to hold
		// each plan's start date.
		int dayToday = calHoy.get(Calendar.DAY_OF_YEAR);		
		int yearToday = calHoy.get(Calendar.YEAR);
		Calendar calManana = Calendar.getInstance();
		calManana.add(Calendar.DAY_OF_YEAR, 1);

		try {

			// Parseamos el JSON
			JSONArray jArray = new JSONArray(dataFeed);
			// The list is replaced once the JSON array is read; if parsing throws part way, the
			// plans added so far stay in arrayFeed and the rest are lost.
			arrayFeed = new ArrayList<Feed> ();
			long dateStart = 0, dateEnd = 0;
			for (int i = 0; i < jArray.length(); i++) {
				Feed feed = new Feed();
				// Las fechas son de cada plan
				dateStart = 0;
				dateEnd = 0;

				final JSONObject objectResult = jArray.getJSONObject(i);
				if (objectResult.has("id")) {
					feed.setId(objectResult.getString("id"));
				}
				if (objectResult.has("description")) {
					feed.setMessage(objectResult.getString("description"));
				}
				if (objectResult.has("category")) {
					feed.setType(objectResult.getString("category"));

					// Every category other than "facebook" is stored as "CHECK_IN", so the rest of
					// the code only ever sees those two types.
					if (feed.getType() != null && !feed.getType().equals("facebook")) {
						feed.setType("CHECK_IN");
					}
				}
				if (objectResult.has("picture")) {
					feed.setObjectUrl(objectResult.getString("picture"));
				}
				if (objectResult.has("lat")) {
					feed.setPlaceLat(objectResult.getDouble("lat"));
				}
				if (objectResult.has("lon")) {
					feed.setPlaceLon(objectResult.getDouble("lon"));
				}
				if (objectResult.has("dateStart")) {
					feed.setStartDate(objectResult.getLong("dateStart"));
					dateStart = objectResult.getLong("dateStart");
				}
				if (objectResult.has("dateInterval")) {
					feed.setDateInterval(objectResult.getString("dateInterval"));
				}
				if (objectResult.has("dateEnd")) {
					feed.setEndDate(objectResult.getLong("dateEnd"));
					dateEnd = objectResult.getLong("dateEnd");
				}
				if (objectResult.has("cancelled")) {
					feed.setCancelled(objectResult.getBoolean("cancelled"));
				}
				if (objectResult.has("goingCount")) {
					feed.setLikesCount(objectResult.getInt("goingCount"));
				}
				if (objectResult.has("going")) {
					feed.setLike(objectResult.getBoolean("going"));
				}
				if (objectResult.has("number_comments")) {
					feed.setCommmentsCount(objectResult.getInt("number_comments"));
				}
				// The host object becomes the Feed's actor; getView reads its picture without a
				// null check, so rows depend on each plan having a host.
				if (objectResult.has("host")) {
					final JSONObject objectHost = objectResult.getJSONObject("host");
					Person p = new Person();
					if (objectHost.has("id")) {
						p.setUserID(objectHost.getString("id"));
					}
					if (objectHost.has("name")) {
						p.setName(objectHost.getString("name"));
					}
					if (objectHost.has("picture")) {
						p.setPicture(objectHost.getString("picture"));
					}
					if (objectHost.has("pictureBig")) {
						p.setPictureBig(objectHost.getString("pictureBig"));
					}
					if (objectHost.has("hometown")) {
						p.setHometown(objectHost.getString("hometown"));
					}

					feed.setActor(p);
				}
				// Place fields come after the top-level lat and lon, so place coordinates
				// overwrite them when both are present.
				if (objectResult.has("place")) {
					final JSONObject objectPlace = objectResult.getJSONObject("place");
					String address = null;
					if (objectPlace.has("address")) {
						feed.setPlaceAddress(objectPlace.getString("address"));
						address = objectPlace.getString("address");
					}
					if (objectPlace.has("name")) {
						feed.setPlaceName(objectPlace.getString("name"));
						feed.setLocationName(objectPlace.getString("name"));
					} else if (address != null) {
						feed.setPlaceName(address);
					}
					if (objectPlace.has("lat")) {
						feed.setPlaceLat(objectPlace.getDouble("lat"));
					}
					if (objectPlace.has("lon")) {
						feed.setPlaceLon(objectPlace.getDouble("lon"));
					}
				}
				

				// A plan without a start date gives 0 here, which is the day of the year of the
				// epoch start in the local time zone; it only matters for the today and tomorrow
				// tests.
				calHoy.setTimeInMillis(dateStart*1000);
				int dayPlan = calHoy.get(Calendar.DAY_OF_YEAR);
				int yearPlan = calHoy.get(Calendar.YEAR);
				
				// Sección de tiempos
				if (dateStart == 0 && dateEnd == 0) {
					feed.setSectionNumber(1);
					feed.setActivitySection(getResources().getString(R.string.activitySectionProposal));
				} else if (dateEnd < timeNow && (dateEnd != 0 || dateStart < timeNow)) {
					feed.setSectionNumber(0);
					feed.setActivitySection(getResources().getString(R.string.activitySectionPast));
				} else if (dateStart < timeNow && timeNow < dateEnd) {
					feed.setSectionNumber(5);
					feed.setActivitySection(getResources().getString(R.string.activitySectionNow));
				} else if (dateStart > timeNow && dayToday == dayPlan && yearToday == yearPlan) {
					feed.setSectionNumber(4);
					feed.setActivitySection(getString(R.string.activitySectionToday));
				} else if (dateStart > timeNow && calManana.get(Calendar.DAY_OF_YEAR) == dayPlan && calManana.get(Calendar.YEAR) == yearPlan) {
					feed.setSectionNumber(3);
					feed.setActivitySection(getString(R.string.activitySectionTomorrow));
				} else if (timeNow < dateStart) {
					feed.setSectionNumber(2);
					feed.setActivitySection(getResources().getString(R.string.activitySectionProgrammed));
				}

				arrayFeed.add(feed);
				// Kept on the device as the feed screen keeps its items, for the next start and the "I go" count.
				planesBBDD.insertarPlan(feed.getId(), String.valueOf(feed.getStartDate()), String.valueOf(feed.getEndDate()),
						feed.getDateInterval(), feed.getPlaceName(), String.valueOf(feed.getPlaceLat()), String.valueOf(feed.getPlaceLon()),
						feed.getPlaceAddress(), feed.getObjectUrl(), feed.getMessage(), feed.getActor().getUserID(),
						feed.getActor().getName(), feed.getActor().getPicture(), feed.isLike(), feed.getLikesCount(),
						feed.getCommmentsCount(), String.valueOf(feed.getTimestamp()));
			}
			// The list is reordered by Feed.sortArrayListCategory after all plans are read, so
			// positions used later refer to this sorted order.
			Feed.sortArrayListCategory(arrayFeed);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Facebook session used when a Facebook plan is opened; it is created on demand in facebook()
	 * or in the activity-result handling.
	 */
	private Facebook mFacebook;
	/**
	 * Set true once the activity-result path has stored the session, after which
	 * LoginDialogListener skips saving it again.
	 */
	private boolean registerFacebook;
	/**
	 * Row position remembered before the login starts so the comments screen for that plan can be
	 * opened when login succeeds.
	 */
	private int feedFacebookPosition;
	/**
	 * Starts a new Facebook login: it creates a fresh session, asks for logout of any stored one,
	 * then authorizes with the app's permission list, so the user is asked again even if a token
	 * was saved.
	 */
	private void facebook(){
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
		mFacebook.authorize(this, Mitmi.mPermissions, new LoginDialogListener());
	}
	@SuppressWarnings("deprecation")
	private final class LoginDialogListener  implements Facebook.DialogListener {
		public void onComplete(Bundle values) {

			if (registerFacebook == false) {
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String fbPermissions = "";
				// Permissions are saved as one string, each followed by a comma, for example
				// "a,b,"; the row click listeners rebuild the same string to decide whether a new
				// login is needed.
				for (String permission : Mitmi.mPermissions) {
					fbPermissions += (permission +",");
				}
				editor.putString("fbPermissions", fbPermissions);
				editor.commit();
				SessionEvents.onLoginSuccess();
				startFeedfacebook(feedFacebookPosition);
			
			}

		}
		public void onFacebookError(FacebookError error) {
			// The toast is posted through a new Handler rather than shown directly from the
			// callback.
			new Handler().post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
				}
			}); 
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			new Handler().post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
				}
			}); 
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Only signals the end of logout to SessionEvents, posted through a Handler; the logout
	 * response itself is ignored.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			new Handler().post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Opens FeedComments for the plan at a position, guarded so an out-of-range or null entry
	 * opens nothing; the result returns under OPEN_COMMENTS.
	 */
	private void startFeedfacebook(final int position){

		if (position >= 0 && arrayFeed != null && position < arrayFeed.size() && arrayFeed.get(position) != null) {
			Intent i2 = new Intent(getApplicationContext(), FeedComments.class);
			i2.putExtra("feed", (Parcelable) arrayFeed.get(position));
			i2.putExtra("position", position);
			startActivityForResult(i2, OPEN_COMMENTS);
			
		}
	}

	// Abre el editor de fotos con filtros sobre la imagen de imageUri
	private void takePhotoWithFilters() {
		Intent featherIntent = new Intent(this, FeatherActivity.class);
		featherIntent.setData(imageUri);
		featherIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
		featherIntent.putExtra("output", imageUri);
		featherIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		featherIntent.putExtra("output-quality", 85);
		featherIntent.putExtra("tools-list", FeedActivity.AVIARY_FILTERS);
		featherIntent.putExtra("stickers-enable-external-pack", false);
		featherIntent.putExtra("effect-enable-fast-preview", true);
		featherIntent.putExtra("effect-enable-external-pack", false);
		featherIntent.putExtra("max-image-size", 800);
		startActivityForResult(featherIntent, GETPICTURE_FEED);
	}

	//==============================================================================
	//	ADAPTERS
	//==============================================================================
	private class FeedAdapter extends BaseAdapter{
		/**
		* The layout inflater to inflate each item's view
		*/
		private LayoutInflater mLayoutInflater;
		/**
		 * Reloaded on each bind that shows a cached image, then started on that row's picture.
		 */
		private Animation fade;

		/**
		 * Image loader para las imágenes
		 */
		private ImageLoader imageLoader;
		/**
		 * Caches the row's child views in the row tag so findViewById and typeface setup run only
		 * when a row is first inflated.
		 */
		private class ViewHolder{
			private ImageView imageActor, imageFeed, imageViewFeedCheckinDate, imageFacebook,
			globo_comentarios;
			private TextView textMessage, textTimestamp, textButtonComment, textButtonGo, textButtonNumberGo, textButtonNumberComments,
			textCheckinPlace, textCheckinDate;
			private ProgressBar progressBar;
			private LinearLayout buttonComment, buttonGo;
			private LinearLayout linearCheckin, linearPlace, linearTime, linearFeedButtons;
			private LinearLayout feedItem;
		}

		/**
		 * Constructor 
		 */
		public FeedAdapter() {
			super();
			//initialize the layout inflater
			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoader = new ImageLoader(getApplicationContext());
		}

		@Override
		public int getCount() {
			// A null list is shown as an empty list rather than failing.
			return (arrayFeed != null)?arrayFeed.size() : 0;
		}

		/**
		 * Items are read straight from arrayFeed by position in the listeners, not through getItem
		 * or getItemId.
		 */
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

			final ViewHolder view;
			if (convertView == null) {
				// Creamos el viewHolder para guardar nuestras vistas
				view = new ViewHolder();

				convertView = mLayoutInflater.inflate(R.layout.feed_item, parent, false);
				// The row itself is focusable while feedItem is not, which leaves the context menu
				// and clicks to feedItem's own listeners.
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				//ViewHolder                
				view.imageActor= (ImageView) convertView.findViewById(R.id.imageViewFeedActor);
				view.textMessage = (TextView) convertView.findViewById(R.id.textFeedMessage);
				view.textMessage.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				view.imageFeed = (ImageView) convertView.findViewById(R.id.imageViewFeedFoto);
				view.imageViewFeedCheckinDate = (ImageView) convertView.findViewById(R.id.imageViewFeedCheckinDate);
				view.buttonComment = (LinearLayout) convertView.findViewById(R.id.buttonFeedComment);
				view.buttonGo = (LinearLayout) convertView.findViewById(R.id.buttonFeedGo);
				view.textButtonGo = (TextView) convertView.findViewById(R.id.textButtonFeedGo);
				view.textButtonGo.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				view.textButtonNumberComments = (TextView) convertView.findViewById(R.id.textButtonFeedNumberComments);
				view.textButtonNumberComments.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				view.textButtonNumberGo = (TextView) convertView.findViewById(R.id.textButtonFeedNumberGo);
				view.textButtonNumberGo.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				view.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarLoading);
				view.linearCheckin = (LinearLayout) convertView.findViewById(R.id.relativeLayoutFeedCheckin);
				view.linearPlace = (LinearLayout) convertView.findViewById(R.id.linearLayoutFeedPlace);
				view.textCheckinPlace = (TextView) convertView.findViewById(R.id.textViewFeedCheckinPlace);
				view.textCheckinPlace.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				view.textCheckinDate = (TextView) convertView.findViewById(R.id.textViewFeedCheckinDate);
				view.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				view.textTimestamp = (TextView) convertView.findViewById(R.id.textFeedTimestamp);
				view.textTimestamp.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				view.textButtonComment = (TextView) convertView.findViewById(R.id.textButtonFeedComment);
				view.textButtonComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				view.feedItem = (LinearLayout) convertView.findViewById(R.id.feedItem);
				view.feedItem.setFocusable(false);
				view.linearTime = (LinearLayout) convertView.findViewById(R.id.linearLayoutFeedTime);
				view.imageFacebook = (ImageView) convertView.findViewById(R.id.imageViewFacebookPlan);
				view.linearFeedButtons = (LinearLayout) convertView.findViewById(R.id.linearLayoutFeedButtons);
				view.globo_comentarios = (ImageView) convertView.findViewById(R.id.globo_comentarios);

				//Set de ViewHolder
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}

			view.buttonComment.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Facebook plans need a valid Facebook session: comments open directly only
					// when a token is stored and the saved permission string equals the current
					// one; otherwise facebook() starts a new login and the comments open after it
					// succeeds.
					if (arrayFeed.get(position).getType() != null && arrayFeed.get(position).getType().equals("facebook") && arrayFeed.get(position).getId() != null) {
						SharedPreferences prefs = Prefs.get(getApplicationContext());
						String fbPermissions = "";
						for (String permission : Mitmi.mPermissions) {
							fbPermissions += (permission +",");
						}
						// Stored before any login starts so the login callbacks know which plan to
						// open.
						feedFacebookPosition = position;
						String savedPermission = prefs.getString("fbPermissions", "");
						boolean isSamePermission = savedPermission.equals(fbPermissions);
						if (!prefs.getString("facebookAccessToken", "").equals("") && isSamePermission) {
							Intent i2 = new Intent(getApplicationContext(), FeedComments.class);
							i2.putExtra("feed", (Parcelable) arrayFeed.get(position));
							i2.putExtra("position", position);
							startActivityForResult(i2, OPEN_COMMENTS);
						}else{
							facebook();
						}
					}else {
						// Non-Facebook plans open comments only when the plan has an id.
						if (arrayFeed.get(position) != null && arrayFeed.get(position).getId() != null) {
							Intent i2 = new Intent(getApplicationContext(), FeedComments.class);
							i2.putExtra("feed", (Parcelable) arrayFeed.get(position));
							i2.putExtra("position", position);
							startActivityForResult(i2, OPEN_COMMENTS);
						}
					}


				}
			});

			view.feedItem.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Same rule as the comment button, written with the test inverted: a missing
					// token or a changed permission list leads to a new login.
					if (arrayFeed.get(position).getType() != null && arrayFeed.get(position).getType().equals("facebook") && arrayFeed.get(position).getId() != null) {
						SharedPreferences prefs = Prefs.get(getApplicationContext());
						String fbPermissions = "";
						for (String permission : Mitmi.mPermissions) {
							fbPermissions += (permission +",");
						}
						feedFacebookPosition = position;
						String savedPermission = prefs.getString("fbPermissions", "");
						boolean isSamePermission = savedPermission.equals(fbPermissions);
						if (prefs.getString("facebookAccessToken", "").equals("") || isSamePermission == false) {
							facebook();
						}else{
							Intent i2 = new Intent(getApplicationContext(), FeedComments.class);
							i2.putExtra("feed", (Parcelable) arrayFeed.get(position));
							i2.putExtra("position", position);
							startActivityForResult(i2, OPEN_COMMENTS);
						}
					}else{
						if (arrayFeed.get(position) != null && arrayFeed.get(position).getId() != null) {
							Intent i2 = new Intent(getApplicationContext(), FeedComments.class);
							i2.putExtra("feed", (Parcelable) arrayFeed.get(position));
							i2.putExtra("position", position);
							startActivityForResult(i2, OPEN_COMMENTS);
						}
					}				
				}
			});

			/*
			 * Menú contextual para poder borrar actividad del plan
			 */
			view.feedItem.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					getMenuInflater().inflate(R.menu.delete_activity, menu);
					positionDeletedPlan = position;
					viewDeleted = v;

				}
			});
			// Marking attendance updates the screen before the server answers: the request is
			// sent, then the label, count, Feed object and local database all flip at once. For
			// example a plan with 4 going that the user already attends shows 3 and the go label
			// afterwards.
			view.buttonGo.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Every tap sends its own request, so each local change is matched by one on the
					// server; the same POST goes out in both directions.
					sendLike = new SendLike();
					sendLike.execute(arrayFeed.get(position).getId());
					if (arrayFeed.get(position).isLike()) {
						view.textButtonGo.setText(R.string.textTabActivityInfoGo);
						view.textButtonNumberGo.setText((arrayFeed.get(position).getLikesCount() - 1)+"");
						arrayFeed.get(position).setLike(false);
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount() - 1);
						planesBBDD.quitarAsistencia(arrayFeed.get(position).getId());
					}else{
						view.textButtonGo.setText(R.string.textFeedDontGo);
						view.textButtonNumberGo.setText((arrayFeed.get(position).getLikesCount() + 1)+"");
						arrayFeed.get(position).setLike(true);
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount() + 1);
						planesBBDD.ponerAsistencia(arrayFeed.get(position).getId());
					}
				}
			});

			// Checks
			if(arrayFeed != null && position < arrayFeed.size() && arrayFeed.get(position) != null && position >=0){
				// Cargamos las señales para indicar que son propias de
				// facebook
				if (arrayFeed != null && arrayFeed.get(position).getType() != null && arrayFeed.get(position).getType().equals("facebook")) {
					view.imageFacebook.setVisibility(View.VISIBLE);
					view.linearFeedButtons.setVisibility(View.GONE);
				} else {
					view.imageFacebook.setVisibility(View.GONE);
					view.linearFeedButtons.setVisibility(View.VISIBLE);
				}
				// Defaults for a recycled row: time row and calendar icon shown, plan picture
				// hidden, plain typeface, since a previous bind may have changed any of them.
				view.linearTime.setVisibility(View.VISIBLE);
				view.imageFeed.setVisibility(View.GONE);
				view.imageViewFeedCheckinDate.setVisibility(View.VISIBLE);
				view.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				// Cogemos la imagen del usuario desde la caché (o descargándola de internet
				// si no la tenemos en caché)
				imageLoader.DisplayImage(arrayFeed.get(position).getActor().getPicture(), (Activity)father, view.imageActor, true, false);
				// The picture spinner is hidden by default and only shown again when the picture
				// has to be fetched.
				view.progressBar.setVisibility(View.GONE);
				String picture = arrayFeed.get(position).getObjectUrl();
				// Si tenemos una imagen
				if (picture != null) {

					view.imageFeed.setVisibility(View.VISIBLE);
					// A picture already in the loader's cache is set at once and faded in;
					// otherwise the spinner is shown and DisplayImageAnim fetches it.
					Bitmap bmp = imageLoader.getFileBimap(picture, false, true);

					if (bmp != null) {
						view.imageFeed.setImageBitmap(bmp);

						// Animación para mostrar la imagen
						//Carga de animation fade para mostrar las imagenes
						fade = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fadein);
						view.imageFeed.startAnimation(fade);

					} else {

						view.progressBar.setVisibility(View.VISIBLE);

						imageLoader.DisplayImageAnim(picture, (Activity)father, view.imageFeed, true);

					}

				}

				view.linearCheckin.setVisibility(View.VISIBLE);
				view.linearPlace.setVisibility(View.VISIBLE);
				// Counts what is missing: one for no place and one for no time; when both are
				// missing the time row is reused to show the proposal text.
				int showYetToDecide = 0;
				
				
				// Lugar
				if (arrayFeed.get(position).getPlaceName() != null) {
					view.textCheckinPlace.setText(arrayFeed.get(position).getPlaceName());
				} else {
					view.linearPlace.setVisibility(View.GONE);
					showYetToDecide++;
				}						

				// La actividad está en la sección "AHORA"
				if (arrayFeed.get(position).getSectionNumber() == 5) {
					// For plans happening now the remaining time is shown from the end date: up to
					// 60 minutes in minutes, up to 24 hours in whole hours, otherwise in days. For
					// example 90 minutes left is 5,400,000 ms, more than 60 minutes, so it shows
					// 5,400,000 / 3,600,000 = 1 h, truncated.
					final long end = ((long)arrayFeed.get(position).getEndDate()) * 1000;
					final long now = System.currentTimeMillis();
					final long difference = end - now;
					String time = "";
					if (difference / (60 * 1000) <= 60) {
						time = (difference / (60 * 1000)) + " min";
					} else if (difference / (60 * 1000) <= 24 * 60) {
						time = (difference / (60 * 60 * 1000)) + " h";
					} else {
						time = (difference / (24 * 60 * 60 * 1000)) + getResources().getString(R.string.stringDays);
					}
					String text = getResources().getString(R.string.endIn) + time;
					view.textCheckinDate.setText(text);
				}
				// No tenemos placeStartDate muestro categoría 
				else if (arrayFeed.get(position).getDateInterval() != null){
					view.textCheckinDate.setText(ActivityWhenSelection.getCategoryName(arrayFeed.get(position).getDateInterval(), getApplicationContext()));
				} else if (arrayFeed.get(position).getStartDate() > 0) {
					view.textCheckinDate.setText(RelativeTime.getRelativeTime(arrayFeed.get(position).getStartDate(), false, false));
				} else {
					showYetToDecide++;
					view.linearTime.setVisibility(View.GONE);
				}
				

				// Both place and time missing: the time row is shown again with the calendar icon
				// hidden and the proposal text in italics.
				if (showYetToDecide == 2) {
					view.linearTime.setVisibility(View.VISIBLE);
					view.imageViewFeedCheckinDate.setVisibility(View.GONE);
					view.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_italic"));
					view.textCheckinDate.setText(getString(R.string.textHourProposal));
				}
				if (arrayFeed.get(position).getMessage() != null && !arrayFeed.get(position).getMessage().equals("")) {
					view.textMessage.setVisibility(View.VISIBLE);
					view.textMessage.setText(arrayFeed.get(position).getMessage());
				} else {
					view.textMessage.setVisibility(View.GONE);
				}
				// The timestamp line is always hidden in this list.
				view.textTimestamp.setVisibility(View.GONE);
				view.textButtonNumberComments.setText(arrayFeed.get(position).getCommmentsCount()+"");
				if (arrayFeed.get(position).isLike()) {
					view.textButtonGo.setText(R.string.textFeedDontGo);
					view.textButtonNumberGo.setText(arrayFeed.get(position).getLikesCount()+"");
				}else{
					view.textButtonGo.setText(R.string.textTabActivityInfoGo);
					view.textButtonNumberGo.setText(arrayFeed.get(position).getLikesCount()+"");
				}

			}


			return convertView;
		}


	}
	
	//==============================================================================
	//	SEND LIKE
	//==============================================================================
	private class SendLike extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("user_id", prefs.getString("userID", ""));
			// The plan id must be passed as the first argument; calling execute with no arguments
			// would fail on params[0].
			final String url = "https://api.backend.example/AppServer/api/feed/"+params[0]+"/like";
			String retorno = null;
			try {
				retorno = Connection.postMethod(url, data, "POST", prefs);
			} catch (Exception e) {
				// On failure only the stack trace is printed, so the local change stays and can
				// differ from the server.
				e.printStackTrace();
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Request code for the new-plan and proposal screens; an OK result reloads the feed.
	 */
	public static final int FUTURE_CHECKIN = 45;
	/**
	 * Request code for picture choosing and the photo editor; an OK result opens
	 * FutureCheckinActivity with the returned picture.
	 */
	protected static final int GETPICTURE_FEED = 55;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tab_update, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tab_update:
			// Recargamos los planes
			if (getFeed != null) {
				getFeed.cancel(true);
				getFeed = null;
			}
			getFeed = new GetFeed();
			getFeed.execute();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case GETPICTURE_FEED:

			if (resultCode == Activity.RESULT_OK) {

				if (data != null) {

					// The chosen picture arrives as a string extra named "imageString" and is
					// passed on as a string under request code 40.
					Uri mImageUri = Uri.parse(data.getExtras().getString("imageString"));

					Intent activityIntent = new Intent(getApplicationContext(), FutureCheckinActivity.class);
					activityIntent.putExtra("image", mImageUri.toString());
					activityIntent.putExtra("fromProposal", true);
					startActivityForResult(activityIntent, 40);
				}

			}

			break;

		// Request 40 is the proposal screen started with a picture; on success the feed is
		// downloaded again to show the new plan.
		case 40:

			if (resultCode == Activity.RESULT_OK) {
				
				if (getFeed != null) {
					getFeed.cancel(true);
					getFeed = null;
				}

				getFeed = new GetFeed();
				getFeed.execute();

			} 

			break;
		case FUTURE_CHECKIN:
			if (resultCode == Activity.RESULT_OK) {
				if (getFeed != null) {
					getFeed.cancel(true);
					getFeed = null;
				}

				getFeed = new GetFeed();
				getFeed.execute();
			}
			break;
		case OPEN_COMMENTS:
			if (resultCode == Activity.RESULT_OK) {
				
				if (data != null && data.getExtras() != null) {
					final Feed feed = (Feed) data.getSerializableExtra("feed");
					final int position = data.getIntExtra("position", -1);
					
					// The returned Feed replaces the entry at its old position, keeping the list
					// order; a missing position gives -1 and nothing changes.
					if (feed != null && position > -1) {
						arrayFeed.remove(position);
						arrayFeed.add(position, feed);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			
		// This code is handled as the Facebook authorization callback: the session is completed,
		// stored with the token and permission string, and the pending plan's comments are opened.
		case 32665:
			if (resultCode == Activity.RESULT_OK) {
				// Marks the session as already saved so LoginDialogListener does not save it a
				// second time.
				registerFacebook = true;
				// A session is created here when none exists, so the callback can be handled even
				// if facebook() was not called in this instance.
				if(mFacebook == null){
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				}
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				SharedPreferences prefs = Prefs.get(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String fbPermissions = "";
				for (String permission : Mitmi.mPermissions) {
					fbPermissions += (permission +",");
				}
				editor.putString("fbPermissions", fbPermissions);
				editor.commit();
				SessionEvents.onLoginSuccess();
				startFeedfacebook(feedFacebookPosition);
			}
			break;
			
		// Request 755 is used for every side-menu screen; an OK result means close the app, so
		// this screen sets closeMain on itself or its parent and finishes, passing the request
		// down the chain.
		case 755:
			if (resultCode == RESULT_OK) {
				Log.d("Mitmi", "CLOSE_APP: " + this.getClass().toString());
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				bundle.putBoolean("closeMain", true);
				intent.putExtras(bundle);
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, intent);
				} else {
					getParent().setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	




	@Override
	public void onBackPressed() {

		// Si tengo abierto el menú lateral lo cierro
		if (mLayout != null && mLayout.isOpening()) {
			// An open sidebar takes priority: back only closes it and does not count toward
			// exiting.
			mLayout.closeSidebar(ev);
		} else {
			// Doble back para salir
			if (lastBackPressTime < (System.currentTimeMillis() - 4000)) {
				toast = Toast.makeText(this, R.string.backPressed, Toast.LENGTH_SHORT);
				toast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if (toast != null) {
					toast.cancel();
				}

				// Le enviamos a tabs un intent para que cierre la aplicacion,
				// con lo que todas las activitys que pertenecen al tabHost.
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				bundle.putBoolean("closeMain", true);
				intent.putExtras(bundle);
				// Inside a tab host the result must be set on the parent, since that is the
				// activity whose caller reads it.
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, intent);
				} else {
					getParent().setResult(Activity.RESULT_OK, intent);
				}

				// Cerramos aplicación
				Tabs.appClosed = true;
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onResume() {
		if (mLayout != null && mLayout.isOpening()) {
			mLayout.closeSidebar(ev);
		}
		
		// Views del menu lateral
		if(textLateralMyPlans == null)
			textLateralMyPlans = (TextView) findViewById(R.id.lateralMyPlans);
		if(textLateralNews == null)
			textLateralNews = (TextView) findViewById(R.id.lateralNews);
		if(textLateralFriends == null)
			textLateralFriends = (TextView) findViewById(R.id.lateralFriends);
		if(textLateralProfile == null)
			textLateralProfile = (TextView) findViewById(R.id.lateralMyProfile);
		if(textLateralMitpoints == null)
			textLateralMitpoints = (TextView) findViewById(R.id.lateralMitpoints);
		if(textLateralChats == null)
			textLateralChats = (TextView) findViewById(R.id.lateralChats);
		if(textActivityTitle == null)
			textActivityTitle = (TextView) findViewById(R.id.textActivityTitle);

		textActivityTitle.setText(R.string.myPlans);
		if (buttonProfile != null)
			buttonProfile.setVisibility(View.GONE);
		if (buttonAdd != null)
			buttonAdd.setVisibility(View.GONE);
		if (imageSeparator != null)
			imageSeparator.setVisibility(View.GONE);
		if (imageSeparator2 != null)
			imageSeparator2.setVisibility(View.GONE);

		if (!isViewCreated) {
			isViewCreated = true;
			getFeed = new GetFeed();
			getFeed.execute();
		}
		
		// Comprobamos cuantos chats y noticias están sin leer y ponemos un número
		// entre paréntesis al lado del texto del menú.
		final int numeroChats = ev.getTotalTabla(EventsData.nombreTabla_Chat);
		final int numeroEventos = ev.getTotalTabla(EventsData.nombreTabla_Eventos);
		
		// A los chats les ponemos el número entre paréntesis
		if(numeroChats > 0) {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity) + "("+numeroChats+")");
			textLateralChats.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} else {
			textLateralChats.setText(getResources().getText(R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}
		// Ponemos en naranja el texto de posts si tenemos nuevas publicaciones.
		if(numeroEventos > 0) {
			textLateralNews.setText(getResources().getText(R.string.textLateralButtonFeed) + "("+numeroEventos+")");
			textLateralNews.setTextColor(getResources().getColor(R.color.btn_orange_light));
		}
		super.onResume();
	};
	
	
	/*
	 * 6) Método para abrir el menú lateral
	 */
	public void onClickLateralPlans(View view){
		if (mLayout != null && !menuDesplegable.isMenuShowing()) {
			mLayout.toggleSidebar(ev);
		}
		if (menuDesplegable.isMenuShowing()) {
			menuDesplegable.showContent();			
		}
	}

	/*
	 * 7) Métodos para los items del menu lateral
	 */
	public void onClickLateralFriends(View view){
		final Message msg = handlerIntents.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("menuIntent", "menuFriends");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);
	}
	public void onClickLateralFeed(View view){
		final Message msg = handlerIntents.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("menuIntent", "menuFeed");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);
	}
	public void onClickLateralChats(View view){
		final Message msg = handlerIntents.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("menuIntent", "menuChats");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);
	}
	public void onClickLateralInterests(View view){
		final Message msg = handlerIntents.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("menuIntent", "menuInterests");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);
	}
	public void onClickLateralProfile(View view){
		final Message msg = handlerIntents.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("menuIntent", "menuProfile");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);
		
	}

	/**
	 * Toggles the sliding menu between shown and hidden.
	 */
	public void onClickLateralMenu(View view){
		if (menuDesplegable.isMenuShowing()) {
			menuDesplegable.showContent();
		}else{
			menuDesplegable.showMenu();
		}
	}

	/*
	 * 8) Manejador para cuando pulsamos en un item del menú lateral responder a él
	 */
	private Handler handlerIntents = new Handler() {

		@Override
		public synchronized void handleMessage(final Message msg) {

			// Cerramos menú lateral si estuviera abierto
			if (menuDesplegable.isMenuShowing()) {
				menuDesplegable.showContent();
			}

			// Discernir que item se ha puesto y ejecutar un código u otro
			String intentCode = msg.getData().getString("menuIntent");
			// Main screens are started for request 755 so a close-app result from them also
			// finishes this screen.
			if (intentCode != null && intentCode.equals("menuFriends")) {
				Intent i = new Intent(getApplicationContext(), TabFriends.class);
				// Borrar la pila de activitys del intent
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Lanzamos esta activity
				startActivityForResult(i, 755);
				// Animación de transición
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} 
			else if (intentCode != null && intentCode.equals("menuFeed")) {
				Intent i = new Intent(getApplicationContext(), FeedActivity.class);
				// Lanzamos esta activity
				startActivityForResult(i, 755);
				// Animación de transición
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} 
			else if (intentCode != null && intentCode.equals("arcMenuCheckin")) {
				Intent i = new Intent(getApplicationContext(), ActivityWhereNew.class);
				// Lanzamos esta activity
				i.putExtra("futureCheckin", true);
				startActivityForResult(i, FUTURE_CHECKIN);
			}  
			else if (intentCode != null && intentCode.equals("arcMenuProposal")) {
				Intent i = new Intent(getApplicationContext(), FutureCheckinActivity.class);
				// Lanzamos esta activity
				i.putExtra("fromProposal", true);
				startActivityForResult(i, FUTURE_CHECKIN);
			}  
			else if (intentCode != null && intentCode.equals("menuChats")) {
				Intent i = new Intent(getApplicationContext(), ChatListActivity.class);
				// Borrar la pila de activitys del intent
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Lanzamos esta activity
				startActivityForResult(i, 755);
				// Animación de transición
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			else if (intentCode != null && intentCode.equals("menuInterests")) {
				Intent i = new Intent(getApplicationContext(), NewInterestsActivity.class);
				// Borrar la pila de activitys del intent
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Lanzamos esta activity
				startActivityForResult(i, 755);
				// Animación de transición
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			else if (intentCode != null && intentCode.equals("arcMenuPhoto")) {
				Intent i = new Intent(getApplicationContext(), ChoosePicture.class);
				// Lanzamos esta activity
				startActivityForResult(i, GETPICTURE_FEED);
			}
			else if (intentCode != null && intentCode.equals("menuProfile")) {
				Intent i = new Intent(getApplicationContext(), NewFriendsActivity.class);
				// Borrar la pila de activitys del intent
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Lanzamos esta activity
				i.putExtra("me", true);
				i.putExtra("fromLateral", true);
				startActivityForResult(i, 755);
				// Animación de transición
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	};
	
	@Override
	public void onSidebarOpened() {
	}


	@Override
	public void onSidebarClosed() {
	}

	@Override
	public boolean onContentTouchedWhenOpening() {
		if (mLayout != null) {
			mLayout.closeSidebar(ev);
		}
		return false;
	}
	
	//===========================================================
	//	MENÚ DEL PLAN PROPIO, METODOS
	//===========================================================
	/*
	 * 3 ) Comprobamos que click del menú contextual se ha pulsado y actuar en
	 * consecuencia
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean returnResult = false;
		switch (item.getItemId()) {
		case R.id.delete_activity:
			if (positionDeletedPlan != -1 && positionDeletedPlan < arrayFeed.size()) {
				mDeletePlan = new DeletePlan();
				mDeletePlan.execute();
				
			}
			returnResult = true;
			break;
		default:
			returnResult = super.onContextItemSelected(item);
			break;
		}
		return returnResult;

	}
	
	/**
	 * Set when a row's context menu is created; it is an index into arrayFeed, so any change to
	 * the list before the menu item is chosen shifts which plan it names.
	 */
	private int positionDeletedPlan;
	private DeletePlan mDeletePlan;
	private View viewDeleted;

	/*
	 * 4 ) Borramos el plan de la lista, del servidor y de la BBDD
	 */
	private class DeletePlan extends AsyncTask<Integer, Void, Integer> {

		String id;
		
		@Override
		protected void onPreExecute() {
			// The id is read before the entry is removed, because removal can happen within this
			// method and the background step needs the id.
			id = arrayFeed.get(positionDeletedPlan).getId();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}

			// Cargamos animación
			Animation slideUp = AnimationUtils.loadAnimation(NewPlansFeedActivity.this, android.R.anim.slide_out_right);
			// Duración 0.5 seg
			slideUp.setDuration(500);
			// With a row view the removal waits for the 500 ms slide-out animation so the row
			// animates before the list changes; without a view the entry is removed at once.
			if (viewDeleted != null) {
				viewDeleted.startAnimation(slideUp);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						final int rm = positionDeletedPlan;
						final Feed delete = arrayFeed.remove(rm);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
				}, slideUp.getDuration());
			}else{
				final int rm = positionDeletedPlan;
				final Feed delete = arrayFeed.remove(rm);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The server request and the database delete run in order; if the request throws, the
			// database delete is skipped but the plan is already gone from the list.
			try {

				SharedPreferences prefs = Prefs.get(getApplicationContext());

				// Hashmap con el id del plan a borrar
				HashMap<String, String> hashDatos = new HashMap<String, String>();
				hashDatos.put("activity_id", id);
				
				// Mandamos por POST el plan a borrar
				String url = "https://api.backend.example/AppServer/api/user/"+ prefs.getString("userID", "") +"/activity";
				Connection.postMethod(url, hashDatos, "POST", prefs);
				// Borramos el plan de la BBDD
				planesBBDD.borrarPlan(id);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (progressBar != null) {
				// The shared progress bar is made invisible here, unlike GetFeed and SendLike,
				// which set it to gone.
				progressBar.setVisibility(View.INVISIBLE);
			}

			super.onPostExecute(result);
		}
	}
}
