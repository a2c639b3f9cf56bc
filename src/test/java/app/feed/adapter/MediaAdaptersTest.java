/*
 * Checks the media-folder, media-list, local-media and file-list adapters under Robolectric, using
 * fixed MediaStoreItem rows and real files of chosen sizes. The lists are laid out with
 * HomeAdaptersTest.show, and the text of a holder's views is read back by resource id. The media
 * test traces folder names, counts and second counts formatted as clock times. The file test
 * traces size formatting across its thresholds, the icon and tint of each row, removal, and the
 * position reported by a row's more button.
 */
package app.feed.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.news.console.games.hitech.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaAdaptersTest {
    /**
     * TemporaryFolder creates a fresh directory for each test and deletes it, with the sized
     * files, afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * Every item gets a count of 12 and a path built from its name. In these tests viewType 0 is
     * the group-header row and 1 a media row.
     */
    static MediaStoreItem media(int viewType, String name, String mediaType, Integer duration) {
        MediaStoreItem item = new MediaStoreItem();
        item.viewType = viewType;
        item.name = name;
        item.count = 12;
        item.filePath = "/sdcard/" + name;
        item.mediaType = mediaType;
        item.duration = duration;
        return item;
    }

    /**
     * A "Camera" header followed by a 123-second video and a 3723-second audio file. The durations
     * are chosen so one formats without hours and one with them.
     */
    static List<MediaStoreItem> items() {
        return Arrays.asList(media(0, "Camera", null, null), media(1, "clip.mp4", "Local.Video", 123),
                media(1, "song.mp3", "Local.Audio", 3723));
    }

    /**
     * Fails with a null dereference if the position was not laid out or the view id is missing
     * from that row.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void mediaListsBindHeadersNamesCountsAndDurations() {
        RecyclerView list = HomeAdaptersTest.show(new MediaFolderAdapter(context, items(), R.layout.media_folder_item));
        assertEquals("Camera", text(list, 0, R.id.group_ba_title));
        assertEquals("clip.mp4", text(list, 1, R.id.media_file_name));
        // The count 12 set by media() is shown as plain text next to the file name.
        assertEquals("12", text(list, 1, R.id.media_folder_count));

        list = HomeAdaptersTest.show(new MediaListAdapter(context, items(), R.layout.media_item));
        assertEquals("Camera", text(list, 0, R.id.group_ba_title));
        // 123 s is 2 minutes 3 seconds, so "2:03". 3723 s is 1 hour, 2 minutes, 3 seconds, so
        // "1:02:03" with padded minutes.
        assertEquals("2:03", text(list, 1, R.id.media_folder_duration));
        assertEquals("1:02:03", text(list, 2, R.id.media_folder_duration));

        list = HomeAdaptersTest.show(new MediaLocalAdapter(context, items(), R.layout.media_local_item));
        assertEquals("2:03", text(list, 1, R.id.media_info_text));
        // The info block is shown for the video row and hidden for the audio row, even though both
        // have a duration.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_info).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.media_info).getVisibility());
    }

    private File file(String name, long length) throws Exception {
        File file = folder.newFile(name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // setLength makes the file exactly that many bytes without writing content, which is
            // all the size column reads.
            data.setLength(length);
        }
        return file;
    }

    @Test
    public void fileListShowsSizesWithStrictThresholdsAndReportsTheMoreButton() throws Exception {
        // The sizes sit on both sides of each unit boundary: 1024 and 1025 bytes, 1536 bytes,
        // exactly 1 MiB, and 2.5 MiB (1024 × 1024 × 5 / 2 = 2621440).
        List<File> files = new ArrayList<>(Arrays.asList(file("a.txt", 1024), file("b.mp3", 1025), file("c.bin", 1536),
                file("d.txt", 1024 * 1024), file("e.txt", 1024 * 1024 * 5 / 2)));
        FileListAdapter adapter = new FileListAdapter(context, files, R.layout.file_list_item);
        final List<Integer> clicked = new ArrayList<>();
        // Records the position the adapter reports when a row's more button is clicked.
        adapter.setListener((position, v) -> clicked.add(position));
        RecyclerView list = HomeAdaptersTest.show(adapter);

        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < files.size(); i++)
            sizes.add(text(list, i, R.id.size));
        // The thresholds are strict. 1024 bytes stays in bytes, and 1025 is the first size shown
        // in KB, as "1 KB". Exactly 1 MiB is shown as "1024 KB". 1536 / 1024 gives "1.5 KB", and
        // 2621440 / 1048576 gives "2.5 MB".
        assertEquals(Arrays.asList("1024 bytes", "1 KB", "1.5 KB", "1024 KB", "2.5 MB"), sizes);
        assertEquals("b.mp3", text(list, 1, com.just.agentweb.R.id.title));
        assertTrue(text(list, 1, R.id.modified).length() > 0);
        // The shadow reports which drawable resource the icon was created from, which shows the
        // .mp3 extension picked the audio icon.
        assertEquals(R.drawable.ic_audio, org.robolectric.Shadows.shadowOf(((android.widget.ImageView) list
                .findViewHolderForAdapterPosition(1).itemView.findViewById(com.just.agentweb.R.id.icon)).getDrawable()).getCreatedFromResId());
        // the tinted text-file row, reused for the audio file, loses the tint
        RecyclerView.ViewHolder text = list.findViewHolderForAdapterPosition(0);
        // The holder from row 0 is rebound with row 1's file, so any colour filter left from the
        // text-file bind would still be on the icon if the bind did not clear it.
        adapter.onBindViewHolder(text, 1);
        assertNull(((android.widget.ImageView) text.itemView.findViewById(com.just.agentweb.R.id.icon)).getColorFilter());

        adapter.removeFile(files.get(0));
        // removeFile only notifies the list; the looper must run before the new positions are laid
        // out.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // After a.txt is removed, c.bin is at 1. Clicking its more button reports 1, and the "1.5
        // KB" size confirms the row really holds c.bin.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.context).performClick();
        assertEquals(Arrays.asList(1), clicked);
        assertEquals("1.5 KB", text(list, 1, R.id.size));
    }
}
