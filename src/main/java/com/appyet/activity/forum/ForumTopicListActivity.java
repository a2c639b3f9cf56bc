/*
 * Base for screens that host a topic list fragment: it receives the fragment's selection and opens
 * the topic's posts with the module id and topic id.
 */
package com.appyet.activity.forum;

import android.content.Intent;

import app.forum.account.ForumTopicFragment;

/**
 * A forum screen that hosts a ForumTopicFragment; a tapped topic opens its posts in
 * ForumPostsActivity, as MainActivity.onForumSelected does.
 */
public abstract class ForumTopicListActivity extends ForumActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        Intent intent = new Intent(this, ForumPostsActivity.class);
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_TOPIC_ID", topicId);
        startActivity(intent);
    }
}
