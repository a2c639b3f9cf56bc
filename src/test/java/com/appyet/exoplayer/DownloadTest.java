/*
 * Drives one enclosure download through the app's DownloadTracker from queued to stopped,
 * completed and removed, then checks the finished item in the Download module list. A local
 * HttpServer, started before and stopped after each test, serves the audio at url, which is also
 * the key the tracker is read by. waitFor is the only synchronisation: it alternates idling the
 * main looper with reading the tracker, so each asserted state is polled for rather than assumed.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.news.console.games.hitech.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.util.function.Predicate;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.FeedArticleListFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private String url;

    @Before
    public void serveEnclosure() throws Exception {
        // The content is never checked; only its length, 64 * 1024 = 65536 bytes, matters, because
        // it is sent as the Content-Length.
        byte[] body = new byte[64 * 1024];
        // Port 0 lets the system pick any free port and backlog 0 takes the system default, so no
        // fixed port can clash.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Giving the exact length fixes Content-Length, so the downloader knows the total size
            // and the percentage can reach 100.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/episode.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Tries at most 200 times with 50 ms sleeps, about 10 seconds plus looper work; each round
     * first runs the tasks queued on the main looper, then tests the predicate on
     * getDownload(url), which may be null, and returns the first download that passes.
     */
    private Download waitFor(DownloadTracker tracker, Predicate<Download> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Download download = tracker.getDownload(url);
            if (done.test(download)) {
                return download;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download did not reach the expected state");
    }

    @Test
    public void downloadPauseResumeAndDelete() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        FeedItem item = new FeedItem();
        item.setFeedId(4L);
        item.setGuid("episode");
        item.setTitle("Episode");
        item.setEnclosureLink(url);
        item.setEnclosureType("audio/mpeg");
        // The new row id, as a string, becomes the download request id; the check on
        // stopped.request.id below proves the tracker kept it.
        String id = String.valueOf(app.database.insertFeedItem(item));
        item.setFeedItemId(Long.valueOf(id));

        // Robolectric's network is not validated, so the download waits in the queue
        tracker.download(null, id, "Episode", url, "mp4", null);
        waitFor(tracker, d -> d != null && d.state == Download.STATE_QUEUED);
        app.mediaManager.pauseDownload(item);
        Download stopped = waitFor(tracker, d -> d != null && d.state == Download.STATE_STOPPED);
        assertEquals(id, stopped.request.id);

        app.mediaManager.resumeDownload(item);
        // Marks the active network validated in the shadow connectivity manager, then calls each
        // registered callback by hand so the listeners see the change and the resumed download can
        // run.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        Download completed = waitFor(tracker, d -> d != null && d.state == Download.STATE_COMPLETED);
        assertEquals(100f, completed.getPercentDownloaded(), 0.01f);

        // The Download module lists the downloaded item and its row shows the download area
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Download", 8L, null, true, false);
        FeedArticleListFragmentTest.settle();
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // indexOf gives -1 when the item is not listed; the next line then finds no view holder
        // and the test fails with an exception.
        int position = list.adapter.getItems().indexOf(item);
        View row = list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(Download.STATE_COMPLETED, list.adapter.getItem(position).DownloadState);
        assertEquals(View.VISIBLE, row.findViewById(R.id.exo_media_player_download_wrap).getVisibility());

        app.mediaManager.removeDownload(item);
        // After removal getDownload(url) returns null, so waitFor hands back null; a download that
        // never goes away fails inside waitFor instead.
        assertNull(waitFor(tracker, d -> d == null));
    }
}
