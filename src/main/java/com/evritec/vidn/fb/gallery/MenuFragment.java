/*
 * Builds the app's menu as a list of section headers and tappable rows, and runs the action a row
 * stands for. loadItems fills a GridAdapter with header and subtitle items, and each row keeps its
 * action code in marginStart, which onItemClick compares with fixed numbers to pick a handler.
 * Handlers open system screens or store pages through intents. Others show dialogs for disk usage,
 * deleting cached files, picking a download folder or a default video player, or build an icon
 * image to share with the store link. Picking a folder clears the adapter and runs loadItems again
 * so the Open Folder row shows the new path.
 */
package com.evritec.vidn.fb.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.activity.VideoActivity;
import com.evritec.vidn.fb.grid.GridAdapter;
import com.evritec.vidn.fb.grid.GridItem;
import com.evritec.vidn.fb.receiver.AppState;
import com.evritec.vidn.fb.util.FileCache;
import com.evritec.vidn.fb.util.FileUtils;
import com.evritec.vidn.fb.util.FolderDialog;
import com.evritec.vidn.fb.util.Prefs;

import java.io.File;
import java.util.List;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridAdapter adapter;
    private ListView listView;
    /**
     * Kept in a field so the onShow listener in showDiskUsage can update the dialog it belongs to.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frmenus, null);
        adapter = new GridAdapter(getActivity());

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadItems();
        return view;
    }

    private void loadItems() {
        // The header and subtitle classes are registered as the adapter's view types before any
        // rows are added.
        Object[] types = {HeaderItem.class, SubtitleItem.class,};

        adapter.setViewTypes(types);
        adapter.add(new HeaderItem("TOOLS"));
        // The first argument is the action code that onItemClick matches, and it is stored in
        // marginStart.
        adapter.add(new SubtitleItem(910, "How to use", null));
        adapter.add(new SubtitleItem(911, "Select WiFi", null));
        adapter.add(new SubtitleItem(912, "Change Theme", null));
        adapter.add(new SubtitleItem(913, "Disk space", null));

        adapter.add(new HeaderItem("About"));
        adapter.add(new SubtitleItem(2, "More Android Apps", null));
        adapter.add(new SubtitleItem(3, "Share this app", null));
        adapter.add(new SubtitleItem(4, "Rate or review", null));

        adapter.add(new HeaderItem("Video"));

        // The Open Folder row is added only when AppState allows it, with the current download
        // folder path as its subtitle.
        if (AppState.canOpenFolder())
            adapter.add(new SubtitleItem(805, "Open Folder", "Folder=" + FolderDialog.getFolderPath(getActivity())));

        adapter.add(new SubtitleItem(1, "Delete all video", "Clear all downloaded videos in the App's folder"));
    }

    /**
     * Matches the tapped row's marginStart against fixed action codes in turn. A code with no
     * branch does nothing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GridItem item = adapter.getItem(position);

        if (item.marginStart == 911) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (item.marginStart == 910) {
            showHowTo();
        } else if (item.marginStart == 912) {
            applyTheme();
        } else if (item.marginStart == 913) {
            showDiskUsage();
        } else if (item.marginStart == 1) {
            confirmDeleteAll();
        } else if (item.marginStart == 2) {
            openDeveloperPage();
        } else if (item.marginStart == 3) {
            shareApp(getActivity());
        } else if (item.marginStart == 4) {
            rateApp(getActivity());
        } else if (item.marginStart == 5) {
            sendEmail(getActivity(), "Suggestion for Video downloader for Facebook", "", "support@app.example");
        } else if (item.marginStart == 6) {
            Prefs.init(getActivity());
            String value = Prefs.getHelpVideo();
            if (value != null)
                openStoredLink(value);
        } else if (item.marginStart == 802) {
            chooseDownloadFolder(getActivity());
        } else if (item.marginStart == 803) {
            chooseVideoPlayer(getActivity());
        } else if (item.marginStart == 801) {
            scanMedia();
        } else if (item.marginStart == 805) {
            VideoActivity.start(getActivity());
        } else if (item.marginStart == 444) {
            uninstallPackage(getActivity().getPackageName());
        }
    }

    /**
     * The dialog starts indeterminate and, once shown, is filled with the cache folder's size plus
     * the free and total space. The bar shows the used share of the volume, so 32 GB total with 8
     * GB free gives 75.
     */
    void showDiskUsage() {
        progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Disk usage");
        progressDialog.setMessage("loading..");
        progressDialog.setMax(100);

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                File folder = AppState.getFolder(getActivity(), "Cache/Video");
                // getTotalSpace and getFreeSpace describe the whole volume the folder sits on; the
                // folder's own size comes from VideoGalleryFragment.folderBytes.
                long total = folder.getTotalSpace();
                long free = folder.getFreeSpace();
                long used = total - free;
                String text = VideoGalleryFragment.formatSize(VideoGalleryFragment.folderBytes(folder)) + " / Free: " + VideoGalleryFragment.formatSize(free) + " / Total: " + VideoGalleryFragment.formatSize(total);
                progressDialog.setIndeterminate(false);
                progressDialog.setMessage(text);
                progressDialog.setProgress((int) (100.0F * used / total));
            }
        });
        progressDialog.show();
    }

    /**
     * Increments the AppTheme preference and recreates the activity, so its creation runs again
     * with the new value.
     */
    private void applyTheme() {
        Prefs.incrementInt("AppTheme");
        getActivity().recreate();
    }

    private void scanMedia() {
        Activity context = getActivity();
        if (context != null) {
            File folder = AppState.getFolder(context.getApplicationContext(), "Cache/Video");
            if (folder != null) {
                // The scan covers the video cache folder path, and its completion callback does
                // nothing.
                MediaScannerConnection.scanFile(context, new String[]{folder.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        }
    }

    private void openStoredLink(String link) {
        openUrl(link);
    }

    /**
     * Deletion happens only when OK is pressed; Cancel just closes the dialog.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder.setTitle("Delete confirm")
                .setMessage("Do you want to delete ALL video?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllVideos();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empties the video and image cache folders one level deep. Every listed file is counted
     * whether or not its delete succeeds. If anything was counted, the activity finishes and a
     * toast reports it.
     */
    private void deleteAllVideos() {
        int count = 0;

        File videoFolder = AppState.getFolder(getActivity(), "Cache/Video");
        if (videoFolder != null) {
            File[] files = videoFolder.listFiles();
            for (File file : files) {
                file.delete();
                count++;
            }
        }

        File imageFolder = AppState.getFolder(getActivity(), "Cache/Image");
        if (imageFolder != null) {
            File[] files = imageFolder.listFiles();
            for (File file : files) {
                file.delete();
                count++;
            }
        }

        if (count > 0) {
            getActivity().finish();
            Toast.makeText(getActivity(), "Video Clean Done!", Toast.LENGTH_LONG).show();
        }
    }

    public void rateApp(Context context) {
        String url = "market://details?id=" + context.getPackageName();
        openUrl(url);
    }

    private void openDeveloperPage() {
        String url = "market://search?q=pub:Sample Studio";
        openUrl(url);
    }

    // Open url in an external application
    public void openUrl(String url) {
        // Any URI scheme is passed through; startActivity goes to whichever activity accepts
        // ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void shareApp(Context context) {
        // Sharing sends the app icon image together with the store link as text, through
        // createLauncherIcon.
        String url = "market://details?id=" + context.getPackageName();
        createLauncherIcon(url);
    }

    public void sendEmail(Context context, String subject, String body, String toEmail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward mail apps, with the address, subject
        // and body passed as standard extras.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        context.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /**
     * FolderDialog is wrapped in a light dialog theme. On OK, setPublicFolder stores whether the
     * system folder was chosen.
     */
    protected void chooseDownloadFolder(final Context context) {
        final FolderDialog dialog = new FolderDialog();
        ContextThemeWrapper wrappedActivity = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.createDialog(wrappedActivity)
                .setTitle("Select download folder...")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        FolderDialog.setPublicFolder(context, dialog.isSystemFolderChosen());

                        // refresh list
                        adapter.clear();
                        // Clearing first is needed because loadItems only appends; without it
                        // every header and row would be listed twice.
                        loadItems();
                    }
                })
                .create().show();
    }

    /**
     * On API level 9 and above the intent opens the details screen for the given package; below
     * that the intent is sent with no action set.
     */
    public void openAppSettings(Context c, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        }
        c.startActivity(intent);
    }

    /**
     * Lists the labels of every activity that views video, in the same order as resInfo, so the
     * index of the tapped label maps straight back to its ResolveInfo.
     */
    public void chooseVideoPlayer(final Context context) {
        if (context != null) {
            // get all video player
            final PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://"), "video/*");

            final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
            final ArrayAdapter<String> videoPlayers = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
            for (ResolveInfo resolveInfo : resInfo) {
                String appName = resolveInfo.loadLabel(pm).toString();
                videoPlayers.add(appName);
            }

            // show Dialog for user to choose player
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            builder.setTitle("Select video player to clear Launch By Default...").setAdapter(videoPlayers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ResolveInfo info = resInfo.get(which);
                    // open application settings so that user can remove the launch by default option
                    openAppSettings(context, info.activityInfo.packageName);
                }
            });
            AlertDialog alerts = builder.create();
            alerts.show();
        }
    }

    /**
     * Draws the app icon centred on a 500×500 white bitmap; a 192 px icon lands at (154, 154). The
     * bitmap is stored in the file cache, renamed to carry a .jpg extension and shared with the
     * given url as text.
     */
    void createLauncherIcon(String url) {

        Bitmap immutable = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        immutable.eraseColor(Color.WHITE);
        Bitmap bitmap = null;

        try {
            Drawable icon = getActivity().getApplicationContext().getPackageManager().getApplicationIcon(getActivity().getPackageName());
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Canvas canvas = new Canvas(immutable);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Draw bitmap to canvas in center
        float x = (immutable.getWidth() - bitmap.getWidth()) / (float) 2;
        float y = (immutable.getHeight() - bitmap.getHeight()) / (float) 2;
        canvas.drawBitmap(bitmap, x, y, paint);

        // save bitmap to a cache file
        String key = "MyIcon";
        // The cache file is found again through the same key, so putBitmap and fileFor must use
        // the identical string.
        FileCache.getInstance().putBitmap(key, immutable);
        File file = FileCache.getInstance().fileFor(key);
        File newFile = new File(file.getAbsolutePath() + ".jpg");
        file.renameTo(newFile);

        FileUtils.shareFileWithText(true, getActivity(), url, newFile.getAbsolutePath());
    }

    void uninstallPackage(String packageName) {
        // The package: URI with ACTION_UNINSTALL_PACKAGE asks the system to uninstall this app,
        // and EXTRA_UNINSTALL_ALL_USERS asks for removal for every user on the device.
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
        intent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
        startActivity(intent);
    }

    void showHowTo() {
        // The list entries come from the howto string-array resource, shown with the
        // MaterialDialog builder.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title("How to use app").items(R.array.howto).show();
    }

    /**
     * Section header rows have enabled set to false and carry no action code.
     */
    private class HeaderItem extends GridItem {
        public HeaderItem(String title) {
            this.title = title;
            this.enabled = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            // Uses the platform preference category layout, with 21 px of top padding to separate
            // sections.
            View view = inflater.inflate(android.R.layout.preference_category, null);
            TextView textView = (TextView) view.findViewById(android.R.id.title);
            textView.setText(title);
            textView.setPadding(4, 21, 4, 4);
            return view;
        }
    }

    /**
     * The id given here is kept in marginStart, the field onItemClick reads as the action code.
     */
    private class SubtitleItem extends GridItem {
        public SubtitleItem(int id, String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
            this.marginStart = id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            View view = inflater.inflate(android.R.layout.simple_list_item_2, null);

            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            text1.setText(title);
            text1.setTextSize(17f);
            text2.setText(subtitle);
            // The second line is hidden when the subtitle is null or empty, so one-line rows leave
            // no blank gap.
            text2.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
