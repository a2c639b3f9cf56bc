/*
 * Accepts Atom documents for FeedParser: the root must be an Atom-namespace feed element, and
 * every Atom-namespace entry element below it is read as one item.
 */
package app.feed.sync.parser;

import com.appyet.context.ApplicationContext;

/** Atom 1.0: a <feed> document of the Atom namespace holding <entry> elements. */
public class AtomParser extends FeedParser {

    public AtomParser(ApplicationContext context) {
        super(context);
    }

    @Override
    protected boolean isRoot(String namespace, String name) {
        return ATOM_NS.equals(namespace) && "feed".equals(name);
    }

    @Override
    protected boolean isItem(String namespace, String name) {
        return ATOM_NS.equals(namespace) && "entry".equals(name);
    }
}
