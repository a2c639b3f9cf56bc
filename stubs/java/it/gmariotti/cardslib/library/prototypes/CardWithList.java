package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cardslib library (no registry serves it): a card with a header and a list of
 * rows. Subclasses give the header, the rows, the row layout (getChildLayoutId) and bind each
 * row; init() builds the card, initCard() is the subclass's own set-up step. CardViewNative
 * draws it.
 */
public abstract class CardWithList extends Card {

    protected List<ListObject> mChildren = new ArrayList<ListObject>();

    public CardWithList(Context context) {
        super(context);
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    /**
     * Layout resource of one row.
     */
    public abstract int getChildLayoutId();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    /**
     * Builds the card: header, own set-up, then the rows.
     */
    public void init() {
        addCardHeader(initCardHeader());
        initCard();
        List<ListObject> children = initChildren();
        mChildren = children != null ? children : new ArrayList<ListObject>();
    }

    public List<ListObject> getChildren() {
        return mChildren;
    }

    /**
     * A row of the card.
     */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {

        protected OnItemClickListener mOnItemClickListener;

        /**
         * parentCard is ignored here; cardslib's DefaultListObject keeps it as the row's parent
         * card.
         */
        public DefaultListObject(Card parentCard) {
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
