/*
 * Builds the launcher screen on top of VideoDownloadActivity, which does the first part of
 * onCreate and supplies targetUrl, fromMain, finishOnDone, downloadedUrls and the save dialog. The
 * theme is picked and the file cache folder is set before that base step runs. The rest of the
 * set-up runs only if the base step left the activity alive. Links tapped in the WebView either
 * load in place or, for media files, open the save dialog. The options menu places the bookmark or
 * menu fragment on a back stack over the page, and onBackStackChanged hides their container again
 * once that stack is empty.
 */
package com.evritec.vidn.fb.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.gallery.BookmarkFragment;
import com.evritec.vidn.fb.gallery.MenuFragment;
import com.evritec.vidn.fb.grid.BookmarkStore;
import com.evritec.vidn.fb.promo.PromotionPopup;
import com.evritec.vidn.fb.util.FileCache;
import com.evritec.vidn.fb.util.FileUtils;
import com.evritec.vidn.fb.util.Prefs;

/**
 * The launcher screen: the page to open in a WebView, with the bookmarks and the menu shown over
 * it from the options menu.
 */
public class MainActivity extends VideoDownloadActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Stays null when onCreate returns early, and onCreateOptionsMenu then returns false so that
     * no menu is offered.
     */
    private WebView webView;
    /**
     * The holder for the fragments opened from the options menu; it is visible only while the back
     * stack has entries.
     */
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MenuFragment's Change Theme raises this counter, so the two themes take turns.
        setTheme(Prefs.getInt("AppTheme", 1) % 2 == 0 ? android.R.style.Theme_DeviceDefault
                : android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
        // Set before super.onCreate, so the folder is already in place for the base class and for
        // any fragment that the activity restores.
        FileCache.getInstance().setCacheDir(FileUtils.getCacheFile(this, "FileCache"));
        super.onCreate(savedInstanceState);
        // The base class can end this start itself. Without this return, the layout, the WebView
        // and the promotion popup would be set up for an activity that is closing.
        if (isFinishing() || finishOnDone)
            return;

        setContentView(R.layout.activity_main_ex);
        container = findViewById(R.id.container);
        getFragmentManager().addOnBackStackChangedListener(this);
        // Called once by hand so that the container starts out matching the back stack as it is
        // now: hidden on a fresh start, shown if fragments were restored.
        onBackStackChanged();

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both checks must hold. The URL is then recorded and offered for saving, and
                // returning true stops the WebView from loading it. Any other link returns false
                // and loads in the page as usual.
                if (getVideoFileName(url) != null && isGenericUrl(url)) {
                    downloadedUrls.add(url);
                    showSaveDialog(MainActivity.this, url, null);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(targetUrl);

        // The popup appears only on the first creation. A recreation, such as after a theme change
        // or a rotation, has a saved state and skips it.
        if (fromMain && savedInstanceState == null)
            new PromotionPopup(this).showDialog();
    }

    @Override
    public void onLinkOpened(String action, Uri uri) {
        // Opens the link in a new instance of this activity, with the given action and Uri as its
        // intent.
        startActivity(new Intent(action, uri, this, MainActivity.class));
    }

    // The answer to AppState.requestDownloadAccess for an opened media link: allowed, the save
    // dialog follows as when access was already allowed; refused, the activity finishes.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array counts as a refusal. The URL saved is the starting intent's data,
        // so this answer belongs to a start that came with a link.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadedUrls.add(getIntent().getDataString());
            showSaveDialog(this, getIntent().getDataString(), null);
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 to 4 are the cases in onOptionsItemSelected below; the tests click them
        // by these numbers.
        menu.add(0, 1, 0, "Bookmark");
        menu.add(0, 2, 0, "Videos");
        menu.add(0, 3, 0, "Bookmarks");
        menu.add(0, 4, 0, "Menu");
        return webView != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Reads the video id from the page that is showing. A null id stores nothing, but
                // a toast appears either way.
                String videoId = getYoutubeVideoId(webView);
                if (videoId != null)
                    new BookmarkStore("Key_TubeBookmark").addBookmark(videoId);
                Toast.makeText(this, videoId != null ? "Bookmarked" : "No video on this page", Toast.LENGTH_SHORT).show();
                return true;
            case 2:
                VideoActivity.start(this);
                return true;
            case 3:
                showFragment(new BookmarkFragment());
                return true;
            case 4:
                showFragment(new MenuFragment());
                return true;
        }
        // Ids outside 1 to 4 fall through to the framework.
        return super.onOptionsItemSelected(item);
    }

    // Back pops the fragment, so the page shows again once none is left.
    private void showFragment(Fragment fragment) {
        // replace keeps a single fragment in the container. Each opening adds one back entry, so
        // one Back press returns to the page.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackStackChanged() {
        // Set to GONE rather than INVISIBLE, so the empty container takes no space over the
        // WebView.
        container.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
