/*
 * Hosts VideoGalleryFragment as the whole content of its own screen; start gives other screens a
 * one-line way to open it.
 */
package com.evritec.vidn.fb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evritec.vidn.fb.gallery.VideoGalleryFragment;

/**
 * Screen that hosts the saved-video gallery.
 */
public class VideoActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, VideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on the first creation. After a recreation the fragment
        // manager restores the existing one, and adding another would stack two galleries.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new VideoGalleryFragment()).commit();
        }
    }
}
