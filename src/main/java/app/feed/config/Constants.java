/*
 * Groups the small enums the feed screens use for list contents, tracked screens, icon size and
 * row style.
 */
package app.feed.config;

/**
 * App-wide enums.
 */
public class Constants {

    /** What an article list shows. */
    public enum DisplayType {
        All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
    }

    /** Screens reported to the screen tracker. */
    public enum Screen {
        FeedArticleView
    }

    /** Size of the feed icons asked for. */
    public enum IconSize {
        Small
    }

    /** Article list row style. */
    public enum ListStyle {
        ClassicSimple, ClassicRich
    }
}
