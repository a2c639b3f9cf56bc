/*
 * Scales each RGB channel by 1 - fraction: fraction 0.2 turns a red of 200 into 160, and fraction
 * 1 gives black.
 */
package app.helper;

import android.graphics.Color;

/**
 * Makes a colour darker by a fraction (0.2 = 20% darker), keeping its alpha.
 */
public class ColorShade {

    public static int darken(int color, double fraction) {
        double factor = 1.0 - fraction;
        // Math.max stops a fraction above 1 from making a channel negative.
        return Color.argb(Color.alpha(color),
                (int) Math.max(0, Color.red(color) * factor),
                (int) Math.max(0, Color.green(color) * factor),
                (int) Math.max(0, Color.blue(color) * factor));
    }
}
