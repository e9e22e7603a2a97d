/*
 * Checks the app's helper rules under Robolectric by calling them directly rather than through
 * activities. Each test covers one area: parsing names and durations, storing bookmarks and
 * counters, the file cache, formatting sizes and types, grid rows, the layout of one cell, columns
 * per screen, and the stored folder choice. Several of these are reached through static calls or a
 * shared instance, so AppHost.reset runs before every test.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritec.vidn.fb.activity.VideoDownloadActivity;
import com.evritec.vidn.fb.gallery.BookmarkFragment;
import com.evritec.vidn.fb.gallery.VideoGalleryFragment;
import com.evritec.vidn.fb.grid.BookmarkStore;
import com.evritec.vidn.fb.grid.CellItem;
import com.evritec.vidn.fb.grid.FileCellItem;
import com.evritec.vidn.fb.grid.GridAdapter;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.util.FileCache;
import com.evritec.vidn.fb.util.FileUtils;
import com.evritec.vidn.fb.util.FolderDialog;
import com.evritec.vidn.fb.util.ScreenMetrics;
import com.evritec.vidn.fb.util.Stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        // Tests depend on fresh state: bookmarksAndCounters expects an empty bookmark list and a
        // first Stats.nextCount of 1.
        AppHost.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mediaNamesAndDurations() {
        assertEquals("a.flv", VideoDownloadActivity.getVideoFileName("http://h/x/a.flv?t=1"));
        assertNull(VideoDownloadActivity.getVideoFileName("http://h/CLIP.MP4"));
        assertNull(VideoDownloadActivity.getVideoFileName("http://h/"));
        assertNull(VideoDownloadActivity.getVideoFileName(null));
        assertNull(BookmarkFragment.formatDuration(null));
        // The input is an ISO 8601 duration: PT10M, ten minutes, comes out as minutes and
        // two-digit seconds, 10:00.
        assertEquals("10:00", BookmarkFragment.formatDuration("PT10M"));
    }

    @Test
    public void bookmarksAndCounters() {
        BookmarkStore store = new BookmarkStore("Key_TubeBookmark");
        assertTrue(store.getBookmarks().isEmpty());
        assertTrue(store.addBookmark("a"));
        BookmarkStore.setNewBookmarkFlag(false);
        // The flag was cleared just before this call, so its staying false shows that a duplicate
        // add does not raise it again.
        assertFalse(store.addBookmark("a"));
        assertFalse(BookmarkStore.hasNewBookmark());
        store.addBookmark("b");
        // Ids are kept as one comma-joined string with the newest first: adding a, then b, gives
        // b,a.
        assertEquals("b,a", store.getRawBookmarks());
        // Removing an id that is not stored leaves both entries in place.
        store.removeBookmark("x");
        assertEquals(2, store.getBookmarks().size());

        assertEquals(1, Stats.nextCount());
        assertEquals(2, Stats.nextCount());
        // The launch count is kept apart from nextCount: after two nextCount calls, adding 1 gives
        // 1, not 3.
        Stats.addLaunchCount(1);
        assertEquals(1, Stats.getLaunchCount());
    }

    @Test
    public void fileCacheKeepsStringsUntilExpired() throws Exception {
        FileCache cache = FileCache.getInstance();
        // The directory is set on the shared instance before anything is stored or read.
        cache.setCacheDir(new File(context.getCacheDir(), "fc"));
        // Pins the exact name that fileFor gives a key, so any change to how cache files are named
        // fails here.
        assertEquals("31053169", cache.fileFor("abcd").getName());
        assertNull(cache.getString("k"));
        cache.putString("k", "[1]");
        cache.putString("old", "x");
        // Backdates old by 3 days (259,200,000 ms), which is past the 2-day limit of 172,800,000
        // ms passed below, so only old is removed and k survives.
        cache.fileFor("old").setLastModified(System.currentTimeMillis() - 3 * 86_400_000L);
        cache.removeExpired(2 * 86_400_000L);
        assertEquals("[1]", cache.getString("k"));
        assertNull(cache.getString("old"));
    }

    @Test
    public void sizesAndTypes() throws Exception {
        // Units step at 1024 with one decimal: 1023 stays in bytes, 1024 is 1.0 KB, and 2L << 30 =
        // 2,147,483,648 bytes is 2.0 GB.
        assertEquals("1023 B", VideoGalleryFragment.formatSize(1023));
        assertEquals("1.0 KB", VideoGalleryFragment.formatSize(1024));
        assertEquals("2.0 GB", VideoGalleryFragment.formatSize(2L << 30));
        File dir = new File(context.getCacheDir(), "sizes/inner");
        dir.mkdirs();
        Files.write(new File(dir, "a").toPath(), new byte[1000]);
        Files.write(new File(dir.getParentFile(), "b").toPath(), new byte[100]);
        // Nested folders count too: 1000 bytes in inner plus 100 in its parent gives 1100.
        assertEquals(1100, VideoGalleryFragment.folderBytes(dir.getParentFile()));
        assertEquals("0", VideoGalleryFragment.folderSizeText(new File(dir, "none").getPath()));
        // The extension is matched regardless of case here, and an unknown one gives the string
        // Unknown, not null.
        assertEquals("video/mp4", FileUtils.getMimeType("/x/A.MP4"));
        assertEquals("Unknown", FileUtils.getMimeType("/x/a.zzz"));
    }

    @Test
    public void adapterEnablesRowsAndTypesByExactClass() {
        GridAdapter adapter = new GridAdapter(context);
        GridItem header = new GridItem();
        header.enabled = false;
        adapter.add(header);
        for (int i = 0; i < 4; i++)
            adapter.add(new FileCellItem());
        adapter.setViewTypes(new Object[]{GridItem.class, CellItem.class});
        // Position 0 is off through its enabled field; position 5 is past the last of five items
        // and gives false rather than throwing.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(5));
        assertEquals(0, adapter.getItemViewType(0));
        // FileCellItem is not CellItem itself, so it takes the default type.
        assertEquals(0, adapter.getItemViewType(1));
    }

    @Test
    public void cellShowsTextBadgeAndSizedImage() {
        FileCellItem item = new FileCellItem();
        item.subtitle = "4:05";
        // An empty badge hides its view, as the unset title does.
        item.badge = "";
        item.imageWidth = 200;
        item.aspectRatio = 1.5f;
        item.width = 220;
        item.minHeight = 150;
        View view = item.getView(0, null, new FrameLayout(context), android.view.LayoutInflater.from(context));
        assertEquals(View.GONE, view.findViewById(R.id.title).getVisibility());
        assertEquals("4:05", ((TextView) view.findViewById(R.id.subTitle)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.badge).getVisibility());
        ImageView image = view.findViewById(R.id.imageView);
        // The image height is imageWidth × aspectRatio: 200 × 1.5 = 300.
        assertEquals(300, image.getLayoutParams().height);
        assertEquals(220, view.getLayoutParams().width);
        assertEquals(150, view.getMinimumHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void gridColumnsFollowScreen() {
        // The null argument does not stop the column count from following the screen set by
        // @Config.
        ScreenMetrics portrait = new ScreenMetrics(null);
        assertEquals(1, portrait.getColumnCount());
        // The expected 537 px is 179 scaled by the xxhdpi density factor of 3.
        assertEquals(179 * 3, portrait.columnWidth(298, 2));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeAddsAColumn() {
        assertEquals(2, new ScreenMetrics(null).getColumnCount());
    }

    @Test
    public void folderDialogPreselectsStoredChoice() {
        FolderDialog dialog = new FolderDialog();
        assertFalse(dialog.isSystemFolderChosen());
        // This static call runs before createDialog, which is where the dialog takes up the stored
        // choice.
        FolderDialog.setPublicFolder(context, true);
        dialog.createDialog(context);
        assertTrue(dialog.isSystemFolderChosen());
        assertTrue(FolderDialog.getFolderPath(context).endsWith("Movies"));
    }
}
