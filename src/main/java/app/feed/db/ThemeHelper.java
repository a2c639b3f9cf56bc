/*
 * Answers theme questions for the feed screens. Dark or light is read from the preferences on
 * every call, and each colour is parsed from the metadata theme on every call, with a fixed
 * fallback. One instance lives on ApplicationContext as themeManager; the static applyTheme uses
 * it to colour an activity's window and action bar. applyItemStyle colours an article row's views
 * from the light or dark resource colours.
 */
package app.feed.db;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.news.console.games.hitech.R;

/** The app's theme: light or dark from the preferences, colours from the metadata theme. */
public class ThemeHelper {
    private final ApplicationContext context;

    public ThemeHelper(ApplicationContext context) {
        this.context = context;
    }

    /** Colours the window and the action bar of an activity after the theme. */
    public static void applyTheme(FragmentActivity activity) {
        // The application object must be the ApplicationContext. The dark flag picks the resource
        // colour for the window background.
        ThemeHelper theme = ((ApplicationContext) activity.getApplicationContext()).themeManager;
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
                theme.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light)));
        // Only AppCompat activities that have a support action bar get the primary colour; other
        // activities keep just the window background.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(theme.getPrimaryColor()));
        }
    }

    public boolean isDarkTheme() {
        return context.preferences.isDarkTheme();
    }

    public MetadataTheme getThemeColors() {
        return context.metadata.MetadataTheme;
    }

    public int getPrimaryColor() {
        return parse(getThemeColors().ActionBarBgColor, "#1565C0");
    }

    public int getAccentColor() {
        return parse(getThemeColors().AccentColor, "#FF6F00");
    }

    public int getSecondaryColor() {
        return parse(getThemeColors().SecondaryColor, "#757575");
    }

    public int getProgressColor() {
        return parse(getThemeColors().ProgressColor, "#1565C0");
    }

    public int getBadgeBackgroundColor() {
        return parse(getThemeColors().BadgeBgColor, "#D32F2F");
    }

    public int getBadgeTextColor() {
        return parse(getThemeColors().BadgeTextColor, "#FFFFFF");
    }

    /** Colours a list row: read items get the footer colour, the card and frame the background of the theme. */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                               TextView subtitle, View extra1, View extra2, View extra3,
                               MaterialCardView cardView, RelativeLayout frame, String viewStyle) {
        boolean dark = isDarkTheme();
        // Read items draw title and snippet in the footer colour, so they look dimmed next to
        // unread ones. For example, a read item in the dark theme uses theme_dark_footer for its
        // title, snippet and date alike.
        int titleColor = context.getResources().getColor(isRead
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title));
        int footerColor = context.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        // Each view is null-checked, so a row layout that lacks some of these views can still be
        // styled.
        if (title != null) title.setTextColor(titleColor);
        if (snippet != null) snippet.setTextColor(titleColor);
        if (pubDate != null) pubDate.setTextColor(footerColor);
        if (podcastText != null) podcastText.setTextColor(footerColor);
        if (subtitle != null) subtitle.setTextColor(footerColor);
        int background = context.getResources().getColor(dark ? R.color.main_background_dark : R.color.card_background_light);
        if (cardView != null) cardView.setCardBackgroundColor(background);
        // The frame is painted only when there is no card, so a card row's frame keeps its own
        // background.
        if (frame != null && cardView == null) frame.setBackgroundColor(background);
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(getAccentColor());
    }

    /**
     * Any colour string that Color.parseColor rejects by throwing falls back to the fixed colour,
     * so a bad metadata value still yields a colour.
     */
    private static int parse(String color, String fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.parseColor(fallback);
        }
    }
}
