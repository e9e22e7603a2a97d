/*
 * Checks the promotion popup that a main launch of MainActivity shows. It is filled from the stub
 * server's promotion list and skips apps that count as installed. Installation is faked with
 * install, which registers a launcher activity for a package in the shadow package manager. The
 * tests cover the filled popup and its store link, Cancel, a list where every app is installed
 * (including the cached list on the next start) and a failed fetch.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evritec.vidn.fb.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // An app with a launcher activity counts as installed.
    static void install(String packageName) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // A bare activity is not enough. The launcher filter below is what makes a launch query
        // find the package.
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void popupShowsFirstAppNotInstalledAndDownloadOpensItsStorePage() throws Exception {
        // The photo editor is marked installed, so the popup is expected to show the music player.
        install("com.example.photoeditor");
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is shown at once and filled when the fetch answers, so the test waits for the
        // title text.
        AppHost.idleUntil(() -> text(dialog, R.id.textTitle).length() > 0);
        assertEquals("Music Player", text(dialog, R.id.textTitle));
        assertEquals("Play your music offline", text(dialog, R.id.textDetail));
        // The spaces around FREE are part of the expected text.
        assertEquals("  FREE  ", text(dialog, R.id.textFree));
        assertEquals(3, ((ViewGroup) dialog.findViewById(R.id.recycler_view)).getChildCount());
        // Download opens the store page for that package and closes the popup.
        dialog.findViewById(R.id.dialog_download).performClick();
        assertEquals("market://details?id=com.example.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelClosesThePopup() {
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel works even before the fetch answers.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void everyListedAppInstalledShowsNothing() throws Exception {
        install("com.example.photoeditor");
        install("com.example.musicplayer");
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Dialog fetching = ShadowDialog.getLatestDialog();
        // With every listed app installed, the dialog that was shown while fetching closes itself.
        AppHost.idleUntil(() -> !fetching.isShowing());
        assertFalse(fetching.isShowing());
        // The list is cached now, so the next start shows no popup at all.
        ShadowDialog.reset();
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedFetchClosesThePopup() throws Exception {
        // Stopping the server before the launch makes the fetch fail.
        server.stop(0);
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }
}
