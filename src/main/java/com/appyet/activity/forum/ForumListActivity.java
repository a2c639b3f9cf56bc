/*
 * Base for paged forum lists. Subclasses supply fetch, which loads one page of items off the main
 * thread, and bind, which fills the three text views of a row. onCreate loads page 0, and a scroll
 * listener calls loadPage whenever the last row comes into view. page, hasMore and loading are
 * shared by the listener and loadPage: loading blocks a second request while one is pending, and
 * hasMore stops requests after a short or failed page.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.service.ForumService;
import app.util.DateFormatter;

import com.news.console.games.hitech.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A forum screen that lists rows of a title, a subtitle and a text (forum_activity_list), loaded
 * a page at a time: the next page is asked for when the last row is on screen, until a page
 * comes back shorter than pageSize.
 */
public abstract class ForumListActivity<T> extends ForumActivity {

    public ListView listView;
    public TextView emptyView;
    public RowAdapter adapter;
    /**
     * Index of the last page loaded; it stays -1 until the first page arrives, so the first
     * request asks for page 0.
     */
    public int page = -1;
    /**
     * Subclasses may change this before onCreate; it is both the size passed to fetch and the
     * length a page must reach for another request.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    public boolean loading = false;

    /**
     * The page (from 0) of rows; runs off the main thread.
     */
    public abstract ForumService.ApiResult<List<T>> fetch(int page);

    public abstract void bind(T item, TextView title, TextView subtitle, TextView text);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_list);
        listView = findViewById(R.id.forum_list);
        emptyView = findViewById(R.id.forum_empty);
        adapter = new RowAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires only after a page has arrived (page >= 0) and the last visible row is the
                // last row: with 20 rows, first 12 plus visible 8 makes 20, so page 1 is
                // requested.
                if (hasMore && !loading && page >= 0 && visible > 0 && first + visible == total) {
                    loadPage();
                }
            }
        });
        loadPage();
    }

    public void loadPage() {
        loading = true;
        // page is updated only on success, so a failed request leaves it unchanged.
        final int next = page + 1;
        run(() -> fetch(next), result -> {
            loading = false;
            // The progress view is hidden after every result, failures included.
            findViewById(R.id.forum_progress).setVisibility(View.GONE);
            if (result == null || !result.success || result.data == null) {
                showError(result);
                hasMore = false;
            } else {
                page = next;
                adapter.addAll(result.data);
                // A page shorter than pageSize ends loading: 20 rows with pageSize 20 keeps
                // hasMore true, and 13 rows sets it false.
                hasMore = result.data.size() >= pageSize;
            }
            // Shown only when no row has loaded at all, for example when the first page failed or
            // came back empty.
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * A date as the topic lists show it: the time for today, else the date.
     */
    public String formatWhen(Date date) {
        if (date == null) {
            return "";
        }
        // Compared with the current moment; both formats use the device's default time zone.
        if (DateFormatter.isSameDay(date, new Date())) {
            return DateFormatter.formatTime(this, date, TimeZone.getDefault());
        }
        return DateFormatter.formatDate(this, date, TimeZone.getDefault());
    }

    public class RowAdapter extends ArrayAdapter<T> {

        public RowAdapter() {
            super(ForumListActivity.this, R.layout.forum_activity_row, new ArrayList<T>());
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row view when the list offers one, so bind must set every view
            // it touches on every call.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.forum_activity_row, parent, false);
            }
            bind(getItem(position), (TextView) view.findViewById(R.id.forum_row_title),
                    (TextView) view.findViewById(R.id.forum_row_subtitle), (TextView) view.findViewById(R.id.forum_row_text));
            return view;
        }
    }
}
