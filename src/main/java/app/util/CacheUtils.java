package app.util;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the image URIs that have been loaded once, under a key made from the URI text, so
 * lists can tell which images are already cached.
 */
public class CacheUtils {
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    public static boolean isCached(Uri uri) {
        return uri != null && cache.containsKey(getCacheKey(uri.toString()));
    }

    /** The MD5 of the text, in hex. */
    public static String getCacheKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(value.hashCode());
        }
    }

    public static void save(String key, String value) {
        if (key != null && value != null)
            cache.put(key, value);
    }
}
