/*
 * Pairs a module id with query text from the metadata file.
 */
package com.appyet.metadata;

/** The SQL where clause over FeedItem that a FeedQuery module lists. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
