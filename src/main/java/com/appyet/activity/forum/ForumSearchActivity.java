/*
 * Search results screen: the query from the intent becomes the title and is passed to a
 * ForumTopicFragment in the frame, together with the module id and the Search display mode. Tapped
 * results open through the inherited onForumSelected.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.common.types.DisplayMode;
import app.forum.account.ForumTopicFragment;

import com.news.console.games.hitech.R;

/**
 * The topics that match "ARG_SEARCH_QUERY" (ForumTopicFragment, Search).
 */
public class ForumSearchActivity extends ForumTopicListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_frame);
        // A missing extra gives a null query, which is passed on unchanged.
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        arguments.putString("ARG_SEARCH_QUERY", query);
        arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
        showFragment(savedInstanceState, new ForumTopicFragment(), arguments);
    }

    @Override
    public boolean overlaysActionBar() {
        return true;
    }
}
