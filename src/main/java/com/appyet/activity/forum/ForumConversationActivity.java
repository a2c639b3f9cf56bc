/*
 * Hosts the conversation list fragment in a single frame and routes its events. onCreate hands the
 * fragment this screen's moduleId. A tapped conversation starts ForumPostsActivity with the module
 * id and conversation id as extras. Results from screens the fragment starts arrive at this
 * activity first and are passed down to whichever fragment sits in the frame.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumConversationBoxFragment;

import com.news.console.games.hitech.R;

/**
 * The conversation box (ForumConversationBoxFragment); a tapped conversation opens its messages
 * in ForumPostsActivity.
 */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_frame);
        setTitle(R.string.conversations);
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        showFragment(savedInstanceState, new ForumConversationBoxFragment(), arguments);
    }

    @Override
    public boolean overlaysActionBar() {
        return true;
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumPostsActivity.class);
        // The cast unboxes moduleId so the extra is stored as a primitive long, which means
        // moduleId must not be null here.
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    /**
     * The fragment starts the new-conversation screen from this activity, so its result is handed
     * on to the fragment here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looked up by the frame's id on every result, so the result reaches the fragment shown
        // now; the lookup gives null until a fragment has been added.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
