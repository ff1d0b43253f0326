package com.bridenia.sectionlist;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.bridenia.mitmi.auxClases.Channels;

import java.util.ArrayList;

/**
 * Shows a list of channels with a section header each time the channels' section name changes.
 * The channel rows come from the linked adapter, whose positions are the indexes of the same
 * list; the list is kept by reference, so changes to it show once the linked adapter is notified.
 */
public class SectionListAdapterChannels extends LinkedSectionAdapter {

	private final ArrayList<Channels> arrayChannels;

	public SectionListAdapterChannels(LayoutInflater inflater, BaseAdapter linkedAdapter, ArrayList<Channels> arrayChannels) {
		super(inflater, linkedAdapter);
		this.arrayChannels = arrayChannels;
		updateSessionCache();
	}

	@Override
	protected String sectionOf(int i) {
		return arrayChannels != null && i < arrayChannels.size() ? arrayChannels.get(i).getChannelSectionName() : null;
	}
}
