package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for the cardslib library (no registry serves it): a card that has a context and an
 * optional header. Only the members the app uses.
 */
public class Card {

    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }
}
