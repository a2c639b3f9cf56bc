/*
 * A plain holder that one forum screen fills and the screen it opens reads.
 */
package app.data.forum;

import app.forum.model.ForumConversation;

/**
 * What the forum screens hand on to the screen they open: the tapped topic or forum and the
 * opened conversation.
 */
public class ForumState
{
    public ForumItem selectedItem;
    public ForumConversation currentConversation;
}
