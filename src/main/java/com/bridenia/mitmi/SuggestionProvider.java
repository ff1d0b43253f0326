/*
 * Keeps recent search queries for the search framework; DATABASE_MODE_QUERIES stores each typed
 * query as a single line.
 */
package com.bridenia.mitmi;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent searches, under the authority com.bridenia.suggestion.authority.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

	public SuggestionProvider() {
		setupSuggestions("com.bridenia.suggestion.authority", DATABASE_MODE_QUERIES);
	}
}
