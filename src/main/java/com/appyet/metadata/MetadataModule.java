/*
 * Holds one module entry of the metadata file; a missing Id reads as zero.
 */
package com.appyet.metadata;

/** A module of metadata.json: Type is Feed, FeedGroup, FeedQuery, Media, Download, All or Forum. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
