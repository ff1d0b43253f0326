/*
 * Builds a checkable list of the device's phone and email contacts so the user can mark who is
 * invited to the activity held in CreateActivity.activityCreated. onCreate restores that activity
 * from default shared preferences when the static field is empty. onResume starts loadAgenda,
 * whose background step fills the shared static list otherFriendsInvited, flags contacts already
 * invited and posts showView to build the adapter on the main thread. Typing in the search box
 * filters the adapter by name, and tapping a row or its checkbox toggles the Person's invited
 * flag. acceptButton turns those flags, plus extras returned by ActivityWhoOtherFriendsNotAgenda,
 * into two comma-separated strings.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;

import java.util.ArrayList;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Implements TextWatcher so that edits in the search field are passed straight to the adapter's
 * filter.
 */
public class ActivityWhoOtherFriends extends Activity implements TextWatcher {
	private LinearLayout linearOtherFriendsNotAgenda;

	private ActivityWhoOtherFriendsAdapter adapter;
	/**
	 * Static, so the loaded contacts and their invited flags outlive this screen; loadAgenda
	 * reloads it only when it is null or empty, and acceptButton reads it from outside.
	 */
	public static ArrayList<Person> otherFriendsInvited;
	
	private loadAgenda load;
	/**
	 * Keeps onResume from starting a new load on every resume; onPause clears it when a load was
	 * still running, so the next resume loads again.
	 */
	private boolean viewIsCreated;
	private Handler mHandler;
	private Activity activity;
	private ProgressDialog progressDialog;
	private ListView listView;
	private EditText searchFriend;
	private Button cancelSearchFriend;
	/**
	 * Request code for ActivityWhoOtherFriendsNotAgenda, matched in onActivityResult.
	 */
	private final int NOT_AGENDA = 65;
	/**
	 * Empty until that screen returns; the returned extras may be null, which is why acceptButton
	 * checks for null before appending them.
	 */
	private String notAgendaPhone="", notAgendaEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		getWindow();
		// Keeps the soft keyboard hidden on entry even though the search field is on screen.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_who_other_friends);
		
		mHandler = new Handler();
		// Get saved data from prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // Restores the activity only when the static field is empty; an empty string under the
        // preference key means nothing was saved, so a fresh Activities is used instead.
        if (CreateActivity.activityCreated == null){
	        String activityCreatedstringPreferences = prefs.getString("CreateActivity.activityCreated", "");
			if(!activityCreatedstringPreferences.equals("")){//if already exists
				CreateActivity.activityCreated = (Activities) SerializeObjects.stringToObject(activityCreatedstringPreferences);
			}else{
				CreateActivity.activityCreated = new Activities();
			}
        }
		
		searchFriend = (EditText) findViewById(R.id.editTextSearchFriends);
		searchFriend.addTextChangedListener(this);
		
