/*
 * Tests the home list in MainActivity. After setup and a drained looper, each test finds the
 * HomeData fragment by tag and inspects its adapter rows, badges and clicks. The header and search
 * rows are expected at positions 0 and 1, and the module rows follow them.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.news.console.games.hitech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.adapter.HomeListAdapter;
import app.feed.list.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {

    @Test
    public void homeListsModulesFromMetadataWithUnreadCountsAndOpensThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeData home = (HomeData) activity.getSupportFragmentManager().findFragmentByTag("HomeData");
        List<String> rows = new ArrayList<>();
        // Each row is flattened to "type:title". Header and search rows have null titles, which
        // concatenation turns into "null".
        for (HomeData.HomeItem item : home.adapter.items)
            rows.add(item.type + ":" + item.title);
        assertEquals("_HEADER:null", rows.get(0));
        assertEquals("_SEARCH:null", rows.get(1));
        // Only membership is checked past the first two rows, and the row list is the failure
        // message.
        assertTrue(rows.toString(), rows.containsAll(List.of("_GROUP:Feeds", "Feed:Technology", "Feed:Science",
                "_GROUP:Media", "Media:Podcasts", "FeedGroup:Tech and Science", "All:All articles", "_GROUP:Forums")));

        ApplicationContext context = (ApplicationContext) activity.getApplication();
        FeedItem unread = new FeedItem();
        // Feed id 1 must belong to the Technology row, since that row's badge is expected to read
        // 1.
        unread.setFeedId(1L);
        unread.setGuid("g1");
        unread.setTitle("Unread chip");
        unread.setPubDate(new Date());
        context.database.insertFeedItem(unread);
        // The count update is posted to the main looper, so it must be idled before the badge is
        // read.
        home.refreshUnreadCounts();
        shadowOf(Looper.getMainLooper()).idle();
        // The index comes from the row snapshot taken before the refresh, so refreshing counts
        // must not reorder rows.
        int technology = rows.indexOf("Feed:Technology");
        assertEquals("1", home.adapter.items.get(technology).badge);
        HomeListAdapter.ItemViewHolder row = (HomeListAdapter.ItemViewHolder) home.recyclerView.findViewHolderForAdapterPosition(technology);
        // The badge view exposes its count through its content description.
        assertEquals("1", ((badgeview.BadgeView) row.badge).getContentDescription().toString());

        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the row makes module 1 current and replaces the main content with an article
        // list.
        assertEquals(Long.valueOf(1L), activity.currentModuleId);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment);
    }

    @Test
    public void homeSearchOpensTheSearchList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeData home = (HomeData) activity.getSupportFragmentManager().findFragmentByTag("HomeData");
        // Position 1 is the search row, as the first test asserts.
        HomeListAdapter.SearchViewHolder search = (HomeListAdapter.SearchViewHolder) home.recyclerView.findViewHolderForAdapterPosition(1);
        search.searchView.setText("chip");
        // The IME search action submits the query, and the list opens with DisplayType "Search".
        search.searchView.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertEquals("Search", list.getArguments().getString("DisplayType"));
    }
}
