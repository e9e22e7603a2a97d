/*
 * Also supplies the shared helpers used by the tests. reset clears app state carried over from
 * earlier tests. startServer points both network settings at a local stub. launch,
 * answerPermission, idle and idleUntil drive the activity and the main looper in a fixed order:
 * launch, then answer any permission request, then wait for results from other threads. screenText
 * and capture turn whatever is shown into text and PNG files.
 */
package com.evritec.vidn.fb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evritec.vidn.fb.activity.MainActivity;
import com.evritec.vidn.fb.util.FileCache;
import com.evritec.vidn.fb.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The app's host here, started by the README's run command: builds the launcher activity from the
 * launcher intent, or from -Daction, -Ddata and -Dtext, optionally picks the options menu items
 * -Dmenu (titles, comma-separated), runs the main looper, prints the text on the screen and the
 * destinations of the enqueued downloads, and writes PNGs of the windows under target/. -Dallow=true
 * or false answers a permission request as the user would in the system prompt. -DyoutubeUrl and
 * -DpromoUrl point the app at other servers. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    // Robolectric keeps static fields from one test to the next: the app's own are cleared first.
    public static void reset() throws Exception {
        // Reflection is needed because both fields are private statics. Once cleared, Prefs is set
        // up again on this test's application, and FileCache has no folder until MainActivity sets
        // one.
        for (Field field : new Field[]{Prefs.class.getDeclaredField("prefs"), FileCache.class.getDeclaredField("cacheDir")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Prefs.init(RuntimeEnvironment.getApplication());
    }

    // The stand-in server on a free port, with both settings pointing at it.
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back from the bound
        // address.
        HttpServer server = StubServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Prefs.putString("Key_YoutubeApiUrl", base + "/youtube/v3/videos");
        Prefs.putString("Key_PromoUrl", base + "/promov2.json");
        return server;
    }

    public static MainActivity launch(Intent intent) {
        // setup runs create, start, resume and the view steps. idle then runs the work they posted
        // to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // The user's answer in the system prompt to the activity's last permission request.
    public static void answerPermission(Activity activity, boolean allow) {
        // Requires an earlier request; with none this is null and the next lines fail. start()
        // checks for that first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow's permission state is updated first, so later checkSelfPermission calls agree
        // with the answer passed to the callback.
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Robolectric shows no system prompt, so the result callback is called here directly, with
        // every permission given the same answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper, its clock going on, until the condition holds, so that answers from
    // other threads (OkHttp, Picasso) land.
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s of both real time and looper time. If the
        // condition never holds, it returns without error and the caller's asserts decide.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // The real sleep lets network and image threads make progress. idleFor moves the
            // looper clock forward so that their posted and delayed callbacks run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static String screenText(View view) {
        // A hidden view hides its whole subtree. A TextView, which includes buttons, gives one
        // line. Any other group is walked depth first in child order, and plain views give
        // nothing.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void start() throws Exception {
        reset();
        if (System.getProperty("youtubeUrl") != null)
            Prefs.putString("Key_YoutubeApiUrl", System.getProperty("youtubeUrl"));
        if (System.getProperty("promoUrl") != null)
            Prefs.putString("Key_PromoUrl", System.getProperty("promoUrl"));
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (System.getProperty("data") != null)
            intent.setData(Uri.parse(System.getProperty("data")));
        if (System.getProperty("text") != null)
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));

        MainActivity activity = launch(intent);
        if (System.getProperty("allow") != null) {
            // Waits up to about 5 s for a request. If none comes, the -Dallow answer is skipped.
            idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
            if (shadowOf(activity).getLastRequestedPermission() != null)
                answerPermission(activity, Boolean.getBoolean("allow"));
        }
        // The RoboMenu is filled the way the activity fills its own, so that items can be found by
        // title. The default "" matches no title and clicks nothing; an unknown title is ignored.
        RoboMenu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        for (String menu : System.getProperty("menu", "").split(",")) {
            for (int i = 0; i < options.size(); i++) {
                MenuItem item = options.getItem(i);
                if (menu.contentEquals(item.getTitle()))
                    shadowOf(activity).clickMenuItem(item.getItemId());
            }
            idle();
        }
        // Never true, so this always runs the full 5 s for late answers to land.
        idleUntil(() -> false);

        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.print(screenText(activity.getWindow().getDecorView()));
        capture(activity.getWindow().getDecorView(), "target/screen.png");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Every request the shadow DownloadManager holds is listed, with its target file path.
        try (Cursor held = downloads.query(new DownloadManager.Query())) {
            while (held.moveToNext())
                System.out.println("== download to " + Uri.parse(held.getString(held.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        }
        int n = 0;
        // Dialogs that have already closed are left out. The rest are numbered from 1 in the order
        // they were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + ++n);
                System.out.print(screenText(dialog.getWindow().getDecorView()));
                capture(dialog.getWindow().getDecorView(), "target/dialog-" + n + ".png");
            }
        }
    }

    static void capture(View view, String path) throws Exception {
        // A view that was never laid out has no size and cannot back a bitmap.
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 makes no difference. The target folder
            // must already exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + path + ")");
    }
}
