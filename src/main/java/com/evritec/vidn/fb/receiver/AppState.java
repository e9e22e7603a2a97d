/*
 * Runs before any activity, so that the static helpers and Prefs are ready for every screen. From
 * then on a receiver sets a stored "item changed" flag each time the system reports a finished
 * download. The static methods share one storage layout: cache subfolders made on demand, with
 * "Cache/Video" as the private download folder. Downloads go through the system DownloadManager,
 * and the write-storage permission check goes through the saved instance.
 */
package com.evritec.vidn.fb.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.evritec.vidn.fb.util.Constants;
import com.evritec.vidn.fb.util.FileUtils;
import com.evritec.vidn.fb.util.FolderDialog;
import com.evritec.vidn.fb.util.Prefs;

import java.io.File;

/**
 * The app's Application: created before any activity, it sets up Prefs, keeps the download
 * folders and marks the saved items changed whenever a download completes.
 */
public class AppState extends Application {
    /**
     * Set in onCreate. isDownloadAllowed and canOpenFolder depend on it, and they work because the
     * Application is created before any activity calls them.
     */
    private static AppState instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Prefs must be ready before the receiver or any activity reads or writes through it.
        Prefs.init(this);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires for every completed download the system reports, not only this app's. The
                // flag is kept in Prefs, so it survives a restart and stays true until
                // setItemChanged(false).
                setItemChanged(true);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static File getCacheFile(Context c, String name) {
        return FileUtils.getCacheFile(c, name);
    }

    // The cache folder of that name, created if missing.
    public static File getFolder(Context c, String name) {
        File folder = getCacheFile(c, name);
        // The result of mkdirs is ignored. If creation fails, the File is still returned, and
        // isStorageAvailable reports the problem through canWrite.
        folder.mkdirs();
        return folder;
    }

    public static String getPrivateFolderPath(Context c) {
        return getFolder(c, "Cache/Video").getAbsolutePath();
    }

    public static boolean isStorageAvailable(Context c) {
        // Creates the folder as a side effect of the check.
        return getFolder(c, "Cache/Video").canWrite();
    }

    // Saves url as filename in the public Movies folder or in the private video folder.
    public static long enqueueDownload(Context c, String url, String filename, boolean publicFolder) {
        // For example, filename "a.mp4" with publicFolder false goes to <cache>/Cache/Video/a.mp4,
        // the path that getPrivateFolderPath reports. The id returned is the DownloadManager's id
        // for this request.
        File folder = publicFolder ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                : getFolder(c, "Cache/Video");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(filename);
        // The notification stays visible while the file loads and after it finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(folder, filename)));
        return ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public static boolean isItemChanged() {
        return Prefs.getBoolean(Constants.itemChangedEvent, false);
    }

    public static void setItemChanged(boolean changed) {
        Prefs.putBoolean(Constants.itemChangedEvent, changed);
    }

    public static boolean isDownloadAllowed() {
        // Checked through the Application, so no activity is needed to ask.
        return instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestDownloadAccess(Activity activity) {
        // Uses request code 1. The answer arrives in that activity's onRequestPermissionsResult;
        // MainActivity's version does not look at the code.
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    // The Open Folder row shows the app's own folder, so it applies while downloads go there.
    public static boolean canOpenFolder() {
        return !FolderDialog.isPublicFolder(instance);
    }
}
