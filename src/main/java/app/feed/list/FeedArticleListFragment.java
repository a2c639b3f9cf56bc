/*
 * Shows a paged, scrollable list of feed articles for one source: all items, a module, a feed
 * group, a stored query, a search, downloads, media, or a one-off preview parsed from a feed link.
 * It also runs the per-item actions on that list. ReloadTask rebuilds the list from scratch,
 * FeedLoadTask appends 50-row pages as the EndlessScrollListener reaches the end, and RefreshTask
 * patches changed rows in place; the first two share pageIndex, pageSize and endReached. Lists
 * built by ReloadTask start with a null header row and, unless the app is ad-free, carry further
 * null rows spaced by addPlaceholders, so code that reads rows must skip nulls. setupLayout
 * chooses row layouts and a GridLayoutManager from the module's layout name and the screen width.
 * onResume registers the sync receiver, the bottom-sheet callback and a one-second polling loop,
 * and onPause removes them.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.news.console.games.hitech.R;

import app.helper.BackgroundTask;
import app.helper.IconTinter;
import app.feed.common.ModuleNames;
import app.feed.config.Constants;
import app.feed.db.ThemeHelper;
import app.feed.dialog.HostCallbacks;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.adapter.FeedItemAdapter;
import app.feed.model.ModuleData;
import app.feed.receiver.SyncReceiver;
import app.feed.receiver.SyncReceiverListener;
import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.Logger;

import bottomsheetmenu.BottomSheetMenuView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own search view, swipe-refresh layout, scroll callbacks, host dialogs, layout
 * picker and sync broadcasts, so most user and system events arrive as methods of this class. The
 * arguments bundle selects what is listed: onActivityCreated reads DisplayType, ModuleId,
 * SearchTerm, HideTabStrip and the Preview keys once. The fields below then carry that choice, the
 * paging position and the view references between callbacks and background tasks.
 */
public class FeedArticleListFragment extends Fragment implements SyncReceiverListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, HostCallbacks, LayoutPickerDialog.Callback {

    /**
     * Posts the one-second delayed spinner reset in onRefresh. It is separate from delayHandler,
     * so clearing delayHandler in onPause leaves this reset queued.
     */
    public final Handler handler = new Handler();
    /**
     * Set from the ModuleId argument in onActivityCreated. Bundle.getLong yields 0 when that key
     * is absent, so this stays null only when the fragment has no DisplayType argument.
     * onPrepareOptionsMenu shows the layout picker only while it is non-null.
     */
    public Long moduleId = null;
    /**
     * Assigned in onCreateOptionsMenu. onQueryTextSubmit, onPause and the search hint click
     * listener use it later, so they depend on the options menu having been built first.
     */
    public MenuItem searchMenuItem = null;
    /**
     * The host activity, cast in onAttach; openArticle hands it the loaded rows and the paging
     * state.
     */
    public OnArticleSelectedListener listener;
    public ApplicationContext appContext;
    public SearchView searchView;
    public int thumbnailSize;
    public int horizontalPadding;
    public int verticalPadding;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public ObservableRecyclerView recyclerView;
    /**
     * Holds the list rows, including the null header and any null placeholder rows. It is replaced
     * only when setupLayout runs with updateLayout true, and showSortDialog nulls it so that the
     * next reload builds a new one.
     */
    public FeedItemAdapter adapter;
    /**
     * Counts showRefreshIndicator calls since the last scheduleRefreshStop; the delayed show turns
     * the spinner on only while this is above zero.
     */
    public int refreshCount = 0;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * The paging task started by the scroll listener. A new one starts only when none exists or
     * the previous one is pending or finished, so a page load that is still running blocks
     * another.
     */
    public FeedLoadTask loadTask = null;
    /**
     * The receiver registered in onResume; the same instance must be passed to unregisterReceiver
     * in onPause.
     */
    public SyncReceiver syncReceiver;
    /**
     * The module being listed, looked up by ReloadTask from moduleId. It is null when there is no
     * moduleId, and replaced by an empty Module once a preview parses. showItemMenu,
     * addPlaceholders and setupLayout all branch on it.
     */
    public com.appyet.data.Module module;
    /**
     * Set only for Search lists. It is the query text for the search tasks and, in updateTitle,
     * the toolbar title ahead of any preview or module title.
     */
    public String searchTerm;
    /**
     * Kept until its onPostExecute nulls it; refreshFeedItems checks it so that a second refresh
     * request is dropped while one runs.
     */
    public RefreshTask refreshTask;
    /**
     * Kept until its onPostExecute nulls it; reloadFeedItems checks it so that overlapping reloads
     * are dropped.
     */
    public ReloadTask reloadTask;
    /**
     * Filled by ReloadTask and also published as appContext.feedCache.feedsById, so both names
     * refer to the same table. ModuleLoadTask and every adapter built by setupLayout read feeds
     * from it.
     */
    public Hashtable<Long, Feed> myFeedsById;
    /**
     * Module table rebuilt by ReloadTask and handed to every adapter that setupLayout creates.
     */
    public Hashtable<Long, com.appyet.data.Module> myModulesById;
    /**
     * Set once in onActivityCreated. It selects the query in FeedLoadTask, ReloadTask and
     * DeleteMultipleTask, and Preview turns off the item menu and most options.
     */
    public Constants.DisplayType displayType;
    /**
     * Row count after the last load. ReloadTask sets it before placeholders are added;
     * FeedLoadTask sets it from the adapter, placeholders included.
     */
    public int itemCount = 0;
    /**
     * Is -1 until onActivityCreated stores the current value. onConfigurationChanged and onResume
     * compare against it to decide whether the grid must be rebuilt for a different column count.
     */
    public int orientation = -1;
    /**
     * The paging listener on the RecyclerView. setupScrollListener creates a new one on each call,
     * and ReloadTask resets it when a reload starts.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Id of the first fully visible row, recorded in onConfigurationChanged. scrollToSavedPosition
     * scrolls back to it and always clears it.
     */
    public Long lastFeedItemId;
    public TextView emptyView;
    public AppBarLayout appBarLayout;
    /**
     * Looked up again on every onResume. updateTitle sets no title while it is null.
     */
    public TextView searchHintView;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public MainActivity mainActivity;
    /**
     * Preview arguments: the link ReloadTask parses, plus a title and first image that are placed
     * on the synthetic feed built from the parse result.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Defaults to true, so the activity's tab strip is hidden unless the arguments pass
     * HideTabStrip false.
     */
    public boolean hideTabStrip = true;
    /**
     * Pages appended by FeedLoadTask since the last reset. ReloadTask and setupScrollListener set
     * it back to 0.
     */
    public int pageIndex = 0;
    /**
     * Rows covered by the first page: 50, or the row count at reload time when that is larger.
     * FeedLoadTask starts each later page at pageSize + (pageIndex - 1) * 50.
     */
    public long pageSize;
    /**
     * Layout manager state captured on pause, on save or on an orientation change. setupLayout
     * restores it into the next GridLayoutManager it builds and then nulls it, so it is applied
     * once.
     */
    public Parcelable listState;
    /**
     * Set when a page comes back short or empty. FeedLoadTask then skips its query until
     * ReloadTask clears the flag.
     */
    public boolean endReached = true;
    /**
     * Set in onPause, so the next onResume runs a RefreshTask to pick up changes made while the
     * list was away.
     */
    public boolean wasPaused = false;

