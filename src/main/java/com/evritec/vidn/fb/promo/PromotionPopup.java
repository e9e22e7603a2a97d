/*
 * Shows a fullscreen promotion dialog for the first app in a downloaded JSON list that has no
 * launch intent on the device. showDialog first checks the cached list through findNewApp; if
 * every listed app is installed it returns without showing anything, otherwise it shows the dialog
 * with an empty image strip and a hidden download button. With a cached candidate the dialog is
 * filled after one second; without one, fetchPromotions downloads the list, caches it under the
 * promo URL and fills or dismisses the dialog on the UI thread. The context must be an Activity,
 * since the network callback casts it to one.
 */
package com.evritec.vidn.fb.promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.evritec.vidn.fb.R;
import com.evritec.vidn.fb.util.FileCache;
import com.evritec.vidn.fb.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PromotionPopup {

    /**
     * Source of the list, read from preferences once per instance with a fallback; it is also the
     * cache key for the JSON.
     */
    final String promoUrl = Prefs.getString("Key_PromoUrl", "https://files.example/promov2.json?dl=1");
    final OkHttpClient client = new OkHttpClient();
    Context context;
    /**
     * Inflated once in the constructor and set as the dialog content on each showDialog call.
     */
    View popupView;
    Dialog dialog;
    /**
     * Set by findNewApp only when a list was parsed and every entry is installed; showDialog
     * clears it before checking.
     */
    boolean noNewApp = false;

    public PromotionPopup(Context context) {
        this.context = context;
        this.popupView = LayoutInflater.from(context).inflate(R.layout.app_promotion_popup, null);
    }

    void fetchPromotions() {
        Request request = new Request.Builder().url(promoUrl).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException exception) {
                // A failed request closes the dialog without a promotion.
                dialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Runs on the HTTP client's worker thread; the body is cached before findNewApp so
                // that call reads the fresh JSON.
                String json = response.body().string();
                FileCache.getInstance().putString(promoUrl, json);
                final AppInfo app = findNewApp();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(app != null) {
                            populateDialog(app);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    // Returns the first promoted app that is not installed yet.
    public AppInfo findNewApp() {
        Log.d("AppPromotionPopup", "findNewApp: ");
        String json = FileCache.getInstance().getString(promoUrl);
        // The cache is asked to drop entries older than two days (172,800,000 ms) only after the
        // read, so this call still uses the string it already holds.
        FileCache.getInstance().removeExpired(TimeUnit.DAYS.toMillis(2));

        if (json != null) {
            ArrayList<AppInfo> list = new GsonBuilder().create().fromJson(json, new TypeToken<ArrayList<AppInfo>>() {
            }.getType());
            Iterator<AppInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                AppInfo info = iterator.next();
                Log.d("AppPromotionPopup", "findNewApp: " + info.packageName);
                // A package with no launch intent counts as not installed and is returned; list
                // order decides which app is promoted.
                if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                    return info;
                }
            }

            noNewApp = true;
            Log.d("AppPromotionPopup", "findNewApp: found all");

        } else {
            // No cached list leaves noNewApp false, so showDialog goes on to fetch one.
            Log.d("AppPromotionPopup", "findNewApp: null json");
        }

        return null;
    }

    public void showDialog() {
        noNewApp = false;
        final AppInfo ai = findNewApp();
        // Only a known list with all apps installed skips the dialog; a missing cache still shows
        // it with the progress bar until the fetch ends.
        if(noNewApp) {
            Log.d("AppPromotionPopup", "showDialog: Nothing to install OK!");
            return;
        }

        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(popupView);

        RecyclerView images = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // An adapter with no app reports zero items, leaving the strip empty until populateDialog
        // swaps in a filled one.
        images.setAdapter(new PromoAdapter(null));
        images.setItemAnimator(new DefaultItemAnimator());
        images.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The download button stays hidden until an app is known.
        dialog.findViewById(R.id.dialog_download).setVisibility(View.GONE);
        dialog.show();

        if(ai == null) {
            fetchPromotions();
        } else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    populateDialog(ai);
                }
            }, 1000);
        }
    }

    void populateDialog(final AppInfo ai) {
        dialog.setTitle(ai.dialogTitle);
        ImageView icon = (ImageView) dialog.findViewById(R.id.imageIcon);
        Picasso.with(context).load(ai.imageUrl).into(icon);
        // Hiding the progress bar marks the dialog as loaded.
        dialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.textTitle)).setText(ai.title);
        ((TextView) dialog.findViewById(R.id.textDetail)).setText(ai.dialogTitle);
        ((TextView) dialog.findViewById(R.id.textFree)).setText("  FREE  ");
        ((RecyclerView) dialog.findViewById(R.id.recycler_view)).setAdapter(new PromoAdapter(ai));

        dialog.findViewById(R.id.dialog_download).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.dialog_download).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the store page for the app and then closes the dialog.
                openMarket(ai.packageName);
                dialog.dismiss();
            }
        });
    }

    void openMarket(String appId) {
        openUri("market://details?id=" + appId);
    }

    void openUri(final String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    // Entry of the promotion JSON list.
    private class AppInfo {
        /**
         * Gson fills these fields by the JSON keys; pkgname and image map to differently named
         * fields.
         */
        @SerializedName("title")
        public String title;
        @SerializedName("pkgname")
        public String packageName;
        @SerializedName("image")
        public String imageUrl;
        @SerializedName("dialogTitle")
        public String dialogTitle;
        @SerializedName("images")
        public ArrayList<String> images;
    }


    /**
     * Horizontal strip of one promoted app's image URLs, or an empty strip when built with no app.
     */
    public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ImageHolder> {

        AppInfo app;

        public PromoAdapter(AppInfo app) {
            this.app = app;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            bindImage(holder, position);
        }

        public class ImageHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public ImageHolder(View itemView) {
                super(itemView);
                this.imageView = (ImageView) itemView;
            }
        }

        public ImageHolder createItemView(ViewGroup parent, int viewType) {
            int height = parent.getHeight();
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each cell is as tall as the strip and 0.5625 times as wide, a 9:16 portrait shape;
            // an 800 px strip gives 450 px cells.
            imageView.setLayoutParams(new AbsListView.LayoutParams((int) (0.5625 * height), height));
            return new ImageHolder(imageView);
        }

        public void bindImage(ImageHolder holder, int position) {
            // Loads the image URL at this position into the recycled view; Picasso replaces any
            // earlier request on the same view.
            Picasso.with(PromotionPopup.this.context).load(app.images.get(position))
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            // A null app is the placeholder state used before data arrives.
            if(app == null) return 0;
            return app.images.size();
        }
    }

}
