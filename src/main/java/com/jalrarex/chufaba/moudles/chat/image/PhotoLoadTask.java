/*
 * Decodes one image for the full-screen photo view in the background, scaled to the given width
 * and height, and swaps a progress bar for the view while it works. All inputs come through the
 * constructor, so the execute arguments are ignored. The result is cached in BitmapCache under the
 * image path, or replaced by a fallback drawable when decoding fails.
 */
package com.jalrarex.chufaba.moudles.chat.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.easemob.util.ImageUtils;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.chat.helper.BitmapCache;
import com.jalrarex.chufaba.moudles.chat.widget.photoview.PhotoView;

public class PhotoLoadTask extends AsyncTask {

    private PhotoView photoView;
    private String imagePath;
    private Context context;
    private ProgressBar progressBar;
    private int width;
    private int height;

    @Override
    protected Object doInBackground(Object[] objects) {
        return decodeImage();
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        showImage((Bitmap) bitmap);
    }

    public PhotoLoadTask(Context context, String imagePath, PhotoView photoView, ProgressBar progressBar, int width, int height) {
        this.context = context;
        this.imagePath = imagePath;
        this.photoView = photoView;
        this.progressBar = progressBar;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A non-zero rotation from readPictureDegree shows the progress bar and hides the view
        // until decoding ends; otherwise the view is shown at once.
        if (ImageUtils.readPictureDegree(imagePath) != 0) {
            progressBar.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.INVISIBLE);
        }else {
            progressBar.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
        }

    }

    protected Bitmap decodeImage(Void...args) {
        // width and height come from the constructor and are passed to ImageUtils as the target
        // size.
        Bitmap bitmap = ImageUtils.decodeScaleImage(imagePath, width, height);

        return bitmap;
    }

    /**
     * Called from onPostExecute on the main thread; it always hides the progress bar and shows the
     * view, whether or not decoding succeeded.
     */
    protected void showImage(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        progressBar.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);
        if (bitmap != null) {
            BitmapCache.getInstance().putBitmap(imagePath, bitmap);
        }
        else {
            // A failed decode is not cached; the fallback drawable is decoded from resources on
            // the main thread instead.
            bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.signin_local_gallry);
        }
        photoView.setImageBitmap(bitmap);
    }


}
