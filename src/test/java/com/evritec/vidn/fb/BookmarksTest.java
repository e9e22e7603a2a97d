/*
 * Drives the Bookmarks fragment through the launcher's options menu against the stub server. Ids
 * are stored beforehand with BookmarkStore, the screen is opened, and the test waits for the grid
 * to reach the expected size before checking titles, durations, taps and long-press deletion. Each
 * test starts with cleared Prefs and a new server, and stops that server at the end. The last test
 * holds the API answer until the fragment has gone, then checks that its late arrival throws on no
 * thread.
 */
package com.evritec.vidn.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evritec.vidn.fb.activity.MainActivity;
import com.evritec.vidn.fb.grid.BookmarkStore;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    HttpServer server;
    MainActivity activity;
    GridView grid;

    @Before
    public void setUp() throws Exception {
        // Clears the saved bookmarks and settings from earlier tests before the server URLs are
        // written into Prefs.
        AppHost.reset();
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Bookmarks in the launcher's options menu, once the videos' details have arrived.
    void openBookmarks(int expected) throws Exception {
        activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/page")));
        // 3 is the Bookmarks item in MainActivity's options menu.
        shadowOf(activity).clickMenuItem(3);
        AppHost.idle();
        grid = activity.findViewById(R.id.gridView);
        // Returns as soon as the count matches, or after about 5 s. A count of 0 usually holds at
        // once.
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == expected);
    }

    static void bookmark(String... ids) {
        // Uses the same key that MainActivity's Bookmark item writes to.
        for (String id : ids)
            new BookmarkStore("Key_TubeBookmark").addBookmark(id);
    }

    @Test
    public void bookmarksListTitlesAndDurationsFromTheApi() throws Exception {
        bookmark("Waves000003", "unknown0000", "Bike0000001");
        // Three ids are stored, but only two cells are expected: the unknown id shows no cell.
        openBookmarks(2);
        GridItem first = (GridItem) grid.getAdapter().getItem(0);
        assertEquals("Mountain bike trail", first.title);
        assertEquals("4:05", first.subtitle);
        assertEquals("0:45", ((GridItem) grid.getAdapter().getItem(1)).subtitle);
        assertEquals("Press long to delete a bookmark", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void noBookmarksSaysNoSavedItems() throws Exception {
        openBookmarks(0);
        // The text begins with a line break, and the test pins that exactly.
        assertEquals("\nNo Saved items.", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // What Back does in Activity.onBackPressed, which Robolectric's shadow replaces.
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void tapOpensTheWatchPage() throws Exception {
        bookmark("Pasta000002");
        openBookmarks(1);
        // Lengths of an hour or more show hours, as h:mm:ss; shorter ones show m:ss, as with
        // "4:05".
        assertEquals("1:02:03", ((GridItem) grid.getAdapter().getItem(0)).subtitle);
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A tap opens a plain VIEW intent for the mobile watch page of that id.
        assertEquals("http://m.youtube.com/watch?v=Pasta000002", intent.getDataString());
    }

    // A long press held on the first cell, as the touch screen delivers it.
    void pressLong() {
        View cell = grid.getChildAt(0);
        // Touches the centre of the cell, so that the grid hit-tests it as position 0.
        float x = (cell.getLeft() + cell.getRight()) / 2f, y = (cell.getTop() + cell.getBottom()) / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for 1 s of looper time lets the long-press timer fire before the
        // finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    @Test
    public void tapAfterCancelledLongPressOpensTheWatchPage() throws Exception {
        bookmark("Bike0000001");
        openBookmarks(1);
        pressLong();
        // The negative button cancels the deletion. The next lines check that the cancelled press
        // started nothing and does not block a later tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        assertEquals("http://m.youtube.com/watch?v=Bike0000001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressRemovesTheBookmark() throws Exception {
        bookmark("Bike0000001", "Pasta000002");
        openBookmarks(2);
        pressLong();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The stored raw value keeps only the id that was not in the first cell.
        assertEquals("Bike0000001", new BookmarkStore("Key_TubeBookmark").getRawBookmarks());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void answerArrivingAfterBackIsDropped() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        CompletableFuture<Throwable> crash = new CompletableFuture<>();
        // Any uncaught exception on any thread, including network callbacks, is recorded here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.complete(e));
        server.createContext("/late", exchange -> {
            try {
                // The stub answers only after the latch opens, so the request is still pending
                // when the fragment is removed.
                left.await();
            } catch (InterruptedException e) {
            }
            StubServer.send(exchange, "application/json", "{\"items\":[]}".getBytes());
        });
        Prefs.putString("Key_YoutubeApiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/late");
        bookmark("Bike0000001");
        // Expecting 0 holds at once, so this returns while the held request has not yet been
        // answered.
        openBookmarks(0);
        activity.getFragmentManager().popBackStackImmediate();
        left.countDown();
        try {
            // The test passes only if 1 s goes by with no crash; get throws TimeoutException in
            // that case.
            fail("crashed: " + crash.get(1, TimeUnit.SECONDS));
        } catch (TimeoutException expected) {
        } finally {
            // Restores the default handler so that the recording does not leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
