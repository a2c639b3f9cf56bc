/*
 * Gives the search box a recent-queries suggestion provider under a fixed authority.
 * DATABASE_MODE_QUERIES stores only the query text, with no second line per suggestion.
 */
package com.appyet.context;

import android.content.SearchRecentSuggestionsProvider;

/** Recent searches of the article lists, offered as suggestions. */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.news.console.games.hitech.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
