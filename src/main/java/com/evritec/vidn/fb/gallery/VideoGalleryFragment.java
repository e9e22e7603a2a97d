/*
 * Shows the videos in the app's cache video folder as a grid, newest first, with a status line
 * giving the folder's total size. onResume calls refresh when storage is available. refresh
 * reloads the adapter when it is empty or when AppState reports a change, then shows either the
 * grid or a "No Saved items" message. loadFiles turns each file into a VideoCellItem, and
 * updateLayout sizes every cell from ScreenMetrics. A tap opens the player, and a long press
 * offers to delete the file and then refreshes.
 */
package com.evritec.vidn.fb.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.activity.ActivityVideoPlayer;
import com.evritec.vidn.fb.grid.GridAdapter;
import com.evritec.vidn.fb.grid.VideoCellItem;
import com.evritec.vidn.fb.receiver.AppState;
import com.evritec.vidn.fb.util.ScreenMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class VideoGalleryFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener {
    private TextView statusText;
    private GridAdapter adapter;
    private GridView grid;

    // Builds the view: grid of saved videos plus a status line
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frvideos, null);
        // A new adapter is made each time the view is built, so the first refresh after that sees
        // zero items and loads from disk.
        adapter = new GridAdapter(getActivity());
        grid = (GridView) view.findViewById(R.id.gridView);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        statusText = (TextView) view.findViewById(R.id.textView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppState.isStorageAvailable(getActivity()))
            refresh();
    }

    /**
     * The count is taken before any reload so it can be compared afterwards. If a reload after a
     * change leaves the same number of items, the change flag stays set and the next resume
     * reloads again; for example, 5 files before and 4 after clears the flag.
     */
    private void refresh() {
        int count = adapter.getCount();
        if (count == 0) {
            loadFiles();
        }
        else if (AppState.isItemChanged()) {
            adapter.clear();
            loadFiles();
            if (count != adapter.getCount())
                AppState.setItemChanged(false);
        }
        if (adapter.getCount() == 0)  {
            grid.setVisibility(View.GONE);
            statusText.setText("\nNo Saved items.");
        }
        else {
            grid.setVisibility(View.VISIBLE);
            // The size covers every file under the video folder, subfolders included.
            statusText.setText("Video Gallery "+ folderSizeText(videoDir()) + "\nPress long to delete a video");
        }
    }

    private void loadFiles()
    {
        // Null when there is no video folder or it cannot be listed; the adapter is then left
        // empty.
        File[] files = listVideoFiles();
        if (files == null)
            return;
        // Newest first
        Arrays.sort(files, new Comparator<File>() { public int compare(File o1, File o2) { return compareFiles(o1, o2); } 
        // Nulls sort last. Otherwise file2 is compared with file1, so a later lastModified sorts
        // first: files stamped 100 and 200 compare as 200 against 100, which is positive, so the
        // 200 file comes first.
        public int compareFiles(File file1, File file2) { 
            return (file1 == null && file2 == null) ? 0 : (file2 == null) ? -1 : (file1 == null) ? 1 : Long.valueOf(file2.lastModified()).compareTo(file1.lastModified()); 
        }});

        for (File file : files) {
            VideoCellItem item = new VideoCellItem();
            // .5625 is 9/16, a 16:9 frame given as height over width.
            item.aspectRatio = .5625f;
            item.data = file;
            item.title = file.getName();
            item.titleMaxLines = 1;
            item.subtitle = formatLength(file.length());
            item.badge = formatDate(new Date(file.lastModified()));
            item.imageUrl = file.getAbsolutePath();
            adapter.add(item);
        }
        // Runs after every item is added, so the new items get the current cell sizes.
        updateLayout();
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(Date d) {
        // Gives day of month, 24-hour hour and minute, such as "07:14:05", with no month or year.
        return new SimpleDateFormat("dd:HH:mm").format(d);
    }

    public void updateLayout() {
        ScreenMetrics m = new ScreenMetrics(getActivity());
        // The gallery uses one more column than ScreenMetrics suggests; a 360 dp portrait phone
        // gets 1 + 1 = 2 columns.
        int columns = 1+m.getColumnCount();

        // One column asks for the full screen width in dp and more columns ask for 298 dp.
        // columnWidth caps either request at an equal share of the screen.
        int itemWidth = m.columnWidth((columns == 1) ? (int)m.widthDp : 298, columns);

        // The cell height is three quarters of its width, and the image is 20 px narrower than the
        // cell.
        int itemHeight = (int)(itemWidth*.75f);
        grid.setPadding(10,4,10,0);
        grid.setColumnWidth(itemWidth);
        grid.setNumColumns(columns);
        // Three columns get 8 dp between rows and other counts get 1 dp.
        grid.setVerticalSpacing(ScreenMetrics.dpToPx((columns == 3) ? 8 : 1));
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        for (int i=0; i<adapter.getCount(); i++) {
            VideoCellItem item = (VideoCellItem) adapter.getItem(i);
            item.width = itemWidth;
            item.minHeight = itemHeight;
            item.aspectRatio = .5625f;
            item.imageWidth = itemWidth-20;
        }
    }

    private String formatLength(long length)  {
        if (length < 1024) {
            return length + " B";
        }
        // exp is the whole part of log base 1024 of the length, and exp - 1 indexes "KMGTPE". For
        // 1,500,000 bytes exp is 2, giving 'M' and 1500000 / 1048576 = 1.43, shown as "1.4 MB".
        // String.format uses the default locale, so the decimal mark may be a comma.
        int exp = (int) (Math.log(length) / Math.log(1024));
        String pre = String.valueOf("KMGTPE".charAt(exp - 1));

        return String.format("%.1f %sB",length / Math.pow(1024, exp), pre);
    }

    public static String formatSize(long length)  {
        if (length < 1024)
            return length + " B";
        int exp = (int) (Math.log(length) / Math.log(1024));
        return String.format("%.1f %sB",length / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * A null path gives an empty string, and a missing folder gives "0" with no unit.
     */
    public static String folderSizeText(String path) {
        String text = "";
        if (path == null)
            return text;
        File f = new File(path);
        if (f.exists()) {
            long size = folderBytes(f);
            text = formatSize(size);
        }
        else
            text = "0";
        return text;
    }

    /**
     * Walks subfolders recursively and adds up the lengths of the plain files.
     */
    public static long folderBytes(File dir) {
        long result = 0;
        if(dir.exists())
        {
            File[] fileList = dir.listFiles();
            for(int i = 0; i < fileList.length; i++)
            {
                if(fileList[i].isDirectory())
                    result += folderBytes(fileList[i]);
                else
                    result += fileList[i].length();
            }
            return result;
        }
        return 0;
    }

    public File[] listVideoFiles() {
        String dir = videoDir();
        if (dir != null)
            return new File(dir).listFiles();
        return null;
    }

    public String videoDir() {
        File f = AppState.getCacheFile(getActivity(), "Cache/Video");
        if (f != null)
            return f.getAbsolutePath();
        return null;
    }

    /**
     * Set by a long press. The click that follows it is swallowed once and the flag is then
     * cleared.
     */
    boolean suppressClick;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (suppressClick) {
            suppressClick  = false;
            return;
        }
        File file = (File) adapter.getItem(position).data;
        Intent i = new Intent(getActivity(), ActivityVideoPlayer.class);
        i.setData(android.net.Uri.fromFile(file));
        // Coming back from the player resumes this fragment, and onResume refreshes the grid.
        startActivityForResult(i, 888);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {   
        // The long press returns false, so the item click still fires afterwards, and this flag
        // makes it a no-op.
        suppressClick = true;
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
        .setTitle("Delete confirm")
        .setMessage("Do you want to delete this video?")
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = (File) adapter.getItem(position).data;
                // The file is found by its grid position. Clearing the adapter makes refresh see
                // zero items and reload from disk.
                file.delete();
                adapter.clear();
                refresh();
            }
        }).create().show();
        return false;
    }
}
