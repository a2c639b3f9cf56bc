/*
 * Registers as the DownloadManager's listener, then copies every row of the download index into a
 * URI-keyed map that the two listener callbacks keep current. download queues a request.
 * getDownload reads a merged map in which the manager's live downloads are laid over those stored
 * entries.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

/**
 * Keeps the state of every download by its media URI: loaded from the download index, then kept
 * current through the DownloadManager's listener and, for progress, its current downloads.
 */
public class DownloadTracker implements DownloadManager.Listener {

    private final DownloadManager downloadManager;
    /**
     * There is one entry per URI, so two requests for the same URL share an entry and the later
     * one wins.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<Uri, Download>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        // try-with-resources closes the cursor even when reading fails; an IOException is only
        // logged, and the rows read before it stay in the map.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Queues a progressive download of url whose request id is id (the feed item id) and whose
     * data is the title. The fragment manager, extension and renderers factory are not needed for
     * progressive media.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The request id is the given id, and MediaManager later passes it back to the manager
        // through download.request.id; the title is stored as UTF-8 bytes.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build();
        downloadManager.addDownload(request);
        // resumeDownloads also lifts a manager-wide pause, so a newly queued download is not held
        // back by one.
        downloadManager.resumeDownloads();
    }

    /** Returns the download of this media URL, or null when it has none. */
    public Download getDownload(String url) {
        if (url == null) {
            return null;
        }
        return getDownloads().get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // The map is copied so callers cannot change the tracker's state, and the manager's
        // current downloads are then laid over it. Each call builds a new map, so a caller that
        // polls for progress gets a new snapshot every time.
        HashMap<Uri, Download> result = new HashMap<Uri, Download>(downloads);
        for (Download download : downloadManager.getCurrentDownloads()) {
            result.put(download.request.uri, download);
        }
        return result;
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
    }
}
