/*
 * Stacks three layers in one frame: the picture fills it, a centered column holds the title over
 * the subtitle, and the description sits at the bottom edge. The setters only fill a text and
 * switch its visibility, so a caller picks the journal look or the topic look by which texts it
 * sets. The picture is loaded by URL through ImageUtils.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

/**
 * Cover picture of a feed item with its texts over it: a centered title and subtitle (journals), or
 * a description along the bottom (topics, places). Each text shows only while it is set and not
 * blank.
 */
public class FeedTypeDraweeView extends FrameLayout {

    private BaseSimpleDraweeView imageView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    public FeedTypeDraweeView(Context context) {
        super(context);
        initViews(context);
    }

    public FeedTypeDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The order of addView is the drawing order: the picture goes first so every text lies over
     * it. Both text groups share the 16dp side padding.
     */
    private void initViews(Context context) {
        imageView = new BaseSimpleDraweeView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = DisplayUtil.dpToPx(16);
        titleLayout.setPadding(padding, 0, padding, 0);
        titleView = newText(context, 20);
        titleView.setGravity(Gravity.CENTER);
        titleLayout.addView(titleView);
        subTitleView = newText(context, 13);
        subTitleView.setGravity(Gravity.CENTER);
        titleLayout.addView(subTitleView);
        addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // At most two lines, with 12dp left below so the text does not touch the bottom edge.
        descriptionView = newText(context, 14);
        descriptionView.setMaxLines(2);
        descriptionView.setPadding(padding, 0, padding, DisplayUtil.dpToPx(12));
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * White text with a half-transparent black shadow (radius 2, one pixel down) stays readable
     * over light pictures. Each text starts GONE until a setter gives it non-blank text.
     */
    private TextView newText(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(sizeSp);
        textView.setShadowLayer(2, 0, 1, 0x80000000);
        textView.setVisibility(GONE);
        return textView;
    }

    public void setImageUri(String url) {
        ImageUtils.displayImage(url, imageView);
    }

    public void setTitle(String title) {
        show(titleView, title);
    }

    public void setSubTitle(String subTitle) {
        show(subTitleView, subTitle);
    }

    public void setDescription(String description) {
        show(descriptionView, description);
    }

    /**
     * The text is set even when blank, so an old value is replaced before the view hides. A blank
     * subtitle drops out of the centered column, leaving the title alone in the middle.
     */
    private void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(StringUtils2.isBlank(text) ? GONE : VISIBLE);
    }
}
