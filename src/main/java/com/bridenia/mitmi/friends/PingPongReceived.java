/*
 * Displays one received ping-pong notification on a map screen. When the extras mark the launch as
 * coming from messages, onCreate takes the notification at the given position from the shared
 * TabMessages.invitations list, restoring that list from default shared preferences if it is null.
 * It then fills in the name, time, content and sender photo, and places a framed marker for the
 * sender through drawOnMap. Coordinates are kept in microdegrees for GeoPoint and divided back to
 * degrees for the external map intent. Click listeners open the sender's profile, an external map
 * or the reply screen, and onStart/onStop bracket the analytics sessions.
 */
package com.bridenia.mitmi.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.ZoomOverlay;
import com.bridenia.mitmi.auxClases.Notifications;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.ReverseGeocode;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.messages.TabMessages;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends MapActivity because the layout holds a MapView, which must be hosted by a MapActivity.
 */
public class PingPongReceived extends MapActivity {

	private ScrollView pingPongScrollView;
	private TextView pingPongReceivedText;
	private ImageView imageView;
	private ImageLoader imageLoader;
	private TextView userName;
	private TextView textTimestamp;
	private TextView textContent;
	private TextView textPlace;
	private Button buttonReply;
	/**
	 * ID of the signed-in user, read from preferences in onCreate; it is passed to analytics in
	 * onStart and compared with friendID to decide whether the reply button is shown.
	 */
	private String userMeID;
	/**
	 * Sender of the shown notification; stays empty when the launch is not from messages, and is
	 * read by the reply listener at tap time.
	 */
	private String friendID;
	private MapView mapView;
	private ProgressBar progressBar;
	private LinearLayout mapa;
	private Notifications notification;
	private ImageButton imageNote;
	private LinearLayout linearLayoutPhotoFriend;
	private LinearLayout linearLayoutNotePlace;
	private LinearLayout linearLayoutPhotoNote;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingpong_view);
		String name = "";
		notification = null;
		long timestamp = 0;
		String picture = "";
		String notePicture = "";
		String content = "";
		String place = "";
		friendID = "";
		double lat=0;
		double lon=0;
		// Final so the map click listener can capture them; they are assigned once, after the
		// message branch, from lat and lon.
		final double latitude, longitude;
		
		pingPongScrollView = (ScrollView) findViewById(R.id.scrollViewPingPongReceived);
		pingPongScrollView.setVerticalFadingEdgeEnabled(false);
		pingPongReceivedText = (TextView) findViewById(R.id.textViewPingPongRecievedFrom);	
		imageView = (ImageView) findViewById(R.id.imageViewUserPhoto);
		imageLoader = new ImageLoader(getApplicationContext());
		mapView = (MapView) findViewById(R.id.mapviewPingPongReceived);
		mapView.getController().setZoom(17);
        mapView.getOverlays().add(new ZoomOverlay(getBaseContext(), mapView));
        linearLayoutPhotoFriend = (LinearLayout) findViewById(R.id.linearLayoutPhotoFriend);
        linearLayoutNotePlace = (LinearLayout) findViewById(R.id.linearLayoutNotePlace);
        MapController mapControl = mapView.getController();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         
        userMeID = prefs.getString("userID", "");
        
        // The launching intent must carry extras, since getExtras() is dereferenced directly; when
        // fromMessage is false, everything below keeps its empty or zero defaults.
        boolean fromMessage = (boolean) getIntent().getExtras().getBoolean("fromMessage");
        
        if(fromMessage){
        	
        	notification = new Notifications();
        	// pos indexes TabMessages.invitations and must refer to an existing entry, or
        	// ArrayList.get throws.
        	int pos = getIntent().getExtras().getInt("position");
        	// si el array está a null lo recuperamos y guardamos.
            if (TabMessages.invitations == null) {
            	String serializedPingPong = prefs.getString(
        				"TabMessages.invitations", "");
        		// The preference holds the list serialized as a string; an empty string yields a
        		// new empty list instead of a deserialize attempt.
        		if (!serializedPingPong.equals("")) {
        			TabMessages.invitations = (ArrayList<Notifications>) SerializeObjects
        					.stringToObject(serializedPingPong);
        		} else
        			TabMessages.invitations = new ArrayList<Notifications>();
            }
            linearLayoutNotePlace.setVisibility(View.GONE);
        	notification = (Notifications) TabMessages.invitations.get(pos);
        	name = notification.getSender();
        	timestamp = notification.getTimestamp();
        	picture = notification.getSenderPicture();
    		content = notification.getName();
        	// Degrees are scaled to microdegrees for GeoPoint, e.g. 40.4168 becomes 40416800.0;
        	// the division after the branch reverses this.
        	lat = (notification.getLat()*1e6);
        	lon = (notification.getLon()*1e6);
        	friendID = notification.getSenderID();
        	pingPongReceivedText.setText(getResources()
					.getString(R.string.textPingPongsReceived));
		     // drawOnMap substitutes the default profile drawable if this returns null.
		     Bitmap bitmap = imageLoader.getBitmap(picture, true, false);
		     drawOnMap(bitmap, lat, lon, name, "", "", notification.getSenderID());
		     
		     // Copied into a final local so the anonymous listener can capture it.
		     final String senderID = notification.getSenderID();
		     
		     linearLayoutPhotoFriend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
					intent.putExtra("userID", senderID);
					intent.putExtra("me", false);
					startActivity(intent);
					// Navigation has already started at this point, so a failure in analytics
					// logging is only printed.
					try {
						FlurryAgent.logEvent("Pantalla PingPong: ir al perfil del remitente");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
        }
        // Back to degrees for the geo: URI, e.g. 40416800 / 1e6 = 40.4168; without a message both
        // stay 0.
        latitude = (double)lat/(double)1e6;
        longitude = (double)lon/(double)1e6;
		final String placeName = place;
		mapa = (LinearLayout) findViewById(R.id.linearLayoutPingPongViewMap);
		mapa.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both coordinates must be non-zero, so a point exactly on the equator or the
				// prime meridian counts as no location and the tap does nothing.
				if (latitude != 0 && longitude != 0) {
			        // The reverse-geocoded name is the label unless placeName holds a real value,
			        // meaning neither empty nor the text "null".
			        String nombre = ReverseGeocode.getFromLocation(latitude, longitude, 1);

				if (!placeName.equals("") && !placeName.equals("null"))
					nombre = placeName;

				// For example, 40.4168 and -3.7038 give geo:40.4168,-3.7038?q= followed by the
				// name.
				String mapURL = "geo:" + latitude + "," + longitude + "?q="+nombre;
				Intent intentMap = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(mapURL));
				// startActivity throws if no app handles the geo: URI; the exception is printed
				// and the screen stays open.
				try {
					startActivity(intentMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			}
		});
		
		final String pictureNote = notePicture;
		
		if (notePicture != null && !notePicture.equals("") && !notePicture.equals("null")){
			linearLayoutPhotoNote = (LinearLayout) findViewById(R.id.linearLayoutPingPongViewSeePhoto);
			linearLayoutPhotoNote.setVisibility(View.VISIBLE);
			imageNote = (ImageButton) findViewById(R.id.imageViewInNotePhoto);
			imageNote.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FileCache file = new FileCache(getApplicationContext());
					File pict = file.getFile(pictureNote);
					if (pict != null) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						String path = pict.getAbsolutePath();
						if (path.contains("/mnt/")){
							path = path.replaceAll("/mnt", "");
						}
						intent.setDataAndType(Uri.parse("file://" + path), "image/*");
						startActivity(intent);
					}
				}
			});
			imageLoader.DisplayImage(notePicture, this, imageNote);
		}
		
		userName = (TextView) findViewById(R.id.textViewPingPongReceivedName);
		userName.setText(name);
		
		textTimestamp = (TextView) findViewById(R.id.textViewPingPongReceivedTime);
		String relativeTime = RelativeTime.getRelativeTime(timestamp, false, false);
		textTimestamp.setText(relativeTime);
		
		textContent = (TextView) findViewById(R.id.textViewPingPongReceivedContent);
		textContent.setText(content);
		
		textPlace = (TextView) findViewById(R.id.textViewPingPongReceivedPlace);
		if (!place.equals(""))
			textPlace.setText(place);
		else
			textPlace.setVisibility(View.GONE);
		
		imageLoader.DisplayImage(picture, this, imageView);
		// sets the button for replying with a PingPong
		buttonReply = (Button) findViewById(R.id.buttonReplyPingPongReceived);
		// The reply button is hidden when the sender is the signed-in user.
		if (! friendID.equals(userMeID)) {
			buttonReply.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getApplicationContext(), SendPingPong.class);
					// friendID is read from the field when the button is tapped, so it holds the
					// sender set earlier in onCreate.
					intent.putExtra("userID", friendID);
					startActivity(intent);
				}
			});
		}else buttonReply.setVisibility(View.GONE);
		
		
		// The map is hidden when either coordinate is zero, which matches the check in the map
		// click listener.
		if (lat != 0 && lon != 0) {
			// The centre sits 700 microdegrees (0.0007°) north and 300 west of the marker, e.g.
			// 40416800 becomes 40417500; the cast applies to lat before the addition.
			GeoPoint point = new GeoPoint((int) lat+700, (int) lon-300); //map animation correction
	        mapControl.animateTo(point);
		}else mapView.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a marker from the picture framed in the map border and adds it to mapView as a new
	 * overlay. latitude and longitude must already be in microdegrees, because they are cast
	 * straight to int for GeoPoint. customLocation and timestamp are joined by a space to form the
	 * marker snippet.
	 */
	private void drawOnMap(Bitmap image, double latitude, double longitude, String customName, String customLocation, String timestamp, String userID) {
		
		if (image == null) {
			image = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.perfil);
		}
		Drawable borde = this.getResources().getDrawable(R.drawable.mitmi_map_border);
		
		
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Low and medium density screens get smaller images, a 65x90 border and a 46x46 picture,
		// while every other density gets 115x165 and 96x96.
		int dpi = dm.densityDpi;
		
		// factor con el que ajustamos la imagen segun la resolucion del dispositivo
		int offsetBordeW = 0;
		int offsetBordeH = 0;
		int offsetFondo = 0;
		
     	switch (dpi) {
     	case DisplayMetrics.DENSITY_LOW:
     	case DisplayMetrics.DENSITY_MEDIUM:
     		offsetBordeW = 50;
     		offsetBordeH = 75;
     		offsetFondo = 50;
     		break;
		default:
     		break;
     	}
		
		
		// The border drawable is cast to BitmapDrawable, so that resource must be a bitmap; both
		// scalings use no filtering.
		Bitmap scaledBorde = Bitmap.createScaledBitmap(((BitmapDrawable)borde).getBitmap(), 115-offsetBordeW, 165-offsetBordeH, false);
		Bitmap scaledDrawable = Bitmap.createScaledBitmap(image, 96-offsetFondo, 96-offsetFondo, false);

		Bitmap overlay = MapsActivity.overlay(scaledBorde, scaledDrawable, false);
		Drawable overlayDrawable = new BitmapDrawable(overlay);

		// This is the location on which we will place the overlay on the map.
		GeoPoint point = new GeoPoint((int) latitude, (int) longitude);

		// In this step, we place our overlay containing the border and the profile picture of the friend on the map.
		MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(overlayDrawable, mapView, userID, 70);
		
		// Now we set the text that we want to display when the user clicks on the marker.
		OverlayItem overlayitem = new OverlayItem(point, customName, customLocation + " " + timestamp);
		
		// We add the item to the Overlay created according to parameters in the above step.
		itemizedoverlay.addOverlay(overlayitem);

		// Finally, we add the overlay onto the map.
		mapView.getOverlays().add(itemizedoverlay);
	}
 
	@Override
	protected boolean isRouteDisplayed() {
		// never returns any route info !!
		return false;
	}  
	
	
	/**
	 * Starts the analytics sessions; userMeID is already set here because onCreate runs before
	 * onStart.
	 */
	@Override
    public void onStart() {
        super.onStart();
       
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
    }
 
    /**
     * Ends the sessions opened in onStart, so each visible period counts as one session.
     */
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
}
