/*
 * Adds every vertical scroll delta into a running position and reports it on each scroll. Touch
 * gestures are bracketed in dispatchTouchEvent, which sees the events even when a child consumes
 * them.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its vertical scroll position and, when a touch ends, whether the
 * gesture moved the content up or down.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int downScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // scrollY is a sum of deltas since the view was created, not a value read from the layout.
        // Programmatic scrolls count as well, and they arrive with dragging false.
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // Only the first scroll after a down carries firstScroll true.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startGesture() {
        // A second down before the gesture ends keeps the first starting position.
        if (dragging) {
            return;
        }
        dragging = true;
        firstScroll = true;
        downScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onDownMotionEvent();
        }
    }

    private void endGesture() {
        if (!dragging) {
            return;
        }
        dragging = false;
        if (callbacks != null) {
            // For example, a drag that starts at 120 and ends at 450 reports UP.
            callbacks.onUpOrCancelMotionEvent(ScrollState.of(downScrollY, scrollY));
        }
    }
}
