/*
 * Accepts RSS 1.0 documents for FeedParser: the root must be the RDF element of the RDF namespace,
 * and each item element of the RSS 1.0 namespace is one item.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/** RSS 1.0: an <rdf:RDF> document holding <item> elements of the RSS 1.0 namespace. */
public class RdfParser extends FeedParser {
    /**
     * Items are matched in this namespace, while the root is matched in RDF_NS.
     */
    private static final String RSS1_NS = "http://purl.org/rss/1.0/";

    public RdfParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return RDF_NS.equals(namespace) && "RDF".equals(name);
    }

    @Override
    protected boolean isItem(String namespace, String name) {
        return RSS1_NS.equals(namespace) && "item".equals(name);
    }
}
