/*
 * Shows a full-screen pager of the photo paths passed by the caller and reports back which photos
 * were picked or deleted. onCreate reads the photo list, start index, menu mode and selection from
 * the Intent, or from the saved Bundle when the activity is recreated, and hands them to
 * PhotoViewPager. The pager's page-change listener keeps currentIndex in step, so menu actions act
 * on the visible photo. Menu mode 1 toggles that index in selectedIndexes, and mode 2 asks for
 * confirmation before adding it to the pager's deletedPositions. Every exit goes through finish,
 * which packs those results into a RESULT_OK Intent.
 */
package com.jalrarex.chufaba.moudles.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.viewpager.PhotoViewPager;
import com.jalrarex.chufaba.moudles.base.BaseActivity;

import java.util.ArrayList;

public class PhotoViewActivity extends BaseActivity {

    /**
     * Each extra key is prefixed with the class's simple name, giving for example
     * "PhotoViewActivity_photos". The same keys name the entries in the saved-state Bundle.
     */
    public static final String EXTRA_PHOTOS = PhotoViewActivity.class.getSimpleName() + "_photos";
    public static final String EXTRA_CURRENT_INDEX = PhotoViewActivity.class.getSimpleName() + "_current_index";
    public static final String EXTRA_SELECTED_INDEX = PhotoViewActivity.class.getSimpleName() + "_selected_index";
    public static final String EXTRA_CAN_DELETE = PhotoViewActivity.class.getSimpleName() + "_can_delete";
    public static final String EXTRA_IS_EDIT = PhotoViewActivity.class.getSimpleName() + "_is_edit";
    public static final String EXTRA_DELETED_INDEX = PhotoViewActivity.class.getSimpleName() + "_deleted_index";
    public static final String EXTRA_DELETED_INDEXS = PhotoViewActivity.class.getSimpleName() + "_deleted_indexs";

