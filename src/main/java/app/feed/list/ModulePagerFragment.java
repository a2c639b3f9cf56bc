/*
 * Hosts a ViewPager of child fragments and ties it to MainActivity's tab strip. The strip is
 * shown, and the toolbar titled with the module's display name, while this view exists. TabAdapter
 * builds each page from its position: the first page browses forums, the last is the account, and
 * the ones between are topic lists whose mode comes from TOPIC_MODES. On every page change,
 * selectTab hands back-navigation to the new page and shows only that page's menus.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.types.DisplayMode;
import app.feed.common.ModuleNames;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumTopicFragment;
import app.main.listener.FragmentAttachListener;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.news.console.games.hitech.R;

/**
 * A Forum module's screen: one page per tab of MainActivity's tab strip: Forums (the forum tree),
 * Latest, Unread, Subscribed and Participated topics, and the Account. Only the current page is
 * resumed; back steps out of the current page's browsing first (FragmentAttachListener).
 */
public class ModulePagerFragment extends Fragment {

    /**
     * This order fixes the pages. getItem treats index 0 and the last index specially, and indices
     * 1 to 4 map onto TOPIC_MODES.
     */
    public static final int[] TAB_TITLES = {R.string.forum_tab_forums, R.string.forum_tab_latest, R.string.forum_tab_unread,
            R.string.forum_tab_subscribed, R.string.forum_tab_participated, R.string.account};
    /**
     * Indexed by page position minus 1, so position 1 (Latest) gets Timeline and position 4 gets
     * Participated; it must stay in step with TAB_TITLES.
     */
    public static final DisplayMode[] TOPIC_MODES = {DisplayMode.Timeline, DisplayMode.Unread, DisplayMode.Subscribed, DisplayMode.Participated};

    public long moduleId;
    public ViewPager viewPager;
    public TabAdapter adapter;

    public static ModulePagerFragment newInstance(long moduleId) {
        ModulePagerFragment fragment = new ModulePagerFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("ModuleId", moduleId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is read from the arguments, so it survives the fragment being recreated.
        moduleId = getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.forum_module_pager, container, false);
        viewPager = view.findViewById(R.id.module_pager);
        adapter = new TabAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Each page change goes through selectTab, which reads adapter.pages, so it relies on
        // instantiateItem having recorded that page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tab strip is part of MainActivity's layout, so this fragment must live in
        // MainActivity. The tabs take their titles from getPageTitle.
        TabLayout tabs = getActivity().findViewById(R.id.home_tab_pager_tab);
        tabs.setupWithViewPager(viewPager);
        ((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setToolbarTitle(ModuleNames.getDisplayName(appContext, appContext.database.getModule(moduleId).getName()));
    }

    @Override
    public void onDestroyView() {
        TabLayout tabs = getActivity().findViewById(R.id.home_tab_pager_tab);
        // The strip is detached from the pager before the view goes, so it doesn't keep the
        // destroyed pager, and it is hidden again for other screens.
        tabs.setupWithViewPager(null);
        ((MainActivity) getActivity()).setTabStripVisibility(View.GONE);
        super.onDestroyView();
    }

    /**
     * Back steps out of the selected page's browsing, and only the selected page's fragments
     * (the pages' children too) offer their menus and context menus.
     */
    public void selectTab(int position) {
        MainActivity mainActivity = (MainActivity) getActivity();
        Fragment selected = adapter.pages[position];
        // The new FragmentAttachListener replaces the activity's previous one, so back now acts on
        // the selected page.
        mainActivity.setFragmentAttachListener(new FragmentAttachListener(mainActivity, selected));
        for (Fragment page : adapter.pages) {
            if (page != null && page.isAdded()) {
                // Pages that are not added yet are skipped. Only a page's children are switched,
                // never the page fragment itself.
                showMenus(page.getChildFragmentManager(), page == selected);
            }
        }
    }

    /**
     * Walks the whole child tree depth first, so a list nested inside a topic tab's container is
     * switched as well.
     */
    public static void showMenus(FragmentManager manager, boolean visible) {
        for (Fragment fragment : manager.getFragments()) {
            fragment.setMenuVisibility(visible);
            fragment.setUserVisibleHint(visible);
            showMenus(fragment.getChildFragmentManager(), visible);
        }
    }

    public class TabAdapter extends FragmentPagerAdapter {

        public final Fragment[] pages = new Fragment[TAB_TITLES.length];

        public TabAdapter(FragmentManager manager) {
            // Pages other than the current one are started but never resumed.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle arguments = new Bundle();
            // The forum browser reads its id under "ModuleId", while the account and topic pages
            // read "ARG_MODULE_ID"; each key must match what its fragment expects.
            if (position == 0) {
                fragment = new ForumBrowseFragment();
                arguments.putLong("ModuleId", moduleId);
            } else if (position == TAB_TITLES.length - 1) {
                fragment = new ForumAccountFragment();
                arguments.putLong("ARG_MODULE_ID", moduleId);
            } else {
                fragment = new TopicTabFragment();
                arguments.putLong("ARG_MODULE_ID", moduleId);
                arguments.putSerializable("ARG_DISPLAY_MODE", TOPIC_MODES[position - 1]);
            }
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment it already finds in the manager without
            // calling getItem. Recording the page here, not in getItem, keeps pages pointing at
            // the fragment actually shown.
            pages[position] = (Fragment) super.instantiateItem(container, position);
            return pages[position];
        }
    }

    /**
     * A topic tab: ForumTopicFragment in the mode it is handed, in forum_topic_root_frame, where
     * the forums it opens replace it (ForumTopicFragment.openForum).
     */
    public static class TopicTabFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_topic_root, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // After recreation the child manager restores the list on its own, so a new list is
            // made only when the frame is empty; otherwise a duplicate would stack on top.
            if (getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) == null) {
                Fragment fragment = new ForumTopicFragment();
                // The list gets its own copy of this tab's arguments, module id and display mode
                // included.
                fragment.setArguments(new Bundle(getArguments()));
                // A page that is not the selected one keeps its list's menu hidden too
                fragment.setMenuVisibility(isMenuVisible());
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment")
                        .commit();
            }
        }
    }
}
