package com.bridenia.sectionlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridenia.mitmi.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the rows of a linked adapter under section headers (R.layout.section_view), as
 * SectionListAdapter does: a header goes before each row whose section differs from the one
 * above. A subclass names each row's section; a change in the linked adapter's rows moves the
 * sections before the list hears of it.
 */
public abstract class LinkedSectionAdapter extends BaseAdapter implements ListAdapter {

	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
	private final BaseAdapter linkedAdapter;
	private final LayoutInflater inflater;
	private int viewTypeCount;
	private View transparentSectionView;

	protected LinkedSectionAdapter(LayoutInflater inflater, BaseAdapter linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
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
	}

	/** The section of the linked adapter's row, or null to keep the one above. */
	protected abstract String sectionOf(int row);

	/** Rebuilds the positions of the sections and rows; subclasses call it once they are set up. */
	protected synchronized void updateSessionCache() {
		sectionPositions.clear();
		itemPositions.clear();
		viewTypeCount = linkedAdapter.getViewTypeCount() + 1;
		String currentSection = null;
		int position = 0;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			String section = sectionOf(i);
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
			convertView = inflater.inflate(R.layout.section_view, null);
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

	/** Names the pinned section header after the last section at or above the first visible row. */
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

	/** The header that a SectionListView pins over the top of the list. */
	public synchronized View getTransparentSectionView() {
		if (transparentSectionView == null) {
			transparentSectionView = inflater.inflate(R.layout.section_view, null);
		}
		return transparentSectionView;
	}
}
