package com.bridenia.mitmi.places;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import java.net.URLEncoder;

/**
 * Takes the query of the search dialog that the places tab opens (onSearchRequested) into
 * TabPlaces.SEARCH, which the tab searches on resuming, and keeps it among the recent searches.
 */
public class SearchPlace extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			try {

				TabPlaces.SEARCH = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "UTF-8");

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.bridenia.suggestion.authority", 1);
				suggestions.saveRecentQuery(intent.getStringExtra(SearchManager.QUERY), null);
			}
			catch (Exception e) {

				e.printStackTrace();
			}
		}

		finish();
	}
}
