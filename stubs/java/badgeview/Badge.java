package badgeview;

import android.view.View;

/*
 * Stand-in for the badge interface of a badge-view library that no registry serves.
 * Only the calls the home and explore adapters make; each returns the badge for chaining.
 */
public interface Badge {
    /** Text colour. */
    Badge setBadgeTextColor(int color);

    /** Binds the badge to a target view; it is drawn over that view. */
    Badge bindTarget(View target);

    /** Badge text; a text shows the badge. */
    Badge setBadgeText(String text);

    /** Background colour. */
    Badge setBadgeBackgroundColor(int color);

    /** Shows (true) or hides (false) the badge. */
    Badge setBadgeShown(boolean visible);

    /** Offset from the target's top-end corner (x, y), in dp when dp is true. */
    Badge setGravityOffset(float x, float y, boolean dp);

    /** Whether a shadow is drawn under the badge. */
    Badge setShowShadow(boolean shadow);

    /** Text size, in dp when dp is true. */
    Badge setBadgeTextSize(float size, boolean dp);

    /** Padding around the text, in dp when dp is true. */
    Badge setBadgePadding(float padding, boolean dp);
}
