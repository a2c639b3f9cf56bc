package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * Stand-in for the cardslib library (no registry serves it): the view that draws a card, its
 * header layout and, for a CardWithList, one row per list object. setCard shows a first card,
 * replaceCard(Card) replaces the shown card.
 */
public class CardViewNative extends LinearLayout {

    protected Card mCard;

    /**
     * A plain vertical LinearLayout, so no card background, corners or elevation are drawn, unlike
     * cardslib's CardViewNative, which extends the support CardView for them.
     */
    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        render();
    }

    public void replaceCard(Card card) {
        setCard(card);
    }

    protected void render() {
        removeAllViews();
        if (mCard == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = mCard.getCardHeader();
        if (header != null && header.getInnerLayout() != 0) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(this, headerView);
            addView(headerView);
        }
        if (mCard instanceof CardWithList) {
            CardWithList card = (CardWithList) mCard;
            final LinearListView list = new LinearListView(getContext());
            List<CardWithList.ListObject> children = card.getChildren();
            for (int i = 0; i < children.size(); i++) {
                final int position = i;
                final CardWithList.ListObject object = children.get(i);
                View row = card.setupChildView(i, object, inflater.inflate(card.getChildLayoutId(), list, false), list);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (object.getOnItemClickListener() != null) {
                            object.getOnItemClickListener().onItemClick(list, view, position, object);
                        }
                    }
                });
                list.addView(row);
            }
            addView(list);
        }
    }
}
