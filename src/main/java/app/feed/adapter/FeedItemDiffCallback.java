/*
 * Tells DiffUtil how two article lists differ, so the adapter rebinds and animates only the rows
 * that changed. Both lists are kept as given and read by position, and a null list counts as empty
 * for the sizes.
 */
package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Compares the article rows of two lists. Null rows (header and placeholders) match each other;
 * articles match by id and count as unchanged when FeedItem.compare finds no difference.
 */
public class FeedItemDiffCallback extends DiffUtil.Callback {
    public final ApplicationContext context;
    public final List<FeedItem> newItems;
    public final List<FeedItem> oldItems;

    public FeedItemDiffCallback(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.context = context;
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems == null ? 0 : oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems == null ? 0 : newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        // A null row equals only another null row, so a placeholder never matches an article.
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        // An article without an id never matches, not even itself, so DiffUtil treats it as
        // removed and inserted again.
        return oldItem.getFeedItemId() != null && oldItem.getFeedItemId().equals(newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        // Content equality is left to FeedItem.compare with the context; a false result makes
        // DiffUtil rebind the row.
        return newItem.compare(oldItem, context);
    }
}
