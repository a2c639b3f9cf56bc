/*
 * Checks DatabaseHelper's feed-item queries, deletion, read marking and cleanup against five items
 * inserted into the app database before each test. The items span feeds 1 to 4 with distinct pub
 * dates, b is marked read and c starred, so each expected order and membership follows from those
 * dates and flags. Sort order and hide-read come from app.preferences when a query runs, so the
 * same call returns different lists after those settings change. Query-type modules are resolved
 * through app.feedCache, either to items or to a query for markReadByQuery.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.model.ModuleData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private ApplicationContext app;
    private DatabaseHelper db;
    /**
     * Kept as fields so tests can pass the same instances back to delete, mark and lookup calls,
     * which rely on the ids set at insert.
     */
    private FeedItem a, b, c, d, e;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        // metadata.json feeds: 1 tech (module 1), 2 science (2), 3 world (3), 4 podcast (4, Media)
        a = item(1, "Alpha chip", null, 1000, null);
        b = item(1, "Beta phone", null, 3000, null);
        c = item(2, "Gamma star", "a space telescope", 2000, null);
        d = item(3, "Delta vote", null, 4000, null);
        e = item(4, "Episode one", null, 500, "http://localhost/e.mp3");
        // b being read and c starred give the hide-read, unread-count and query-module checks
        // their distinguishing items.
        db.updateFeedItemRead(b, true);
        db.updateFeedItemStar(c.getFeedItemId(), true);
    }

    /**
     * The title doubles as guid; insertFeedItem sets the id that later calls read through
     * getFeedItemId.
     */
    private FeedItem item(long feedId, String title, String text, long date, String enclosure) {
        FeedItem item = new FeedItem();
        item.setFeedId(feedId);
        item.setGuid(title);
        item.setTitle(title);
        item.setDescription(text);
        item.setPubDate(new Date(date));
        item.setEnclosureLink(enclosure);
        db.insertFeedItem(item);
        return item;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void queriesPageSortAndHideRead() {
        // Default order is newest pub date first: 4000, 3000, 2000, 1000, 500.
        assertEquals(Arrays.asList("Delta vote", "Beta phone", "Gamma star", "Alpha chip", "Episode one"), titles(db.getAllFeedItems(50, 0)));
        // Arguments are limit then offset: limit 2 at offset 1 skips Delta vote and returns the
        // next two.
        assertEquals(Arrays.asList("Beta phone", "Gamma star"), titles(db.getAllFeedItems(2, 1)));
        assertEquals(Arrays.asList("Beta phone", "Alpha chip"), titles(db.getModuleFeedItems(1L, 50, 0)));
        ModuleData group = new ModuleData();
        group.feedIds = Arrays.asList(1L, 2L);
        // A feed group merges its feeds' items in the same newest-first order.
        assertEquals(Arrays.asList("Beta phone", "Gamma star", "Alpha chip"), titles(db.getFeedGroupFeedItems(group, 50, 0)));
        assertEquals(Arrays.asList("Gamma star"), titles(db.searchFeedItems("telescope", 50, 0)));
        assertEquals(Arrays.asList("Beta phone"), titles(db.searchFeedItems("phone", 50, 0)));
        String where = "EnclosureLink is not null AND IsDeleted = 0";
        // Download queries take a raw where clause plus candidate ids; of e and a only e has an
        // enclosure, and an empty id list returns no rows.
        assertEquals(Arrays.asList("Episode one"), titles(db.getDownloadFeedItems(where, Arrays.asList(e.getFeedItemId(), a.getFeedItemId()), 50, 0)));
        assertTrue(db.getDownloadFeedItems(where, new ArrayList<>(), 50, 0).isEmpty());
        // Module 6 is resolved through feedCache and yields only the starred item c.
        assertEquals(Arrays.asList("Gamma star"), titles(app.feedCache.getQueryFeedItems(db.getModule(6L), 50, 0)));
        // Offset 4 reaches the oldest item e, whose feed loads with module 4.
        assertEquals(Long.valueOf(4), db.getAllFeedItems(1, 4).get(0).getFeed().getModuleId());

        // Sort order 1 lists oldest first, and sort order 2 sorts alphabetically by title.
        app.preferences.setSortOrder(1);
        assertEquals(Arrays.asList("Episode one", "Alpha chip", "Gamma star", "Beta phone", "Delta vote"), titles(db.getAllFeedItems(50, 0)));
        app.preferences.setSortOrder(2);
        assertEquals(Arrays.asList("Alpha chip", "Beta phone", "Delta vote", "Episode one", "Gamma star"), titles(db.getAllFeedItems(50, 0)));
        // Hide-read drops b from every query, so module 1 keeps only a.
        app.preferences.setHideRead(true);
        assertEquals(Arrays.asList("Alpha chip", "Delta vote", "Episode one", "Gamma star"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(Arrays.asList("Alpha chip"), titles(db.getModuleFeedItems(1L, 50, 0)));
    }

    @Test
    public void deleteAndUndo() {
        // Passing true soft-deletes: the item leaves listings but getLatestFeedItems still finds
        // it with IsDeleted set, and passing false restores it.
        db.deleteFeedItem(a, true);
        assertEquals(4, db.getAllFeedItems(50, 0).size());
        assertTrue(db.getLatestFeedItems(Arrays.asList(a)).get(0).getIsDeleted());
        db.deleteFeedItem(a, false);
        assertEquals(5, db.getAllFeedItems(50, 0).size());
        // The batch form returns how many rows changed, here 2.
        assertEquals(2, db.deleteFeedItems(Arrays.asList(b, c), true));
        assertEquals(Arrays.asList("Delta vote", "Alpha chip", "Episode one"), titles(db.getAllFeedItems(50, 0)));
        db.deleteFeedItems(Arrays.asList(b, c), false);
        assertEquals(5, db.getAllFeedItems(50, 0).size());
    }

    @Test
    public void markReadByModuleQueryAndList() {
        // Module 1 holds a and b with b already read, so 1 unread; module 9 counts every item
        // except b, so 4.
        assertEquals(1, db.getUnreadCount(db.getModule(1L)));
        assertEquals(2, db.getUnreadCount(db.getModule(5L)));
        assertEquals(4, db.getUnreadCount(db.getModule(9L)));
        db.markModuleRead(1L);
        assertEquals(0, db.getUnreadCount(db.getModule(1L)));
        db.markModuleRead(5L); // FeedGroup: feeds 1 and 2
        // Marking group 5 read also covers starred item c, so module 6 has none left, while module
        // 7 still has one.
        assertEquals(0, db.getUnreadCount(db.getModule(6L)));
        assertEquals(1, db.getUnreadCount(db.getModule(7L)));
        // Marking by query leaves only d unread in module 9, which markFeedItemsRead then clears.
        db.markReadByQuery(app.feedCache.getQuery(db.getModule(7L)));
        assertEquals(1, db.getUnreadCount(db.getModule(9L)));
        db.markFeedItemsRead(Arrays.asList(d));
        assertEquals(0, db.getUnreadCount(db.getModule(9L)));
    }

    @Test
    public void unsubscribeAndCleanUp() {
        // Unsubscribing module 3 and running cleanUp removes feed 3's item d and drops the module
        // from getModules.
        db.updateModuleSubscription(3L, false);
        db.cleanUp();
        assertEquals(4, db.getAllFeedItems(50, 0).size());
        for (Module module : db.getModules()) assertTrue(module.getModuleId() != 3L);
        // Playback position is stored per item and read back fresh through getLatestFeedItems.
        db.updateEnclosureCurrentPosition(e.getFeedItemId(), 42);
        assertEquals(Integer.valueOf(42), db.getLatestFeedItems(Arrays.asList(e)).get(0).getEnclosureCurrentPosition());
    }
}
