/*
 * Opens MenuFragment from the launcher's options menu and clicks its list rows by position,
 * checking each row's effect. The effects checked are dialogs, started intents, a theme switch
 * that recreates the activity, a disk-usage figure, a shared image, and deleting all saved files.
 * The ActivityController is kept so that the recreated activity can be reached. Each test begins
 * with cleared Prefs, so the theme counter starts from its default.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.evritec.vidn.fb.activity.MainActivity;
import com.evritec.vidn.fb.activity.VideoActivity;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.receiver.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * List positions of the rows under test; positions 0, 5 and 9 have no test here.
     */
    static final int HOW_TO = 1, WIFI = 2, THEME = 3, DISK = 4, MORE_APPS = 6, SHARE = 7, RATE = 8, OPEN_FOLDER = 10, DELETE_ALL = 11;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Built here rather than through AppHost.launch, so that the controller is kept and
        // controller.get() can return the recreated activity.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page"))).setup();
        activity = controller.get();
        // Menu in the launcher's options menu.
        shadowOf(activity).clickMenuItem(4);
        AppHost.idle();
        list = activity.findViewById(R.id.listView);
    }

    void click(int row) {
        // Passes the row as both position and id, which is the usual case for a list adapter.
        list.performItemClick(null, row, row);
        AppHost.idle();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void howToListsTheSteps() {
        click(HOW_TO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to use app", shadowOf(dialog).getTitle());
        String[] steps = activity.getResources().getStringArray(R.array.howto);
        assertEquals(steps.length, dialog.getListView().getAdapter().getCount());
        assertEquals(steps[0], dialog.getListView().getAdapter().getItem(0));
    }

    @Test
    public void wifiOpensSettings() {
        click(WIFI);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    }

    @Test
    public void changeThemeRecreatesInTheOtherTheme() {
        // After reset the counter has its default of 1, which is odd, so the light theme is used.
        // The click makes it even, and the new instance uses DeviceDefault.
        assertEquals(android.R.style.Theme_DeviceDefault_Light_DarkActionBar, activity.getThemeResId());
        click(THEME);
        assertNotSame(activity, controller.get());
        assertEquals(android.R.style.Theme_DeviceDefault, controller.get().getThemeResId());
    }

    @Test
    public void diskSpaceShowsFolderSizeAndUsedShare() throws Exception {
        // A 10-byte file makes the folder size read "10 B" at the start of the message.
        Files.write(new File(AppState.getFolder(activity, "Cache/Video"), "a.mp4").toPath(), new byte[10]);
        click(DISK);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        File folder = AppState.getFolder(activity, "Cache/Video");
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("10 B / Free: "));
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" / Total: "));
        long total = folder.getTotalSpace();
        // Progress is the used share in whole percent, with a tolerance of 1 for changes in free
        // space between reads. For example, 100 GB total with 40 GB free gives 60.
        assertEquals((int) (100.0F * (total - folder.getFreeSpace()) / total), dialog.getProgress(), 1);
    }

    @Test
    public void storeLinksOpenTheStore() {
        click(MORE_APPS);
        assertEquals("market://search?q=pub:Sample Studio", started().getDataString());
        click(RATE);
        assertEquals("market://details?id=com.evritec.vidn.fb", started().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsIconCentredOnWhiteWithStoreLink() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // Registers the app's icon with the shadow package manager, so that the share code can
        // load it.
        shadowOf(pm).setApplicationIcon(activity.getPackageName(), activity.getApplicationInfo().loadIcon(pm));
        click(SHARE);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.evritec.vidn.fb", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(".jpg"));
        Bitmap image = BitmapFactory.decodeFile(stream.getPath());
        assertEquals(500, image.getWidth());
        assertEquals(500, image.getHeight());
        // The corner pixel is the white background, and the centre pixel shows that the icon was
        // drawn in the middle.
        assertTrue(Color.red(image.getPixel(5, 5)) > 240);
        assertTrue(Color.blue(image.getPixel(250, 250)) > 200 && Color.red(image.getPixel(250, 250)) < 60);
    }

    @Test
    public void openFolderShowsFolderAndOpensVideos() {
        GridItem row = (GridItem) list.getAdapter().getItem(OPEN_FOLDER);
        // The row's subtitle is the private download folder with a "Folder=" prefix.
        assertEquals("Folder=" + AppState.getPrivateFolderPath(activity), row.subtitle);
        click(OPEN_FOLDER);
        assertEquals(VideoActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void deleteAllEmptiesBothFoldersAndFinishes() throws Exception {
        File video = new File(AppState.getFolder(activity, "Cache/Video"), "a.mp4");
        // A video and its thumbnail, in the two folders that Delete All must empty.
        File image = new File(AppState.getFolder(activity, "Cache/Image"), "a.mp4.jpg");
        Files.write(video.toPath(), new byte[1]);
        Files.write(image.toPath(), new byte[1]);
        click(DELETE_ALL);
        // The confirmation dialog's positive button carries out the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(video.exists() || image.exists());
        assertEquals("Video Clean Done!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
