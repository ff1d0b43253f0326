package com.bridenia.mitmi;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent address searches for a plan's place, under the authority
 * com.bridenia.suggestion.where.authority.
 */
public class WhereSuggestionProvider extends SearchRecentSuggestionsProvider {

	public WhereSuggestionProvider() {
		setupSuggestions("com.bridenia.suggestion.where.authority", DATABASE_MODE_QUERIES);
	}
}
