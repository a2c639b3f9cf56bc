/*
 * Keeps modules, feeds and feed items in one SQLite database and turns rows into Module, Feed and
 * FeedItem objects. createFromMetadata seeds Module and Feed from the metadata on the first start
 * and refreshes only JsonData and Link on later starts. The sync looks items up with findFeedItem
 * and stores them through insertFeedItem or updateFeedItem. Every list query passes through
 * queryFeedItems, which adds the not-deleted filter, the hide-read preference, the sort order and
 * paging, and then readFeedItems, which attaches each item's Feed. Where clauses are built as text
 * with ? marks, and their values are appended to an args list in the same order.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.model.ModuleData;

/** The SQLite database of modules, feeds and their items. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "feeds.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which as shown alters no table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Column order of every item SELECT. readFeedItems reads the cursor by position 0 to 22 in
     * exactly this order, so adding or moving a name here must be matched there.
     */
    private static final String FEED_ITEM_COLUMNS = "FeedItemId, FeedId, ModuleId, Guid, Title, Link, Description, Snippet, Author, PubDate, IsRead, IsStar, IsDeleted, EnclosureLink, EnclosureType, EnclosureLength, EnclosureDuration, EnclosureCurrentPosition, Thumbnail, Thumbnail1, Thumbnail2, ThumbnailMD5, ArticleStatus";

    /**
     * Supplies the sort-order and hide-read preferences read at query time, and the feed cache
     * that gives FeedQuery where clauses.
     */
    private final ApplicationContext context;

    public DatabaseHelper(ApplicationContext context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once, when the database file is first created. IsSubscribed defaults to 1 so new
     * modules show, IsShowPubDate defaults to 1, and the item flags default to 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, SortOrder INTEGER, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FavIcon TEXT, FeedType TEXT, ETag TEXT, LastUpdate INTEGER, IsModuleImageDefault INTEGER NOT NULL DEFAULT 0, IsShowPublisher INTEGER NOT NULL DEFAULT 0, IsShowPubDate INTEGER NOT NULL DEFAULT 1)");
        // AUTOINCREMENT keeps ids of dropped rows from being reused. Items carry ModuleId as well
        // as FeedId.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Snippet TEXT, Author TEXT, PubDate INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT, ThumbnailMD5 TEXT, ArticleStatus INTEGER NOT NULL DEFAULT 0)");
        // Serves findFeedItem's lookup by FeedId and Guid during sync, and the FeedId IN filters
        // of the lists.
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the modules and feeds of the metadata on first start; later starts take the metadata's links again. */
    public void createFromMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // first is true only when Module has no rows, as in a fresh database. It chooses between
        // inserting everything and updating by Guid.
        boolean first = count(db, "SELECT COUNT(*) FROM Module", new String[0]) == 0;
        // One transaction, so either all modules and feeds are written or none are.
        db.beginTransaction();
        try {
            int order = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                // JsonData is written in both branches, so a change to a module's data in the
                // metadata reaches existing installs.
                values.put("JsonData", m.JsonData);
                if (first) {
                    values.put("ModuleId", m.Id);
                    values.put("Guid", m.Guid);
                    values.put("Name", m.Name);
                    values.put("Type", m.Type);
                    values.put("Layout", m.Layout);
                    // SortOrder follows position in the metadata list: the first module gets 0,
                    // the second 1, and so on. getModules orders by it.
                    values.put("SortOrder", order++);
                    db.insertOrThrow("Module", null, values);
                } else {
                    // Later starts refresh only JsonData, matched by Guid. A module new to the
                    // metadata matches no row and is not added, and the stored name, type, layout
                    // and subscription stay as they are.
                    db.update("Module", values, "Guid = ?", new String[]{m.Guid});
                }
            }
            // Feed ids are numbered 1, 2, 3 in metadata order on the first start rather than taken
            // from the metadata.
            long feedId = 1;
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("Link", f.Link);
                if (first) {
                    values.put("FeedId", feedId++);
                    values.put("ModuleId", f.ModuleId);
                    values.put("Guid", f.Guid);
                    values.put("Title", f.Title);
                    values.put("FavIcon", f.FavIcon);
                    values.put("IsModuleImageDefault", f.IsModuleImageDefault);
                    values.put("IsShowPublisher", f.IsShowPublisher);
                    values.put("IsShowPubDate", f.IsShowPubDate);
                    db.insertOrThrow("Feed", null, values);
                } else {
                    // Only the Link of a feed with a matching Guid is refreshed. Title, ETag and
                    // LastUpdate written by the sync stay.
                    db.update("Feed", values, "Guid = ?", new String[]{f.Guid});
                }
            }
            // Without this call endTransaction rolls everything back. That is what happens when
            // insertOrThrow throws before reaching here.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- modules and feeds

    /** The subscribed modules in metadata order. */
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // try-with-resources closes the cursor. Unsubscribed modules are left out.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY SortOrder", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    /**
     * Returns the module whatever its subscription state, or null for a null id or no matching
     * row.
     */
    public Module getModule(Long moduleId) {
        if (moduleId == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    public void updateModuleSubscription(Long moduleId, boolean subscribed) {
        ContentValues values = new ContentValues();
        // ContentValues stores the boolean as 1 or 0, matching the INTEGER column that getModules
        // filters on.
        values.put("IsSubscribed", subscribed);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    /** The feeds of the subscribed modules. */
    public List<Feed> getFeeds() {
        // The subquery ties feeds to subscribed modules. FeedId order is the metadata order
        // assigned in createFromMetadata.
        return queryFeeds("SELECT * FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1) ORDER BY FeedId", new String[0]);
    }

    public List<Feed> getFeeds(Long moduleId) {
        // Checks only ModuleId, so the feeds of an unsubscribed module are returned too.
        return queryFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Writes what the sync learns about a feed. FeedType is stored by enum name so queryFeeds can
     * map it back with valueOf, and LastUpdate is stored as epoch milliseconds. ModuleId, Guid and
     * the display flags are not touched.
     */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("Link", feed.getLink());
        values.put("ImageLink", feed.getImageLink());
        values.put("FavIcon", feed.getFavIcon());
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ETag", feed.getETag());
        values.put("LastUpdate", feed.getLastUpdate() == null ? null : feed.getLastUpdate().getTime());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    // ---- lists of items: not deleted, without read ones when hide-read is on, in the chosen order

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 is a neutral clause, so queryFeedItems can always append it after AND.
        return queryFeedItems("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedGroupFeedItems(ModuleData moduleData, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // placeholders adds one ? per id and fills args in the same order. moduleData.feedIds must
        // not be null, and an empty list gives FeedId IN (), which SQLite treats as matching
        // nothing.
        return queryFeedItems("FeedId IN (" + placeholders(moduleData.feedIds, args) + ")", args, limit, offset);
    }

    /** Items whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound, not spliced into the SQL, but % and _ inside it still act as LIKE
        // wildcards. For the term abc, the pattern %abc% is bound three times, once per column.
        String like = "%" + term + "%";
        List<String> args = new ArrayList<>();
        Collections.addAll(args, like, like, like);
        return queryFeedItems("(Title LIKE ? OR Description LIKE ? OR Snippet LIKE ?)", args, limit, offset);
    }

    /** Items matching the where clause whose ids are among the downloads'. */
    public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
        // An empty id list could match nothing, so an empty result is returned without a query.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        // where is pasted in as SQL text, and the parentheses keep an OR inside it from escaping
        // the AND with the id list. Its values must be literals, because args holds only the ids.
        return queryFeedItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids, args) + ")", args, limit, offset);
    }

    /** Items matching a FeedQuery module's where clause (from the metadata). */
    public List<FeedItem> getQueryFeedItems(String query, long limit, long offset) {
        // The query text runs as spliced SQL with no bound values. The parentheses keep any OR
        // inside it under the IsDeleted and hide-read conditions.
        return queryFeedItems("(" + query + ")", new ArrayList<>(), limit, offset);
    }

    /** The stored state of the given items, deleted ones included. */
    public List<FeedItem> getLatestFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Items that are null, have no id, or have a negative id are skipped. If none remain,
            // no query runs.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        // Unlike the list queries, this one neither filters deleted or read rows nor orders or
        // pages them.
        return readFeedItems("SELECT " + FEED_ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids, args) + ")", args);
    }

    /** Unread items of a module for the home badges; Download and Forum modules count none. */
    public int getUnreadCount(Module module) {
        List<String> args = new ArrayList<>();
        // getType must not be null, because a switch on a null String throws NullPointerException.
        // Types not listed count 0.
        switch (module.getType()) {
            case "Feed":
            case "Media":
                args.add(String.valueOf(module.getModuleId()));
                return getUnreadCount("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args);
            case "FeedGroup":
                // feedGroupWhere appends the group's feed ids to args. A null result means the
                // group names no feeds, and the badge is 0.
                String feedGroup = feedGroupWhere(module, args);
                return feedGroup == null ? 0 : getUnreadCount(feedGroup, args);
            case "FeedQuery":
                // The FeedQuery text comes from the metadata through the feed cache and runs with
                // no args.
                String query = context.feedCache.getQuery(module);
                return query == null ? 0 : getUnreadCount("(" + query + ")", args);
            case "All":
                return getUnreadCount("1 = 1", args);
            default:
                return 0;
        }
    }

    /** The number of unread items in a where clause over FeedItem (not deleted). */
    private int getUnreadCount(String where, List<String> args) {
        // Always prefixes the not-deleted and unread tests, and ignores the hide-read preference
        // and sort order. args must line up with the ? marks in where.
        return count(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND " + where, args.toArray(new String[0]));
    }

    // ---- item changes

    public void updateFeedItemRead(FeedItem item, boolean isRead) {
        // Changes only the stored row, not the item's own IsRead field. item must not be null.
        updateItem(item.getFeedItemId(), "IsRead", isRead ? 1 : 0);
    }

    public void updateFeedItemStar(Long feedItemId, boolean isStar) {
        updateItem(feedItemId, "IsStar", isStar ? 1 : 0);
    }

    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        // A null position stores NULL, which readFeedItems turns back into null.
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** Sets IsDeleted to the flag: true deletes, false undoes the delete. */
    public void deleteFeedItem(FeedItem item, boolean isDeleted) {
        updateItem(item.getFeedItemId(), "IsDeleted", isDeleted ? 1 : 0);
    }

    /** Sets IsDeleted to the flag on each item; returns the number of rows changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean isDeleted) {
        // SQLiteOpenHelper hands back the same database object each time, so every updateItem call
        // below joins this transaction.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Adds the rows each update changed: 1 for an existing id, 0 for a missing one.
                count += updateItem(item.getFeedItemId(), "IsDeleted", isDeleted ? 1 : 0);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks read the items of a module's feeds; a FeedGroup module's feeds are those of its JsonData. */
    public void markModuleRead(Long moduleId) {
        // For an unknown id, module is null and the per-module clause below is used, which then
        // matches no feed.
        Module module = getModule(moduleId);
        List<String> args = new ArrayList<>();
        String where;
        if (module != null && "FeedGroup".equals(module.getType())) {
            where = feedGroupWhere(module, args);
            if (where == null) {
                return;
            }
        } else {
            args.add(String.valueOf(moduleId));
            where = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
        }
        // IsRead = 0 limits the write to rows that actually change. execSQL binds args in order.
        // Deleted items are marked as well, because IsDeleted is not checked.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND " + where, args.toArray());
    }

    /** Marks read the items of a FeedQuery module's where clause. */
    public void markReadByQuery(String query) {
        // The query runs as spliced SQL text, with no bound values.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND (" + query + ")");
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    updateItem(item.getFeedItemId(), "IsRead", 1);
                    // Sets the in-memory flag as well as the row, so a list can show the change
                    // without reloading.
                    item.setIsRead(true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Drops the items of unsubscribed modules. */
    public void cleanUp() {
        // A real DELETE, unlike deleteFeedItem's flag. Items whose FeedId has no Feed row are not
        // touched.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    // ---- sync

    /** The stored item of a feed with this guid, or else this link. */
    public FeedItem findFeedItem(Long feedId, String guidOrLink) {
        List<String> args = new ArrayList<>();
        // guidOrLink is bound twice, so a row matches if either its Guid or its Link equals it.
        // Deleted rows are included, and LIMIT 1 keeps a single one.
        Collections.addAll(args, String.valueOf(feedId), guidOrLink, guidOrLink);
        List<FeedItem> found = readFeedItems("SELECT " + FEED_ITEM_COLUMNS + " FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?) LIMIT 1", args);
        return found.isEmpty() ? null : found.get(0);
    }

    public long insertFeedItem(FeedItem item) {
        ContentValues values = itemValues(item);
        // When the parser left ModuleId empty, it is taken from the item's Feed row. If that feed
        // row is missing, the column stays NULL.
        if (item.getModuleId() == null && item.getFeedId() != null) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId FROM Feed WHERE FeedId = ?", new String[]{String.valueOf(item.getFeedId())})) {
                if (c.moveToFirst()) {
                    values.put("ModuleId", c.getLong(0));
                }
            }
        }
        // insertOrThrow throws SQLException on failure instead of returning -1. The new id is
        // written back to item, so equals and later updates work on it.
        long id = getWritableDatabase().insertOrThrow("FeedItem", null, values);
        item.setFeedItemId(id);
        return id;
    }

    /** Stores the content of an item the sync read again; read, star and delete flags stay. */
    public void updateFeedItem(FeedItem item) {
        ContentValues values = itemValues(item);
        // Starts from the full row and removes the columns the user owns, so re-reading a feed
        // cannot reset read, star, delete or playback position. ModuleId keeps the value stored at
        // insert.
        values.remove("IsRead");
        values.remove("IsStar");
        values.remove("IsDeleted");
        values.remove("EnclosureCurrentPosition");
        values.remove("ModuleId");
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
    }

    // ---- helpers

    private String orderBy() {
        // Preference 1 sorts oldest first, 2 sorts by title ignoring case, and any other value
        // sorts newest first. FeedItemId breaks ties, so OFFSET paging stays stable among equal
        // dates or titles.
        switch (context.preferences.getSortOrder()) {
            case 1:
                return "PubDate ASC, FeedItemId ASC";
            case 2:
                return "Title COLLATE NOCASE ASC, FeedItemId DESC";
            default:
                return "PubDate DESC, FeedItemId DESC";
        }
    }

    private List<FeedItem> queryFeedItems(String where, List<String> args, long limit, long offset) {
        // IsDeleted = 0 always comes first and where follows AND, so callers wrap OR clauses in
        // parentheses. Hide-read is read at each call, so pages loaded before and after a change
        // to it can overlap or skip rows.
        String sql = "SELECT " + FEED_ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND " + where
                + (context.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + orderBy() + " LIMIT ? OFFSET ?";
        // The caller's list is copied and left unchanged. limit and offset are bound last because
        // LIMIT ? OFFSET ? are the final marks; the third page of 20 binds 20 and 40.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readFeedItems(sql, all);
    }

    private List<FeedItem> readFeedItems(String sql, List<String> args) {
        // Every call loads all Feed rows into a map keyed by FeedId, so each item gets its Feed
        // without a query per row.
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        for (Feed feed : queryFeeds("SELECT * FROM Feed", new String[0])) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                item.setFeedId(c.getLong(1));
                item.setModuleId(c.isNull(2) ? null : c.getLong(2));
                item.setGuid(c.getString(3));
                item.setTitle(c.getString(4));
                item.setLink(c.getString(5));
                item.setDescription(c.getString(6));
                item.setSnippet(c.getString(7));
                item.setAuthor(c.getString(8));
                // PubDate is stored as epoch milliseconds. NULL stays null rather than becoming
                // the epoch start.
                item.setPubDate(c.isNull(9) ? null : new Date(c.getLong(9)));
                item.setIsRead(c.getInt(10) != 0);
                item.setIsStar(c.getInt(11) != 0);
                item.setIsDeleted(c.getInt(12) != 0);
                item.setEnclosureLink(c.getString(13));
                item.setEnclosureType(c.getString(14));
                item.setEnclosureLength(c.isNull(15) ? null : c.getLong(15));
                item.setEnclosureDuration(c.isNull(16) ? null : c.getInt(16));
                item.setEnclosureCurrentPosition(c.isNull(17) ? null : c.getInt(17));
                item.setThumbnail(c.getString(18));
                item.setThumbnail1(c.getString(19));
                item.setThumbnail2(c.getString(20));
                item.setThumbnailMD5(c.getString(21));
                // The status is stored as the enum ordinal. Reordering the constants changes the
                // meaning of stored rows, and a number outside the range throws
                // ArrayIndexOutOfBoundsException.
                item.setArticleStatus(FeedItem.ArticleStatusEnum.values()[c.getInt(22)]);
                Feed feed = feeds.get(item.getFeedId());
                // If an item's feed row is gone, the item still gets a Feed holding just its
                // FeedId, so getFeed() is never null for items read here.
                if (feed == null) {
                    feed = new Feed();
                    feed.setFeedId(item.getFeedId());
                }
                item.setFeed(feed);
                items.add(item);
            }
        }
        return items;
    }

    private ContentValues itemValues(FeedItem item) {
        ContentValues values = new ContentValues();
        // Falls back to the attached Feed's id when the item's own FeedId is null. If both are
        // null, the column is NULL.
        values.put("FeedId", item.getFeedId() != null ? item.getFeedId() : item.getFeed() == null ? null : item.getFeed().getFeedId());
        values.put("ModuleId", item.getModuleId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("Snippet", item.getSnippet());
        values.put("Author", item.getAuthor());
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("IsRead", item.getIsRead());
        values.put("IsStar", item.getIsStar());
        values.put("IsDeleted", item.getIsDeleted());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        values.put("Thumbnail", item.getThumbnail());
        values.put("Thumbnail1", item.getThumbnail1());
        values.put("Thumbnail2", item.getThumbnail2());
        values.put("ThumbnailMD5", item.getThumbnailMD5());
        // A null status stores 0, the ordinal of None.
        values.put("ArticleStatus", item.getArticleStatus() == null ? 0 : item.getArticleStatus().ordinal());
        return values;
    }

    private int updateItem(Long feedItemId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed. A null id becomes the text null, which matches no
        // row.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** The where clause over FeedItem of the feeds a FeedGroup module's JsonData names, or null when it names none. */
    private static String feedGroupWhere(Module module, List<String> args) {
        // Parses JsonData with Gson on each call. A null JsonData makes fromJson return null,
        // which is handled below.
        ModuleData data = new Gson().fromJson(module.getJsonData(), ModuleData.class);
        if (data == null || data.feedIds == null || data.feedIds.isEmpty()) {
            return null;
        }
        // Ids are appended to the caller's args, so they follow any values already there, matching
        // the position of this clause.
        return "FeedId IN (" + placeholders(data.feedIds, args) + ")";
    }

    /**
     * Builds one ? per id and adds each id as text to args in the same order. For ids 4 and 9 it
     * returns "?, ?" and args gains 4 and 9. An empty list returns an empty string.
     */
    private static String placeholders(List<Long> ids, List<String> args) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "?" : ", ?");
            args.add(String.valueOf(id));
        }
        return sb.toString();
    }

    private static int count(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns 0 when the query yields no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Looks columns up by name, so it works for any SELECT * over Feed. A FeedType name that is
     * not a constant makes valueOf throw IllegalArgumentException.
     */
    private List<Feed> queryFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                feed.setFavIcon(c.getString(c.getColumnIndexOrThrow("FavIcon")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setETag(c.getString(c.getColumnIndexOrThrow("ETag")));
                int lastUpdate = c.getColumnIndexOrThrow("LastUpdate");
                feed.setLastUpdate(c.isNull(lastUpdate) ? null : new Date(c.getLong(lastUpdate)));
                feed.setIsModuleImageDefault(c.getInt(c.getColumnIndexOrThrow("IsModuleImageDefault")) != 0);
                feed.setIsShowPublisher(c.getInt(c.getColumnIndexOrThrow("IsShowPublisher")) != 0);
                feed.setIsShowPubDate(c.getInt(c.getColumnIndexOrThrow("IsShowPubDate")) != 0);
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Reads by column name from a SELECT * over Module. SortOrder and IsSubscribed are not carried
     * into the Module.
     */
    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        return module;
    }
}
