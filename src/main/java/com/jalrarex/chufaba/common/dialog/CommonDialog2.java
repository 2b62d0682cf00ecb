/*
 * A reusable Android confirm dialog with an optional title, a message or custom center view, and
 * up to two bottom buttons, cancel and confirm. Chained setters store each setting in a field and
 * then call refreshViews. refreshViews does nothing until onCreate has looked up the layout's
 * views and set created, and onCreate then applies everything stored so far, so settings may be
 * made before or after show. A button click dismisses the dialog and then hands the argument given
 * to showWithArgument to that button's listener. Dismiss callbacks go through setDismissCallback,
 * because setOnDismissListener is final and only logs.
 */
package com.jalrarex.chufaba.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

public class CommonDialog2 extends Dialog {

    /**
     * Receives the object passed to showWithArgument, or null when the dialog was opened with
     * plain show.
     */
    public interface OnDialogButtonClickListener {
        public void onClick(Object dialogArg);
    }

    private FrameLayout titleLayout;
    private TextView titleView;
    private FrameLayout centerViewLayout;
    private TextView tipView;
    private FrameLayout buttonsLayout;
    private View buttonsTopLine;
    private Button cancelButton;
    private View buttonDividerLine;
    private Button confirmButton;

    private boolean showTitle = true;
    private String title, message;

    /**
     * Read only in onCreate, where it caps the tip view's line count.
     */
    private int maxTipLines = 10;
    private View centerView;

    private boolean showButtonsTopLine = true;
    private boolean showCancelButton = true;
    private String cancelText;
    /**
     * Zero is treated as "keep the layout's own text color", so a color whose int value is exactly
     * zero cannot be applied; the confirm color below follows the same rule.
     */
    private int cancelTextColor = 0;
    private OnDialogButtonClickListener cancelListener;

    private boolean showConfirmButton = true;
    private String confirmText;
    private int confirmTextColor = 0;
    private OnDialogButtonClickListener confirmListener;

    /**
     * Set only after every view lookup in onCreate; until then refreshViews returns at once,
     * because the view fields are still null.
     */
    private boolean created = false;

