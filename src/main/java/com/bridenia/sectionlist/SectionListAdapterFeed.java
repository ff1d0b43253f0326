package com.bridenia.sectionlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the rows of a linked adapter under section headers, as SectionListAdapter does, taking
 * each row's section from a list of feed items or, when that is null, from a list of persons.
 */
public class SectionListAdapterFeed extends BaseAdapter implements ListAdapter, SectionAdapter {

	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
	private final BaseAdapter linkedAdapter;
	private final ArrayList<Feed> feeds;
	private final ArrayList<Person> persons;
	private final LayoutInflater inflater;
	private int viewTypeCount;
	private View transparentSectionView;

	/**
	 * @param inflater is used to create new section views.
	 * @param linkedAdapter is the adapter of the rows.
	 * @param feeds the items behind the rows, or null.
	 * @param persons the persons behind the rows, when feeds is null.
	 */
	public SectionListAdapterFeed(LayoutInflater inflater, BaseAdapter linkedAdapter, ArrayList<Feed> feeds, ArrayList<Person> persons) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		this.feeds = feeds;
		this.persons = persons;
		//A change in the rows moves the sections: the list hears of it once they are moved.
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetChanged();
			}
		});
		updateSessionCache();
	}

	private String getSection(int i) {
		if (feeds != null) {
			return i < feeds.size() ? feeds.get(i).getActivitySection() : null;
		}
		return persons != null && i < persons.size() ? persons.get(i).getActivitySection() : null;
	}

	/** A new section starts at each row whose section differs from the row before. */
	private synchronized void updateSessionCache() {
		sectionPositions.clear();
		itemPositions.clear();
		viewTypeCount = linkedAdapter.getViewTypeCount() + 1;
		String currentSection = null;
		int position = 0;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			String section = getSection(i);
			if (section != null && !section.equals(currentSection)) {
				sectionPositions.put(position, section);
				currentSection = section;
				position++;
			}
			itemPositions.put(position, i);
			position++;
		}
	}

	private boolean isSection(int position) {
		return sectionPositions.containsKey(position);
	}

	@Override
	public synchronized int getCount() {
		return sectionPositions.size() + itemPositions.size();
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
			convertView = createNewSectionView();
		}
		convertView.setClickable(false);
		convertView.setFocusable(false);
		((TextView) convertView.findViewById(R.id.listTextView)).setText(sectionPositions.get(position));
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return linkedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return isSection(position) || linkedAdapter.isEnabled(itemPositions.get(position));
	}

	@Override
	public void notifyDataSetChanged() {
		updateSessionCache();
		super.notifyDataSetChanged();
	}

	private View createNewSectionView() {
		return inflater.inflate(R.layout.section_view, null);
	}

	/** Names in the pinned header the last section at or above the first visible row. */
	public void makeSectionInvisibleIfFirstInList(int firstVisibleItem) {
		TextView header = (TextView) getTransparentSectionView().findViewById(R.id.listTextView);
		for (Map.Entry<Integer, String> entry : sectionPositions.entrySet()) {
			if (entry.getKey() > firstVisibleItem) {
				break;
			}
			header.setText(entry.getValue());
		}
	}

	public synchronized View getTransparentSectionView() {
		if (transparentSectionView == null) {
			transparentSectionView = createNewSectionView();
		}
		return transparentSectionView;
	}
}
