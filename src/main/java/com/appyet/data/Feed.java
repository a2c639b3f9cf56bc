/*
 * Holds one Feed table row in memory and, in feedItems, the items a parser read for it.
 * DatabaseHelper fills and writes the fields, storing FeedType by enum name and LastUpdate as
 * milliseconds; feedItems is never stored.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A feed row of a module; feedItems holds the items a parser read. */
public class Feed {
    /**
     * Stored by name, so renaming a constant makes queryFeeds throw on rows saved under the old
     * name.
     */
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private String FavIcon;
    private FeedTypeEnum FeedType;
    private String ETag;
    private Date LastUpdate;
    private boolean IsModuleImageDefault;
    private boolean IsShowPublisher;
    /**
     * Defaults to true, like the IsShowPubDate column, so a Feed built in code shows dates unless
     * told otherwise.
     */
    private boolean IsShowPubDate = true;
    /**
     * Starts as an empty list, so callers can add items without a null check unless setFeedItems
     * is given null.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    public Feed() {
    }

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public String getFavIcon() { return FavIcon; }
    public void setFavIcon(String favIcon) { FavIcon = favIcon; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public String getETag() { return ETag; }
    public void setETag(String eTag) { ETag = eTag; }
    public Date getLastUpdate() { return LastUpdate; }
    public void setLastUpdate(Date lastUpdate) { LastUpdate = lastUpdate; }
    public boolean getIsModuleImageDefault() { return IsModuleImageDefault; }
    public void setIsModuleImageDefault(boolean value) { IsModuleImageDefault = value; }
    public boolean getIsShowPublisher() { return IsShowPublisher; }
    public void setIsShowPublisher(boolean value) { IsShowPublisher = value; }
    public boolean getIsShowPubDate() { return IsShowPubDate; }
    public void setIsShowPubDate(boolean value) { IsShowPubDate = value; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
