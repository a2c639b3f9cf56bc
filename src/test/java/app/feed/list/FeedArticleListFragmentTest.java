/*
 * Drives the real MainActivity and its article-list fragment under Robolectric, on feed items
 * inserted straight into the app database. A test opens a module or a search through the activity,
 * calls settle() so background loads and main-looper posts finish, then reads the fragment's
 * adapter rows, view holders, menus and dialogs. The adapter list holds null entries for the
 * header and the placeholders, so titles() filters them out. Helpers reach rows by title and
 * re-read items from the database to see what the UI changed. Refresh tests also wait on the app's
 * active sync count while a local stub feed server answers.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.news.console.games.hitech.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.adapter.FeedItemAdapter;
import app.feed.config.Constants;
import app.feed.dialog.MenuBottomSheetDialog;
import app.helper.BackgroundTask;
import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.feeds.FeedServer;

/** The article list jobs, through MainActivity and the real fragment, on items stored in the database. */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {
    /**
     * Taken fresh in setUp for each test.
     */
    private ApplicationContext app;
    /**
     * Kept so a test can apply a configuration change to the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced in the preview test, which launches its own MainActivity with a view intent.
     */
    private MainActivity activity;

    /**
     * The activity is built through create, start and resume, then settled, so its startup loads
     * have finished before any test opens a module.
     */
    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets background tasks, their results and the delayed posts of the main looper run. */
    public static void settle() {
        // Four rounds give work started by one round's results, such as a reload posted after a
        // load finishes, its own pass to complete.
        for (int round = 0; round < 4; round++) {
            // An empty marker task. Waiting for it to report FINISHED, while idling the main
            // looper, gives earlier background work time to deliver its results.
            BackgroundTask<Void, Void, Void> marker = new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    return null;
                }
            };
            marker.execute();
            // The wait is capped at ten seconds of wall-clock time, so a marker that never
            // finishes cannot hang the test.
            long end = System.currentTimeMillis() + 10000;
            while (marker.getStatus() != BackgroundTask.TaskStatus.FINISHED && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                SystemClock.sleep(0);
                Thread.yield();
            }
            // Advances the main looper's clock by 700 ms so that delayed posts, not just immediate
            // ones, run before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
    }

    /**
     * The title is also used as the guid, so titles must differ within a feed. The date is epoch
     * millis, and the ordering tests depend on it. The tests read getFeedItemId from the returned
     * item after the insert.
     */
    private FeedItem add(long feedId, String title, long date) {
        FeedItem item = new FeedItem();
        item.setFeedId(feedId);
        item.setGuid(title);
        item.setTitle(title);
        item.setLink("http://localhost/" + feedId + "/" + date);
        item.setDescription(title + " text");
        item.setPubDate(new Date(date));
        app.database.insertFeedItem(item);
        return item;
    }

    private FeedArticleListFragment open(String type, Long moduleId) {
        // Opens the module of that type and id as the content fragment, then settles so its first
        // page is loaded.
        activity.openModule(type, moduleId, null, true, false);
        settle();
        return top();
    }

    private FeedArticleListFragment top() {
        // The cast throws ClassCastException if the fragment under this tag is not an article
        // list, so tests that open other module types read the toolbar instead.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private static List<String> titles(FeedArticleListFragment f) {
        List<String> titles = new ArrayList<>();
        // Null rows are the header and placeholder slots, which have no FeedItem.
        for (FeedItem item : f.adapter.getItems()) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    private static View row(FeedArticleListFragment f, String title) {
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            FeedItem item = f.adapter.getItem(i);
            if (item != null && item.getTitle().equals(title)) {
                // Scrolling first makes sure the row is laid out, so
                // findViewHolderForAdapterPosition does not return null for rows below the screen.
                f.recyclerView.scrollToPosition(i);
                settle();
                return f.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // The missing title becomes the assertion message.
        throw new AssertionError(title);
    }

    private FeedItem stored(FeedItem item) {
        // Re-reads the item from the database, so flags set through the UI (read, star, deleted)
        // are checked against storage rather than the test's own object.
        return app.database.getLatestFeedItems(List.of(item)).get(0);
    }

    private static void clickRow(ListView list, int position) {
        // Builds the row view from the list's adapter and clicks it with the position as the row
        // id, as a dialog list tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    @Test
    public void listsEachDisplayTypeWithHeaderAdsPagingAndEmptyView() {
        // Feed 1 gets "Alpha chip" (date 1000), feed 2 gets the starred "Gamma star" (2000) and
        // feed 4 gets "Episode one" (500).
        add(1, "Alpha chip", 1000);
        FeedItem star = add(2, "Gamma star", 2000);
        app.database.updateFeedItemStar(star.getFeedItemId(), true);
        add(4, "Episode one", 500);
        assertEquals(List.of("Alpha chip"), titles(open("Feed", 1L)));
        // Newest first: Gamma star at 2000 comes before Alpha chip at 1000.
        assertEquals(List.of("Gamma star", "Alpha chip"), titles(open("FeedGroup", 5L)));
        // Only the starred item is listed for this query module.
        assertEquals(List.of("Gamma star"), titles(open("FeedQuery", 6L)));
        assertEquals(List.of("Episode one"), titles(open("Media", 4L)));
        // The All list holds every stored item, here all three.
        assertEquals(3, titles(open("All", 9L)).size());
        activity.openSearch("chip");
        settle();
        assertEquals(Constants.DisplayType.Search, top().displayType);
        assertEquals(List.of("Alpha chip"), titles(top()));
        // Neither module has any stored items, so each shows its empty view.
        assertEquals(View.VISIBLE, open("Download", 8L).emptyView.getVisibility());
        assertEquals(View.VISIBLE, open("Feed", 3L).emptyView.getVisibility());

        // Dates count down from 100000, so "Tech 0" is the newest. Feed 1 now has 61 items,
        // counting the older Alpha chip.
        for (int i = 0; i < 60; i++) add(1, "Tech " + i, 100000 - i);
        FeedArticleListFragment f = open("Feed", 1L);
        List<FeedItem> rows = f.adapter.getItems();
        // header, 50 articles, a placeholder after the first and then after every 10
        assertEquals(56, rows.size());
        // Worked layout: header at 0 and Tech 0 at 1, then placeholders at 2, 13, 24, 35 and 46,
        // each followed by ten articles, with the last nine of the first 50 at 47–55. That makes 1
        // + 50 + 5 = 56 rows.
        assertNull(rows.get(0));
        assertEquals("Tech 0", rows.get(1).getTitle());
        assertNull(rows.get(2));
        assertNull(rows.get(13));
        // The header's view type is -1 and a placeholder's is 0.
        assertEquals(-1, f.adapter.getItemViewType(0));
        assertEquals(0, f.adapter.getItemViewType(2));
        FeedItemAdapter.AdViewHolder ad = (FeedItemAdapter.AdViewHolder) f.recyclerView.findViewHolderForAdapterPosition(2);
        // The placeholder holder's layout has been filled with one child view.
        assertEquals(1, ad.adViewLayout.getChildCount());

        List<Integer> inserted = new ArrayList<>();
        // Records where each newly loaded page is reported as inserted.
        f.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // Scrolling to the last row triggers the next page. It holds the remaining 11 of feed 1's
        // 61 items.
        f.recyclerView.scrollToPosition(55);
        settle();
        assertEquals(61, titles(f).size());
        // the page is reported inserted after the 56 rows there were
        assertEquals(List.of(56), inserted);
        // the next page keeps the spacing: 10 articles after the placeholder at 46, then one at 57
        assertNull(rows.get(57));
        // That page was short, so the fragment marks the end as reached, and a further onLoadMore
        // does not add rows.
        assertTrue(f.endReached);
        f.scrollListener.onLoadMore(3);
        settle();
        assertEquals(61, titles(f).size());
    }

    @Test
    public void aRebuiltScrollListenerLoadsThePageAfterTheRowsShown() {
        // 110 items make two full 50-item pages plus a page of 10.
        for (int i = 0; i < 110; i++) add(1, "Tech " + i, 100000 - i);
        FeedArticleListFragment f = open("Feed", 1L);
        f.scrollListener.onLoadMore(1);
        settle();
        // One onLoadMore(1) after the first page brings the list to 100 articles.
        assertEquals(100, titles(f).size());
        // as a turn or a new layout does
        f.setupScrollListener();
        // The rebuilt listener is called with the same page number, yet the next call still loads
        // items 100–109 rather than reloading rows already shown.
        f.scrollListener.onLoadMore(1);
        settle();
        assertEquals(110, titles(f).size());
        assertEquals("Tech 109", titles(f).get(109));
    }

    @Test
    public void eachLayoutInflatesAndBindsItsRows() {
        FeedItem plain = add(1, "Alpha chip", 2000);
        app.database.updateFeedItemStar(plain.getFeedItemId(), true);
        // A second item with three thumbnails, so the rich list layout can pick its
        // three-thumbnail row type.
        FeedItem three = new FeedItem();
        three.setFeedId(1L);
        three.setTitle("Three thumbs");
        three.setPubDate(new Date(1000));
        three.setThumbnail("http://localhost/0.png");
        three.setThumbnail1("http://localhost/1.png");
        three.setThumbnail2("http://localhost/2.png");
        app.database.insertFeedItem(three);
        FeedArticleListFragment f = open("Feed", 1L);
        // Runs every layout value from the resources plus CARD_LIST, checking each one rebinds the
        // starred Alpha chip row.
        List<String> layouts = new ArrayList<>(List.of(activity.getResources().getStringArray(R.array.feedui_layout_values)));
        layouts.add("CARD_LIST");
        for (String layout : layouts) {
            // The adapter's viewStyle must follow the picked layout.
            f.onLayoutSelected(layout);
            settle();
            assertEquals(layout, f.adapter.viewStyle);
            FeedItemAdapter.FeedItemViewHolder holder = (FeedItemAdapter.FeedItemViewHolder) f.recyclerView.getChildViewHolder(row(f, "Alpha chip"));
            assertNotNull(layout, holder.thumb);
            assertEquals(layout, "Alpha chip", holder.title.getText().toString());
            // Some layouts have no star icon, subtitle or date view, so those checks run only when
            // the holder has the view. Subtitle and date are skipped in compact mode.
            if (holder.starIcon != null) assertEquals(layout, View.VISIBLE, holder.starIcon.getVisibility());
            if (holder.subtitle != null && !f.adapter.compactMode) assertEquals(layout, "Tech News", holder.subtitle.getText().toString());
            if (holder.pubDate != null && !f.adapter.compactMode) assertFalse(layout, holder.pubDate.getText().toString().isEmpty());
        }
        f.onLayoutSelected("LIST_RICH");
        settle();
        FeedItemAdapter.FeedItemViewHolder card = (FeedItemAdapter.FeedItemViewHolder) f.recyclerView.getChildViewHolder(row(f, "Three thumbs"));
        // In LIST_RICH the three-thumbnail item gets view type 30 and shows both extra thumbnails.
        assertEquals(30, card.getItemViewType());
        assertEquals(View.VISIBLE, card.thumb1.getVisibility());
        assertEquals(View.VISIBLE, card.thumb2.getVisibility());
    }

    @Test
    public void optionsMenuLayoutSortReadStateMarkAllReadAndDeleteWithUndo() {
        FeedItem older = add(1, "Older", 1000);
        add(1, "Newer", 2000);
        // Only Older is read, so hiding read items leaves just Newer.
        app.database.updateFeedItemRead(older, true);
        FeedArticleListFragment f = open("Feed", 1L);

        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        settle();
        // The layout picker is found under this fragment tag; row 10 of its list is GRID.
        LayoutPickerDialog picker = (LayoutPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        clickRow(((AlertDialog) picker.getDialog()).getListView(), 10);
        // The choice is stored on the module as well as in the adapter.
        assertEquals("GRID", f.module.getLayout());
        assertEquals("GRID", f.adapter.viewStyle);

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Sort option 1 is saved as the sort order and lists oldest first.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        assertEquals(1, app.preferences.getSortOrder());
        assertEquals(List.of("Older", "Newer"), titles(top()));
        // the picked layout is stored with the module, so the reload keeps it
        assertEquals("GRID", top().adapter.viewStyle);

        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        settle();
        assertEquals(List.of("Newer"), titles(top()));
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        settle();
        assertEquals(2, titles(top()).size());

        // Mark all read asks for confirmation; the positive button marks every item of module 1
        // read.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, app.database.getUnreadCount(app.database.getModule(1L)));

        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        // Delete all read asks in a different dialog type, confirmed with its own button; both
        // items are read by then, so the list empties.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
        assertTrue(titles(top()).isEmpty());
        // The snackbar's undo action restores both deleted items.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertEquals(2, titles(top()).size());

        // With deletion disallowed, rebuilding the menu hides delete-all while sorting stays
        // visible.
        app.metadata.MetadataSetting.IsAllowDelete = false;
        activity.invalidateOptionsMenu();
        settle();
        MenuItem deleteAll = activity.toolbar.getMenu().findItem(R.id.menu_delete_all);
        assertFalse(deleteAll.isVisible());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_sortby).isVisible());

        // the All list has no module: it marks the rows it shows
        FeedItem other = add(2, "Other", 3000);
        // Other belongs to feed 2, so only the All list's own rows can mark it.
        open("All", 9L);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(stored(other).getIsRead());
    }

    @Test
    public void pullToRefreshSyncsAndShowsTheNewItems() throws Exception {
        // Lets any sync started at launch finish first, so the refreshes below are the only syncs
        // counted.
        awaitSync();
        // The stub feed server listens on the fixed port the feed tests use; it is stopped in
        // finally even if an assertion fails.
        FeedServer server = FeedServer.start(18080);
        try {
            // a Feed module syncs only itself
            FeedArticleListFragment world = open("Feed", 3L);
            assertTrue(titles(world).isEmpty());
            // Module 3 is empty until its refresh syncs it, and the Feed refresh shows no toast.
            world.onRefresh();
            awaitSync();
            assertFalse(titles(world).isEmpty());
            // other lists start a full sync, with a toast
            FeedArticleListFragment group = open("FeedGroup", 5L);
            assertTrue(titles(group).isEmpty());
            // A group refresh shows the sync-started toast at once, before the sync ends.
            group.onRefresh();
            assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
            awaitSync();
            assertFalse(titles(group).isEmpty());
        } finally {
            server.stop();
        }
    }

    private void awaitSync() {
        // Settles at least once, and keeps going while any sync is active, for up to twenty
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        do {
            settle();
        } while (app.getActiveSyncCount() > 0 && System.currentTimeMillis() < end);
        // One more settle delivers the reload that follows the last sync.
        settle();
    }

    @Test
    public void aPreviewWithoutAFeedShowsTheEmptyViewAndItsArticlesMarkNoStoredOneRead() throws Exception {
        // Port 0 lets the server choose a free port, and getPort gives the one to build URLs with.
        FeedServer server = FeedServer.start(0);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + server.getPort() + "/missing.xml"));
            // A view intent for a feed the server does not have opens a preview whose list shows
            // its empty view.
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            settle();
            assertEquals(View.VISIBLE, top().emptyView.getVisibility());
            // opening an article of a working preview leaves the stored article with its id unread
            FeedItem stored = add(1, "Stored", 1000);
            intent.setData(Uri.parse("http://localhost:" + server.getPort() + "/feeds/tech-rss.xml"));
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            settle();
            // The list is copied because clicking a row can change the adapter's items during the
            // loop.
            for (FeedItem item : new ArrayList<>(top().adapter.getItems()))
                if (item != null && item.getFeedItemId().equals(stored.getFeedItemId())) row(top(), item.getTitle()).performClick();
            settle();
            assertTrue(activity.isOverlayShown());
            assertFalse(stored(stored).getIsRead());
        } finally {
            server.stop();
        }
    }

    @Test
    public void toolbarShowsTheListTitleBesideTheSearchHintAndTheForumModuleName() {
        // Module 3 is titled "World".
        open("Feed", 3L);
        View hint = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, hint.getVisibility());
        TextView title = null;
        for (int i = 0; i < activity.toolbar.getChildCount(); i++)
            if (activity.toolbar.getChildAt(i) instanceof TextView && activity.toolbar.getChildAt(i) != hint) title = (TextView) activity.toolbar.getChildAt(i);
        assertEquals("World", title.getText().toString());
        // A title with width that ends at or before the hint's left edge sits beside the hint
        // without overlapping it.
        assertTrue(title.getWidth() > 0 && title.getRight() <= hint.getLeft());
        // A forum module is not an article list, so its name is read from the toolbar title.
        activity.openModule("Forum", 10L, null, true, false);
        settle();
        assertEquals("Community", activity.toolbar.getTitle().toString());
    }

    @Test
    public void searchFromAllListOpensSearchListAndSavesSuggestion() {
        add(1, "Beta phone", 1000);
        add(2, "Gamma star", 2000);
        FeedArticleListFragment all = open("All", 9L);
        // Submitting the query from the All list opens a separate Search list.
        all.searchView.setQuery("phone", true);
        settle();
        assertEquals(Constants.DisplayType.Search, top().displayType);
        assertEquals(List.of("Beta phone"), titles(top()));
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".suggestion.provider/suggestions");
        // The submitted query is saved in the suggestion provider's "query" column.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("phone", cursor.getString(cursor.getColumnIndex("query")));
        }
        activity.onBackPressed();
        settle();
        // a suggestion click puts the suggestion in the field (and submits it)
        Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://" + activity.getPackageName()
                + ".suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{"ph"}, null);
        all.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, suggestions,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Clicking suggestion 0 copies "phone" into that field.
        all.onSuggestionClick(0);
        assertEquals("phone", all.searchView.getQuery().toString());
    }

    @Test
    public void tapOpensArticleAndLongPressMenuTogglesAndDeletes() {
        FeedItem first = add(1, "First", 2000);
        FeedItem second = add(1, "Second", 1000);
        FeedArticleListFragment f = open("Feed", 1L);
        // The title colour of an unread row, kept for comparison after the article has been
        // opened.
        int unread = ((FeedItemAdapter.FeedItemViewHolder) f.recyclerView.getChildViewHolder(row(f, "First"))).title.getCurrentTextColor();

        // A tap opens the article overlay with that title and marks the stored item read.
        row(f, "First").performClick();
        settle();
        assertTrue(activity.isOverlayShown());
        assertEquals("First", ((TextView) activity.articlePager.findViewById(R.id.article_title)).getText().toString());
        assertTrue(stored(first).getIsRead());
        activity.onBackPressed();
        settle();
        assertFalse(activity.isOverlayShown());
        // the reload after the sheet is down draws the opened row as read
        assertFalse(unread == ((FeedItemAdapter.FeedItemViewHolder) f.recyclerView.getChildViewHolder(row(f, "First"))).title.getCurrentTextColor());

        // Each menu action long-presses the row again, because the sheet closes after every
        // action.
        menuItem(f, "Second", R.id.feeditem_context_menu_toggle_star).performClick();
        settle();
        assertTrue(stored(second).getIsStar());
        FeedItemAdapter.FeedItemViewHolder holder = (FeedItemAdapter.FeedItemViewHolder) f.recyclerView.getChildViewHolder(row(f, "Second"));
        assertEquals(View.VISIBLE, holder.starIcon.getVisibility());
        menuItem(f, "Second", R.id.feeditem_context_menu_toggle_read).performClick();
        settle();
        assertTrue(stored(second).getIsRead());
        // A Feed list has no go-to-channel entry in this menu.
        assertNull(menuItem(f, "Second", R.id.feeditem_context_menu_goto_channel));
        menuItem(f, "Second", R.id.feeditem_context_menu_delete).performClick();
        settle();
        // Delete marks the item deleted in storage and removes it from the list; the snackbar undo
        // restores both.
        assertTrue(stored(second).getIsDeleted());
        assertEquals(List.of("First"), titles(f));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertFalse(stored(second).getIsDeleted());
        assertEquals(2, titles(top()).size());
    }

    /** Long-presses the row and returns the bottom-sheet menu's row for that item id, or null. */
    private View menuItem(FeedArticleListFragment f, String title, int itemId) {
        row(f, title).performLongClick();
        settle();
        // The long press opens this bottom sheet as the latest dialog.
        MenuBottomSheetDialog dialog = (MenuBottomSheetDialog) ShadowDialog.getLatestDialog();
        ViewGroup menu = (ViewGroup) dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The first child of the bottom sheet holds one view per menu entry, each tagged with its
        // MenuItem.
        menu = (ViewGroup) menu.getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            Object tag = menu.getChildAt(i).getTag();
            if (tag instanceof MenuItem && ((MenuItem) tag).getItemId() == itemId) return menu.getChildAt(i);
        }
        // Dismisses the sheet when no entry matched, so the next long press opens a fresh one.
        dialog.dismiss();
        return null;
    }

    @Test
    public void scrollTogglesToolbarSheetHidingReloadsAndTurningRespaces() {
        for (int i = 0; i < 30; i++) add(1, "Tech " + i, 100000 - i);
        FeedArticleListFragment f = open("Feed", 1L);
        // Dragging up by 600 px hides the toolbar, and dragging back by 600 px shows it again.
        drag(f.recyclerView, 600);
        assertFalse(activity.isToolbarShown());
        drag(f.recyclerView, -600);
        assertTrue(activity.isToolbarShown());

        row(f, "Tech 0").performClick();
        settle();
        // Late is newer than all 30 items. Closing the opened article with a reload puts it first,
        // after the header.
        add(1, "Late", 200000);
        activity.hideOverlay(null, true);
        settle();
        assertEquals("Late", f.adapter.getItem(1).getTitle());

        // In one column the first placeholder follows a single article, at 2.
        assertNull(f.adapter.getItem(2));
        // A wide landscape screen gives the layout two columns. The configuration change keeps the
        // same fragment, which re-spaces its rows.
        RuntimeEnvironment.setQualifiers("w1000dp-h600dp-land");
        controller.configurationChange();
        settle();
        // two columns: the first placeholder comes after two articles
        assertEquals(f, top());
        assertNotNull(f.adapter.getItem(2));
        // With two columns the placeholder follows two articles, so it moves from 2 to 3.
        assertNull(f.adapter.getItem(3));
    }

    private static void drag(RecyclerView view, int dy) {
        long now = SystemClock.uptimeMillis();
        // Down at y 300 and up at 300 − dy 100 ms later around the scroll, so the list sees one
        // whole gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.scrollBy(0, dy);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300 - dy, 0));
        settle();
    }

    @Test
    public void placeholderSpacingFollowsTheLayout() {
        // Module 1 is opened only so the fragment has a module whose layout can be set.
        FeedArticleListFragment f = open("Feed", 1L);
        // Null positions per layout: LIST and CARD_MAGAZINE after 1 article, then every 10; GRID
        // and CARD_MAGAZINE_X3 after 3, then every 15; TILE and CARD_MAGAZINE_FLAT_X2 after 2,
        // then every 10. For GRID, 40 items give 3 + 15 + 15 + 7 articles with nulls at 3, 19 and
        // 35.
        String[][] expected = {{"LIST", "[1, 12, 23, 34]"}, {"CARD_MAGAZINE", "[1, 12, 23, 34]"}, {"GRID", "[3, 19, 35]"},
                {"TILE", "[2, 13, 24, 35]"}, {"CARD_MAGAZINE_X3", "[3, 19, 35]"}, {"CARD_MAGAZINE_FLAT_X2", "[2, 13, 24, 35]"}};
        for (String[] layout : expected) {
            f.module.setLayout(layout[0]);
            List<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < 40; i++) items.add(new FeedItem());
            // Fresh, empty items with no header, so the indices reflect placeholder spacing alone.
            f.addPlaceholders(items, false, false);
            List<Integer> nulls = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) if (items.get(i) == null) nulls.add(i);
            assertEquals(layout[0], layout[1], nulls.toString());
            // spacing again (as on turning) strips the old placeholders first
            f.addPlaceholders(items, true, false);
            // The count stays at 40 articles plus the same number of placeholders, so old
            // placeholders are not doubled.
            assertEquals(layout[0], 40 + nulls.size(), items.size());
        }
    }

    @Test
    public void viewTypesFollowPositionStyleAndThumbnails() {
        FeedItem plain = new FeedItem();
        FeedItem three = new FeedItem();
        three.setThumbnail("a");
        three.setThumbnail1("b");
        three.setThumbnail2("c");
        // Positions: 0 the header null, 1 a plain item, 2 a placeholder null, 3 a three-thumbnail
        // item.
        List<FeedItem> items = new ArrayList<>(java.util.Arrays.asList(null, plain, null, three));
        // Each style row gives the expected view type for the plain item, then for the
        // three-thumbnail one. An unknown style falls back to 1 and 2.
        String[][] styles = {{"LIST_RICH", "31", "30"}, {"GRID", "27", "15"}, {"UNKNOWN", "1", "2"}};
        for (String[] style : styles) {
            FeedItemAdapter adapter = new FeedItemAdapter(app, items, null, new java.util.Hashtable<>(), new java.util.Hashtable<>(),
                    R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, 0, false, true, style[0], true, 2);
            assertEquals(-1, adapter.getItemViewType(0));
            assertEquals(Integer.parseInt(style[1]), adapter.getItemViewType(1));
            assertEquals(0, adapter.getItemViewType(2));
            assertEquals(Integer.parseInt(style[2]), adapter.getItemViewType(3));
        }
        // without a card layout, three thumbnails still get the list type; action bar mode 2 the short header
        FeedItemAdapter noCard = new FeedItemAdapter(app, items, null, new java.util.Hashtable<>(), new java.util.Hashtable<>(),
                R.layout.feeditem_grid_item_classic_simple, -1, 0, true, false, "GRID", false, 4);
        assertEquals(27, noCard.getItemViewType(3));
        // Action bar mode 2 makes the header at 0 report -2 instead of -1.
        app.actionBarMode = 2;
        assertEquals(-2, noCard.getItemViewType(0));
    }
}
