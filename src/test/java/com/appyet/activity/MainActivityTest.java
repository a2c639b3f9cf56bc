/*
 * Drives MainActivity under Robolectric and checks which fragment fills main_content_frame, and
 * what the toolbar shows, after each user step. Every action is followed by settle(), borrowed
 * from FeedArticleListFragmentTest, so that queued work and fragment transactions finish before
 * the next lookup. Launch shows HomeData. Opening a module or a link replaces it with a
 * FeedArticleListFragment, whose displayType, module id or link are then read directly, and back
 * returns to HomeData.
 */
package com.appyet.activity;

import static app.feed.list.FeedArticleListFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.news.console.games.hitech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.feed.config.Constants;
import app.feed.list.FeedArticleListFragment;
import app.feed.ui.HomeData;
import app.main.listener.FragmentAttachListener;

/** The start: the home list at launch, a module tap, a shared link, and back with an attached fragment. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToHomeListAndTappingAModuleOpensItsList() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedItem item = new FeedItem();
        item.setFeedId(1L);
        item.setTitle("Alpha chip");
        // Inserted before the activity is built, so the list for module 1 already holds this item
        // when it opens.
        app.database.insertFeedItem(item);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        HomeData home = (HomeData) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Finds the adapter row whose id is 1 by scanning every row; the test relies on the home
        // list containing module 1.
        int row = -1;
        for (int i = 0; i < home.adapter.getItemCount(); i++) {
            if (Long.valueOf(1).equals(home.adapter.getItem(i).id)) row = i;
        }
        // Scrolling first makes the row laid out, because findViewHolderForAdapterPosition returns
        // null for rows without a bound view holder.
        home.recyclerView.scrollToPosition(row);
        settle();
        home.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();

        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertEquals(Constants.DisplayType.Module, list.displayType);
        assertEquals(Long.valueOf(1), list.moduleId);
        // The article sits at adapter position 1, so position 0 holds another row ahead of the
        // articles.
        assertEquals("Alpha chip", list.adapter.getItem(1).getTitle());
        assertEquals("Technology", activity.toolbar.getTitle().toString());
        // Back pops the module list and restores the app name as the toolbar title.
        activity.onBackPressed();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeData);
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle().toString());

        // The toolbar's navigation hands the host action to the list, which goes back home
        activity.openModule("Feed", 2L, null, true, false);
        settle();
        // The toolbar's last child is clicked as its navigation button, and the list's handling of
        // it lands on HomeData.
        activity.toolbar.getChildAt(activity.toolbar.getChildCount() - 1).performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeData);
    }

    @Test
    public void aViewLinkShowsItsFeedAsPreview() {
        // A VIEW intent carrying a feed URL makes the activity open that URL as a preview list
        // instead of the home list, keeping the link unchanged in previewLink.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:9/feed.xml"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertEquals(Constants.DisplayType.Preview, list.displayType);
        assertEquals("http://localhost:9/feed.xml", list.previewLink);
    }

    @Test
    public void backFirstPopsTheAttachedFragmentsChildBackStack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Fragment host = new Fragment();
        // The host goes on the activity back stack, so a second back press has something to pop.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, host).addToBackStack(null).commit();
        settle();
        FragmentManager children = host.getChildFragmentManager();
        // This child entry, on the host's own back stack, is what the first back press must
        // consume.
        children.beginTransaction().add(new Fragment(), "child").addToBackStack(null).commit();
        settle();
        // Registering the listener makes back consult the host's child fragment manager before the
        // activity's own.
        activity.setFragmentAttachListener(new FragmentAttachListener(activity, host));

        // The first back pops only the child entry and leaves the host added; the second pops the
        // host itself, revealing HomeData.
        activity.onBackPressed();
        settle();
        assertEquals(0, children.getBackStackEntryCount());
        assertTrue(host.isAdded());
        activity.onBackPressed();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeData);
    }
}
