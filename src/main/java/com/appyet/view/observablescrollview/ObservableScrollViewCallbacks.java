/*
 * Both observable views call it; scrollY is in whatever units the calling view computes.
 */
package com.appyet.view.observablescrollview;

/**
 * Receives the scroll position and the touch gestures of an observable scroll view.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
