/*
 * Shows one level of a forum module's forum tree in a ListView. onCreate reads the module and
 * parent forum from the arguments, and onCreateView starts LoadForumsTask only once per instance.
 * The task loads the module's forum tree if needed and keeps the forums whose parentId equals
 * forumId; onPostExecute stores them in forums and calls showForums. A tap goes to openForum,
 * which swaps in the next level or the topic list inside the parent fragment's container.
 */
package app.forum.account;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.types.DisplayMode;
import app.data.forum.Forum;
import app.data.forum.ForumModule;
import app.helper.BackgroundTask;
import app.service.ForumService;
import app.util.DisplayUtils;
import app.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.news.console.games.hitech.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a forum module's forum tree: the sub-forums of the "ForumId" it is handed (the
 * top-level forums without one). A forum with sub-forums opens the next level, one without opens
 * its topics (ForumTopicFragment, Browse), both in the parent's forum_browse_root_frame and on its
 * back stack, so back steps out a level at a time.
 */
public class ForumBrowseFragment2 extends Fragment {

    public ApplicationContext appContext;
    public long moduleId;
    /**
     * A missing ForumId becomes "-1", the parentId the level filter then looks for among the
     * top-level forums.
     */
    public String forumId;
    public ListView listView;
    public TextView emptyView;
    public View progressView;
    /**
     * Null until the task finishes; after a failed load it is an empty list, so showForums always
     * gets a list.
     */
    public List<Forum> forums;
    /**
     * Kept across view recreation, so returning to this fragment shows the result already loaded
     * instead of loading again.
     */
    public LoadForumsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        if (forumId == null) {
            forumId = "-1";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_activity_list, container, false);
        listView = view.findViewById(R.id.forum_list);
        emptyView = view.findViewById(R.id.forum_empty);
        progressView = view.findViewById(R.id.forum_progress);
        final int headerCount;
        if (getActivity() instanceof MainActivity) {
            // The same spacer as ForumTopicFragment's, below MainActivity's toolbar and tab strip
            TypedValue actionBarSize = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true);
            View header = new View(getActivity());
            // The spacer is the theme's action bar height plus 54 dp, so the first row starts
            // below MainActivity's bars.
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics()) + DisplayUtils.dpToPx(appContext, 54)));
            listView.addHeaderView(header, null, false);
            headerCount = 1;
        } else {
            headerCount = 0;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // ListView positions count the header, so with the spacer the first forum is at
                // position 1 and maps to index 0.
                openForum(forums.get(position - headerCount));
            }
        });
        if (loadTask == null) {
            loadTask = new LoadForumsTask();
            // While the task is still running nothing is shown here; onPostExecute calls
            // showForums when it finishes.
            loadTask.execute();
        } else if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            showForums();
        }
        return view;
    }

    /**
     * Needs forums to be set, which holds only after the task has finished.
     */
    public void showForums() {
        progressView.setVisibility(View.GONE);
        listView.setAdapter(new ForumAdapter(forums));
        emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void openForum(Forum forum) {
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        // A forum counts as a parent when its flag says so or when any loaded forum names it as
        // parentId. module.forums must already be loaded, which the finished task ensures.
        boolean isParent = forum.hasSubForums;
        for (Forum child : module.forums) {
            if (forum.id.equals(child.parentId)) {
                isParent = true;
            }
        }
        Fragment fragment;
        Bundle bundle = new Bundle();
        String tag;
        // The two fragments expect different argument keys, and both must be set before commit.
        if (isParent) {
            fragment = new ForumBrowseFragment2();
            bundle.putLong("ModuleId", moduleId);
            bundle.putString("ForumId", forum.id);
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            bundle.putString("ARG_FORUM_ID", forum.id);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(bundle);
        // This must be hosted as a child fragment whose parent's layout holds
        // forum_browse_root_frame; both kinds of levels are pushed there.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, tag);
        // Each level is a back stack entry, so back returns one level at a time.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Loads the module's forum tree when it is not loaded yet and picks this level's forums.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, ForumService.ApiResult<List<Forum>>> {

        @Override
        public ForumService.ApiResult<List<Forum>> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                // The tree is loaded only once per module. A failed load is passed back as is, so
                // its message can be shown.
                if (module.forums == null) {
                    ForumService.ApiResult<List<Forum>> result = appContext.forumManager.loadForums(moduleId);
                    if (!result.success) {
                        return result;
                    }
                }
                ForumService.ApiResult<List<Forum>> level = new ForumService.ApiResult<List<Forum>>();
                level.success = true;
                level.data = new ArrayList<Forum>();
                for (Forum forum : module.forums) {
                    // Only direct children of this level are kept, in the order of module.forums.
                    if (forumId.equals(forum.parentId)) {
                        level.data.add(forum);
                    }
                }
                return level;
            } catch (Exception ex) {
                Logger.logException(ex);
                // An exception gives null, which onPostExecute shows with the standard error
                // message.
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ApiResult<List<Forum>> result) {
            // The fragment may be detached, or its view may not exist, by the time loading ends.
            if (!isAdded() || listView == null) {
                return;
            }
            if (result == null || !result.success) {
                // The server's message is preferred; without one, the standard error text is
                // shown.
                String message = result != null && result.message != null ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                forums = new ArrayList<Forum>();
            } else {
                forums = result.data;
            }
            showForums();
        }
    }

    public class ForumAdapter extends ArrayAdapter<Forum> {

        public ForumAdapter(List<Forum> forums) {
            // A layout id of 0 is passed because getView always inflates the card itself.
            super(appContext, 0, forums);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // The card layout follows the theme in effect when the row is first inflated;
                // recycled rows keep it.
                view = LayoutInflater.from(getContext()).inflate(appContext.themeManager.isDarkTheme()
                        ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            ((TextView) view.findViewById(R.id.title)).setText(getItem(position).name);
            ImageView icon = view.findViewById(R.id.icon);
            // The icon is tinted with the theme's title color.
            icon.setColorFilter(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title));
            return view;
        }
    }
}
