/*
 * Holds the outcome of a parse together with the parsed object. parse passes a null object when
 * the status is Failed and passes the feed otherwise.
 */
package app.feed.sync.parser;

/**
 * What a parser made of a feed: Success with the feed and its items, Failed (not the parser's
 * format, an HTTP error or an unreadable document) or NoChange (the same content as last time).
 */
public class ParseResult<T> {
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final T feed;

    public ParseResult(Status status, T feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public T getFeed() {
        return feed;
    }
}
