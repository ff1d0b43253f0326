package com.bridenia.sectionlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.TabActivities;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionListAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener, SectionAdapter{

	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
	private final BaseAdapter linkedAdapter;
	private final Map<View, String> currentViewSections = new HashMap<View, String>();
	private View transparentSectionView;
	private AdapterView.OnItemClickListener linkedListener;
	private int viewTypeCount;
	protected final LayoutInflater inflater;
	private Context mContext;
	private boolean activities;
	private boolean isInMitmi;
	private boolean notFacebook;	
	private boolean fromTwitter;

	//To get the session resources we need:	
	private ArrayList<Person> friendsOfFriendsArray;

	/**
	 * Sets up the section list adapter.
	 * @param inflater is used to create new section views.
	 * @param linkedAdapter is the adapter of the linked list to be shown with sections.
	 * @param context is the context.
	 */
	public SectionListAdapter(LayoutInflater inflater, BaseAdapter linkedAdapter, Context context, boolean activities, boolean isInMitmi, boolean notFacebook, boolean fromAddAgenda, boolean fromTwitter) {
		this.linkedAdapter = linkedAdapter;
		this.inflater = inflater;
		this.activities = activities;
		this.isInMitmi = isInMitmi;
		this.notFacebook = notFacebook;
		mContext = context;
		this.fromTwitter = fromTwitter;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (TabActivities.selectedActivity == null){
			String serializedSelectedActivity = prefs.getString("TabActivities.selectedActivity", "");
			if (serializedSelectedActivity.equals("")){
				TabActivities.selectedActivity = new Activities();
			}else{
				TabActivities.selectedActivity = (Activities) SerializeObjects.stringToObject(serializedSelectedActivity);
			}
		}

		if (TabActivities.userActivities == null){
			String serializedSelectedActivity = prefs.getString("TabActivities.userActivities", "");
			if (serializedSelectedActivity.equals("")){
				TabActivities.userActivities = new ArrayList<Activities>();
			}else{
				TabActivities.userActivities = (ArrayList<Activities>) SerializeObjects.stringToObject(serializedSelectedActivity);				
			}			
		}

		//To get the session resources we need:
		String serializedFriendsOfFriends = prefs.getString("AddFriends.friendsOfFriendsArray", "");
		if (serializedFriendsOfFriends.equals("")){
			friendsOfFriendsArray = new ArrayList<Person>();
		}else{
			friendsOfFriendsArray = (ArrayList<Person>) SerializeObjects.stringToObject(serializedFriendsOfFriends);
		}

		//We must create our own dataSetObserver for updating the cache.
		linkedAdapter.registerDataSetObserver(dataSetObserver);
		updateSessionCache();
	}

	private boolean isTheSame(String previousSection, String newSection){
		return previousSection == null ? newSection == null : previousSection.equals(newSection);
	}

	/**
	 * Updates the internal caches of item and section positions.<br />
	 * This method will be called every time a change is made to the underlying
	 * data.
	 */
	private synchronized void updateSessionCache(){
		//Clears the cached data.
		//No entries are cached to start with.
		sectionPositions.clear();
		itemPositions.clear();

		//Count the number of each type of view we need.
		viewTypeCount = linkedAdapter.getViewTypeCount() + 1; //Adds one for all section views.

		String currentSection = null;

		int position = 0;
		int count = linkedAdapter.getCount();

		if (activities == true){
			//Iterate over the entries in the linked adapter.
			for (int i = 0; i < count; i++){
				//Get the actual entry from the adapter.
				if (i < TabActivities.userActivities.size()){

					Activities activity = TabActivities.userActivities.get(i);

					//If the entry for the current position is not the same as the
					//current section then it's a new section.
					if (!isTheSame(currentSection, activity.getActivitySection())){			    		
						sectionPositions.put(position, activity.getActivitySection());
						currentSection = activity.getActivitySection();
						//Advance to the item position in the list.
						position++;
					}

					//Our position is an item, so add it to the item cache.
					itemPositions.put(position, i);

					//Increment the pos count to know where we are in the list.
					position++;
				}
			}
		}

		else if (isInMitmi == true && activities == false){

			String section = "";

			//To get the session resources we need:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String serializedFriendsOfFriends = prefs.getString("AddFriends.friendsOfFriendsArray", "");
			if (serializedFriendsOfFriends.equals("")){
				friendsOfFriendsArray = new ArrayList<Person>();
			}else{
				friendsOfFriendsArray = (ArrayList<Person>) SerializeObjects.stringToObject(serializedFriendsOfFriends);
			}

			//Iterate over the entries in the linked adapter.
			for (int i = 0; i < count; i++){

				if (i < friendsOfFriendsArray.size()){
					//Get the actual entry from the adapter.
					Person person = friendsOfFriendsArray.get(i);

					if (person != null && fromTwitter){
						section = mContext.getResources().getString(R.string.friendsFromTwitter);
					}
					else{
						if (person != null && person.isInMitmi()){
							section = mContext.getResources().getString(R.string.friendsInMitmi);
						}
						else if (person != null && !person.isInMitmi()){
							section = mContext.getResources().getString(R.string.friendsNotInMitmiYet);
						}
					}

				}
				//For the case when we are coming from deleting a friend
				//to create the proper sections
				else{
					if (notFacebook){
						section = mContext.getResources().getString(R.string.friendsInMitmi);
					}
					else{
						section = mContext.getResources().getString(R.string.friendsNotInMitmiYet);
					}
				}

				//If the entry for the current position is not the same as the
				//current section then it's a new section.
				if (!(isTheSame(currentSection, section))){
					sectionPositions.put(position, section);
					currentSection = section;
					//Advance to the item position in the list.
					position++;
				}

				//Our position is an item, so add it to the item cache.
				itemPositions.put(position, i);

				//Increment the pos count to know where we are in the list.
				position++;
			}
		}

		else{

			//Iterate over the entries in the linked adapter.
			for (int i = 0; i < count; i++){
				//Get the actual entry from the adapter.
				Person person = TabActivities.selectedActivity.getInvitedPeopleArray().get(i);

				//If the entry for the current position is not the same as the
				//current section then it's a new section.
				if (!isTheSame(currentSection,person.getActivitySection())){
					sectionPositions.put(position,person.getActivitySection());

					currentSection = person.getActivitySection();
					//Advance to the item position in the list.
					position++;
				}

				//Our position is an item, so add it to the item cache.
				itemPositions.put(position, i);

				//Increment the pos count to know where we are in the list.
				position++;
			}

		}
	}

	/**
	 * Gets the number of items in the list, counting both sections and linked items.
	 * @return count of items in the list.
	 */
	@Override
	public synchronized int getCount() {
		if(sectionPositions == null || itemPositions == null){
			return 0;
		}
		return sectionPositions.size() + itemPositions.size();
	}

	/**
	 * Gets the item in the list for the given position.
	 * @param position we want the entry for.
	 * @return the section name if the position is a section or the linked entry if it is an item.
	 */
	@Override
	public synchronized Object getItem(int position) {
		return isSection(position) ? sectionPositions.get(position) : linkedAdapter.getItem(getLinkedPosition(position));
	}

	/**
	 * Determines if a given position is a section view.
	 * @param position is the position in the list.
	 * @return true if the section view exists at that position or false if not.
	 */
	public synchronized boolean isSection(int position){
		return sectionPositions.containsKey(position);
	}

	/**
	 * Retrieves the section name for a given section view position.
	 * @param position is the position in the list.
	 * @return the name at the view in that position or null if whatever is in that position isn't a section.
	 */
	public synchronized String getSectionName(int position){
		return isSection(position) ? sectionPositions.get(position) : null;
	}

	/**
	 * Gets the items ID.<br />
	 * If the specified position refers to a section then its hash code
	 * is used for the ID.
	 * @param position we want the ID for.
	 * @return the linked list item ID or the section hashcode.
	 */
	@Override
	public long getItemId(int position){
		return isSection(position) ? sectionPositions.get(position).hashCode() : linkedAdapter.getItemId(getLinkedPosition(position));
	}

	protected Integer getLinkedPosition(int position){
		return itemPositions.get(position);
	}

	/**
	 * Gets the view type for a given position.
	 * Sections use the last view type, after those of the base adapter.
	 * @param position is the position in the list.
	 */
	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? viewTypeCount - 1 : linkedAdapter != null ? linkedAdapter.getItemViewType(getLinkedPosition(position)) : -1;
	}

	private View getSectionView(View convertView, String sectionName) {

		if (convertView == null) {
			convertView = createNewSectionView();
		}

		if (convertView != null){
			convertView.setClickable(false);
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);
		}
		setSectionText(sectionName, convertView);
		replaceSectionViewsInMaps(sectionName, convertView);

		return convertView;
	}

	//This method counts the number of entries that belong to the section we want to check
	private int getNumberOfSections(String sectionToCheck){

		int amount = 0;

		if (activities == true){
			for (Activities element : TabActivities.userActivities) {
				if (element.getActivitySection().equals(sectionToCheck)){
					amount ++;
				}
			}
		}
		else {
			//Iterate over the invited people to check the index
			for (Person element : TabActivities.selectedActivity.getInvitedPeopleArray()) {
				if (element.getActivitySection().equals(sectionToCheck)){
					amount ++;
				}
			}
		}
		return amount;
	}

	/**
	 * Sets the text in a section view so that it displays the section caption.
	 * @param section is the section name.
	 * @param sectionView a section item's view.
	 */
	protected void setSectionText(String section, View sectionView){

		//Retrieve the text view and setting its text content.
		TextView temp = (TextView) sectionView.findViewById(R.id.listTextView);
		temp.setText(section);
	}

	protected synchronized void replaceSectionViewsInMaps(String sectionName, View sectionView) {

		//Drop any previous section stored for this view before storing the new one.
		if(currentViewSections.containsKey(sectionView)) {
			currentViewSections.remove(sectionView);
		}
		currentViewSections.put(sectionView, sectionName);
	}

	protected View createNewSectionView() {
		return inflater.inflate(R.layout.section_view, null);
	}

	/**
	 * Gets the view that will be used for an item or section in the list.
	 * @param position is the position in the list.
	 * @param convertView the view that will be re-used if possible.
	 * @param parent is the view parent container.
	 * @return the item view or section view at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return isSection(position) ? getSectionView(convertView, sectionPositions.get(position)) : linkedAdapter.getView(getLinkedPosition(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public boolean hasStableIds() {
		return linkedAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return linkedAdapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		linkedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		linkedAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return linkedAdapter.areAllItemsEnabled();
	}

	/**
	 * Determines if an item or section in the list is enabled.
	 * Sections will always be enabled and anything else is determined by the linked adapter it refers to.
	 * @param position is the position in the list.
	 * @return true if section or linked item is enabled or false if not.
	 */
	@Override
	public boolean isEnabled(int position) {
		return isSection(position) ? true : linkedAdapter.isEnabled(getLinkedPosition(position));
	}

	/**
	 * Updates the transparent section view with the name of the last section
	 * at or above the first visible item.
	 * @param firstVisibleItem is the position of the item at the top of the list in the view port.
	 */
	public void makeSectionInvisibleIfFirstInList(int firstVisibleItem){

		for(Map.Entry<Integer, String> entry : sectionPositions.entrySet()) {
			TextView tV =  (TextView) getTransparentSectionView().findViewById(R.id.listTextView);
			if(entry.getKey() > firstVisibleItem) {
				break;
			}
			else {
				if (!tV.getText().equals(entry.getValue())){
					tV.setText(entry.getValue());
				}
			}
		}
	}

	/**
	 * Retrieves a transparent section view.
	 * @return the section view.
	 */
	public synchronized View getTransparentSectionView() {
		if (transparentSectionView == null) {
			transparentSectionView = createNewSectionView();
		}
		return transparentSectionView;
	}

	/**
	 * A section was clicked.
	 * Apps can override this method to deal with the section being click (e.g. expand or collapse for a group).
	 * @param sectionName is the name of the section that was clicked.
	 */
	protected void sectionClicked(String sectionName) {
		// Do nothing (no groups in flat list).
	}

	/**
	 * Handles a click in the list: sections go to sectionClicked, items are
	 * passed to the linked listener with their position in the linked adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		if (isSection(position)) {
			//Intercept the click event for a section.
			sectionClicked(getSectionName(position));
		}
		else if (linkedListener != null) {
			//Pass through the click event from an ordinary item.
			linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
		}
	}

	/**
	 * Listen to the client setting this adapters onClickListener.
	 * This allows it o be wrapped with the adapters click event handler.
	 * @param listener is the linked listener.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		linkedListener = listener;
	}

	@Override
	public void notifyDataSetChanged(){
		updateSessionCache();
		linkedAdapter.notifyDataSetChanged();
	}

	/**
	 * This is responsible for updating the section cache with the new set of data.
	 * Each new change in data (filter, etc) will use this method.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver(){

		@Override
		public void onChanged(){
			super.onChanged();
			updateSessionCache();
		}

		@Override
		public void onInvalidated(){
			super.onInvalidated();
			updateSessionCache();
		}
	};
}
