/*
 * Shows the home list as one RecyclerView fed by HomeListAdapter. buildItems turns the database's
 * modules into a flat list of HomeItem rows: a header, a search row, then a group row per module
 * type followed by that type's modules. Clicks and searches are passed to MainActivity.
 * refreshUnreadCounts rebuilds the whole list, but only while the view exists, since onDestroyView
 * clears the adapter.
 */
package app.feed.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.news.console.games.hitech.R;

import app.feed.adapter.HomeListAdapter;
import app.feed.common.ModuleNames;
import app.feed.config.Constants;
import app.feed.list.ItemClickSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The home screen: a header, a search row, and the subscribed modules grouped by kind, each row
 * with its title, its unread count as badge, its feed icons and a check on the module last opened.
 */
public class HomeData extends Fragment {
    public RecyclerView recyclerView;
    public HomeListAdapter adapter;

    /** A row of the home (and explore) lists. */
    public static class HomeItem {
        public Long id;
        /** "_HEADER", "_SEARCH", "_GROUP", or the module type. */
        public String type;
        public boolean header;
        public String title;
        public String subtitle;
        public String badge;
        public List<String> imageUrls;
        public boolean selected;

        /** The same row: the same module (id and type), or for rows without id the same type and title. */
        @Override
        public boolean equals(Object o) {
            // Rows with an id are matched on id and type alone, so a module row stays equal after
            // its badge or title changes. Rows without an id (header, search, group) also need the
            // same title; for example, two _GROUP rows with different titles differ.
            if (!(o instanceof HomeItem))
                return false;
            HomeItem other = (HomeItem) o;
            return Objects.equals(id, other.id) && Objects.equals(type, other.type)
                    && (id != null || Objects.equals(title, other.title));
        }

        @Override
        public int hashCode() {
            // The title is left out when id is set, matching equals, so equal rows hash alike.
            return Objects.hash(id, type, id == null ? title : null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext context = (ApplicationContext) requireActivity().getApplicationContext();
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HomeListAdapter(context, this, buildItems(context), R.layout.home_item_row, false,
                context.themeManager.isDarkTheme());
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, v) -> {
            HomeItem item = adapter.getItem(position);
            // Header, search and group rows have no id, so taps on them do nothing.
            if (item.id != null && getActivity() instanceof MainActivity) {
                // The module is read from the database again at tap time, not taken from the row.
                Module module = context.database.getModule(item.id);
                ((MainActivity) getActivity()).openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            }
        });
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both fields makes refreshUnreadCounts return while no view exists.
        recyclerView = null;
        adapter = null;
    }

    /** Called by the search row: a query opens the Search list, null (cleared) returns from it. */
    public void onSearch(String query) {
        // An empty query is ignored; null is passed on, which closes the search.
        if (query != null && query.isEmpty())
            return;
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).openSearch(query);
    }

    /** Reloads the rows' unread counts and check mark; does nothing while the list is not shown. */
    public void refreshUnreadCounts() {
        if (adapter == null || getActivity() == null)
            return;
        adapter.setItems(buildItems((ApplicationContext) getActivity().getApplicationContext()));
    }

    private List<HomeItem> buildItems(ApplicationContext context) {
        List<HomeItem> items = new ArrayList<>();
        // The header is always index 0 and the search row index 1; module groups follow.
        items.add(newItem("_HEADER", null));
        items.get(0).header = true;
        items.add(newItem("_SEARCH", null));

        // LinkedHashMap keeps types in the order getModules first returns them; for example,
        // modules of types A, B, A give group A with two modules, then group B.
        Map<String, List<Module>> modulesByType = new LinkedHashMap<>();
        for (Module module : context.database.getModules()) {
            List<Module> modules = modulesByType.get(module.getType());
            if (modules == null) {
                modules = new ArrayList<>();
                modulesByType.put(module.getType(), modules);
            }
            modules.add(module);
        }

        // Outside MainActivity this is null, so no row is checked.
        Long currentModuleId = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).currentModuleId : null;
        for (Map.Entry<String, List<Module>> entry : modulesByType.entrySet()) {
            items.add(newItem("_GROUP", groupTitle(context, entry.getKey())));
            for (Module module : entry.getValue()) {
                HomeItem item = newItem(module.getType(), ModuleNames.getDisplayName(context, module.getName()));
                item.id = module.getModuleId();
                int unread = context.database.getUnreadCount(module);
                // A count of zero shows no badge.
                item.badge = unread > 0 ? String.valueOf(unread) : null;
                item.selected = item.id.equals(currentModuleId);
                item.imageUrls = new ArrayList<>();
                // The icon URLs of all the module's feeds are collected in feed order.
                for (Feed feed : context.database.getFeeds(module.getModuleId()))
                    item.imageUrls.addAll(context.getFeedIconUrls(module, feed, Constants.IconSize.Small));
                items.add(item);
            }
        }
        return items;
    }

    private static HomeItem newItem(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        return item;
    }

    /** The group title of a module kind: the string home_group_<type>, else the type itself. */
    private static String groupTitle(ApplicationContext context, String type) {
        // getIdentifier returns 0 when no such string exists, and an empty type skips the lookup;
        // in both cases the type itself is the title.
        int id = TextUtils.isEmpty(type) ? 0 : context.getResources().getIdentifier("home_group_" + type, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : type;
    }
}
