/*
 * Builds the download stack on each create call. A database provider, an on-disk cache under the
 * app's files directory, an HTTP data source factory and a two-thread executor go into one
 * DownloadManager, and a DownloadTracker then watches that manager. create stores the instance in
 * a static field, which getSingle returns.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Holds the app's one ExoPlayer DownloadManager and its DownloadTracker. The application creates it
 * (see MediaManager); getSingle() is null until then.
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in files/downloads until its
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public static synchronized ExoDownLoadManger create(Context context) {
        // Each call builds a new manager and a new cache and replaces the previous instance;
        // nothing here releases the old one.
        single = new ExoDownLoadManger(context);
        return single;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
