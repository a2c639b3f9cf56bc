/*
 * Overrides the one check SwipeRefreshLayout makes before it starts a pull, asking each listed
 * child instead of the default target.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull gesture works from any of several children (for example a list
 * and the empty view shown in its place): the pull starts only when none of the shown ones can
 * scroll up any further.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildIds;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        this.swipeableChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildIds == null || swipeableChildIds.length == 0) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            // A missing or hidden child is skipped, so a gone empty view cannot block the pull;
            // any shown child that can still scroll up does block it.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
