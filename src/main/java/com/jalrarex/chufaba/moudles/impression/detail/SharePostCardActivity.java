/*
 * Builds a shareable postcard for one comment. It reads the comment from the launching intent or
 * saved state, lays out a row of thumbnails, and shows the selected image at content width with a
 * blurred copy behind it. Picking a thumbnail, toggling the user name and returning from
 * PhotoEditViewActivity all go through showImage, which reloads both images and highlights the
 * thumbnail. When the blurred background is set, a delayed handler message captures the scroll
 * view into cardBitmap, which the share, download and more buttons pass to ShareUtils.
 */
package com.jalrarex.chufaba.moudles.impression.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.ImageOptions.ImageOptions;
import com.jalrarex.chufaba.model.PoiImageDesc;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ShareUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.utils.DateUtil;
import com.jalrarex.common.utils.Fglass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePostCardActivity extends BaseActivity {

    /**
     * Extras keys are prefixed with the class name so they stay distinct from other activities'
     * keys; this one also keys the comment in saved instance state.
     */
    public static final String commentExtra = SharePostCardActivity.class.getName() + "_comment";

    /**
     * Index of the thumbnail to show first; onCreate falls back to 0 when the extra is absent.
     */
    public static final String commentIndexExtra = SharePostCardActivity.class.getName() + "_comment_index";

    private PoiCommentVO comment;
    private int initialIndex;
    private ShareUtils shareUtils;
    private List<String> imageUrls;
    /**
     * Per-image options keyed by image URL, supplying description, width and height; it may be
     * null, and showImage checks for that.
     */
    private LinkedHashMap<String, ImageOptions> imageOptionsMap;
    // 缩略图的边长
    private int thumbSize;

    // 缩略图的间距，以及高亮显示时的padding
    private static final int thumbMargin = DisplayUtil.dpToPx(6);
    private static final int thumbPadding = DisplayUtil.dpToPx(2);

    /**
     * Width the main image is scaled to in showImage, and the widest the captured card may be
     * shown in the handler.
     */
    private static final int contentWidth = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32);

    // 图片最大高度
    private static final int maxImageHeight = DisplayUtil.getScreenHeight() - DisplayUtil.dpToPx(272);
    /**
     * Thumbnail currently drawn enlarged; highlightThumb shrinks it back on the next selection,
     * and clearing it skips that reset.
     */
    private View previousSelectedView;
    /**
     * Last captured card; null until the first capture finishes, and recycled before being
     * replaced.
     */
    private Bitmap cardBitmap;
    /**
     * Each message triggers one capture of the card; the message content is ignored, so several
     * pending messages simply capture several times, and the last one wins.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The previous capture is recycled before the new one, so only the current cardBitmap
            // is valid when a share button reads it.
            if (cardBitmap != null && !cardBitmap.isRecycled()) {
                cardBitmap.recycle();
                cardBitmap = null;
            }
            scrollView.setDrawingCacheEnabled(true);
            Bitmap bitmap = DisplayUtil.captureScrollView(scrollView);
            ImageView imageView = getViewById(R.id.center_img);

            RelativeLayout.LayoutParams layoutParams;
            // Height is checked first: with maxImageHeight 1500 and a 1000x2000 capture, scaleRate
            // is 0.75, giving 750x1500. Only the view's size changes; the full-size bitmap is kept
            // for sharing.
            if (bitmap.getHeight() > maxImageHeight) {
                float scaleRate = ((float) maxImageHeight) / bitmap.getHeight();
                int width = (int) (bitmap.getWidth() * scaleRate);
                int height = maxImageHeight;
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            } else if (bitmap.getWidth() > contentWidth) {
                float scaleRate = ((float) contentWidth) / bitmap.getWidth();
                int width = contentWidth;
                int height = (int) (bitmap.getHeight() * scaleRate);
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            } else {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            }
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(bitmap);
            cardBitmap = bitmap;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The intent's extras are read before the comment itself, so the starting index comes only
        // from the intent.
        initialIndex = bundle.getInt(commentIndexExtra, 0);
        if (getIntent().hasExtra(commentExtra)) {
            comment = getIntent().getParcelableExtra(commentExtra);
        }
        // Saved state overrides the intent so that descriptions edited in PhotoEditViewActivity,
        // stored in comment.extra_info, survive recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(commentExtra)) {
            comment = savedInstanceState.getParcelable(commentExtra);
        }
        setContentViewNoToolbar(R.layout.share_post_card);
        // Without a comment the views stay unbound and no card is built.
        if (comment != null) {
            initCard();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(commentExtra, comment);
        super.onSaveInstanceState(outState);
    }

    private LinearLayout idLayout;
    private LinearLayout editLayout;
    private TextView nameText;
    private TextView bottomNameText;

    private ImageView idCheckIcon;
    private TextView idCheckText;

    private ScrollView scrollView;

    /**
     * A logged-out viewer, or anyone but the author, sees the author's name. The author instead
     * gets the edit and ID-toggle controls, with the name left as the layout defines it until
     * toggled.
     */
    private void refreshUserInfo() {
        User user = ChufabaApplication.getCurrentUser();
        if (user == null) {
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(comment.username);
        } else {
            if (user.getId() == comment.user_id) {
                editLayout.setVisibility(View.VISIBLE);
                idLayout.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(comment.username);
            }
        }
    }

    private void initCard() {
        scrollView = getViewById(R.id.container);
        idLayout = getViewById(R.id.card_head_lin_id);
        idCheckIcon = getViewById(R.id.card_head_img_check_id);
        editLayout = getViewById(R.id.card_head_lin_edit);
        nameText = getViewById(R.id.txt_name);
        idCheckText = getViewById(R.id.card_head_txt_check_id);
        bottomNameText = getViewById(R.id.txt_name_bottom);
        shareUtils = new ShareUtils(this);

        // 图片列表
        imageUrls = comment.getImages();
        // Thumbnails and showImage both index into imageUrls, so the tag index stays valid only
        // while this list is not replaced.
        imageOptionsMap = comment.getDict();
        refreshUserInfo();

        // The date text uses a font loaded from the app's assets.
        Typeface securityDigit = Typeface.createFromAsset(getAssets(), "fonts/Rundkursiv.ttf");
        TextView postcardDate = viewCache.getView(R.id.inpression_date);
        postcardDate.setTypeface(securityDigit);

        viewCache.setText(R.id.addr, "@ " + comment.getPoiName());

        // 拼接游玩日期
        if (!StringUtils.isEmpty(comment.travel_date)) {
            // travel_date is split on the dot. The part after the first dot goes through
            // DateUtil.getMonth and is printed first, then the part before it, each followed by a
            // space. Without a dot the layout's date text is kept.
            if (comment.travel_date.indexOf(".") >= 0) {
                String travelInfo = "";
                String strs[] = comment.travel_date.split("\\.");
                travelInfo += (DateUtil.getMonth(strs[1]) + " ");
                travelInfo += (strs[0] + " ");
                viewCache.setText(R.id.inpression_date, travelInfo);
            }
        }

        // 加载缩略图列表
        loadThumbnails();

    }

    public void loadThumbnails() {
        LinearLayout thumbListLay = getViewById(R.id.img_list);

        // 计算缩略图的大小，使得正好填满
        thumbSize = (DisplayUtil.getScreenWidth() - thumbMargin * 7 - DisplayUtil.dpToPx(16) * 2) / 8;

        // 添加缩略图并显示选中的图片
        for (int i = 0; i < imageUrls.size(); i++) {
            String image = imageUrls.get(i);
            BaseSimpleDraweeView thumb = new BaseSimpleDraweeView(this);

            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            thumbParams.rightMargin = thumbMargin;
            thumb.setBackgroundColor(getResources().getColor(R.color.common_white));
            thumb.setLayoutParams(thumbParams);
            // Every thumbnail shares one id so onClick routes them to showImage, while the tag
            // carries its index into imageUrls.
            thumb.setId(R.id.image_box_thumbnail);
            thumb.setOnClickListener(this);
            thumb.setTag(i);

            thumbListLay.addView(thumb);

            ImageUtils.displayImage(image, thumb);
            // If initialIndex is outside the list, nothing is shown or highlighted and no card is
            // captured until a thumbnail is tapped.
            if (i == initialIndex) {
                showImage(thumb);
            }
        }
    }

    /**
     * The selected thumbnail grows by twice thumbPadding, and the padding exposes its white
     * background as a frame. The new view is enlarged before the old one is reset, so if the same
     * view were still stored in previousSelectedView it would be shrunk right back. That is why
     * the refresh paths clear it first.
     */
    private void highlightThumb(View thumb) {
        // 把当前的缩略图放大，显示白色背景，使其突显出来
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize + thumbPadding * 2, thumbSize + thumbPadding * 2);
        thumbParams.rightMargin = thumbMargin;
        thumb.setLayoutParams(thumbParams);
        thumb.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);

        // 把之前高亮的缩略图设回原始大小
        if (previousSelectedView != null) {
            thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            thumbParams.rightMargin = thumbMargin;
            previousSelectedView.setLayoutParams(thumbParams);
            previousSelectedView.setPadding(0, 0, 0, 0);
        }
        previousSelectedView = thumb;
    }

    private String currentImageUrl;
    private View selectedView;

    /**
     * The view's tag selects the URL; currentImageUrl and selectedView are recorded so the edit
     * and ID-toggle paths can find the current image again.
     */
    private void showImage(View view) {
        // 缩略图对应的位置
        int idx = (Integer) view.getTag();

        BaseSimpleDraweeView realImage = getViewById(R.id.img);
        String realImageUrl = imageUrls.get(idx);
        currentImageUrl = realImageUrl;
        selectedView = view;

        // Without options for this URL, the description panel and the image's size keep whatever
        // the previous selection set.
        if (imageOptionsMap != null && imageOptionsMap.containsKey(realImageUrl)) {
            ImageOptions imageOptions = imageOptionsMap.get(realImageUrl);
            if (!StringUtils.isEmpty(imageOptions.getDesc())) {
                getViewById(R.id.texts).setVisibility(View.VISIBLE);
                viewCache.setText(R.id.desc, imageOptions.getDesc());
            } else {
                getViewById(R.id.texts).setVisibility(View.GONE);
            }
            // The height keeps the source aspect ratio at contentWidth: a 2000x1500 image with
            // contentWidth 1016 gives scale 0.508 and height 762.
            float scaleRate = ((float) contentWidth) / imageOptions.getWidth();
            int height = (int) (scaleRate * imageOptions.getHeight());
            realImage.setLayoutParams(new RelativeLayout.LayoutParams(contentWidth, height));
            // The top name label is pinned to the top-left of the image, and the bottom name
            // label to its bottom-left.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.img);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.img);
            nameText.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomNameText.getLayoutParams();
            bottomParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.img);
            bottomParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.img);
            bottomNameText.setLayoutParams(bottomParams);
        }
        ImageUtils.displayImage(realImageUrl, realImage);

        final BaseSimpleDraweeView backgroundImage = getViewById(R.id.img_bg);
        // 背景图使用模糊处理后的图片
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ImageUtils.toImageUrl(realImageUrl, false)))
                .setPostprocessor(new com.facebook.imagepipeline.request.BasePostprocessor() {
                    @Override
                    public void process(Bitmap source) {
                        source = Fglass.doBlur(source, 20, true);
                        super.process(source);
                    }
                })
                .setAutoRotateEnabled(true)
                .build();
        // 背景图加载完成后再生成卡片截图
        backgroundImage.setController(Fresco.newDraweeControllerBuilder().setControllerListener(
                new com.facebook.drawee.controller.BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                        super.onFinalImageSet(id, imageInfo, anim);
                        // The capture runs 500 ms after the background's final image is set, not
                        // immediately. Each selection schedules its own capture, and
                        // setOldController lets the view reuse its previous controller.
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                }).setTapToRetryEnabled(true).setOldController(backgroundImage.getController()).setImageRequest(request).setCallerContext((Object) null).build());

        // 把当前的缩略图设为高亮
        highlightThumb(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_box_thumbnail:
                showImage(v);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.share_pengyouquan:
                // cardBitmap can still be null if no capture has finished; it is passed on as is.
                shareUtils.sharePyq(cardBitmap);
                break;
            case R.id.share_download:
                shareUtils.download(cardBitmap);
                break;
            case R.id.share_more:
                shareUtils.shareComment(true, comment, cardBitmap);
                break;
            case R.id.card_head_lin_edit:
                Intent intent = new Intent(this, PhotoEditViewActivity.class);
                // The cast requires comment.getImages() to return an ArrayList, otherwise a
                // ClassCastException is thrown here.
                intent.putStringArrayListExtra(PhotoEditViewActivity.EXTRA_PHOTOS, (ArrayList<String>) imageUrls);
                // 获取当前图片的位置
                int currentIndex = 0;
                // Finds the last index whose URL equals the shown one; if none matches, index 0 is
                // sent.
                for (int i = 0; i < imageUrls.size(); i++) {
                    String url = imageUrls.get(i);
                    if (url.equals(currentImageUrl)) {
                        currentIndex = i;
                    }
                }
                intent.putExtra(PhotoEditViewActivity.EXTRA_CURRENT_INDEX, currentIndex);
                intent.putExtra(PhotoEditViewActivity.EXTRA_CAN_DELETE, true);
                intent.putExtra(PhotoEditViewActivity.EXTRA_CAN_EDIT, true);
                intent.putExtra(PhotoEditViewActivity.EXTRA_INFO, comment.extra_info);
                intent.putExtra(PhotoEditViewActivity.EXTRA_POI_INFO, comment);
                // Request code 100 is the only one onActivityResult handles.
                startActivityForResult(intent, 100);
                break;
            case R.id.card_head_lin_id:
                // Visibility of the top label decides the toggle, and both labels follow it
                // together. The check icon and the text switch between the show and hide states.
                if (nameText.getVisibility() == View.VISIBLE) {
                    idCheckIcon.setImageResource(R.drawable.postcard_id_uncheck);
                    nameText.setVisibility(View.GONE);
                    idCheckText.setText("显示ID");
                    bottomNameText.setVisibility(View.GONE);
                } else {
                    idCheckIcon.setImageResource(R.drawable.postcard_id_check);
                    nameText.setText(comment.username);
                    bottomNameText.setText(comment.username);
                    nameText.setVisibility(View.VISIBLE);
                    bottomNameText.setVisibility(View.VISIBLE);
                    idCheckText.setText("隐藏ID");
                }
                // 强制刷新
                previousSelectedView = null;
                showImage(selectedView);
                break;
        }
    }

    /**
     * Builds one JSON object keyed by each description's key, holding w, h and intro. Duplicate
     * keys keep the later entry. A JSONException stops the loop, but the entries already added are
     * still saved. An empty list stores an empty string.
     */
    private void saveImageDescs(List<PoiImageDesc> info) {
        JSONObject imageDescs = new JSONObject();
        if (info.size() > 0) {
            try {
                for (int i = 0; i < info.size(); i++) {
                    JSONObject imgDesc = new JSONObject();
                    imgDesc.put("w", info.get(i).getWidth());
                    imgDesc.put("h", info.get(i).getHeigth());
                    imgDesc.put("intro", info.get(i).getValue());
                    imageDescs.put(info.get(i).getKey(), imgDesc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            comment.extra_info = imageDescs.toString();
        } else {
            comment.extra_info = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // resultCode is not checked, so any returned intent for request 100 updates the
        // descriptions.
        if (result != null) {
            if (requestCode == 100) {
                saveImageDescs(result.<PoiImageDesc>getParcelableArrayListExtra(PhotoEditViewActivity.EXTRA_INFO));
                // The option map is re-read from the comment after extra_info is replaced, then
                // the current image is shown again with the highlight reset cleared.
                imageOptionsMap = comment.getDict();
                // 强制刷新
                previousSelectedView = null;
                showImage(selectedView);
            }
        }
    }

}
