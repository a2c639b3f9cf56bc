/*
 * Checks, under Robolectric, how the home-screen adapters bind a short list of HomeItem rows:
 * group titles, item titles, badges, selection colours, thumbnails and the search row. The static
 * helpers are shared with other tests in this package. show() puts an adapter on a laid-out
 * RecyclerView, and item() and rows() build the fixed rows. recording() gives a HomeData that
 * collects every query its search row reports. Each test builds a list, lays it out, reads view
 * holders by adapter position, then rebinds or swaps the items and reads the holders again.
 */
package app.feed.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.news.console.games.hitech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.HomeData;
import app.feed.ui.HomeData.HomeItem;

@RunWith(RobolectricTestRunner.class)
public class HomeAdaptersTest {
    /**
     * Robolectric's application cast to the app's own context type, which the adapters take in
     * their constructors.
     */
    private final ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the first layout pass run, so holders exist for every row that
     * fits. findViewHolderForAdapterPosition returns null for a row that was not laid out, which
     * would turn the casts in the tests into null dereferences.
     */
    static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The -1, -1 layout params are MATCH_PARENT for both sides, so the list is given the
        // activity's full size and lays out all the test rows.
        activity.setContentView(list, new ViewGroup.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * header is true only for the "_HEADER" type. The badge text fills both subtitle and badge.
     * Every row gets one image URL, so a first bind sets up a thumbnail request that later rebinds
     * can be checked to clear.
     */
    static HomeItem item(Long id, String type, String title, String badge, boolean selected) {
        HomeItem item = new HomeItem();
        item.id = id;
        item.type = type;
        item.header = "_HEADER".equals(type);
        item.title = title;
        item.subtitle = badge;
        item.badge = badge;
        item.selected = selected;
        item.imageUrls = Arrays.asList("http://localhost/icon.png");
        return item;
    }

    /**
     * The list is a mutable ArrayList so tests can insert a search row at 1. That insert shifts
     * the group to 2, Technology (id 1, badge "3") to 3 and the selected Science (id 2, no badge)
     * to 4.
     */
    static List<HomeItem> rows() {
        return new ArrayList<>(Arrays.asList(item(null, "_HEADER", null, null, false),
                item(null, "_GROUP", "Feeds", null, false), item(1L, "Feed", "Technology", "3", false),
                item(2L, "Feed", "Science", null, true)));
    }

    /**
     * The holders declare their badge field as Object, so the tests cast it here before reading
     * visibility or content description.
     */
    static badgeview.BadgeView badge(Object badge) {
        return (badgeview.BadgeView) badge;
    }

    /** A HomeData that records the queries its search rows hand it. */
    static HomeData recording(final List<String> searches) {
        // Only onSearch is overridden; each reported query, including null, is appended in the
        // order it arrives.
        return new HomeData() {
            @Override
            public void onSearch(String query) {
                searches.add(query);
            }
        };
    }

    @Test
    public void homeListBindsRowsBadgesSelectionAndSearch() {
        List<String> searches = new ArrayList<>();
        HomeData callback = recording(searches);
        List<HomeItem> items = rows();
        // With the search row at 1, the rows are header 0, search 1, group 2, Technology 3 and
        // Science 4, which is what the casts below rely on.
        items.add(1, item(null, "_SEARCH", null, null, false));
        HomeListAdapter adapter = new HomeListAdapter(context, callback, items, R.layout.home_item_row, true, false);
        RecyclerView list = show(adapter);

        assertEquals("Feeds", ((HomeListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(2)).titleView.getText().toString());
        HomeListAdapter.ItemViewHolder technology = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals("Technology", technology.title.getText().toString());
        // The badge count is read back through its content description rather than any text field.
        assertEquals("3", badge(technology.badge).getContentDescription().toString());
        assertEquals(View.VISIBLE, technology.subtitle.getVisibility());
        assertEquals(context.getColor(R.color.home_item_background), ((ColorDrawable) technology.root.getBackground()).getColor());
        HomeListAdapter.ItemViewHolder science = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(4);
        // Science has no badge string but is selected, so the badge stays visible and shows the
        // check mark instead of a count.
        assertEquals(View.VISIBLE, badge(science.badge).getVisibility());
        assertEquals("√", badge(science.badge).getContentDescription().toString());
        assertEquals(context.getColor(R.color.home_item_background_selected), ((ColorDrawable) science.root.getBackground()).getColor());
        // a row without images shows no picture of the row it was before
        items.get(4).imageUrls = null;
        // The same holder is rebound in place for position 4, now with null imageUrls. A null
        // controller shows the earlier bind's image request was dropped and not left on the reused
        // view.
        adapter.onBindViewHolder(science, 4);
        assertNull(science.thumb.getController());

        // the unread count replaces the check once the row is no longer the selected one
        List<HomeItem> changed = rows();
        // In the new list the selection moves from Science to Technology, and Science gets an
        // unread count of "5". The search row is inserted again so the positions match the first
        // layout.
        changed.get(2).selected = true;
        changed.get(3).selected = false;
        changed.get(3).badge = "5";
        changed.add(1, item(null, "_SEARCH", null, null, false));
        adapter.setItems(changed);
        // setItems only schedules the rebind; idling the looper lets the RecyclerView lay out
        // again before the holders are read.
        shadowOf(Looper.getMainLooper()).idle();
        science = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(4);
        assertEquals("5", badge(science.badge).getContentDescription().toString());
        technology = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals("√", badge(technology.badge).getContentDescription().toString());

        // the search row submits the trimmed query, and a tap on its clear icon reports null
        ClearableEditText search = ((HomeListAdapter.SearchViewHolder) list.findViewHolderForAdapterPosition(1)).searchView;
        search.setText(" chips ");
        // The IME search action submits the field, and " chips " is expected to arrive trimmed as
        // "chips".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(search.getCompoundDrawables()[0]);
        // Compound drawables are ordered left, top, right, bottom, so with text present there is
        // no left icon and the right one is the clear icon.
        assertTrue(search.getCompoundDrawables()[2] != null);
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. An
        // ACTION_UP two pixels from the right edge falls on the clear icon, which empties the
        // field and reports null as the second recorded query.
        search.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
        assertEquals(Arrays.asList("chips", null), searches);
        assertEquals("", search.getText().toString());
    }

    @Test
    public void exploreAndOtherHomeListsBindTitlesBadgesAndHeaders() {
        List<String> searches = new ArrayList<>();
        HomeData sections = recording(searches);
        List<HomeItem> items = rows();
        items.add(1, item(null, "_SEARCH", null, null, false));
        // Uses the same row order as the home list, with the search row at 1, so Technology is at
        // 3 and the selected Science at 4.
        ExploreListAdapter explore = new ExploreListAdapter(context, sections, items, R.layout.home_item_row);
        RecyclerView list = show(explore);
        // its search row hands the trimmed query, and null for a cleared field, to HomeData
        ClearableEditText search = ((ExploreListAdapter.ExploreSearchHolder) list.findViewHolderForAdapterPosition(1)).searchEdit;
        search.setText(" mars ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        long now = SystemClock.uptimeMillis();
        search.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
        assertEquals(Arrays.asList("mars", null), searches);
        ExploreListAdapter.ExploreItemHolder technology = (ExploreListAdapter.ExploreItemHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals("Technology", technology.titleView.getText().toString());
        assertEquals("3", badge(technology.badgeView).getContentDescription().toString());
        assertEquals("√", badge(((ExploreListAdapter.ExploreItemHolder) list.findViewHolderForAdapterPosition(4)).badgeView).getContentDescription().toString());
        // Index 3 of the list is Technology. Clearing its images and rebinding its own holder must
        // drop the thumbnail request, just as in the home list.
        items.get(3).imageUrls = null;
        explore.onBindViewHolder(technology, 3);
        assertNull(technology.thumbView.getController());

        // This adapter gets rows() without a search row, so the group is at 1, Technology at 2 and
        // Science at 3.
        HomeListAdapter2 home2 = new HomeListAdapter2(context, rows(), R.layout.home_item_row, true);
        list = show(home2);
        HomeListAdapter2.HomeItemHolder row = (HomeListAdapter2.HomeItemHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals("Technology", row.titleView.getText().toString());
        assertEquals("3", badge(row.badgeView).getContentDescription().toString());
        // Here the selected Science row, with no badge text, hides its badge rather than showing a
        // check.
        assertEquals(View.GONE, badge(((HomeListAdapter2.HomeItemHolder) list.findViewHolderForAdapterPosition(3)).badgeView).getVisibility());
        // getItemId returns the HomeItem id: position 3 holds Science, whose id is 2.
        assertEquals(2L, home2.getItemId(3));

        HomeListAdapter3 home3 = new HomeListAdapter3(context, rows(), R.layout.home_item_row);
        list = show(home3);
        assertEquals("Feeds", ((HomeListAdapter3.GroupViewHolder) list.findViewHolderForAdapterPosition(1)).titleView.getText().toString());
        // In this adapter the unselected Technology row hides its badge even though its count is
        // "3", while the selected Science row shows one.
        assertEquals(View.GONE, badge(((HomeListAdapter3.ItemViewHolder) list.findViewHolderForAdapterPosition(2)).badge).getVisibility());
        assertEquals(View.VISIBLE, badge(((HomeListAdapter3.ItemViewHolder) list.findViewHolderForAdapterPosition(3)).badge).getVisibility());
        HomeListAdapter3.ItemViewHolder recycled = (HomeListAdapter3.ItemViewHolder) list.findViewHolderForAdapterPosition(2);
        // The adapter's items field is changed directly, and the holder at 2 is rebound from it to
        // check that a row without images clears its thumbnail.
        home3.items.get(2).imageUrls = null;
        home3.onBindViewHolder(recycled, 2);
        assertNull(recycled.thumbView.getController());
        List<HomeItem> fewer = rows();
        // Removing index 2 drops Technology, leaving header, group and Science. After the looper
        // runs, only three children remain and Science has moved up to position 2.
        fewer.remove(2);
        home3.setItems(fewer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        assertEquals("Science", ((HomeListAdapter3.ItemViewHolder) list.findViewHolderForAdapterPosition(2)).titleView.getText().toString());
    }
}
