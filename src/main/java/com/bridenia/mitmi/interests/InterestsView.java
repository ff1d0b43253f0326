/*
 * Shows one interest channel's activity feed in a list and lets the user like posts, open
 * comments, subscribe, and post photos, check-ins or proposals into the channel. onCreate reads
 * the channel from the launching intent. When opened from a notification only an id is known, so
 * GetChannelInfo first fetches and parses the channel and then starts GetFeed; otherwise GetFeed
 * runs at once. GetFeed downloads the reply in the background, parses it into arrayFeed on the
 * UI thread, then builds a new FeedAdapter over that list and adds a subscribe header when the
 * user isn't subscribed. Results from child screens come back through onActivityResult keyed by request code,
 * several of them reload the feed, and on back the channel or a change flag is handed to the
 * caller.
 */
package com.bridenia.mitmi.interests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcMenu.ArcMenu;
import com.aviary.android.feather.FeatherActivity;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.feed.FutureCheckinActivity;
import com.bridenia.mitmi.feed.QuickPhotoActivity;
import com.bridenia.mitmi.friends.ChoosePicture;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterestsView extends Activity {
	
	/**
	 * Request code for the InterestsInfo screen; its result may carry an updated channel, a change
	 * flag or a delete flag.
	 */
	private final int INTEREST_INFO = 90; 
	
	/**
	 * Parsed feed items. parserFeed replaces the list on every load, and FeedAdapter rows and
	 * their click handlers read it by position.
	 */
	private ArrayList<Feed> arrayFeed; 
	private FeedAdapter adapter; 
	private ListView listView; 
	private Button buttonInfo; 
	
	/**
	 * The channel shown; it is never null after onCreate, since a blank Channels is created when
	 * none is passed.
	 */
	private Channels interest; 
	private TextView textTitle; 
	/**
	 * Index the caller gave for this channel, echoed back on back press so the caller can update
	 * its own list.
	 */
	private int positionInArray; 
	private boolean fromNotification; 
	private String itemIDNotification; 
	

	/**
	 * Each running task is kept so that starting a new one of the same kind can cancel the
	 * previous one first; like requests are never cancelled, so each one reaches the server.
	 */
	private GetFeed getFeed; 
	private GetChannelInfo getChannelInfo; 
	private SendLike sendLike; 
	private Subscribe subscribe; 
	
	
	/**
	 * Used as both the input and the output of the photo editor in takePhotoWithFilters.
	 */
	private Uri imageUri; 
	private ProgressBar progressBar; 
	/**
	 * Subscribe header, inflated once and reused; it is in the list only while the channel isn't
	 * subscribed.
	 */
	private View viewHeader; 
	private boolean hasChangedInformation; 
	/**
	 * Set when the subscription changes here or the info screen reports a change; onBackPressed
	 * then returns it to the caller.
	 */
	private boolean hayCambio; 


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interests_view);
		
		hasChangedInformation=false; 
		
		// Extras are optional; without them interest stays null and is handled below.
		if (getIntent()!=null && getIntent().getExtras()!=null) {
			interest=(Channels) getIntent().getSerializableExtra("interest"); 
			positionInArray=getIntent().getIntExtra("position", 0); 
			fromNotification=getIntent().getBooleanExtra("fromNotification", false); 			        
			itemIDNotification=getIntent().getStringExtra("feedID"); 
		}
		
		textTitle=(TextView)findViewById(R.id.textInterestName); 
		
		buttonInfo=(Button)findViewById(R.id.buttonInterestsInfo); 
		
		listView=(ListView)findViewById(R.id.listViewInterestsView); 	
		// Divider, fading edge and cache color hint are turned off so rows draw only with their
		// own layout.
		listView.setVerticalFadingEdgeEnabled(false);		
		listView.setDivider(null);		
		listView.setCacheColorHint(0);		
		progressBar=(ProgressBar)findViewById(R.id.progressBarTab);

		// A passed channel gives the title right away; from a notification the title is filled
		// only after GetChannelInfo returns.
		if (interest!=null) {
			textTitle.setText(interest.getName()); 
			
		} else {
			
			interest = new Channels();    
			
			if (fromNotification && itemIDNotification!=null) {
	
				// Only the id is known here, which is all GetChannelInfo uses from interest to
				// build its request; the info button stays hidden until the channel loads.
				interest.setId(itemIDNotification); 
				buttonInfo.setVisibility(View.GONE); 
				
			}
			
		}
		
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The whole Channels object is passed so the info screen can return an edited copy
				// under INTEREST_INFO.
				Intent intent = new Intent(getApplicationContext(), InterestsInfo.class); 
				
				intent.putExtra("interest", interest); 
				
				startActivityForResult(intent, INTEREST_INFO); 
				
			}
		});
		
		ArcMenu menu = (ArcMenu) findViewById(R.id.arcMenu);
		
		ImageView item1 = new ImageView(this);
		item1.setImageResource(R.drawable.arcmenu_photo);		
		menu.addItem(item1, new View.OnClickListener() {

            public void onClick(View v) {    
            	
            	// Menu taps don't launch anything directly: they post a message to handlerIntents
            	// with a 700 ms delay, and the message's "menuIntent" string picks the target
            	// screen.
            	Message msg = handlerIntents.obtainMessage();
                Bundle b = new Bundle();
                b.putString("menuIntent", "arcMenuPhoto");
                msg.setData(b);
                handlerIntents.sendMessageDelayed(msg, 700);
                
            }});
		

		ImageView item2 = new ImageView(this);
		item2.setImageResource(R.drawable.arcmenu_plan);
		menu.addItem(item2, new View.OnClickListener() {

            public void onClick(View v) {    
            	
            	Message msg = handlerIntents.obtainMessage();
                Bundle b = new Bundle();
                b.putString("menuIntent", "arcMenuCheckin");
                msg.setData(b);
                handlerIntents.sendMessageDelayed(msg, 700);
                
            }});

		ImageView item3 = new ImageView(this);
		item3.setImageResource(R.drawable.arcmenu_proposal);
		menu.addItem(item3, new View.OnClickListener() {

            public void onClick(View v) {    
            	
            	Message msg = handlerIntents.obtainMessage();
                Bundle b = new Bundle();
                b.putString("menuIntent", "arcMenuProposal");
                msg.setData(b);
                handlerIntents.sendMessageDelayed(msg, 700);
                
            }});
		
		
		// A notification launch must fetch the channel first, and GetChannelInfo then chains
		// GetFeed itself, so only one of the two tasks is started here.
		if (fromNotification) {
			
			if (getChannelInfo!= null) {
				getChannelInfo.cancel(true); 
				getChannelInfo= null; 
			}
			getChannelInfo = new GetChannelInfo(); 
			getChannelInfo.execute(); 
			
		} else {
			
			if (getFeed!= null) {
				getFeed.cancel(true); 
				getFeed= null; 
			}
			getFeed = new GetFeed(); 
			getFeed.execute(); 
			
		}

		hayCambio=false; 

	}
	
	/**
	 * Turns delayed arc-menu messages into activity launches. The photo item goes through picture
	 * choice (55), while the check-in and proposal screens share request code 45 and receive only
	 * the channel id.
	 */
	private Handler handlerIntents = new Handler() {
        @Override 
        public synchronized void handleMessage(Message msg) { 
            String type = msg.getData().getString("menuIntent"); 
            
            if (type!=null && type.equals("arcMenuPhoto")) {  
            	
                Intent intent = new Intent(getApplicationContext(), ChoosePicture.class);				
    			startActivityForResult(intent, 55); 
    			        	
            } else if (type!=null && type.equals("arcMenuCheckin")) {
            	Intent intent = new Intent(getApplicationContext(), ActivityWhereNew.class);				
            	intent.putExtra("futureCheckin", true); 
    			intent.putExtra("interest", interest.getId()); 
    			startActivityForResult(intent, 45); 
    			
            } else if (type!=null && type.equals("arcMenuProposal")) {
            	Intent intent = new Intent(getApplicationContext(), FutureCheckinActivity.class);				
    			intent.putExtra("fromProposal", true); 
    			intent.putExtra("interest", interest.getId());
    			startActivityForResult(intent, 45); 
    			
            }
        }
    }; 
	
	/**
	 * Copies fields from the channel JSON into interest. Only keys that are present are touched,
	 * so absent keys keep their earlier values.
	 */
	private void parseChannelInfo(String result) {
		
		if (interest==null) {
			interest= new Channels(); 
		}
		
		try {
			
			JSONObject objectChannel= new JSONObject(result); 
			
			if (objectChannel.has("id")) {
				interest.setId(objectChannel.getString("id")); 
					
			}
			
			if (objectChannel.has("name")) {
				interest.setName(objectChannel.getString("name")); 
					
			} 
			
			if (objectChannel.has("description")) {
				interest.setDescription(objectChannel.getString("description")); 
					
			}

			if (objectChannel.has("picture")) {
				interest.setPicture(objectChannel.getString("picture")); 
					
			}
			
			
			if (objectChannel.has("icon")) {
				interest.setIcon(objectChannel.getString("icon")); 
					
			} 
			
			if (objectChannel.has("subscribersCount")) {
				interest.setSubscribersCount(objectChannel.getInt("subscribersCount")); 
					
			} 

			if (objectChannel.has("promoted")) {
				interest.setPromoted(objectChannel.getBoolean("promoted")); 
					
			} 
			
			if (objectChannel.has("type")) {
				interest.setType(objectChannel.getString("type")); 
					
			} 
			
			if (objectChannel.has("subscribed")) {
				interest.setSubscribed(objectChannel.getBoolean("subscribed")); 
					
			} 
			
			// Subscribed outranks promoted, so a reply with both true gets section 0. The test
			// reads the merged object, so a missing "subscribed" key falls back to the value
			// interest already held.
			if (interest.isSubscribed()) {
				interest.setSectionID(0); 
				interest.setChannelSectionName(getString(R.string.textYourMitpoints)); 
			} else if (interest.isPromoted()) {
				interest.setSectionID(1); 
				interest.setChannelSectionName(getString(R.string.sectionChannelPromoted)); 
			} else {
				interest.setSectionID(2); 
				interest.setChannelSectionName(getString(R.string.sectionChannelNonPromoted)); 
			}
			
			if (objectChannel.has("creatorId")) {
				interest.setCreatorID(objectChannel.getString("creatorId")); 
					
			} 

			if (objectChannel.has("category")) {
				interest.setCategory(objectChannel.getString("category")); 
					
			} 

			
		} catch (Exception e) {
			
			// A malformed reply stops parsing at the failing key, and the fields set before it
			// remain in interest.
			e.printStackTrace(); 
		}
					
	}
	

	/**
	 * Rebuilds arrayFeed from a reply of the form {"items":[...]}; each item becomes a Feed with
	 * its actor, object details, place and counters. It runs in the tasks' onPostExecute, on the
	 * UI thread, where the adapter that reads the list is built.
	 */
	private void parserFeed(String dataFeed) {
		
		// Parseo del feed 
		arrayFeed=new ArrayList<Feed>();  
		
		// On a parse error the exception is printed, and arrayFeed keeps the items added before
		// it, possibly none.
		try {

			JSONObject object = new JSONObject(dataFeed); 

			if (object.has("items")) {				
				JSONArray array = object.getJSONArray("items"); 

				for (int i=0; i<array.length(); i++) {						

					// Dates belong to each item, so they start empty every time
					long dateStart=0; 
					// Dates are Unix seconds, and zero means the item carries no date, which
					// drives the section choice below.
					long dateEnd=0; 

					Feed feed = new Feed(); 

					JSONObject objectFeed= array.getJSONObject(i); 

					if (objectFeed.has("actor")) {

						Person person= new Person(); 
						JSONObject objectActor= objectFeed.getJSONObject("actor"); 

						if (objectActor.has("id")) {
							person.setUserID(objectActor.getString("id")); 						
						}
						if (objectActor.has("name")) {
							person.setName(objectActor.getString("name")); 

						}
						if (objectActor.has("picture")) {
							person.setPicture(objectActor.getString("picture")); 

						}
						if (objectActor.has("pictureBig")) {
							person.setPictureBig(objectActor.getString("pictureBig")); 

						}

						feed.setActor(person); 
					}										

					if (objectFeed.has("object")) {
						JSONObject objectObject= objectFeed.getJSONObject("object"); 

						if (objectObject.has("date")) {
							feed.setTimestamp(objectObject.getDouble("date")); 						
						}
						if (objectObject.has("objectURL")) {
							feed.setObjectUrl(objectObject.getString("objectURL")); 						
						}
						// Both keys write objectUrl, and "picture" is read second, so it wins when
						// both are present.
						if (objectObject.has("picture")) {
							feed.setObjectUrl(objectObject.getString("picture")); 						
						}
						if (objectObject.has("locationName")) {
							feed.setLocationName(objectObject.getString("locationName")); 						

						}

						if (objectObject.has("message")) {
							feed.setMessage(objectObject.getString("message")); 						
						}
						if (objectObject.has("startDate")) {
							feed.setStartDate(objectObject.getDouble("startDate"));
							dateStart= (long) objectObject.getDouble("startDate");
						}
						if (objectObject.has("endDate")) {
							feed.setEndDate(objectObject.getDouble("endDate"));
							dateEnd= (long) objectObject.getDouble("endDate");
						} 
						if (objectObject.has("dateInterval")) {
							feed.setDateInterval(objectObject.getString("dateInterval"));
						} 
						if (objectObject.has("place")) {
							JSONObject objectPlace= objectObject.getJSONObject("place");
							String address= null; 
							if (objectPlace.has("address")) {
								feed.setPlaceAddress(objectPlace.getString("address"));
								address= objectPlace.getString("address"); 
								
							}
							// A place name fills both placeName and locationName. Without a name
							// the address becomes placeName, and with neither placeName stays
							// unset, which later hides the place row.
							if (objectPlace.has("name")) {
								feed.setPlaceName(objectPlace.getString("name"));
								feed.setLocationName(objectPlace.getString("name")); 

								
							} else if (address!=null) {
								feed.setPlaceName(address);
								
							}
							
							if (objectPlace.has("lat")) {
								feed.setPlaceLat(objectPlace.getDouble("lat"));
							}
							if (objectPlace.has("lon")) {
								feed.setPlaceLon(objectPlace.getDouble("lon"));
							}

						}
						
						// Sections compare the item dates with the current time in seconds: no
						// dates gives 1, ended gives 0, in progress gives 5 and not yet started
						// gives 2. For example, start 1000, end 5000 and now 3000 gives section 5.
						// If now equals the start or the end exactly, no branch matches and no
						// section is set here.
						long timeNow= System.currentTimeMillis()/1000; 
						
						if (dateStart==0 && dateEnd==0) {
							feed.setSectionNumber(1);
						} else if (dateEnd < timeNow && (dateEnd != 0 || dateStart < timeNow)) {
							feed.setSectionNumber(0); 
						} else if (dateStart<timeNow && timeNow<dateEnd) {
							feed.setSectionNumber(5); 
						} else if (timeNow<dateStart) {
							feed.setSectionNumber(2); 
						}
						
					}

					if (objectFeed.has("type")) {
						feed.setType(objectFeed.getString("type"));
					}
					if (objectFeed.has("id")) {
						feed.setId(objectFeed.getString("id"));
					}
					// The top-level timestamp is read after the object's date, so it overrides it
					// when both exist.
					if (objectFeed.has("timestamp")) {
						feed.setTimestamp(objectFeed.getDouble("timestamp"));
					}
					if (objectFeed.has("likesCount")) {
						feed.setLikesCount(objectFeed.getInt("likesCount"));
					}
					if (objectFeed.has("commentsCount")) {
						feed.setCommmentsCount(objectFeed.getInt("commentsCount"));
					}

					if (objectFeed.has("like")) {
						feed.setLike(objectFeed.getBoolean("like"));
					}

					arrayFeed.add(feed);  
				}			
			} 	

		} catch (Exception e) { 	
			e.printStackTrace(); 
		}
				
	}
	
	
	/**
	 * Opens the photo editor on imageUri and writes the JPEG back to the same URI at quality 85
	 * with a max-image-size of 800. Its result comes back as request 55 and follows the same path
	 * as a chosen picture.
	 */
	private void takePhotoWithFilters() {
		Intent newIntent = new Intent(this, FeatherActivity.class);   
		newIntent.setData(imageUri);								
		newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");  
		newIntent.putExtra("output", imageUri);									
		newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		newIntent.putExtra("output-quality", 85);
		newIntent.putExtra("tools-list", FeedActivity.AVIARY_FILTERS); 
		newIntent.putExtra("stickers-enable-external-pack", false); 
		newIntent.putExtra("effect-enable-fast-preview", true); 
		newIntent.putExtra("effect-enable-external-pack", false); 
		newIntent.putExtra("max-image-size", 800);
		startActivityForResult(newIntent, 55); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request codes: 55 is a picture chosen or edited, 40 a quick photo posted, 45 a check-in
		// or proposal done, INTEREST_INFO the channel info screen closed, and 706 the comments
		// screen closed.
		switch (requestCode) {
				
			// A picture is forwarded to QuickPhotoActivity together with this channel; a
			// successful post returns as 40, which reloads the feed.
			case 55:
				if (resultCode == RESULT_OK) {
					if (data!=null) {
						Uri mImageUri=data.getData();		
						Intent intent = new Intent(getApplicationContext(), QuickPhotoActivity.class); 
						intent.putExtra("image", mImageUri.toString()); 
						intent.putExtra("fromProposal", true); 
						intent.putExtra("interest", interest); 
						startActivityForResult(intent, 40); 
	
					}
				}
				break; 
				
			case 40: 
				
				// Any running load is cancelled before a fresh GetFeed starts, so two loads don't
				// both replace arrayFeed and the adapter.
				if (resultCode == RESULT_OK) {
					// Recargar feed 
					if (getFeed!= null) {
						getFeed.cancel(true); 
						getFeed= null; 
						}
						getFeed = new GetFeed(); 
						getFeed.execute(); 
					}
				
				break; 
				
			case 45:
				if (resultCode == RESULT_OK) {
					// Recargar feed 
					if (getFeed!= null) {
						getFeed.cancel(true); 
						getFeed= null; 
					}
					getFeed = new GetFeed(); 
					getFeed.execute(); 
				}
				break; 
				
			case INTEREST_INFO: 
				
				// An edited channel replaces interest, and once it is subscribed the header is
				// dropped at once rather than at the next reload.
				if (resultCode==RESULT_OK && data!=null) {
					if (data.getSerializableExtra("interest")!=null) {
						
						interest=(Channels) data.getSerializableExtra("interest"); 
						hayCambio=hayCambio || data.getBooleanExtra("hayCambio", false); 
						if (interest.isSubscribed() && listView!=null && viewHeader!=null) {
							listView.removeHeaderView(viewHeader); 
						}
						
					} else {						
						// Without a channel, the info screen can report a deletion. The "update"
						// flag is then set as the result, on the parent activity when this one is
						// embedded in one and on this activity otherwise, and this screen closes.
						if (data.getBooleanExtra("delete", false)) {							
							// El canal fue borrado. Vuelvo para atrás. 
							Intent update = new Intent();
							Bundle bundle = new Bundle();
							bundle.putBoolean("update", true); 
							update.putExtras(bundle);
							if (getParent() == null) {
								setResult(Activity.RESULT_OK, update);
							} else  {
								getParent().setResult(Activity.RESULT_OK, update);
							}
							finish(); 
						}
					}
				}
				break; 
			
			case 706: 
				// FeedComments returns the possibly edited item with its list index; an index of
				// -1 or a missing item leaves the list as it is.
				if (resultCode==RESULT_OK && data!=null && data.getExtras()!=null) {
					Feed feed=(Feed) data.getSerializableExtra("feed"); 
					int position=data.getIntExtra("position", -1); 

					if (feed!=null && position>-1) {							
						
						// Removing and re-inserting at the same index swaps the item without
						// reordering the others; the index must still be within the current
						// arrayFeed.
						arrayFeed.remove(position); 
						arrayFeed.add(position, feed); 
						
						if (adapter!=null) {
							adapter.notifyDataSetChanged(); 
						}
					}					
				}			
				break; 
		
		}				
		// The base class is called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Binds arrayFeed items to feed_item rows and reuses recycled views through ViewHolder. The
	 * rows don't go through getItem or getItemId; every handler reads arrayFeed directly by the
	 * captured position.
	 */
	private class FeedAdapter extends BaseAdapter {

		private ImageLoader imageLoader; 
		private LayoutInflater mLayoutInflater; 

		private Animation fade; 


		public FeedAdapter() {
			mLayoutInflater=LayoutInflater.from(getApplicationContext());					
			imageLoader=new ImageLoader(getApplicationContext());			

		}

		@Override
		public int getCount() {
			
			// A null list, as before the first load, shows no rows.
			return arrayFeed!=null ? arrayFeed.size() : 0; 

		}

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
			final ViewHolder holder; 
			// A new row is inflated, and its subviews and fonts are looked up once and stored in
			// the tag; recycled rows just read the holder back.
			if (convertView == null) {				
				holder=new ViewHolder();        
				convertView = mLayoutInflater.inflate(R.layout.feed_item, parent, false);
				convertView.setFocusable(true); 
				convertView.setFocusableInTouchMode(true); 

				holder.imageActor=(ImageView)convertView.findViewById(R.id.imageViewFeedActor); 
				holder.textMessage=(TextView)convertView.findViewById(R.id.textFeedMessage); 
				holder.textMessage.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				holder.imageFeed=(ImageView)convertView.findViewById(R.id.imageViewFeedFoto); 
				holder.imageViewFeedCheckinDate=(ImageView)convertView.findViewById(R.id.imageViewFeedCheckinDate); 
				
				holder.buttonComment=(LinearLayout)convertView.findViewById(R.id.buttonFeedComment); 		
				holder.buttonGo=(LinearLayout)convertView.findViewById(R.id.buttonFeedGo); 		

				holder.textButtonGo=(TextView)convertView.findViewById(R.id.textButtonFeedGo); 
				holder.textButtonGo.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				holder.textButtonNumberComments=(TextView)convertView.findViewById(R.id.textButtonFeedNumberComments); 
				holder.textButtonNumberComments.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				holder.textButtonNumberGo=(TextView)convertView.findViewById(R.id.textButtonFeedNumberGo); 
				holder.textButtonNumberGo.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));

				holder.progressBar=(ProgressBar)convertView.findViewById(R.id.progressBarLoading); 

				holder.linearCheckin=(LinearLayout)convertView.findViewById(R.id.relativeLayoutFeedCheckin); 
				holder.linearPlace=(LinearLayout)convertView.findViewById(R.id.linearLayoutFeedPlace); 

				holder.textCheckinPlace=(TextView)convertView.findViewById(R.id.textViewFeedCheckinPlace); 
				holder.textCheckinPlace.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));
				holder.textCheckinDate=(TextView)convertView.findViewById(R.id.textViewFeedCheckinDate); 
				holder.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));

				holder.textTimestamp = (TextView)convertView.findViewById(R.id.textFeedTimestamp); 
				holder.textTimestamp.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_light"));
				
				holder.textButtonComment=(TextView)convertView.findViewById(R.id.textButtonFeedComment); 
				holder.textButtonComment.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_bold"));
				holder.feedItem=(LinearLayout)convertView.findViewById(R.id.feedItem); 
				holder.feedItem.setFocusable(false);
				
				holder.linearTime=(LinearLayout)convertView.findViewById(R.id.linearLayoutFeedTime); 
				

				convertView.setTag(holder); 

			}	else {

				holder = (ViewHolder) convertView.getTag();

			}

			// Listeners are reattached on every bind because a recycled row may have belonged to
			// another position.
			holder.buttonComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Items without an id can't open comments. The index goes along so that the
					// 706 result can replace the right item.
					if (arrayFeed.get(position)!=null && arrayFeed.get(position).getId()!=null) {
						Intent intent = new Intent(getApplicationContext(), FeedComments.class); 					
						intent.putExtra("feed", (Parcelable) arrayFeed.get(position)); 
						intent.putExtra("position", position); 
						startActivityForResult(intent, 706); 
					}

				}
			});		
			
			holder.feedItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					

					if (arrayFeed.get(position)!=null && arrayFeed.get(position).getId()!=null) {
						Intent intent = new Intent(getApplicationContext(), FeedComments.class); 					
						intent.putExtra("feed", (Parcelable) arrayFeed.get(position)); 
						intent.putExtra("position", position); 
						startActivityForResult(intent, 706); 
					}

				}
			});	
			
			holder.buttonGo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {

					// Likes toggle: the request is sent first, then the row and the model update
					// at once without waiting for the server. For example, a liked item with 3
					// likes switches to the "go" label and 2, and the model becomes unliked with
					// 2.
					sendLike = new SendLike(); 
					sendLike.execute(arrayFeed.get(position).getId()); 
					if (arrayFeed.get(position).isLike()) {
						holder.textButtonGo.setText(R.string.textTabActivityInfoGo);
						holder.textButtonNumberGo.setText(""+(arrayFeed.get(position).getLikesCount()-1));
						arrayFeed.get(position).setLike(false); 
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount()-1); 
					} else {
						holder.textButtonGo.setText(R.string.textFeedDontGo);
						holder.textButtonNumberGo.setText(""+(arrayFeed.get(position).getLikesCount()+1));
						arrayFeed.get(position).setLike(true); 	
						arrayFeed.get(position).setLikesCount(arrayFeed.get(position).getLikesCount()+1); 
					}
				}
			});			

			// Relleno los datos 

			if (arrayFeed!=null) {
				// Visibility and the date font are reset at the start of each bind, since a
				// recycled row keeps whatever the previous item left.
				if (position<arrayFeed.size() && arrayFeed.get(position)!=null) {
					if (position>=0) {
						holder.linearTime.setVisibility(View.VISIBLE); 
						holder.imageFeed.setVisibility(View.GONE); 
						holder.imageViewFeedCheckinDate.setVisibility(View.VISIBLE); 
						holder.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica"));

						imageLoader.DisplayImage(arrayFeed.get(position).getActor().getPicture(), InterestsView.this, holder.imageActor, true, false); 


						holder.progressBar.setVisibility(View.GONE); 

						String picture=arrayFeed.get(position).getObjectUrl(); 
						if (picture!=null) {
							holder.imageFeed.setVisibility(View.VISIBLE); 
							// A bitmap returned by getFileBimap is shown at once with a fade.
							// Otherwise the progress bar shows while DisplayImageAnim loads the
							// image into the row.
							Bitmap bmp=imageLoader.getFileBimap(picture,false,true); 
							if (bmp!=null) {
								holder.imageFeed.setImageBitmap(bmp); 
								fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
								holder.imageFeed.startAnimation(fade);  
							} else {
								holder.progressBar.setVisibility(View.VISIBLE); 
								imageLoader.DisplayImageAnim(picture, InterestsView.this, holder.imageFeed, true); 
							}
						}

						holder.linearCheckin.setVisibility(View.VISIBLE); 
						holder.linearPlace.setVisibility(View.VISIBLE); 
						
						// Counts a missing place and a missing date; when both are missing, the
						// time row is reused for a "to be decided" text.
						int showYetToDecide=0; 

						if (arrayFeed.get(position).getPlaceName()!=null) {
							holder.textCheckinPlace.setText(arrayFeed.get(position).getPlaceName()); 
						} else {
							holder.linearPlace.setVisibility(View.GONE); 
							showYetToDecide++; 
						}
						
						// Section 5 items show the time left until the end date, which is stored
						// in seconds and turned into milliseconds. Up to 60 minutes prints
						// minutes, up to 24 hours prints whole hours, and beyond that whole days;
						// for example, 9,000,000 ms is 150 minutes, so it prints 2 h.
						if (arrayFeed.get(position).getSectionNumber()==5) {
							// Que acabe en 

							long end= (long) arrayFeed.get(position).getEndDate()*1000; 
							long now= System.currentTimeMillis(); 

							long difference= end-now; 
							String time= ""; 
							
							if (difference/60000 <= 60) {
								//min
								time=difference/60000 + " min";
								
							} else if (difference/60000 <= 24*60) {
								// horas 
								time= difference/3600000 + " h";
								
							} else {
								// dias 
								time= difference/86400000 + getResources().getString(R.string.stringDays);
							}
							
							String text=getResources().getString(R.string.endIn)+time; 
							holder.textCheckinDate.setText(text); 


						} else if (arrayFeed.get(position).getDateInterval()!=null) {
							// Without a countdown, a date interval is shown by its category name;
							// failing that, a positive start date is shown as relative time.
							holder.textCheckinDate.setText(ActivityWhenSelection.getCategoryName(arrayFeed.get(position).getDateInterval(), getApplicationContext())); 
						} else if (arrayFeed.get(position).getStartDate()>0) {
							holder.textCheckinDate.setText(RelativeTime.getRelativeTime(arrayFeed.get(position).getStartDate(), false, false)); 
						} else {
							// With neither, the time row is hidden and counted as missing.
							showYetToDecide++; 
							holder.linearTime.setVisibility(View.GONE); 

						}
						
						// Reached only when the place name is null and the item isn't section 5
						// and has no interval and no positive start. The row is shown again with
						// the calendar icon hidden and italic text, and the next bind resets the
						// normal font.
						if (showYetToDecide==2) {
							// Show "hour to be decided"
							holder.linearTime.setVisibility(View.VISIBLE); 
							holder.imageViewFeedCheckinDate.setVisibility(View.GONE); 
							holder.textCheckinDate.setTypeface(Typefaces.get(getApplicationContext(), "helvetica_italic"));
							holder.textCheckinDate.setText(InterestsView.this.getString(R.string.textHourProposal)); 
						}
						
						// An empty message hides the text view instead of leaving a blank line.
						if (arrayFeed.get(position).getMessage()!=null && !arrayFeed.get(position).getMessage().equals("")) {
							holder.textMessage.setVisibility(View.VISIBLE); 
							holder.textMessage.setText(arrayFeed.get(position).getMessage()); 
						} else {
							holder.textMessage.setVisibility(View.GONE); 
						}


						holder.textTimestamp.setVisibility(View.GONE); 

						holder.textButtonNumberComments.setText(""+arrayFeed.get(position).getCommmentsCount()); 

						// The label follows the current like state, while the count is shown as
						// stored in both cases.
						if (arrayFeed.get(position).isLike()) {
							holder.textButtonGo.setText(R.string.textFeedDontGo);
							holder.textButtonNumberGo.setText(""+arrayFeed.get(position).getLikesCount());
						} else {
							holder.textButtonGo.setText(R.string.textTabActivityInfoGo);
							holder.textButtonNumberGo.setText(""+arrayFeed.get(position).getLikesCount());
						}

					}
					
				}
			}
			return convertView;			
		}

		/**
		 * Holds the row's subviews so that recycled rows skip findViewById.
		 */
		private class ViewHolder {

			private ImageView imageActor; 
			private TextView textMessage, textTimestamp, textButtonComment, textButtonNumberComments, 
			textButtonGo, textButtonNumberGo, textCheckinPlace, textCheckinDate; 
			private LinearLayout buttonComment, buttonGo, linearCheckin, linearPlace, feedItem, linearTime; 
			private ImageView imageFeed, imageViewFeedCheckinDate; 
			private ProgressBar progressBar; 

		}		

	}		

	/**
	 * Loads the channel record for a notification launch and shows a blocking dialog meanwhile; on
	 * success it fills interest and chains GetFeed.
	 */
	private class GetChannelInfo extends AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog; 

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InterestsView.this);
			progressDialog.setIndeterminate(true); 
			progressDialog.setMessage(getString(R.string.loading));
			
			// Any exception from show is printed and ignored, so loading goes on without the
			// dialog.
			try {
				progressDialog.show();
				
			} catch (Exception e) {
				
				e.printStackTrace(); 
				
			}
			
			// The info button stays hidden until channel data arrives, since until then interest
			// holds only the id.
			buttonInfo.setVisibility(View.GONE); 

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String dataFeed = null; 

			SharedPreferences prefs = Prefs.get(getApplicationContext());

			// The request combines the channel id with the user id stored in Prefs.
			String url="https://api.example/Server/api/channel/"+interest.getId()+"?viewer_id="+
					prefs.getString("userID", "");  

			try {

				dataFeed=Connection.getURLContent(url, prefs);

			} catch (Exception e) { 
				
				e.printStackTrace(); 
			}

			return dataFeed;
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				progressDialog.dismiss();
				
			} catch (Exception e) {
				e.printStackTrace(); 
			}

			// A null reply leaves the info button hidden and no feed load started.
			if (result != null) {
				
				buttonInfo.setVisibility(View.VISIBLE); 
				
				parserFeed(result); 
				parseChannelInfo(result); 
				// The title is set only after parsing, since interest had no name before.
				textTitle.setText(interest.getName()); 
				
				if (getFeed!= null) {
					getFeed.cancel(true); 
					getFeed= null; 
				}
				getFeed = new GetFeed(); 
				getFeed.execute(); 
				
			}
			
			super.onPostExecute(result);
		}

	}

	
	/**
	 * Loads the channel's feed: it shows the shared progress bar, fetches in the background, then
	 * parses into arrayFeed and rebuilds the adapter and the header.
	 */
	private class GetFeed extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {			
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.VISIBLE); 
			} 
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String dataFeed = null; 

			SharedPreferences prefs = Prefs.get(getApplicationContext());

			String url="https://api.example/Server/api/channel/"+interest.getId()+"/feed?viewer_id="+
					prefs.getString("userID", "");  

			try {

				dataFeed = Connection.getURLContent(url, prefs);

			} catch (Exception e) {
				
				e.printStackTrace(); 
			}

			return dataFeed;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.GONE); 
			} 

			if (result != null) {
				
				parserFeed(result); 
				// A new adapter is built on each successful load; a null reply keeps the previous
				// adapter and list.
				adapter = new FeedAdapter(); 
				// The header is always removed first so that repeated loads never add it twice,
				// and it comes back only for unsubscribed channels.
				if (viewHeader!=null) {
					listView.removeHeaderView(viewHeader); 
				}
				if (interest!=null && !interest.isSubscribed()) {
					if (viewHeader==null) {
						viewHeader = getLayoutInflater().inflate(R.layout.interest_view_header,listView, false);
					}					
					Button buttonSubscribe = (Button) viewHeader.findViewById(R.id.buttonSubscribe); 
					buttonSubscribe.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							if (subscribe!=null) {
								subscribe.cancel(true); 
								subscribe=null;
							}						
							subscribe = new Subscribe(); 
							subscribe.execute(); 		
							
						}
					});
					// The header is added before setAdapter, which ListView on older Android
					// versions requires.
					listView.addHeaderView(viewHeader); 
				}
				listView.setAdapter(adapter); 
			}
				

			super.onPostExecute(result);
		}

	}
	
	/**
	 * Sends a like toggle for the feed id in params[0] as a POST with the stored user id. Apart
	 * from hiding the progress bar the reply is ignored, because the click handler has already
	 * updated the row.
	 */
	private class SendLike extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {			
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.VISIBLE); 
			} 
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String result=null; 
			
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			
			HashMap<String, String> data =  new HashMap<String, String>();
			data.put("user_id", prefs.getString("userID", ""));
			
			String url="https://api.example/Server/api/feed/"+params[0]+"/like";		

			try {
											
				result=Connection.postMethod(url, data, "POST", prefs);				

			} catch (Exception e) { 
				
				e.printStackTrace(); 
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.GONE); 
			} 
			
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Subscribes the user to interest with a PUT. When a reply arrives, onPostExecute drops the
	 * header, marks the channel subscribed and sets hayCambio so the caller learns of the change.
	 */
	private class Subscribe extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {			
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.VISIBLE); 
			} 
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String result=null; 
			
			SharedPreferences prefs = Prefs.get(getApplicationContext());
			
			HashMap<String, String> data =  new HashMap<String, String>();
			data.put("user_id", prefs.getString("userID", ""));
			
			String url="https://api.example/Server/api/channel/"+interest.getId()+"/subscribe";			

			try {
											
				result=Connection.postMethod(url, data, "PUT", prefs);				

			} catch (Exception e) {
				
				e.printStackTrace(); 
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (progressBar!=null) {
				progressBar.setVisibility(View.GONE); 
			} 

			if (result != null) {
				if (viewHeader!=null) {
					listView.removeHeaderView(viewHeader); 
				}
				hayCambio=true; 
				interest.setSubscribed(true); 
				hayCambio=true; 
			}

			super.onPostExecute(result);
		}

	}
	
	/**
	 * Hands a result to the caller before closing. hasChangedInformation returns the whole channel
	 * with its list position; otherwise hayCambio returns just the flag, and with neither no
	 * result is set. The result goes to the parent activity when this one is embedded in one.
	 */
	@Override 
	public void onBackPressed() {
		
		if (hasChangedInformation) {
			// Vuelvo con el channel 
			Intent update = new Intent();
			Bundle bundle = new Bundle(); 
			bundle.putSerializable("interest", interest); 
			bundle.putInt("position", positionInArray); 
			update.putExtras(bundle); 
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, update);
			} else  {
				getParent().setResult(Activity.RESULT_OK, update);
			}
			finish(); 
			
		} else if (hayCambio) {
			// Vuelvo con el hayCambio 
			Intent update = new Intent();
			Bundle bundle = new Bundle(); 
			bundle.putBoolean("hayCambio", hayCambio); 
			update.putExtras(bundle); 
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, update);
			} else  {
				getParent().setResult(Activity.RESULT_OK, update);
			}
			finish(); 
		}
			
		super.onBackPressed(); 
	}

}
