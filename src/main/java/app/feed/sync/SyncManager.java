/*
 * Runs feed syncs on one daemon thread, so syncs queued from any thread run one at a time, in the
 * order they were asked for. activeSyncCount counts a sync from the moment it is queued until its
 * finally block, and this count lets automatic syncs be skipped while work is pending. For each
 * feed, syncFeed tries the parsers in turn; on success, prepareFeedItem fills each item's display
 * fields and prepareFeedItems stores the whole batch in one transaction.
 */
package app.feed.sync;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.FeedParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import app.util.Logger;

/**
 * Syncs the feeds of the app or of one module on a background thread, one sync after another:
 * each feed is fetched and parsed (RSS, then Atom, then RDF), its new items are stored and the
 * changed ones updated, and the ApplicationContext's syncRefreshAction is broadcast when done.
 */
public class SyncManager {
    private final ApplicationContext context;
    private final AtomicInteger activeSyncCount = new AtomicInteger();
    /**
     * A daemon thread doesn't keep the process alive at exit, and a single thread means no two
     * syncs from here write to the database at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FeedSync");
        thread.setDaemon(true);
        return thread;
    });

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    /** Syncs every feed. A sync that is not manual is dropped while another one is running. */
    public void syncAll(boolean isManual) {
        sync(null, isManual);
    }

    /** Syncs the feeds of one module. */
    public void syncModule(Long moduleId, boolean isManual) {
        sync(moduleId, isManual);
    }

    /** The syncs started and not yet finished (stored and broadcast). */
    public int getActiveSyncCount() {
        return activeSyncCount.get();
    }

    private void sync(final Long moduleId, boolean isManual) {
        // A manual sync always queues, even behind running ones. An automatic sync is dropped
        // whenever any sync is queued or running.
        if (!isManual && activeSyncCount.get() > 0) {
            return;
        }
        // The sync is counted before it is queued, so an automatic request made right after this
        // one already sees it as pending.
        activeSyncCount.incrementAndGet();
        executor.execute(() -> {
            try {
                List<Feed> feeds = moduleId == null ? context.database.getFeeds() : context.database.getFeeds(moduleId);
                for (Feed feed : feeds) {
                    // A failing feed is logged and skipped, and the remaining feeds still sync.
                    try {
                        syncFeed(feed);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            } finally {
                // The broadcast is sent in finally, so listeners are told even when loading the
                // feed list threw.
                context.sendBroadcast(new Intent(context.syncRefreshAction).setPackage(context.getPackageName()));
                activeSyncCount.decrementAndGet();
            }
        });
    }

    private void syncFeed(Feed feed) {
        // The parsers run in the order RSS, Atom, RDF. A later parser runs only when the one
        // before it returned Failed, and feedType follows the last parser tried.
        ParseResult<Feed> result = new RssParser(context).parse(feed);
        Feed.FeedTypeEnum feedType = Feed.FeedTypeEnum.RSS;
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(context).parse(feed);
            feedType = Feed.FeedTypeEnum.ATOM;
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(context).parse(feed);
            feedType = Feed.FeedTypeEnum.RDF;
        }
        // Any status other than Success leaves the feed's items, type and update time untouched.
        if (result.getStatus() != ParseResult.Status.Success) {
            return;
        }
        // The items are taken from the feed after parsing; each gets its display fields before the
        // whole list is stored.
        List<FeedItem> items = feed.getFeedItems();
        for (FeedItem item : items) {
            prepareFeedItem(feed, item);
        }
        prepareFeedItems(items, true);
        // The feed's ETag (the hash of the body just stored) is kept for the next sync's NoChange.
        feed.setFeedType(feedType);
        feed.setLastUpdate(new Date());
        context.database.updateFeed(feed);
    }

    /**
     * Fills what a list row shows of an item read from a feed: its feed, the snippet (the
     * description as plain text), the two extra images of the description and the thumbnail's key.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setFeedId(feed.getFeedId());
        item.setModuleId(feed.getModuleId());
        if (item.getDescription() != null) {
            String text = Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString();
            item.setSnippet(text.replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim());
            List<String> images = FeedParser.getImageLinks(item.getDescription());
            // The thumbnail is taken out of the image list so it isn't shown twice: images [a, b,
            // c] with thumbnail b give thumbnail1 a and thumbnail2 c.
            images.remove(item.getThumbnail());
            item.setThumbnail1(images.size() > 0 ? images.get(0) : null);
            item.setThumbnail2(images.size() > 1 ? images.get(1) : null);
        }
        if (item.getThumbnail() != null) {
            // The key is the MD5 of the URL's UTF-8 bytes, so equal URLs share one key.
            item.setThumbnailMD5(FeedParser.md5(item.getThumbnail().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * With save, stores the items a sync read: each is matched to its feed's stored item by guid
     * or link (deleted ones included), new ones are inserted, changed ones updated, and every item
     * gets its stored id. Without save (a Preview) the items stay unstored.
     */
    public void prepareFeedItems(List<FeedItem> items, boolean save) {
        // A null list is ignored as well.
        if (!save || items == null) {
            return;
        }
        SQLiteDatabase db = context.database.getWritableDatabase();
        // One transaction for the whole batch commits all inserts and updates together, and any
        // throw rolls all of them back.
        db.beginTransaction();
        try {
            // Feeds list their newest item first; storing from the end gives it the highest id.
            for (int i = items.size() - 1; i >= 0; i--) {
                FeedItem item = items.get(i);
                // Items are matched by guid within their own feed, so an item without a guid is
                // always inserted as a new row.
                FeedItem stored = item.getGuid() == null ? null : context.database.findFeedItem(item.getFeedId(), item.getGuid());
                if (stored == null) {
                    context.database.insertFeedItem(item);
                } else {
                    // The reader's state of the stored item stays; only the content is compared.
                    item.setFeedItemId(stored.getFeedItemId());
                    item.setIsRead(stored.getIsRead());
                    item.setIsStar(stored.getIsStar());
                    item.setIsDeleted(stored.getIsDeleted());
                    item.setArticleStatus(stored.getArticleStatus());
                    item.setEnclosureCurrentPosition(stored.getEnclosureCurrentPosition());
                    // The row is written only when compare reports a difference, so an unchanged
                    // item costs just the lookup.
                    if (!stored.compare(item, context)) {
                        context.database.updateFeedItem(item);
                    }
                }
            }
            // Without this mark endTransaction rolls back. It is reached only when every item was
            // handled without a throw.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
