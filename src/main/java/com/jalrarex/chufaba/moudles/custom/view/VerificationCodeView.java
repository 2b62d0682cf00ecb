/*
 * Lays a transparent number field with no cursor over a row of box TextViews, so touches and key
 * input reach the field while the boxes show its text. After every change a TextWatcher copies
 * each character into its box and then tells the listener about a finished code or a deletion. A
 * length filter caps the input at CODE_LENGTH. requestFocus is forwarded to the field so the
 * keyboard types into it.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Entry of an SMS code in CODE_LENGTH boxes, one digit each. Typing goes into a hidden field over
 * the boxes; the listener hears when the last box is filled and when a digit is deleted.
 */
public class VerificationCodeView extends FrameLayout {

    public static final int CODE_LENGTH = 4;

    private final TextView[] boxes = new TextView[CODE_LENGTH];
    private final EditText editText;
    private InputCompleteListener inputCompleteListener;

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels; at density 2 a box is 88px wide and the
        // gap is 24px.
        int boxSize = (int) (44 * density);
        int boxGap = (int) (12 * density);

        LinearLayout boxLayout = new LinearLayout(context);
        boxLayout.setOrientation(LinearLayout.HORIZONTAL);
        boxLayout.setGravity(Gravity.CENTER);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(Color.BLACK);
            GradientDrawable bg = new GradientDrawable();
            bg.setStroke((int) density, Color.LTGRAY);
            bg.setCornerRadius(4 * density);
            box.setBackgroundDrawable(bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(boxSize, boxSize);
            // Only boxes after the first get a left margin, which gives CODE_LENGTH - 1 gaps.
            if (i > 0) {
                params.leftMargin = boxGap;
            }
            boxLayout.addView(box, params);
            boxes[i] = box;
        }
        // The boxes are added before the field, so the field lies on top of them in the
        // FrameLayout and receives the touches.
        addView(boxLayout, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize, Gravity.CENTER));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits past the box count are dropped by the filter, so the boxes can never overflow.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setCursorVisible(false);
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.addTextChangedListener(new TextWatcher() {
            // The length before each change is stored so afterTextChanged can tell a deletion from
            // an insertion.
            private int lengthBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lengthBefore = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every box is rewritten, so boxes past the current length are emptied; with two
                // digits, boxes 3 and 4 become blank.
                for (int i = 0; i < CODE_LENGTH; i++) {
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                if (inputCompleteListener == null) {
                    return;
                }
                // Text shorter than before means a deletion. inputComplete fires only when the
                // length rises to CODE_LENGTH from below, so replacing an already full code does
                // not fire it again. clearInputContent counts as a deletion when there was text.
                if (s.length() < lengthBefore) {
                    inputCompleteListener.deleteContent();
                } else if (s.length() == CODE_LENGTH && lengthBefore < CODE_LENGTH) {
                    inputCompleteListener.inputComplete();
                }
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize, Gravity.CENTER));
    }

    /**
     * The digits entered so far.
     */
    public String getInputContent() {
        return editText.getText().toString();
    }

    public void clearInputContent() {
        editText.setText("");
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.inputCompleteListener = listener;
    }

    public interface InputCompleteListener {
        void inputComplete();

        void deleteContent();
    }
}
