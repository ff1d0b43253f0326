/*
 * Shows the user's friends as a sectioned, searchable checklist for choosing whom to invite to an
 * activity. onCreate loads the friend list from a serialized string in default shared preferences.
 * It copies each favourite into a separate favourite entry, sorts the list, and wraps the row
 * adapter in a section adapter. The row checkboxes, row clicks and the invite-all control all
 * write the invited flag on Person objects in the static mFriend list. Typing in the search box
 * runs the adapter's filter over that list, and acceptButton reads the flags back into a
 * comma-separated id string and finishes the activity.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.sectionlist.SectionListAdapterFeed;

import java.util.ArrayList;

public class ActivityWho extends Activity implements TextWatcher{
	
	/**
	 * Static list shared with every other reader of this field. After onCreate a favourite friend
	 * appears twice in it, once as the original and once as a favourite copy, both with the same
	 * user id.
	 */
	public static ArrayList<Person> mFriend;
	private CheckBox checkBoxAddAllFriends;
	private LinearLayout linearLayoutInviteAllMitmiFriends;
	private ActivityWhoAdapter adapter;
	private EditText searchFriend;
	private Button cancelSearchFriend;
	private SectionListAdapterFeed sectionAdapter;
	private ListView listView;
	private SharedPreferences prefs;
	
	/**
	 * Init all FindViewById and view
	 * 
	 * @param savedInstanceState
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_who);
		
		searchFriend = (EditText)findViewById(R.id.editTextSearchFriends);
		// The listener is attached here, before the adapter exists, which is why onTextChanged
		// checks for a null adapter.
		searchFriend.addTextChangedListener(this);
		
		cancelSearchFriend = (Button)findViewById(R.id.buttonCancelSearchFriend);
		cancelSearchFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchFriend.setText("");
				
			}
		});
		
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String serializedMFriend = prefs.getString("Login.mFriend","");
		
		 // An empty string is the stored default, so it means no saved list and the code falls
		 // back to a new empty list.
		 if(!serializedMFriend.equals("")){
    		mFriend = (ArrayList<Person>)SerializeObjects.stringToObject(serializedMFriend);	
		}
		else{
			mFriend = new ArrayList<Person>();
		}
		 
		 if(mFriend!=null){//comprobar si estan en favoritoos para meterlos en favoritos.
			 
			 //buscamos en el array si hay algun favorito
			 ArrayList<Person> personFavourite = new ArrayList<Person>();
			 
			 for(Person person:mFriend){
				 if(person.isFavourite()){
					  //metemos en nuestra lista de favoritos.
					 Person friend = new Person(false);
					 friend.setName(person.getName());
					 friend.setUserID(person.getUserID());
					 friend.setPicture(person.getPicture());
					 friend.setInvitedCreatedActivity(person.isInvitedCreatedActivity());
					 friend.setFavourite(true);
					 friend.setActivitySectionNumber(5);
					 friend.setActivitySection(getString(R.string.textFavourite));
					 
					 person.setActivitySectionNumber(4);
					 person.setActivitySection(getString(R.string.textActivityWhoMitmiFriends));
					 person.setFavourite(false);
					 
					 personFavourite.add(friend);
				 }
			 }
			 
			 if(personFavourite.size()>0){
				 mFriend.addAll(personFavourite);
			 }
		 }
		 
		 
		 // Runs after the favourite copies are appended, so they are included in the ordering.
		 Person.sortArrayListCategoryFavourite(mFriend);
		
		
		adapter = new ActivityWhoAdapter(mFriend);
		
		listView = (ListView) findViewById(R.id.listViewActivityWho);
		listView.setFadingEdgeLength(0);//qutar la opcion de las listas de fadingEdge
		// Both adapters are given the same mFriend instance, so flag changes made through one are
		// seen by the other on the next redraw.
		sectionAdapter = new SectionListAdapterFeed(getLayoutInflater(), adapter, 
				null, mFriend);
		listView.setAdapter(sectionAdapter);
		
		

		//inicializo los botones
		checkBoxAddAllFriends = (CheckBox)findViewById(R.id.checkBoxActivityWhoAllFriends);
		checkBoxAddAllFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Sets the flag on every entry, including both entries of a favourite friend.
				// notifyDataSetChanged then redraws rows so their checkboxes match the flags.
				if(isChecked){
					
					for(int i=0; i<mFriend.size(); i++){
						mFriend.get(i).setInvitedCreatedActivity(true);
					}
					
				}else{
					for(int i=0; i<mFriend.size(); i++){
						mFriend.get(i).setInvitedCreatedActivity(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		linearLayoutInviteAllMitmiFriends = (LinearLayout)findViewById(R.id.linearLayoutActivityWhoAddMitmiFriends);
		linearLayoutInviteAllMitmiFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setChecked on the checkbox also fires its change listener above, so the flags
				// are written once there and again in this loop with the same value.
				if(!checkBoxAddAllFriends.isChecked()){
					checkBoxAddAllFriends.setChecked(true);
					
					for(int i=0; i<mFriend.size(); i++){
						mFriend.get(i).setInvitedCreatedActivity(true);
					}
					
				}else{
					checkBoxAddAllFriends.setChecked(false);
					for(int i=0; i<mFriend.size(); i++){
						mFriend.get(i).setInvitedCreatedActivity(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		
		
	}
	
	
	//retornar un String con los ids de los amigos seleccionados separados por comas
	public String acceptButton(Context context) {		
		StringBuilder ret = new StringBuilder();
		 //Se crea una lista con los amigos que se encuentran seleccionados.
		if(mFriend != null){
			for(int i=0; i < mFriend.size(); i++){
				if(mFriend.get(i).isInvitedCreatedActivity() && TabActivityWho.futureCheckin
						&& !("," + ret).contains("," + mFriend.get(i).getUserID() + ",")){
					ret.append(mFriend.get(i).getUserID() + ",");
				}		
			}
			finish();
		}
		if(TabActivityWho.futureCheckin && ret.length() > 0){
			// Strips the trailing separator, turning "12,34," into "12,34".
			if(ret.charAt(ret.length()-1) == ',')
				ret.deleteCharAt(ret.length()-1);
		}
		return ret.toString();
	}
	
	
	/**
	 * Always filters the full mFriend list, not the previous result, so each keystroke starts
	 * fresh. The match is a case-insensitive substring test. Null names never match, and empty
	 * text matches every named person. It is called from performFiltering, which the Filter runs
	 * on a worker thread.
	 */
	private ArrayList<Person> getFilteredResults(String text){

		ArrayList<Person> finalList = new ArrayList<Person>();
		String lowerText = text.toLowerCase();

		for (Person testName : mFriend) {  
		    String nameofFriend=testName.getName();             
		        if(nameofFriend != null && nameofFriend.toLowerCase().contains(lowerText)){                      
		            finalList.add(testName);                    
		        }
		}
		return finalList;
	}
	
	
	private class ActivityWhoAdapter extends BaseAdapter implements Filterable{

        private LayoutInflater mLayoutInflater;
        /**
         * Starts as mFriend and is replaced by filter results. The filtered lists hold the same
         * Person objects, so flags set while filtering still reach mFriend and acceptButton.
         */
        private ArrayList<Person> arrayPerson;
        
        public ImageLoader imageLoader;
       
        
        public ActivityWhoAdapter(ArrayList<Person> arraySearchResults){
            mLayoutInflater = LayoutInflater.from(getApplicationContext());
            this.arrayPerson = arraySearchResults;
            imageLoader = new ImageLoader(getApplicationContext());
           
        }

        @Override
        public int getCount() {
            return (arrayPerson!= null) ? arrayPerson.size() : 0 ;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
        
        private android.widget.Filter filter;

        @Override
        public android.widget.Filter getFilter() {
             // Built once and reused, so repeated keystrokes go through the same Filter.
             if (filter == null) filter = new android.widget.Filter() {

                 @Override
                 protected void publishResults(CharSequence constraint, FilterResults results) {
                     arrayPerson = (ArrayList<Person>) results.values;
                     
                 
                     notifyDataSetChanged();
                     // The section adapter wraps this one, so it is also notified to rebuild its
                     // sections from the new count.
                     sectionAdapter.notifyDataSetChanged();
                 }

                 @Override
                 protected FilterResults performFiltering(CharSequence constraint) {

                     FilterResults filterResults = new FilterResults();
                    
                     ArrayList<Person> FilteredArrayPerson = getFilteredResults(constraint.toString());

                     filterResults.values = FilteredArrayPerson;
                     return filterResults;
                 }
             };
             return filter;         
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           
        	ViewHolder holder;
        	// Copied into a final local so the listeners created below can use this row's
        	// position.
        	final int pos = position;

            // Recycled rows reuse their cached ViewHolder from the tag, and only new rows are
            // inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_who_friends_list, parent, false);

                convertView.setFocusable(true);
                convertView.setFocusableInTouchMode(true);
                
                holder = new ViewHolder();
                
				holder.textName = (TextView) convertView.findViewById(R.id.textViewActivityWhoName);
				holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewActivityWhoFriends);
				holder.checkAddFriend = (CheckBox) convertView.findViewById(R.id.checkBoxActivityWhoAddFriends);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutActivityWhoFriendsList);
				
        		convertView.setTag(holder);

            } else{
            	holder = (ViewHolder) convertView.getTag();
            }
            
            holder.checkAddFriend.setEnabled(true);
            holder.linearLayout.setEnabled(true);

            // A new listener replaces the recycled view's old one before setChecked runs below.
            // Without this order, setChecked would fire the old listener and overwrite the flag of
            // whatever row the view showed before.
            holder.checkAddFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(isChecked){
						arrayPerson.get(pos).setInvitedCreatedActivity(true);
					}else{
						arrayPerson.get(pos).setInvitedCreatedActivity(false);
					}
					
				}
			});
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {
            		
            		// Looks up the checkbox inside the clicked row. Its setChecked fires the
            		// listener above, which sets the same flag again.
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
			

			if (arrayPerson.get(position) != null) {
				if(position >= 0){
					holder.textName.setText(arrayPerson.get(position).getName());
					imageLoader.DisplayImage(arrayPerson.get(position).getPicture(), ActivityWho.this, holder.imageFriend);
					if(arrayPerson.get(position).isInvitedCreatedActivity()){
						holder.checkAddFriend.setChecked(true);
						
					}else{
						holder.checkAddFriend.setChecked(false);
					}
				}
			}  
            return convertView;
        }
        
        private class ViewHolder {
        	private TextView textName;
			private ImageView imageFriend;
			private CheckBox checkAddFriend;
			private LinearLayout linearLayout;
			
        }
    }

	@Override
	protected void onResume() {
		
		// Only reloads mFriend when it is null. It does not recreate the favourite copies or point
		// the adapters at the reloaded list.
		listView = (ListView) findViewById(R.id.listViewActivityWho);
		
		if(mFriend == null){
			String serializedMFriend = prefs.getString("Login.mFriend","");
		
			 if(!serializedMFriend.equals("")){
	    		mFriend = (ArrayList<Person>)SerializeObjects.stringToObject(serializedMFriend);	
			}
			else{
				mFriend = new ArrayList<Person>();
			}
			
		}
		super.onResume();
		
	}
	
	
	 @Override
	 protected void onDestroy() {
		 if (searchFriend != null) {
			 searchFriend.removeTextChangedListener(this);
		 }
		 // Walks the whole view tree from the root and clears each background drawable's callback,
		 // so the drawables keep no reference to destroyed views.
		 unbindDrawables(findViewById(R.id.RootView));
	     System.gc();
		 super.onDestroy();
	 }
	    
	 @Override
	 protected void onPause() {
	     super.onPause();
	 }

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// onTextChanged can fire before onCreate builds the adapter, and the filter runs
		// asynchronously, publishing through publishResults.
		if(adapter != null){
			adapter.getFilter().filter(s);
		}
		
		
	}

	/**
	 * Depth-first: each view's background is cleared before its children are visited.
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
