/*
 * Shows the image at the source path in a zoomable photo view. On confirm, it saves the part
 * currently in view as a bitmap to the destination path and returns RESULT_OK. Both paths come
 * from the intent extras, and without either one the screen closes at once. Tapping the title area
 * closes it without saving and sets no result.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.ImageUtil;

public class ImageCropActivity extends BaseActivity
{
    /**
     * Prefixing the class name keeps these extra keys distinct from other extras in the intent.
     */
    public static final String SOURCE_PATH_EXTRA = ImageCropActivity.class.getName() + "_source";
    public static final String DESTINATION_PATH_EXTRA = ImageCropActivity.class.getName() + "_destination";

    private String sourcePath;
    private String destinationPath;

    private DraweePhotoView photoView;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           switch (v.getId()) {
               case R.id.image_crop_actionbar_title_layout:
                   finish();
                   break;
               case R.id.image_crop_actionbar_menu:
                   // Only the region visible in the view is saved, so zooming and panning decide
                   // the crop.
                   Bitmap bitmap = photoView.getVisibleRectangleBitmap();
                   ImageUtil.saveBitmapToFile(bitmap, destinationPath, true);
                   setResult(RESULT_OK);
                   finish();
                   break;
           }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            sourcePath = intent.getStringExtra(SOURCE_PATH_EXTRA);
            destinationPath = intent.getStringExtra(DESTINATION_PATH_EXTRA);
        }

        // Both paths are required; the return after finish skips building the layout.
        if (sourcePath == null || destinationPath == null) {
            finish();
            return;
        }

        toggleActionBarWithNoAnimation(false);
        setContentView(R.layout.image_crop_activity_layout);
        findViewById(R.id.image_crop_actionbar_title_layout).setOnClickListener(clickListener);
        findViewById(R.id.image_crop_actionbar_menu).setOnClickListener(clickListener);
        photoView = (DraweePhotoView) findViewById(R.id.image_crop_photo_view);
        photoView.setZoomEnabled(true);
        ImageUtil.setPhotoImage(sourcePath, photoView, true);
    }
}
