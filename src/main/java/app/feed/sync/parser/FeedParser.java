/*
 * Turns a feed link into a list of FeedItem objects. parse gets the raw bytes from fetch, and read
 * checks the root element against the subclass's isRoot. Each element that isItem accepts goes to
 * readItem, which walks the item's elements through readElement and the text helpers. The MD5 of
 * the body is stored as the feed's ETag, so fetching identical bytes again reports NoChange and
 * leaves the stored items alone. All parsing state lives in the one XmlPullParser passed down, and
 * each helper consumes input exactly up to its own element's end tag, so the caller's loop resumes
 * at the right depth.
 */
package app.feed.sync.parser;

import android.text.TextUtils;
import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.util.MimeTypes;
import app.util.Logger;

/**
 * Fetches a feed's link over HTTP and reads its items with an XmlPullParser. Each subclass names
 * the root and item elements of its format; the item elements of RSS 2.0, Atom and RSS 1.0 (with
 * the Dublin Core, content, Media RSS and iTunes extensions) are read here.
 */
public abstract class FeedParser {
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Captures the src value of an img tag quoted with either quote sign; for example <img
     * class="a" src='p.png'> yields p.png.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    // RFC 822 dates of RSS first, then the ISO 8601 dates of Atom and Dublin Core.
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final ApplicationContext context;

    protected FeedParser(ApplicationContext context) {
        this.context = context;
    }

    /** Whether the document's root element is of this parser's format. */
    protected abstract boolean isRoot(String namespace, String name);

    /** Whether an element is one of the feed's items. */
    protected abstract boolean isItem(String namespace, String name);

