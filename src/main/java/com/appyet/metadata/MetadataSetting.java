/*
 * Holds the settings object of the metadata file as public fields, and absent keys leave false,
 * zero or null. Metadata.applyOverrides creates an empty one when the file has none and may
 * rewrite FeedsBase and ForumUrl.
 */
package com.appyet.metadata;

/** Settings of metadata.json and the defaults of the preferences. */
public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public boolean IsAutoPlayGif;
    public boolean IsDarkTheme;
    public boolean IsHideRead;
    public boolean IsConfirmMarkAllRead;
    public boolean IsMarkUnreadOnStar;
    public int SortOrder;
    public int SearchMode;
    public int ThumbnailStyle;
    public String ListStyle;
    public String DefaultLayout;
    /** Base of the feed links and forum endpoint written in this file, replaced by the system properties feeds.base / forum.url. */
    public String FeedsBase;
    public String ForumUrl;
}