    /**
     * Carries the first updateVisibleItems tick posted in onResume; onPause removes everything
     * queued on it.
     */
    public Handler delayHandler = new Handler( );
    /**
     * A single shared Runnable, so onResume and updateVisibleItems post the same instance.
     */
    public final Runnable updateVisibleItemsRunnable = new Runnable() {
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Only inflates. All lookups and wiring happen in onActivityCreated, which needs both this
     * view and the activity's views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Asks for confirmation, and on Yes runs DeleteMultipleTask with no explicit list so that the
     * task gathers the rows itself. readOnly is true when the call comes from the delete-all-read
     * option and limits deletion to read rows.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // showUndo true makes the task show a count snackbar whose undo reruns it over
                    // the same gathered list with showUndo false.
                    new DeleteMultipleTask(null, true, readOnly).execute();
                    sDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            // Failures while building or showing the dialog are logged and nothing is deleted.
            dialog.show();

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Marks the row deleted in memory before the background work, so a second request for the same
     * row is ignored. The delete then runs with an undo snackbar.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItemAt(position);
        // Header and placeholder rows are null, so actions on them stop here.
        if (item == null) return;
        if (item.getIsDeleted() == false) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    public void downloadMedia(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) return;
        // With no download manager, no download starts and no snackbar appears.
        if (ExoDownLoadManger.getSingle()==null)return;

        DownloadTracker  exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        // An existing download of any state for this media URL means nothing is started again.
        Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            // The feed item id, as text, becomes the download id. queryDownloadIds later parses
            // that id back into a Long for the Download list query.
            exoDownloadTracker.download(getFragmentManager(),item.getFeedItemId().toString(),item.getTitle(), item.getMediaUrl(),"mp4",new DefaultRenderersFactory(getContext()));
            // Snackbar lasts 6000 ms and is anchored to the activity's main coordinator layout.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateAdView();
        }
    }
    /**
     * Always removes index 0 until none remain, because the remaining decorations shift down after
     * each removal.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }
    /**
     * Returns the position unchanged, so menu and click positions index the adapter directly.
     */
    public final int getItemPosition(int pos) {
        return pos;
    }



    /**
     * Returns true to report the long press as handled once the bottom-sheet menu has been
     * requested.
     */
    private boolean onItemLongClicked(RecyclerView recyclerView1, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Pixel offset used in onResume to push the refresh spinner down: 48 dp in landscape or 56 dp
     * in portrait, plus 46 dp in either case when the fragment has a parent fragment (94 and 102).
     */
    public int getHeaderOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94);
            } else {
                return DisplayUtils.dpToPx(appContext, 48);
            }
        } else {
            if (this.getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 102);
            } else {
                return DisplayUtils.dpToPx(appContext, 56);
            }
        }
    }

    /**
     * Hides the toolbar when a gesture ends scrolling up and shows it when it ends scrolling down,
     * telling mediaManager each time. Checking isToolbarShown first keeps repeated events from
     * re-running the transition or the notification.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.onToolbarShown();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }


    /**
     * Does nothing when the spinner is already off, so extra calls are harmless.
     */
    private void hideRefreshIndicator() {
        if (swipeRefreshLayout.isRefreshing() == true) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Turns the spinner on only if work is still counted 500 ms later, so tasks that finish within
     * that time never flash it.
     */
    public final void showRefreshIndicator() {
        this.refreshCount++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Returns the adapter's entry, which is null for the header and placeholder rows; every caller
     * checks for that.
     */
    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * A tap opens the article view at the tapped position of the full loaded list.
     */
    private void onItemClicked(RecyclerView recyclerView1, int position, View v) {
        openArticle(position);
    }


    /**
     * Collects the id of every download the tracker knows, whatever its state, for the Download
     * list queries. Entries without a request are skipped. Each id is parsed with Long.valueOf,
     * matching the feed item ids that downloadMedia writes.
     */
    public final List<Long> queryDownloadIds() {
        List<Long> ids = new ArrayList<Long>();
        Map<Uri, Download> videoDownloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : videoDownloads.entrySet()) {
            Download videoDownload = entry.getValue();
            if (videoDownload != null && videoDownload.request != null) {
                ids.add(Long.valueOf(videoDownload.request.id));
            }
        }
        return ids;
    }
    /**
     * Requires the host activity to implement OnArticleSelectedListener and fails attachment with
     * a descriptive ClassCastException otherwise; openArticle depends on this listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnArticleSelectedListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Runs before the view exists. It caches the application context and activity, resets paging
     * so the first load starts at page zero, and sizes thumbnails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        this.pageIndex = 0;
        this.endReached = false;
        this.lastFeedItemId = null;
        setHasOptionsMenu(true);
        // Preferences are refreshed before anything reads search mode, layout, sort or hide-read
        // values.
        this.appContext.preferences.refresh();
        // Tablets get 150 dp and other devices 130 dp; at density 2.0 that is 300 or 260 px after
        // applyDimension.
        int controlSize = appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130;
        this.thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, controlSize, appContext.getResources().getDisplayMetrics());
        this.horizontalPadding = DisplayUtils.dpToPx(appContext, 0);
        this.verticalPadding = DisplayUtils.dpToPx(appContext, 2);
    }

    /**
     * Builds the platform context menu from AdapterView menu info. Other menu info types fail the
     * cast, and the exception is logged. The delete entry follows the feed's IsAllowDelete and
     * stays visible when the feed has no metadata entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = getItemPosition(info.position);
            FeedItem feedItem = getFeedItemAt(position);
            if (feedItem == null) return;

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // Feed metadata comes from the table ReloadTask rebuilt by matching Guids; a feed
            // without a matching metadata entry yields null.
            MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem item = menu.findItem(R.id.feeditem_context_menu_delete);
            if (feed != null) {
                item.setVisible(feed.IsAllowDelete);
            } else {
                item.setVisible(true);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * The search action is made visible in search mode 1; search mode 2 uses the app bar hint view
     * set up in onResume instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            this.searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchMode() == 1) {
                this.searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) this.searchMenuItem.getActionView();
            setupSearchView();

            // The magnifier is tinted white when white is the contrasting colour for the action
            // bar background, and grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                this.searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, this.searchMenuItem, R.color.white);
            } else {
                this.searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, this.searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Records the query as a recent suggestion under the authority formed from the package name
     * plus ".suggestion.provider". It then opens a new instance of this fragment in Search mode in
     * the main content frame, keeping moduleId and hiding the tab strip.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(s, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (this.moduleId != null) bundle.putLong("ModuleId", this.moduleId);
        bundle.putString("SearchTerm", s);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        // A retained instance keeps its fields, including the adapter, across activity recreation.
        // That is why onActivityCreated has a path for an adapter that already exists.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // Going on the back stack lets Back return to this list; commitAllowingStateLoss lets the
        // commit go through even after the activity has saved its state.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        // Collapsing closes the search field in this fragment's toolbar once the results fragment
        // is on its way.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
        }

        // Returning true tells SearchView the query was handled, so it does not fire its own
        // search intent as well.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves text changes to SearchView's default handling, including
        // suggestion filtering.
        return false;
    }

    @Override
    public void onHostAction() {
        mainActivity.handleHostAction();
    }

    /**
     * Suggestion rows arrive from the searchable's suggestion provider as a Cursor; the first text
     * column holds the query to run.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Passes the whole loaded list, null rows included, plus the current paging state, so the
     * article view can continue paging from where this list stopped.
     */
    public final void openArticle(int position) {
        listener.showArticleList(adapter.getItems(), this.module, this.displayType, this.searchTerm, this.pageIndex, this.endReached, position, this.moduleId);
    }

    public final void openChannel(int position) {
        // The module lookup needs the database, so it runs in ModuleLoadTask rather than on the
        // main thread.
        new ModuleLoadTask(position).execute();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * setQuery with submit true sends the chosen suggestion through onQueryTextSubmit, so it is
     * saved and opened like typed text. Returning true stops SearchView from handling the click
     * again.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String query = getSuggestionText(position);
        searchView.setQuery(query, true);
        return true;
    }

    /**
     * Returning false lets SearchView clear and iconify itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    /**
     * Syncs only this fragment's module; onRefresh uses it for Feed modules.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(this.moduleId, true);
    }

    /**
     * Each toggle runs as a BackgroundTask; this try only catches failures while starting it,
     * because the task logs its own.
     */
    public final void togglePlayed(int position) {
        try {
            new PlayedToggleTask(position).execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ReadToggleTask(position).execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new StarToggleTask(position).execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Zeroes refreshCount instead of decrementing it, so a delayed show from showRefreshIndicator
     * that has not yet run is skipped. The spinner is then hidden after 500 ms.
     */
    public final void scheduleRefreshStop() {
        this.refreshCount = 0;
        swipeRefreshLayout.postDelayed(() -> hideRefreshIndicator(), 500);
    }

    /**
     * Does nothing to the listener when there is no layout manager yet, then attaches the current
     * listener. setupLayout calls it right after installing a grid, so paging always follows the
     * new layout manager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // A new listener is built on every call, so its page counter starts from zero.
            // When a listener already existed, the pages loaded so far are added to pageSize and
            // pageIndex starts again, so the next page still reads from the end of the rows shown.
            if (scrollListener == null) {
                // setupLayout only ever installs a GridLayoutManager, so this cast holds for every
                // layout.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(final int page) {
                        // A new page is requested only when no page task exists or the last one is
                        // pending or finished. Scroll events during a running load are therefore
                        // ignored rather than queued.
                        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new FeedLoadTask();
                            loadTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(final int page) {
                        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new FeedLoadTask();
                            loadTask.execute();
                        }
                    }
                };

                // Example: with pageSize 50 and two pages appended (pageIndex 2), pageSize becomes
                // 150. pageIndex returns to 0, so the next FeedLoadTask bumps it to 1 and reads
                // offset 150 + 0 * 50 = 150.
                if (adapter != null && adapter.getItemCount() > 50) {
                    this.pageSize = pageSize + pageIndex * 50;
                } else {
                    // A list of 50 rows or fewer goes back to the plain first-page size.
                    this.pageSize = 50;
                }
                this.pageIndex = 0;
            }
        }
        // Clearing first leaves exactly one paging listener on the RecyclerView, even when this
        // runs again after a layout change.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * A tap opens the article list at that position and a long press opens the row's bottom-sheet
     * menu. setupLayout wires these each time it installs a layout manager.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> onItemClicked(recyclerView1, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView1, position, v) -> onItemLongClicked(recyclerView1, position, v));
    }

    /**
     * Only the positive button starts MarkAllReadTask; the negative button reaches the same
     * listener and matches no case.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            // When the preference turns confirmation off, rows are marked at once without a
            // dialog.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    /**
     * Wires the view after the activity's views exist. It reads the arguments into the display
     * fields, restores scroll flags, then either starts the first reload or reuses an adapter kept
     * by a retained instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // App bar, tab strip and tab frame belong to the activity, while the list and the
            // empty text come from this fragment's view.
            final View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            // The RecyclerView's own size does not depend on its content, which lets item changes
            // skip relayout of the RecyclerView itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The shared pool from appContext lets list fragments reuse each other's row views.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Lets the pull-to-refresh gesture start from the list, from the empty container or
            // from the empty text, so a list with no rows can still be refreshed.
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = this.getArguments();
            // Without a DisplayType argument the fragment lists everything and moduleId stays
            // null.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String type = arguments.getString("DisplayType");
                // Read for every type; for types launched without a ModuleId this stores 0, not
                // null.
                moduleId = arguments.getLong("ModuleId");
                if (type.equals("Module")) {
                    this.displayType = Constants.DisplayType.Module;
                } else if (type.equals("Search")) {
                    this.displayType = Constants.DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    this.displayType = Constants.DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    // Feed lists are handled exactly like Module lists.
                    this.displayType = Constants.DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    this.displayType = Constants.DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    this.displayType = Constants.DisplayType.Preview;
                    this.previewLink = arguments.getString("PreviewLink");
                    this.previewTitle = arguments.getString("PreviewTitle");
                    this.previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    this.displayType = Constants.DisplayType.Download;
                } else if (type.equals("Media")) {
                    this.displayType = Constants.DisplayType.Media;
                }
            } else {
                this.displayType = Constants.DisplayType.All;
            }

            // A missing HideTabStrip key falls back to true, so only an explicit false keeps the
            // strip.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                this.hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            // Only hiding happens here; showing the strip again is left to whoever shows this
            // fragment.
            if (this.hideTabStrip == true) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            if (!(this.getParentFragment() instanceof HomePagerFragment)) {
                mainActivity.resetToolbar();
            }

            // The two scroll flags survive recreation through the STATE_PAUSE_ON_* keys written in
            // onSaveInstanceState.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackScreen("FeedArticleList");
            // The orientation stored here is the baseline onResume and onConfigurationChanged
            // compare against.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A fresh instance has no adapter and loads through ReloadTask. An instance whose view
            // is recreated keeps its adapter and only rebuilds the layout manager and the
            // empty-view state.
            if (adapter == null) {
                reloadFeedItems();
            } else {
                setupLayout(false, null, false, false);
                // Zero rows shows the empty text in place of the list.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            // Cleared so that the first onResume after the view is built does not also start a
            // RefreshTask.
            wasPaused = false;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }


    /**
     * Opens a bottom-sheet menu of actions for one row, hiding entries that the item, its feed or
     * the app settings do not allow. Nothing opens for preview lists, for header and placeholder
     * rows, or before ReloadTask has set module.
     */
    public final void showItemMenu(int pos) {
        if (module == null)
            return;

        if (displayType == Constants.DisplayType.Preview)
            return;

        int position = getItemPosition(pos);

        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null)
            return;

        // Feed metadata may be null; a null feed entry does not hide delete on its own.
        MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), theme);
        BottomSheetMenuView menuView = new BottomSheetMenuView(getActivity(), BottomSheetMenuView.Style.LIST, null, new BottomSheetMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before the action runs, so any dialog or snackbar the
                // action opens is not covered by it.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                }else if (item.getItemId() == R.id.menu_media_download){
                    downloadMedia(position);
                    return true;
                }else if (item.getItemId() == R.id.menu_delete){
                    // Remove, resume and pause go to mediaManager and then redraw the row. Later
                    // progress is picked up by the once-a-second polling in updateVisibleItems.
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                }else if (item.getItemId() == R.id.menu_resume){
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                }else if (item.getItemId() == R.id.menu_pause){
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                }

                // An unmatched id is still reported as handled.
                return true;

            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> hideMenus = new ArrayList<Integer>();
        // Delete is hidden when the row's feed forbids it or when the app-wide setting does.
        if ((feed != null && !feed.IsAllowDelete) || !appContext.metadata.MetadataSetting.IsAllowDelete) {
            hideMenus.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")) {

        } else {
            hideMenus.add(R.id.feeditem_context_menu_goto_channel);
        }

        // The plain download entry stays only for enclosures that are not downloaded yet
        boolean allowDownload = true;
        if(feedItem.getEnclosureLink()!=null) {
            // With no download manager the method returns here, so no sheet is shown for a row
            // that has an enclosure.
            if (ExoDownLoadManger.getSingle()==null)return;
            DownloadTracker exoTracker=ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download =exoTracker.getDownload(feedItem.getMediaUrl());
                // No download yet: only the plain download entry remains among the media controls.
                if (download == null) {
                    hideMenus.add(R.id.menu_resume);
                    hideMenus.add(R.id.menu_pause);
                    hideMenus.add(R.id.menu_delete);
                } else {
                    // An existing download hides the download entries; which of resume and pause
                    // stay depends on the download's state.
                    allowDownload = false;
                    hideMenus.add(R.id.menu_media_download);
                    // While downloading, pause stays and resume is hidden.
                    if (download.state == Download.STATE_DOWNLOADING) {
                        hideMenus.add(R.id.menu_resume);
                    }
                    // Failed, stopped or queued downloads keep resume and hide pause.
                    if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED ||download.state == Download.STATE_QUEUED) {
                        hideMenus.add(R.id.menu_pause);
                    }
                    // A completed download offers neither resume nor pause, only delete.
                    if(download.state==Download.STATE_COMPLETED){
                        hideMenus.add(R.id.menu_resume);
                        hideMenus.add(R.id.menu_pause);
                    }

                }
        } else {
            // Rows without an enclosure have nothing to download or play, so every media entry and
            // the played toggle are hidden.
            hideMenus.add(R.id.menu_resume);
            hideMenus.add(R.id.menu_pause);
            hideMenus.add(R.id.menu_delete);
            hideMenus.add(R.id.menu_media_download);
            hideMenus.add(R.id.feeditem_context_menu_toggle_played);

            allowDownload = false;
        }

        if (allowDownload == false) {
            hideMenus.add(R.id.menu_download);
        }

        // The app-wide podcast download switch overrides the choices above and hides every
        // download control.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hideMenus.add(R.id.menu_resume);
            hideMenus.add(R.id.menu_pause);
            hideMenus.add(R.id.menu_delete);
            hideMenus.add(R.id.menu_media_download);
        }

        // Inflates the row menu with the collected ids left out.
        menuView.inflateMenu(R.menu.feeditem_context_menu, hideMenus);

        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Expanding fully and skipping the collapsed state shows the whole menu at once instead of
        // a peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Reapplies the theme and remembers the first fully visible row. On an orientation change it
     * drops the layout manager so that setupLayout builds a new grid for the new width. The call
     * with updateLayout false keeps the current adapter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ThemeHelper.applyTheme(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // setupLayout only installs GridLayoutManager, so this cast holds.
                FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (feedItem != null) {
                    lastFeedItemId = feedItem.getFeedItemId();
                }
            }

            int currentOrientation = newConfig.orientation;
            // Only a real orientation change rebuilds the grid and re-spaces placeholders; other
            // configuration changes just rerun setupLayout, which keeps an existing layout
            // manager.
            if (currentOrientation != orientation) {
                orientation = currentOrientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // Clearing the layout manager makes setupLayout's null check true, so a new grid
                // with the new column count is built and listState is restored into it.
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.isAdFree) {
                        // Placeholder spacing depends on the column count, so every null is
                        // stripped, placeholders are re-spaced, and the header goes back at index
                        // 0.
                        addPlaceholders(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Handles the platform context menu built in onCreateContextMenu; ids it does not know fall
     * through to Fragment's handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = getItemPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Detaching the adapter stops the RecyclerView of the destroyed view from staying registered
     * with an adapter that this fragment's field may keep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the shared in-memory cache before the framework handles low memory.
        this.appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * After handling, every case falls through to Fragment's default handling, which decides the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            // The hide-read preference is stored before reloading, so the list is queried again
            // under the new choice.
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                reloadFeedItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadFeedItems();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                // false deletes every deletable row of the list; the delete-all-read option passes
                // true to limit it to read rows.
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_search:
                // Opens the activity's search through the platform search request rather than the
                // SearchView.
                this.getActivity().onSearchRequested();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then runs UnsubscribeTask, which also leaves this list.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(this.getActivity(),SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Undoes what onResume set up and ends selection mode. It also captures the scroll position
     * and collapses the search view. The receiver must be unregistered here only after onResume
     * registered it, because unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adapter!=null) {
            adapter.setSelectionMode(false);
        }
        unregisterSyncReceiver();
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }

        // Capturing the scroll state here lets setupLayout restore it when the grid is rebuilt
        // later.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        wasPaused=true;
        // Stops the pending updateVisibleItems tick queued on delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
        // The bottom-sheet callback added in onResume is removed from the same bottom_sheet_frame
        // behavior, so it never fires for a paused list.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Runs before each menu display, so visibility follows the current preferences. Normally
     * exactly one of show-read and hide-read appears, and app settings can hide the read toggles,
     * the delete-all entries and the layout picker.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitemshowread = menu.findItem(R.id.menu_show_read);
        MenuItem menuitemhideread = menu.findItem(R.id.menu_hide_read);
        MenuItem menuitemunsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuitemsearch = menu.findItem(R.id.menu_search);
        MenuItem menuitemmarkallread = menu.findItem(R.id.menu_mark_all_read);
        MenuItem menuitemdeleteall = menu.findItem(R.id.menu_delete_all);
        MenuItem menuitemdeleteallread = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuitemsortby = menu.findItem(R.id.menu_sortby);
        MenuItem menuitemlayout = menu.findItem(R.id.menu_layout);

        // Preview lists are parsed, not stored, so read, delete, search, sort and unsubscribe
        // options are hidden.
        if (displayType == Constants.DisplayType.Preview) {
            menuitemshowread.setVisible(false);
            menuitemhideread.setVisible(false);
            menuitemsearch.setVisible(false);
            menuitemmarkallread.setVisible(false);
            menuitemdeleteall.setVisible(false);
            menuitemdeleteallread.setVisible(false);
            menuitemsortby.setVisible(false);
            menuitemunsubscribe.setVisible(false);
        } else {
            menuitemshowread.setEnabled(true);
            menuitemhideread.setEnabled(true);

            // The entry shown offers the opposite of the current hide-read setting.
            if (appContext.preferences.isHideRead()) {
                menuitemshowread.setVisible(true);
                menuitemhideread.setVisible(false);
            } else {
                menuitemshowread.setVisible(false);
                menuitemhideread.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                menuitemshowread.setVisible(false);
                menuitemhideread.setVisible(false);
            }
            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                menuitemdeleteall.setVisible(false);
                menuitemdeleteallread.setVisible(false);
            }

            menuitemunsubscribe.setVisible(false);

            // The layout picker needs a module id because onLayoutSelected saves the choice under
            // that id.
            menuitemlayout.setVisible(moduleId == null ? false : true);
            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) {
                menuitemlayout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Passes this fragment as the callback, so the chosen layout comes back through
     * onLayoutSelected.
     */
    public final void showLayoutPicker() {
        final LayoutPickerDialog layoutPicker = LayoutPickerDialog.newInstance();
        layoutPicker.moduleId = this.moduleId;
        layoutPicker.module = this.module;
        layoutPicker.callback = this;

        layoutPicker.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Re-establishes everything onPause removed and restores the app bar and search hint state. It
     * rebuilds the layout if the orientation changed while paused, and refreshes rows after a
     * pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity which fragment is current.
        mainActivity.setCurrentFragment(this);
        if(adapter!=null) {
            // Selection mode is switched on while the list is resumed and off again in onPause.
            adapter.setSelectionMode(true);
        }
        // Reminds the user on every resume that read articles are hidden.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        // Resuming always shows the full app bar, whatever its scroll state was.
        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        // Looked up on each resume; updateTitle relies on this field being non-null.
        searchHintView = getActivity().findViewById(R.id.app_bar_search);
        // Lists inside a ModulePagerFragment and preview lists never show the search hint.
        if (this.getParentFragment() instanceof ModulePagerFragment || displayType == Constants.DisplayType.Preview) {
            searchHintView.setVisibility(View.GONE);
        } else {
            if (searchHintView != null) {
                searchHintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the hint expands the toolbar search action, which
                        // onCreateOptionsMenu set up.
                        searchMenuItem.expandActionView();
                    }
                });
                // Search mode 2 shows the hint in the app bar; any other mode hides it.
                if (appContext.preferences.getSearchMode() == 2) {
                    searchHintView.setVisibility(View.VISIBLE);
                } else {
                    searchHintView.setVisibility(View.GONE);
                }
            }
        }

        // Registered after onPause unregistered it, keeping the pair balanced across each pause
        // and resume.
        registerSyncReceiver();

        appContext.screenTracker.setCurrentScreen(Constants.Screen.FeedArticleView);
        // An orientation change while paused is caught here, since onConfigurationChanged may not
        // have seen it.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // Runs after searchHintView is set so that the title can be applied.
        updateTitle();

        // Only a resume that follows a pause refreshes. The first resume after onActivityCreated
        // skips this because wasPaused was cleared there.
        if (wasPaused==true) {
            refreshFeedItems();
            wasPaused = false;
        }
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // Lets closing the activity's bottom sheet trigger a reload; onPause removes it again.
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // The first polling tick runs after one second; each tick then reposts itself.
        delayHandler.postDelayed(updateVisibleItemsRunnable, 1000);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int actionBarSize = getHeaderOffset();

        // Both ends of the spinner's travel are shifted down by getHeaderOffset, on top of the
        // dimension margins.
        swipeRefreshLayout.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);

        // The ad view is updated on each resume unless the app is ad-free.
        if (appContext.isAdFree == false) {
            mainActivity.updateAdView();
        }
    }

    // Syncs download and playback state of the visible rows, then reschedules itself
    public final void updateVisibleItems() {
        // Only rows between the first and last visible positions are checked, so the work per tick
        // is bounded by the screen. A row is redrawn with a payload only when its cached download
        // or playing state differs from the tracker or from appContext.
        try {

          DownloadTracker  exoDownloadTracker= ExoDownLoadManger.getSingle().getExoDownloadTracker();

            // setupLayout only installs GridLayoutManager; before a layout manager exists the tick
            // returns without reposting.
            LinearLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (gridLayoutManager == null)return ;
            int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                FeedItem item = adapter.getItem(i);
                // Null rows and rows with negative ids are never checked.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    if (item.getEnclosureLink() != null && exoDownloadTracker != null) {
                        Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // Caching state and percentage on the item means the next tick sees no
                            // difference and does not redraw again.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                Logger.logDebug("mAdapter: " + i);
                            }
                        }else {
                            // When the tracker has no download, the row gets -1 once, unless it
                            // already holds -1 or -2, so it is not redrawn on every tick.
                            if (item.DownloadState != -2
                                    && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                Logger.logDebug("mAdapter: " + i);
                            }
                        }
                    }
                    // Redraws when the row's isPlaying flag disagrees with whether it is
                    // appContext.playingFeedItemId. This covers both the row that started playing
                    // and the one that stopped.
                    if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                        adapter.notifyItemChanged(i, item);
                        Logger.logDebug("mAdapter: " + i);
                    }
                    // For the playing row, a change in appContext.playState also redraws it.
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, item);
                        Logger.logDebug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // Reposting through the view ends the loop once the view is gone. A failure in the checks
        // above is logged and the loop still continues.
        if (this.getView() != null) {
            this.getView().postDelayed(updateVisibleItemsRunnable, 1000);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated under the same keys.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        // The list scroll state goes under LIST_STATE_KEY for onViewStateRestored to pick up.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Puts the saved scroll state back into listState, where the next layout manager built by
     * setupLayout restores it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Saves the new layout on the module and in the database, then re-spaces placeholders for it.
     * It detaches both adapter and layout manager so setupLayout builds a new adapter with the new
     * row layouts and a forced new GridLayoutManager.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        appContext.database.updateModuleLayout(moduleId, layout);

        // The same list object is reused, so the loaded pages survive the layout switch.
        final List<FeedItem> items = adapter.getItems();
        // Ad-free lists keep their single header, so only lists with placeholders are stripped and
        // rebuilt.
        if (appContext.isAdFree == false) {
            addPlaceholders(items, true, false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);

        // Zero rows shows the empty text in place of the list.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    public static final Uri placeholderImage = Uri.parse("assets://html/pixel.webp");

    // Inserts null entries as placeholder rows at regular intervals
    public final void addPlaceholders(List<FeedItem> items, boolean isRemove, boolean isLoad) {
        // Strips every null first, the header included; callers that pass true add the header back
        // at index 0 afterwards.
        if (isRemove) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }
        // position is the number of real rows between placeholders, and firstPosition is where the
        // first one goes.
        int columnCount = 1;
        int firstPosition;
        int position = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        final float density = getResources().getDisplayMetrics().density;

        // Converts the screen width from pixels to dp, so the thresholds below are in dp.
        final float dpWidth = displaymetrics.widthPixels / density;
        if (getActivity() != null) {
            // At 660 dp or more, plus horizontalPadding counted twice, the base layout uses two
            // columns and puts the first placeholder at index 2.
            if (dpWidth >= (640 + 20 + 2 * horizontalPadding)) {
                columnCount = 2;
                firstPosition = 2;
            } else {
                firstPosition = 1;
            }
            // The wider threshold produces the same two columns.
            if (dpWidth >= (960 + 20 + 2 * horizontalPadding)) {
                columnCount = 2;
                firstPosition = 2;
            }
        } else {
            firstPosition = 1;
        }

        if (this.module != null) {
            // A module with no stored layout takes the default layout preference here, which
            // setupLayout also relies on.
            if (TextUtils.isEmpty(module.getLayout())) {
                this.module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Example: one base column gives GRID and GRID_COMPACT firstPosition 3 and position
            // 15. TILE doubles to 2 columns, so position 10 and firstPosition 2.
            if (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE")) {
                firstPosition = columnCount * 3;
                position = firstPosition * 5;
                if (this.module.getLayout().equals("TILE")) {
                    columnCount = columnCount * 2;
                    position = columnCount * 5;
                    firstPosition = columnCount;
                }
            } else if (this.module.getLayout().equals("CARD_MAGAZINE") || this.module.getLayout().equals("CARD_MAGAZINE_X2") || this.module.getLayout().equals("CARD_MAGAZINE_X3") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (this.module.getLayout().contains("FLAT")) {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        position = columnCount * 5;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        position = columnCount * 5;
                    }
                } else {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        position = columnCount * 5;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        position = columnCount * 5;
                    }
                }
                // Every magazine variant places its first placeholder after one full row of cards.
                firstPosition = columnCount;
            }
        }

        // Load mode continues the spacing of rows already in the adapter rather than starting over
        // at firstPosition.
        if (isLoad && !isRemove) {
            // Example: a reload of 50 rows with firstPosition 1 and position 10 leaves 56 adapter
            // rows, with placeholders at 2, 13, 24, 35 and 46. mod = (56 - 1 - 2) % 11 = 9, so the
            // new page puts its first placeholder at index 1, which lands at 57 = 46 + 11 once
            // appended.
            int mod = (this.adapter.getItems().size() - firstPosition - 2) % (position + 1);
            if (items != null) {
                int i = position - mod;
                while (i <= items.size()) {
                    items.add(i, null);
                    i += position + 1;
                }
            }
        } else if (items != null) {
            // Example: 50 rows with firstPosition 1 and position 10 get nulls at 1, 12, 23, 34 and
            // 45, one after every 10 real rows. The loop ends at 56, past the 55-row size.
            int i = firstPosition;
            while (i <= items.size()) {
                items.add(i, null);
                i += position + 1;
            }
        }
    }



    /**
     * Appends the next 50-row page for the current display type; only the scroll listener starts
     * it.
     */
    public class FeedLoadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex is bumped before the query, so with pageSize 50 the first call reads
                // offset 50 and the second reads 100.
                pageIndex++;

                if (adapter != null) {
                    // Once the end was reached, no query runs and items stays null.
                    if (endReached == false) {
                        switch (displayType) {
                            case All:
                                items = appContext.database.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                                break;
                            // Media has no query of its own and falls through to the Module query.
                            case Media:

                            case Module:
                                items = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case FeedGroup:
                                // A FeedGroup module keeps its feed ids as JSON; with no ids,
                                // items stays null and the list ends.
                                ModuleData moduleData = (new com.google.gson.Gson()).fromJson(module.getJsonData(), ModuleData.class);
                                if (moduleData != null && moduleData.feedIds != null && moduleData.feedIds.size() > 0) {
                                    items = appContext.database.getFeedGroupFeedItems(moduleData, 50, pageSize + (pageIndex - 1) * 50);
                                }
                                break;
                            case FeedQuery:
                                items = appContext.feedCache.getQueryFeedItems(module, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case Search:
                                items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case Download:
                                // Download lists combine stored rows that have an enclosure with
                                // the ids of downloads the tracker knows.
                                String query = "EnclosureLink is not null AND IsDeleted = 0";

                                List<Long> mDownloadingList = queryDownloadIds();

                                items = appContext.database.getDownloadFeedItems(query, mDownloadingList, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Placeholders are added in load mode, continuing the spacing of the rows already
                // shown.
                if (!appContext.isAdFree) {
                    addPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The fragment may have been detached while the query ran; touching the adapter or
                // resources then is skipped.
                if (isAdded() == false) {
                    return;
                }

                if (!(items == null || items.size() == 0)) {

                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();

                    // A page shorter than 50 entries, or none at all, sets endReached so that
                    // later loads skip their query until a reload.
                    if (items.size() < 50) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Re-reads the stored state of the rows already shown and copies any differences into them
     * without reloading the list. The spinner and the empty view are updated afterwards.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean isChanged;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty text is hidden while the refresh runs; onPostExecute decides whether it
            // returns.
            emptyView.setVisibility(View.GONE);
            showRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fetches fresh copies of the shown rows in one call and indexes them by id for
                // the per-row comparison below.
                items = appContext.database.getLatestFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for(FeedItem item:items ){
                    itemsById.put(item.getFeedItemId(),item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // Header and placeholder rows are null, and negative ids have no stored copy,
                    // so they are skipped.
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;

                    FeedItem latestItem=itemsById.get(item.getFeedItemId());

                    // Only rows whose fresh copy compares different are changed in place, and one
                    // change is enough to trigger a redraw.
                    if (latestItem != null && latestItem.compare(item, appContext) == false) {
                        item.applyChange(latestItem);
                        this.isChanged = true;
                    }
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isAdded() == false) {
                    return;
                }

                // Stops the spinner that onPreExecute started.
                scheduleRefreshStop();

                if (!(getParentFragment() instanceof HomePagerFragment)) {
                    updateTitle();
                }

                // A full redraw happens only when a row changed and the adapter is attached.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if(isChanged) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // A count of 1 means only the header remains, so the empty text replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Builds the layout manager only if none exists; the adapter is left as it is.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // Clearing the field lets the next refreshFeedItems start a new task.
            refreshTask = null;
        }
    }

    /**
     * Toggles an enclosure between played and not played by moving its playback position and read
     * flag together, in memory and in the database.
     */
    public class PlayedToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public PlayedToggleTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicator();

            try {
                // The row is read on the main thread before the background step uses it.
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A finished enclosure goes back to the start: duration 300 and position 300 reset
                // the position to 0 and mark the item unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration()>0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.updateFeedItemRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.updateEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    // With a known duration the enclosure is marked played: duration 300 and
                    // position 120, or no position, move the position to 300 and mark it read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (item.getIsRead() == false) {
                            item.setIsRead(true);
                            appContext.database.updateFeedItemRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.updateFeedItemRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (item.getIsRead() == false) {
                            item.setIsRead(true);
                            appContext.database.updateFeedItemRead(item, true);
                        }
                    }
                    // The position chosen in any of the three branches above is written once here.
                    appContext.database.updateEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            scheduleRefreshStop();
            adapter.updateItem(item);
            // Played state can change the read flag, so the unread counts are refreshed too.
            mainActivity.refreshUnreadCounts();
        }
    }

    public class ReadToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ReadToggleTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicator();

            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the read flag in memory and stores the new value.
                if (item.getIsRead() == true) {
                    item.setIsRead(false);
                    appContext.database.updateFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.updateFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            scheduleRefreshStop();
            adapter.updateItem(item);
            // Unread counts change with every read toggle.
            mainActivity.refreshUnreadCounts();
        }
    }

    public class StarToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public StarToggleTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicator();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // No row at that position means nothing to toggle.
                if (item == null)
                    return null;

                if (item.getIsStar() == true) {
                    item.setIsStar(false);
                    appContext.database.updateFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.updateFeedItemStar(item.getFeedItemId(), true);
                    // With the preference on, starring also marks the item unread. Unstarring
                    // never changes the read flag.
                    if (appContext.preferences.isMarkUnreadOnStar() == true) {
                        item.setIsRead(false);
                        appContext.database.updateFeedItemRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() == false) {
                return;
            }

            scheduleRefreshStop();
            // Star changes don't affect unread counts, so only the row is redrawn.
            adapter.updateItem(item);
        }
    }

    /**
     * Deletes one row. With showUndo it drops the row from the list and offers undo; without it,
     * it reloads the list shortly afterwards.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;


        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.item = feedItem;
            this.showUndo = showUndo;
        }

        /**
         * Undo runs the same task over the same item with showUndo false, leaving the database
         * call to handle that flag. The list is then reloaded.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The delete is skipped only when the feed's metadata explicitly forbids it;
                // missing metadata allows it.
                MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                if (feed == null || feed.IsAllowDelete == true) {
                    appContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() == false) {
                return;
            }

            // The row leaves the list at once, so the user sees the delete before any reload.
            if (showUndo == true) {
                adapter.removeItem(item);

                List<FeedItem> itemsArray = adapter.getItems();
                if (appContext.feedCache != null && itemsArray != null) {
                    itemsArray.remove(item);
                }

                // The snackbar lasts 6000 ms, and its undo action reruns the task.
                String msg = "1 " + getResources().getString(R.string.deleted);
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), msg, 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (View v) -> undoDelete(v));
                snackbar.show();
                mainActivity.updateAdView();
            } else {
                // The short delay gives the database write time to finish before the list is
                // queried again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        reloadFeedItems();
                    }
                }, 500);
            }

            // Both branches stop the spinner and refresh unread counts.
            scheduleRefreshStop();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes many rows: either a given list or every eligible row of the current list, up to
     * 50000. It reports the count with an undo snackbar, or reloads when run as an undo.
     */
    public class DeleteMultipleTask extends BackgroundTask<Void, Void, Void> {
        public boolean hasItems;
        public int deletedCount = 0;
        public final boolean showUndo;
        public boolean readOnly;
        public List<FeedItem> itemsToDelete;
        public List<FeedItem> items;

        /**
         * hasItems records whether the caller supplied the rows; without them the background step
         * gathers rows from the current display type.
         */
        public DeleteMultipleTask(List<FeedItem> itemsToDelete, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;

            if (itemsToDelete == null) {
                this.itemsToDelete = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.itemsToDelete = itemsToDelete;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        /**
         * Undo passes the same list it deleted, so the rerun does not gather again.
         */
        private void undoDelete(View v) {
            new DeleteMultipleTask(itemsToDelete, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshIndicator();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (hasItems == false) {
                    switch (displayType) {
                        case All:
                            // The 50000 limit at offset 0 stands in for the whole list of the
                            // current display type.
                            items = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        // Media falls through to the Module query, as in FeedLoadTask.
                        case Media:

                        case Module:
                            items = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            ModuleData moduleData = (new com.google.gson.Gson()).fromJson(module.getJsonData(), ModuleData.class);
                            if (moduleData != null && moduleData.feedIds != null && moduleData.feedIds.size() > 0) {
                                items = appContext.database.getFeedGroupFeedItems(moduleData, 50000, 0);
                            }
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getQueryFeedItems(module, 50000, 0);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case Download:
                            String query = "EnclosureLink is not null AND IsDeleted = 0";

                            List<Long> mDownloadingList = queryDownloadIds();

                            items = appContext.database.getDownloadFeedItems(query, mDownloadingList, 50000, 0);
                            break;
                        default:
                            break;
                    }
                    for (FeedItem item : items) {
                        // With readOnly, unread rows are kept.
                        if (this.readOnly == true && item.getIsRead() == false) {
                            continue;
                        }
                        // Starred rows are always kept.
                        if (item.getIsStar() == true) {
                            continue;
                        }
                        // Rows whose feed metadata forbids deleting are kept; rows without
                        // metadata are deleted.
                        MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                        if (feed != null && feed.IsAllowDelete == false) {
                            continue;
                        }
                        itemsToDelete.add(item);
                    }
                }

                if (this.itemsToDelete != null) {
                    // The returned count feeds the snackbar message.
                    deletedCount = appContext.database.deleteFeedItems(itemsToDelete, showUndo);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isAdded() == false) {
                    return;
                }

                // The list is reloaded before the snackbar, so deleted rows are gone when undo is
                // offered.
                if (showUndo == true) {
                    reloadFeedItems();
                    scheduleRefreshStop();
                    mainActivity.refreshUnreadCounts();
                    String msg = deletedCount + " " + getResources().getString(R.string.deleted);
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), msg, 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (View v) -> undoDelete(v));
                    snackbar.show();
                    mainActivity.updateAdView();
                } else {
                    reloadFeedItems();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Creates a new receiver on every resume and keeps it in syncReceiver so that onPause
     * unregisters the same instance. Broadcasts of appContext.syncRefreshAction reach
     * onSyncReceived.
     */
    public final void registerSyncReceiver() {
        this.syncReceiver = new SyncReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.syncRefreshAction);
        getActivity().registerReceiver(this.syncReceiver, intentFilter);
    }

    /**
     * Rebuilds everything the list depends on: the module and feed tables, feed metadata by id,
     * and the first page for the display type or a parsed preview. It then hands the rows to the
     * adapter.
     */
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The empty text is hidden during the reload; onPostExecute decides whether it
            // returns.
            emptyView.setVisibility(View.GONE);
            showRefreshIndicator();
            // Paging restarts from page zero, so the end flag and the scroll listener's counter
            // are reset with it.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Example: with 120 rows shown, pageSize becomes 120, so the reload queries those 120
            // at offset 0 and the next page starts at offset 120.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Entries are added or overwritten by module id; the table is cleared only when
                // the query returns null.
                final List<com.appyet.data.Module> modules = appContext.database.getModules();
                if (myModulesById == null) {
                    myModulesById = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        myModulesById.put(module.getModuleId(), module);
                    }
                } else {
                    myModulesById.clear();
                }

                // The module is looked up from the fresh table, so layout and JSON changes made
                // elsewhere are picked up.
                if (moduleId != null) {
                    module = myModulesById.get(moduleId);
                } else {
                    module = null;
                }

                final List<Feed> feeds = appContext.database.getFeeds();
                // The feed list is shared through feedCache for other screens.
                appContext.feedCache.feeds = feeds;

                if (myFeedsById == null) {
                    myFeedsById = new Hashtable<Long, Feed>();
                }
                // The shared metadata table is cleared and refilled rather than replaced, so other
                // holders of it see the new entries.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        myFeedsById.put(feed.getFeedId(), feed);
                        // Each stored feed is paired with the first metadata feed whose Guid
                        // matches; feeds without a match get no entry.
                        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    myFeedsById.clear();
                }

                // Publishes this fragment's feed table as the shared one.
                appContext.feedCache.feedsById = myFeedsById;

                switch (displayType) {
                    case All:
                        // pageIndex is 0 here, so the limit equals pageSize at offset 0.
                        items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    // Media falls through to the Module query.
                    case Media:

                    case Module:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        ModuleData moduleData = (new com.google.gson.Gson()).fromJson(module.getJsonData(), ModuleData.class);
                        if (moduleData != null && moduleData.feedIds != null && moduleData.feedIds.size() > 0) {
                            items = appContext.database.getFeedGroupFeedItems(moduleData, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.getQueryFeedItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        String query = "EnclosureLink is not null AND IsDeleted = 0";

                        List<Long> mDownloadingList = queryDownloadIds();

                        items = appContext.database.getDownloadFeedItems(query, mDownloadingList, pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:
                        final Feed tempFeed = new Feed();
                        tempFeed.setLink(previewLink);
                        try {
                            // Tries RSS first, then Atom, then RDF
                            ParseResult<Feed> rssResponse = new RssParser(appContext).parse(tempFeed);
                            // Each later parser runs only when the previous result is null or
                            // Failed, and the parser that succeeds stamps its feed type.
                            if (rssResponse != null && rssResponse.getStatus() == ParseResult.Status.Success)
                                rssResponse.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);

                            if (rssResponse == null || rssResponse.getStatus() == ParseResult.Status.Failed) {
                                rssResponse = new AtomParser(appContext).parse(tempFeed);
                                if (rssResponse != null && rssResponse.getStatus() == ParseResult.Status.Success)
                                    rssResponse.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                            if (rssResponse == null || rssResponse.getStatus() == ParseResult.Status.Failed) {
                                rssResponse = new RdfParser(appContext).parse(tempFeed);
                                if (rssResponse != null && rssResponse.getStatus() == ParseResult.Status.Success)
                                    rssResponse.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }
                            // A failure, or a result without a feed or item list, leaves items
                            // null, so the preview shows only its empty state.
                            if (rssResponse == null || rssResponse.getStatus() == ParseResult.Status.Failed || rssResponse.getFeed() == null || rssResponse.getFeed().getFeedItems() == null) {
                                break;
                            }
                            // NoChange also leaves items null, so the list below gets only its
                            // header row and shows the empty view.
                            if (rssResponse.getStatus() == ParseResult.Status.NoChange) {
                                break;
                            } else {
                                // The parsed items become the list; a new empty Module stands in
                                // so that layout and menu code that need a module can run.
                                items = rssResponse.getFeed().getFeedItems();

                                module = new com.appyet.data.Module();
                                Feed feed = new Feed();
                                // The preview feed is registered under id -1 in the shared feed
                                // table, next to the stored feeds.
                                feed.setFeedId((long) -1);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feedsById.put(feed.getFeedId(), feed);

                                long count = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    // Rows are tied to the preview feed and numbered 0, 1, 2 in
                                    // list order before the sync manager prepares them.
                                    item.setFeedItemId(count);
                                    appContext.syncManager.prepareFeedItem(feed, item);
                                    count++;
                                }
                                appContext.syncManager.prepareFeedItems(items, false);
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                        break;
                    default:
                        break;
                }

                // A null result becomes an empty list so that the header can still be added and
                // the empty text shown.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded row has its flag reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Placeholders are spaced before the header goes in, which is why the load-mode
                // spacing in addPlaceholders subtracts the extra rows.
                if (!appContext.isAdFree) {
                    addPlaceholders(items, false, false);
                }
                // The header row at index 0 is why an adapter count of 1 means an empty list.
                items.add(0, null);
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isAdded() == false) {
                    return;
                }

                scheduleRefreshStop();

                if (!(getParentFragment() instanceof HomePagerFragment)) {
                    updateTitle();
                }

                // An attached adapter just receives the new rows. Otherwise setupLayout builds a
                // new adapter around them, as after showSortDialog clears the old one.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.replaceItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // Only the header row means no results, so the empty text replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // Clearing the field lets the next reloadFeedItems start a new task.
            reloadTask = null;
        }
    }

    /**
     * Configures the toolbar SearchView and routes its submit, close and suggestion events to this
     * fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        // Starts collapsed to an icon until the search action is expanded.
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration of the activity supplies the suggestion source that
        // getSuggestionText reads.
        if (null != searchManager) {
            SearchableInfo sSearchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(sSearchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Picks background, row layouts, grid span and adapter from the module's layout name and the
     * screen width. updateLayout builds a new adapter from items, and forceLayout rebuilds the
     * GridLayoutManager even when one exists. restorePosition scrolls back to lastFeedItemId. Each
     * known layout returns early; anything else reaches the fallback at the end.
     */
    public final void setupLayout(boolean updateLayout, List<FeedItem> items, boolean restorePosition, boolean forceLayout) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        float density = getResources().getDisplayMetrics().density;
        // The dp width drives the base column count exactly as in addPlaceholders, so the grid and
        // the placeholder spacing agree.
        float dpWidth = displaymetrics.widthPixels / density;
        int columnCount = 1;
        if (getActivity() != null) {
            if (dpWidth >= (640 + 20 + 2 * horizontalPadding))
                columnCount = 2;
            if (dpWidth >= (960 + 20 + 2 * horizontalPadding))
                columnCount = 2;
        }
        if (this.module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                // A module with no stored layout takes the default layout preference before the
                // layout name is compared.
                this.module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE")) {
                if (this.appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout = 0;
                // GRID layouts use three spans per base column: 3 on a narrow screen and 6 on a
                // wide one. TILE uses two per column.
                int span = columnCount * 3;
                if (this.module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (this.module.getLayout().equals("TILE")) {
                    layout = R.layout.feeditem_tile_item_classic_simple;
                    span = columnCount * 2;
                } else {
                    layout = R.layout.feeditem_grid_item_classic_simple;
                }

                // Only the caller decides when the adapter is replaced; with updateLayout false
                // the current adapter is kept.
                if (updateLayout) {
                    adapter = new FeedItemAdapter(appContext, items, this.module, myFeedsById, myModulesById,
                            layout, -1,
                            DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(),mainActivity.getAdConfig(),span + 1);
                    adapter.setHasStableIds(false);
                }

                // An existing layout manager is kept unless forced, so repeated calls from
                // onResume or RefreshTask don't reset the scroll position.
                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, span);
                    final int fullSpan = span;
                    // View types -2, -1 and 0 fill the whole row, and every other type takes one
                    // span, so a 3-span grid shows three ordinary items per row.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Saved scroll state is applied to the new manager once and then dropped.
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    // The layout manager must be installed first, because setupScrollListener
                    // builds the paging listener from it.
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemListeners();

                    // Grid layouts scroll back a full span before the saved row.
                    if (restorePosition) {
                        scrollToSavedPosition(span);
                    }
                }
                // Returning here keeps the fallback below from overwriting the grid setup.
                return;
            } else if (this.module.getLayout().equals("LIST") || this.module.getLayout().equals("LIST_RICH")) {
                if (this.appContext.themeManager.isDarkTheme()) {
                    this.getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    this.getView().setBackgroundResource(R.color.card_background_light);
                }

                if (updateLayout) {
                    adapter = new FeedItemAdapter(appContext, items, this.module, myFeedsById, myModulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(),mainActivity.getAdConfig(),columnCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    final int fullSpan = columnCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemListeners();

                    if (restorePosition) {
                        // List layouts scroll straight to the saved row with no offset.
                        scrollToSavedPosition(0);
                    }
                }
                return;
            } else if (this.module.getLayout().equals("CARD_MAGAZINE") || this.module.getLayout().equals("CARD_MAGAZINE_X2") || this.module.getLayout().equals("CARD_MAGAZINE_X3") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (this.appContext.themeManager.isDarkTheme()) {
                    this.getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    this.getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout = 0;
                int layout1 = 0;
                int span = columnCount;
                if (this.module.getLayout().contains("FLAT")) {
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layout1 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layout1 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        span = columnCount * 2;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layout1 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        span = columnCount * 3;
                    }
                } else {
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    layout1 = R.layout.feeditem_list_item_classic_mg_card_light;
                    if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layout1 = R.layout.feeditem_list_item_classic_mg_card_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        span = columnCount * 2;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layout1 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        span = columnCount * 3;
                    }
                }

                if (updateLayout) {
                    adapter = new FeedItemAdapter(appContext, items, this.module, myFeedsById, myModulesById,
                            layout, layout1,
                            DisplayUtils.dpToPx(appContext, 4),
                            false, false, module.getLayout(),mainActivity.getAdConfig(),span + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, span);
                    final int fullSpan = span;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemListeners();

                    if (restorePosition) {
                        // Magazine and card layouts scroll back one row before the saved row.
                        scrollToSavedPosition(1);
                    }
                }
                return;
            } else if (this.module.getLayout().equals("CARD_FLAT")) {
                if (this.appContext.themeManager.isDarkTheme()) {
                    this.getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    this.getView().setBackgroundResource(R.color.main_background_light);
                }
                if (updateLayout) {
                    adapter = new FeedItemAdapter(appContext, items, this.module, myFeedsById, myModulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(),mainActivity.getAdConfig(),columnCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    final int fullSpan = columnCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupItemListeners();

                    if (restorePosition) {
                        scrollToSavedPosition(1);
                    }
                }
                return;
            }
        }

        // Fallback for a missing module or an unknown layout
        if (this.appContext.themeManager.isDarkTheme()) {
            // All lists without a module end up here. The adapter is given the layout name LIST
            // when module is null.
            this.getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            this.getView().setBackgroundResource(R.color.main_background_light);
        }

        if (updateLayout) {
            adapter = new FeedItemAdapter(appContext, items, this.module, myFeedsById,
                    myModulesById, R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb,
                    DisplayUtils.dpToPx(appContext, 4), false, true, (module != null) ? module.getLayout() : "LIST",mainActivity.getAdConfig(),columnCount + 1);
            this.adapter.setHasStableIds(false);
        }
        // Same rebuild sequence as the named layouts: one span per base column, then listener,
        // decorations and click wiring.
        if (recyclerView.getLayoutManager() == null || forceLayout) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
            final int fullSpan = columnCount;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    if (adapter == null)
                        return 1;
                    switch (adapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                            return fullSpan;
                        case 0:
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                gridLayoutManager.onRestoreInstanceState(listState);

                listState = null;
            }
            recyclerView.setLayoutManager(gridLayoutManager);
            setupScrollListener();
            clearItemDecorations();
            getHeaderOffset();
            setupItemListeners();

            if (restorePosition) {
                scrollToSavedPosition(1);
            }
        }
    }

    /**
     * Scans every row for lastFeedItemId and scrolls to offset rows before it; callers pass the
     * grid span, 0 or 1. The finally block always clears lastFeedItemId, so a saved position is
     * used at most once, even when scrolling throws.
     */
    public final void scrollToSavedPosition(int offset) {
        try {
            if (lastFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // Null header and placeholder rows are skipped while searching.
                    if (item != null && item.getFeedItemId().equals(lastFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        } finally {
            lastFeedItemId = null;
        }
    }

    @Override
    public void onSyncReceived(Intent intent) {
        try {
            // Hidden fragments ignore sync broadcasts, so only the visible list reloads.
            if (this.isVisible())
                reloadFeedItems();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Stores the chosen sort order, then forces a full rebuild. Nulling the adapter and detaching
     * it makes ReloadTask take the setupLayout path and build a fresh adapter.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] sortEntries = getResources().getTextArray(R.array.sortarticleby_entries);
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(sortEntries, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    appContext.preferences.setSortOrder(whichButton);
                    // With no adapter, ReloadTask's page size falls back to 50.
                    adapter=null;
                    recyclerView.setAdapter(null);
                    reloadFeedItems();
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Handles the pull-to-refresh gesture: reloads stored rows at once and starts a sync where
     * that applies.
     */
    @Override
    public void onRefresh() {
        // The spinner is switched off after one second, whatever the reload or sync does.
        handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        reloadFeedItems();

        // Preview lists only reload. A Feed module syncs just itself, and any other list syncs
        // everything unless a sync is already active, in which case only the toast appears.
        if (displayType != Constants.DisplayType.Preview) {
            if (this.module != null && this.module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getActiveSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets the toolbar title from the search term, then the preview title, then the module's
     * display name. Nothing is set while searchHintView is null, which is the case before the
     * first onResume.
     */
    public void updateTitle() {
        try {
            if (searchHintView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (this.module != null) {
                    String title = ModuleNames.getDisplayName(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Only exceptions that carry a message are logged.
            if (ex != null && ex.getMessage() != null)
                Logger.logException(ex);
        }
    }

    /**
     * Must follow registerSyncReceiver, which created the instance this removes.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(this.syncReceiver);
    }

    public void refreshFeedItems() {
        try {
            // A refresh that is pending or running makes this call do nothing; only a finished or
            // missing task lets a new one start.
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void reloadFeedItems() {
        try {
            // Overlapping reload requests from sync broadcasts, the bottom sheet and menu actions
            // collapse into the one task already pending or running.
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Added in onResume and removed in onPause. It reloads the list whenever the activity's bottom
     * sheet is hidden or collapsed, and reloadFeedItems' guard keeps these reloads from
     * overlapping.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {

            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadFeedItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadFeedItems();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Resolves a row's feed through myFeedsById, loads the module that feed belongs to and opens
     * it in the activity. If the row, the feed or the module is missing, nothing opens.
     */
    public class ModuleLoadTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public ModuleLoadTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshIndicator();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // The row is read in the background step; header and placeholder rows are null and
                // stop it.
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem == null || feedItem.getFeed() == null) {
                    return null;
                }
                Feed feed = myFeedsById.get(feedItem.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isAdded() == false) {
                    return;
                }

                if (module != null) {
                    // Opens the module by type, id and Guid; the two true flags are passed as they
                    // stand.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Marks the module unsubscribed and runs the database clean-up off the main thread, then
     * leaves this list by popping the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... arg0) {
            appContext.database.updateModuleSubscription(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }
            // Popping returns to whatever screen opened this list.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Marks the items of the list read.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Starts the spinner that onPostExecute stops.
            showRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked by module id. The All list has no
                // module and marks its loaded rows.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    // Feed, Media and FeedGroup modules are marked read in one call by module id.
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // Finds the stored SQL whose ModuleId belongs to the metadata module with this
                    // module's Guid, marks read by that query and stops at the first match.
                    // Nothing is marked when no pair matches.
                    for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.markReadByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Passes the adapter's list as loaded, so only rows already paged in are
                    // marked.
                    List<FeedItem> itemsArray = adapter.getItems();
                    appContext.database.markFeedItemsRead(itemsArray);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() == false) {
                return;
            }
            // The reload shows the new read states, and the unread counts are refreshed after it.
            reloadFeedItems();
            scheduleRefreshStop();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Host contract: receives the loaded rows, module, display type, search term and paging state
     * (pageIndex and endReached), plus the tapped position and moduleId, which is enough to
     * continue paging from the same point.
     */
    public interface OnArticleSelectedListener {
        void showArticleList(List<FeedItem> items, com.appyet.data.Module module, Constants.DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }
}
