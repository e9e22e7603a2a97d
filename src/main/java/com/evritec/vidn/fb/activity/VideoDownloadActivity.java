/*
 * Handles incoming view and share intents: it pulls a URL from the intent, decides by file
 * extension whether it points at a media file, and either downloads it or keeps it as the page to
 * open. Downloads go through downloadedUrls: the URL is appended first, and startDownload then
 * takes the newest entry, so the direct share path and the save dialog both depend on that order.
 * The protected fields targetUrl, fromMain and finishOnDone carry the outcome to subclass code,
 * and onLinkOpened is an empty hook.
 */
package com.evritec.vidn.fb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.receiver.AppState;
import com.evritec.vidn.fb.util.FolderDialog;
import com.evritec.vidn.fb.util.Prefs;
import com.evritec.vidn.fb.util.TextEditDialog;

import java.util.ArrayList;

public class VideoDownloadActivity extends Activity  {
	
	protected boolean fromMain;
	/**
	 * When true, either save dialog button closes the activity; it is set only for a viewed media
	 * link.
	 */
	protected boolean finishOnDone;
	/**
	 * URLs queued for download in arrival order; only the last one is ever read, by
	 * lastDownloadUrl.
	 */
	protected ArrayList<String> downloadedUrls = new ArrayList<String>();

	protected String homeUrl = "https://m.facebook.com";
	/**
	 * Page to load; it starts at homeUrl and is replaced by a shared or viewed link that is not a
	 * media file.
	 */
	protected String targetUrl = homeUrl;
	
	/**
	 * Empty hook called when a shared non-media link arrives, just before the activity finishes.
	 */
	public void onLinkOpened(String action, Uri uri) {		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are set up before any later step here reads or writes them.
		Prefs.init(getApplicationContext());
		super.onCreate(savedInstanceState);

		final IntentInfo intentInfo = new IntentInfo(getIntent());
		
		if(intentInfo != null) {
			fromMain = intentInfo.isMainAction();
			
			if(intentInfo.isSendAction()) {
				if(intentInfo.extraText != null && intentInfo.extraText.length() > 0) {
					String url = findFirstUrl(intentInfo.extraText);
					// Text with no token that has a scheme, host and path gives null, and the
					// intent is ignored without finishing the activity.
					if(url != null) {
						String filename = getVideoFileName(url);
						if(filename != null) {
							// Shared media links download at once to the private folder with no
							// dialog; the URL is added first because startDownload reads the last
							// list entry.
							downloadedUrls.add(url);
							startDownload(filename, false);
							finish();						
						} else {
							targetUrl = url;
							onLinkOpened(Intent.ACTION_VIEW, Uri.parse(url));
							finish();
						}
					}
				}				
				
			} else if(intentInfo.isViewAction()) {
				
				if(intentInfo.dataString != null && intentInfo.dataString.length() > 0) {
					String filename = getVideoFileName(intentInfo.dataString);
					if(filename != null) {
						// A viewed media link shows a layout behind the save dialog and closes the
						// activity once the user picks a button.
						finishOnDone = true;
						setContentView(R.layout.activity_main_ex);
						// The dialog or the permission request is posted to run 200 ms later,
						// after onCreate has returned.
						if(AppState.isDownloadAllowed()) {
							downloadedUrls.add(intentInfo.dataString);
							(new Handler()).postDelayed(new Runnable() {
								@Override
								public void run() {
									showSaveDialog(VideoDownloadActivity.this, intentInfo.dataString, null);
								}
							}, 200);
						} else {
							(new Handler()).postDelayed(new Runnable() {
								@Override
								public void run() {
									AppState.requestDownloadAccess(VideoDownloadActivity.this);
								}
							}, 200);														
						}
					} else {
						// Non-media links become the page to open instead of a download.
						targetUrl = intentInfo.dataString;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the newest queued URL, or null when none was added.
	 */
	protected String lastDownloadUrl() {
		if(downloadedUrls.size() > 0) {
			return downloadedUrls.get(downloadedUrls.size() - 1);
		}
		
		return null;
	}
	
	protected void startDownload(String filename, boolean publicDownloadFolder) {
		String url = lastDownloadUrl();
		if(url != null) {
			// A null or empty name falls back to Download- plus the value returned by incrementing
			// a stored counter.
			if(filename == null || filename.length() == 0) {
				filename = "Download-" + Prefs.incrementInt("Key_DownloadFileCounter");
			}
		
			long id = AppState.enqueueDownload(this, url, filename, publicDownloadFolder);
			// Only the newest download id is kept; each call overwrites the stored value.
			Prefs.putLong("Key_DownloadID", id);
		}
	}
	
	protected void showSaveDialog(final Context context, String url, final DialogInterface.OnDismissListener listener) {
		final TextEditDialog dialog = new TextEditDialog();
	
		// Example: for .../clip.mp4 the last segment is clip.mp4, the dot is at index 4 and the
		// suggested name is clip; a segment with no dot gives null.
		String lastPathSegment = Uri.parse(url).getLastPathSegment();
		int index = lastPathSegment.lastIndexOf(".");
		String filename = index == -1 ? null : lastPathSegment.substring(0, index);
			
		dialog.createDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar),
				lastPathSegment, 
				filename, 
				true).setTitle("Download to...")
				.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(finishOnDone) finish();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The download takes the typed name but gets its URL from lastDownloadUrl,
						// not from the url argument, so the caller must queue that URL first.
						String filename = dialog.getEditText().getText().toString();
						
						boolean useDownloadFolder = FolderDialog.isPublicFolder(context);
						startDownload(filename, useDownloadFolder);

						if(finishOnDone) finish();
						// The listener is called with null because no DialogInterface is passed
						// on.
						if(listener != null) listener.onDismiss(null);
					}
				})
				.create()
				.show();
	}

