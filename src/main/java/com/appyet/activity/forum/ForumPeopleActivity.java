/*
 * List of online users: fetch ignores the page index and asks for every online user of the module,
 * and bind shows each user's name and post count.
 */
package com.appyet.activity.forum;

import android.widget.TextView;

import app.data.forum.ForumModule.ForumUser;
import app.service.ForumService;

import com.news.console.games.hitech.R;

import java.util.List;

/**
 * The users online on the forum now, with their post counts.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumUser> {

    /**
     * This overrides the base class's 20, because field initializers run before this body. Any
     * count, for example 35 users, is below it, so hasMore turns false after the first page.
     */
    public ForumPeopleActivity() {
        // The server gives every online user in one list, so no second page is asked for.
        pageSize = Integer.MAX_VALUE;
    }

    @Override
    public ForumService.ApiResult<List<ForumUser>> fetch(int page) {
        return appContext.forumManager.getOnlineUsers(moduleId);
    }

    @Override
    public void bind(ForumUser user, TextView title, TextView subtitle, TextView text) {
        title.setText(user.userName);
        subtitle.setText(getString(R.string.forum_post_count, user.postCount));
        // Users have no third line, so it is set empty on every bind.
        text.setText("");
    }
}
