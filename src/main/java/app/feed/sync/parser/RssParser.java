/*
 * Accepts RSS 2.0 and 0.9x documents for FeedParser: the root must be an rss element with no
 * namespace, and every namespace-less item element below it is one item.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/** RSS 2.0 (and 0.9x): an <rss> document whose <channel> holds <item> elements. */
public class RssParser extends FeedParser {

    public RssParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        // With namespace processing on, a namespace-less element reports an empty namespace, so a
        // namespaced rss element is refused.
        return namespace.isEmpty() && "rss".equals(name);
    }

    @Override
    protected boolean isItem(String namespace, String name) {
        return namespace.isEmpty() && "item".equals(name);
    }
}
