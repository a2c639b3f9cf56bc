/*
 * Fills a given container with one grey box labelled "Ad", sized after an AdHelper.AdSize and
 * centred horizontally.
 */
package app.feed.ads;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;

import app.util.DisplayUtils;

/** Stand-in for an ad unit: shows a plain grey box of the requested size labelled "Ad"; no ad network. */
public class AdSlot {
    private final ApplicationContext context;

    public AdSlot(ApplicationContext context) {
        this.context = context;
    }

    public void showAd(RelativeLayout container, AdHelper.AdSize size) {
        // A null container is ignored.
        if (container == null) {
            return;
        }
        // Clearing first means a second call to showAd swaps the box instead of stacking another
        // one.
        container.removeAllViews();
        TextView placeholder = new TextView(container.getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        // DisplayUtils.dpToPx gives the pixel size. With no vertical rule, the box sits at the
        // container's top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DisplayUtils.dpToPx(context, size.widthDp), DisplayUtils.dpToPx(context, size.heightDp));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(placeholder, params);
    }
}
