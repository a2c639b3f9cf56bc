/*
 * Tells DiffUtil how two lists of home rows differ. Null lists count as empty for the sizes, but
 * the rows themselves must be non-null, because both comparisons call methods on them.
 */
package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.HomeData;

import java.util.List;
import java.util.Objects;

/**
 * Compares two lists of home rows: the same row by HomeItem.equals (module id and type), the same
 * contents by the shown fields.
 */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    private final List<HomeData.HomeItem> newItems;
    private final List<HomeData.HomeItem> oldItems;

    public HomeItemDiffCallback(List<HomeData.HomeItem> newItems, List<HomeData.HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity rests entirely on HomeItem.equals. If equals also compared the shown fields, an
        // edited row would be seen as removed and added instead of changed.
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HomeData.HomeItem oldItem = oldItems.get(oldItemPosition);
        HomeData.HomeItem newItem = newItems.get(newItemPosition);
        // Objects.equals lets a field be null in both rows and still match; header and selected
        // are compared with ==.
        return oldItem.header == newItem.header && oldItem.selected == newItem.selected
                && Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.subtitle, newItem.subtitle)
                && Objects.equals(oldItem.badge, newItem.badge) && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }
}
