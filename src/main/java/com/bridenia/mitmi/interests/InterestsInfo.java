/*
 * Shows one channel passed in as a serialized `Channels` extra under "interest". The user can
 * subscribe or unsubscribe, open its subscriber list and, when they created it, edit it.
 * `onCreate` binds the views and calls `setView`, which fills them from the shared `interest`
 * field and attaches the click listeners. The `Subscribe` task and `onActivityResult` both change
 * that same object and set `hayCambio`. Leaving with back hands the possibly changed interest and
 * the `hayCambio` flag to the caller as the activity result. A deletion reported by the edit
 * screen is passed back instead and closes this screen.
 */
package com.bridenia.mitmi.interests;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.CreateChannel;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedInvitedPersonActivity;

import java.util.HashMap;

public class InterestsInfo extends Activity {
	
	private TextView textTitle, textContent;
	private ImageView imageInterest;
	private Button buttonFollowers, buttonEdit, buttonSubscribe;
	/**
	 * Request code for the edit screen; `onActivityResult` only reacts to results that carry this
	 * code.
	 */
	private final int EDIT_INTEREST = 55;
	
	private Channels interest;
	
	private ProgressBar progressBar;
	
	/**
	 * Task for the subscription request in flight, kept so a new tap can cancel the previous
	 * request before starting another.
	 */
	private Subscribe subscribe;
	
