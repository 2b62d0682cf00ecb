/*
 * An EditText that draws a clear icon at its right edge and empties the field when that icon is
 * tapped. The icon shows only while the field is focused and holds text. On touch down it is
 * swapped for a pressed image, and on the clearing touch up it is swapped back; the images differ
 * for fields flagged as login fields. When isSetCursor is on, the field tracks a cursor position
 * across edits and restores it after each change. Focus changes and empty or non-empty states go
 * to optional listeners, the latter together with the view id.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarex.chufaba.R;

public class CustomClearEditText extends AppCompatEditText implements
        TextWatcher, View.OnFocusChangeListener, View.OnClickListener {


    /**
     * The right-hand drawable used as the clear icon; setClearDrawable replaces it, and
     * setClearIconVisible attaches or detaches it.
     */
    private Drawable mClearDrawable;
    //是否点击了清空图片按钮
    private boolean isClickCloseIcon;
    private Context mContext;
    //默认对输入框的光标不做处理

    private boolean isSetCursor;
    /**
     * Cursor position kept when isSetCursor is on; afterTextChanged shifts it by each edit's
     * length change, using the two lengths below.
     */
    private int editcursor = 0;
    private int afterTextlength = 0;
    private int beforeTextlength = 0;
    private int maxLen;
    private boolean mNeedCloseIcon;

    private final String TAG = "out";
    private EdiTextonFocusChange ediTextonFocusChange;
    private boolean hasFoucs;
    private boolean meditTextisLogin;
    private EditTextContentIsnull setEditTextContentIsnull;

    /**
     * result receives true when the text is empty and false otherwise, plus the view id, so one
     * listener can serve several fields.
     */
    public interface EditTextContentIsnull {
        void result(boolean b, int id);
    }

    public void setEditTextContentIsnullListener(EditTextContentIsnull setEditTextContentIsnull) {
        this.setEditTextContentIsnull = setEditTextContentIsnull;
    }


    public CustomClearEditText(Context context) {
        this(context, null);
    }

    public CustomClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CustomClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The attributes are read before init because init picks the default icon from the login
        // flag.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoginCustomAttribute);
        // 依次为：是否处理光标、是否需要清除图标、是否为登录输入框
        isSetCursor = ta.getBoolean(R.styleable.LoginCustomAttribute_isSetCursor, false);
        mNeedCloseIcon = ta.getBoolean(R.styleable.LoginCustomAttribute_needCloseIcon, true);
        meditTextisLogin = ta.getBoolean(R.styleable.LoginCustomAttribute_isLogin, false);
        init();
        ta.recycle();
    }

    private void init() {
        // 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            if (meditTextisLogin) {
                mClearDrawable = getResources().getDrawable(R.drawable.signin_delete_unselected);
            } else {
                mClearDrawable = getResources().getDrawable(R.drawable.search_clear_unselected_icon);

            }
        }
        // setCompoundDrawables draws a drawable with the bounds it already has, so they must be
        // set here for the icon to appear.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
                mClearDrawable.getIntrinsicHeight());
        // 默认设置隐藏图标
        setClearIconVisible(false);
        // 设置焦点改变的监听
        setOnFocusChangeListener(this);
        // 设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (isSetCursor && getText().toString().length() >= 0) {
            editcursor = this.getSelectionEnd();
        }
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件 当我们按下的位置 在 EditText的宽度 - 图标到控件右边的间距 -
     * 图标的宽度 和 EditText的宽度 - 图标到控件右边的间距之间我们就算点击了图标，竖直方向就不考虑了
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit area is a strip running back from the right edge by the total right
                // padding, which includes the right drawable's width, at any height. With a width
                // of 600 and a total right padding of 60, any x above 540 up to 600 counts.
                boolean touchable = mNeedCloseIcon && event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() <= getWidth());
                // Kept until the up event, so the text is cleared only when the press began on the
                // icon.
                isClickCloseIcon = touchable;
                if (mClearDrawable != null && touchable && !TextUtils.isEmpty(getText())) {
                    if (meditTextisLogin) {
                        setClearDrawable(R.drawable.signin_delete_selected, true);
                    } else {
                        setClearDrawable(R.drawable.search_clear_selected_icon, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isClickCloseIcon && !TextUtils.isEmpty(getText())) {
                    // Clearing runs afterTextChanged, which already reports true to the listener,
                    // so the listener is called again just below.
                    setText("");
                    if (mClearDrawable != null) {
                        if (meditTextisLogin) {
                            setClearDrawable(R.drawable.signin_delete_unselected, false);
                        } else {
                            setClearDrawable(R.drawable.search_clear_unselected_icon, false);
                        }
                    }
                    if (setEditTextContentIsnull != null) {
                        setEditTextContentIsnull.result(true, getId());
                    }
                }
                break;
            default:
                break;
        }
        // The event still reaches EditText, so focus and cursor handling work as usual even on an
        // icon tap.
        return super.onTouchEvent(event);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (ediTextonFocusChange != null) {
            ediTextonFocusChange.onFocusChange(v, hasFocus);
        }
        // Stored so that onTextChanged updates the icon only while the field is focused; losing
        // focus does not hide an icon already shown.
        this.hasFoucs = hasFocus;
        if (hasFocus) {
            try {
                if (isSetCursor && getText().toString().length() >= 0) {
                    editcursor = this.getSelectionEnd();
                }
                setClearIconVisible(getText().length() > 0);
            } catch (Exception e) {
                e.printStackTrace();
                e.printStackTrace(System.out);
            }
        }
    }


    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     *
     * @param visible
     */
    public void setClearIconVisible(boolean visible) {
        if (mNeedCloseIcon) {
            Drawable right = visible ? mClearDrawable : null;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
            requestLayout();
        }
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int count,
                              int after) {
        if (hasFoucs) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (isSetCursor) {
            // Saved so afterTextChanged can compute how much the length changed.
            beforeTextlength = s.length();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isSetCursor) {
            try {
                afterTextlength = s.length();
                // editcursor moves by the length change. Before 2 and after 5 (a three-character
                // paste) moves editcursor from 2 to 5.
                if (afterTextlength > beforeTextlength) { // 添加字符
                    editcursor = editcursor + (afterTextlength - beforeTextlength);
                }
                if (afterTextlength < beforeTextlength) { // 删除字符
                    editcursor = editcursor - (beforeTextlength - afterTextlength);
                }

                // A position is applied only if it lies from 1 to the text length. Anything else,
                // including an empty field, resets the stored cursor to 0 and leaves the selection
                // alone.
                if (s.length() > 0 && editcursor > 0
                        && editcursor <= s.length()) {
                    setSelection(editcursor);
                } else {
                    editcursor = 0;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        if (setEditTextContentIsnull != null) {
            setEditTextContentIsnull.result(s.length() > 0 ? false : true, getId());
        }
    }

    public boolean isHasFoucs() {
        return hasFoucs;
    }

    public interface EdiTextonFocusChange {
        void onFocusChange(View v, boolean hasFocus);
    }

    public void setEdiTextonFocusChange(EdiTextonFocusChange ediTextonFocusChange) {
        this.ediTextonFocusChange = ediTextonFocusChange;
    }


    public void setMaxByteLength(int length) {
        // LengthFilter limits the number of chars, and this array replaces every filter set
        // before, including any from XML.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(length);
        setFilters(filters);
    }

    public void setClearDrawable(int draableRes, boolean isTrue) {
        // Later calls to setClearIconVisible show this new image, because they read
        // mClearDrawable.
        mClearDrawable = getResources().getDrawable(draableRes);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
                mClearDrawable.getIntrinsicHeight());
        setClearIconVisible(isTrue);
    }
}