    /**
     * Overwritten on every show: null from show(), the caller's value from showWithArgument. It is
     * read when a button is clicked.
     */
    protected Object dialogArg = null;


    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Installed as the Dialog's real dismiss listener in onCreate. It reads dismissListener when
     * the dismiss happens, so a callback set with setDismissCallback after show is still called.
     */
    private DialogInterface.OnDismissListener internalDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id; the dialog is
            // dismissed before either button's own listener runs.
            dismiss();
            switch (v.getId()) {
                case R.id.common_dialog_cancel_btn:
                    if (cancelListener != null) {
                        cancelListener.onClick(dialogArg);
                    }
                    break;
                case R.id.common_dialog_confirm_btn:
                    if (confirmListener != null) {
                        confirmListener.onClick(dialogArg);
                    }
                    break;
            }
        }
    };

    public CommonDialog2(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields stay null until these lookups; created is set only after all of them so
        // that refreshViews never touches a null view.
        setContentView(R.layout.common_dialog_layout);
        titleLayout = (FrameLayout)findViewById(R.id.common_dialog_title_layout);
        titleView = (TextView)findViewById(R.id.common_dialog_title_tv);
        centerViewLayout = (FrameLayout)findViewById(R.id.common_dialog_center_view_layout);
        tipView = (TextView)findViewById(R.id.common_dialog_tip);
        tipView.setMaxLines(maxTipLines);
        buttonsLayout = (FrameLayout)findViewById(R.id.common_dialog_btns_layout);
        buttonsTopLine = findViewById(R.id.common_dialog_buttons_top_line);
        cancelButton = (Button)findViewById(R.id.common_dialog_cancel_btn);
        buttonDividerLine = findViewById(R.id.common_dialog_btn_divider_line);
        confirmButton = (Button)findViewById(R.id.common_dialog_confirm_btn);
        created = true;
        refreshViews();
        // Goes to the super method because this class's own setOnDismissListener is final and
        // ignores its argument.
        super.setOnDismissListener(internalDismissListener);
    }

    private void refreshViews() {
        if (!created) {
            return;
        }
        // With a title the message is left-aligned at 14sp; without one the title bar is hidden
        // and the message is centered at 18sp. A blank title leaves whatever text the layout
        // supplies.
        if (showTitle) {
            if (!StringUtils2.isBlank(title)) {
                titleView.setText(title);
            }
            tipView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        } else {
            titleLayout.setVisibility(View.GONE);
            tipView.setGravity(Gravity.CENTER);
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        }
        if (!StringUtils2.isBlank(message)) {
            tipView.setText(message);
        }
        // The center area holds exactly one child, either the caller's view with the tip hidden,
        // or the tip view itself. Clearing the area first matters because addView throws for a
        // view that already has a parent, and refreshViews runs again after every setter.
        if (centerView != null) {
            tipView.setVisibility(View.GONE);
            centerViewLayout.removeAllViews();
            centerViewLayout.addView(centerView);
        } else {
            centerViewLayout.removeAllViews();
            tipView.setVisibility(View.VISIBLE);
            centerViewLayout.addView(tipView);
        }
        buttonsLayout.setVisibility(View.VISIBLE);
        // Button cases: with both shown, a divider appears and the backgrounds are rounded at the
        // left and right corner respectively; with exactly one shown, that button gets a
        // background rounded at both bottom corners; with neither, the whole button bar is hidden.
        if (showCancelButton || showConfirmButton) {
            int visible = View.VISIBLE;
            if (!showButtonsTopLine) {
                visible = View.GONE;
            }
            buttonsTopLine.setVisibility(visible);

            if (showCancelButton && showConfirmButton) {
                cancelButton.setVisibility(View.VISIBLE);
                buttonDividerLine.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setBackgroundResource(R.drawable.common_dialog_button_selector_bottom_left_corners);
                confirmButton.setBackgroundResource(R.drawable.common_dialog_button_selector_bottom_right_corners);
            } else {
                buttonDividerLine.setVisibility(View.GONE);
                cancelButton.setBackgroundResource(R.drawable.common_dialog_button_selector_bottom_left_right_corners);
                confirmButton.setBackgroundResource(R.drawable.common_dialog_button_selector_bottom_left_right_corners);
                if (showCancelButton) {
                    cancelButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }
        // A color of 0 and blank text both count as unset and leave the layout's defaults. The
        // click listener is reattached on every refresh, but it is always the same object.
        if (cancelTextColor != 0) {
            cancelButton.setTextColor(cancelTextColor);
        }
        if (!StringUtils2.isBlank(cancelText)) {
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(buttonClickListener);
        if (confirmTextColor != 0) {
            confirmButton.setTextColor(confirmTextColor);
        }
        if (!StringUtils2.isBlank(confirmText)) {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public void show() {
        // Passing null clears any argument from an earlier showWithArgument, so button listeners
        // then receive null.
        showWithArgument(null);
    }

    public void showWithArgument(Object arg) {
        dialogArg = arg;
        super.show();
    }

    @Override
    public final void setOnDismissListener(OnDismissListener listener) {
        LogUtils.error("CommonDialog", "call setDismissDialog instead");
    }

    public CommonDialog2 setDismissCallback(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public CommonDialog2 setShowTitle(boolean show){
        showTitle = show;
        refreshViews();
        return this;
    }

    public CommonDialog2 setTitleText(String title) {
        this.title = title;
        refreshViews();
        return this;
    }

    public CommonDialog2 setMessage(String message) {
        this.message = message;
        refreshViews();
        return this;
    }

    public CommonDialog2 setMaxTipLines(int lines) {
        maxTipLines = lines;
        refreshViews();
        return this;
    }

    public CommonDialog2 setShowButtonsTopLine(boolean show){
        showButtonsTopLine = show;
        refreshViews();
        return this;
    }

    public CommonDialog2 setShowCancelButton(boolean show){
        showCancelButton = show;
        refreshViews();
        return this;
    }

    public CommonDialog2 setCancelText(String CancelText) {
        this.cancelText = CancelText;
        refreshViews();
        return this;
    }

    public CommonDialog2 setCancelTextColor(int textColor) {
        this.cancelTextColor = textColor;
        refreshViews();
        return this;
    }

    public CommonDialog2 setCancelListener(OnDialogButtonClickListener cancelListener) {
        this.cancelListener = cancelListener;
        refreshViews();
        return this;
    }

    public CommonDialog2 setShowConfirmButton(boolean show){
        showConfirmButton = show;
        refreshViews();
        return this;
    }

    public CommonDialog2 setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        refreshViews();
        return this;
    }

    public CommonDialog2 setConfirmTextColor(int textColor) {
        this.confirmTextColor = textColor;
        refreshViews();
        return this;
    }

    public CommonDialog2 setConfirmListener(OnDialogButtonClickListener confirmListener) {
        this.confirmListener = confirmListener;
        refreshViews();
        return this;
    }

    public CommonDialog2 setCenterView(View centerView) {
        this.centerView = centerView;
        refreshViews();
        return this;
    }

    public CommonDialog2 enableOutsideTouchCancel(boolean enable){
        // Unlike the other setters this needs no refresh, because it goes straight to the Dialog.
        this.setCanceledOnTouchOutside(enable);
        return this;
    }

    private boolean backPressBlocked = false;

    /**
     * While blocked, the back key neither cancels nor dismisses the dialog; being final,
     * subclasses cannot change this.
     */
    @Override
    public final void onBackPressed() {
        if (!backPressBlocked) {
            super.onBackPressed();
        }
    }

    public CommonDialog2 setBackPressBlocked(boolean blockBackPress){
        this.backPressBlocked = blockBackPress;
        return this;
    }
}
