/*
 * A plain holder for the feed ids read from a module's data.
 */
package app.feed.model;

import java.util.List;

/** The JsonData of a FeedGroup module: the ids of the feeds it shows. */
public class ModuleData {
    public List<Long> feedIds;
}
