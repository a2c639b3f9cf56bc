/*
 * Drives paged loading from scroll events: a subclass implements onLoadMore and fetches the page
 * number it is given. All state lives in the public fields, which onScrolled updates in a fixed
 * order on every event. The first request passes page 1.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * end of the list. While a page is awaited (the row count hasn't grown since the request) no
 * further page is asked for; reset() starts over from page 0.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static final int VISIBLE_THRESHOLD = 5;
    public final GridLayoutManager layoutManager;
    public int currentPage = 0;
    public int previousTotalItemCount = 0;
    public boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // A shrinking row count, as after a refresh to fewer rows, restarts paging from scratch.
        if (totalItemCount < previousTotalItemCount) {
            reset();
        }
        // A count above the remembered one means the requested page has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        // Only the largest count seen is kept, so the test above always compares against the size
        // before the pending page.
        previousTotalItemCount = Math.max(previousTotalItemCount, totalItemCount);
        // For example, with 20 rows and row 15 the last visible one, 15 + 5 >= 20 asks for the
        // next page. An empty list never asks.
        if (!loading && totalItemCount > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = false;
    }
}
