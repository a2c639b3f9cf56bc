package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the cardslib library (no registry serves it): a card header inflated from its own
 * layout, with a title that subclasses bind in setupInnerViewElements.
 */
public class CardHeader {

    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Only stored; cardslib's base header also displays the title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Binds the inflated header layout; the base header has nothing to bind.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
