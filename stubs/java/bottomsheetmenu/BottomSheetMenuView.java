// Stand-in for an unserved bottom-sheet menu library (obfuscated as f.h.a.d.d_2 in the app):
// a View showing a menu resource's items, less the hidden ids, one row each, and calling the
// listener when a row is tapped. Written from its callers in FeedArticleListFragment.
package f.h.a.d;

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

public class d_2 extends LinearLayout {
    /** How the items are laid out; only a list (one row per item) is used. */
    public enum c_2 {
        LIST
    }

    /** Called with the tapped item. */
    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    public final d_3 listener;
    public final boolean isDark;

    /** The app passes the LIST style and no title, so neither changes what is shown. */
    public d_2(Context context, c_2 style, CharSequence title, d_3 listener, boolean isDark) {
        super(context);
        this.listener = listener;
        this.isDark = isDark;
        setOrientation(VERTICAL);
    }

    /** Shows the items of menuRes, leaving out those whose ids are in hiddenIds. */
    public void g(int menuRes, List<Integer> hiddenIds) {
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