	/**
	 * Becomes true once a subscription toggle succeeds or an edited interest comes back, and is
	 * reported to the caller from `onBackPressed`.
	 */
	private boolean hayCambio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interests_info);
		
		imageInterest = (ImageView)findViewById(R.id.imageViewImageInterest);
		textTitle = (TextView)findViewById(R.id.textInterestName);
		textContent = (TextView)findViewById(R.id.textContentInterest);
		buttonFollowers = (Button)findViewById(R.id.buttonInterestFollower);
		buttonEdit = (Button)findViewById(R.id.buttonInterestsEdit);
		buttonSubscribe = (Button)findViewById(R.id.buttonInterestsSubscribe);
		progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
		
		// Non-null extras do not guarantee the key: if "interest" is missing the field stays null
		// and `setView` is not called.
		if (getIntent() != null && getIntent().getExtras() != null)
			interest = (Channels)getIntent().getSerializableExtra("interest");
		
		if (interest != null)
			setView();
		
		//initialize
		hayCambio = false;
	}
	
	/**
	 * Fills every view from `interest` and attaches the listeners. It runs again after an edit
	 * returns, and each `setOnClickListener` call replaces the earlier listener rather than adding
	 * another.
	 */
	private void setView()
	{
		if (interest == null)
			interest = new Channels();
		
		textTitle.setText(interest.getName());
		textContent.setText(interest.getDescription());
		// Count followed by the localized suffix, so a count of 12 shows as 12 plus the
		// `textSubscriptors` string.
		buttonFollowers.setText(interest.getSubscribersCount() + getString(R.string.textSubscriptors));
		buttonFollowers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//go to Followers activity
				Intent intentFollowers = new Intent(getApplicationContext(), FeedInvitedPersonActivity.class);
				// The listener reads the field at click time, so it uses the interest that
				// replaced the old one after an edit.
				intentFollowers.putExtra("id", interest.getId());
				intentFollowers.putExtra("interest", true);
				startActivity(intentFollowers);
			}
			
		});
		
		if (interest.isSubscribed())
			buttonSubscribe.setText(R.string.unsubscribe);
		else
			buttonSubscribe.setText(R.string.subscribe);
		buttonSubscribe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (subscribe != null) {
					// A cancelled `AsyncTask` does not run `onPostExecute`, so a cancelled request
					// cannot flip the subscription state afterwards.
					subscribe.cancel(true);
					subscribe = null;
				}
				subscribe = new Subscribe();
				String url;
				// The endpoint follows the current state: a subscribed interest sends the
				// unsubscribe request, otherwise subscribe. The local state only flips after the
				// reply arrives in `onPostExecute`.
				if (interest.isSubscribed())
					url = "https://api.service.example/AppServer/api/channel/" + interest.getId() + "/unsubscribe";
				else
					url = "https://api.service.example/AppServer/api/channel/" + interest.getId() + "/subscribe";
				subscribe.execute(url);
			}
			
		});
		
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(interest.getPicture(), this, imageInterest, true, false);
		
		// The edit button shows only when the creator id equals the "userID" stored in `Prefs`; a
		// null creator id hides it.
		if (interest.getCreatorID() != null && interest.getCreatorID().equals(Prefs.get(this).getString("userID", ""))) {
			buttonEdit.setVisibility(View.VISIBLE);
			
			buttonEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentEdit = new Intent(getApplicationContext(), CreateChannel.class);
					intentEdit.putExtra("edit", true);
					intentEdit.putExtra("interest", interest);
					// Started for a result, so an edited or deleted interest comes back through
					// `onActivityResult` with `EDIT_INTEREST`.
					startActivityForResult(intentEdit, EDIT_INTEREST);
				}
				
			});
		}
		else {
			buttonEdit.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Any result code other than `RESULT_OK`, or a missing data intent, is ignored and the
	    // screen stays as it was.
	    if (requestCode == EDIT_INTEREST && resultCode == RESULT_OK && data != null) 
	    {
	        //get the edited interest
	    	if (data.getSerializableExtra("interest") != null) {
	    		// An edited interest replaces the field, marks the change and redraws the screen;
	    		// it is checked before, and so wins over, a "delete" flag in the same result.
	    		interest = (Channels)data.getSerializableExtra("interest");
	    		hayCambio = true;
	    		setView();
	    	}
	    	else if (data.getBooleanExtra("delete", false)) {
	    		//return the deletion to the caller
	    		Intent returnIntent = new Intent();
	    		Bundle bundle = new Bundle();
	    		bundle.putBoolean("delete",true);
	    		returnIntent.putExtras(bundle);
	    		// When hosted inside a parent activity, the result is set on the parent so that
	    		// the caller receives it.
	    		if (getParent() == null) {
	    		    setResult(Activity.RESULT_OK,returnIntent);
	    		} else {
	    		    getParent().setResult(Activity.RESULT_OK, returnIntent);
	    		}
	    		finish();
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		//return the interest and whether it changed to the caller
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		// The interest is returned even when unchanged; `hayCambio` tells the caller whether
		// anything differs.
		bundle.putSerializable("interest",interest);
		bundle.putBoolean("hayCambio", hayCambio);
		returnIntent.putExtras(bundle);
		if (getParent() == null) {
		    setResult(Activity.RESULT_OK,returnIntent);
		} else {
		    getParent().setResult(Activity.RESULT_OK, returnIntent);
		}
		finish();
		
		super.onBackPressed();
	}
	
	/**
	 * Sends a PUT with the stored user id to the single URL it is given. On a non-null response it
	 * flips the subscribed flag and moves the subscriber count by one.
	 */
	private class Subscribe extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			HashMap<String, String> datosConexion = new HashMap<String, String>();
			// The user id comes from the default shared preferences and is sent as "user_id".
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			datosConexion.put("user_id", prefs.getString("userID", ""));
			try {
				response = Connection.postMethod(params[0], datosConexion, "PUT", prefs);
			} catch (Exception e) {
				// Any failure leaves `response` null, which `onPostExecute` reports as a
				// connection problem.
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			// Any non-null response counts as success; its content is not inspected.
			if (result != null) {
				hayCambio = true;
				// Branches on the state before the request: subscribed with 5 subscribers becomes
				// unsubscribed with 4, otherwise 5 becomes 6 and subscribed.
				if (interest.isSubscribed()) {
					buttonSubscribe.setText(R.string.subscribe);
					interest.setSubscribed(false);
					interest.setSubscribersCount(interest.getSubscribersCount() - 1);
					buttonFollowers.setText(interest.getSubscribersCount()+ getResources().getString(R.string.textSubscriptors));
					// The toast is queued through a `Handler` bound to the main looper, because
					// `onPostExecute` runs on the UI thread.
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.unsubscribedOK, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					buttonSubscribe.setText(R.string.unsubscribe);
					interest.setSubscribed(true);
					interest.setSubscribersCount(interest.getSubscribersCount() + 1);
					buttonFollowers.setText(interest.getSubscribersCount()+ getResources().getString(R.string.textSubscriptors));
					
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.subscribedOK, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else {
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
					}
				});
			}
			super.onPostExecute(result);
		}
		
	}
}
