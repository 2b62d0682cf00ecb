package com.jalrarex.chufaba.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

/**
 * Dialog with a title, a message and a cancel and a confirm button at the bottom. The views are
 * built in the constructor, so the setters work before and after show(). A button without its own
 * click listener just closes the dialog.
 */
public class CommonDialog extends Dialog {

    private FrameLayout titleLayout;
    private TextView titleView;
    private TextView messageView;
    private Button cancelButton;
    private View buttonDividerLine;
    private Button okButton;

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public CommonDialog(Context context) {
        this(context, null, null);
    }

    /**
     * A null title hides the title bar.
     */
    public CommonDialog(Context context, String title, String message) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.common_dialog_layout);
        titleLayout = (FrameLayout) findViewById(R.id.common_dialog_title_layout);
        titleView = (TextView) findViewById(R.id.common_dialog_title_tv);
        messageView = (TextView) findViewById(R.id.common_dialog_tip);
        cancelButton = (Button) findViewById(R.id.common_dialog_cancel_btn);
        buttonDividerLine = findViewById(R.id.common_dialog_btn_divider_line);
        okButton = (Button) findViewById(R.id.common_dialog_confirm_btn);
        cancelButton.setOnClickListener(dismissClickListener);
        okButton.setOnClickListener(dismissClickListener);
        if (title != null) {
            titleView.setText(title);
        } else {
            setTitleVisible(false);
        }
        if (message != null) {
            messageView.setText(message);
        }
    }

    public void setTitleVisible(boolean visible) {
        titleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Takes a Gravity value, for example Gravity.LEFT (3).
     */
    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    /**
     * Hiding the cancel button hides the divider too, so the confirm button takes the whole row.
     */
    public void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        buttonDividerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setOkButtonText(String text) {
        okButton.setText(text);
    }

    public Button getOkButton() {
        return okButton;
    }

    public void setOkButtonClickListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener != null ? listener : dismissClickListener);
    }

    public void setCancelButtonClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener != null ? listener : dismissClickListener);
    }
}
