/*
 * Installs its own scroll listener on the base ListView. That listener forwards each call to the
 * outside listener first, then computes the position estimate and passes any change to the
 * callbacks. onTouchEvent records the estimate at touch down, so touch up can compare the two.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports an estimate of its vertical scroll position (first visible row and the
 * offset of its top) and, when a touch ends, whether the gesture moved the content up or down.
 * A scroll listener set from outside still receives every call.
 */
public class ObservableListView extends ListView {
    /**
     * Sets the spacing between rows in the estimate; positions order correctly only while each row
     * is shorter than this.
     */
    private static final int ROW_STEP = 100000;
    private ObservableScrollViewCallbacks callbacks;
    private AbsListView.OnScrollListener outerListener;
    private int scrollY;
    private int downScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // super is called because this class's own setOnScrollListener only stores the outer
        // listener, so the internal listener can never be replaced from outside.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (outerListener != null) {
                    outerListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (outerListener != null) {
                    outerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                View first = getChildAt(0);
                // Row 3 with its top at -40 gives 300040 and row 4 with its top at 0 gives 400000,
                // so a larger value means further down. An empty list gives 0.
                int y = first == null ? 0 : firstVisibleItem * ROW_STEP - first.getTop();
                if (y != scrollY) {
                    scrollY = y;
                    if (callbacks != null) {
                        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                    }
                    // firstScroll is true only for the first change reported after a touch down.
                    firstScroll = false;
                }
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.outerListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            downScrollY = scrollY;
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (callbacks != null) {
                callbacks.onUpOrCancelMotionEvent(ScrollState.of(downScrollY, scrollY));
            }
        }
        return super.onTouchEvent(ev);
    }
}
