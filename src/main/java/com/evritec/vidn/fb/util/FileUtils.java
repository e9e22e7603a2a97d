/*
 * Static helpers for choosing a cache directory and for sharing a file with other apps.
 * getCacheFile picks the external cache when external storage is mounted or is not removable, and
 * the internal cache otherwise. The API level checks guard calls that older platforms lack. Both
 * share methods build an ACTION_SEND intent with the file as its stream, then either show a
 * chooser or send the intent straight away through a PendingIntent.
 */
package com.evritec.vidn.fb.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
    public static boolean isApi8OrNewer() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    public static boolean isApi9OrNewer() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    }

    public static File getCacheFile(Context context, String uniqueName) {
        // A mounted card, or built-in storage that cannot be removed, uses the external cache. A
        // removable card that is not mounted falls back to the internal cache.
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isStorageRemovable() ? getExternalCacheRoot(context).getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public static File getExternalCacheRoot(Context context) {
        // getExternalCacheDir exists from API 8. Below that, the same Android/data/<package>/cache
        // path is built by hand under the storage root.
        if (isApi8OrNewer())
            return context.getExternalCacheDir();

        final String cacheRoot = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheRoot);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isStorageRemovable() {
        if(isApi9OrNewer()) {
            return Environment.isExternalStorageRemovable();
        }
        // Below API 9 the storage is treated as removable.
        return true;
    }

    public static void shareFile(boolean dialog, Context context, String type, String path) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // NO_HISTORY keeps the receiving activity out of the back stack once the user leaves it.
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (dialog) {
            // NEW_TASK lets the chooser start from a context that is not an Activity.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(share, "Share to"));
        } else {
            try {
                PendingIntent.getActivity(context, 0, share, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public static void shareFileWithText(boolean dialog, Context context, String text, String path) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(path));
        String type = getMimeType(path);
        // Falls back to image/jpg when the extension has no known MIME type.
        share.setType(type == "Unknown" ? "image/jpg" : type);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (dialog) {
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(share, "Share to"));
        } else {
            try {
                PendingIntent.getActivity(context, 0, share, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getMimeType(String filePath) {
        // The path is lowercased so that an upper-case extension still finds its MIME type.
        String url = filePath.toLowerCase();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return ((type == null) ? "Unknown" : type);
    }

}
