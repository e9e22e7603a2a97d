/*
 * Shows a file cell in the cellitem_file layout and loads its image from imageUrl with Picasso,
 * which fetches asynchronously and sets the result into the view.
 */
package com.evritec.vidn.fb.grid;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.evritec.vidn.fb.R;

public class FileCellItem extends CellItem {

    @Override
    public int getLayoutId() {
        return R.layout.cellitem_file;
    }

    @Override
    public void loadImage(ImageView imageView) {
        Picasso.with(imageView.getContext())
                .load(imageUrl)
                .into(imageView);
    }
}
