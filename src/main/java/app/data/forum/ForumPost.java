/*
 * A plain holder for one post's author, content and time.
 */
package app.data.forum;

import java.util.Date;

/**
 * A post of a topic, or a message of a conversation.
 */
public class ForumPost
{
    public String authorName;
    public String content;
    public Date postTime;
}
