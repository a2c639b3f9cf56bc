/*
 * A plain holder for one forum's fields; a forum's children are found by matching their parentId
 * against the flat list, not through nested objects.
 */
package app.data.forum;

/**
 * A forum of a forum module. The module's forums form a flat list; parentId names the parent
 * forum ("-1" for a top-level forum).
 */
public class Forum
{
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean hasSubForums;
    public boolean isUnread;
    public boolean isSubscribed;
}
