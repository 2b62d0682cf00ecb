/*
 * A title bar view that inflates a fixed layout into itself, looks up its child views once, and
 * then lets callers change the back icon, title, hint title, left and right texts, three right
 * icons, the bottom divider and the background. Most setters return the bar itself so calls can be
 * chained; the background setters return nothing. A tap on the back icon goes to the hosting
 * Activity's onBackPressed until a caller installs another listener. Several setters change more
 * than one child at once, so a later call can undo part of an earlier one; for example, a
 * background call resets the title color and back icon.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.magicindicator.controller.MagicIndicator;

/**
 * 说明：导航栏
 */

public class CommonNavigationBar extends FrameLayout {
    /**
     * Child view references filled in once by initView from the inflated layout, so every setter
     * relies on the layout defining the matching id.
     */
    private ImageView backIcon;
    private TextView titleText;
    private TextView hintTitleText;
    private TextView leftText;
    private TextView rightText;
    private ImageView rightIcon;
    private ImageView rightIcon2;
    private ImageView rightIcon3;
    private View bottomLine;
    private View rootLayout;
    private Context mContext;
    private MagicIndicator titleIndicator;
    public static boolean isClicked = false;
    private String routeId, index, pointId;

    public enum DOWNLOAD_STATUS {
        DOWNLOAD_STATUS_NORMAL,
        DOWNLOAD_STATUS_DOWNLOADING,
        DOWNLOAD_STATUS_DOWNLOAD_FINISH,
    }

    /**
     * This is the only constructor, so the bar is built from XML, and its children are ready as
     * soon as it returns.
     */
    public CommonNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflating with this as the root adds the layout's views as children of this FrameLayout,
        // which is why the lookups below search the bar itself.
        LayoutInflater.from(getContext()).inflate(R.layout.view_navigation_bar_layout, this);
        bottomLine = findViewById(R.id.nav_bottom_line);
        rootLayout = findViewById(com.jalrarex.chufaba.R.id.root_layout);
        titleText = (TextView) findViewById(R.id.title_text);
        hintTitleText = (TextView) findViewById(R.id.hint_title_text);
        leftText = (TextView) findViewById(R.id.left_text);
        rightText = (TextView) findViewById(R.id.right_text);
        backIcon = (ImageView) findViewById(R.id.back_icon);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon2 = (ImageView) findViewById(R.id.right_icon_2);
        rightIcon3 = (ImageView) findViewById(R.id.right_icon_3);
        titleIndicator = (MagicIndicator) findViewById(R.id.title_indicator);
        // The default back action casts the view's context to Activity, so the bar must be created
        // with an Activity context or a tap on the back icon throws a ClassCastException.
        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    /**
     * 返回键监听
     *
     * @param listener
     */
    public CommonNavigationBar setBackOnClickListener(OnClickListener listener) {
        // Replaces the default listener set in initView, so back presses no longer reach the
        // Activity unless the new listener forwards them.
        backIcon.setOnClickListener(listener);
        return this;
    }

    /**
     * 隐藏返回键
     */
    public CommonNavigationBar hideBackIcon() {
        backIcon.setVisibility(View.GONE);
        return this;
    }