	/**
	 * True unless the lower-cased host contains either of the two listed substrings.
	 */
	protected boolean isGenericUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost().toLowerCase();
		return !(host.contains("googlevideo") || host.contains("youtube"));
	}		
	
	protected String getYoutubeVideoId(WebView v) {
		Uri uri = Uri.parse(v.getUrl());
		String host = uri.getHost().toLowerCase();
		String videoId = null;
		// Example: a watch page on a matching host with ?v=abc yields abc; any other host or path
		// yields null.
		if(host.contains("youtube") && uri.getPath().toLowerCase().endsWith("watch")) {
			videoId = uri.getQueryParameter("v");
		}
		return videoId;
	}
	
    // Returns the first whitespace-separated token that parses as a URL with a path.
    private String findFirstUrl(String text) {
        String[] parts = text.split("\\s+");        
        for (int i = 0; i < parts.length; i++) {
            String url = parts[i];
            Uri uri = Uri.parse(url);

            if(uri != null && uri.getScheme() != null && uri.getHost() != null && uri.getLastPathSegment() != null) {
                return url;                
            }
        }        
        return null;
    }
    
    // Returns the last path segment when it ends with a known media extension, else null.
    public static String getVideoFileName(String url) {
    	String str = null;
    	if(url != null && url.length() > 0) {
    		// Matching is case-sensitive and ignores the query, so clip.mp4?x=1 matches through
    		// its path but CLIP.MP4 does not.
    		String[] videoExtensions = {".avi", ".mp4", ".mp3", ".3gp", ".mov", ".flv", ".wmv", ".mpg"};
    		str = Uri.parse(url).getLastPathSegment();
    		if(str != null) {
    			for(int i = 0; i < videoExtensions.length; i++) {
    				if(str.endsWith(videoExtensions[i])) {
    					return str;
    				}
    			}
    		}
        }
    	return null;
    }
	
    /**
     * Snapshot of the four intent values read by onCreate; the action checks call equals on the
     * constants, so a null action makes all three false.
     */
    protected class IntentInfo {    
        public String action;
        public String type;
        public String extraText;
        public String dataString;
        
        public IntentInfo(Intent i) {
            action = i.getAction();
            type = i.getType();
            extraText = i.getStringExtra(Intent.EXTRA_TEXT);
            dataString = i.getDataString();
        }        
        
        boolean isMainAction() {
        	return Intent.ACTION_MAIN.equals(action);
        }
        
        boolean isViewAction() {
        	return Intent.ACTION_VIEW.equals(action);
        }
        
        boolean isSendAction() {
        	return Intent.ACTION_SEND.equals(action);
        }
    }    
}
