package s.a.a;

import android.view.View;

/*
 * Stand-in for the badge interface of an obfuscated badge-view library that no registry serves.
 * Only the calls the home and explore adapters make; each returns the badge for chaining.
 */
public interface a_2 {
    /** Text colour. */
    a_2 a(int color);

    /** Binds the badge to a target view; it is drawn over that view. */
    a_2 b(View target);

    /** Badge text; a text shows the badge. */
    a_2 c(String text);

    /** Background colour. */
    a_2 d(int color);

    /** Shows (true) or hides (false) the badge. */
    a_2 e(boolean visible);

    /** Offset from the target's top-end corner (x, y), in dp when dp is true. */
    a_2 f(float x, float y, boolean dp);

    /** Whether a shadow is drawn under the badge. */
    a_2 g(boolean shadow);

    /** Text size, in dp when dp is true. */
    a_2 h(float size, boolean dp);

    /** Padding around the text, in dp when dp is true. */
    a_2 z(float padding, boolean dp);
}