		cancelSearchFriend = (Button)findViewById(R.id.buttonCancelSearchFriend);
		cancelSearchFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the text fires onTextChanged with an empty constraint, and since every
				// name contains "", the filter shows all contacts again except those with a null
				// name.
				searchFriend.setText("");
			}
		});
		// Forces the first onResume to start loading.
		viewIsCreated = false;
	}
	
	/**
	 * Posted through mHandler so the adapter and list are set up on the main thread; each run
	 * builds a new adapter over whatever list otherFriendsInvited points to at that moment.
	 */
	private Runnable showView = new Runnable() {
		@Override
		public void run() {
			adapter = new ActivityWhoOtherFriendsAdapter(getApplicationContext(), otherFriendsInvited);
			listView = (ListView) findViewById(R.id.listViewActivityWhoOtherFriends);
			listView.setAdapter(adapter);
			
			linearOtherFriendsNotAgenda = (LinearLayout) findViewById(R.id.linearLayoutWhoAddOtherFriends);
			linearOtherFriendsNotAgenda.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getApplicationContext(), ActivityWhoOtherFriendsNotAgenda.class);
					// Tells the not-agenda screen it was opened from the invite flow.
					if(TabActivityWho.fromInviteFriend){
						intent.putExtra("inviteExtra", true);
					}
					startActivityForResult(intent, NOT_AGENDA);
			}});
		}
	};

	/**
	 * Runs on the loadAgenda worker thread. It rebuilds the list, sorts it, then flags each
	 * contact whose name, or failing that whose phone, matches an entry of getOtherInvitedPeople;
	 * e.g. an entry "600111222" with no contact of that name still flags the contact with that
	 * number. The non-invite branch skips matching when that list is null.
	 */
	private void createArrayPeople(){
		Person cuser = null;
		fillNumbersAndEmails();
		
		// Sorting happens after both passes, because phone rows arrive sorted by name but email
		// rows by address.
		Person.sortArrayListAlphabetic(otherFriendsInvited);
		
		if(TabActivityWho.fromInviteFriend){
			for(String personSearch: CreateActivity.activityCreated.getOtherInvitedPeople()){
				cuser = Person.findPersonByName(otherFriendsInvited, personSearch);		
				if(cuser != null){
					cuser.setInvitedCreatedActivity(true);
				}else{
					cuser = Person.findPersonByPhone(otherFriendsInvited, personSearch);
					if(cuser != null){
						cuser.setInvitedCreatedActivity(true);
					}
				}
			}
		}else{
			if(CreateActivity.activityCreated.getOtherInvitedPeople() != null){
				for(String personSearch: CreateActivity.activityCreated.getOtherInvitedPeople()){
					cuser = Person.findPersonByName(otherFriendsInvited, personSearch);		
					if(cuser != null){
						cuser.setInvitedCreatedActivity(true);
					}else{
						cuser = Person.findPersonByPhone(otherFriendsInvited, personSearch);
						if(cuser != null){
							cuser.setInvitedCreatedActivity(true);
						}
					}
				}
			}
		}
		// mHandler was created in onCreate on the main thread, so this moves the view setup off
		// the worker thread.
		mHandler.post(showView);
	}

	/**
	 * Returns {phones, emails}, each a comma-joined list of "name;value" items. A person with a
	 * phone is listed only under phones, even if an email is also set. When
	 * TabActivityWho.futureCheckin is false nothing is built and both slots stay null. Example:
	 * Ann with 600 and Bob with only b@x give {"Ann;600", "Bob;b@x"}.
	 */
	public String[] acceptButton() {
		String[] result = new String[2];
		StringBuilder ret_phone = new StringBuilder();
		StringBuilder ret_email = new StringBuilder();

		if(otherFriendsInvited != null){
			for(Person person: otherFriendsInvited){
				if(person.isInvitedCreatedActivity()){
					if(person.getPhone()!=null && !person.getPhone().equals("")){//Only phones
						if(TabActivityWho.futureCheckin){
							ret_phone.append(person.getName() + ";" + person.getPhone() + ",");
						}

					}else if(person.getEmail()!=null && !person.getEmail().equals("")){//Only email
						if(TabActivityWho.futureCheckin){
							ret_email.append(person.getName() + ";" + person.getEmail() + ",");
						}
					}
				}
			}
		}
		// The not-agenda strings are appended as returned, after the contact items.
		if(TabActivityWho.futureCheckin){
			if(notAgendaEmail !=null)
				ret_email.append(notAgendaEmail);
			if(notAgendaPhone !=null)
				ret_phone.append(notAgendaPhone);


			// Removes a single trailing comma, e.g. "Ann;600," becomes "Ann;600"; an empty builder
			// is left empty.
			if (ret_phone.length() > 0 && ret_phone.charAt(ret_phone.length() - 1) == ',')   
				ret_phone.deleteCharAt(ret_phone.length() - 1);
			if (ret_email.length() > 0 && ret_email.charAt(ret_email.length() - 1) == ',')   
				ret_email.deleteCharAt(ret_email.length() - 1);

			result[0] = ret_phone.toString();
			result[1] = ret_email.toString();
		}
		return result;
	}
	
/**
 * Makes one Person per phone row and one per email row, so a contact with two numbers and one
 * email gives three entries. Any exception is printed and the list keeps whatever rows were added
 * before it.
 */
