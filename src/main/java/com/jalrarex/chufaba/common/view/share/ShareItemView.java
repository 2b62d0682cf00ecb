/*
 * Builds the item in code rather than from a layout: both constructors run init, which adds an
 * image view and then a text view beneath it. The setters fill these two views afterwards, and
 * setEmpty blanks them.
 */
package com.jalrarex.chufaba.common.view.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * One platform of a share panel: its icon above its name. An empty item keeps the size of a real
 * one and shows nothing, to fill out a row.
 */
public class ShareItemView extends LinearLayout {

    private ImageView imageView;
    private TextView textView;

    public ShareItemView(Context context) {
        super(context);
        init(context);
    }

    public ShareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = DisplayUtil.dpToPx(12);
        setPadding(0, padding, 0, padding);

        imageView = new ImageView(context);
        // The icon box is a fixed 48dp square, so an item with no drawable keeps the same width
        // and height as one with an icon.
        int size = DisplayUtil.dpToPx(48);
        addView(imageView, new LayoutParams(size, size));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12);
        textView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = DisplayUtil.dpToPx(6);
        addView(textView, textParams);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * The views are blanked rather than hidden, so the item keeps its place and padding. Only
     * clicking is turned off, and a later setOnClickListener call on a View makes it clickable
     * again.
     */
    public void setEmpty() {
        imageView.setImageDrawable(null);
        textView.setText("");
        setClickable(false);
    }
}
