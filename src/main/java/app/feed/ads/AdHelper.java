/*
 * Holds the ad sizes in dp and inflates the row that an ad slot is shown in.
 */
package app.feed.ads;

import android.view.LayoutInflater;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.news.console.games.hitech.R;

/** Stand-in for the ad network's helper: builds the row that an ad slot fills with a placeholder. */
public class AdHelper {
    /**
     * Widths and heights are in dp; AdSlot converts them to pixels.
     */
    public enum AdSize {
        LARGE_BANNER(320, 100), RECTANGLE(300, 250);

        public final int widthDp;
        public final int heightDp;

        AdSize(int widthDp, int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    public static View createAdView(ApplicationContext context) {
        // The row is inflated with no parent, so the caller supplies its layout params when it
        // adds the row.
        return LayoutInflater.from(context).inflate(R.layout.ad_row, null, false);
    }
}