private void fillNumbersAndEmails(){
	
		try{
			// Replaces the static list, so an adapter built earlier still holds the old list until
			// showView runs again.
			otherFriendsInvited = new ArrayList<Person>();
			
			String[] PROJECTION = new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
			String[] PROJECTION_EMAIL= new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };
			
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			String sortEmail = ContactsContract.CommonDataKinds.Email.DATA + " COLLATE LOCALIZED ASC";
			
			Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, sortOrder);
			
			// The do-while below relies on the getCount check, so the cursor is on a real row when
			// the first iteration reads it.
			numbers.moveToFirst();
			int nameFieldColumnIndex;
			
			String idNumber, name, number;
			
			if(numbers.getCount()>0){	
				do{
					Person personData = new Person(false);
					
					nameFieldColumnIndex = numbers.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);				
					
					idNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					name = numbers.getString(nameFieldColumnIndex);
					number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));               
					
					if(number != null){
		
						personData.setName(name);
						personData.setUserID(idNumber);
						personData.setPhone(number);
						// Contacts whose ID is already in the invited list start out checked.
						if(Person.findOtherPersonByid(CreateActivity.activityCreated.getOtherInvitedPeople(), idNumber)){
							personData.setInvitedCreatedActivity(true);
						}
						otherFriendsInvited.add(personData);
					}
				}while(numbers.moveToNext());
					
			}
			
			numbers.close();	
			
			String idEmail, nameEmail, email;
			
			Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION_EMAIL, null, null, sortEmail);
			emails.moveToFirst();
			
			if(emails.getCount()>0){
				do{
					Person personData = new Person(false);
					
					nameFieldColumnIndex = emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);				
					
					idEmail = emails.getString(emails.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					nameEmail = emails.getString(nameFieldColumnIndex);
					email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));				

					if(!EmailValidator.getInstance().isValid(nameEmail) &&
							email != null && !email.replaceAll("\\s+","").equals("") ){
						personData.setName(nameEmail);
						personData.setUserID(idEmail);
						personData.setEmail(email);
						if(Person.findOtherPersonByid(CreateActivity.activityCreated.getOtherInvitedPeople(), idEmail)){
							personData.setInvitedCreatedActivity(true);
						}
						otherFriendsInvited.add(personData);
					}
				}while(emails.moveToNext());
					
			}
			emails.close();			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Case-insensitive substring match over the full otherFriendsInvited list rather than the
	 * adapter's current list, so each keystroke filters from the whole set; "an" matches both
	 * "Ann" and "Juan". Entries with a null name never match.
	 */
	private ArrayList<Person> getFilteredResults(String constraint){
		ArrayList<Person> filteredResults = new ArrayList<Person>();
		String lowerConstraint = constraint.toLowerCase();
		
		for (Person friendName : otherFriendsInvited) {
			String nameOfFriend = friendName.getName();
			if(nameOfFriend != null){
				if(nameOfFriend.toLowerCase().contains(lowerConstraint)){
					filteredResults.add(friendName);
				}
	    	}
		}
		return filteredResults;
	}
	
	/**
	 * Logs the row and column counts, the column names, then every row; afterwards the cursor is
	 * left past the last row.
	 */
	public static void logCursorInfo(Cursor c) {
		int i = 0;
		String rowResults;
		
		Log.i("Mitmi", "*** Cursor Begin ***  Results:"+c.getCount()+" Columns: " + c.getColumnCount());

		String rowHeaders = " || ";
		for (i=0 ; i<c.getColumnCount() ; i++) {
			rowHeaders = rowHeaders.concat(c.getColumnName(i) + " || ");
		}
		Log.i("Mitmi", "COLUMNS " + rowHeaders);

		for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext()) {
			rowResults = " || ";
			for (i=0 ; i<c.getColumnCount() ; i++) {
				rowResults = rowResults.concat(c.getString(i) + " || ");
			}
			Log.i("Mitmi", "Row " + c.getPosition() + ": " + rowResults);
		}
		Log.i("Mitmi", "*** Cursor End ***");
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a RESULT_OK reply with extras from the not-agenda screen replaces the stored
    	// strings; any other reply keeps the previous values.
    	if(requestCode == NOT_AGENDA){
    		if(resultCode == RESULT_OK){
    				if(data != null && data.getExtras() != null){
    					notAgendaPhone = data.getStringExtra("phones");
    					notAgendaEmail = data.getStringExtra("email");
				}
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected void onPause() {
    	// Cleared here and set again in onResume, or lazily in getView when the image loader needs
    	// it.
    	this.activity = null;
    	if(load!=null){
			// If the load was cancelled or has not finished, the flag is reset so the next
			// onResume starts a fresh load, and the dialog is closed so it does not outlive the
			// pause.
			if(load.cancel(true) || load.getStatus() != AsyncTask.Status.FINISHED){
				viewIsCreated = false;
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
    	}
		System.gc();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Walks the whole view tree from the root view.
		unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		activity = this;
		// Loads on the first resume, after an interrupted load, or when the list has been dropped.
		if(!viewIsCreated || otherFriendsInvited == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loadingAgenda));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
				
			load = new loadAgenda();
			// The argument is not read by doInBackground.
			load.execute("");
			viewIsCreated = true;
		}
		super.onResume();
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
		if (adapter != null)
			adapter.getFilter().filter(s);
	}
	
	private class loadAgenda extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... placeID) {
			// A non-empty list is kept as is, so the checkmarks survive returning to this screen.
			if(otherFriendsInvited == null || otherFriendsInvited.size() <= 0){
				createArrayPeople();
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			// The progress dialog is shown only when no list exists yet.
			if(otherFriendsInvited == null){
				try{
					progressDialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onPostExecute(Integer bytes) {
			try{
				// Runs on the main thread; it builds the view if no adapter exists yet, otherwise
				// it refreshes the existing rows.
				if(adapter == null){
					mHandler.post(showView);
				}else{
					adapter.notifyDataSetChanged();
				}
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	    }
	}
	
	
	/**
	 * Recursively clears the callback of every background drawable in the tree.
	 */
	private void unbindDrawables(View view) {
		// Detach background drawable callbacks throughout the view hierarchy.
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup){
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    }
	}
	
	/**
	 * arrayOther starts as the list passed in, and the filter later swaps it for a new filtered
	 * list, so positions refer to the filtered list.
	 */
	private class ActivityWhoOtherFriendsAdapter extends BaseAdapter implements Filterable{
		private LayoutInflater mLayoutInflater;
		public ImageLoader imageLoader;
		private ArrayList<Person> arrayOther;
		private Filter filter;
		
		public ActivityWhoOtherFriendsAdapter(Context context, ArrayList<Person> other) {
			mLayoutInflater = LayoutInflater.from(context);
			this.imageLoader = new ImageLoader(context);
			arrayOther = other;
		}
		
		/**
		 * The number of items in the list is determined by the number of contacts
		 * in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// A null list shows zero rows.
			return arrayOther != null ? arrayOther.size() : 0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
		

		@Override
		public Filter getFilter() {
			if (filter == null) filter = new Filter() {
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// After this swap, getView and the click listeners index into the filtered
					// list.
					arrayOther = (ArrayList<Person>) results.values;
					notifyDataSetChanged();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					
					ArrayList<Person> filteredResults = getFilteredResults(constraint.toString());
					FilterResults results = new Filter.FilterResults();
					results.values = filteredResults;
				
					return results;
				}
				
				
			};
			return filter;
		}
		
		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls
			// to findViewById() on each row.
			ViewHolder holder;
			// Captured so the listeners below change the Person at this row's position.
			final int pos = position;
			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the view supplied by
			// ListView is null.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.activity_who_friends_list, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode (true);
				
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.textName = (TextView) convertView.findViewById(R.id.textViewActivityWhoName);
				holder.textNumber = (TextView) convertView.findViewById(R.id.textViewActivityWhoPhone);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewActivityWhoFriends);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutActivityWhoFriendsList);
				holder.checkAddFriend = (CheckBox)convertView.findViewById(R.id.checkBoxActivityWhoAddFriends);
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}									

			// A recycled row's listener is replaced before setChecked runs at the end, so the
			// listener left over from the row's previous position cannot change that position's
			// Person.
			holder.checkAddFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						ActivityWhoOtherFriendsAdapter.this.arrayOther.get(pos).setInvitedCreatedActivity(true);
					}else{
						ActivityWhoOtherFriendsAdapter.this.arrayOther.get(pos).setInvitedCreatedActivity(false);
					}

				}
			});	

			// Tapping the row flips the checkbox; setChecked also fires the checkbox listener,
			// which writes the same flag again.
			holder.linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v){
					if(!((CheckBox)v.findViewById(R.id.checkBoxActivityWhoAddFriends)).isChecked()){
						((CheckBox)v.findViewById(R.id.checkBoxActivityWhoAddFriends)).setChecked(true);
						ActivityWhoOtherFriendsAdapter.this.arrayOther.get(pos).setInvitedCreatedActivity(true);
					}else{
						((CheckBox)v.findViewById(R.id.checkBoxActivityWhoAddFriends)).setChecked(false);
						ActivityWhoOtherFriendsAdapter.this.arrayOther.get(pos).setInvitedCreatedActivity(false);
					}
				}
			});

			// Bind the data efficiently

			if(position>=0 && arrayOther != null && arrayOther.get(position) != null){
				// onPause sets activity to null, and the image loader below needs a non-null
				// activity.
				if(ActivityWhoOtherFriends.this.activity == null){
					ActivityWhoOtherFriends.this.activity = ActivityWhoOtherFriends.this;
				}

				// A null email marks a phone entry, which shows the phone as the second line.
				if(arrayOther.get(position).getEmail() == null){
					try{
						if(arrayOther.get(position).getName() != null && !arrayOther.get(position).getName().equals("")){
							holder.textName.setText(arrayOther.get(position).getName());
							holder.textName.setTextSize(16);
						}else{
							holder.textName.setText("");
						}
						if(arrayOther.get(position).getPhone() != null && !arrayOther.get(position).getPhone().equals("")){
							holder.textNumber.setVisibility(View.VISIBLE);
							holder.textNumber.setText(arrayOther.get(position).getPhone());
						}else{
							holder.textNumber.setVisibility(View.GONE);
						}

						//Consiguiendo el photoID:
						long userId = Long.parseLong(arrayOther.get(position).getUserID());
						// The photo is looked up by the contact URI built from the numeric user
						// ID; in this branch a non-numeric ID is caught and printed.
						Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
						imageLoader.DisplayImage(photoUri.toString(), ActivityWhoOtherFriends.this.activity, holder.imageFriend);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{//Only email

					if(arrayOther.get(position).getName() != null && !arrayOther.get(position).getName().equals("")){
						holder.textName.setText(arrayOther.get(position).getName());
						holder.textName.setTextSize(16);
					}else{
						holder.textName.setText("");
					}
					// The email is shown as the second line only when it differs from the name, so
					// an entry named by its address does not repeat it.
					if(arrayOther.get(position).getEmail() != null && !arrayOther.get(position).getEmail().equals("") &&
							arrayOther.get(position).getName() != null && !arrayOther.get(position).getName().equals(arrayOther.get(position).getEmail())){
						holder.textNumber.setVisibility(View.VISIBLE);
						holder.textNumber.setText(arrayOther.get(position).getEmail());
					}else{
						holder.textNumber.setVisibility(View.GONE);
					}
					//Consiguiendo el photoID:
					long userId = Long.parseLong(arrayOther.get(position).getUserID());
					Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
					imageLoader.DisplayImage(photoUri.toString(), ActivityWhoOtherFriends.this.activity, holder.imageFriend);
				}
				// Syncs the checkbox with the Person's flag for the recycled row.
				if(arrayOther.get(position).isInvitedCreatedActivity()){
					holder.checkAddFriend.setChecked(true);
				}else{
					holder.checkAddFriend.setChecked(false);
				}
			}
			return convertView;
		}

		/**
		 * When the View is inflated, we can keep convenient references to our
		 * children views, and avoid expansive calls to findViewById() next times.
		 */
		private class ViewHolder {
			/**
			 * References found once per inflated row and reused whenever that row is recycled.
			 */
			private TextView textName, textNumber;
			private ImageView imageFriend;
			private LinearLayout linearLayout;
			private CheckBox checkAddFriend;
		}
	}
}
