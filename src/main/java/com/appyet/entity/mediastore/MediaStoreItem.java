/*
 * Carries one row of the local media lists as public mutable fields with no logic of its own;
 * duration is a boxed Integer and so can be null, while count defaults to zero.
 */
package com.appyet.entity.mediastore;

/**
 * A row of the local media lists: a group header (viewType 0) or a media folder or file.
 */
public class MediaStoreItem {
    public int viewType;
    public String name;
    /** Number of files in a folder. */
    public int count;
    public String filePath;
    public String thumbnailUri;
    /** Duration in seconds. */
    public Integer duration;
    /** e.g. "Local.Video", "Local.Audio", "Local.Image". */
    public String mediaType;
}