    /**
     * 显示返回键
     */
    public CommonNavigationBar showBackIcon() {
        backIcon.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 设置返回键图标
     */
    public CommonNavigationBar setBackIconResource(int resId) {
        backIcon.setImageResource(resId);
        return this;
    }


    /**
     * 隐藏NavBar底部分割线
     */
    public CommonNavigationBar hideBottomLine() {
        bottomLine.setVisibility(View.GONE);
        return this;
    }

    /**
     * Returns the indicator child itself; apart from its alpha, the bar does not configure it.
     */
    public MagicIndicator getTitleIndicator() {
        return titleIndicator;
    }

    /**
     * View alpha runs from 0, invisible, to 1, opaque, and applies to the whole indicator.
     */
    public void setTitleIndicatorAlpha(float a) {
        titleIndicator.setAlpha(a);
    }

    /**
     * 显示NavBar底部分割线
     */
    public CommonNavigationBar showBottomLine() {
        bottomLine.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 显示NavBar分割线和设置颜色
     */
    public CommonNavigationBar showBottomLineAndColor(int color) {
        bottomLine.setVisibility(View.VISIBLE);
        bottomLine.setBackgroundColor(color);
        return this;
    }

    /**
     * 设置标题
     */
    public CommonNavigationBar setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    /**
     * Title and hint title keep separate alphas, so callers can fade one out while fading the
     * other in.
     */
    public CommonNavigationBar setTitleAlpha(float alpha) {
        titleText.setAlpha(alpha);
        return this;
    }

    public float getTitleAlpha() {
        return titleText.getAlpha();
    }

    public float getHintTitleAlpha() {
        return hintTitleText.getAlpha();
    }

    /**
     * Scrolls the text inside the title view horizontally by this many pixels without moving the
     * view itself.
     */
    public CommonNavigationBar setTitleScrollX(int scrollx) {
        titleText.setScrollX(scrollx);
        return this;
    }

    /**
     * 设置标题颜色
     */
    public CommonNavigationBar setTitleColor(int color) {
        // The background methods below also set the title color, so a color set here can be
        // overwritten by a later background call.
        titleText.setTextColor(color);
        return this;
    }

    public CommonNavigationBar setHintTitleText(String title) {
        hintTitleText.setText(title);
        return this;
    }

    public TextView getHintTitleText() {
        return hintTitleText;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public CommonNavigationBar setHintTitleAlpha(float alpha) {
        hintTitleText.setAlpha(alpha);
        return this;
    }

    public CommonNavigationBar showRightText() {
        rightText.setVisibility(View.VISIBLE);
        return this;
    }

    public CommonNavigationBar setRightTextColor(int color) {
        rightText.setTextColor(color);
        return this;
    }

    /**
     * 隐藏右侧文字
     */
    public CommonNavigationBar hideRightText() {
        rightText.setVisibility(View.GONE);
        return this;
    }

    /**
     * 设置右侧文字
     *
     * @param text
     */
    public CommonNavigationBar setRightText(String text) {
        rightText.setText(text);
        return this;
    }

    /**
     * Shows the right text in the same call, while setRightText leaves its visibility as it is.
     */
    public CommonNavigationBar setRightTextAndClor(String text, int color) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
        rightText.setTextColor(color);
        return this;
    }

    /**
     * 获取右侧文字View
     *
     * @return
     */
    public TextView getRightText() {
        // Besides returning the view, this makes the right text visible, so even a call made only
        // to read it shows it.
        rightText.setVisibility(View.VISIBLE);
        return rightText;
    }

    /**
     * 右边文字事件
     */
    public CommonNavigationBar setRightTextClickListener(OnClickListener listener) {
        rightText.setOnClickListener(listener);
        return this;
    }

    /**
     * 显示右图1
     *
     * @return
     */
    public CommonNavigationBar showRightIcon() {
        rightIcon.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 显示右图2
     *
     * @return
     */
    public CommonNavigationBar showRightIcon2() {
        rightIcon2.setVisibility(View.VISIBLE);
        return this;
    }

    public CommonNavigationBar showRightIcon3() {
        rightIcon3.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 隐藏右图3
     *
     * @return
     */
    public CommonNavigationBar hideRightIcon3() {
        rightIcon3.setVisibility(View.GONE);
        return this;
    }

    /**
     * 隐藏右图1
     *
     * @return
     */
    public CommonNavigationBar hideRightIcon() {
        rightIcon.setVisibility(View.GONE);
        return this;
    }

    /**
     * 隐藏右图2
     *
     * @return
     */
    public CommonNavigationBar hideRightIcon2() {
        rightIcon2.setVisibility(View.GONE);
        return this;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    public ImageView getRightIcon2() {
        return rightIcon2;
    }

    public ImageView getRightIcon3() {
        return rightIcon3;
    }

    /**
     * 设置右图1
     *
     * @param resId
     */
    public CommonNavigationBar setRightIconResource(int resId) {
        // Setting an image also shows the icon, so no separate showRightIcon call is needed.
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(resId);
        return this;
    }

    /**
     * 设置右图2
     *
     * @param resId
     */
    public CommonNavigationBar setRightIcon2Resource(int resId) {
        rightIcon2.setVisibility(View.VISIBLE);
        rightIcon2.setImageResource(resId);
        return this;
    }

    public CommonNavigationBar setRightIcon3Resource(int resId) {
        rightIcon3.setVisibility(View.VISIBLE);
        rightIcon3.setImageResource(resId);
        return this;
    }

    /**
     * 设置右图1事件监听
     */
    public CommonNavigationBar setRightIconClickListener(OnClickListener listener) {
        rightIcon.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右图2事件监听
     */
    public CommonNavigationBar setRightIcon2ClickListener(OnClickListener listener) {
        rightIcon2.setOnClickListener(listener);
        return this;
    }

    public CommonNavigationBar setRightIcon3ClickListener(OnClickListener listener) {
        rightIcon3.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右边图1的图片以及事件
     */
    public CommonNavigationBar setRightIconResAndEvent(int resId, OnClickListener listener) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(resId);
        rightIcon.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右边图2的图片以及事件
     */
    public CommonNavigationBar setRightIcon2ResAndEvent(int resId, OnClickListener listener) {
        rightIcon2.setVisibility(View.VISIBLE);
        rightIcon2.setImageResource(resId);
        rightIcon2.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右边图3的图片以及事件
     */
    public CommonNavigationBar setRightIcon3ResAndEvent(int resId, OnClickListener listener) {
        rightIcon3.setVisibility(View.VISIBLE);
        rightIcon3.setImageResource(resId);
        rightIcon3.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置左边文字以及事件监听
     */
    public CommonNavigationBar setLeftTextAndEvent(String text, OnClickListener listener) {
        // Makes the left text visible; no method in this class hides it again.
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(text);
        leftText.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置左边文字以及事件监听
     */
    public CommonNavigationBar setLeftTextAndEvent(String text,int color, OnClickListener listener) {
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(text);
        leftText.setTextColor(color);
        leftText.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右边文字以及事件监听
     */
    public CommonNavigationBar setRightTextAndEvent(String text, OnClickListener listener) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
        rightText.setOnClickListener(listener);
        return this;
    }

    /**
     * 设置右边文字以及事件监听
     */
    public CommonNavigationBar setRightTextAndEvent(int color, String text, OnClickListener listener) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setTextColor(color);
        rightText.setText(text);
        rightText.setOnClickListener(listener);
        return this;
    }

    /**
     * The drawable goes to the right of the text at its intrinsic size, and a null drawable
     * removes one set earlier.
     */
    public CommonNavigationBar setRightTextIcon(Drawable drawable, int color, String text, OnClickListener listener) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setTextColor(color);
        rightText.setText(text);
        rightText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        rightText.setOnClickListener(listener);
        return this;
    }

    public CommonNavigationBar setRightTextIcon(Drawable drawable, int padding, int color, String text, OnClickListener listener) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setTextColor(color);
        rightText.setText(text);
        rightText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // The padding is the gap in pixels between the text and the drawable.
        rightText.setCompoundDrawablePadding(padding);
        rightText.setOnClickListener(listener);
        return this;
    }


    /**
     * 设置高亮背景
     */
    public void setLightBackground() {
        // Passes 0, which the overload reads as "use the default background color".
        setLightBackground(0);
    }

    /**
     * 设置高亮背景
     */
    public void setLightBackground(int color) {
        // Light style: b1 title color, grey back icon and a visible divider. A color of 0 selects
        // the b5 color resource, so fully transparent, whose int value is also 0, cannot be
        // requested here; setTransparentBackground covers that case.
        titleText.setTextColor(getResources().getColor(R.color.b1));
        backIcon.setImageResource(R.drawable.nav_back_grey_icon);
        bottomLine.setVisibility(View.VISIBLE);
        if (color == 0) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.b5));
        } else {
            rootLayout.setBackgroundColor(color);
        }
    }

    /**
     * 设置灰暗背景
     */
    public void setDarkBackground() {
        setDarkBackground(0);
    }

    /**
     * 设置灰暗背景
     *
     * @param color
     */
    public void setDarkBackground(int color) {
        // Dark style: white title, white back icon and a hidden divider. With 0, the background
        // becomes the gradient drawable rather than a flat color.
        titleText.setTextColor(Color.WHITE);
        backIcon.setImageResource(R.drawable.nav_back_white_icon);
        bottomLine.setVisibility(View.GONE);
        if (color == 0) {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_top_to_bottom_bg));
        } else {
            rootLayout.setBackgroundColor(color);
        }
    }

    /**
     * 设置灰暗背景
     *
     * @param context
     * @param resId
     */
    public void setDarkBackground(Context context, int resId) {
        // Same dark styling, with the background loaded from the given drawable resource through
        // ContextCompat.
        titleText.setTextColor(Color.WHITE);
        backIcon.setImageResource(R.drawable.nav_back_white_icon);
        bottomLine.setVisibility(View.GONE);
        rootLayout.setBackgroundDrawable(ContextCompat.getDrawable(context, resId));
    }

    /**
     * 设置灰暗背景
     */
    public void setDarkBackground(Drawable drawable) {
        // Same dark styling, with a drawable supplied by the caller as the background.
        titleText.setTextColor(Color.WHITE);
        backIcon.setImageResource(R.drawable.nav_back_white_icon);
        bottomLine.setVisibility(View.GONE);
        rootLayout.setBackgroundDrawable(drawable);
    }

    public void setRootLayoutBackground(int res) {
        // res is a color resource id, not a color value; it is resolved through getResources
        // before use.
        rootLayout.setBackgroundColor(getResources().getColor(res));
    }

    public void setTransparentBackground(boolean isDarkIcon) {
        // true selects the white back icon and false the grey one; the title color is left as it
        // was.
        if (isDarkIcon) {
            backIcon.setImageResource(R.drawable.nav_back_white_icon);
        } else {
            backIcon.setImageResource(R.drawable.nav_back_grey_icon);
        }

        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        bottomLine.setVisibility(View.GONE);
    }

    public void setBackgroundAlpha(float alpha) {
        // Below 1, the background is a fixed 252,252,252 grey whose alpha is 255 times the
        // argument, truncated, and the divider is hidden. For example, 0.5 gives alpha 127 and 0
        // gives a fully clear bar. At 1 or above, the background switches to the b5 color and the
        // divider is shown.
        if (alpha < 1) {
            bottomLine.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(Color.argb((int) (255 * alpha), 252, 252, 252));
        } else {
            bottomLine.setVisibility(View.VISIBLE);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.b5));
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        rootLayout.setBackgroundColor(color);
    }

    public void setBottomLineAlpha(float alpha) {
        // Changes only the divider's alpha; the visibility set by the other methods still decides
        // whether it is drawn at all.
        bottomLine.setAlpha(alpha);
    }

    public void setBottomLineColor(int color) {
        // Sets the color without touching visibility, unlike showBottomLineAndColor.
        bottomLine.setBackgroundColor(color);
    }
}
