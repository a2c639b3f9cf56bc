/*
 * Lists the posts of either a topic or a conversation. onCreate reads both ids before the base
 * onCreate runs. fetch uses the conversation when its id is present and the topic otherwise. bind
 * shows the author, the time and the HTML content rendered as styled text. The title is taken from
 * forumState only when its stored item matches the opened id.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import app.data.forum.ForumItem;
import app.data.forum.ForumPost;
import app.forum.model.ForumConversation;
import app.service.ForumService;

import java.util.List;

/**
 * The posts of a topic ("ARG_TOPIC_ID", opened by MainActivity.onForumSelected) or the messages
 * of a conversation ("ARG_CONVERSATION_ID", opened by ForumConversationActivity): author, time
 * and text, a page at a time. The title comes from the tapped row in forumState.
 */
public class ForumPostsActivity extends ForumListActivity<ForumPost> {

    public String topicId;
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the base onCreate already starts page 0 through
        // fetch, which needs these ids.
        topicId = getIntent().getStringExtra("ARG_TOPIC_ID");
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        super.onCreate(savedInstanceState);
        ForumItem topic = appContext.forumState.selectedItem;
        ForumConversation conversation = appContext.forumState.currentConversation;
        // Each id must match the item in forumState; on a mismatch, for example a stale selection,
        // the default title is kept.
        if (topicId != null && topic != null && topicId.equals(topic.topicId)) {
            setTitle(topic.title);
        } else if (conversationId != null && conversation != null && conversationId.equals(conversation.id)) {
            setTitle(conversation.title);
        }
    }

    @Override
    public ForumService.ApiResult<List<ForumPost>> fetch(int page) {
        // conversationId takes precedence when both extras are present.
        if (conversationId != null) {
            return appContext.forumManager.getConversationMessages(moduleId, conversationId, page, pageSize);
        }
        return appContext.forumManager.getTopicPosts(moduleId, topicId, page, pageSize);
    }

    @Override
    public void bind(ForumPost post, TextView title, TextView subtitle, TextView text) {
        title.setText(post.authorName);
        subtitle.setText(formatWhen(post.postTime));
        // Html.fromHtml turns the markup into styled text; null content is shown as empty.
        text.setText(post.content == null ? "" : Html.fromHtml(post.content));
    }
}
