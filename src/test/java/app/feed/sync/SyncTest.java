/*
 * Tests that the RSS, Atom and RDF parsers and the sync manager read, store and update feed items
 * fetched over HTTP. Each test starts a local HTTP server that answers any path from the shared
 * docs map, or with 404. feed() registers a document under a path and returns a Feed that points
 * at it, so changing a map entry changes what the next fetch sees. Setting the gate latch holds
 * every request, so a sync can be watched while it is still running. Sync tests poll the active
 * sync count, then drain the main looper so that queued broadcasts are delivered before asserting.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import app.feed.receiver.SyncReceiver;
import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The single %s takes the concatenated item markup. The media namespace is declared so that
     * media:thumbnail elements parse.
     */
    private static final String RSS = "<rss version='2.0' xmlns:media='http://search.yahoo.com/mrss/'><channel><title>T</title>%s</channel></rss>";
    /**
     * Takes title, link suffix and guid in that order. For example ("A", "a", "a") gives an item
     * titled A whose link ends in /a and whose guid is a.
     */
    private static final String RSS_ITEM = "<item><title>%s</title><link>http://x/%s</link><guid>%s</guid></item>";

    /**
     * Concurrent because the server's handler threads read it while the test thread writes to it.
     */
    private final Map<String, String> docs = new ConcurrentHashMap<>();
    /**
     * Volatile because the test thread sets it and the handler thread reads it. When null,
     * requests are answered at once; a latch of count 1 blocks every request until countDown.
     */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private ApplicationContext ctx;

    @Before
    public void setUp() throws Exception {
        ctx = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port on the loopback address, and backlog 0 takes the
        // system default. The chosen port is read back from getAddress() whenever a link is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Waiting here keeps a sync in progress, which is what lets the sync test see an
                // active count of 1 before it releases the latch.
                if (gate != null) gate.await();
            } catch (InterruptedException ex) {
                // The handler may only throw IOException, so the interrupt is wrapped and that
                // request fails.
                throw new IOException(ex);
            }
            // Only the path is matched, so any query string is ignored.
            String doc = docs.get(exchange.getRequestURI().getPath());
            byte[] body = doc == null ? new byte[0] : doc.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body with the 404. On 200 the exact byte length is sent, and
            // the empty array written for a 404 adds nothing.
            exchange.sendResponseHeaders(doc == null ? 404 : 200, doc == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The document is stored before the Feed is built, so the first fetch already finds it. The
     * returned Feed has only its link set.
     */
    private Feed feed(String path, String doc) {
        docs.put(path, doc);
        Feed feed = new Feed();
        feed.setLink("http://localhost:" + server.getAddress().getPort() + path);
        return feed;
    }

    @Test
    public void rssParserReadsItems() {
        // The first item covers pubDate, author, an HTML description that holds an image, and an
        // enclosure. The second item has no guid, a plain description and a media thumbnail.
        String items = "<item><title>First</title><link>http://x/1</link><guid>g1</guid><pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate>"
                + "<author>Ann</author><description><![CDATA[<p>Hello <img src='http://x/a.png'> world</p>]]></description>"
                + "<enclosure url='http://x/e.mp3' type='audio/mpeg' length='1234'/></item>"
                + "<item><title>Second</title><link>http://x/2</link><description>No image</description>"
                + "<media:thumbnail url='http://x/t.png'/></item>";
        ParseResult<Feed> result = new RssParser(ctx).parse(feed("/rss", String.format(RSS, items)));

        assertEquals(ParseResult.Status.Success, result.getStatus());
        List<FeedItem> parsed = result.getFeed().getFeedItems();
        assertEquals(2, parsed.size());
        FeedItem first = parsed.get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://x/1", first.getLink());
        assertEquals("g1", first.getGuid());
        assertEquals("Ann", first.getAuthor());
        // These are the epoch milliseconds of the pubDate at offset +0000. The Atom value below is
        // 5,400,000 ms, or 1.5 hours, smaller, which matches 09:30 against 08:00.
        assertEquals(1797240600000L, first.getPubDate().getTime());
        assertEquals("http://x/e.mp3", first.getEnclosureLink());
        assertEquals("audio/mpeg", first.getEnclosureType());
        assertEquals(Long.valueOf(1234), first.getEnclosureLength());
        // With no media element, the thumbnail is taken from the image inside the description
        // HTML.
        assertEquals("http://x/a.png", first.getThumbnail());
        assertEquals("http://x/t.png", parsed.get(1).getThumbnail());
        // Without a guid the link names the item.
        assertEquals("http://x/2", parsed.get(1).getGuid());

        // The snippet is made here and not during parsing. Stripping the tags leaves two spaces
        // around the removed image, and the expected text shows that they are collapsed to one.
        ctx.syncManager.prepareFeedItem(result.getFeed(), first);
        assertEquals("Hello world", first.getSnippet());
    }

    @Test
    public void atomParserReadsEntries() {
        String doc = "<feed xmlns='http://www.w3.org/2005/Atom'><title>A</title><entry><title>E1</title><id>urn:e1</id>"
                + "<link rel='alternate' href='http://x/e1'/><link rel='enclosure' href='http://x/v.mp4' type='video/mp4' length='9'/>"
                + "<published>2026-12-14T08:00:00Z</published><author><name>Dana</name></author>"
                + "<content type='html'>&lt;img src=\"http://x/i.png\"/&gt;Body</content></entry></feed>";
        ParseResult<Feed> result = new AtomParser(ctx).parse(feed("/atom", doc));

        assertEquals(ParseResult.Status.Success, result.getStatus());
        FeedItem entry = result.getFeed().getFeedItems().get(0);
        assertEquals("E1", entry.getTitle());
        assertEquals("urn:e1", entry.getGuid());
        assertEquals("http://x/e1", entry.getLink());
        assertEquals("Dana", entry.getAuthor());
        // The Z suffix means UTC, so 08:00 here gives 1.5 hours less than the RSS item's 09:30
        // +0000.
        assertEquals(1797235200000L, entry.getPubDate().getTime());
        assertEquals("http://x/v.mp4", entry.getEnclosureLink());
        assertEquals("video/mp4", entry.getEnclosureType());
        // The content is entity-escaped HTML, so the image URL is found only after unescaping.
        assertEquals("http://x/i.png", entry.getThumbnail());
    }

    @Test
    public void rdfParserReadsItems() {
        String doc = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'"
                + " xmlns:dc='http://purl.org/dc/elements/1.1/'><channel rdf:about='http://x/'><title>R</title></channel>"
                + "<item rdf:about='http://x/r1'><title>R1</title><link>http://x/r1</link><description>D</description>"
                + "<dc:date>2026-12-14T08:00:00+02:00</dc:date><dc:creator>Farah</dc:creator></item></rdf:RDF>";
        ParseResult<Feed> result = new RdfParser(ctx).parse(feed("/rdf", doc));

        assertEquals(ParseResult.Status.Success, result.getStatus());
        FeedItem item = result.getFeed().getFeedItems().get(0);
        assertEquals("R1", item.getTitle());
        // There is no guid element. The expected guid equals the item URL, which both rdf:about
        // and link carry.
        assertEquals("http://x/r1", item.getGuid());
        assertEquals("D", item.getDescription());
        assertEquals("Farah", item.getAuthor());
        // The +02:00 offset puts this 7,200,000 ms (2 hours) before the Atom entry, which has the
        // same clock time in UTC.
        assertEquals(1797228000000L, item.getPubDate().getTime());
    }

    @Test
    public void otherFormatsErrorsAndBrokenDocumentsFail() {
        Feed atom = feed("/atom", "<feed xmlns='http://www.w3.org/2005/Atom'><entry><title>E</title></entry></feed>");
        // Each parser fails on another format instead of returning an empty Success.
        assertEquals(ParseResult.Status.Failed, new RssParser(ctx).parse(atom).getStatus());
        assertEquals(ParseResult.Status.Failed, new RdfParser(ctx).parse(atom).getStatus());
        Feed rss = feed("/rss", String.format(RSS, ""));
        // The RSS document has a channel but no items, and the Atom parser rejects it as well.
        assertEquals(ParseResult.Status.Failed, new AtomParser(ctx).parse(rss).getStatus());
        // The document is cut off after an open item, so parsing fails.
        assertEquals(ParseResult.Status.Failed, new RssParser(ctx).parse(feed("/broken", "<rss><channel><item>")).getStatus());
        Feed missing = new Feed();
        // This path was never put into docs, so the server answers 404 and the parse fails.
        missing.setLink("http://localhost:" + server.getAddress().getPort() + "/missing");
        assertEquals(ParseResult.Status.Failed, new RssParser(ctx).parse(missing).getStatus());
        // A failed parse leaves the feed's ETag unset.
        assertNull(atom.getETag());
    }

    @Test
    public void unchangedContentGivesNoChange() {
        // Each call uses a new parser, so whatever marks the content as already seen is not held
        // by the parser instance. The server sends no ETag or Last-Modified header.
        Feed feed = feed("/rss", String.format(RSS, String.format(RSS_ITEM, "A", "a", "a")));
        assertEquals(ParseResult.Status.Success, new RssParser(ctx).parse(feed).getStatus());
        assertEquals(ParseResult.Status.NoChange, new RssParser(ctx).parse(feed).getStatus());

        // Replacing the document under the same path makes the next fetch differ, so the parse
        // reports Success again.
        docs.put("/rss", String.format(RSS, String.format(RSS_ITEM, "B", "b", "b")));
        assertEquals(ParseResult.Status.Success, new RssParser(ctx).parse(feed).getStatus());
    }

    @Test
    public void syncStoresNewItemsOnceAndUpdatesChangedOnes() throws Exception {
        // A one-element array lets the receiver lambda increment the count.
        int[] broadcasts = {0};
        ctx.registerReceiver(new SyncReceiver(intent -> broadcasts[0]++), new IntentFilter(ctx.syncRefreshAction));
        // The first feed already in the database is pointed at the test server, and updateFeed
        // persists the change so that the sync reads the new link.
        Feed stored = ctx.database.getFeeds().get(0);
        Long moduleId = stored.getModuleId();
        stored.setLink(feed("/sync", String.format(RSS, String.format(RSS_ITEM, "One", "1", "1") + String.format(RSS_ITEM, "Two", "2", "2"))).getLink());
        ctx.database.updateFeed(stored);

        // The latch is set before the sync starts, so its fetch blocks in the handler.
        gate = new CountDownLatch(1);
        ctx.syncManager.syncModule(moduleId, true);
        assertEquals(1, ctx.getActiveSyncCount());
        gate.countDown();
        awaitSyncs();
        List<FeedItem> items = ctx.database.getModuleFeedItems(moduleId, 100, 0);
        assertEquals(2, items.size());
        assertEquals("One", items.get(0).getTitle());
        // One refresh broadcast is expected per completed sync.
        assertEquals(1, broadcasts[0]);
        ctx.database.updateFeedItemRead(items.get(0), true);
        // The second sync serves this deleted item again, and the test expects it not to come
        // back.
        ctx.database.deleteFeedItem(items.get(1), true);

        // A new item, a changed title and the deleted item again.
        docs.put("/sync", String.format(RSS, String.format(RSS_ITEM, "Three", "3", "3")
                + String.format(RSS_ITEM, "One (updated)", "1", "1") + String.format(RSS_ITEM, "Two", "2", "2")));
        ctx.syncManager.syncAll(true);
        awaitSyncs();
        List<FeedItem> after = ctx.database.getModuleFeedItems(moduleId, 100, 0);
        // Two rows remain: the new item Three, and One with its changed title. Two stays deleted.
        assertEquals(2, after.size());
        assertEquals(2, broadcasts[0]);
        assertEquals("Three", after.get(0).getTitle());
        assertFalse(after.get(0).getIsRead());
        assertEquals("One (updated)", after.get(1).getTitle());
        // The same id shows that a changed item is updated in place, which is how its read flag
        // survives.
        assertEquals(items.get(0).getFeedItemId(), after.get(1).getFeedItemId());
        assertTrue(after.get(1).getIsRead());
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds. The zero assert then fails a stuck sync
     * instead of letting it pass. Idling the main looper delivers broadcasts that were posted
     * there.
     */
    private void awaitSyncs() throws InterruptedException {
        for (int i = 0; i < 500 && ctx.getActiveSyncCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, ctx.getActiveSyncCount());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
