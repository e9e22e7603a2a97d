/*
 * Shows a video file cell whose image is a thumbnail built on a background task from the File held
 * in data. The task first decodes a cached JPEG at a path derived from the video path. Otherwise
 * it grabs a frame from the platform, scales it to 240 pixels wide, writes it to that path for
 * next time and returns it. The result is set into the image view only if that view is still
 * reachable.
 */
package com.evritec.vidn.fb.grid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evritec.vidn.fb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoCellItem extends CellItem {

    @Override
    public int getLayoutId() {
        return R.layout.cellitem_file;
    }

    @Override
    public void loadImage(ImageView imageView) {
        // data must hold a File, or this cast throws. bindImage calls this only when imageUrl is
        // non-null, though the URL itself is not used.
        File file = (File) data;
        new ThumbnailTask(imageView).execute(file.getPath());
    }


    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference lets a discarded view be garbage collected while the task runs.
         */
        private final WeakReference<ImageView> imageViewRef;

        public ThumbnailTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return createThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap createThumbnail(String... params) {
            Bitmap bitmap = null;
            String videoPath = params[0];
            // Every "/Video/" in the path becomes "/Image/" and ".jpg" is appended:
            // "/a/Video/clip.mp4" maps to "/a/Image/clip.mp4.jpg".
            File file = new File(videoPath.replace("/Video/", "/Image/") + ".jpg");
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                String destPath = file.getAbsolutePath();
                String fileName = file.getName();
                String path = destPath.substring(0, destPath.length() - fileName.length());
                File destDir = new File(path);
                if (!destDir.exists()) {
                    // mkdir creates only the last directory level, so missing parents leave it
                    // absent and the later write fails.
                    destDir.mkdir();
                }
                bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    // 最终将视频缩略图按指定高宽生成
                    int width = 240;
                    // This keeps the aspect ratio: a 512 by 384 frame becomes 240 by 180.
                    int height = (int) (width * ((float) bitmap.getHeight() / bitmap.getWidth()));
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    try (FileOutputStream foutput = new FileOutputStream(file.getPath())) {
                        foutput.write(byteArray);
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial file is removed on failure, but the bitmap is still returned
                        // and shown.
                        file.delete();
                    }
                }
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null result, when no frame could be read, leaves the placeholder in place.
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
