package com.appyet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumPostsActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.news.console.games.hitech.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.feed.ads.AdHelper;
import app.feed.config.Constants;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.ModulePagerFragment;
import app.feed.dialog.HostCallbacks;
import app.feed.ui.HomeData;
import app.forum.account.ForumTopicFragment;
import app.main.listener.FragmentAttachListener;
import app.util.DateFormatter;
import app.util.DisplayUtils;
import app.util.Logger;

/**
 * The launcher: a toolbar (with the app-bar search hint and the tab strip) over the content frame,
 * where the home list, a module's articles or a forum module is shown, an ad banner at the
 * bottom, and a bottom sheet that pages through the articles opened from a list.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnArticleSelectedListener, ForumTopicFragment.OnForumSelectedListener {
    public ApplicationContext appContext;
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public RelativeLayout tabFrame;
    public RelativeLayout adFrame;
    public BottomSheetBehaviorEx bottomSheetBehavior;
    public ViewPager articlePager;
    public List<FeedItem> articles = new ArrayList<FeedItem>();
    public Fragment currentFragment;
    public FragmentAttachListener fragmentAttachListener;
    public Long currentModuleId;
    public boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation is the host's own action, handed on to the list that registered
        // itself with setCurrentFragment.
        toolbar.setNavigationOnClickListener(v -> {
            if (currentFragment instanceof HostCallbacks) {
                ((HostCallbacks) currentFragment).onHostAction();
            }
        });
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        adFrame = findViewById(R.id.main_ad_frame);
        articlePager = findViewById(R.id.article_pager);
        articlePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markArticleRead(position);
            }
        });

        bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshUnreadCounts();
                }
            }

            @Override
            public void onSlide(View view, float slideOffset) {
            }
        });

        // Back on the home list, the toolbar loses the title and search hint of the list it left.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeData) {
                    resetToolbar();
                    findViewById(R.id.app_bar_search).setVisibility(View.GONE);
                }
            }
        });

        if (savedInstanceState == null) {
            if (!showPreview(getIntent())) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content_frame, new HomeData(), "HomeData")
                        .commit();
            }
            appContext.syncManager.syncAll(false);
        }
        updateAdView();
    }

    /** A finished sync changes the unread counts of the home list. */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnreadCounts();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(appContext.syncRefreshAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPreview(intent);
    }

    /**
     * An http(s) link that opened the app is shown as a Preview list of that feed.
     */
    public boolean showPreview(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        Uri link = intent.getData();
        if (!"http".equals(link.getScheme()) && !"https".equals(link.getScheme())) {
            return false;
        }
        Bundle arguments = new Bundle();
        arguments.putString("DisplayType", "Preview");
        arguments.putString("PreviewLink", link.toString());
        arguments.putString("PreviewTitle", link.getHost());
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .commitAllowingStateLoss();
        return true;
    }

    /**
     * Shows a module in the content frame: a Forum module in its pager, every other kind as an
     * article list of that display type ("All" as the list of all articles).
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = ModulePagerFragment.newInstance(moduleId);
        } else {
            fragment = new FeedArticleListFragment();
            Bundle arguments = new Bundle();
            if (!Constants.DisplayType.All.name().equals(type)) {
                arguments.putString("DisplayType", type);
                arguments.putLong("ModuleId", moduleId);
            }
            fragment.setArguments(arguments);
        }
        currentModuleId = moduleId;
        hideOverlay(null, false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * The home search row: a query opens the Search list for it (back returns home); null (the
     * row was cleared) closes a Search list that is on top.
     */
    public void openSearch(String query) {
        FragmentManager manager = getSupportFragmentManager();
        if (query == null) {
            Fragment top = manager.findFragmentByTag("ContentFrameFragment");
            if (top instanceof FeedArticleListFragment && ((FeedArticleListFragment) top).displayType == Constants.DisplayType.Search && manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("DisplayType", "Search");
        arguments.putString("SearchTerm", query);
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(arguments);
        manager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the module again, for example after its forum account signed out.
     */
    public void refreshModule(boolean animate, boolean addToBackStack, long moduleId) {
        Module module = appContext.database.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, animate);
        }
    }

    /**
     * A forum sign-in (3) or sign-up (7) started from the account tab reopens the module, so its
     * account card shows the signed-in user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && data != null) {
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Override
    public void showArticleList(List<FeedItem> items, Module module, Constants.DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        if (items == null || position < 0 || position >= items.size() || items.get(position) == null) {
            return;
        }
        articles = new ArrayList<FeedItem>();
        int current = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                continue;
            }
            if (i == position) {
                current = articles.size();
            }
            articles.add(items.get(i));
        }
        articlePager.setAdapter(new ArticlePagerAdapter());
        articlePager.setCurrentItem(current, false);
        markArticleRead(current);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void markArticleRead(int position) {
        if (position < 0 || position >= articles.size()) {
            return;
        }
        FeedItem item = articles.get(position);
        // Only the database changes: the list's own item stays unread, so its reload redraws the row.
        // Preview items (feed -1) are not stored; their ids 0, 1, 2 would name stored items.
        if (!item.getIsRead() && item.getFeedId() != -1L) {
            try {
                appContext.database.updateFeedItemRead(item, true);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * One page per article: title, feed title, date, text and a button that opens its link.
     */
    public class ArticlePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final FeedItem item = articles.get(position);
            View page = LayoutInflater.from(MainActivity.this).inflate(R.layout.article_page, container, false);
            ((TextView) page.findViewById(R.id.article_title)).setText(item.getTitle());
            Feed feed = item.getFeed();
            if (feed != null && appContext.feedCache.feedsById != null && appContext.feedCache.feedsById.get(feed.getFeedId()) != null) {
                feed = appContext.feedCache.feedsById.get(feed.getFeedId());
            }
            ((TextView) page.findViewById(R.id.article_feed)).setText(feed == null ? null : feed.getTitle());
            ((TextView) page.findViewById(R.id.article_date)).setText(item.getPubDate() == null ? null : DateFormatter.formatDate(appContext, item.getPubDate(), TimeZone.getDefault()));
            ((TextView) page.findViewById(R.id.article_text)).setText(item.getDescription() != null ? Html.fromHtml(item.getDescription()) : item.getSnippet());
            View open = page.findViewById(R.id.article_open);
            open.setVisibility(item.getLink() == null ? View.GONE : View.VISIBLE);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public boolean isOverlayShown() {
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Puts the article sheet down; the list under it reloads through its sheet callback.
     */
    public void hideOverlay(Runnable endAction, boolean animate) {
        if (isOverlayShown()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        if (endAction != null) {
            endAction.run();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        Intent intent = new Intent(this, ForumPostsActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId == null ? 0L : moduleId.longValue());
        intent.putExtra("ARG_FORUM_ID", forumId);
        intent.putExtra("ARG_TOPIC_ID", topicId);
        startActivity(intent);
    }

    public void setFragmentAttachListener(FragmentAttachListener listener) {
        this.fragmentAttachListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (isOverlayShown()) {
            hideOverlay(null, true);
            return;
        }
        if (fragmentAttachListener != null && fragmentAttachListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarShown = false;
        appBarLayout.setExpanded(false, true);
        if (endAction != null) {
            endAction.run();
        }
    }

    public void showToolbar(Runnable endAction) {
        toolbarShown = true;
        appBarLayout.setExpanded(true, true);
        if (endAction != null) {
            endAction.run();
        }
    }

    /**
     * Back to the plain toolbar: shown, with the app's name as title.
     */
    public void resetToolbar() {
        showToolbar(null);
        setToolbarTitle(getString(R.string.app_name));
        toolbar.setNavigationIcon(null);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    }

    /**
     * The host's own action: back to the home list.
     */
    public void handleHostAction() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void refreshUnreadCounts() {
        Fragment home = getSupportFragmentManager().findFragmentByTag("HomeData");
        if (home instanceof HomeData) {
            ((HomeData) home).refreshUnreadCounts();
        }
    }

    /**
     * Whether ads are shown (not ad free); lists leave room for them in their header row.
     */
    public boolean getAdConfig() {
        return !appContext.isAdFree;
    }

    /**
     * Shows the banner at the bottom unless the app is ad free.
     */
    public void updateAdView() {
        if (appContext.isAdFree) {
            adFrame.setVisibility(View.GONE);
        } else {
            adFrame.setVisibility(View.VISIBLE);
            appContext.listAd.showAd(adFrame, AdHelper.AdSize.LARGE_BANNER);
        }
        // the lists end above the banner, so their last rows are not hidden under it
        findViewById(R.id.main_content_frame).setPadding(0, 0, 0, appContext.isAdFree ? 0 : DisplayUtils.dpToPx(this, AdHelper.AdSize.LARGE_BANNER.heightDp));
    }
}
