/*
 * Recolours an icon with SRC_IN, so its shape stays and every drawn pixel takes the colour; items
 * without an icon are skipped.
 */
package app.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class IconTinter {

    public static void tint(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null)
            return;
        // mutate gives this item its own drawable state, so other users of the same icon keep
        // their colour.
        Drawable icon = item.getIcon().mutate();
        icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}
