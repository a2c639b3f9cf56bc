/*
 * Read-only settings screen: it shows the forum module's server address and either the signed-in
 * user's name or a not-signed-in label. Both are taken from forumModule once, when the screen is
 * created.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import com.news.console.games.hitech.R;

/**
 * The forum module's settings: its server and the signed-in user.
 */
public class ForumSettingsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_settings);
        setTitle(R.string.forum_settings);
        ((TextView) findViewById(R.id.forum_settings_server)).setText(forumModule.url);
        ((TextView) findViewById(R.id.forum_settings_user)).setText(forumModule.isSignedIn() ? forumModule.user.userName : getString(R.string.forum_not_signed_in));
    }
}
