// Stand-in for an unserved bottom-sheet menu library: a View showing a menu resource's items,
// less the hidden ids, one row each, and calling the listener when a row is tapped. Written from
// its callers in FeedArticleListFragment.
package bottomsheetmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class BottomSheetMenuView extends LinearLayout {
    /** How the items are laid out; only a list (one row per item) is used. */
    public enum Style {
        LIST
    }

    /** Called with the tapped item. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final OnMenuItemClickListener listener;
    public final boolean isDark;

    /** The app passes the LIST style and no title, so neither changes what is shown. */
    public BottomSheetMenuView(Context context, Style style, CharSequence title, OnMenuItemClickListener listener, boolean isDark) {
        super(context);
        this.listener = listener;
        this.isDark = isDark;
        setOrientation(VERTICAL);
    }

    /** Shows the items of menuRes, leaving out those whose ids are in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        removeAllViews();
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        int textColor = isDark ? Color.WHITE : Color.rgb(33, 33, 33);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(textColor);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(padding * 3);
            row.setPadding(padding, 0, padding, 0);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setTag(item);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
