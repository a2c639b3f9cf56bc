/*
 * Creates the download singleton when constructed and routes a feed item's download actions
 * through it. Each action first finds the download in the tracker by the item's media URL, then
 * acts on the DownloadManager by that download's request id. An item with no download, or with a
 * null media URL, is ignored.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

/**
 * The media part of the app: creates the download manager and pauses, resumes or removes a feed
 * item's enclosure download. The toolbar callbacks record whether the toolbar is shown.
 */
public class MediaManager {

    private final ExoDownLoadManger exoDownloadManager;
    /**
     * Starts true, and only the two toolbar callbacks change it.
     */
    public boolean isToolbarShown = true;

    public MediaManager(ApplicationContext context) {
        exoDownloadManager = ExoDownLoadManger.create(context);
    }

    public void onToolbarShown() {
        isToolbarShown = true;
    }

    public void onToolbarHidden() {
        isToolbarShown = false;
    }

    /** Stops the item's download, keeping what is downloaded. */
    public void pauseDownload(FeedItem item) {
        Download download = exoDownloadManager.getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null) {
            // Any stop reason other than Download.STOP_REASON_NONE holds this one download while
            // the others keep running.
            exoDownloadManager.getDownloadManager().setStopReason(download.request.id, 1);
        }
    }

    public void resumeDownload(FeedItem item) {
        Download download = exoDownloadManager.getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null) {
            exoDownloadManager.getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
            // Clearing the stop reason does not undo a manager-wide pause, so resumeDownloads
            // follows it.
            exoDownloadManager.getDownloadManager().resumeDownloads();
        }
    }

    /** Removes the item's download and its downloaded media. */
    public void removeDownload(FeedItem item) {
        Download download = exoDownloadManager.getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null) {
            exoDownloadManager.getDownloadManager().removeDownload(download.request.id);
        }
    }
}
