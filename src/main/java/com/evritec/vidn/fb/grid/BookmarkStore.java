/*
 * Keeps an ordered list of bookmark links as one comma-joined preference string under the key
 * given at construction. Reads split that string into a list, while add and remove each reload the
 * whole list, change it and write it all back. A separate shared boolean preference, the same for
 * every key, marks that a bookmark was added.
 */
package com.evritec.vidn.fb.grid;

import android.text.TextUtils;

import com.evritec.vidn.fb.util.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

public class BookmarkStore {
    private String key = null;

    public BookmarkStore(String key) {
        this.key = key;

    }

    public String getRawBookmarks() {
        return Prefs.getString(this.key, null);
    }

    public ArrayList<String> getBookmarks() {
        ArrayList<String> bookmarks = new ArrayList<>();
        String raw = this.getRawBookmarks();
        // A missing or empty stored string gives an empty list rather than a list with one empty
        // entry.
        if (raw != null && raw.length() > 0) {
            String[] parts = raw.split(",");
            bookmarks.addAll(Arrays.asList(parts));
        }
        return bookmarks;
    }

    public void saveBookmarks(ArrayList<String> bookmarks) {
        String raw = TextUtils.join(",", bookmarks);
        Prefs.putString(this.key, raw);
    }

    public boolean addBookmark(String link) {
        ArrayList<String> bookmarks = this.getBookmarks();
        if (!bookmarks.contains(link)) {
            // New links go to the front, so the list stays newest first; a duplicate returns false
            // and leaves the flag untouched.
            bookmarks.add(0, link);
            saveBookmarks(bookmarks);
            setNewBookmarkFlag(true);
            return true;
        }
        return false;
    }

    public void removeBookmark(String link) {
        ArrayList<String> bookmarks = this.getBookmarks();
        if (bookmarks.contains(link)) {
            int index = bookmarks.indexOf(link);
            bookmarks.remove(index);
            saveBookmarks(bookmarks);
        }
    }

    public static void setNewBookmarkFlag(boolean state) {
        Prefs.putBoolean("newBookMark", state);
    }

    public static boolean hasNewBookmark() {
        return Prefs.getBoolean("newBookMark", false);
    }
}
