/*
 * Every row layout must inflate into a FeedItemViewHolder that has the views its binding uses. A
 * row whose feed is in none of the adapter's tables must still bind with its own thumbnail. An
 * article row opened through MainActivity must receive its image from a running feed server. The
 * main looper is settled with the helper of FeedArticleListFragmentTest.
 */
package app.feed.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static app.feed.list.FeedArticleListFragmentTest.settle;

import android.view.LayoutInflater;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.news.console.games.hitech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import app.feed.list.FeedArticleListFragment;
import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedItemRowLayoutsTest {
    // the row layouts FeedArticleListFragment hands to FeedItemAdapter, compact (grid and tile) first
    private static final int[] COMPACT_ROWS = {R.layout.feeditem_grid_item_classic_simple,
            R.layout.feeditem_grid_item_classic_simple_compact, R.layout.feeditem_tile_item_classic_simple};
    /**
     * Only these rows are checked for the podcast controls below; the compact rows need only the
     * common views.
     */
    private static final int[] LIST_ROWS = {R.layout.feeditem_list_item_classic_rich,
            R.layout.feeditem_list_item_classic_rich_ex, R.layout.feeditem_list_item_classic_rich_3thumb,
            R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
            R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
            R.layout.feeditem_list_item_classic_mg_card_light, R.layout.feeditem_list_item_classic_mg_card_x3_light,
            R.layout.feeditem_list_item_classic_mg_card_flat_light, R.layout.feeditem_list_item_classic_mg_card_flat_x3_light};

    @Test
    public void everyRowLayoutGivesAHolderWithTheViewsItsBindDereferences() {
        // A bare AppCompatActivity gives the context and theme for inflation; MainActivity is not
        // needed here.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The parent only lends its layout params, because inflate with attachToRoot false returns
        // the row without adding it.
        FrameLayout parent = new FrameLayout(activity);
        for (int[] rows : new int[][]{COMPACT_ROWS, LIST_ROWS}) {
            for (int layout : rows) {
                // The entry name is each assertion's message, so a failure names its layout.
                String name = activity.getResources().getResourceEntryName(layout);
                // the holder casts every view it finds, and the playing icon's background to AnimationDrawable
                FeedItemAdapter.FeedItemViewHolder holder = new FeedItemAdapter.FeedItemViewHolder(
                        LayoutInflater.from(activity).inflate(layout, parent, false));
                assertNotNull(name, holder.thumb);
                assertNotNull(name, holder.title);
                assertNotNull(name, holder.cardView);
                assertNotNull(name, holder.frame);
                // thumb1 and thumb2 are either both present or both absent.
                assertEquals(name, holder.thumb1 == null, holder.thumb2 == null);
                // Layouts whose name ends in 3thumb must have them and no others may. For example,
                // feeditem_list_item_classic_nice_3thumb has both and
                // feeditem_list_item_classic_nice has neither.
                assertEquals(name, name.endsWith("3thumb"), holder.thumb1 != null);
                if (holder.mediaInfo != null) {
                    assertNotNull(name, holder.mediaInfoText);
                }
                // This compares array references, which works because the loop walks the two
                // constant arrays themselves.
                if (rows == LIST_ROWS) {
                    // podcast rows: play state and download controls, playback position
                    assertNotNull(name, holder.playingAnimation);
                    assertNotNull(name, holder.pauseIcon);
                    assertNotNull(name, holder.downloadWrap);
                    assertNotNull(name, holder.downloadProgress);
                    assertNotNull(name, holder.downloadIcon);
                    // If progressBar is missing, calling getProgressDrawable fails the test with a
                    // NullPointerException.
                    assertNotNull(name, holder.progressBar.getProgressDrawable());
                }
            }
        }
    }

    @Test
    public void aRowWhoseFeedIsNotLoadedBindsWholeWithItsOwnImage() {
        Feed feed = new Feed();
        // The Feed is only attached to the item; feed 77 is in neither of the empty Hashtables
        // given to the adapter.
        feed.setFeedId(77L);
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.setTitle("Orphan");
        item.setPubDate(new Date());
        item.setThumbnail("http://localhost/orphan.png");
        // The list holds null at position 0 and the item at position 1, which is the position read
        // back below.
        FeedItemAdapter adapter = new FeedItemAdapter((ApplicationContext) RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(null, item)),
                null, new Hashtable<>(), new Hashtable<>(), R.layout.feeditem_list_item_classic_rich, -1, 0, false, false, "LIST_RICH", true, 2);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and the
        // next line would then fail.
        FeedItemAdapter.FeedItemViewHolder row = (FeedItemAdapter.FeedItemViewHolder) HomeAdaptersTest.show(adapter).findViewHolderForAdapterPosition(1);
        // the binding goes on past the date to the text sizes
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, row.pubDate.getResources().getDisplayMetrics()), row.pubDate.getTextSize(), 0.01f);
        // The drawee controller's text form names the URI it loads, so this shows the row
        // requested the item's own image.
        assertTrue(row.thumb.getController().toString().contains("orphan.png"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes into a reused bitmap, which the legacy graphics ignore
    public void anArticleRowShowsTheImageItsItemHasOnTheFeedServer() throws Exception {
        // The thumbnail URL takes its port from server.getPort(), so no fixed port is needed.
        FeedServer server = FeedServer.start(0);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            FeedItem item = new FeedItem();
            item.setFeedId(1L);
            item.setTitle("Chip");
            item.setPubDate(new Date());
            item.setThumbnail("http://localhost:" + server.getPort() + "/feeds/chip.png");
            item.setThumbnailMD5("chip");
            ((ApplicationContext) activity.getApplication()).database.insertFeedItem(item);
            // Opens a Feed module with id 1, the same number as the item's feed id, and settles so
            // the list fragment shows.
            activity.openModule("Feed", 1L, null, true, false);
            settle();
            FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            SimpleDraweeView thumb = ((FeedItemAdapter.FeedItemViewHolder) list.recyclerView.findViewHolderForAdapterPosition(1)).thumb;
            // Robolectric never shows its windows and Fresco fetches only images that are seen; the fetch
            // and decode run on Fresco's executors, the result on the main looper
            thumb.onVisibilityAggregated(true);
            long end = System.currentTimeMillis() + 10000;
            while (!thumb.getHierarchy().hasImage() && System.currentTimeMillis() < end) settle();
            assertTrue(thumb.getHierarchy().hasImage());
        } finally {
            // The server stops whether the assertion passed or not.
            server.stop();
        }
    }
}
