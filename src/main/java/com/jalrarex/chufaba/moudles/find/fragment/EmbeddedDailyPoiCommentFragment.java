/*
 * Shows one place-comment card with place name, description, author name, avatar and background
 * image, plus a mirrored, blurred copy of the background. The comment data can arrive through
 * setPoiComment before or after the view exists, and it survives saved state. When the background
 * image loads, a portrait image swaps the weights of the left and right columns once per view.
 * Taps on the card are passed to an optional PoiCommentClickListener.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.drawable.RoundedBitmapDrawable;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class EmbeddedDailyPoiCommentFragment extends BaseFragment {

    /**
     * Saved in onSaveInstanceState and restored in onCreate under the same class-name-based key,
     * so the card can be rebuilt after recreation.
     */
    private PoiCommentVO poiComment;

    private TextView nameView;
    private TextView descView;
    private BaseSimpleDraweeView avatarView;
    private TextView userNameView;
    private BaseSimpleDraweeView backgroundView;
    private ImageView blurredImage;
    private PoiCommentClickListener clickListener;
    /**
     * Reset in initViews, so each new view hierarchy can have its column weights swapped once.
     */
    private boolean weightsSwapped;

    public void setClickListener(PoiCommentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The key must match the one written in onSaveInstanceState. The value is read before
        // super.onCreate.
        if (savedInstanceState != null) {
            poiComment = savedInstanceState.getParcelable(EmbeddedDailyPoiCommentFragment.class.getName() + "_poi_vo");
            LogUtils.error("onCreate ", savedInstanceState + ",  " + poiComment);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EmbeddedDailyPoiCommentFragment.class.getName() + "_poi_vo", poiComment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.embeded_daily_pc_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(EmbeddedDailyPoiCommentFragment.this);
                }
            }
        });
        nameView = (TextView) rootView.findViewById(R.id.poi_name);
        descView = (TextView) rootView.findViewById(R.id.desc);
        // Runs after the first layout pass, when descView has a real height to derive the line
        // limit from.
        descView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        avatarView = (BaseSimpleDraweeView) rootView.findViewById(R.id.user_avatar_drawee_view);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
        backgroundView = (BaseSimpleDraweeView) rootView.findViewById(R.id.source_drawee_view);
        blurredImage = (ImageView) rootView.findViewById(R.id.gaussian_image_view);
        weightsSwapped = false;
        // Binds the comment only if setPoiComment or restored state supplied one before the view
        // existed.
        if (poiComment != null) {
            bindView(poiComment);
        }
    }

    // Limits the description to as many lines as fit its laid-out height
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so the limit is computed once. Max lines = height / line height in
            // integer math, e.g. 300 px / 42 px gives 7 lines, and the rest is ellipsized at the
            // end.
            CommonUtils.removeGlobalLayoutListener(descView, this);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            descView.setMaxLines(descView.getHeight() / descView.getLineHeight());
        }
    };

    /**
     * Before onCreateView nameView is null, so the value is stored and bound later in initViews.
     * Afterwards it is stored and bound directly, so saved state keeps the latest value.
     */
    public void setPoiComment(PoiCommentVO poiCommentVO) {
        poiComment = poiCommentVO;
        if (nameView != null) {
            bindView(poiCommentVO);
        }
    }

    /**
     * Handles the loaded background bitmap. A failed load leaves the blurred view and the column
     * weights unchanged.
     */
    private ImageUtils.LoadCallback imageCallback = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(Object key, Bitmap bitmap) {
            if (bitmap != null) {
                // A portrait bitmap (taller than wide) triggers the one-time column weight swap.
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    swapLayoutWeights();
                }
                Matrix matrix = new Matrix();
                // preScale(-1, 1) flips horizontally, so the blurred copy is a mirror image of the
                // background.
                matrix.preScale(-1, 1);
                Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                Bitmap blurredBitmap = null;
                try {
                    // Radius 50. The third argument is true only when createBitmap produced a new
                    // bitmap. Any blur failure is swallowed and leaves null, which
                    // showBlurredImage ignores.
                    blurredBitmap = BitmapBlur.getInstance().blur(bm, 50f, bm != bitmap);
                } catch (Throwable t) {}
                showBlurredImage(blurredBitmap);
            }
        }

        @Override
        public void onFail(Object key) {

        }
    };

    /**
     * Blank text fields leave the previous text in place instead of clearing it. Avatar and
     * background are requested on every bind.
     */
    private void bindView(PoiCommentVO poiCommentVO) {
        if (poiCommentVO != null) {
            if (! StringUtils2.isBlank(poiCommentVO.poi_name)) {
                nameView.setText(poiCommentVO.poi_name);
            }
            if (! StringUtils2.isBlank(poiCommentVO.desc)) {
                descView.setText(poiCommentVO.desc);
            }
            if (! StringUtils2.isBlank(poiCommentVO.username)) {
                userNameView.setText(poiCommentVO.username);
            }
            ImageUtils.displayAvatar(poiCommentVO.avatar, avatarView);
            ImageUtils.displayImage(poiCommentVO.background, backgroundView, imageCallback, null);
        }
    }

    /**
     * Posting queues the update on the view's message queue, so the drawable is set on the UI
     * thread whatever thread the callback used.
     */
    private void showBlurredImage(final Bitmap bitmap) {
        if (bitmap != null && blurredImage != null) {
            blurredImage.post(new Runnable() {
                @Override
                public void run() {
                    blurredImage.setImageDrawable(RoundedBitmapDrawable.create(bitmap));
                }
            });
        }
    }

    private void swapLayoutWeights() {
        final View rootView = getView();
        if (rootView != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // getView() is read again because the view may be gone by the time the
                    // runnable runs. The weights are swapped at most once per view.
                    View rootView = EmbeddedDailyPoiCommentFragment.this.getView();
                    if (rootView != null && !weightsSwapped) {
                        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) rootView.findViewById(R.id.left_layout).getLayoutParams();
                        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rootView.findViewById(R.id.right_layout).getLayoutParams();
                        float leftWeight = leftParams.weight;
                        leftParams.weight = rightParams.weight;
                        rightParams.weight = leftWeight;
                        rootView.findViewById(R.id.left_layout).setLayoutParams(leftParams);
                        rootView.findViewById(R.id.right_layout).setLayoutParams(rightParams);
                        weightsSwapped = true;
                    }
                }
            });
        }
    }

    /**
     * Receives the fragment itself, so one listener can serve several embedded cards.
     */
    public interface PoiCommentClickListener {
        void onClick(EmbeddedDailyPoiCommentFragment fragment);
    }
}
