/*
 * Binds a grid item's title, subtitle, badge and image into a recycled view whose layout a
 * subclass supplies through getLayoutId, while the image fetch for a URL is left to loadImage. A
 * ViewHolder stored in the view's tag caches the child lookups. Scale type, image padding and cell
 * background are set only when a view is first inflated, but text, badge, image size and image are
 * set on every bind. A zero in a numeric styling field means the layout's own value is kept.
 */
package com.evritec.vidn.fb.grid;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritec.vidn.fb.R;

public class CellItem extends GridItem {
    public String imageUrl;
    public int imageWidth;
    public int imageResId;
    public int imagePadding;
    public int badgeTextColor;
    public Bitmap placeholder;
    public ImageView.ScaleType scaleType;
    /**
     * Height over width for the image: with imageWidth 200, the default 1.0 gives 200 by 200, and
     * 1.5 gives 200 by 300. It is used only when imageWidth is nonzero.
     */
    public float aspectRatio = 1.0f;
    public int titleTextSize, titleMaxLines;
    public int subtitleTextSize, subtitleMaxLines;
    public int badgeGravity, badgeTextSize, badgeBackground;
    public int imageBackgroundRes;

    public CellItem() {
        this.scaleType = ImageView.ScaleType.CENTER_CROP;
        this.selectable = true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, LayoutInflater inflater) {
        ViewHolder viewHolder;
        if (view == null) {
            // Passing false keeps inflate from adding the view to parent; the adapter view
            // attaches the returned view itself.
            view = inflater.inflate(getLayoutId(), parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.subtitleView = (TextView) view.findViewById(R.id.subTitle);
            viewHolder.badgeView = (TextView) view.findViewById(R.id.badge);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.imageView.setScaleType(this.scaleType);
            viewHolder.imageView.setImageBitmap(this.placeholder);

            // Padding and background are applied only here, so a recycled view keeps the values of
            // the item that first created it.
            if (this.imagePadding != 0) {
                View imageFrame = view.findViewById(R.id.imageFrame);
                imageFrame.setPadding(this.imagePadding, this.imagePadding, this.imagePadding, this.imagePadding);
            }

            if (this.backgroundColor != 0) {
                view.setBackgroundColor(this.backgroundColor);
            }

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // Resetting to the placeholder on reuse clears the previous item's image before the
            // new one is bound or loaded.
            viewHolder.imageView.setImageBitmap(this.placeholder);
        }

        if (this.title != null) {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(this.title);
            if (this.titleTextSize != 0) {
                // TextView.setTextSize with a plain number uses scaled pixels (sp).
                viewHolder.titleView.setTextSize(this.titleTextSize);
            }
            if (this.titleMaxLines != 0) {
                // setLines fixes the view's height at exactly this many lines.
                viewHolder.titleView.setLines(this.titleMaxLines);
            }
        } else {
            viewHolder.titleView.setVisibility(View.GONE);
        }

        if (this.subtitle != null) {
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
            viewHolder.subtitleView.setText(this.subtitle);
            if (this.subtitleTextSize != 0) {
                viewHolder.subtitleView.setTextSize(this.subtitleTextSize);
            }
            if (this.subtitleMaxLines != 0) {
                viewHolder.subtitleView.setLines(this.subtitleMaxLines);
            }
        } else {
            viewHolder.subtitleView.setVisibility(View.GONE);
        }

        // An empty badge string hides the badge just as null does.
        if (this.badge != null && this.badge.length() > 0) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
            viewHolder.badgeView.setText(this.badge);
            if (this.badgeBackground != 0) {
                viewHolder.badgeView.setBackgroundColor(this.badgeBackground);
            }
            if (this.badgeGravity !=0) {
                // The badge must sit inside a FrameLayout in the layout, or this cast throws;
                // params are reassigned only when the gravity differs.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.badgeView.getLayoutParams();
                if (layoutParams.gravity != badgeGravity) {
                    layoutParams.gravity = this.badgeGravity;
                    viewHolder.badgeView.setLayoutParams(layoutParams);
                }
            }
            if (this.badgeTextColor != 0) {
                viewHolder.badgeView.setTextColor(this.badgeTextColor);
            }
            if (this.badgeTextSize != 0) {
                viewHolder.badgeView.setTextSize(this.badgeTextSize);
            }
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }

        if (this.imageBackgroundRes != 0) {
            viewHolder.imageView.setBackgroundResource(this.imageBackgroundRes);
        }
        if (this.imageWidth != 0) {
            ViewGroup.LayoutParams layoutParams = viewHolder.imageView.getLayoutParams();
            layoutParams.width = this.imageWidth;
            // With aspectRatio 0 only the width is changed, and the height keeps its layout value.
            if (this.aspectRatio != 0) {
                layoutParams.height = (int) (this.imageWidth * this.aspectRatio);
            }
        }

        bindImage(viewHolder.imageView);

        // Cell width and minimum height are applied only when both are set; if either is zero, the
        // layout's size stays.
        if (this.minHeight != 0 && this.width != 0) {
            view.getLayoutParams().width = this.width;
            view.setMinimumHeight(this.minHeight);
        }

        return view;
    }

    /**
     * Zero is not a valid layout resource and inflating it throws, so only subclasses that
     * override this can be shown.
     */
    public int getLayoutId() {
        return 0;
    }

    /**
     * The image source is chosen by priority: URL, then resource id, then placeholder. With none
     * set, the view keeps whatever getView already put there.
     */
    private void bindImage(ImageView imageView) {
        if (this.imageUrl != null) {
            loadImage(imageView);
        } else if (this.imageResId != 0) {
            imageView.setImageResource(this.imageResId);
        } else if (this.placeholder != null) {
            imageView.setImageBitmap(this.placeholder);
        }
    }

    /**
     * Does nothing here; subclasses override it to fetch the image for imageUrl.
     */
    public void loadImage(ImageView imageView) {

    }

    private class ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;
        TextView badgeView;
    }
}
