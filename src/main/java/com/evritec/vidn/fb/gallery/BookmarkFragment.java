/*
 * Shows bookmarked videos in a grid. Video ids saved under one bookmark key are sent in batches to
 * a videos endpoint, and each JSON reply becomes grid cells with a title, a formatted duration and
 * a thumbnail. onResume runs refreshView, which loads only when the grid is empty or the store
 * flags a new bookmark, so returning to the screen does not refetch an unchanged list. Replies
 * arrive on OkHttp's worker thread and are handed to the UI thread before addVideos touches the
 * adapter, the empty-text label and the column layout. A long press deletes a bookmark from both
 * the store and the grid after confirmation, and a tap opens the video's watch page.
 */
package com.evritec.vidn.fb.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.grid.BookmarkStore;
import com.evritec.vidn.fb.grid.CellItem;
import com.evritec.vidn.fb.grid.FileCellItem;
import com.evritec.vidn.fb.grid.GridAdapter;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.util.Prefs;
import com.evritec.vidn.fb.util.ScreenMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private GridView gridView;
    private GridAdapter adapter;
    private TextView emptyText;
    /**
     * Set by a long press so that the item click which follows it is ignored once, then cleared
     * again.
     */
    private boolean suppressClick;

    /**
     * One client is shared by every batch request this fragment sends.
     */
    OkHttpClient httpClient = new OkHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frvideos, null);
        adapter = new GridAdapter(getActivity());
        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        emptyText = (TextView) view.findViewById(R.id.textView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Reloading after a new bookmark clears the adapter first, so cells already shown are not
     * added twice. The flag is cleared only when the count right after loading differs from the
     * count taken before clearing.
     */
    private void refreshView() {
        int count = adapter.getCount();
        if (count == 0)
            loadBookmarks();
        else if (BookmarkStore.hasNewBookmark()) {
            adapter.clear();
            loadBookmarks();

            if (count != adapter.getCount())
                BookmarkStore.setNewBookmarkFlag(false);
        }
        // This label reflects the adapter at this moment; addVideos sets it again when each reply
        // lands.
        if (adapter.getCount() == 0) {
            gridView.setVisibility(View.GONE);
            emptyText.setText("\nNo Saved items.");
        } else {
            gridView.setVisibility(View.VISIBLE);
            emptyText.setText("Press long to delete a bookmark");
        }
    }

    private void loadBookmarks() {
        BookmarkStore bookmark = new BookmarkStore("Key_TubeBookmark");
        ArrayList<String> list = bookmark.getBookmarks();
        // request the video details in batches of 30 ids
        for (int a = 0; a < list.size(); a += 30) {
            // For 65 ids the sublists are 0–30, 30–60 and 60–65, giving three requests of 30, 30
            // and 5 comma-joined ids.
            String ids = TextUtils.join(",", list.subList(a, Math.min(list.size(), a + 30)));
            fetchVideoDetails(ids);
        }
    }

    /**
     * A null or empty id string sends no request.
     */
    private void fetchVideoDetails(String vid) {
        if (vid != null && vid.length() > 0) {
            String id = "&id=" + vid;
            // The base URL can be replaced through the Key_YoutubeApiUrl preference;
            // part=snippet,contentDetails requests the title, thumbnails and duration that
            // addVideos reads.
            String api = Prefs.getString("Key_YoutubeApiUrl", "https://www.googleapis.com/youtube/v3/videos") + "?part=snippet,contentDetails" + id + "&key=YOUR_YOUTUBE_API_KEY";

            Request request = new Request.Builder().url(api).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Network failures are only logged, and the grid keeps whatever it already
                    // shows.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String string = response.body().string();

                    try {
                        JSONObject obj = new JSONObject(string);
                        JSONArray items = obj.optJSONArray("items");
                        final Activity activity = getActivity();
                        if (items != null && activity != null) {
                            // Adapter and view changes are posted to the UI thread. A response
                            // without "items", or one that arrives after the screen was left,
                            // adds nothing.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    addVideos(items);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread and appends one cell per entry of items, in reply order, after the
     * cells added by earlier batches.
     */
    private void addVideos(JSONArray array) {
        for (int a = 0; a < array.length(); a++) {
            JSONObject obj = array.optJSONObject(a);

            JSONObject snippet = obj.optJSONObject("snippet");
            JSONObject content = obj.optJSONObject("contentDetails");
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");

            JSONObject mediumT = thumbnails.optJSONObject("medium");

            FileCellItem item = new FileCellItem();
            item.aspectRatio = 9f / 16;
            // The cell's data holds the video id, which onItemClick and the delete dialog read
            // back.
            item.data = obj.optString("id");
            item.title = snippet.optString("title");

            item.titleMaxLines = 1;
            item.badge = "YOUTUBE";
            // The duration is an ISO 8601 time such as PT1H2M3S, which formatDuration turns into
            // 1:02:03.
            item.subtitle = formatDuration(content.optString("duration"));
            item.imageUrl = mediumT.optString("url");

            adapter.add(item);
        }

        if (adapter.getCount() == 0) {
            gridView.setVisibility(View.GONE);
            emptyText.setText("\nNo Saved items.");
        } else {
            gridView.setVisibility(View.VISIBLE);
            emptyText.setText("Press long to delete a bookmark");
        }

        // Sizes are reapplied to every cell in the adapter, not only the new ones.
        updateGridLayout();
    }

    /**
     * Hours are shown only when nonzero, so PT4M5S gives 4:05 and PT1H2M3S gives 1:02:03. A part
     * missing from the map counts as zero, so PT30S gives 0:30, and a null duration returns null.
     */
    public static String formatDuration(String duration) {
        String text = null;
        if (duration != null) {
            Map<String, Integer> map = parseDurationParts(duration);

            int hours = map.containsKey("H") ? map.get("H") : 0;
            int minutes = map.containsKey("M") ? map.get("M") : 0;
            int seconds = map.containsKey("S") ? map.get("S") : 0;

            text = hours != 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
        }
        return text;
    }

    /**
     * Each marker match stores the digits between the previous marker's end and this marker's
     * start under this marker's letter. For PT1H2M3S, PT ends at 2 and stores nothing; then "1"
     * goes under H, "2" under M and "3" under S.
     */
    public static Map<String, Integer> parseDurationParts(String duration) {
        Matcher m = Pattern.compile("PT|H|M|S").matcher(duration);
        Map<String, Integer> map = new HashMap<>();
        int lastEnd = 0;

        while (m.find()) {
            int start = m.start();
            int end = m.end();
            CharSequence type = duration.subSequence(start, end);
            // lastEnd is 0 only before the first marker, so text ahead of it is skipped.
            if (lastEnd != 0) {
                String part = duration.substring(lastEnd, start);
                map.put(type.toString(), Integer.valueOf(part));
            }
            lastEnd = end;
        }
        return map;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        GridItem item = adapter.getItem(position);
        // item.data is the video id that addVideos stored.
        String url = "http://m.youtube.com/watch?v=" + item.data;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Returning false lets the click that follows fire too, and suppressClick absorbs it.
        suppressClick = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder.setTitle("Delete confirm")
                .setMessage("Do you want to delete this bookmark?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when OK is pressed, so the item removed is the one
                        // at that position at that moment.
                        GridItem item = adapter.getItem(position);
                        String vid = (String) item.data;
                        // Removing from the store as well as the adapter keeps a later reload from
                        // showing the video again.
                        new BookmarkStore("Key_TubeBookmark").removeBookmark(vid);
                        adapter.remove(item);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        return false;
    }

    /**
     * Uses one column more than ScreenMetrics suggests. With one column the cell width is the
     * screen width in dp, otherwise 298 dp, and columnWidth turns it into pixels. Image height is
     * three quarters of the width, so 400 px wide gives 300 px high.
     */
    public void updateGridLayout() {
        ScreenMetrics metrics = new ScreenMetrics(getActivity());

        int columnCount = metrics.getColumnCount() + 1;
        float cellWidth = columnCount == 1 ? metrics.widthDp : 298;
        int imageWidth = metrics.columnWidth((int) cellWidth, columnCount);

        float cellHeight = 0.75f;

        int imageHeight = (int) (cellHeight * imageWidth);

        gridView.setPadding(10, 4, 10, 0);

        gridView.setColumnWidth(imageWidth);
        gridView.setNumColumns(columnCount);
        // Three columns get 8 dp of vertical spacing, and any other count gets 1 dp.
        gridView.setVerticalSpacing(ScreenMetrics.dpToPx(columnCount == 3 ? 8 : 1));
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

        for (int i = 0; i < adapter.getCount(); i++) {
            CellItem item = (CellItem) adapter.getItem(i);
            item.width = imageWidth;
            item.minHeight = imageHeight;
            item.aspectRatio = 9f / 16;
            // The image width is kept 20 px below the cell width.
            item.imageWidth = imageWidth - 20;
        }
    }
}