    private final ArrayList<String> photos = new ArrayList<String>();
    /**
     * Holds the indexes into photos of the items chosen in select mode. finish returns them to the
     * caller only when menuMode is 1.
     */
    private final ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    /**
     * Index of the photo on screen. It starts from the extra, defaulting to 0, and
     * pageChangeListener updates it.
     */
    private int currentIndex;
    // 1: select menu, 2: single delete menu, otherwise default menu
    private int menuMode;
    private PhotoViewPager photoViewPager;
    private CommonDialog2 deleteDialog;
    private boolean hasPendingDelete = false;
    /**
     * Read only from the Intent, because onSaveInstanceState does not store it, and passed to the
     * pager as-is.
     */
    private boolean isEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.photo_view_activity_title));
        setContentView(R.layout.photo_view_avtivity, true);
        isEdit = getIntent().getBooleanExtra(EXTRA_IS_EDIT,false);

        ArrayList<String> photos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
        currentIndex = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
        // The menu mode travels under the can-delete key. The default of 0, which is also what
        // start leaves, gives the plain menu.
        menuMode = getIntent().getIntExtra(EXTRA_CAN_DELETE, 0);
        ArrayList<Integer> selectedIndexs = getIntent().getIntegerArrayListExtra(EXTRA_SELECTED_INDEX);

        // A recreated activity replaces every Intent value with its saved copy, so selections
        // toggled before recreation are kept.
        if (savedInstanceState!=null) {
            photos = savedInstanceState.getStringArrayList(EXTRA_PHOTOS);
            currentIndex = savedInstanceState.getInt(EXTRA_CURRENT_INDEX, 0);
            menuMode = savedInstanceState.getInt(EXTRA_CAN_DELETE, 0);
            selectedIndexs = savedInstanceState.getIntegerArrayList(EXTRA_SELECTED_INDEX);
        }
        // Null lists are skipped, so the fields stay empty lists rather than null.
        if (photos!=null) {
            this.photos.addAll(photos);
        }
        if (selectedIndexs!=null) {
            this.selectedIndexes.addAll(selectedIndexs);
        }

        photoViewPager = (PhotoViewPager) findViewById(R.id.photo_view_pager);
        photoViewPager.setIsEdit(isEdit);
        photoViewPager.setOnSingleTapListener(singleTapListener);
        photoViewPager.setPageChangeListener(pageChangeListener);
        photoViewPager.setPhotos(this.photos, currentIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Mode 1 shows the select toggle and mode 2 the delete action. Any other value leaves the
        // base menu.
        switch (menuMode) {
            case 1:
                getMenuInflater().inflate(R.menu.select_menu, menu);
                return true;
            case 2:
                getMenuInflater().inflate(R.menu.single_delete_options_menu, menu);
                return true;
            default:
                return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (menuMode) {
            case 1:
                if (item.getItemId()==R.id.select_menu_select) {
                    if (selectedIndexes.contains(currentIndex)) {
                        // Boxing makes remove drop the matching value rather than the element at
                        // that position. For example, with [4, 2] and currentIndex 2 the list
                        // becomes [4].
                        selectedIndexes.remove(Integer.valueOf(currentIndex));
                        item.setIcon(R.drawable.destination_add_unchecked);
                    } else {
                        selectedIndexes.add(currentIndex);
                        item.setIcon(R.drawable.destination_add_checked);
                    }
                    return true;
                }
                break;
            case 2:
                if(item.getItemId()==R.id.single_delete_options_menu_delete){
                    // The dialog is built on the first delete tap and reused on later ones.
                    if (deleteDialog==null) {
                        deleteDialog = new CommonDialog2(this);
                        deleteDialog.setShowTitle(false);
                        deleteDialog.setMessage(getString(R.string.photo_view_activity_delete_photo_alert));
                        deleteDialog.setConfirmListener(dialogClickListener);
                    }
                    deleteDialog.show();
                    return true;
                }
                break;
            default:
                break;
        }
        // Items not handled above, and every item in the default mode, fall through to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Intent data = new Intent();

        // The pager may still be null if finish runs before onCreate has found it.
        if (photoViewPager != null && photoViewPager.deletedPositions.size() > 0) {
            // deletedPositions is copied into a plain int array and sent under
            // EXTRA_DELETED_INDEXS; for example, [3] becomes int[]{3}.
            int[] indexs = new int[photoViewPager.deletedPositions.size()];
            for (int i = 0; i < photoViewPager.deletedPositions.size(); i++) {
                indexs[i] = photoViewPager.deletedPositions.get(i);
                Log.w("index>", i + " ... ");
            }
            data.putExtra(EXTRA_DELETED_INDEXS, indexs);
        }
        if (menuMode == 1) {
            data.putIntegerArrayListExtra(EXTRA_SELECTED_INDEX, selectedIndexes);
        }
        // The result is RESULT_OK on every exit, including a plain tap, so callers must inspect
        // the extras to learn what changed.
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is stored under the same keys that onCreate reads back.
        outState.putStringArrayList(EXTRA_PHOTOS, photos);
        outState.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        outState.putInt(EXTRA_CAN_DELETE, menuMode);
        outState.putIntegerArrayList(EXTRA_SELECTED_INDEX, selectedIndexes);
    }

    private final PhotoViewPager.OnPageChangeListener pageChangeListener = new PhotoViewPager.OnPageChangeListener() {
        @Override
        public void onPageChanged(int position) {
            currentIndex = position;
        }
    };

    private final PhotoViewPager.OnSingleTapListener singleTapListener = new PhotoViewPager.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            // A single tap closes the viewer through finish, so the results are still returned.
            finish();
            System.gc();
        }
    };

    /**
     * Confirming records the current photo in the pager's deletedPositions, which finish reports to
     * the caller, and closes the screen.
     */
    private final CommonDialog2.OnDialogButtonClickListener dialogClickListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object object) {
            photoViewPager.deletedPositions.add(currentIndex);
            finish();
        }
    };

    /**
     * Passes only the photos and the start index, so menuMode stays 0. Because this uses
     * startActivity, no result is requested.
     */
    public static void start(Context context, int mPosition, ArrayList<String> images) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, mPosition);
        intent.putExtra(PhotoViewActivity.EXTRA_PHOTOS, images);
        context.startActivity(intent);
    }

}
