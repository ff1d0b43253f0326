/*
 * Handles a search intent. The query is URL-encoded as UTF-8 into the static
 * ActivityWhereNew.SEARCH, the raw query is saved as a recent suggestion, and the activity
 * finishes.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import java.net.URLEncoder;

public class SearchAddress extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			try {

				String query = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "UTF-8");
				ActivityWhereNew.SEARCH = query;

				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.bridenia.suggestion.where.authority", 1);
				suggestions.saveRecentQuery(intent.getStringExtra(SearchManager.QUERY), null);
			}
			catch (Exception e) {

				// If encoding fails, SEARCH keeps its earlier value. Either failure is only
				// logged.
				e.printStackTrace();
			}

			finish();
		}
	}
}
