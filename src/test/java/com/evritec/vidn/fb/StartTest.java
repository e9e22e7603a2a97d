/*
 * Checks how MainActivity handles what it is started with: a plain launcher start, shared text,
 * and viewed links. A link either opens in the WebView or leads to a DownloadManager download. A
 * viewed media link goes through a save dialog that needs storage access first; saveDialogFor and
 * openMediaLink differ only in granting that access. downloaded reads back the single enqueued
 * request by the id the activity saved in Prefs, so it fails when none or several were made.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.evritec.vidn.fb.activity.MainActivity;
import com.evritec.vidn.fb.grid.BookmarkStore;
import com.evritec.vidn.fb.receiver.AppState;
import com.evritec.vidn.fb.util.FolderDialog;
import com.evritec.vidn.fb.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    // The destination of the only download that the activity enqueued, by the id that it stored.
    static String downloaded(MainActivity activity) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        long id = Prefs.getPrefs().getLong("Key_DownloadID", -1);
        // The request is looked up by the id stored under Key_DownloadID, so its destination is
        // checked for the request the activity recorded.
        return shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath();
    }

    static MainActivity openMediaLink(String url) {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // idleFor runs the main-looper tasks due within the next 300 ms. Work the activity posted
        // with a delay up to that has therefore happened before the dialog or permission request
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    static MainActivity saveDialogFor(String url) {
        // Access is granted before launch, so the save dialog opens at once instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return openMediaLink(url);
    }

    @Test
    public void launcherOpensHomePageInStoredThemeWithPromotion() {
        Prefs.putInt("AppTheme", 2);
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://m.facebook.com", shadowOf(webView(activity)).getLastLoadedUrl());
        // A stored theme value of 2 gives Theme_DeviceDefault; the promotion dialog is recognised
        // by its cancel view.
        assertEquals(android.R.style.Theme_DeviceDefault, activity.getThemeResId());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel));
    }

    @Test
    public void sharedMediaLinkIsDownloadedAtOnce() {
        // The link is taken from inside the text. No access is granted here, yet the file is
        // enqueued into the private folder at once, with no dialog, and the activity finishes.
        MainActivity activity = AppHost.launch(send("look http://host/a/clip.mp4"));
        assertEquals(new File(AppState.getPrivateFolderPath(activity), "clip.mp4").getPath(), downloaded(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedTextWithoutLinkLeavesActivityOpen() {
        assertFalse(AppHost.launch(send("no link here")).isFinishing());
    }

    @Test
    public void sharedPageLinkIsOpened() {
        MainActivity activity = AppHost.launch(send("see https://host/page and more"));
        // A page link is passed to a new MainActivity while this one finishes; launching that
        // intent shows the page is loaded.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        MainActivity opened = AppHost.launch(next);
        assertEquals("https://host/page", shadowOf(webView(opened)).getLastLoadedUrl());
    }

    @Test
    public void viewedMediaLinkOffersSaveDialogWithNameSelected() {
        MainActivity activity = saveDialogFor("http://host/clip.mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        assertEquals("clip.mp4", edit.getText().toString());
        // Only the base name clip (positions 0 to 4) is selected, so typing replaces it and keeps
        // .mp4.
        assertEquals(0, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        edit.setText("holiday.mp4");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The edited name, not the one from the link, names the file in the private folder.
        assertEquals(new File(AppState.getPrivateFolderPath(activity), "holiday.mp4").getPath(), downloaded(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptiedNameInPublicFolderTakesCounterName() {
        FolderDialog.setPublicFolder(null, true);
        MainActivity activity = saveDialogFor("http://host/clip.mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // An emptied name falls back to Download- plus a counter, 1 on fresh state, with no
        // extension. The public choice puts the file in the shared Movies directory instead of the
        // private folder.
        assertEquals(new File(movies, "Download-1").getPath(), downloaded(activity));
    }

    @Test
    public void cancelFinishesWithoutDownload() {
        MainActivity activity = saveDialogFor("http://host/clip.mp4");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        // Cancelling finishes the activity with nothing enqueued.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void mediaLinkWithoutAccessRequestsItAndFollowsTheAnswer() {
        MainActivity refused = openMediaLink("http://host/clip.mp4");
        // Without access, no dialog is shown until the permission answer comes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        AppHost.answerPermission(refused, false);
        assertTrue(refused.isFinishing());

        MainActivity allowed = openMediaLink("http://host/clip.mp4");
        // Once access is granted, the same save dialog appears and the file goes to the private
        // folder, as in the granted case.
        AppHost.answerPermission(allowed, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.editText)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(new File(AppState.getPrivateFolderPath(allowed), "clip.mp4").getPath(), downloaded(allowed));
    }

    @Test
    public void viewedPageLinkOpensInsteadOfHome() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page")));
        assertEquals("https://host/page", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageMediaLinkOnGenericHostOffersSaveDialog() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page")));
        WebView view = webView(activity);
        // Returning false lets the WebView load a URL itself. The googlevideo.com .mp4 link and a
        // page link are both left alone; only the .mp4 on the generic host is taken over.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://r1.googlevideo.com/v.mp4"));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://host/other"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://host/a/clip.mp4"));
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Links met inside pages are saved to Cache/Video and the activity stays open, unlike the
        // intent-started downloads above, which finish.
        assertTrue(downloaded(activity).endsWith("/Cache/Video/clip.mp4"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void youtubeWatchPageIsBookmarked() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=abc123")));
        // Menu item 1 stores the watch URL's v parameter in the same Key_TubeBookmark store that
        // RulesTest uses.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("abc123", new BookmarkStore("Key_TubeBookmark").getRawBookmarks());
        webView(activity).loadUrl("https://m.youtube.com/feed");
        // After loading a page with no v parameter, the same item only shows a toast.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("No video on this page", ShadowToast.getTextOfLatestToast());
    }
}
