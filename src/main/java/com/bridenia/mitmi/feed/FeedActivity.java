/*
 * Shows the user's plan feed and keeps it in step with the local PlanesBBDD store. GetFeed fetches
 * the feed JSON on a background thread, and parserFeed turns each item into a Feed and writes it
 * to the database. The UI thread then reloads arrayFeed from the database and refreshes
 * FeedAdapter, so the list always shows stored rows, not the raw response. The lateral sliding
 * menu and the arc menu both post a message whose menuIntent key tells handlerIntents which screen
 * to start for a result, and onActivityResult decides from the request code whether to refetch,
 * reload, chain to another screen or finish. EventsData supplies the pending counts that colour
 * the lateral entries and highlight rows, and the like button updates the row, the database and
 * the server together.
 */
package com.bridenia.mitmi.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.aviary.android.feather.library.utils.StringUtils;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.AnimationLayout;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.chat.ChatListActivity;
import com.bridenia.mitmi.friends.ChoosePicture;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.friends.TabFriends;
import com.bridenia.mitmi.interests.NewInterestsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedActivity extends Activity implements AnimationLayout.Listener {

	/**
	 * Sent to the photo editor as the API_KEY extra and also concatenated with the current time
	 * before hashing into the editor session id in takePhotoWithFilters.
	 */
	public static final String AVIARY_API = "YOUR_AVIARY_API_KEY";
	/**
	 * Passed unchanged as the editor's tools-list extra, which sets the tool names the editor is
	 * started with.
	 */
	public final static String[] AVIARY_FILTERS = { 
		"EFFECTS", 
		"STICKERS", 
		"DRAWING",
		"MEME",
		"TEXT",
		"ENHANCE",
	};

	/**
	 * Rows shown by FeedAdapter. instanciaLista replaces the whole list from the database, and the
	 * row listeners read it by position at click time, so a listener built before a reload reads
	 * the reloaded list.
	 */
	private ArrayList<Feed> arrayFeed;
	private FeedAdapter feedAdapter;
	/**
	 * One reference of each kind is kept; every caller cancels and drops the previous GetFeed
	 * before creating and executing a new one, while a new SendLike replaces the reference and
	 * lets the previous one finish.
	 */
	private GetFeed getFeed;
	private SendLike sendLike;
	private PlanesBBDD planesBBDD;

	private ImageButton buttonProfile;
	private ImageButton buttonCompose;
	private ProgressBar progressTab;
	private ImageView imageSeparadorIni, imageSeparadorFin;

	/**
	 * Camera output target, set by openImageIntent and takePhoto and read by takePhotoWithFilters
	 * as both input and output. Because it is static, it is shared by every instance of this
	 * activity.
	 */
	private static Uri imageUri;
	/**
	 * Reset to false in onCreate and set on the first onResume, so the initial feed and friends
	 * fetch run once per activity instance and not on every return to the screen.
	 */
	private boolean isViewCreated;

	/**
	 * Delay in milliseconds before an arc menu choice is acted on; the lateral menu handlers post
	 * with a delay of 0 instead.
	 */
	public static final int ANIMATION_OUT = 700;
	private GetFriends getFriends;
	private PullToRefreshListView pullToListFeed;

	/**
	 * Request codes that onActivityResult switches on; 755 (lateral screens) and 706 (comments)
	 * are used as literals elsewhere in this class.
	 */
	public static final int QUICK_PHOTO = 40, FILTER_PICTURE = 55,
			TAKE_PICTURE = 50, FUTURE_CHECKIN = 45;

	private Toast toast;
	/**
	 * Time of the back press that showed the exit toast; 0 means the first press always shows the
	 * toast.
	 */
	private long lastBackPressTime = 0;

	private EventsData ev;
	private TextView textLateralMitpoints;
	private TextView textLateralFriends;
	private TextView textLateralChats;
	private TextView textLateralNews;
	private TextView textLateralMyPlans;
	private TextView textLateralProfile;
	private TextView textActivityTitle;

	private SlidingMenu menuDesplegable;

	protected AnimationLayout mLayout;

	/**
	 * Runs on the main thread. Every navigation from the arc menu and the lateral menu arrives
	 * here as a message whose data bundle carries a menuIntent string.
	 */
	private Handler handlerIntents = new Handler() {
		@Override
		public synchronized void handleMessage(android.os.Message msg) {

			// Hides the sliding menu before switching screens, so it is not left open when the
			// user comes back to the feed.
			if (menuDesplegable.isMenuShowing()) {
				menuDesplegable.showContent();
			}

			// An unknown or missing menuIntent matches no branch, and the message is dropped
			// without starting anything.
			String type = (String) msg.getData().getString("menuIntent");

			if (type != null && type.equals("menuFriends")) {
				Intent i = new Intent(getApplicationContext(), TabFriends.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Every lateral destination uses 755; a RESULT_OK coming back under that code
				// makes onActivityResult close this activity as well.
				startActivityForResult(i, 755);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else if (type != null && type.equals("menuPlans")) {
				Intent i = new Intent(getApplicationContext(),
						NewPlansFeedActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 755);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else if (type != null && type.equals("menuChats")) {
				Intent i = new Intent(getApplicationContext(),
						ChatListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 755);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else if (type != null && type.equals("arcMenuPhoto")) {

				Intent in = new Intent(getApplicationContext(),
						ChoosePicture.class);
				// ChoosePicture reports back under FILTER_PICTURE, where the returned image is
				// passed on to FutureCheckinActivity.
				startActivityForResult(in, FILTER_PICTURE);

			} else if (type != null && type.equals("arcMenuCheckin")) {

				Intent in = new Intent(getApplicationContext(),
						ActivityWhereNew.class);
				in.putExtra("futureCheckin", true);
				// Both the check-in and proposal choices use FUTURE_CHECKIN, so either one
				// finishing with RESULT_OK triggers a fresh feed fetch.
				startActivityForResult(in, FUTURE_CHECKIN);

			} else if (type != null && type.equals("arcMenuProposal")) {

				Intent in = new Intent(getApplicationContext(),
						FutureCheckinActivity.class);
				in.putExtra("fromProposal", true);
				startActivityForResult(in, FUTURE_CHECKIN);

			} else if (type != null && type.equals("menuInterests")) {

				Intent i = new Intent(getApplicationContext(),
						NewInterestsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 755);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			} else if (type != null && type.equals("menuProfile")) {

				Intent i = new Intent(getApplicationContext(),
						NewFriendsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("me", true);
				i.putExtra("fromLateral", true);
				startActivityForResult(i, 755);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}

		};

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_activity);
		
		// Three arc menu items, photo, plan and proposal, each post a delayed menuIntent message
		// instead of starting an activity directly, leaving ANIMATION_OUT milliseconds for the
		// menu's closing animation.
		ArcMenu menu = (ArcMenu) findViewById(R.id.arcMenu);
		
		ImageView item = new ImageView(this);
        item.setImageResource(R.drawable.arcmenu_photo);
        menu.addItem(item, new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
            {
	        	
    			Message msg = handlerIntents.obtainMessage();
    			Bundle b = new Bundle();
    			b.putString("menuIntent", "arcMenuPhoto");
    			msg.setData(b);
    			handlerIntents.sendMessageDelayed(msg, ANIMATION_OUT);	            	
    			
            }

	    });        
        ImageView item1 = new ImageView(this);
        item1.setImageResource(R.drawable.arcmenu_plan);
        menu.addItem(item1, new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
            {
	        	
    			Message msg = handlerIntents.obtainMessage();
    			Bundle b = new Bundle();
    			b.putString("menuIntent", "arcMenuCheckin");
    			msg.setData(b);
    			handlerIntents.sendMessageDelayed(msg, ANIMATION_OUT);
	        	
            }
	    });
        ImageView item2 = new ImageView(this);
        item2.setImageResource(R.drawable.arcmenu_proposal);
        menu.addItem(item2, new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
            {	      
 	        	
    			Message msg = handlerIntents.obtainMessage();
    			Bundle b = new Bundle();
    			b.putString("menuIntent", "arcMenuProposal");
    			msg.setData(b);
    			handlerIntents.sendMessageDelayed(msg, ANIMATION_OUT);
            }
	    });

		isViewCreated = false;

		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);

		buttonProfile = (ImageButton) findViewById(R.id.buttonProfileTabFriend);
		buttonCompose = (ImageButton) findViewById(R.id.buttonProfile2);
		imageSeparadorIni = (ImageView) findViewById(R.id.imageViewTabSeparator);
		imageSeparadorFin = (ImageView) findViewById(R.id.imageViewTabSeparator2);
		progressTab = (ProgressBar) findViewById(R.id.progressBarTab);

		pullToListFeed = (PullToRefreshListView) findViewById(R.id.listViewFeedActivity);

		pullToListFeed.setFadingEdgeLength(0);
		pullToListFeed.setVerticalFadingEdgeEnabled(false);

		// Pull-to-refresh cancels any GetFeed still running and starts a new one.
		// onRefreshComplete is called in GetFeed.onPostExecute, so a cancelled task leaves the
		// spinner to the new task.
		pullToListFeed
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						if (getFeed != null) {
							getFeed.cancel(true);
							getFeed = null;
						}
						getFeed = new GetFeed();
						getFeed.execute();

					}
				});

		// Stores the last known position in prefs before any fetch, for other code that reads lat
		// and lon from Prefs.
		requestLastLocalization();
		// The sliding menu's layout holds the lateral TextViews that onResume looks up with
		// findViewById, so it must be attached and its menu set before the first onResume.
		menuDesplegable = new SlidingMenu(FeedActivity.this);
		menuDesplegable.setMode(SlidingMenu.LEFT);
		menuDesplegable.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuDesplegable.setShadowWidthRes(R.dimen.shadow_width);
		menuDesplegable.setShadowDrawable(R.drawable.shadow);
		menuDesplegable.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuDesplegable.setFadeDegree(0.35f);
		menuDesplegable.attachToActivity(FeedActivity.this,
				SlidingMenu.SLIDING_CONTENT);
		menuDesplegable.setMenu(R.layout.menu_lateral_opciones);

		ev = new EventsData(FeedActivity.this);

		// Builds the adapter over the rows already in the database, so previously stored plans
		// appear at once, before the network fetch started in onResume returns.
		synchronized (this) {

			planesBBDD = new PlanesBBDD(getApplicationContext());
			
			instanciaLista();
			feedAdapter = new FeedAdapter();
			pullToListFeed.setAdapter(feedAdapter);

		}

	}
	
	/**
	 * Replaces arrayFeed with every plan row in the database. It is called on creation, after each
	 * fetch and after the comments screen returns OK.
	 */
	private void instanciaLista(){
		
		arrayFeed = (ArrayList<Feed>) planesBBDD.getAllPlanes();		
		
	}

	/**
	 * Uses the lowest-power enabled provider with no accuracy requirement. Nothing is stored when
	 * no provider is enabled, when the enableLocation pref is false (default true), or when the
	 * provider has no cached fix.
	 */
	private void requestLastLocalization() {

		Criteria info = new Criteria();
		info.setAccuracy(Criteria.NO_REQUIREMENT);
		info.setPowerRequirement(Criteria.POWER_LOW);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(info, true);
		if (provider != null
				&& Prefs.get(getApplicationContext()).getBoolean(
						"enableLocation", true)) {

			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();

				SharedPreferences prefs = Prefs.get(getApplicationContext());

				SharedPreferences.Editor editor = prefs.edit();

				// Coordinates are narrowed to float because SharedPreferences has no double type,
				// which keeps roughly seven significant digits.
				editor.putFloat("lat", (float) lat);
				editor.putFloat("lon", (float) lon);
				editor.commit();

			}

		}

	}

	/**
	 * Parses a feed response and writes every item to planesBBDD; it returns nothing, because
	 * callers read the result back through instanciaLista. A null or malformed string, or any
	 * exception inside an item, ends the whole parse in the catch, and items written before it
	 * stay in the database.
	 */
	private void parserFeed(String dataFeed) {

		try {

			JSONObject jsonObject = new JSONObject(dataFeed);

			if (jsonObject.has("page")) {

				jsonObject.getInt("page");
			}

			if (jsonObject.has("items")) {

				JSONArray array = jsonObject.getJSONArray("items");

				for (int i = 0; i < array.length(); i++) {

					// Start and end in seconds, taken from the object's startDate and endDate; they
					// decide the section number below.
					long dateInicio = 0;
					long datefinal = 0;

					Feed myFeed = new Feed();

					JSONObject activityObject = array.getJSONObject(i);

					if (activityObject.has("actor")) {

						Person user = new Person();

						JSONObject actorObject = activityObject
								.getJSONObject("actor");

						if (actorObject.has("id")) {
							user.setUserID(actorObject.getString("id"));
						}
						if (actorObject.has("name")) {
							user.setName(actorObject.getString("name"));
						}

						if (actorObject.has("picture")) {
							user.setPicture(actorObject.getString("picture"));
						}

						if (actorObject.has("pictureBig")) {
							user.setPictureBig(actorObject
									.getString("pictureBig"));
						}

						myFeed.setActor(user);

					}
					if (activityObject.has("object")) {

						JSONObject objectObject = activityObject
								.getJSONObject("object");

						if (objectObject.has("date")) {
							// The object's date becomes the timestamp first, and a top-level
							// timestamp on the activity, read later, overwrites it when both are
							// present.
							myFeed.setTimestamp(objectObject.getDouble("date"));
						}

						if (objectObject.has("objectURL")) {
							myFeed.setObjectUrl(objectObject
									.getString("objectURL"));
						}
						// When both objectURL and picture are present, picture wins because it is
						// written second.
						if (objectObject.has("picture")) {
							myFeed.setObjectUrl(objectObject
									.getString("picture"));
						}

						if (objectObject.has("locationName")) {
							myFeed.setLocationName(objectObject
									.getString("locationName"));
						}

						if (objectObject.has("message")) {
							myFeed.setMessage(objectObject.getString("message"));
						}

						if (objectObject.has("startDate")) {
							myFeed.setStartDate(objectObject
									.getDouble("startDate"));

							dateInicio = (long) objectObject
									.getDouble("startDate");
						}

						if (objectObject.has("endDate")) {
							myFeed.setEndDate(objectObject.getDouble("endDate"));

							datefinal = (long) objectObject
									.getDouble("endDate");
						}

						if (objectObject.has("dateInterval")) {
							myFeed.setDateInterval(objectObject
									.getString("dateInterval"));
						}

						if (objectObject.has("place")) {

							JSONObject placeObject = objectObject
									.getJSONObject("place");

							String formattedAddress = null;

							if (placeObject.has("address")) {
								myFeed.setPlaceAddress(placeObject
										.getString("address"));
								formattedAddress = placeObject
										.getString("address");
							}

							// A place name sets both placeName and locationName, replacing any
							// object-level locationName. Without a name, the address stands in as
							// the place name, and locationName is left alone.
							if (placeObject.has("name")) {
								myFeed.setPlaceName(placeObject
										.getString("name"));
								myFeed.setLocationName(placeObject
										.getString("name"));
							} else {

								if (formattedAddress != null) {
									myFeed.setPlaceName(formattedAddress);
								}

							}

							if (placeObject.has("lat")) {
								myFeed.setPlaceLat(placeObject.getDouble("lat"));
							}

							if (placeObject.has("lon")) {
								myFeed.setPlaceLon(placeObject.getDouble("lon"));
							}

						}

						// Now in seconds, to match the server dates. Example with now = 1000:
						// start 900 and end 1200 gives 5 (ongoing); end 950 gives 0 (finished);
						// start 1100 and end 1200 gives 2 (future); start and end both 0 gives 1.
						long ahora = System.currentTimeMillis() / 1000;

						// 1: no dates, 0: finished, 5: ongoing, 2: future
						if (dateInicio == 0 && datefinal == 0) {
							myFeed.setSectionNumber(1);
						} else {
							if (datefinal < ahora) {
								myFeed.setSectionNumber(0);
							} else {
								if ((dateInicio < ahora && ahora < datefinal)) {
									myFeed.setSectionNumber(5);
								} else {
									if (ahora < dateInicio) {
										myFeed.setSectionNumber(2);
									}
								}
							}
						}

					}

					if (activityObject.has("type")) {
						myFeed.setType(activityObject.getString("type"));
					}

					if (activityObject.has("id")) {
						myFeed.setId(activityObject.getString("id"));
					}

					if (activityObject.has("timestamp")) {
						myFeed.setTimestamp(activityObject
								.getDouble("timestamp"));
					}

					if (activityObject.has("likesCount")) {
						myFeed.setLikesCount(activityObject.getInt("likesCount"));
					}

					if (activityObject.has("commentsCount")) {
						myFeed.setCommmentsCount(activityObject.getInt("commentsCount"));
					}

					if (activityObject.has("like")) {
						myFeed.setLike(activityObject.getBoolean("like"));
					}

					// Each item is first inserted and then updated. The update passes only dates,
					// place, message, comment count, interval and timestamp, so the like flag,
					// likes count, actor and object URL come from the insert alone. getActor() is
					// dereferenced here, so an item without an actor ends the parse through the
					// catch.
					planesBBDD.insertarPlan(myFeed.getId(),
							String.valueOf(myFeed.getStartDate()),
							String.valueOf(myFeed.getEndDate()),
							myFeed.getDateInterval(), myFeed.getPlaceName(),
							String.valueOf(myFeed.getPlaceLat()),
							String.valueOf(myFeed.getPlaceLon()),
							myFeed.getPlaceAddress(), myFeed.getObjectUrl(),
							myFeed.getMessage(), myFeed.getActor().getUserID(),
							myFeed.getActor().getName(), myFeed.getActor()
									.getPicture(), myFeed.isLike(), myFeed
									.getLikesCount(), myFeed.getCommmentsCount(),
							String.valueOf(myFeed.getTimestamp()));

					planesBBDD.updatePlan(myFeed.getId(),
							String.valueOf(myFeed.getStartDate()),
							String.valueOf(myFeed.getEndDate()),
							myFeed.getPlaceName(),
							String.valueOf(myFeed.getPlaceLat()),
							String.valueOf(myFeed.getPlaceLon()),
							myFeed.getPlaceAddress(), myFeed.getMessage(),
							myFeed.getCommmentsCount(), myFeed.getDateInterval(),
							String.valueOf(myFeed.getTimestamp()));
					planesBBDD.ponerSeccion(myFeed.getId(), myFeed.getSectionNumber());

				}

				// The row count is only logged, as a check after the loop.
				int numeroPlanes = planesBBDD.numeroPlanes();
				Log.d("Dev1234", "nunmero bbdd: " + numeroPlanes);
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Offers a chooser whose main option is picking any image, with one extra entry per installed
	 * camera app. Each camera entry is pinned to its package and component and writes to the same
	 * hidden .Mitmi file on external storage.
	 */
	private void openImageIntent() {

		// Determine Uri of camera image to save.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);

		File photo = new File(Environment.getExternalStorageDirectory(),
				".Mitmi/" + System.currentTimeMillis() + ".jpg");
		for (ResolveInfo res : listCam) {
			// imageUri is set only when at least one camera app resolves; with none, it keeps its
			// previous value.
			imageUri = Uri.fromFile(photo);

			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			cameraIntents.add(intent);
		}

		final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
		galleryIntent.setType("image/*");

		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[] {}));
		// Both the gallery and camera results come back under TAKE_PICTURE, which onActivityResult
		// has no case for, so the result is only passed to super.
		startActivityForResult(chooserIntent, TAKE_PICTURE);

	}

	/**
	 * Starts the system camera writing to a time-named file in the hidden .Mitmi folder, and
	 * records that file in imageUri for the editor step.
	 */
	private void takePhoto() {

		final Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		File photo = new File(Environment.getExternalStorageDirectory(),
				".Mitmi/" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		imageUri = Uri.fromFile(photo);

		startActivityForResult(intent, TAKE_PICTURE);

	}

	/**
	 * Opens the photo editor on imageUri and writes its JPEG result back to the same Uri at
	 * quality 85. imageUri must already be set by takePhoto or openImageIntent.
	 */
	private void takePhotoWithFilters() {

		// Create the intent needed to start feather.
		final Intent newIntent = new Intent(FeedActivity.this,
				FeatherActivity.class);
		newIntent.setData(imageUri);
		newIntent.putExtra("API_KEY", AVIARY_API);
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		newIntent.putExtra("output-format",
				Bitmap.CompressFormat.JPEG.name());
		newIntent.putExtra("output-quality", 85);
		newIntent.putExtra("tools-list", AVIARY_FILTERS);

		newIntent.putExtra("effect-enable-fast-preview", true);
		newIntent.putExtra("effect-enable-external-pack", false);
		newIntent.putExtra("tools-vibration-disabled", true);
		newIntent.putExtra("stickers-enable-external-pack", false);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int max_size = Math.min(dm.widthPixels, dm.heightPixels);
		// The compound division converts back to int, so the size grows by a quarter. For example,
		// a 720x1280 screen gives min 720, then 720 / 0.8 = 900.
		max_size /= 0.8;

		newIntent.putExtra("max-image-size", max_size);
		newIntent.putExtra("effect-enable-borders", true);

		// A SHA-256 of the current time followed by the key, giving a different hex id per call
		// that is logged with its length and sent as the hires session id.
		final String mSessionId = StringUtils.getSha256(System
				.currentTimeMillis() + AVIARY_API);

		Log.d("Mitmi", "session: " + mSessionId + ", size: "
				+ mSessionId.length());

		newIntent.putExtra("output-hires-session-id", mSessionId);

		startActivityForResult(newIntent, FILTER_PICTURE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tab_update, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.tab_update:
			// Manual refresh from the options menu, with the same cancel-then-restart pattern as
			// pull-to-refresh.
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

	/**
	 * Returns a new IMG_yyyyMMdd_HHmmss.jpg path under Mitmi/Media/Mitmi MyImages on external
	 * storage, for example IMG_20240101_093000.jpg. It only creates the folder, not the file, and
	 * returns null when the folder is missing and mkdirs fails.
	 */
	@SuppressLint("SimpleDateFormat")
	private File getUri() {

		File file = null;
		File dir = Environment.getExternalStorageDirectory();

		File mediaStorageDir = new File(dir.getAbsolutePath(),
				"Mitmi/Media/Mitmi MyImages");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Mitmi", "failed to create directory");
			} else {

				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				file = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");

			}

		} else {

			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			file = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");

		}

		return file;

	}

	@SuppressLint("ShowToast")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cases not listed here, including TAKE_PICTURE, fall through to super only; every case
		// acts only on RESULT_OK.
		switch (requestCode) {
		case FUTURE_CHECKIN:
			if (resultCode == RESULT_OK) {

				if (getFeed != null) {
					getFeed.cancel(true);
					getFeed = null;
				}
				getFeed = new GetFeed();
				getFeed.execute();

			}

			break;
		case FILTER_PICTURE:
			if (resultCode == RESULT_OK) {

				if (data != null) {

					// ChoosePicture returns the picked image as a Uri under the image extra; it is
					// forwarded as a string so FutureCheckinActivity opens in proposal mode with
					// that picture.
					Uri m_uri = (Uri) data.getExtras().get("image");

					Intent intent = new Intent(getApplicationContext(),
							FutureCheckinActivity.class);
					intent.putExtra("image", m_uri.toString());
					intent.putExtra("fromProposal", true);
					startActivityForResult(intent,QUICK_PHOTO);

				}

			}
			break;

		// A lateral screen that finished with RESULT_OK propagates the exit: closeMain=true is set
		// on this activity, or on its parent when hosted in one, and this activity finishes too.
		case 755:
			if (resultCode == RESULT_OK) {
				Log.d("Mitmi", "CLOSE_APP: " + this.getClass().toString());

				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("closeMain", true);
				intent.putExtras(b);
				ev.close();
				planesBBDD.close();
				if (getParent() == null) {
					setResult(RESULT_OK, intent);
				} else {
					getParent().setResult(RESULT_OK, intent);
				}
				FeedActivity.this.finish();
			}
			break;

		case QUICK_PHOTO:
			if (resultCode == RESULT_OK) {

				if (getFeed != null) {
					getFeed.cancel(true);
					getFeed = null;
				}
				getFeed = new GetFeed();
				getFeed.execute();

			}
			break;

		 // The comments screen returned OK: the list is rebuilt from the database without a
		 // network fetch, to pick up changes stored there.
		 case 706:
			if(resultCode == RESULT_OK){
				
				instanciaLista();
				if(feedAdapter != null){
					feedAdapter.notifyDataSetChanged();
				}
				
			}
			break;
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Closes the animated sidebar if it is open; otherwise a first press shows a toast, and a
	 * second press within 4 seconds exits. For example, presses at t=0 s and t=3 s exit, but
	 * presses at t=0 s and t=5 s only show the toast again.
	 */
	@Override
	public void onBackPressed() {

		if(mLayout != null && mLayout.isOpening()){
			mLayout.closeSidebar(ev);
		}else{
			if (lastBackPressTime < System.currentTimeMillis() - 4000) {
				toast = Toast.makeText(this, R.string.backPressed,
						Toast.LENGTH_SHORT);
				toast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if (toast != null) {
					toast.cancel();
				}

				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("closeMain", true);
				intent.putExtras(b);
				if (getParent() == null) {
					setResult(RESULT_OK, intent);
				} else {
					getParent().setResult(RESULT_OK, intent);
				}

				// Marks the app as closed, reports closeMain to the caller or parent, and closes
				// both databases before the default back handling finishes the activity.
				Tabs.appClosed = true;
				planesBBDD.close();
				ev.close();
				super.onBackPressed();
			}			
		}
		
		
	}

	/**
	 * The lateral TextViews are looked up lazily because they live in the sliding menu layout, and
	 * they are cached after the first lookup. The first resume also starts the feed and friends
	 * fetches, and every resume recomputes the pending chat and event counters.
	 */
	@Override
	protected void onResume() {

		if(mLayout != null && mLayout.isOpening()){
			mLayout.closeSidebar(ev);
		}
		
		if (textLateralMyPlans == null) {
			textLateralMyPlans = (TextView) findViewById(R.id.lateralMyPlans);
		}
		if (textLateralNews == null) {
			textLateralNews = (TextView) findViewById(R.id.lateralNews);
		}
		if (textLateralFriends == null) {
			textLateralFriends = (TextView) findViewById(R.id.lateralFriends);
		}
		if (textLateralProfile == null) {
			textLateralProfile = (TextView) findViewById(R.id.lateralMyProfile);
		}
		if (textLateralMitpoints == null) {
			textLateralMitpoints = (TextView) findViewById(R.id.lateralMitpoints);
		}
		if (textLateralChats == null) {
			textLateralChats = (TextView) findViewById(R.id.lateralChats);
		}
		if (textActivityTitle == null) {
			textActivityTitle = (TextView) findViewById(R.id.textActivityTitle);
		}
		
		// textActivityTitle is dereferenced without a null check, so the layout must contain
		// textActivityTitle.
		textActivityTitle.setText(R.string.textLateralButtonFeed);

		if (buttonProfile != null)
			buttonProfile.setVisibility(View.GONE);
		if (buttonCompose != null)
			buttonCompose.setVisibility(View.GONE);
		if (imageSeparadorIni != null)
			imageSeparadorIni.setVisibility(View.GONE);
		if (imageSeparadorFin != null)
			imageSeparadorFin.setVisibility(View.GONE);
		
		if(mLayout != null && mLayout.isOpening()){
			mLayout.closeSidebar(ev);
		}
		
		if (!isViewCreated) {

			isViewCreated = true;

			if (getFeed != null) {
				getFeed.cancel(true);
				getFeed = null;
			}
			getFeed = new GetFeed();
			getFeed.execute();

			if (getFriends != null) {
				getFriends.cancel(true);
				getFriends = null;
			}
			getFriends = new GetFriends();
			getFriends.execute();

		}

		// A count above 0 appends it in parentheses and colours the entry orange, for example 3
		// chats giving Chats(3). A zero chat count restores the bare label in white, and a zero
		// event count leaves that entry's text and colour as they were.
		int numeroChats = ev.getTotalTabla(EventsData.nombreTabla_Chat);
		int numeroEventos = ev
				.getTotalTabla(EventsData.nombreTabla_Eventos);

		if (numeroChats > 0) {
			textLateralChats.setText(getResources().getText(
					R.string.textChatsActivity)
					+ "(" + numeroChats + ")");
			textLateralChats
					.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} else {
			textLateralChats.setText(getResources().getText(
					R.string.textChatsActivity));
			textLateralChats.setTextColor(Color.WHITE);
		}

		if (numeroEventos > 0) {
			textLateralNews.setText(getResources().getText(
					R.string.textLateralButtonFeed)
					+ "(" + numeroEventos + ")");
			textLateralNews
					.setTextColor(getResources().getColor(R.color.btn_orange_light));
		} 

		super.onResume();

	}
	
	/**
	 * When the sliding menu is closed, toggles the animated sidebar; when it is open, only hides
	 * the sliding menu.
	 */
	public void onClickLateralFeed(View v) {
		if (mLayout != null && !menuDesplegable.isMenuShowing()) {
			mLayout.toggleSidebar(ev);
		}
		if (menuDesplegable.isMenuShowing()) {
			menuDesplegable.showContent();
		}
	}

	public void onClickLateralFriends(View v) {

		// Lateral entries post with no delay, unlike the arc menu items, but still go through
		// handlerIntents, so the sliding menu is hidden before the target starts.
		Message msg = handlerIntents.obtainMessage();
		Bundle b = new Bundle();
		b.putString("menuIntent", "menuFriends");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);

	}

	public void onClickLateralPlans(View v) {

		Message msg = handlerIntents.obtainMessage();
		Bundle b = new Bundle();
		b.putString("menuIntent", "menuPlans");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);

	}

	public void onClickLateralChats(View v) {

		Message msg = handlerIntents.obtainMessage();
		Bundle b = new Bundle();
		b.putString("menuIntent", "menuChats");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);

	}

	public void onClickLateralInterests(View v) {

		Message msg = handlerIntents.obtainMessage();
		Bundle b = new Bundle();
		b.putString("menuIntent", "menuInterests");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);

	}

	public void onClickLateralProfile(View v) {

		Message msg = handlerIntents.obtainMessage();
		Bundle b = new Bundle();
		b.putString("menuIntent", "menuProfile");
		msg.setData(b);
		handlerIntents.sendMessageDelayed(msg, 0);

	}

	/**
	 * Toggles the sliding menu open or closed.
	 */
	public void onClickLateralMenu(View v) {

		if (menuDesplegable.isMenuShowing()) {
			menuDesplegable.showContent();
		} else {
			menuDesplegable.showMenu();
		}
	}
	
	
	@Override
	public void onSidebarOpened() {
		
		
	}

	@Override
	public void onSidebarClosed() {
		
		
	}

	/**
	 * Any touch on the content while the sidebar opens closes it. Returning false does not consume
	 * the touch.
	 */
	@Override
	public boolean onContentTouchedWhenOpening() {

		if (mLayout != null) {
			mLayout.closeSidebar(ev);
		}

		return false;
	}
	
	
	/**
	 * Adapter over arrayFeed that binds each Feed to a feed_item row, using an ImageLoader for the
	 * avatar and the object image. Comment clicks, row clicks and like clicks are all wired in
	 * getView.
	 */
	private class FeedAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private ImageLoader imageLoader;

		private Animation fade;

		public FeedAdapter() {

			mLayoutInflater = LayoutInflater.from(getApplicationContext());
			imageLoader = new ImageLoader(getApplicationContext());

		}

		@Override
		public int getCount() {

			// A null list is shown as an empty feed rather than failing.
			return arrayFeed != null ? arrayFeed.size() : 0;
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
		 * Binds one row. The views are looked up once and kept in a ViewHolder tag; then the
		 * pending-event highlight, the click listeners and all visible fields are set from
		 * arrayFeed at that position. Recycled rows go through the same steps, so every visibility
		 * is set again here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup v) {

			ViewHolder holder;

			if (convertView == null) {


				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.feed_item, v,
						false);

				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);

				holder.imageActor = (ImageView) convertView
						.findViewById(R.id.imageViewFeedActor);

				holder.textMessage = (TextView) convertView
						.findViewById(R.id.textFeedMessage);
				holder.textMessage.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_light"));
				holder.imageFeed = (ImageView) convertView
						.findViewById(R.id.imageViewFeedFoto);

				holder.imageViewFeedCheckinDate = (ImageView) convertView
						.findViewById(R.id.imageViewFeedCheckinDate);
				holder.buttonComment = (LinearLayout) convertView
						.findViewById(R.id.buttonFeedComment);
				holder.buttonGo = (LinearLayout) convertView
						.findViewById(R.id.buttonFeedGo);
				holder.textButtonGo = (TextView) convertView
						.findViewById(R.id.textButtonFeedGo);

				holder.textButtonGo.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_bold"));
				holder.textButtonNumberGo = (TextView) convertView
						.findViewById(R.id.textButtonFeedNumberGo);
				holder.textButtonNumberGo.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_bold"));
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBarLoading);
				holder.linearCheckin = (LinearLayout) convertView
						.findViewById(R.id.relativeLayoutFeedCheckin);
				holder.linearPlace = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutFeedPlace);
				holder.textCheckinPlace = (TextView) convertView
						.findViewById(R.id.textViewFeedCheckinPlace);
				holder.textCheckinPlace.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica"));
				holder.textCheckinDate = (TextView) convertView
						.findViewById(R.id.textViewFeedCheckinDate);
				holder.textCheckinDate.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica"));

				holder.textTimestamp = (TextView) convertView
						.findViewById(R.id.textFeedTimestamp);

				holder.textTimestamp.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_light"));
				holder.textButtonComment = (TextView) convertView
						.findViewById(R.id.textButtonFeedComment);
				holder.textButtonComment.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_bold"));
				holder.feedItem = (LinearLayout) convertView
						.findViewById(R.id.feedItem);
				holder.feedItem.setFocusable(false);

				holder.linearTime = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutFeedTime);

				holder.textButtonNumberComments = (TextView) convertView
						.findViewById(R.id.textButtonFeedNumberComments);
				holder.textButtonNumberComments.setTypeface(Typefaces.get(
						getApplicationContext(), "helvetica_bold"));

				holder.globo_comentarios = (ImageView) convertView
						.findViewById(R.id.globo_comentarios);

				convertView.setTag(holder);

			} else {

				holder = (FeedAdapter.ViewHolder) convertView.getTag();
			}
			
			// setBackground needs API 16 (Jelly Bean), so older devices use setBackgroundDrawable
			// instead. Both branches apply the same highlight.
			int sdk = android.os.Build.VERSION.SDK_INT;
			String idFeed = arrayFeed.get(position).getId();

			// A row whose id is in the events table is highlighted: orange comment icon and count,
			// plus an orange Go label unless the user already liked it.
			if (ev.existid(EventsData.nombreTabla_Eventos, idFeed)) {

				if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					holder.globo_comentarios
							.setBackground(getResources().getDrawable(
									R.drawable.comment_icon_resaltado));
					holder.textButtonNumberComments.setTextColor(getResources()
							.getColor(R.color.btn_orange_light));
					if(!arrayFeed.get(position).isLike())
						holder.textButtonGo.setTextColor(getResources().getColor(
							R.color.btn_orange_light));
				} else {
					holder.globo_comentarios.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.comment_icon_resaltado));
					holder.textButtonNumberComments.setTextColor(getResources()
							.getColor(R.color.btn_orange_light));
					if(!arrayFeed.get(position).isLike())
						holder.textButtonGo.setTextColor(getResources().getColor(
							R.color.btn_orange_light));
				}

			} else {

				if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					holder.globo_comentarios.setBackground(getResources()
							.getDrawable(R.drawable.comment_icon));
				} else {
					holder.globo_comentarios.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.comment_icon));
				}
				holder.textButtonNumberComments.setTextColor(getResources()
						.getColor(R.color.texto_feed_item));
				holder.textButtonGo.setTextColor(getResources()
						.getColor(R.color.texto_feed_item));

			}

			ViewHolder finalHolder = holder;

			// One listener serves both the comment button and the whole row, so either click
			// clears the pending event and opens the comments screen.
			MyListener listener = new MyListener(holder.textButtonNumberComments, holder.globo_comentarios, holder.textButtonGo, position);
			
			holder.buttonComment.setOnClickListener(listener);
			holder.feedItem.setOnClickListener(listener);           

			// Optimistic toggle: a new SendLike posts the toggle, leaving earlier ones to finish,
			// and the label, count, Feed object and database are updated without waiting for the
			// server. For example, 3 likes and not liked becomes 4, liked and the "don't go"
			// label.
			holder.buttonGo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					sendLike = new SendLike();
					sendLike.execute(arrayFeed.get(position).getId());

					if (arrayFeed.get(position).isLike()) {
						finalHolder.textButtonGo.setText(R.string.textTabActivityInfoGo);
						finalHolder.textButtonNumberGo.setText(""
								+ (arrayFeed.get(position).getLikesCount() - 1));

						arrayFeed.get(position).setLike(false);
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount() - 1);
						planesBBDD.quitarAsistencia(arrayFeed.get(position).getId());

					} else {
						finalHolder.textButtonGo.setText(R.string.textFeedDontGo);
						finalHolder.textButtonNumberGo.setText(""
								+ (arrayFeed.get(position).getLikesCount() + 1));

						arrayFeed.get(position).setLike(true);
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount() + 1);
						planesBBDD.ponerAsistencia(arrayFeed.get(position).getId());
					}
					
				}
			});
			
			// Guards the binding below against a missing list, an out-of-range position or a null
			// entry. In that case the row is returned with only the holder, highlight and
			// listeners set.
			if (arrayFeed != null && position < arrayFeed.size()
					&& arrayFeed.get(position) != null && position >= 0) {
				
				// Defaults before the per-item checks: time row and date icon shown, object image
				// hidden, regular font; later branches override them.
				holder.linearTime.setVisibility(View.VISIBLE);
				holder.imageFeed.setVisibility(View.GONE);
				holder.imageViewFeedCheckinDate.setVisibility(View.VISIBLE);
				holder.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));

				imageLoader.DisplayImage(arrayFeed.get(position).getActor()
						.getPicture(), FeedActivity.this, holder.imageActor,
						true, false);

				holder.progressBar.setVisibility(View.GONE);
				String objectUrl = arrayFeed.get(position).getObjectUrl();
				if (objectUrl != null) {
					holder.imageFeed.setVisibility(View.VISIBLE);
					// A bitmap already returned by getFileBimap is shown at once with a fade-in.
					// Otherwise the progress bar is shown and DisplayImageAnim is handed the view
					// to fill.
					Bitmap bmp = imageLoader.getFileBimap(objectUrl, false, true);
					if (bmp != null) {
						holder.imageFeed.setImageBitmap(bmp);
						fade = AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.fadein);
						holder.imageFeed.startAnimation(fade);
					} else {
						holder.progressBar.setVisibility(View.VISIBLE);
						imageLoader.DisplayImageAnim(objectUrl, FeedActivity.this,
								holder.imageFeed, true);
					}
				}
				holder.linearCheckin.setVisibility(View.VISIBLE);
				holder.linearPlace.setVisibility(View.VISIBLE);

				// counts missing place and missing time; both missing shows the proposal text
				int comprobar = 0;
				if (arrayFeed.get(position).getPlaceName() != null) {
					holder.textCheckinPlace.setText(arrayFeed.get(position).getPlaceName());
				} else {
					holder.linearPlace.setVisibility(View.GONE);
					comprobar++;
				}

				// Ongoing plans (section 5) show the time left until the end date. Their time row
				// is never counted as missing, so they never get the proposal text.
				if (arrayFeed.get(position).getSectionNumber() == 5) {
					long fecha2 = (long) arrayFeed.get(position).getEndDate()
							* 1000;
					long fechaActual = System.currentTimeMillis();

					long diferencia = (fecha2 - fechaActual);

					String horasMinutosDias;
					// Whole minutes decide the unit, with integer division throughout. For
					// example, 45 minutes left shows 45 min, 90 minutes shows 1 h, and 4320
					// minutes (3 days) shows 3 followed by the days string.
					if ((diferencia / (1000 * 60)) <= 60) {
						horasMinutosDias = diferencia / (1000 * 60) + " min";
					} else {
						if ((diferencia / (1000 * 60)) <= 1440) {
							horasMinutosDias = diferencia / (1000 * 60 * 60)
									+ " h";
						} else {
							horasMinutosDias = diferencia / (1000 * 60 * 60 * 24)
									+ getResources()
											.getString(R.string.stringDays);
						}
					}

					String textFinaliza = getResources().getString(
							R.string.endIn)
							+ horasMinutosDias + "";

					holder.textCheckinDate.setText(textFinaliza);
					
				} else {
					// For other sections, a date interval category takes priority, then a relative
					// time from a positive start date; with neither, the time row is hidden and
					// counted as missing.
					if (arrayFeed.get(position).getDateInterval() != null) {
						holder.textCheckinDate.setText(ActivityWhenSelection.getCategoryName(arrayFeed.get(position).getDateInterval(), getApplicationContext()));
					} else {
						if (arrayFeed.get(position).getStartDate() > 0) {
							holder.textCheckinDate.setText(RelativeTime.getRelativeTime(
									arrayFeed.get(position).getStartDate(), false, 
									false));
						} else {
							holder.linearTime.setVisibility(View.GONE);
							comprobar++;
						}
					}

				}
				// With both place and time missing, the time row is reused to show the proposal
				// text in italics, without the date icon.
				if (comprobar == 2) {
					holder.linearTime.setVisibility(View.VISIBLE);
					holder.imageViewFeedCheckinDate.setVisibility(View.GONE);
					holder.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_italic"));
					holder.textCheckinDate.setText(getString(R.string.textHourProposal));
				}

				if (arrayFeed.get(position).getMessage() != null
						&& !arrayFeed.get(position).getMessage().equals("")) {
					holder.textMessage.setVisibility(View.VISIBLE);
					holder.textMessage.setText(arrayFeed.get(position).getMessage());
				} else {
					holder.textMessage.setVisibility(View.GONE);
				}

				// The timestamp line is always hidden in this list.
				holder.textTimestamp.setVisibility(View.GONE);
				String commentsCount = "" + arrayFeed.get(position).getCommmentsCount();
				
				holder.textButtonNumberComments.setText(commentsCount);

				// The label reflects whether the user already goes; the count shows likesCount as
				// is in both cases.
				if (arrayFeed.get(position).isLike()) {
					holder.textButtonGo.setText(R.string.textFeedDontGo);
					holder.textButtonNumberGo.setText(""
							+ arrayFeed.get(position).getLikesCount());

				} else {
					holder.textButtonGo.setText(R.string.textTabActivityInfoGo);
					holder.textButtonNumberGo.setText(""
							+ arrayFeed.get(position).getLikesCount());
				}

			}
			return convertView;

		}

		/**
		 * Cached child views of one feed_item, stored as the row's tag so that recycled rows skip
		 * the findViewById calls.
		 */
		private class ViewHolder {

			private ImageView
					imageActor,
					imageFeed,
			imageViewFeedCheckinDate;

			private LinearLayout buttonComment, buttonGo, linearCheckin,
					linearPlace, linearTime;

			private LinearLayout feedItem;

			private TextView textMessage,
					textButtonComment,
					textTimestamp,
					textCheckinPlace,
					textCheckinDate,
					textButtonGo,
					textButtonNumberComments,
			textButtonNumberGo;

			private ProgressBar progressBar;
			
			private ImageView globo_comentarios;

		}

		
		/**
		 * Row and comment click handler that holds the views to recolour and the row position,
		 * since it clears the row's pending event and then opens the comments screen.
		 */
		private class MyListener implements View.OnClickListener{

			private TextView textButtonNumberComments;
			private ImageView globo_comentarios;
			private TextView buttonGo;
			int position;
			
			public MyListener(TextView textButtonNumberComments, ImageView globo_comentarios, TextView buttonGo, int position){
				
				this.textButtonNumberComments = textButtonNumberComments;
				this.globo_comentarios = globo_comentarios;
				this.buttonGo = buttonGo;
				this.position = position;
				
			}
			
			@Override
			public void onClick(View v) {
				
				// The entry is read at click time, so the position indexes into whatever list
				// instanciaLista last loaded.
				if (arrayFeed.get(position) != null
						&& arrayFeed.get(position).getId() != null) {

					String idFeed = arrayFeed.get(position).getId();

					// Clearing the event first makes the lateral counter below drop by one. The
					// existid check that follows then usually takes the plain-style branch, unless
					// another entry with the same id remains.
					ev.removeFromId(EventsData.nombreTabla_Eventos,
							idFeed);

					int numeroEventos = ev
							.getTotalTabla(EventsData.nombreTabla_Eventos);

					// A nonzero count shows it in orange after the label; zero restores the bare
					// label in white.
					if (numeroEventos != 0) {
						textLateralNews
								.setText(getResources()
										.getText(
												R.string.textLateralButtonFeed)
										+ "(" + numeroEventos + ")");
						textLateralNews.setTextColor(getResources()
								.getColor(R.color.btn_orange_light));
					} else {
						textLateralNews.setText(getResources().getText(
								R.string.textLateralButtonFeed));
						textLateralNews.setTextColor(Color.WHITE);
					}

					int sdk = android.os.Build.VERSION.SDK_INT;

					if (ev.existid(EventsData.nombreTabla_Eventos,
							idFeed)) {

						if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							globo_comentarios
									.setBackground(getResources().getDrawable(
											R.drawable.comment_icon_resaltado));
							textButtonNumberComments
									.setTextColor(getResources()
											.getColor(R.color.btn_orange_light));
							if(!arrayFeed.get(position).isLike())

							buttonGo.setTextColor(getResources()
								.getColor(R.color.btn_orange_light));
						} else {
							globo_comentarios
									.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.comment_icon_resaltado));
							textButtonNumberComments
									.setTextColor(getResources()
											.getColor(R.color.btn_orange_light));
							if(!arrayFeed.get(position).isLike())
								buttonGo.setTextColor(getResources()
									.getColor(R.color.btn_orange_light));
						}

					} else {
					
						if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							globo_comentarios
							.setBackground(getResources().getDrawable(
									R.drawable.comment_icon));
							textButtonNumberComments.setTextColor(getResources()
									.getColor(R.color.texto_feed_item));
							buttonGo.setTextColor(getResources()
									.getColor(R.color.texto_feed_item));
						} else {
							globo_comentarios
									.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.comment_icon));
							textButtonNumberComments.setTextColor(getResources()
									.getColor(R.color.texto_feed_item));
							buttonGo.setTextColor(getResources()
									.getColor(R.color.texto_feed_item));
						}
						
					}
					
					
					// The whole Feed is passed as a Parcelable together with its position, and
					// code 706 makes onActivityResult reload the list from the database on return.
					Intent intent = new Intent(
							getApplicationContext(),
							FeedComments.class);

					intent.putExtra("feed", (Parcelable) arrayFeed.get(position));
					intent.putExtra("position", position);

					startActivityForResult(intent, 706);

				}
				
			}
			
		}
		
		
	}



	/**
	 * Fetches the feed for the stored userID, parses it into the database in the background, and
	 * refreshes the list on the UI thread. The progress bar is shown for the whole run.
	 */
	private class GetFeed extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			if (progressTab != null) {
				progressTab.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			String urlContent = null;
			try {

				SharedPreferences prefs = Prefs.get(getApplicationContext());

				String nextPageString = "";

				// An optional first argument is appended to the URL as extra query text; execute()
				// with no arguments leaves it empty.
				if (args != null && args.length > 0) {
					nextPageString = args[0];
				}

				String userID = prefs.getString("userID", "");

				String urlString = "https://api.example/server/api/feed?user_id="
						+ userID + nextPageString;

				urlContent = Connection.getURLContent(urlString, prefs);

				// Parsing and the database writes run here on the worker thread, so the UI thread
				// only reads the finished rows in onPostExecute.
				parserFeed(urlContent);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return urlContent;
		}

		@Override
		protected void onPostExecute(String result) {

			// The list is reloaded from the database even when the fetch failed, but the adapter
			// is only notified when a response string came back.
			instanciaLista();

			if (progressTab != null) {
				progressTab.setVisibility(View.GONE);
			}

			if (result != null) {

				if (feedAdapter == null) {

					feedAdapter = new FeedAdapter();
					pullToListFeed.setAdapter(feedAdapter);

				} else {
					feedAdapter.notifyDataSetChanged();
				}

			}

			// Ends the pull-to-refresh spinner and jumps to the top in every case, including a
			// failed fetch.
			pullToListFeed.onRefreshComplete();
			pullToListFeed.scrollToPosition(0);

			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the current user's info, lets Login.fillUser build the list of Person objects from
	 * it, and stores that list serialized as a string under the Login.mFriend pref. Any failure is
	 * printed, and the pref is left unchanged.
	 */
	private class GetFriends extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String urlContent = null;
			try {

				SharedPreferences prefs = Prefs.get(getApplicationContext());
				String urlUser = "https://api.example/server/api/user/info?user_id="
						+ prefs.getString("userID", "");

				urlContent = Connection.getURLContent(urlUser, prefs);

				ArrayList<Person> mFriend = new ArrayList<Person>();
				// fillUser fills mFriend from the response, and the prefs commit that follows
				// stores whatever the list then holds.
				Login.fillUser(urlContent, mFriend,
						getApplicationContext());

				String tmpMFriend = SerializeObjects.objectToString(mFriend);

				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("Login.mFriend", tmpMFriend);
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
				urlContent = null;
			}

			return urlContent;
		}

	}

	/**
	 * Posts the like toggle for one feed id with the stored user_id. The response is not read, and
	 * the local state set in the Go button listener is not rolled back when the request fails.
	 */
	private class SendLike extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			if (progressTab != null) {
				progressTab.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			SharedPreferences prefs = Prefs.get(getApplicationContext());

			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("user_id", prefs.getString("userID", ""));

			// The feed id passed to execute becomes a path segment, so execute must always receive
			// at least one argument.
			String urlString = "https://api.example/server/api/feed/" + arg0[0]
					+ "/like";

			String urlContent = null;
			try {

				urlContent = Connection.postMethod(urlString, postData,
						"POST", prefs);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return urlContent;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressTab != null) {
				progressTab.setVisibility(View.GONE);
			}

			super.onPostExecute(result);
		}

	}

}
