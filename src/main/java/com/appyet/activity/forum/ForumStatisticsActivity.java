/*
 * Hosts the forum statistics fragment in a single frame, with its title from resources, and passes
 * only this screen's module id as its argument.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.StatisticsFragment;

import com.news.console.games.hitech.R;

/**
 * The forum's statistics (StatisticsFragment).
 */
public class ForumStatisticsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_frame);
        setTitle(R.string.statistics);
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        showFragment(savedInstanceState, new StatisticsFragment(), arguments);
    }
}
