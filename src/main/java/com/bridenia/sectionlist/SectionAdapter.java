package com.bridenia.sectionlist;

import android.view.View;

/**
 * What a SectionListView asks of a sectioned adapter (SectionListAdapter and its siblings): the
 * section header it pins over the top of the list, and to name in it the section of the first
 * visible row.
 */
public interface SectionAdapter {

	View getTransparentSectionView();

	void makeSectionInvisibleIfFirstInList(int firstVisibleItem);
}
