package com.bridenia.sectionlist;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;

import java.util.ArrayList;

/**
 * Shows the rows of a linked adapter under section headers, as SectionListAdapter does, taking
 * each row's section from a list of feed items or, when that is null, from a list of persons.
 */
public class SectionListAdapterFeed extends LinkedSectionAdapter implements SectionAdapter {

	private final ArrayList<Feed> feeds;
	private final ArrayList<Person> persons;

	/**
	 * @param inflater is used to create new section views.
	 * @param linkedAdapter is the adapter of the rows.
	 * @param feeds the items behind the rows, or null.
	 * @param persons the persons behind the rows, when feeds is null.
	 */
	public SectionListAdapterFeed(LayoutInflater inflater, BaseAdapter linkedAdapter, ArrayList<Feed> feeds, ArrayList<Person> persons) {
		super(inflater, linkedAdapter);
		this.feeds = feeds;
		this.persons = persons;
		updateSessionCache();
	}

	@Override
	protected String sectionOf(int i) {
		if (feeds != null) {
			return i < feeds.size() ? feeds.get(i).getActivitySection() : null;
		}
		return persons != null && i < persons.size() ? persons.get(i).getActivitySection() : null;
	}
}
