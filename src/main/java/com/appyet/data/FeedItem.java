/*
 * Holds one FeedItem row in memory, together with its Feed, a Flag, and playback and download
 * state that are never stored. Two items are equal only when both have the same non-null
 * FeedItemId, so items not yet inserted equal only themselves. compare and applyChange cover the
 * same set of stored fields. A list can check an item reloaded through getLatestFeedItems against
 * the instance it shows and copy in only the visible changes.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed (table FeedItem); equal by FeedItemId. */
public class FeedItem {
    /**
     * Held only in memory; itemValues does not store it.
     */
    public enum FlagEnum {None, New, Updated}

    /**
     * Stored as the ordinal, so None is 0 and DownloadFailed is 3. New constants must go at the
     * end to keep stored rows meaning the same.
     */
    public enum ArticleStatusEnum {None, DownloadPending, DownloadCompleted, DownloadFailed}

    private Long FeedItemId;
    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String Description;
    private String Snippet;
    private String Author;
    private Date PubDate;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    private String EnclosureLink;
    private String EnclosureType;
    private Long EnclosureLength;
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    private String Thumbnail;
    private String Thumbnail1;
    private String Thumbnail2;
    private String ThumbnailMD5;
    /**
     * Defaults to None, ordinal 0, matching the column default.
     */
    private ArticleStatusEnum ArticleStatus = ArticleStatusEnum.None;
    private FlagEnum Flag = FlagEnum.None;
    private Feed feed;

    /**
     * Playback state kept only in memory; DatabaseHelper neither reads nor writes it.
     */
    public boolean isPlaying;
    public int playState;
    /** -2 not known yet, -1 no download, else ExoPlayer's Download.state. */
    public int DownloadState = -2;
    /**
     * Held only in memory, like DownloadState.
     */
    public float PercentDownloaded;

    public FeedItem() {
    }

    /** Whether the stored state that the list shows is the same in both items. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        return other != null
                && IsRead == other.IsRead
                && IsStar == other.IsStar
                && IsDeleted == other.IsDeleted
                && ArticleStatus == other.ArticleStatus
                && Objects.equals(Title, other.Title)
                && Objects.equals(Snippet, other.Snippet)
                && Objects.equals(Thumbnail, other.Thumbnail)
                && Objects.equals(EnclosureDuration, other.EnclosureDuration)
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition);
    }

    /** Takes the stored state that compare looks at from the newer item. */
    public void applyChange(FeedItem newer) {
        // newer must not be null. Copies exactly the fields compare checks, so compare(newer) is
        // true afterwards, while FeedItemId, the Feed and the in-memory state stay.
        IsRead = newer.IsRead;
        IsStar = newer.IsStar;
        IsDeleted = newer.IsDeleted;
        ArticleStatus = newer.ArticleStatus;
        Title = newer.Title;
        Snippet = newer.Snippet;
        Thumbnail = newer.Thumbnail;
        EnclosureDuration = newer.EnclosureDuration;
        EnclosureCurrentPosition = newer.EnclosureCurrentPosition;
    }

    /** The enclosure link that the download tracker keys its downloads by. */
    public String getMediaUrl() {
        // Null when the item has no enclosure.
        return EnclosureLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedItem)) return false;
        // A null id never equals another item, even one whose id is also null; only the same
        // instance matches then.
        return FeedItemId != null && FeedItemId.equals(((FeedItem) o).FeedItemId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: all items with a null id hash to 0, yet are unequal to one another.
        return FeedItemId == null ? 0 : FeedItemId.hashCode();
    }

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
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
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public String getSnippet() { return Snippet; }
    public void setSnippet(String snippet) { Snippet = snippet; }
    public String getAuthor() { return Author; }
    public void setAuthor(String author) { Author = author; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }
    public Long getEnclosureLength() { return EnclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { EnclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { EnclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public String getThumbnail() { return Thumbnail; }
    public void setThumbnail(String thumbnail) { Thumbnail = thumbnail; }
    public String getThumbnail1() { return Thumbnail1; }
    public void setThumbnail1(String thumbnail1) { Thumbnail1 = thumbnail1; }
    public String getThumbnail2() { return Thumbnail2; }
    public void setThumbnail2(String thumbnail2) { Thumbnail2 = thumbnail2; }
    public String getThumbnailMD5() { return ThumbnailMD5; }
    public void setThumbnailMD5(String thumbnailMD5) { ThumbnailMD5 = thumbnailMD5; }
    public ArticleStatusEnum getArticleStatus() { return ArticleStatus; }
    public void setArticleStatus(ArticleStatusEnum articleStatus) { ArticleStatus = articleStatus; }
    public void setFlag(FlagEnum flag) { Flag = flag; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
}
