/*
 * Lets the user edit one piece of summary text on a dialog-styled screen and hands the trimmed
 * text back to the caller as an activity result. onCreate reads the original text, title, hint and
 * a serializable tag from the launching intent, falling back to the saved instance state, then
 * binds the views, fills them and raises the keyboard. Saving and back navigation apply the same
 * test for whether the text changed, and only a changed text is returned, together with the tag. A
 * watcher caps the input at 1000 characters.
 */
package com.jalrarex.chufaba.moudles.journal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.io.Serializable;

public class JournalEditTipActivity extends Activity {

    private EditText editText;
    private Button saveButton;
    private String summaryText;
    private String tipTitle;
    private String tipContent;
    private TextView titleView;
    private CommonDialog2 exitDialog;

    /**
     * Not inspected here; it is only kept across recreation and returned with the result.
     */
    private Serializable summaryTag;

    /**
     * Confirming closes the screen without calling setResult, so the caller receives the default
     * cancelled result.
     */
    private CommonDialog2.OnDialogButtonClickListener exitConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object data) {
            JournalEditTipActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journal_summary_dialog);

        // Intent extras take priority; the saved value, written by onSaveInstanceState under the
        // same key, is used only when the extra is blank (or, for the tag, null).
        summaryText = getIntent().getStringExtra("summary_text");
        if (StringUtils2.isBlank(summaryText) && savedInstanceState != null) {
            summaryText = savedInstanceState.getString("summary_text");
        }
        tipTitle = getIntent().getStringExtra("tip_title");
        if (StringUtils2.isBlank(tipTitle) && savedInstanceState != null && savedInstanceState.containsKey("tip_title")) {
            tipTitle = savedInstanceState.getString("tip_title");
        }
        tipContent = getIntent().getStringExtra("tip_content");
        if (StringUtils2.isBlank(tipContent) && savedInstanceState != null && savedInstanceState.containsKey("tip_content")) {
            tipContent = savedInstanceState.getString("tip_content");
        }
        summaryTag =  getIntent().getSerializableExtra("summary_tag");
        if (summaryTag == null && savedInstanceState != null) {
            summaryTag = savedInstanceState.getSerializable("summary_tag");
        }

        // Order matters: initViews looks up the views that populateViews fills and that the
        // delayed keyboard call focuses.
        initViews();
        populateViews();
        showKeyboardDelayed();
    }

    private void initViews() {
        saveButton = (Button) findViewById(R.id.journal_summary_dialog_save);
        saveButton.setOnClickListener(saveClickListener);
        editText = (EditText) findViewById(R.id.journal_summary_edit_text);
        titleView = (TextView) findViewById(R.id.journal_summary_dialog_title);
    }

    private void populateViews() {
        if (!StringUtils2.isBlank(summaryText)) {
            editText.setText(summaryText);
            // Places the cursor after the existing text so typing continues at the end.
            editText.setSelection(summaryText.length());
        }
        if (!StringUtils2.isBlank(tipContent)) {
            editText.setHint(tipContent);
        }
        if (!StringUtils2.isBlank(tipTitle)) {
            titleView.setText(tipTitle);
        }
        // The watcher is attached after setText, so the initial text is not checked against the
        // 1000-character limit.
        editText.addTextChangedListener(lengthLimitWatcher);
    }

    private void showKeyboardDelayed() {
        // Posted 100 ms later on a handler of the thread running onCreate, rather than run at
        // once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.focusAndShowKeyboard(JournalEditTipActivity.this, editText);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        if (editText.getText() != null) {
            // A prompt appears when an existing text was changed, or when there was none and the
            // trimmed input has more than one character; for example, starting blank and typing
            // "a" leaves without asking. These tests match the ones in the save handler.
            if (!StringUtils2.isBlank(summaryText) && !summaryText.equals(editText.getText().toString().trim())) {
                showExitDialog();
            } else if (StringUtils2.isBlank(summaryText) && editText.getText().toString().trim().length() > 1) {
                showExitDialog();
            } else {
                JournalEditTipActivity.super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        // The dialog is built on first use and reused on later back presses.
        if (exitDialog == null) {
            exitDialog = new CommonDialog2(this);
            exitDialog.setShowTitle(false);
            exitDialog.setMessage(this.getString(R.string.location_detail_memo_exit_alert));
            exitDialog.setConfirmListener(exitConfirmListener);
        }
        exitDialog.show();
    }

    private TextWatcher lengthLimitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Past 1000 characters, this removes the excess characters just before the cursor in
            // one step. Changing s calls this method again, which trims further only if the length
            // is still over the limit.
            if (s.length() > 1000) {
                ToastUtils.showMessage("你输入的字数已经超过了限制！");
                // For example, with the cursor at the end of a 1005-character text, end is 1005
                // and delete(1000, 1005) removes the five newest characters.
                int end = editText.getSelectionEnd();
                s.delete(Math.max(0, end - (s.length() - 1000)), end);
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.journal_summary_dialog_save: {
                    if (editText.getText() != null) {
                        // A result is set only in the same two changed cases that onBackPressed
                        // checks; otherwise the screen finishes without a result, which the caller
                        // sees as cancelled.
                        if (!StringUtils2.isBlank(summaryText) && !summaryText.equals(editText.getText().toString().trim())) {
                            Intent intent = new Intent();
                            intent.putExtra("summary_text", editText.getText().toString().trim());
                            intent.putExtra("summary_tag", summaryTag);
                            setResult(RESULT_OK, intent);
                        } else if (StringUtils2.isBlank(summaryText) && editText.getText().toString().trim().length() > 1) {
                            Intent intent = new Intent();
                            intent.putExtra("summary_text", editText.getText().toString().trim());
                            intent.putExtra("summary_tag", summaryTag);
                            setResult(RESULT_OK, intent);
                        }
                    }
                    JournalEditTipActivity.this.finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the original values, not the current edit, under the keys onCreate reads back.
        outState.putString("summary_text", summaryText);
        outState.putSerializable("summary_tag", summaryTag);
        outState.putString("tip_title", tipTitle);
        outState.putString("tip_content", tipContent);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the dialog exit animation applies on every path that goes
        // through finish, including save and exit confirmation.
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
    }

}
