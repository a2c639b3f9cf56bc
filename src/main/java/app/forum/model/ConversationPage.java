/*
 * Collects the conversations of one requested page; the list starts empty.
 */
package app.forum.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the conversation box.
 */
public class ConversationPage
{
    public List<ForumConversation> conversations = new ArrayList<ForumConversation>();
}
