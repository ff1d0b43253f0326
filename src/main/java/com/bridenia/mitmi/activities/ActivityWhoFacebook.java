/*
 * Lets the user pick Facebook friends to invite. On resume it either reuses a stored access token
 * or logs out and starts a new authorization with the permission list from Mitmi. A background
 * task then fetches the friends list from the app server into the shared static mFacebookFriends.
 * An adapter shows that list with a checkbox per row, the search box filters it by name, and an
 * "all" checkbox marks every friend at once. Marks are stored on the Person objects themselves, so
 * acceptButton later reads them straight from the static list, whatever filter is showing. Network
 * and login failures are reported on the main thread through mHandler.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityWhoFacebook extends Activity implements TextWatcher{
	
	/**
	 * Created on the main thread in onCreate, so runnables posted from the background fetch or
	 * Facebook callbacks run on the UI thread.
	 */
	private Handler mHandler;
	private ActivityWhoAdapter adapter;
	/**
	 * True once a load has been started; onResume skips loading while this is set and the list
	 * exists, and connectionProblem clears it so the next resume retries.
	 */
	private boolean isViewCreated;
	private LinearLayout linearLayoutInviteAllFacebookFriends;
	private CheckBox checkBoxAddAllFriends;
	private EditText searchFriend;
	private ListView listView;
	private Button cancelSearchFriend;
	/**
	 * Context handed to the image loader; set in onResume, cleared in onPause, and restored by
	 * getView if it is null.
	 */
	private Activity activity;
    private ProgressDialog progressDialog;
	/**
	 * Set when the login result arrives through onActivityResult, so
	 * LoginDialogListener.onComplete does not save the session and start a second fetch.
	 */
	private boolean registerFacebook;
	private Facebook mFacebook;
    private LoadFacebookFriends loadFacebookFriends;
    /**
     * Static, so the fetched friends and their invite marks outlive this activity instance and are
     * read by acceptButton; null until the first populateFbFriends.
     */
    public static ArrayList<Person>mFacebookFriends;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Window features must be requested before setContentView, which Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_who_facebook);
		isViewCreated = false;
		mHandler = new Handler();
		registerFacebook = false;

		searchFriend = (EditText)findViewById(R.id.editTextSearchFriends);
		searchFriend.addTextChangedListener(this);
		cancelSearchFriend = (Button)findViewById(R.id.buttonCancelSearchFriend);
		cancelSearchFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchFriend.setText("");
			}
		});

		checkBoxAddAllFriends = (CheckBox)findViewById(R.id.checkBoxActivityWhoAllFriends);
		// Marks or clears every friend in the full static list, not just the rows visible under
		// the current filter, then redraws the list.
		checkBoxAddAllFriends.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mFacebookFriends == null || adapter == null) return;
				if(isChecked){
					for(int i = 0; i < mFacebookFriends.size(); i++){
						mFacebookFriends.get(i).setInvitedCreatedActivity(true);
					}
				}else{
					for(int i = 0; i < mFacebookFriends.size(); i++){
						mFacebookFriends.get(i).setInvitedCreatedActivity(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		linearLayoutInviteAllFacebookFriends = (LinearLayout)findViewById(R.id.linearLayoutActivityWhoAddMitmiFriends);
		// Tapping the row toggles the checkbox; setChecked also fires the checkbox listener above,
		// which applies the same mark again.
		linearLayoutInviteAllFacebookFriends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFacebookFriends == null || adapter == null) return;
				if(!checkBoxAddAllFriends.isChecked()){
					checkBoxAddAllFriends.setChecked(true);
					for(int i = 0; i < mFacebookFriends.size(); i++){
						mFacebookFriends.get(i).setInvitedCreatedActivity(true);
					}
				}else{
					checkBoxAddAllFriends.setChecked(false);
					for(int i = 0; i < mFacebookFriends.size(); i++){
						mFacebookFriends.get(i).setInvitedCreatedActivity(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Returns two slots: index 0 holds the marked friends' user IDs joined by commas, and index 1
	 * holds a JSON array of name, id and picture objects for them. Both stay null unless
	 * TabActivityWho.futureCheckin is set and at least one friend is marked. For example, marked
	 * IDs 12 and 34 build "12,34," and the trailing comma is removed to give "12,34".
	 */
	public String[] acceptButton(){
		String[] result = new String[2];
		StringBuilder ret = new StringBuilder();
		JSONArray array = new JSONArray();
		
		if(mFacebookFriends != null){
			for(Person friend : mFacebookFriends){
				if(friend.isInvitedCreatedActivity()){
					try {
						JSONObject object = new JSONObject();
						object.put("name", friend.getName());
						object.put("id", friend.getUserID());
						object.put("picture", friend.getPicture());
						array.put(object);
						if(TabActivityWho.futureCheckin)ret.append("" + friend.getUserID() + ",");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
			if(array.length() > 0 && TabActivityWho.futureCheckin)result[1] = array.toString();
		}
		
		if(TabActivityWho.futureCheckin && ret.length() > 0 && ret.charAt(ret.length()-1)== ',') {
			ret.deleteCharAt(ret.length()-1);
			result[0] = ret.toString(); 
		}
		return result; 
	}
	
	/**
	 * Case-insensitive substring match over the full static list that keeps the same Person
	 * objects; for example, the query "AB" keeps the name "xaby". Friends with a null name never
	 * match, and an empty query keeps all the others.
	 */
	private ArrayList<Person> getFilteredResults(String name) {
		ArrayList<Person> filteredResults = new ArrayList<Person>();
		
		for (Person friendName : mFacebookFriends) { 
			String nameOfFriend = friendName.getName();
			if (nameOfFriend != null && nameOfFriend.toLowerCase().contains(name.toLowerCase())) { 
				filteredResults.add(friendName);
			}
		}
		return filteredResults;
	}

	/**
	 * Runs on the LoadFacebookFriends background thread. It reads the stored user ID and Facebook
	 * token, fetches the friends JSON array from the app server and appends one Person per
	 * element. The id, name and picture keys are each optional, and an absent key leaves that
	 * field unset.
	 */
	private void createArrayPeople(){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			String searchValues = Connection.getURLContent("https://api.example/AppServer/api/user/" 
					+ prefs.getString("userID", "") + "/all_fb_friends?access_token=" + prefs.getString("facebookAccessToken", ""), prefs); 
		
			JSONArray arrayFriendsFound = new JSONArray(searchValues);
			
			for (int i = 0; i < arrayFriendsFound.length(); i++) {
				Person person = new Person(false);
				JSONObject objectFriendsOfFriend = arrayFriendsFound.getJSONObject(i);
				if(objectFriendsOfFriend.has("id")){
					String idFriendOfFriend = objectFriendsOfFriend.getString("id");
					person.setUserID(idFriendOfFriend);
				}
				if(objectFriendsOfFriend.has("name")){
					String nameFriendOfFriend = objectFriendsOfFriend.getString("name");
					person.setName(nameFriendOfFriend);
				}
				if(objectFriendsOfFriend.has("picture")){
					String pictureFriendOfFriend = objectFriendsOfFriend.getString("picture");
					person.setPicture(pictureFriendOfFriend);
				}
				person.setInvitedToFacebook(true);
				mFacebookFriends.add(person);
			}
		}catch(Exception e){
			e.printStackTrace();
			if(mFacebookFriends != null) mFacebookFriends.clear();
			mHandler.post(connectionProblem);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// result of the Facebook login
			case 32665:
				if (resultCode == Activity.RESULT_OK) {
					Log.d("Mitmi", "onActivityResult");
					// Set before authorizeCallback, so if that call reaches
					// LoginDialogListener.onComplete, the listener skips its duplicate save and
					// fetch.
					registerFacebook = true;
					// If onResume did not create an instance, a fresh one is made so
					// authorizeCallback and the token read below have an object to work on.
					if(mFacebook == null)mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
					mFacebook.authorizeCallback(requestCode, resultCode, data);
					SessionStore.save(mFacebook, getApplicationContext());
					mFacebook.isSessionValid();
					
					SharedPreferences prefs = 
				    		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				    SharedPreferences.Editor editor =
				    	prefs.edit();
				    editor.putString("facebookAccessToken", mFacebook.getAccessToken());
					// Each permission is followed by a comma, so permissions a and b are stored as
					// "a,b,"; onResume rebuilds the same string to detect a changed permission
					// list.
					String fbPermissions = "";
				    for(String permission : Mitmi.mPermissions){
				    	fbPermissions += permission + ",";
				    }
					editor.putString("fbPermissions", fbPermissions);
					
				    editor.commit();
					
					
					SessionEvents.onLoginSuccess();
					populateFbFriends();
				}
				break;
		}
	}
	
	/**
	 * Builds the dialog that LoadFacebookFriends shows, creates the shared list on first use,
	 * cancels any running load and starts a new one. isViewCreated is set here so later resumes do
	 * not reload.
	 */
	private void populateFbFriends(){
		progressDialog = new ProgressDialog(ActivityWhoFacebook.this);
		progressDialog.setMessage(this.getResources().getString(R.string.searchingFacebookFriends));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		if(mFacebookFriends == null){
			mFacebookFriends = new ArrayList<Person>();
    	}
		if(loadFacebookFriends != null){
			loadFacebookFriends.cancel(true);
			loadFacebookFriends = null;
		}
		loadFacebookFriends = new LoadFacebookFriends();
		loadFacebookFriends.execute("");
		isViewCreated = true;
	}
	
    /**
     * Receives the result of mFacebook.authorize. onComplete repeats the token and permission
     * saving done in onActivityResult only when that path has not already run.
     */
    private final class LoginDialogListener implements DialogListener {
        public void onComplete(Bundle values) {
        	Log.d("Mitmi", "onComplete");
        	if(!registerFacebook){
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();
				
				SharedPreferences prefs = 
			    		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    SharedPreferences.Editor editor =
			    	prefs.edit();
			    editor.putString("facebookAccessToken", mFacebook.getAccessToken());
			    String fbPermissions = "";
			    for(String permission : Mitmi.mPermissions){
			    	fbPermissions += permission + ",";
			    }
				editor.putString("fbPermissions", fbPermissions);
			    editor.commit();
	
				SessionEvents.onLoginSuccess();
				populateFbFriends();
        	}
        }
        
        /**
         * Both error callbacks close the progress dialog and show the connection toast through
         * connectionProblem, which also lets the next resume retry; a cancelled login only reports
         * the error event.
         */
        public void onFacebookError(FacebookError error) {
	         mHandler.post(connectionProblem);
	         SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
	         mHandler.post(connectionProblem);
	         SessionEvents.onLoginError(error.getMessage());
        }
    
        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
}
	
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
	
	@Override
	protected void onResume() {
		activity = ActivityWhoFacebook.this;
    	
		// Loads only when no load has started or the shared list is absent. A stored token is
		// reused only if the saved permission string equals the current one; otherwise the old
		// session is logged out and a fresh authorization is started.
		if (!isViewCreated || mFacebookFriends == null) {
	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String fbPermissions = "";
		    for(String permission : Mitmi.mPermissions){
		    	fbPermissions += permission + ",";
		    }
			String savedPermission = prefs.getString("fbPermissions", "");
			boolean isSamePermission = savedPermission.equals(fbPermissions);
		    
			if (!prefs.getString("facebookAccessToken", "").equals("") && isSamePermission) {
				populateFbFriends();
			} else {
				// Cleared so the LoginDialogListener for this new authorization performs the save
				// and fetch unless onActivityResult has already done so.
				registerFacebook = false;
				mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
				asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
				mFacebook.authorize(this, Mitmi.mPermissions,
						new LoginDialogListener());
			}
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		if(searchFriend != null){
			searchFriend.removeTextChangedListener(this);
		}
		unbindDrawables(findViewById(R.id.RootView));
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.gc();
		activity = null;
		super.onPause();
	}

	/**
	 * Adapter over a list that starts as the shared static list and is replaced by filter results.
	 * Those results hold the same Person objects, so marks set in a filtered view also apply to
	 * the shared list.
	 */
	private class ActivityWhoAdapter extends BaseAdapter implements Filterable {
	    private ArrayList<Person>arrayPerson;
		private LayoutInflater mLayoutInflater;
	    public ImageLoader imageLoader; 
	    
	    public ActivityWhoAdapter(Context context, ArrayList<Person> arrayPerson) {
			mLayoutInflater = LayoutInflater.from(context);
	        imageLoader=new ImageLoader(context);
	        this.arrayPerson = arrayPerson;
		}
	
	    public int getCount() {
			return arrayPerson != null ? arrayPerson.size() : 0;
		}
	
	    public Object getItem(int position) {
			return null;
		}
	
	    public long getItemId(int position) {
			return 0;
		}
		
		private Filter filter;

		public Filter getFilter() {
			// The filter is created once and reused for every keystroke.
			if (filter == null) filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					arrayPerson = (ArrayList<Person>)results.values; // has the filtered values
					notifyDataSetChanged();  // notifies the data with new filtered values
				}
	
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on the filter's worker thread and always searches the full static list,
					// so clearing the query restores every friend.
					ArrayList<Person> filteredResults = getFilteredResults(constraint.toString()); // Does the filtering and returns filtered list
                    
                    FilterResults fResults = new FilterResults();
                    fResults.values = filteredResults;
					return fResults;
				}
			};
            return filter;
		}
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ViewHolder holder;
	        
	        if (v == null) {
				v = mLayoutInflater.inflate(R.layout.activity_who_friends_list, parent, false);
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				holder = new ViewHolder();
				holder.textName = (TextView) v
						.findViewById(R.id.textViewActivityWhoName);
				holder.imageFriend = (ImageView) v
						.findViewById(R.id.imageViewActivityWhoFriends);
				holder.checkAddFriend = (CheckBox) v
						.findViewById(R.id.checkBoxActivityWhoAddFriends);
				holder.linearLayout = (LinearLayout) v
						.findViewById(R.id.linearLayoutActivityWhoFriendsList);
				v.setTag(holder);
			}else{
	        	holder=(ViewHolder)v.getTag();
			}
	       
	        final int pos = position;
	        
	        holder.checkAddFriend.setEnabled(true);
	        holder.linearLayout.setEnabled(true);
	        
			// Listeners are replaced on every bind before setChecked below. Otherwise a recycled
			// row's old listener, bound to another position, would write that other person's mark
			// when the box is updated.
			holder.checkAddFriend.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						arrayPerson.get(pos).setInvitedCreatedActivity(true);
					}else{
						arrayPerson.get(pos).setInvitedCreatedActivity(false);
					}
				}
			});
			
			holder.linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// v is the clicked row layout, so the lookup finds this row's own checkbox;
					// setChecked also triggers the checkbox listener, which sets the same mark.
					CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBoxActivityWhoAddFriends);
					if(!checkBox.isChecked()){
						checkBox.setChecked(true);
						arrayPerson.get(pos).setInvitedCreatedActivity(true);
					}else{
						checkBox.setChecked(false);
						arrayPerson.get(pos).setInvitedCreatedActivity(false);
					}
				}				
			});
			
			if ((arrayPerson.get(position) != null) && (position >= 0)) {
				// onPause clears activity, so it is restored here before the image loader needs
				// it.
				if (activity == null)
					activity = ActivityWhoFacebook.this;
				holder.textName.setText(arrayPerson.get(position).getName());
				imageLoader.DisplayImage(arrayPerson.get(position).getPicture(),
						activity, holder.imageFriend);
				
				if(arrayPerson.get(position).isInvitedCreatedActivity()){
					holder.checkAddFriend.setChecked(true);
				}else{
					holder.checkAddFriend.setChecked(false);
				}
				
	        }
			return v;
	    }
	
		private class ViewHolder {
	        private TextView  textName;
	        private ImageView imageFriend;
	        private CheckBox checkAddFriend;
	        private LinearLayout linearLayout;
	    }
	}
	
	/**
	 * Runs on the main thread via mHandler. It clears isViewCreated so the next onResume retries,
	 * closes the progress dialog and shows a short connection error toast. The dismiss is wrapped
	 * so a failure there is only logged.
	 */
	private Runnable connectionProblem = new Runnable(){
		@Override
		public void run() {
			isViewCreated = false;
			if(progressDialog == null){
				progressDialog = new ProgressDialog(ActivityWhoFacebook.this);
			}
			if(progressDialog != null){
				try{
					progressDialog.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
   	   	 	Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

    /**
     * onPreExecute shows the dialog only when the list is null or empty, and doInBackground
     * fetches only in that same case. onPostExecute always builds a new adapter over the shared
     * list, which is empty after a failed fetch.
     */
    private class LoadFacebookFriends extends AsyncTask<String, Void, Integer> {
    	
        protected void onPreExecute() {
            if(mFacebookFriends == null){
            	try{
            		progressDialog.show();
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }else if(mFacebookFriends != null && mFacebookFriends.size() == 0){
            	try{
            		progressDialog.show();
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
        }
           
        @Override
        protected Integer doInBackground(String... placeID) {
        	if(mFacebookFriends == null || (mFacebookFriends != null && mFacebookFriends.size() <= 0)){
        		createArrayPeople();
        	}
			return null;
	    }

        @Override
        protected void onPostExecute(Integer bytes) {
        	try{
        		progressDialog.dismiss();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
		    // The adapter is created only here, so searching and the all-friends controls do
		    // nothing until the first load finishes.
		    adapter = new ActivityWhoAdapter(getApplicationContext(), mFacebookFriends);
		    listView = (ListView)findViewById(R.id.listViewActivityWho);
			listView.setAdapter(adapter);        
        }
    }

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    // Before the first load finishes there is no adapter and typing is ignored; Filter.filter
	    // runs the search off the main thread and publishes the results back on it.
	    if(adapter != null){
	    	adapter.getFilter().filter(s);
	    }
	}
	
    /**
     * Walks the whole view tree and detaches each background drawable's callback, so those
     * drawables no longer refer to the views after destroy.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
