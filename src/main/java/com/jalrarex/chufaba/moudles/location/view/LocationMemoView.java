/*
 * Shows one memo as a list row inside a SwipeScrollView, with an optional image, memo text and a
 * delete area. setData chooses the text from the alarm time and detail, adds a clock icon when an
 * alarm is set, and turns off scrolling for read-only memos. Callers attach click listeners with a
 * tag so that one shared listener can tell which memo was tapped.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.SwipeScrollView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class LocationMemoView extends LinearLayout {

    private Context context;

    private BaseSimpleDraweeView imageView;
    private TextView memoText;
    private LinearLayout deleteLayout;
    LinearLayout contentLayout;
    private SwipeScrollView scrollView;

    public LocationMemoView(Context context) {
        this(context, null);
    }

    public LocationMemoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationMemoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.location_list_item_memo, this, true);
        imageView = (BaseSimpleDraweeView) findViewById(R.id.plan_detail_item_memo_image);
        scrollView = (SwipeScrollView) findViewById(R.id.scroll_layout);
        memoText = (TextView) findViewById(R.id.plan_detail_item_memo);
        deleteLayout = (LinearLayout) findViewById(R.id.plan_detail_item_memo_delete);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // Fixes the content width to the screen width minus DisplayUtil.dpToPx(80), whatever width
        // the inflated layout gave it.
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(80);
        contentLayout.setLayoutParams(params);
    }

    /**
     * Memo text is set from the alarm time and detail. Without either, memoText is cleared.
     */
    public void setData(LocationMemo memo) {
        if (memo != null) {
            // Set on every call, so a view that is reused for another memo does not keep the
            // previous memo's scroll state.
            scrollView.setScrollDisabled(memo.isReadOnly());

            String url = memo.getFirstImageUrl();
            // The same url check later decides whether image tags are stripped from the detail
            // text.
            if (!StringUtils2.isBlank(url)) {
                imageView.setVisibility(VISIBLE);
                ImageUtils.displayImage(url, imageView);
            } else {
                imageView.setVisibility(GONE);
            }

            if (!StringUtils2.isBlank(memo.alarmTime) && !StringUtils2.isBlank(memo.detail)) {
                String detail;
                if (!StringUtils2.isBlank(url)) {
                    // Four leading spaces: the ImageSpan below covers the first one, and the rest
                    // separate the clock icon from the text.
                    detail = "    " + StringUtils2.stripImageTags(memo.detail);
                } else {
                    detail = "    " + memo.detail;
                }
                SpannableString spannableString = new SpannableString(detail);
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.clock_note);
                // ALIGN_BASELINE places the bottom of the icon on the text baseline; the bitmap is
                // decoded again on each call.
                ImageSpan span = new ImageSpan(context, b, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.common_green));
                spannableString.setSpan(colorSpan, 2, 2 + "".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                memoText.setText(spannableString);
            } else if (!StringUtils2.isBlank(memo.alarmTime)) {
                // Alarm without detail: two spaces, with the first replaced by the icon, so only
                // the clock shows.
                String detail = "  " + "";
                SpannableString spannableString = new SpannableString(detail);
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.clock_note);
                ImageSpan span = new ImageSpan(context, b, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.common_green));
                spannableString.setSpan(colorSpan, 2, 2 + "".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                memoText.setText(spannableString);
            } else if (!StringUtils2.isBlank(memo.detail)) {
                String detail;
                if (!StringUtils2.isBlank(url)) {
                    detail = StringUtils2.stripImageTags(memo.detail);
                } else {
                    detail = memo.detail;
                }
                memoText.setText(detail);
            } else {
                memoText.setText("");
            }

            if (memo.isReadOnly()) {
                scrollView.setScrollDisabled(true);
            }
        } else {
            // With a null memo only the delete listener is cleared; the image, text and scroll
            // state keep their last values.
            deleteLayout.setOnClickListener(null);
        }
    }

    /**
     * The tag travels with the view, so a shared listener can read it from the clicked view to
     * find the matching memo.
     */
    public void setDeleteClickListener(Object tag, OnClickListener listener) {
        deleteLayout.setTag(tag);
        deleteLayout.setOnClickListener(listener);
    }

    public void setContentClickListener(Object tag, OnClickListener listener) {
        contentLayout.setTag(tag);
        contentLayout.setOnClickListener(listener);
    }
}
