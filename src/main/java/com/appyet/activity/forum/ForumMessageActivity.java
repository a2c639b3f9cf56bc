/*
 * Inbox list built on ForumListActivity: fetch asks the forum service for one page of this
 * module's inbox messages, and bind shows each message as its subject, its sender with the time,
 * and its content.
 */
package com.appyet.activity.forum;

import android.graphics.Typeface;
import android.widget.TextView;

import app.forum.model.ForumMessage;
import app.service.ForumService;

import java.util.List;

/**
 * The signed-in user's inbox: subject (bold while unread), sender and time, and the text.
 */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {

    @Override
    public ForumService.ApiResult<List<ForumMessage>> fetch(int page) {
        return appContext.forumManager.getInboxMessages(moduleId, page, pageSize);
    }

    @Override
    public void bind(ForumMessage message, TextView title, TextView subtitle, TextView text) {
        title.setText(message.subject);
        // Set on every bind because rows are reused, and a row would otherwise keep the bold of an
        // earlier unread message.
        title.setTypeface(null, message.isUnread ? Typeface.BOLD : Typeface.NORMAL);
        subtitle.setText(message.sender + "  " + formatWhen(message.date));
        text.setText(message.content);
    }
}
