package app.util;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * The colour that reads on the given background colour ("#RRGGBB"): black on light
     * backgrounds, white on dark ones (and when no colour is set).
     */
    public static int getContrastColor(String backgroundColor) {
        if (backgroundColor == null || backgroundColor.isEmpty())
            return Color.WHITE;
        int color = Color.parseColor(backgroundColor);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
