package app.feed.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.news.console.games.hitech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedItemRowLayoutsTest {
    // the row layouts FeedArticleListFragment hands to FeedItemAdapter, compact (grid and tile) first
    private static final int[] COMPACT_ROWS = {R.layout.feeditem_grid_item_classic_simple,
            R.layout.feeditem_grid_item_classic_simple_compact, R.layout.feeditem_tile_item_classic_simple};
    private static final int[] LIST_ROWS = {R.layout.feeditem_list_item_classic_rich,
            R.layout.feeditem_list_item_classic_rich_ex, R.layout.feeditem_list_item_classic_rich_3thumb,
            R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
            R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
            R.layout.feeditem_list_item_classic_mg_card_light, R.layout.feeditem_list_item_classic_mg_card_x3_light,
            R.layout.feeditem_list_item_classic_mg_card_flat_light, R.layout.feeditem_list_item_classic_mg_card_flat_x3_light};

    @Test
    public void everyRowLayoutGivesAHolderWithTheViewsItsBindDereferences() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        for (int[] rows : new int[][]{COMPACT_ROWS, LIST_ROWS}) {
            for (int layout : rows) {
                String name = activity.getResources().getResourceEntryName(layout);
                // the holder casts every view it finds, and the playing icon's background to AnimationDrawable
                FeedItemAdapter.FeedItemViewHolder holder = new FeedItemAdapter.FeedItemViewHolder(
                        LayoutInflater.from(activity).inflate(layout, parent, false));
                assertNotNull(name, holder.thumb);
                assertNotNull(name, holder.title);
                assertNotNull(name, holder.cardView);
                assertNotNull(name, holder.frame);
                assertEquals(name, holder.thumb1 == null, holder.thumb2 == null);
                assertEquals(name, name.endsWith("3thumb"), holder.thumb1 != null);
                if (holder.mediaInfo != null) {
                    assertNotNull(name, holder.mediaInfoText);
                }
                if (rows == LIST_ROWS) {
                    // podcast rows: play state and download controls, playback position
                    assertNotNull(name, holder.playingAnimation);
                    assertNotNull(name, holder.pauseIcon);
                    assertNotNull(name, holder.downloadWrap);
                    assertNotNull(name, holder.downloadProgress);
                    assertNotNull(name, holder.downloadIcon);
                    assertNotNull(name, holder.progressBar.getProgressDrawable());
                }
            }
        }
    }
}
