/*
 * Polls ApplicationContext.getActiveSyncCount between looper settles, with a one-minute limit. It
 * then marks the decor view visible and draws it four times with pauses, and writes the bitmap as
 * a full-quality PNG. The servers are stopped in finally, whatever fails.
 */
package app;

import static app.feed.list.FeedArticleListFragmentTest.settle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

import stubs.feeds.FeedServer;
import stubs.forum.ForumServer;

/**
 * The start command (README: mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false),
 * not part of the test suite (its name matches no Surefire pattern). It does the host's part: starts
 * the stand-in feed and forum servers of stubs/ on the ports metadata.json names, launches the
 * launcher activity, lets the first sync and the image fetches finish, draws the window into
 * target/start.png and stops everything again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The ports come from the system properties feeds.port and forum.port, with 18080 and
        // 18081 as fallbacks.
        FeedServer feeds = FeedServer.start(Integer.getInteger("feeds.port", 18080));
        ForumServer forum = ForumServer.start(Integer.getInteger("forum.port", 18081));
        try {
            // setup() drives the activity through create, start, postCreate, resume and visible.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 60000;
            do {
                settle();
            } while (app.getActiveSyncCount() > 0 && System.currentTimeMillis() < end);
            settle();

            View window = controller.get().getWindow().getDecorView();
            // Robolectric never shows its windows, and Fresco fetches only images that are seen: show the
            // window's images as a shown window does, let Fresco's executors fetch and decode them and draw
            // the frames in which a fetched image fades in
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Four rounds of half a second each give the image executors time to work and draw
            // frames, so any fade-in advances.
            for (int i = 0; i < 4; i++) {
                ReflectionHelpers.callInstanceMethod(View.class, window, "dispatchVisibilityAggregated", ClassParameter.from(boolean.class, true));
                Thread.sleep(500);
                settle();
                window.draw(new Canvas(bitmap));
            }
            settle();
            window.draw(new Canvas(bitmap));
            File picture = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + picture.getAbsolutePath());
            // The activity is torn down only when everything above succeeded.
            controller.pause().stop().destroy();
        } finally {
            forum.stop();
            feeds.stop();
        }
    }
}
