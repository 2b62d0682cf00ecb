/*
 * Inflates a title bar with a title, a type label, a "next" row of text and image, and a submit
 * button, and configures them from XML attributes. The submit flag shows either the next row or
 * the submit button, never both, and setOnNextListener attaches one click listener to both, so
 * callers handle either with the same code. Setters write straight to the inflated views, which
 * exist once the constructor has run initView.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.common.utils.AndroidPlatformUtil;

/**
 * 多主题多标题选择导航栏
 */
public class ChooseCustomizeTitleLayout extends FrameLayout {
    private TextView mTitleTv, mTitleTypeTv, mNextTv, mSubmitTv;
    private LinearLayout mNextLayout;
    private ImageView mNextImage;
    /**
     * Attribute values, kept only to be applied in initView.
     */
    private String mNextText, mTitleText, mTitleTypeText, mSubmitText;
    /**
     * Submit flag picks which action view is shown; the clickable flag sets the next row's enabled
     * state.
     */
    private boolean mIsSubmit,mClickable;
    private int mTitleColor, mNextColor;

    public ChooseCustomizeTitleLayout(Context context) {
        this(context, null);
    }

    public ChooseCustomizeTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Next text defaults to colour x2 and the title to b2.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ChooseCustomizeTitleLayout);
        mTitleText = array.getString(R.styleable.ChooseCustomizeTitleLayout_titleText);
        mTitleTypeText = array.getString(R.styleable.ChooseCustomizeTitleLayout_titleTypeText);
        mNextText = array.getString(R.styleable.ChooseCustomizeTitleLayout_nextText);
        mSubmitText = array.getString(R.styleable.ChooseCustomizeTitleLayout_submitText);
        mIsSubmit = array.getBoolean(R.styleable.ChooseCustomizeTitleLayout_isSubmit, false);
        mClickable = array.getBoolean(R.styleable.ChooseCustomizeTitleLayout_titleClickable, true);
        mNextColor = array.getColor(R.styleable.ChooseCustomizeTitleLayout_nextColor, context.getResources().getColor(R.color.x2));
        mTitleColor = array.getColor(R.styleable.ChooseCustomizeTitleLayout_customTitleColor, context.getResources().getColor(R.color.b2));
        initView();
        array.recycle();
    }

    public void initView() {
        // Inflates with this layout as root, so the inflated views become its children and
        // findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_choose_customize_title_layout, this);
        mNextLayout = (LinearLayout) findViewById(R.id.choose_customize_title_next_ll);
        mNextImage = (ImageView) findViewById(R.id.next_step_iv);
        mNextTv = (TextView) findViewById(R.id.choose_customize_title_next_tv);
        mTitleTv = (TextView) findViewById(R.id.choose_customize_title_tv);
        mTitleTypeTv = (TextView) findViewById(R.id.choose_customize_title_type_tv);
        mSubmitTv = (TextView) findViewById(R.id.choose_customize_title_submit_tv);
        // When disabled, the next row does not call its click listener.
        mNextLayout.setEnabled(mClickable);
        mNextLayout.setVisibility(mIsSubmit ? GONE : VISIBLE);
        mSubmitTv.setVisibility(mIsSubmit ? VISIBLE : GONE);
        ShadowDrawable.setShadowDrawable(mSubmitTv, getContext().getResources().getColor(R.color.z1),
                AndroidPlatformUtil.dpToPx(21), getContext().getResources().getColor(R.color.z4_30), AndroidPlatformUtil.dpToPx(3), 0,
                AndroidPlatformUtil.dpToPx(3));
        // Colours are applied only when the resolved int is non-zero.
        if (mNextColor != 0) {
            // A colour attribute resolving to fully transparent (int 0) is skipped as well,
            // leaving the layout's own text colour.
            setNextColor(mNextColor);
        }
        if (mTitleColor != 0) {
            setTitleColor(mTitleColor);
        }
        // Null or empty strings leave the layout's own text in place.
        if (!TextUtils.isEmpty(mTitleText)) {
            setTitle(mTitleText);
        }
        if (!TextUtils.isEmpty(mTitleTypeText)) {
            setTitleTypeText(mTitleTypeText);
        }
        if (!TextUtils.isEmpty(mNextText)) {
            setNextText(mNextText);
        }
        if (!TextUtils.isEmpty(mSubmitText)) {
            setSubmitText(mSubmitText);
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public ChooseCustomizeTitleLayout setTitle(String title) {
        mTitleTv.setText(title);
        return this;
    }
    
    public void setTitleColor(int color){
        mTitleTv.setTextColor(color);
    }

    public void setTitleTextAndColor(String title, int titleColor) {
        mTitleTv.setText(title);
        mTitleTv.setTextColor(titleColor);
    }

    /**
     * Returns this so calls can be chained.
     */
    public ChooseCustomizeTitleLayout setTitleTypeText(String typeTitle) {
        mTitleTypeTv.setText(typeTitle);
        return this;
    }

    public String getTitleTypeText() {
        // Reads back whatever the type label currently shows, whether it came from XML or a
        // setter.
        return mTitleTypeTv.getText().toString();
    }

    public void setNextColor(int nextColor) {
        mNextTv.setTextColor(nextColor);
    }

    public void setNextText(String nextText) {
        mNextTv.setText(nextText);
    }

    public void setNextColorAndImage(int nextColor, int nextImgRsId) {
        mNextTv.setTextColor(nextColor);
        mNextImage.setImageResource(nextImgRsId);
    }
    
    /**
     * Same enabled state that the titleClickable attribute sets at construction.
     */
    public void setNextClickAble(boolean clickable) {
        mNextLayout.setEnabled(clickable);
    }

    public void setSubmitText(String submitText) {
        mSubmitTv.setText(submitText);
    }

    public void setOnNextListener(View.OnClickListener l) {
        // Null is ignored, so this cannot clear a listener set earlier; the same listener serves
        // both views, only one of which is visible.
        if (l != null) {
            mNextLayout.setOnClickListener(l);
            mSubmitTv.setOnClickListener(l);
        }
    }
}
