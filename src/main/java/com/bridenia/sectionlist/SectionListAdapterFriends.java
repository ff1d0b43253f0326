package com.bridenia.sectionlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.friends.TabFriends;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The friends list of TabFriends in sections: the rows of its FriendsAdapter (the suggestions
 * first, then the friends) under the title of each person's list position (friend requests,
 * suggestions, nearby friends, my friends). While the adapter filters, every row is a friend.
 */
public class SectionListAdapterFriends extends BaseAdapter implements ListAdapter, SectionAdapter {

	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
	private final TabFriends.FriendsAdapter linkedAdapter;
	private final ArrayList<Person> friends;
	private final ArrayList<Person> suggestions;
	private final Context mContext;
	private View transparentSectionView;
	private int viewTypeCount;
	protected final LayoutInflater inflater;

	public SectionListAdapterFriends(LayoutInflater inflater, TabFriends.FriendsAdapter linkedAdapter, ArrayList<Person> friends,
			ArrayList<Person> suggestions, Context context) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		this.friends = friends;
		this.suggestions = suggestions;
		mContext = context;
		linkedAdapter.registerDataSetObserver(dataSetObserver);
		updateSessionCache();
	}

	private String sectionOf(int listPosition) {
		switch (listPosition) {
		case Person.FRIENDS_REQUEST:
			return mContext.getString(R.string.sectionFriendRequests);
		case Person.SUGGESTIONS_FRIENDS:
			return mContext.getString(R.string.sectionSuggestions);
		case Person.NEARBY_FRIENDS:
			return mContext.getString(R.string.sectionNearbyFriends);
		default:
			return mContext.getString(R.string.sectionAllMyFriends);
		}
	}

	/** Rebuilds the item and section positions from the linked adapter's rows. */
	private synchronized void updateSessionCache() {
		sectionPositions.clear();
		itemPositions.clear();
		viewTypeCount = linkedAdapter.getViewTypeCount() + 1;
		int count = linkedAdapter.getCount();
		boolean filtering = linkedAdapter.getFilterNumberOfChars() > 0;
		int nSuggestions = filtering ? 0 : Math.max(0, count - (friends == null ? 0 : friends.size()));
		String currentSection = null;
		int position = 0;
		for (int i = 0; i < count; i++) {
			String section;
			if (filtering) {
				section = sectionOf(Person.ALL_MY_FRIENDS);
			} else if (i < nSuggestions) {
				section = sectionOf(suggestions != null && i < suggestions.size() ? suggestions.get(i).getListPosition()
						: Person.SUGGESTIONS_FRIENDS);
			} else {
				section = sectionOf(friends.get(i - nSuggestions).getListPosition());
			}
			if (!section.equals(currentSection)) {
				sectionPositions.put(position, section);
				currentSection = section;
				position++;
			}
			itemPositions.put(position, i);
			position++;
		}
	}

	@Override
	public synchronized int getCount() {
		return sectionPositions.size() + itemPositions.size();
	}

	public synchronized boolean isSection(int position) {
		return sectionPositions.containsKey(position);
	}

	@Override
	public synchronized Object getItem(int position) {
		return isSection(position) ? sectionPositions.get(position) : linkedAdapter.getItem(itemPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return isSection(position) ? sectionPositions.get(position).hashCode() : linkedAdapter.getItemId(itemPositions.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? viewTypeCount - 1 : linkedAdapter.getItemViewType(itemPositions.get(position));
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSection(position)) {
			return linkedAdapter.getView(itemPositions.get(position), convertView, parent);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.section_view, null);
		}
		convertView.setClickable(false);
		convertView.setFocusable(false);
		((TextView) convertView.findViewById(R.id.listTextView)).setText(sectionPositions.get(position));
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return isSection(position) || linkedAdapter.isEnabled(itemPositions.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return linkedAdapter.areAllItemsEnabled();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		linkedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		linkedAdapter.unregisterDataSetObserver(observer);
	}

	/** Names the pinned section header after the last section at or above the first visible row. */
	@Override
	public void makeSectionInvisibleIfFirstInList(int firstVisibleItem) {
		TextView title = (TextView) getTransparentSectionView().findViewById(R.id.listTextView);
		for (Map.Entry<Integer, String> entry : sectionPositions.entrySet()) {
			if (entry.getKey() > firstVisibleItem) {
				break;
			}
			if (!title.getText().equals(entry.getValue())) {
				title.setText(entry.getValue());
			}
		}
	}

	@Override
	public synchronized View getTransparentSectionView() {
		if (transparentSectionView == null) {
			transparentSectionView = inflater.inflate(R.layout.section_view, null);
		}
		return transparentSectionView;
	}

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateSessionCache();
		}

		@Override
		public void onInvalidated() {
			updateSessionCache();
		}
	};
}
