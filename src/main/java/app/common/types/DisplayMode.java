/*
 * Values naming the kind of listing a forum topic list is opened in.
 */
package app.common.types;

/**
 * What a forum topic list shows (ForumTopicFragment's ARG_DISPLAY_MODE).
 */
public enum DisplayMode
{
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
