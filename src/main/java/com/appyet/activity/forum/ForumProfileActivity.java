/*
 * Profile screen with the member's started topics below it. onCreate switches to the profile
 * layout and shows the name at once. It places a ForumTopicFragment that lists this member's
 * topics and, in parallel, asks the service for the profile. When the profile returns, the info
 * text is built from the post count, the sign-up date and the online flag. A tapped topic opens
 * through the inherited onForumSelected.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import app.common.types.DisplayMode;
import app.data.forum.ForumModule.ForumUser;
import app.forum.account.ForumTopicFragment;
import app.service.ForumService;
import app.util.DateFormatter;

import com.news.console.games.hitech.R;

import java.util.TimeZone;

/**
 * A member's profile ("ARG_USER_NAME", "ARG_USER_ID"): name, post count, sign-up date and whether
 * the member is online, above the topics the member started (ForumTopicFragment, StartedBy).
 */
public class ForumProfileActivity extends ForumTopicListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment frame and the info views are looked up in this layout, so it must be set
        // before them.
        setContentView(R.layout.forum_activity_profile);
        final String userName = getIntent().getStringExtra("ARG_USER_NAME");
        final String userId = getIntent().getStringExtra("ARG_USER_ID");
        // The name from the extra appears right away, before the profile request returns.
        setTitle(userName);
        ((TextView) findViewById(R.id.forum_profile_name)).setText(userName);
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        arguments.putString("ARG_USER_NAME", userName);
        arguments.putString("ARG_USER_ID", userId);
        arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
        showFragment(savedInstanceState, new ForumTopicFragment(), arguments);
        run(() -> appContext.forumManager.getUserProfile(moduleId, userName, userId), (ForumService.ApiResult<ForumUser> result) -> {
            // On failure the info view keeps the text from its layout; the topic list loads on its
            // own either way.
            if (result == null || !result.success) {
                showError(result);
                return;
            }
            ForumUser user = result.data;
            // Lines are joined with "\n": a member with 12 posts, a sign-up date and online status
            // gets three lines, while one with neither of the last two gets only the post count.
            String info = getString(R.string.forum_post_count, user.postCount);
            if (user.registerTime != null) {
                info += "\n" + getString(R.string.forum_registered, DateFormatter.formatDate(this, user.registerTime, TimeZone.getDefault()));
            }
            if (user.isOnline) {
                info += "\n" + getString(R.string.forum_online);
            }
            ((TextView) findViewById(R.id.forum_profile_info)).setText(info);
        });
    }
}
