/*
 * Shows a full-screen pager of photos passed in the launching intent, each with a short
 * description, and lets the caller decide whether the user may edit descriptions, delete photos,
 * or download a photo and open the postcard screen. Descriptions live in imageDescs, keyed by
 * photo path, either parsed from the JSON extra or created blank for each path. showPage loads the
 * current page's text into the edit field, and the editor action or the confirm button writes it
 * back through updateDesc. Deleting removes both the path and its description and records the
 * pager index. finish returns those indexes and the whole description list as RESULT_OK. Downloads
 * run in a BitmapLoadTask that reports back through the handler.
 */
package com.jalrarex.chufaba.moudles.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.image.BitmapLoadTask;
import com.jalrarex.chufaba.common.view.ClickScaleImageView;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.common.view.util.DescribeTextWatcher;
import com.jalrarex.chufaba.model.PoiImageDesc;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.impression.detail.SharePostCardActivity;
import com.jalrarex.chufaba.moudles.journal.view.JournalEditFrameLayout;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEditViewActivity extends Activity implements View.OnClickListener {
    /**
     * The photos, current index, can-delete and can-edit keys are built from PhotoViewActivity's
     * simple name, while the poi-info and info keys use this class's name.
     */
    public static final String EXTRA_PHOTOS = PhotoViewActivity.class.getSimpleName() + "_photos";
    public static final String EXTRA_CURRENT_INDEX = PhotoViewActivity.class.getSimpleName() + "_current_index";
    public static final String EXTRA_POI_INFO = PhotoEditViewActivity.class.getSimpleName() + "_extra_poi_info";
    public static final String EXTRA_CAN_DELETE = PhotoViewActivity.class.getSimpleName() + "_can_delete";
    public static final String EXTRA_CAN_EDIT = PhotoViewActivity.class.getSimpleName() + "_can_edit";
    public static final String EXTRA_INFO = PhotoEditViewActivity.class.getSimpleName() + "_extra_info";

    private List<String> photoPaths;
    private boolean canDelete;
    private boolean canEdit;
    private String infoJson;
    private DescribeTextWatcher textWatcher;
    private BitmapLoadTask downloadTask;
    private int currentIndex;
    private PhotoPagerAdapter pagerAdapter;
    private TextView numberText;
    private ViewPager viewPager;
    private RelativeLayout deleteLayout;
    private RelativeLayout groupLayout;
    private ClickScaleImageView downloadButton;
    private ClickScaleImageView postcardButton;
    private EditText describeEdit;
    private Button confirmButton;
    private CommonDialog2 deleteDialog;
    /**
     * Each entry is the pager index at the moment of deletion, counted in the list as it was after
     * earlier deletions.
     */
    private List<Integer> deletedIndexes = new ArrayList<>();
    private JournalEditFrameLayout editFrameLayout;
    /**
     * One entry per described photo; the key is matched against photoPaths entries by equals.
     */
    private ArrayList<PoiImageDesc> imageDescs = new ArrayList<>();
    private PoiCommentVO poiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit_view);
        photoPaths = getIntent().getExtras().getStringArrayList(EXTRA_PHOTOS);
        currentIndex = getIntent().getExtras().getInt(EXTRA_CURRENT_INDEX);
        canDelete = getIntent().getExtras().getBoolean(EXTRA_CAN_DELETE);
        canEdit = getIntent().getExtras().getBoolean(EXTRA_CAN_EDIT);
        infoJson = getIntent().getExtras().getString(EXTRA_INFO);
        poiInfo = (PoiCommentVO) getIntent().getExtras().getParcelable(EXTRA_POI_INFO);
        // Descriptions must exist before initViews, because initViews calls showPage, which reads
        // them.
        imageDescs.addAll(parseImageDescs());
        initViews();
    }

    private List<PoiImageDesc> parseImageDescs() {
        List<PoiImageDesc> list = new ArrayList<>();
        if (!StringUtils2.isBlank(infoJson)) {
            try {
                JSONObject object = new JSONObject(infoJson);
                // Each top-level key is taken as a photo key, and its value must be a string that
                // itself parses as a JSON object with optional intro, w and h; missing fields
                // become "" and 0.
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    JSONObject obj = new JSONObject(object.getString(key));
                    list.add(new PoiImageDesc(key, obj.optString("intro"), obj.optInt("w"), obj.optInt("h")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without the JSON extra, every photo gets an entry with an empty description and zero
            // size, so later updates find a matching key.
            for (int i = 0; i < photoPaths.size(); i++) {
                list.add(new PoiImageDesc(photoPaths.get(i), "", 0, 0));
            }
        }
        return list;
    }

    private void updateDesc(String key, String value) {
        for (int i = 0; i < imageDescs.size(); i++) {
            // Every entry with a matching key is updated, not just the first; a key with no entry
            // is ignored.
            if (imageDescs.get(i).getKey().equals(key)) {
                imageDescs.get(i).setValue(value);
            }
        }
    }

    private String getDesc(String key) {
        String s = "";
        for (int i = 0; i < imageDescs.size(); i++) {
            // The scan runs to the end, so if a key occurs twice the last entry's value is
            // returned; with no match the result is "".
            s = imageDescs.get(i).getKey().equals(key) ? imageDescs.get(i).getValue() : s;
        }
        return s;
    }

    private void removeDesc(String key) {
        for (int i = 0; i < imageDescs.size(); i++) {
            if (imageDescs.get(i).getKey().equals(key)) {
                imageDescs.remove(i);
                // Stepping back re-checks the element that shifted into slot i, so consecutive
                // duplicates are all removed.
                i--;
            }
        }
    }

    private DraweePhotoView.PhotoSingleClickListener singleClickListener = new DraweePhotoView.PhotoSingleClickListener() {
        @Override
        public void onSingleClick(DraweePhotoView photoView) {
            finish();
        }
    };

    private void showPage(int pageIndex) {
        // An index past the end, as after the last photo is deleted, leaves the field as it was.
        if (pageIndex < photoPaths.size()) {
            // Detached first so that the setText calls below are not taken as user typing; it is
            // reattached only in the editable branch, so in read-only mode it stays off.
            describeEdit.removeTextChangedListener(textWatcher);
            String desc = getDesc(photoPaths.get(pageIndex));
            // Read-only mode: no confirm button, no focus, and a pen icon shown only beside a
            // non-blank description.
            if (!canDelete) {
                confirmButton.setVisibility(View.GONE);
                if (!StringUtils2.isBlank(desc)) {
                    describeEdit.setText(desc);
                }
                describeEdit.setHint("");
                if (StringUtils2.isBlank(desc)) {
                    describeEdit.setText("");
                    describeEdit.setCompoundDrawables(null, null, null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.poi_edit_pen_impression);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    describeEdit.setCompoundDrawables(drawable, null, null, null);
                }
                describeEdit.setFocusable(false);
            } else {
                if (!StringUtils2.isBlank(desc)) {
                    describeEdit.setText(desc);
                    describeEdit.setSelection(desc.length());
                    // The watcher is given the loaded text before it is reattached.
                    textWatcher.setCurrentText(desc);
                } else {
                    describeEdit.setText("");
                    // A blank description shows the hint text instead.
                    describeEdit.setHint("添加描述(限40字)");
                }
                describeEdit.addTextChangedListener(textWatcher);
            }
        }
    }

    private void initViews() {
        textWatcher = new DescribeTextWatcher();
        pagerAdapter = new PhotoPagerAdapter();

        confirmButton = (Button) findViewById(R.id.photo_edit_btn_confirm);
        confirmButton.setOnClickListener(this);
        describeEdit = (EditText) findViewById(R.id.photo_edit_edit_describe);
        describeEdit.setOnEditorActionListener(editorActionListener);
        describeEdit.addTextChangedListener(textWatcher);
        numberText = (TextView) findViewById(R.id.photo_edit_txt_number);
        viewPager = (ViewPager) findViewById(R.id.photo_edit_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Set before showPage and the counter so both match the starting page; the counter is
        // 1-based, e.g. index 0 of 5 shows "1/5".
        viewPager.setCurrentItem(currentIndex);
        numberText.setText(toPageNumber(currentIndex) + "/" + photoPaths.size());

        deleteLayout = (RelativeLayout) findViewById(R.id.photo_edit_rela_delete);
        deleteLayout.setOnClickListener(this);

        groupLayout = (RelativeLayout) findViewById(R.id.photo_view_group);
        groupLayout.setVisibility(View.VISIBLE);
        downloadButton = (ClickScaleImageView) findViewById(R.id.photo_view_download);
        postcardButton = (ClickScaleImageView) findViewById(R.id.photo_view_postcard);
        downloadButton.setOnClickListener(this);
        postcardButton.setOnClickListener(this);

        editFrameLayout = (JournalEditFrameLayout) findViewById(R.id.photo_edit_view_layout);

        showPage(currentIndex);

        if (canDelete) {
            editFrameLayout.setOnKeyboardSizeChange(new JournalEditFrameLayout.OnKeyboardSizeChangeListener() {
                @Override
                public void onKeyboardSizeChanged(int oldw, int oldh, int w, int h) {
                    // Only in delete mode: when the layout gets shorter the confirm button is
                    // hidden, and when it grows back it is shown.
                    if (h < oldh) {
                        confirmButton.setVisibility(View.INVISIBLE);
                    } else {
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The download and postcard group only stays visible when neither canDelete nor canEdit is
        // set.
        if (canDelete || canEdit) {
            groupLayout.setVisibility(View.GONE);
        }
        // The delete control only stays visible when canDelete is true and canEdit is false.
        if (!canDelete || canEdit) {
            deleteLayout.setVisibility(View.GONE);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reloads the description for the new page and then updates the counter, e.g. position
            // 2 of 4 shows "3/4".
            showPage(position);
            numberText.setText(toPageNumber(position) + "/" + photoPaths.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    // Saves the description when the IME action or one of the listed key codes arrives.
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // With a null event, the three key-code tests all pass, so only IME_ACTION_DONE can
            // get through.
            if (actionId != EditorInfo.IME_ACTION_DONE
                    && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    && (event == null || event.getKeyCode() != 0)
                    && (event == null || event.getKeyCode() != 1)) {
                return false;
            }
            // Saves under the path of the page showing now, so the text is tied to the photo the
            // user is looking at.
            updateDesc(photoPaths.get(viewPager.getCurrentItem()), view.getText().toString());
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            ToastUtils.showMessage("已添加");
            return true;
        }
    };

    private int toPageNumber(int index) {
        return index + 1;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The deleted-indexes extra is added only after at least one deletion. Deleting index 2 of
        // 5 and then the page that slid into index 2 returns [2, 2].
        if (viewPager != null && deletedIndexes.size() > 0) {
            int[] indexes = new int[deletedIndexes.size()];
            for (int i = 0; i < deletedIndexes.size(); i++) {
                indexes[i] = deletedIndexes.get(i);
                Log.w("index>", i +" ... ");
            }
            intent.putExtra(PhotoViewActivity.EXTRA_DELETED_INDEXS, indexes);
        }
        // The description list is always returned, changed or not, and the result is always
        // RESULT_OK, including when finish runs because the last photo was deleted or the photo
        // was tapped.
        intent.putExtra(EXTRA_INFO, imageDescs);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a download that was started has a task to cancel.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The message whose what is 1000 carries the downloaded file path and hands it to
            // insertImageToMediaStore with 1100 as the code to report back. 1100 shows the saved
            // message, and any other code shows the failure message.
            if (msg.what == 1000) {
                String downloadPath = (String) msg.obj;
                DisplayUtil.insertImageToMediaStore(PhotoEditViewActivity.this, downloadPath, handler, 1100);
            } else if (msg.what == 1100) {
                ToastUtils.showMessage("已保存到相册");
            } else {
                ToastUtils.showMessage("图片下载失败,本地图库中可能已存在");
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_edit_rela_delete:
                // The dialog is built once and reused; isShowing stops a second tap from stacking
                // it.
                if (deleteDialog == null) {
                    deleteDialog = new CommonDialog2(this);
                    deleteDialog.setShowTitle(false);
                    deleteDialog.setMessage("确定删除此图片？");
                    deleteDialog.setConfirmText(getResources().getString(R.string.common_delete));
                    deleteDialog.setConfirmListener(deleteConfirmListener);
                }
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
                break;
            case R.id.photo_view_download:
                ToastUtils.showMessage("开始下载");
                downloadTask = new BitmapLoadTask(this, handler);
                // Downloads the photo at the pager's current position; only the most recent task
                // is kept for cancelling.
                downloadTask.execute(photoPaths.get(viewPager.getCurrentItem()));
                break;
            case R.id.photo_view_postcard:
                // The postcard screen receives poiInfo plus the current pager index; without
                // poiInfo the user only gets a toast.
                if (poiInfo != null) {
                    Intent intent = new Intent(this, SharePostCardActivity.class);
                    intent.putExtra(SharePostCardActivity.commentExtra, poiInfo);
                    intent.putExtra(SharePostCardActivity.commentIndexExtra, viewPager.getCurrentItem());
                    startActivity(intent);
                } else {
                    ToastUtils.showMessage("本张图片暂不支持明信片模式");
                }
                break;
            case R.id.photo_edit_btn_confirm:
                updateDesc(photoPaths.get(viewPager.getCurrentItem()),describeEdit.getText().toString());
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                ToastUtils.showMessage("已添加");
                break;
            default:
                break;
        }
    }

    private CommonDialog2.OnDialogButtonClickListener deleteConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object object) {
            // The order matters. The index is recorded and the description removed while the path
            // is still in photoPaths, because removeDesc needs that path as its key. Only then is
            // the path dropped and the pager refreshed.
            if (photoPaths.size() > viewPager.getCurrentItem()) {
                deletedIndexes.add(viewPager.getCurrentItem());
                removeDesc(photoPaths.get(viewPager.getCurrentItem()));
                photoPaths.remove(viewPager.getCurrentItem());
                pagerAdapter.notifyDataSetChanged();
                if (photoPaths.size() > 0) {
                    // After notifyDataSetChanged the pager's current item is the page that took
                    // the deleted one's place, so the text and counter follow it.
                    showPage(viewPager.getCurrentItem());
                    numberText.setText(toPageNumber(viewPager.getCurrentItem()) + "/" + photoPaths.size());
                }
            }
            // Deleting the last photo closes the screen, which returns the result through finish.
            if (photoPaths.size() <= 0) {
                finish();
            }
        }
    };

    class PhotoPagerAdapter extends PagerAdapter {
        // Number of existing pages still to be reported as changed after a data change.
        private int pendingRefreshCount;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        public View createPageView(ViewGroup container, int position) {
            DraweePhotoView imageView = new DraweePhotoView(container.getContext());
            imageView.setSingleClickListener(singleClickListener);
            // A position outside photoPaths gets the default image instead of a photo.
            if (position >= 0 && position < photoPaths.size()) {
                ImageUtils.setPhotoImage(photoPaths.get(position), imageView);
            } else {
                ImageUtils.setPhotoResImage(R.drawable.image_default, imageView);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as createPageView returns it.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default answer keeps cached pages, so after a deletion they would still show
            // removed photos. Instead, the first pendingRefreshCount calls return POSITION_NONE,
            // which makes the pager destroy and rebuild those pages. For example, with three
            // attached pages the first three calls do this.
            if (pendingRefreshCount > 0) {
                pendingRefreshCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Counts the pages the pager holds now, before the base call makes it ask
            // getItemPosition about each one.
            pendingRefreshCount = viewPager.getChildCount();
            super.notifyDataSetChanged();
        }
    }
}
