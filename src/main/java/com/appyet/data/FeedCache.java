/*
 * Shares feed data across the lists and resolves FeedQuery modules. getQuery finds a module's
 * metadata SQL by matching the module's Guid to a metadata module, then that metadata module's Id
 * to a query's ModuleId. getQueryFeedItems runs that SQL through DatabaseHelper as one page of
 * items.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Feeds and metadata feeds the lists share, and the items of FeedQuery modules. */
public class FeedCache {
    private final ApplicationContext context;

    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** The where clause of a FeedQuery module: the metadata query of the module with its Guid, or null. */
    public String getQuery(Module module) {
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                // Returns the first query whose ModuleId belongs to a metadata module with the
                // same Guid. metadataModule.Guid must not be null, and a module with no match gets
                // null.
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return sql.Query;
                }
            }
        }
        return null;
    }

    /** Runs the module's FeedQuery SQL from the metadata, one page of it. */
    public List<FeedItem> getQueryFeedItems(Module module, long limit, long offset) {
        String query = getQuery(module);
        // Without a query the list is empty rather than an error.
        if (query == null) {
            return new ArrayList<>();
        }
        return context.database.getQueryFeedItems(query, limit, offset);
    }
}
