/*
 * Maps a file path or link to a MIME type by its extension. A fixed table of common audio, image,
 * video and document types is built once in the static block and checked first. The platform's
 * MimeTypeMap is the fallback for anything else.
 */
package app.feed.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a file from its extension.
 */
public class MimeTypes {
    private static final Map<String, String> types = new HashMap<>();

    static {
        String[][] known = {
                {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/x-wav"},
                {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"opus", "audio/opus"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"bmp", "image/bmp"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"webm", "video/webm"},
                {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"}, {"mov", "video/quicktime"},
                {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"html", "text/html"}, {"htm", "text/html"},
                {"zip", "application/zip"}
        };
        for (String[] type : known)
            types.put(type[0], type[1]);
    }

    /** The MIME type for the path's extension, or null when it has none or it is unknown. */
    public static String getMimeType(String path) {
        if (path == null)
            return null;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return null;
        // Lowercasing with Locale.ROOT lets "MP3" match the table on any device locale.
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = types.get(extension);
        // A miss in the table is passed to MimeTypeMap, which can return null too.
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
