package com.bridenia.sectionlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Channels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a list of channels with a section header (R.layout.section_view) each time the
 * channels' section name changes. The channel rows come from the linked adapter, whose
 * positions are the indexes of the same list; the list is kept by reference, so changes to it
 * show once the linked adapter is notified.
 */
public class SectionListAdapterChannels extends BaseAdapter {

	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
	private final BaseAdapter linkedAdapter;
	private final ArrayList<Channels> arrayChannels;
	private final LayoutInflater inflater;
	private int viewTypeCount;

	public SectionListAdapterChannels(LayoutInflater inflater, BaseAdapter linkedAdapter, ArrayList<Channels> arrayChannels) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		this.arrayChannels = arrayChannels;
		linkedAdapter.registerDataSetObserver(dataSetObserver);
		updateSessionCache();
	}

	/** Rebuilds the positions of sections and channels from the list. */
	private synchronized void updateSessionCache() {
		sectionPositions.clear();
		itemPositions.clear();
		viewTypeCount = linkedAdapter.getViewTypeCount() + 1;

		String currentSection = null;
		int position = 0;
		int count = Math.min(linkedAdapter.getCount(), arrayChannels == null ? 0 : arrayChannels.size());
		for (int i = 0; i < count; i++) {
			String section = arrayChannels.get(i).getChannelSectionName();
			if (i == 0 || (currentSection == null ? section != null : !currentSection.equals(section))) {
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
		return isSection(position) ? position : linkedAdapter.getItemId(itemPositions.get(position));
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
			convertView = inflater.inflate(R.layout.section_view, parent, false);
		}
		convertView.setClickable(false);
		convertView.setFocusable(false);
		convertView.setFocusableInTouchMode(false);
		((TextView) convertView.findViewById(R.id.listTextView)).setText(sectionPositions.get(position));
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		linkedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		linkedAdapter.unregisterDataSetObserver(observer);
	}

	/** Keeps the positions in step with the linked adapter's data. */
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
