/*
 * Drives the saved-video gallery end to end under Robolectric. Tests write files into the app's
 * Cache/Video folder, open the gallery from the launcher's menu, and check what the grid and its
 * header show. They also check what taps, long presses and download broadcasts do. Videos must
 * exist before openGallery, since the grid is filled when the gallery starts; files added later
 * appear only after a reload.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evritec.vidn.fb.activity.ActivityVideoPlayer;
import com.evritec.vidn.fb.activity.MainActivity;
import com.evritec.vidn.fb.activity.VideoActivity;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.receiver.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SavedVideosTest {
    File videos;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        videos = AppState.getFolder(RuntimeEnvironment.getApplication(), "Cache/Video");
    }

    File video(String name, int bytes, long modified) throws Exception {
        File file = new File(videos, name);
        Files.write(file.toPath(), new byte[bytes]);
        // The time is set after writing, since writing the bytes would leave the current time as
        // the modification time, and the gallery sorts and dates by that time.
        file.setLastModified(modified);
        return file;
    }

    // Opens the gallery the way the app does: Videos in the launcher's options menu.
    ActivityController<VideoActivity> openGallery() {
        MainActivity main = AppHost.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://host/page")));
        shadowOf(main).clickMenuItem(2);
        // Robolectric does not start the next activity itself, so the intent is taken and replayed
        // into a new VideoActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume; idle then runs what was
        // posted meanwhile, so the grid is filled before it is read.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        AppHost.idle();
        return controller;
    }

    static GridView grid(ActivityController<VideoActivity> gallery) {
        return gallery.get().findViewById(R.id.gridView);
    }

    static String header(ActivityController<VideoActivity> gallery) {
        return ((TextView) gallery.get().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void galleryListsSavedVideosNewestFirst() throws Exception {
        video("old.mp4", 2048, 1_000_000_000_000L);
        // new.mp4 has the later time (1.6e12 ms against 1.0e12 ms) and so comes first. 1,500,000 /
        // 1,048,576 ≈ 1.43 gives its 1.4 MB.
        video("new.mp4", 1_500_000, 1_600_000_000_000L);
        // A cached thumbnail is shown as it is.
        File thumbnail = AppState.getFolder(RuntimeEnvironment.getApplication(), "Cache/Image");
        // The thumbnail is looked up in Cache/Image under the video's file name plus .jpg.
        try (FileOutputStream out = new FileOutputStream(new File(thumbnail, "new.mp4.jpg"))) {
            Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<VideoActivity> gallery = openGallery();
        GridView grid = grid(gallery);
        assertEquals(2, grid.getAdapter().getCount());
        GridItem first = (GridItem) grid.getAdapter().getItem(0);
        assertEquals("new.mp4", first.title);
        assertEquals("1.4 MB", first.subtitle);
        // The badge is the modification time as day:hour:minute in the default time zone, so the
        // expected text is built the same way rather than fixed.
        assertEquals(new java.text.SimpleDateFormat("dd:HH:mm").format(new java.util.Date(1_600_000_000_000L)), first.badge);
        // The header total is both files, 1,502,048 bytes, which still rounds to 1.4 MB.
        assertEquals("Video Gallery 1.4 MB\nPress long to delete a video", header(gallery));

        ImageView image = grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView);
        Supplier<Bitmap> shown = () -> ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap arrives after getView returns, so queued work runs until it appears. A width
        // of 24 shows the 24 × 16 cached file was used.
        AppHost.idleUntil(() -> shown.get() != null);
        assertEquals(24, shown.get().getWidth());
    }

    @Test
    public void emptyFolderSaysNoSavedItems() {
        // With no files, the header's first line is empty.
        assertEquals("\nNo Saved items.", header(openGallery()));
    }

    @Test
    public void tapPlaysTheVideo() throws Exception {
        File file = video("clip.mp4", 10, 1_000_000_000_000L);
        ActivityController<VideoActivity> gallery = openGallery();
        grid(gallery).performItemClick(null, 0, 0);
        // The player is started for a result. Its intent drives a new ActivityVideoPlayer whose
        // first content child must be a VideoView holding the file's file: Uri.
        Intent play = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        ViewGroup content = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup().get().findViewById(android.R.id.content);
        assertEquals(android.net.Uri.fromFile(file).toString(), shadowOf((VideoView) content.getChildAt(0)).getVideoURIString());
    }

    @Test
    public void longPressDeletesAfterConfirm() throws Exception {
        File file = video("clip.mp4", 10, 1_000_000_000_000L);
        ActivityController<VideoActivity> gallery = openGallery();
        GridView grid = grid(gallery);
        // The listener is called directly, standing in for a long press on the first item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Confirming deletes the file; after idle the header falls back to the empty text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(file.exists());
        assertEquals("\nNo Saved items.", header(gallery));
    }

    @Test
    public void finishedDownloadReloadsGalleryOnResume() throws Exception {
        video("one.mp4", 10, 1_000_000_000_000L);
        ActivityController<VideoActivity> gallery = openGallery();
        // two.mp4 is written after the grid was filled, so a count of 2 proves a reload.
        video("two.mp4", 10, 1_100_000_000_000L);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.idle();
        assertTrue(AppState.isItemChanged());
        // The broadcast only marks items as changed; the reload waits for the next resume, which
        // also clears the mark.
        gallery.pause().resume();
        assertEquals(2, grid(gallery).getAdapter().getCount());
        assertFalse(AppState.isItemChanged());
    }
}
