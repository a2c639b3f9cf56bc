/*
 * Shows a paged list of forum topics for one forum module, in the display mode named in the
 * fragment arguments; in subscribed mode the subscribed forums are listed first. onActivityCreated
 * reads the arguments, builds the list with its header spacer, loading footer and floating button,
 * and starts a TopicLoadTask, which fetches a page in the background and turns Topic and Forum
 * objects into ForumItem rows for ForumItemAdapter. Scrolling to the bottom, pull-to-refresh, the
 * refresh menu item and a result from the new-topic screen start further tasks, and all of them
 * share the page, hasMore and loading fields to decide what to fetch. Taps open a nested forum
 * fragment or notify the host activity through OnForumSelectedListener, while the context menu
 * shares a topic or toggles its subscription through SubscribeTask.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.types.DisplayMode;
import app.feed.config.Constants;
import app.data.forum.Forum;
import app.data.forum.ForumItem;
import app.data.forum.ForumItem.ForumItemType;
import app.data.forum.ForumModule;
import app.data.forum.Topic;
import app.helper.BackgroundTask;
import app.helper.ColorShade;
import app.helper.IconTinter;
import app.service.ForumService;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DisplayUtils;
import app.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.news.console.games.hitech.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Also serves as the search view's query and close listener, the swipe layout's refresh listener
 * and the observable list's scroll callback, so these four roles are all handled by methods of
 * this class.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks
{
    /**
     * Created with the fragment and bound to the creating thread's looper; onRefresh uses it to
     * stop the pull-to-refresh spinner after a fixed delay.
     */
    public final Handler handler = new Handler();

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every forumManager
     * call, so it must be set before any TopicLoadTask runs.
     */
    public long moduleId;
    public OnForumSelectedListener listener;
    public ObservableListView listView;
    /**
     * Chooses which forumManager query TopicLoadTask runs and whether the new-topic item and
     * floating button are shown; only Browse offers them.
     */
    public DisplayMode displayMode;
    public String userName;
    public String userId;
    /**
     * Used only by the Search display mode, as the query passed to searchTopics.
     */
    public String searchQuery;
    public com.appyet.data.Module module;
    public ForumModule moduleData;
    /**
     * Set only when the arguments contain ARG_FORUM_ID; Browse mode and the new-topic screen pass
     * it on unchanged, so it stays null when the key is missing.
     */
    public String forumId;
    public FloatingActionButton fab;
    public ForumItemAdapter adapter;

    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public TextView emptyView;
    /**
     * Either 0 or 1: the number of header views added to the list. ListView positions count the
     * header, adapter positions do not, so list positions are reduced by this value before
     * reaching the adapter.
     */
    public int headerCount;
    public TopicLoadTask loadTask;
    /**
     * Cleared when a page comes back shorter than pageSize or the mode loads everything in one
     * call; while true the footer stays in the list and scrolling to the end asks for another
     * page.
     */
    public boolean hasMore = true;
    /**
     * Set in TopicLoadTask.onPreExecute and cleared first thing in onPostExecute, so the scroll
     * listener never starts a second task while one is running.
     */
    public boolean loading = false;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Kept as a field so it can be removed when paging ends and added again by
     * TopicLoadTask.onPreExecute when a reload starts from the first page.
     */
    public View footerView;
    /**
     * Index of the last page loaded, -1 before any load; TopicLoadTask requests page + 1 and only
     * increments this after a successful result.
     */
    public int page = -1;
    /**
     * Page size sent with each paged request, and the threshold for hasMore: a page with fewer
     * topics than this ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;
    /**
     * Remembers whether the current mode offers the floating button, so onActivityCreated can
     * restore it when the view is rebuilt and scroll gestures only hide or show it when it belongs
     * on screen.
     */
    public boolean fabVisible = false;

    /**
     * Reads the theme's actionBarSize attribute as a pixel size, giving -1 when it resolves to
     * nothing, and recycles the TypedArray before returning. Used to size the list header and to
     * offset the refresh spinner below the toolbar.
     */
    public int getActionBarHeight()
    {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    public View headerView;

    /**
     * Takes a ListView position, header included. For example, with position 12 and first visible
     * position 10, the result is child 2; a row outside the visible range has no child view and
     * gives null.
     */
    public final View getItemView(int position)
    {
        try
        {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition())
            {
                // List positions are mapped to child views by subtracting the first visible
                // position. An off-screen position gives null.
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }
        catch (Exception ex)
        {
            // log
            Logger.logException(ex);
        }
        return null;
    }

    /**
     * Runs the fast fade-out animation on the progress bar and lets FadeOutListener set it to GONE
     * when the animation ends; nothing happens when the fragment has no view.
     */
    public final void fadeOutProgressBar()
    {
        try
        {
            if (getView() != null)
            {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(progressBar));

                progressBar.startAnimation(fadeOut);
            }
        }
        catch (Exception ex)
        {
            // log
            Logger.logException(ex);
        }
    }

    /**
     * Holds the progress bar so that it can be removed from layout once the fade finishes; without
     * the GONE step the bar would be invisible but keep its space.
     */
    public class FadeOutListener implements Animation.AnimationListener
    {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

    }

    /**
     * Implemented by the host activity; onAttach casts the activity to this type and fails early
     * if it does not implement it.
     */
    public interface OnForumSelectedListener
    {
        /**
         * Interface to notify mainactivity
         */
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Opens the forum whose id is given inside the parent fragment's child fragment manager, so a
     * parent fragment is required. A forum with no subforums and no children gets a
     * ForumTopicFragment in Browse mode; any other forum gets a ForumBrowseFragment. Unknown
     * forums are ignored.
     */
    public void openForum(Long id, String forumId, String parentId)
    {
        try
        {
            ForumModule module = appContext.forumManager.getForumModule(id);
            Forum forum = appContext.forumManager.getForum(id, forumId);
            if (forum == null)
            {
                return;
            }

            // A forum is a parent when another forum of the module names it as parent
            boolean isParent = false;
            // The child scan runs only when the forum does not already report subforums, since
            // hasSubForums alone is enough to pick the browse screen.
            if (!forum.hasSubForums)
            {
                for (Forum child : module.forums)
                {
                    if (child.parentId.equals(forumId))
                    {
                        isParent = true;
                        break;
                    }
                }
            }

            // openForumItem passes "-1" as parentId, so its choice depends on the first part of
            // this test.
            if (!forum.hasSubForums && !isParent || parentId == forumId)
            {
                Fragment newFragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", id);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                newFragment.setArguments(bundle);

                // Replace fragment
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Commits even if the activity state has already been saved, which avoids an
                // exception when this runs late, at the cost that the change can be lost if the
                // state is restored.
                transaction.commitAllowingStateLoss();
            }
            else
            {
                Fragment newFragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", id);
                newFragment.setArguments(bundle);

                // Replace fragment
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Takes an adapter position, already reduced by headerCount, and opens that row's forum with
     * no parent id.
     */
    public final void openForumItem(int position)
    {
        try
        {
            ForumItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Takes an adapter position; rows that are not topics, and positions with no item, do nothing.
     */
    public final void openTopicItem(int position)
    {
        try
        {
            ForumItem item = adapter.getItem(position);
            if (item == null)
            {
                return;
            }

            if (item.type != ForumItemType.Topic)
            {
                return;
            }

            // The selected item is stored before the listener is told, so the receiver can read it
            // from forumState.
            appContext.forumState.selectedItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Configures the search view taken from the options menu: collapsed to an icon until tapped,
     * start-aligned text, and the activity's searchable configuration when the search service is
     * available. Submits go to onQueryTextSubmit.
     */
    public final void setupSearchView()
    {
        try
        {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // The SearchManager may be missing, in which case the view works without searchable
            // info and submits still reach this fragment.
            if (null != searchManager)
            {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Takes an adapter position. Builds the text as the title, a blank line and the topic URL, and
     * shows the system chooser for ACTION_SEND.
     */
    public final void shareTopic(int position)
    {
        try
        {
            ForumItem item = adapter.getItem(position);
            if (item == null)
            {
                return;
            }

            if (item.type != ForumItemType.Topic)
            {
                return;
            }

            // The URL is derived from the module and the topic's ids, title and announcement flag.
            String url = ForumService.getTopicUrl(moduleData, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, item.title);
            i.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getString(R.string.share)));
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
        catch (Error err)
        {
            Logger.logException(err);
        }
    }

    /**
     * Shows the progress bar at once; a missing view throws and the exception is only logged.
     */
    public final void showProgressBar()
    {
        try
        {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    /**
     * Takes a ListView position, header included, as the context menu supplies it: getItemView
     * needs that position, while the adapter and SubscribeTask get position - headerCount. For
     * example, with one header, list position 3 is adapter item 2.
     */
    public final void toggleSubscribe(int position)
    {
        try
        {
            // position is a list position (the icon's row); the adapter skips the header spacer.
            ForumItem item = adapter.getItem(position - headerCount);

            // Updates the icon for the state the topic is about to enter: a subscribed topic loses
            // its icon, an unsubscribed one gains it, before the server answers.
            if (item.isSubscribed)
            {
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            }
            else
            {
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            // Load
            SubscribeTask task = new SubscribeTask(position - headerCount);
            // The task reads the item again and flips isSubscribed itself; on failure it flips the
            // flag back and refreshes the adapter so the icon matches the stored state.
            task.execute();
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
        catch (Error err)
        {
            Logger.logException(err);
        }
    }

    /**
     * Changes one topic's subscription in the background. onPreExecute resolves the item on the
     * main thread, doInBackground flips the flag and calls the server, and onPostExecute reports
     * failure and undoes the flip.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumService.SubscribeResult>
    {
        /**
         * Adapter position, not list position.
         */
        public int position;
        public ForumItem item;

        public SubscribeTask(int position)
        {
            this.position = position;
        }

        /**
         * Shows the progress bar before anything else, so a cancelled or failing run still leaves
         * a bar for onPostExecute to fade out.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // show progress
            showProgressBar();

            try
            {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItemType.Topic)
                {
                    // Non-topic rows and empty positions end the task here without a server call;
                    // false lets a running call finish.
                    cancel(false);
                }
            }
            catch (Exception ex)
            {
                // log
                Logger.logException(ex);
            }
        }

        /**
         * Flips the in-memory flag before the request and returns the server's result, or null
         * when the call throws. The direction of the request comes from the flag's value when this
         * method starts.
         */
        @Override
        public ForumService.SubscribeResult doInBackground(Void... params)
        {
            try
            {
                if (item.isSubscribed)
                {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                }
                else
                {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            }
            catch (Exception ex)
            {
                // log
                Logger.logException(ex);
            }
            return null;
        }

        /**
         * Fades the progress bar out on every result. On failure it shows the server's message
         * when one is given, otherwise a standard error text, and inverts the flag again so the
         * row returns to its previous state.
         */
        @Override
        public void onPostExecute(ForumService.SubscribeResult result)
        {
            // hide progress
            fadeOutProgressBar();
            if (result == null || !result.success)
            {
                if (result != null && !TextUtils.isEmpty(result.message))
                {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                // The flag was flipped before the call, so the row goes back to its old state.
                if (item != null)
                {
                    item.isSubscribed = !item.isSubscribed;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the child views of one row so recycled rows skip findViewById; forum rows fill only
     * forumIcon and forumNameView, topic rows fill the rest.
     */
    public class ViewHolder
    {
        public TextView titleView;
        public TextView authorView;
        public TextView replyNumView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNumView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNumView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;
    }

    /**
     * Builds forum rows and topic rows from ForumItem objects. Forum rows use the themed card
     * layout, topic rows use itemLayout, and each kind keeps its own ViewHolder through the view
     * tag.
     */
    public class ForumItemAdapter extends ArrayAdapter<ForumItem>
    {
        public ApplicationContext appContext;
        public int itemLayout;
        public LayoutInflater inflater;

        /**
         * The resource passed to the superclass is not used for rows, since getView inflates its
         * own layouts; itemLayout chooses the topic card for the current theme.
         */
        public ForumItemAdapter(Context context, int resource, List<ForumItem> objects, int itemLayout)
        {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * ListView keeps a separate recycle pool for each type, so a recycled view passed to
         * getView always has the holder its type expects.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * Uses the item type's ordinal as the view type; ListView requires each value to be below
         * getViewTypeCount, so the ordinals reaching here must be 0 or 1.
         */
        @Override
        public int getItemViewType(int position)
        {
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        /**
         * Fills a row for the given adapter position. Each branch catches its own exceptions, so a
         * bad item leaves the row partly filled instead of breaking the list.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            if (getItemViewType(position) == ForumItemType.Forum.ordinal())
            {
                try
                {
                    // ViewHolder item
                    ViewHolder holder;
                    // A null view means nothing to recycle; the holder is created once and stored
                    // as the view's tag for later reuse.
                    if (view == null)
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        }
                        else
                        {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) view.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumNameView = (TextView) view.findViewById(com.just.agentweb.R.id.title);
                        view.setTag(holder);
                    }
                    else
                    {
                        holder = (ViewHolder) view.getTag();
                    }

                    // Display item
                    ForumItem item = adapter.getItem(position);
                    holder.forumNameView.setText(item.forumName);

                    // Dark theme
                    if (appContext.themeManager.isDarkTheme())
                    {
                        // A forum the user has read is dimmed: when the module supports unread
                        // tracking, the user is signed in and the item is not unread, name and
                        // icon use the footer color; in every other case they use the title color.
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !item.isUnread)
                        {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    // Light theme
                    else
                    {
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !item.isUnread)
                        {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else
                        {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
                catch (Exception ex)
                {
                    // log
                    Logger.logException(ex);
                }
            }
            else
            {
                try
                {
                    // ViewHolder item
                    ViewHolder holder;
                    // Topic rows are inflated from itemLayout, the dark or light card chosen when
                    // the adapter was created.
                    if (view == null)
                    {
                        view = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.titleView = (TextView) view.findViewById(R.id.topictitle);
                        holder.replyNumView = (TextView) view.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) view.findViewById(R.id.breaker);
                        holder.likeNumView = (TextView) view.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        holder.viewNumView = (TextView) view.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) view.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) view.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) view.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) view.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) view.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) view.findViewById(R.id.forumtitle);
                        view.setTag(holder);
                    }
                    else
                    {
                        holder = (ViewHolder) view.getTag();
                    }

                    // Display item
                    ForumItem item = adapter.getItem(position);

                    // Dark theme
                    if (appContext.themeManager.isDarkTheme())
                    {
                        // Same dimming rule as forum rows: a read topic in a signed-in module with
                        // unread support gets the footer color on its title.
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !item.isUnread)
                        {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    // Light theme
                    else
                    {
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !item.isUnread)
                        {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else
                        {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Strike through
                    if (item.isDeleted)
                    {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else
                    {
                        // Recycled views keep the paint flags of the previous row, so the flag is
                        // cleared with AND NOT here; without it a deleted topic's strike-through
                        // would carry over to other rows.
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    // Title
                    holder.titleView.setText(item.title);

                    // Dark theme
                    if (appContext.themeManager.isDarkTheme())
                    {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    // Light theme
                    else
                    {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author
                    String author = item.authorName;
                    // Falls back from author name to display name to login name; when all three
                    // are null the field is set to an empty string so a recycled row does not show
                    // the old author.
                    if (author == null)
                    {
                        author = item.authorDisplayName;
                    }

                    if (author == null)
                    {
                        author = item.authorLoginName;
                    }

                    if (author == null)
                    {
                        holder.authorView.setText("");
                    }
                    else
                    {
                        holder.authorView.setText(author);
                    }

                    // View num
                    int viewNum = item.viewCount;
                    // Counts of zero or less hide both the number and its icon; for example a
                    // topic with 0 views shows only the reply and like groups.
                    if (viewNum > 0)
                    {
                        holder.viewNumView.setText(String.valueOf(viewNum));
                        holder.viewNumView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.viewNumView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    // Reply
                    int replyNum = item.replyCount;
                    if (replyNum > 0)
                    {
                        holder.replyNumView.setText(String.valueOf(replyNum));
                        holder.replyNumView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.replyNumView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // Like
                    int likeNum = item.likeCount;
                    // The like group also owns breaker3, so it hides with the count instead of
                    // being handled by the breaker logic below.
                    if (likeNum > 0)
                    {
                        holder.likeNumView.setText(String.valueOf(likeNum));
                        holder.likeNumView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.likeNumView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Time
                    Date publishedDate = item.lastReplyTime;
                    // Prefers the last reply time and falls back to the post time.
                    if (publishedDate == null)
                    {
                        publishedDate = item.postTime;
                    }

                    if (publishedDate != null)
                    {
                        holder.timeView.setVisibility(View.VISIBLE);
                        // A date on the same day as now shows only the time; any other day shows
                        // the date, both in the default time zone.
                        if (DateFormatter.isSameDay(publishedDate, new Date()))
                        {
                            holder.timeView.setText(DateFormatter.formatTime(appContext, publishedDate, TimeZone.getDefault()));
                        }
                        else
                        {
                            holder.timeView.setText(DateFormatter.formatDate(appContext, publishedDate, TimeZone.getDefault()));
                        }
                    }
                    else
                    {
                        // The time view is left visible with empty text here as well, so it takes
                        // part in the breaker count below in both branches.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    // ShortContent
                    String shortcontent = item.shortContent;
                    // Empty or null preview text hides the view so no blank line is left in the
                    // card.
                    if (shortcontent != null && shortcontent.length() > 0)
                    {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // Avatar
                    String thumbnail = item.iconUrl;
                    // An icon URL is loaded through the drawee view; without one the themed
                    // default avatar is used, which also replaces any image left by a recycled
                    // row.
                    if (thumbnail != null && thumbnail.length() > 0)
                    {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    }
                    else
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        }
                        else
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // Close
                    if (item.isClosed)
                    {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    // Sticky
                    if (item.isSticky)
                    {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    // Announcement
                    if (item.isAnnouncement)
                    {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }


                    // Both breakers are reset first so a recycled row's separators never survive
                    // into the new layout.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    // Counts the visible reply, view and time groups to decide which separators to
                    // show between them.
                    int count = 0;
                    if (holder.replyNumView.getVisibility() == View.VISIBLE)
                    {
                        count++;
                    }

                    if (holder.viewNumView.getVisibility() == View.VISIBLE)
                    {
                        count++;
                    }

                    if (holder.timeView.getVisibility() == View.VISIBLE)
                    {
                        count++;
                    }

                    // With all three groups visible, both separators show. For example, 5 replies
                    // and 0 views give a count of 2 (replies and time), so only breaker2 shows;
                    // with one group or none, both stay hidden.
                    if (count == 3)
                    {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    }
                    else if (count == 2)
                    {
                        if (holder.replyNumView.getVisibility() == View.VISIBLE && holder.viewNumView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE)
                        {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shown from the item's flag so the icon follows SubscribeTask's flips once
                    // notifyDataSetChanged redraws the row.
                    if (item.isSubscribed)
                    {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex)
                {
                    // log
                    Logger.logException(ex);
                }
            }

            // May return the recycled view unfilled, or null, when the branch above threw before
            // inflating.
            return view;
        }
    }

    /**
     * Loads one page for the current display mode. onPreExecute runs on the main thread,
     * doInBackground fetches into the fields below, and onPostExecute, if the fragment is still
     * added, converts them to rows and updates page, hasMore, the footer and the empty view. A new
     * instance is made for every load.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean>
    {
        /**
         * Filled only for Browse mode on the first page; merged at the top of topics in
         * onPostExecute.
         */
        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        /**
         * Filled only for Subscribed mode on the first page, and shown as forum rows before the
         * topics.
         */
        public List<Forum> forums;
        public String errorMessage;
        /**
         * Starts true and becomes false only from an ApiResult in the StartedBy and RepliedBy
         * modes; a thrown exception is reported through the Boolean result instead.
         */
        public boolean success = true;

        public TopicLoadTask()
        {
        }

        /**
         * Runs before the fetch: it marks loading, restores paging when a reload starts from page
         * -1 after paging had ended, and shows the progress bar only when no rows are on screen.
         */
        @Override
        public void onPreExecute()
        {
            loading = true;
            // A reload from the first page may page again after a short last page.
            if (page == -1 && !hasMore)
            {
                hasMore = true;
                // The footer was removed when hasMore became false, so it has to be added back for
                // the reload to show it.
                listView.addFooterView(footerView);
            }
            // With rows already on screen the footer shows progress instead, so the full progress
            // bar is not shown.
            if (adapter == null || adapter.getCount() == 0)
            {
                showProgressBar();
            }
        }

        /**
         * Prepares the session before the query: loads the forum configuration if missing, and if
         * no user is loaded, signs in with the stored name and password when there is no session,
         * then loads the user. Any exception returns false.
         */
        @Override
        public Boolean doInBackground(Void... params)
        {
            try
            {
                // The page to fetch; starting from page -1 the first request asks for page 0.
                int p = page + 1;

                if (moduleData.forumConfig == null)
                {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                if (moduleData.user == null)
                {
                    if (appContext.forumManager.hasSession() == false)
                    {
                        String userName = appContext.preferences.getForumUserName(moduleData);
                        String password = appContext.preferences.getForumPassword(moduleData);
                        appContext.forumManager.signIn(userName, password);
                    }

                    appContext.forumManager.loadUser(moduleId);
                }

                if (displayMode == DisplayMode.Browse)
                {
                    // Sticky and announcement topics are fetched only with the first page, using
                    // the same page size, so later pages hold ordinary topics only.
                    if (p == 0)
                    {
                        this.stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "TOP");
                        this.announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "ANN");
                    }

                    this.topics = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "");
                }
                else if (displayMode == DisplayMode.Subscribed)
                {
                    // Subscribed topics are paged; the subscribed forums are synced and read once,
                    // with the first page.
                    this.topics = appContext.forumManager.getSubscribedTopics(moduleId, p, pageSize);

                    if (p == 0)
                    {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        this.forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                }
                else if (displayMode == DisplayMode.Participated)
                {
                    this.topics = appContext.forumManager.getParticipatedTopics(moduleId, p, pageSize, userName, userId);
                }
                else if (displayMode == DisplayMode.Unread)
                {
                    this.topics = appContext.forumManager.getUnreadTopics(moduleId, p, pageSize);
                }
                else if (displayMode == DisplayMode.Timeline)
                {
                    this.topics = appContext.forumManager.getLatestTopics(moduleId, p, pageSize);
                }
                else if (displayMode == DisplayMode.StartedBy)
                {
                    // These modes return every result in one call with no page argument, and copy
                    // success and message from the ApiResult; when the result is null the fields
                    // keep their defaults.
                    ForumService.ApiResult<List<Topic>> apiResult = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (apiResult != null)
                    {
                        this.topics = apiResult.data;
                        this.success = apiResult.success;
                        this.errorMessage = apiResult.message;
                    }
                    // Paging ends after this single load, so the scroll listener never asks for
                    // more.
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.RepliedBy)
                {
                    ForumService.ApiResult<List<Topic>> apiResult = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (apiResult != null)
                    {
                        this.topics = apiResult.data;
                        this.success = apiResult.success;
                        this.errorMessage = apiResult.message;
                    }
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.Search)
                {
                    // Uses the query passed in the arguments; a null query is passed through
                    // unchanged.
                    this.topics = appContext.forumManager.searchTopics(moduleId, p, pageSize, searchQuery);
                }
            }
            catch (Exception ex)
            {
                // log
                Logger.logException(ex);
                // A false result makes onPostExecute show the standard error message.
                return false;
            }
            return true;
        }

        /**
         * Clears loading before anything else, then returns early when the fragment is no longer
         * added, since its views and resources may be gone.
         */
        @Override
        public void onPostExecute(Boolean result)
        {
            // Every outcome ends the request, so scrolling can ask for a page again.
            loading = false;
            try
            {
                if (!isAdded())
                {
                    return;
                }

                // An unsuccessful ApiResult keeps rows already shown and shows the empty view only
                // when there are none; page is not advanced, so the same page is requested again
                // next time.
                if (!success)
                {
                    if (!TextUtils.isEmpty(errorMessage))
                    {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // The adapter may hold rows from earlier pages; those stay visible instead of
                    // being replaced by the empty view.
                    if (adapter != null && adapter.getCount() > 0)
                    {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    // Hide load progress bar
                    fadeOutProgressBar();
                }
                else if (result != null && result)
                {
                    // Nothing came back, so page stays where it was and the empty view is shown.
                    if (topics == null && forums == null)
                    {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }

                    // Advanced only here, after data arrived, so page 0 marks the first batch
                    // actually shown.
                    page++;

                    // Sticky and announcement topics are merged only into the first page, matching
                    // the fetch in doInBackground; deleted ones are skipped.
                    if (page == 0)
                    {
                        // add sticky
                        if (stickyTopics != null && stickyTopics.size() > 0)
                        {
                            for (Topic topic : stickyTopics)
                            {
                                if (topic.isDeleted)
                                {
                                    continue;
                                }
                                topic.isSticky = true;
                                // Each topic is inserted at index 0, so the list order reverses.
                                // For example stickies [A, B] give [B, A, ...]; announcements [X,
                                // Y] then give [Y, X, B, A, ...], so announcements end up above
                                // stickies.
                                topics.add(0, topic);
                            }
                        }

                        // add announcement
                        if (announcementTopics != null && announcementTopics.size() > 0)
                        {
                            for (Topic topic : announcementTopics)
                            {
                                if (topic.isDeleted)
                                {
                                    continue;
                                }
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows are added before topic rows so subscribed forums head the first
                    // page.
                    List<ForumItem> items = new ArrayList<ForumItem>();

                    // Forums
                    if (forums != null && forums.size() > 0)
                    {
                        for (Forum forum : forums)
                        {
                            ForumItem item = new ForumItem();
                            item.type = ForumItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.forumDescription = forum.description;
                            item.isUnread = forum.isUnread;
                            item.forumLogoUrl = forum.logoUrl;
                            items.add(item);
                        }
                    }

                    // Topics
                    for (Topic topic : topics)
                    {
                        // Copies each Topic field by field into a new ForumItem, including the
                        // permission flags, so the adapter and context menu work only with
                        // ForumItem.
                        ForumItem item = new ForumItem();
                        item.type = ForumItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isUnread = topic.isUnread;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorLoginName = topic.authorLoginName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.iconUrl = topic.iconUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.canRename = topic.canRename;
                        item.isApproved = topic.isApproved;
                        item.canReply = topic.canReply;
                        items.add(item);
                    }

                    // The first successful page creates the adapter with the themed topic card;
                    // later pages append with addAll, which also updates the list.
                    if (adapter == null)
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        }
                        else
                        {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    }
                    else
                    {
                        adapter.addAll(items);
                        // A rebuilt view may have a list without an adapter, so it is attached
                        // again here.
                        if (listView.getAdapter() == null)
                        {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page ends paging. For example with pageSize 20, a page of 13 topics
                    // sets hasMore false; a full page of 20 leaves it true. Sticky and
                    // announcement topics added above count toward this size.
                    if (topics.size() < pageSize)
                    {
                        hasMore = false;
                    }

                    // Removing the footer stops the loading row at the end; onScroll also checks
                    // hasMore, so no further load starts.
                    if (!hasMore)
                    {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0)
                    {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // On the first page the list scrolls to the first row below the header, so a
                    // reload starts at the top.
                    if (page == 0)
                    {
                        listView.setSelectionAfterHeaderView();
                    }

                    // Hide load progress bar
                    fadeOutProgressBar();
                }
                else
                {
                    // A false result from doInBackground means an exception was thrown during the
                    // fetch.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // As above, rows already shown stay visible.
                    if (adapter == null || adapter.getCount() == 0)
                    {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // Hide load progress bar
                    fadeOutProgressBar();
                }
            }
            catch (Exception ex)
            {
                // log
                Logger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values)
        {

        }
    }

    /**
     * Sends the query to ForumSearchActivity instead of searching here, then collapses the search
     * item. Returning true tells the SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded())
        {
            this.searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Pull-to-refresh. The spinner is always stopped after 1000 ms, whether or not a load starts;
     * a reload starts only when no task is running.
     */
    @Override
    public void onRefresh()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // A task that has not finished keeps running, and this refresh is dropped.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
        {
            if (displayMode == DisplayMode.Subscribed)
            {
                // In Subscribed mode the cached subscriptions are cleared so the reload fetches
                // them again.
                appContext.forumManager.clearSubscribed(moduleId);
            }

            // Clearing the adapter removes old pages before page 0 arrives; list and empty view
            // are both hidden until the task decides which to show.
            if (adapter != null)
            {
                adapter.clear();
                adapter.notifyDataSetChanged();

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Resetting to -1 makes the task fetch page 0 and lets onPreExecute restore the footer
            // if paging had ended.
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; nothing is filtered
     * here.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        return false;
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }

    /**
     * Builds the screen once the activity and view exist. Arguments fill the module, mode and ids;
     * then the header spacer, floating button, listeners and footer are set up; finally an
     * existing finished task's adapter is put back, or the first load is started. A missing
     * argument bundle throws and is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // Get moduleId and forumId
            Bundle arguments = getArguments();
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            this.searchQuery = arguments.getString("ARG_SEARCH_QUERY");
            // Both the database module and the forum module are looked up by the same id from the
            // arguments.
            module = appContext.database.getModule(moduleId);
            moduleData = appContext.forumManager.getForumModule(moduleId);
            displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");
            // The key is checked first so forumId keeps its current value when the argument is
            // absent.
            if (arguments.containsKey("ARG_FORUM_ID"))
            {
                forumId = arguments.getString("ARG_FORUM_ID");
            }

            // Get view
            View view = getView();

            // Get empty view
            emptyView = view.findViewById(R.id.empty);

            // Get list view
            listView = view.findViewById(R.id.list);

            // Reset on each call, since the header is added again whenever the view is rebuilt.
            headerCount = 0;

            // Add header spacer
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)
            {
                headerCount = 1;

                int headerHeight;
                // The spacer is the action bar height plus 54 dp (50 + 4) under MainActivity, and
                // plus 4 dp under ForumSearchActivity, so the first row starts below the overlaid
                // toolbar.
                if (getActivity() instanceof MainActivity)
                {
                    headerHeight = 50;
                }
                else
                {
                    headerHeight = 0;
                }
                headerHeight += 4;

                headerView = new View(getActivity());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, headerHeight)
                );
                headerView.setLayoutParams(params);
                // The minimum height keeps the spacer at least as tall as the action bar if the
                // layout params are not applied.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll view callback
            listView.setScrollViewCallbacks(this);

            // Fab
            fab = view.findViewById(R.id.float_action_button);
            try
            {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                // The pressed color is the normal color darkened by 0.2; a color string that
                // cannot be parsed throws and leaves the button's default colors.
                fab.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }

            // fabVisible is set by onCreateOptionsMenu; on a rebuilt view this restores the last
            // decision without animation.
            if (fabVisible)
            {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            }
            else
            {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Signed-out users are sent to sign in; signed-in users open the new-topic screen for
            // this forum, and its result is handled in onActivityResult.
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (moduleData.isSignedIn() == false)
                    {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        // The request code 4 is the one onActivityResult checks for a reload.
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load decides whether rows or the empty text should
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows open the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            // Empty view theme
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Handle on item click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // getItemAtPosition takes the list position and accounts for the header, while
                    // openForumItem and openTopicItem take adapter positions, so headerCount is
                    // subtracted for them.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItemType.Forum)
                    {
                        openForumItem(position - headerCount);
                    }
                    else
                    {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            // Handle on scroll
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {

                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total)
                {
                    // Starts the next page when the last row, footer included, becomes visible.
                    // For example with one header, 20 rows and a footer, total is 22; first 14
                    // with 8 visible reaches 22 and triggers a load.
                    if (hasMore)
                    {
                        if (visible > 0 && total > 0)
                        {
                            if (first + visible == total)
                            {
                                // loadTask must exist and be finished; together with loading this
                                // allows one request at a time. Before the first task exists,
                                // scrolling does nothing.
                                if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                                {
                                    loadTask = new TopicLoadTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // Footer view
            if (hasMore)
            {
                // Added only while more pages may exist; onPreExecute adds it again for a reload
                // after paging ended.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Load adapter
            if (loadTask != null)
            {
                // A task that already finished means this fragment instance is being shown again
                // with its old data, so the kept adapter is reattached instead of loading again; a
                // task still running will fill the list itself.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (adapter != null)
                    {
                        if (adapter.getCount() > 0)
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // Load
                loadTask = new TopicLoadTask();
                // First time this fragment instance is shown: the first page is loaded.
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
            // log
            Logger.logException(ex);
        }
    }

    /**
     * A result from the new-topic screen started with request code 4 reloads the list from page 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4)
        {
            // Only RESULT_FIRST_USER reloads; any other result leaves the list as it is.
            if (resultCode == Activity.RESULT_FIRST_USER)
            {
                // Reload
                if (adapter != null)
                {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Stores the activity as the selection listener; an activity without the interface fails here
     * with a message naming it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            listener = (OnForumSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    /**
     * Context menu choices are offered to every fragment until one returns true, so only the
     * fragment visible to the user handles them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (getUserVisibleHint())
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try
            {
                if (item.getItemId() == R.id.menu_toggle_subscribe)
                {
                    // Passes the raw list position, since toggleSubscribe subtracts headerCount
                    // itself.
                    toggleSubscribe(info.position);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_share)
                {
                    // shareTopic takes an adapter position, so headerCount is subtracted here.
                    shareTopic(info.position - headerCount);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_original_post)
                {

                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_first_unread)
                {

                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_most_recent)
                {

                    return true;
                }
            }
            catch (Exception ex)
            {
                // log
                Logger.logException(ex);
            }
            // Choices not handled above, and those that threw, go to the superclass.
            return super.onContextItemSelected(item);
        }
        else
        {
            return false;
        }
    }

    /**
     * Enables the options menu and keeps the host as MainActivity when it is one; mainActivity
     * stays null under other hosts, which turns off the toolbar handling in
     * onUpOrCancelMotionEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
        {
            this.mainActivity = (MainActivity) getActivity();
        }
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Titles the menu with the long-pressed row's title when it has one; the list position is
     * turned into an adapter position first. The subscribe item is hidden for signed-out users.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem item = adapter.getItem(info.position - headerCount);
            String menuTitle = item.title;
            if (menuTitle != null)
            {
                menu.setHeaderTitle(menuTitle);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (this.moduleData.isSignedIn() == false)
            {
                subscribeItem.setVisible(false);
            }
        }
        catch (Exception ex)
        {
            // log
            Logger.logException(ex);
        }
    }

    /**
     * Sets which items show for this module and mode. Search is hidden when guests may not search
     * and no one is signed in, and otherwise shown only under MainActivity, where its search view
     * is set up. New topic and the floating button show only in Browse mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try
        {
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the item here; the sign-in check below can still hide it.
            if (appContext.preferences.getSearchMode() == 1)
            {
                this.searchMenuItem.setVisible(true);
            }

            if (this.moduleData.isSignedIn() == false && this.moduleData.canGuestSearch() == false)
            {
                searchMenuItem.setVisible(false);
            }
            else
            {
                searchMenuItem.setVisible(true);
                // Only under MainActivity is the action view set up as a search field; in other
                // hosts the item stays hidden.
                if (getActivity() instanceof MainActivity)
                {
                    searchView = (SearchView) this.searchMenuItem.getActionView();
                    this.setupSearchView();
                    searchMenuItem.setVisible(true);
                }
                else
                {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newSendItem = menu.findItem(R.id.menu_new_thread);

            if (displayMode == DisplayMode.Browse)
            {
                newSendItem.setVisible(true);
            }
            else
            {
                newSendItem.setVisible(false);
            }

            // Besides showing or hiding the button, this records the choice in fabVisible for
            // scroll handling and for rebuilt views.
            if (displayMode == DisplayMode.Browse)
            {
                fabVisible = true;
                this.fab.show(false);
            }
            else
            {
                fabVisible = false;
                this.fab.hide(false);
            }

            // Set icon
            int textColor = ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor);

            // Icons are tinted white when white is the contrasting color for the action bar
            // background, otherwise grey, so they stay visible on light and dark bars.
            if (textColor == Color.WHITE)
            {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

                newSendItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newSendItem, com.just.agentweb.R.color.white);

                this.searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, this.searchMenuItem, com.just.agentweb.R.color.white);
            }
            else
            {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);

                newSendItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newSendItem, R.color.grey600);

                this.searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, this.searchMenuItem, R.color.grey600);
            }

            // Hide toggle subscribe option menu
            MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The subscribe toggle is a row action offered through the context menu, so it is
            // hidden in the options menu.
            toggleSubscribeItem.setVisible(false);
        }
        catch (Exception ex)
        {
            // log
            Logger.logException(ex);
        }
    }

    /**
     * Inflated without a parent, so the layout's root parameters are not applied against a
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * New topic checks sign-in first, as the floating button does. Refresh clears the adapter and
     * reloads page 0 only when no task is running, clearing cached subscriptions first in
     * Subscribed mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread)
        {
            if (moduleData.isSignedIn() == false)
            {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }


        } // Load latest topics
        else if (itemId == R.id.menu_refresh)
        {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                if (displayMode == DisplayMode.Subscribed)
                {
                    appContext.forumManager.clearSubscribed(moduleId);
                }

                if (adapter != null)
                {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }

        // Always passes the item on to the superclass, so the result does not depend on which
        // branch ran.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Keeps refresh enabled each time the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connects the app bar search field, when the host has one, to expand the search menu item;
     * the field is shown only for search mode 2.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        appContext.screenTracker.setCurrentScreen(Constants.Screen.FeedArticleView);

        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null)
        {
            appBarSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.preferences.getSearchMode() == 2)
            {
                appBarSearch.setVisibility(View.VISIBLE);
            }
            else
            {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        // Ensures this fragment's menu items are shown when it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Sets up pull-to-refresh. The spinner is moved down by the action bar height plus 50 dp so it
     * appears below the toolbar, then by the start and end margin dimensions.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Pull to refresh
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int offset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarOffset =  getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        // For example with a 112 px action bar and 100 px for 50 dp, both offsets start at 212 px
        // and each margin is added to it.
        swipeRefresh.setProgressViewOffset(false, actionBarOffset + offset, actionBarOffset + end);

        // Avoid swipe action for not loaded ListView
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme())
        {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        }
        else
        {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onDownMotionEvent()
    {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {

    }

    /**
     * An upward scroll hides the floating button and a downward scroll shows it, but only when the
     * current mode shows it at all; the checks on isHidden avoid repeating an animation already
     * done.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {
        if (scrollState == ScrollState.UP)
        {
            if (fabVisible && !fab.isHidden())
            {
                fab.hide(true);
            }
        }
        else if (scrollState == ScrollState.DOWN)
        {
            if (fabVisible && fab.isHidden())
            {
                fab.show(true);
            }
        }

        // The toolbar is hidden or shown the same way, and mediaManager is told so other
        // views can follow. This only happens when hosted by MainActivity.
        if (mainActivity != null)
        {
            // The isToolbarShown checks make sure hideToolbar, showToolbar and the mediaManager
            // calls happen once per change, not on every gesture.
            if (scrollState == ScrollState.UP)
            {
                if (mainActivity.isToolbarShown())
                {
                    mainActivity.hideToolbar(null);
                    appContext.mediaManager.onToolbarHidden();
                }
            }
            else if (scrollState == ScrollState.DOWN)
            {
                if (!mainActivity.isToolbarShown())
                {
                    mainActivity.showToolbar(null);
                    appContext.mediaManager.onToolbarShown();
                }
            }
        }
    }
}
