/*
 * Is the root object that Gson fills. The lists start empty, so a file that lacks one of them
 * still yields an empty list. applyOverrides rewrites the loaded links and module data in place.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/** The app's own settings, read with Gson from assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();

    /** Points the feed links and forum endpoints at other servers: feedsBase replaces FeedsBase, forumUrl replaces ForumUrl. */
    public void applyOverrides(String feedsBase, String forumUrl) {
        if (MetadataSetting == null) {
            MetadataSetting = new MetadataSetting();
        }
        // Each override applies only when both the new value and the file's own base are set;
        // otherwise that part is left unchanged.
        if (feedsBase != null && MetadataSetting.FeedsBase != null) {
            for (MetadataModuleFeed feed : MetadataModuleFeeds) {
                if (feed.Link != null) {
                    // String.replace swaps every occurrence of the old base, not only a leading
                    // one.
                    feed.Link = feed.Link.replace(MetadataSetting.FeedsBase, feedsBase);
                }
            }
            // The base is replaced only after the loop, because the loop still needs the old value
            // to find it in each link.
            MetadataSetting.FeedsBase = feedsBase;
        }
        if (forumUrl != null && MetadataSetting.ForumUrl != null) {
            for (MetadataModule module : MetadataModules) {
                if (module.JsonData != null) {
                    module.JsonData = module.JsonData.replace(MetadataSetting.ForumUrl, forumUrl);
                }
            }
            MetadataSetting.ForumUrl = forumUrl;
        }
    }
}
