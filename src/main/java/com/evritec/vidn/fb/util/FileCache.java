/*
 * Process-wide singleton that stores bitmaps and strings as files in one cache directory, each
 * file named by a hash of its key. setCacheDir must be called before any other method, because
 * cacheDir starts null and only the first call sets it. The read, write and expiry methods are
 * synchronized on the one instance, so they never run at the same time. removeExpired deletes
 * files older than a given age.
 */
package com.evritec.vidn.fb.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

    private static FileCache instance = new FileCache();
    /**
     * Static, so the first directory given stays in use for the life of the process.
     */
    private static File cacheDir;

    public static FileCache getInstance()
    {
        return instance;
    }

    private FileCache()
    {
    }

    public void setCacheDir(File cache) {
        if (cacheDir == null) {
            cacheDir = cache;

            // Failing to create the folder is only logged, and later writes into it fail and are
            // caught.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.e("FileCache", "Unable to create " + cacheDir.getAbsolutePath());
            }
        }
    }

    public synchronized void removeExpired(long max) {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // max is in milliseconds. With max 86,400,000, files last changed more than a day
                // ago are deleted.
                if (file.lastModified() + max < System.currentTimeMillis()) {
                    file.delete();
                    Log.e("FileCache", "expired "+file.toString());
                }
            }
        }
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        File file = fileFor(key);
        Log.d("FileCache", "putBitmap: ");
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            // Stored as JPEG at quality 80, so a bitmap read back from this file is lossy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    public synchronized String getString(String key) {
        File file = fileFor(key);
        if (file.exists()) {
            Log.d("FileCache", "getString: ");
            // The buffer is sized to the whole file, and the bytes are decoded with the platform's
            // default charset, the same one putString encodes with.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                FileInputStream stream = new FileInputStream(file);
                try {
                    stream.read(bytes);
                } finally {
                    stream.close();
                }
                return new String(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public synchronized void putString(String key, String s) {
        File file = fileFor(key);
        Log.d("FileCache", "putString: ");
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            outStream.write(s.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file would later be read as the whole string.
            file.delete();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Splits the key at its middle and joins the two halves' hashCode values as decimal text.
     * "abcd" gives "ab" → 3105 and "cd" → 3169, so the file name is "31053169"; a negative hash
     * adds a minus sign.
     */
    String hashKey(String key) {
        int  mid = key.length()/2;
        return String.valueOf(key.substring(0, mid).hashCode())+
                key.substring(mid).hashCode();
    }

    public File fileFor(String key) {
        return new File(cacheDir, hashKey(key));
    }

}
