/*
 * A plain holder for one listed topic: its ids, title and author names, flags for its state and
 * for what the user may do with it, its counts and its times.
 */
package app.data.forum;

import java.util.Date;

/**
 * A topic as the forum server lists it.
 */
public class Topic
{
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public String shortContent;
    public String iconUrl;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isUnread;
    public boolean isSubscribed;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean isApproved;
    public boolean canReply;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
}