    /**
     * Fetches feed.getLink() and reads its items. Success returns the feed with its items and the
     * hash of the body in its ETag; a body whose hash is already the feed's ETag gives NoChange.
     */
    public ParseResult<Feed> parse(Feed feed) {
        try {
            // A null body means the server did not answer 200, and reading is skipped, so the
            // result is Failed.
            byte[] body = fetch(feed.getLink());
            List<FeedItem> items = body == null ? null : read(body);
            if (items == null) {
                return new ParseResult<>(ParseResult.Status.Failed, null);
            }
            // The hash is taken only after read succeeded, so an unreadable body never replaces
            // the stored ETag.
            String hash = md5(body);
            // On a first fetch getETag is presumably null and never equals a hash. On NoChange the
            // feed comes back exactly as passed, with its items not replaced.
            if (hash.equals(feed.getETag())) {
                return new ParseResult<>(ParseResult.Status.NoChange, feed);
            }
            feed.setETag(hash);
            feed.setFeedItems(items);
            return new ParseResult<>(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            Logger.logException(ex);
            return new ParseResult<>(ParseResult.Status.Failed, null);
        }
    }

    /** The body of a link, or null when the server does not answer 200 OK. */
    private static byte[] fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // The connect timeout is 15 s and each read may block for up to 30 s; exceeding either
        // throws, which parse turns into Failed.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200, including 304 or 404, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } finally {
            // The connection is released on every path: a non-200 status, a completed read, or an
            // exception.
            connection.disconnect();
        }
    }

    /** The items of a document, or null when it is not this format or not well-formed XML. */
    private List<FeedItem> read(byte[] body) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is needed because isRoot, isItem and readElement compare
            // getNamespace with the namespace constants and match local names; without it the
            // prefix would stay in the name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(new ByteArrayInputStream(body), null);
            int event = parser.next();
            // Skips the prolog (declaration, comments, processing instructions) up to the first
            // element, which is the root.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            // Returning null rather than throwing lets parse report a document of another format
            // as Failed.
            if (event != XmlPullParser.START_TAG || !isRoot(parser.getNamespace(), parser.getName())) {
                return null;
            }
            List<FeedItem> items = new ArrayList<>();
            // The root is at depth 1, so the loop ends only on the root's own end tag. Items are
            // found at any depth, such as RSS items at depth 3 inside channel.
            while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > 1) {
                if (event == XmlPullParser.END_DOCUMENT) {
                    // Cut off before the root element closed.
                    return null;
                }
                if (event == XmlPullParser.START_TAG && isItem(parser.getNamespace(), parser.getName())) {
                    // readItem consumes everything up to the item's end tag, so the item's inner
                    // elements are never seen by this loop.
                    items.add(readItem(parser));
                }
            }
            return items;
        } catch (XmlPullParserException ex) {
            return null;
        }
    }

    private static FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        // An RSS 1.0 item names itself in rdf:about.
        item.setGuid(parser.getAttributeValue(RDF_NS, "about"));
        int depth = parser.getDepth();
        int event;
        // Stops on the item's own end tag, which is at the same depth as its start tag. At the end
        // of the document it stops too, so the item keeps whatever was read so far.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.START_TAG) {
                // Elements that readElement does not consume (Media RSS and unhandled ones) let
                // their children come through here with isChild false.
                readElement(parser, item, parser.getDepth() == depth + 1);
            }
        }
        if (item.getThumbnail() == null) {
            // The thumbnail falls back to the first img in the description, but only when no Media
            // RSS element or image enclosure supplied one.
            List<String> images = getImageLinks(item.getDescription());
            if (!images.isEmpty()) {
                item.setThumbnail(images.get(0));
            }
        }
        if (TextUtils.isEmpty(item.getGuid())) {
            // A missing or empty guid falls back to the link, then to the title; it stays null
            // when both are missing.
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        return item;
    }

    /** Reads one element inside an item; only Media RSS elements count below the item's children. */
    private static void readElement(XmlPullParser parser, FeedItem item, boolean isChild) throws XmlPullParserException, IOException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");
        // Media RSS is checked before the depth test, so for example a media:content inside
        // media:group still counts. It returns without consuming the element, so its children are
        // visited as well.
        if (MEDIA_NS.equals(namespace)) {
            boolean isImage = "thumbnail".equals(name) || ("content".equals(name)
                    && ("image".equals(parser.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/"))));
            if (isImage && url != null && item.getThumbnail() == null) {
                item.setThumbnail(url);
            }
            return;
        }
        // Below the item's direct children, every element other than Media RSS is ignored.
        if (!isChild) {
            return;
        }
        if (ITUNES_NS.equals(namespace)) {
            if ("duration".equals(name)) {
                item.setEnclosureDuration(parseDuration(readText(parser)));
            }
            return;
        }
        // The switch matches the local name alone, so dc:date, dc:creator, content:encoded and
        // atom:content fall into the same cases as their plain RSS or Atom forms.
        switch (name) {
            case "title":
                item.setTitle(readText(parser));
                break;
            case "link":
                // RSS gives the link as text, Atom in href with a rel.
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    item.setLink(readText(parser));
                } else if ("enclosure".equals(rel)) {
                    setEnclosure(item, href, type, parser.getAttributeValue(null, "length"));
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            case "description":
            case "summary":
                // The first description or summary is kept; a later one does not replace it.
                if (item.getDescription() == null) {
                    item.setDescription(readText(parser));
                }
                break;
            case "encoded":
            case "content":
                // The full content wins over a summary.
                item.setDescription(readText(parser));
                break;
            case "pubDate":
            case "date":
            case "published":
                // A later date element overwrites an earlier one; a text no format accepts stores
                // null.
                item.setPubDate(parseDate(readText(parser)));
                break;
            case "updated":
                // updated is used only when no date has been set yet; a published element that
                // comes after it still replaces it.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(readText(parser)));
                }
                break;
            case "author":
            case "creator":
                // Atom puts the author's name in a <name> child.
                item.setAuthor(ATOM_NS.equals(namespace) ? readChildText(parser, "name") : readText(parser));
                break;
            case "guid":
            case "id":
                item.setGuid(readText(parser));
                break;
            case "enclosure":
                // An RSS enclosure gives its link in the url attribute read at the top of this
                // method.
                setEnclosure(item, url, type, parser.getAttributeValue(null, "length"));
                break;
            default:
                break;
        }
    }

    /** An enclosure that is an image becomes the thumbnail; others are the item's media. */
    private static void setEnclosure(FeedItem item, String url, String type, String length) {
        // Without a link there is nothing to store, so even a known type or length is dropped.
        if (url == null) {
            return;
        }
        if (type == null) {
            // When no type is given it is guessed from the file extension; for example, an
            // enclosure link ending in .mp3 becomes audio/mpeg and is stored as media.
            type = MimeTypes.getMimeType(url);
        }
        if (type != null && type.startsWith("image/")) {
            // The first image found as a thumbnail wins, whether from Media RSS or an enclosure.
            if (item.getThumbnail() == null) {
                item.setThumbnail(url);
            }
            return;
        }
        // A later non-image enclosure replaces the link, type and length of an earlier one.
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        try {
            // A length such as " 1234 " parses after trimming; a non-numeric length stores null
            // and leaves the link and type in place.
            item.setEnclosureLength(length == null ? null : Long.parseLong(length.trim()));
        } catch (NumberFormatException ex) {
            item.setEnclosureLength(null);
        }
    }

    /** The text of the current element (child tags dropped, trimmed), or null when empty. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // At a START_TAG the depth is that of the element itself, and its END_TAG reports the same
        // depth, so the loop stops exactly there.
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.TEXT) {
                // Text inside nested tags is joined in as well; for example <title>a
                // <b>b</b></title> gives "a b".
                text.append(parser.getText());
            }
        }
        String result = text.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static String readChildText(XmlPullParser parser, String childName) throws XmlPullParserException, IOException {
        // Walks the whole element, keeping the text of the last child with the given local name
        // (in any namespace), or null when there is none.
        int depth = parser.getDepth();
        String result = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.START_TAG && childName.equals(parser.getName())) {
                result = readText(parser);
            }
        }
        return result;
    }

    /** The src of each <img> in an HTML text, in order. */
    public static List<String> getImageLinks(String html) {
        List<String> links = new ArrayList<>();
        if (html != null) {
            Matcher matcher = IMAGE.matcher(html);
            while (matcher.find()) {
                // The src comes from raw HTML, where & is written as &amp;; for example
                // a.png?x=1&amp;y=2 becomes a.png?x=1&y=2.
                links.add(matcher.group(1).replace("&amp;", "&"));
            }
        }
        return links;
    }

    /**
     * Tries DATE_FORMATS in order and returns the first full match, or null when text is null or
     * no format fits.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            // A new formatter per attempt keeps each ParsePosition fresh. Locale.US makes English
            // day and month names parse on any device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // UTC applies only to formats without a zone; a bare year-month-day text becomes
            // midnight UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // A format that matches only a prefix of the text is skipped, so a longer timestamp is
            // never cut down to a partial match.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** iTunes durations: seconds, MM:SS or HH:MM:SS. */
    private static Integer parseDuration(String text) {
        if (text == null) {
            return null;
        }
        int seconds = 0;
        try {
            // Each part shifts the total by 60; for example 1:02:03 gives ((1)*60+2)*60+3 = 3723
            // and 90 gives 90. A non-numeric or empty part, as in 1::2, gives null.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return seconds;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Lowercase two-digit hex per byte, so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
