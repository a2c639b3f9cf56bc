/*
 * A plain row holder for ForumTopicFragment's list, where type tells whether the row is a forum or
 * a topic. The forum fields carry the forum's name, description and logo, and the remaining fields
 * repeat a Topic's fields one for one, so a Topic's values can be copied across field by field.
 */
package app.data.forum;

import java.util.Date;

/**
 * A row of ForumTopicFragment's list: a forum or a topic.
 */
public class ForumItem
{
    public enum ForumItemType
    {
        Topic, Forum
    }

    public ForumItemType type;
    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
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
