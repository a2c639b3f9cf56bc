/*
 * Builds the app-wide objects once, in onCreate, in an order where each object's inputs already
 * exist. The image pipeline comes first, then the metadata from assets and the preferences that
 * read its settings. Next come the database created from the metadata, the caches, the ad slots
 * and the forum state, and last the sync, media and forum services. Screens reach all of these
 * through public fields. Helpers also make fallback images and feed icon addresses, and
 * startActivity adds the new-task flag that launches from this context need.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedCache;
import com.appyet.data.Module;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import app.data.forum.ForumState;
import app.feed.ads.AdSlot;
import app.feed.config.Constants;
import app.feed.db.ThemeHelper;
import app.feed.sync.SyncManager;
import app.service.ForumService;

/**
 * The application: reads the metadata, opens the database and creates the managers that the
 * screens read from it.
 */
public class ApplicationContext extends Application {

    public Metadata metadata;
    public Preferences preferences;
    public ThemeHelper themeManager;
    public DatabaseHelper database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ForumService forumManager;
    public ForumState forumState;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public AdSlot featuredMagazineAd;
    public AdSlot featuredListAd;
    public AdSlot magazineAd;
    public AdSlot listAd;
    /**
     * Starts false, and nothing in this class sets it.
     */
    public boolean isAdFree = false;
    public Long playingFeedItemId;
    public int playState;
    public int actionBarMode;
    public String syncRefreshAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // pure Java (buffer memory chunks, Java transcoder, no native code): Fresco loads no native library
        ImagePipelineConfig.Builder imageConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        imageConfig.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, imageConfig.build(), null, false);
        // Must run before new Preferences, whose constructor reads metadata.MetadataSetting.
        metadata = loadMetadata();
        // For a package p this gives "p.SYNC_REFRESH", so the action name is unique to the
        // installed package.
        syncRefreshAction = getPackageName() + ".SYNC_REFRESH";
        preferences = new Preferences(this);
        themeManager = new ThemeHelper(this);
        database = new DatabaseHelper(this);
        // Fills the database from the metadata just loaded, so it needs both objects in place.
        database.createFromMetadata(metadata);
        feedCache = new FeedCache(this);
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        featuredMagazineAd = new AdSlot(this);
        featuredListAd = new AdSlot(this);
        magazineAd = new AdSlot(this);
        listAd = new AdSlot(this);
        forumState = new ForumState();
        // These three are created after every other field has been set.
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        forumManager = new ForumService(this);
    }

    /** Reads assets/metadata.json; the system properties feeds.base and forum.url replace the stand-in servers' addresses. */
    private Metadata loadMetadata() {
        // The try-with-resources closes the asset stream on both success and failure.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            Metadata result = new Gson().fromJson(reader, Metadata.class);
            result.applyOverrides(System.getProperty("feeds.base"), System.getProperty("forum.url"));
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("assets/metadata.json cannot be read", e);
        }
    }

    /** The screens start activities through the application context, which needs a new task for them. */
    @Override
    public void startActivity(Intent intent) {
        // The flag is added to the caller's own Intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public boolean isRightToLeft() {
        // Follows the default locale, not the layout direction of any view.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** A data URI of a one-pixel image whose colour comes from the name, shown when a media item has no picture. */
    public String getImageDataUri(String name) {
        // A null name gets hash 0 and so hue 0.
        int hash = name == null ? 0 : name.hashCode();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The remainder lies in -359..359 and its absolute value is the hue; a hash of -725 gives
        // -5, so hue 5. Saturation 0.4 and value 0.8 keep every colour muted.
        bitmap.eraseColor(Color.HSVToColor(new float[]{Math.abs(hash % 360), 0.4f, 0.8f}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line, as a data URI needs.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The icon urls of a feed, best first: its favicon, the image its channel names, the favicon of its site. */
    public ArrayList<String> getFeedIconUrls(Module module, Feed feed, Constants.IconSize size) {
        ArrayList<String> urls = new ArrayList<>();
        // A null feed gives an empty list, never null.
        if (feed == null) {
            return urls;
        }
        if (!TextUtils.isEmpty(feed.getFavIcon())) {
            urls.add(feed.getFavIcon());
        }
        if (!TextUtils.isEmpty(feed.getImageLink())) {
            urls.add(feed.getImageLink());
        }
        if (!TextUtils.isEmpty(feed.getLink())) {
            // Only the scheme and authority are kept, so any path or query is dropped and any port
            // stays; a link without a scheme or host adds nothing.
            android.net.Uri link = android.net.Uri.parse(feed.getLink());
            if (link.getScheme() != null && link.getAuthority() != null) {
                urls.add(link.getScheme() + "://" + link.getAuthority() + "/favicon.ico");
            }
        }
        return urls;
    }

    public void clearMemoryCache() {
        // Clears only the memory caches; disk caches are kept.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getActiveSyncCount() {
        // Zero before the sync manager exists.
        return syncManager == null ? 0 : syncManager.getActiveSyncCount();
    }
}
