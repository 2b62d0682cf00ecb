/*
 * Screen for editing the user's intro. It preloads the text from the starting intent and keeps a
 * live "typed/140" counter under the input. On save it returns the trimmed text as RESULT_OK under
 * EXTRA_INTRO. A text watcher refreshes the counter on every edit. Save checks the trimmed length
 * against the same limit and, when it is exceeded, shows a toast and stays on the screen.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.ToastUtils;

/**
 * 个人简介：edits the intro passed in EXTRA_INTRO and hands the new one back under the same key (an
 * empty intro is allowed). The caller sends it to the server.
 */
public class UserEditIntroActivity extends BaseActivity {

    /**
     * Key used in both directions: the intro read from the starting intent and the edited one put
     * in the result. The class-name prefix keeps it apart from other extras.
     */
    public static final String EXTRA_INTRO = UserEditIntroActivity.class.getName() + "_intro";

    private static final int MAX_LENGTH = 140;

    private EditText introEdit;
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_intro_activity);
        setTitle("个人简介");
        introEdit = (EditText) findViewById(R.id.user_edit_intro_input);
        countView = (TextView) findViewById(R.id.user_edit_intro_count);
        // The watcher is registered before the text is preloaded, so the setText below also fires
        // afterTextChanged and refreshes the counter.
        introEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
            }
        });
        String intro = getIntent().getStringExtra(EXTRA_INTRO);
        if (intro != null) {
            introEdit.setText(intro);
            introEdit.setSelection(introEdit.getText().length());
        }
        // Needed when no intro was passed: setText is then never called, and without this call the
        // counter would not be set until the first edit.
        updateCount();
        findViewById(R.id.user_edit_intro_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void updateCount() {
        // Counts the text as typed, spaces included, so 141 characters show "141/140" even when
        // trimming would bring them under the limit that save checks.
        countView.setText(introEdit.getText().length() + "/" + MAX_LENGTH);
    }

    private void save() {
        // After trimming, leading and trailing whitespace is neither saved nor counted against
        // MAX_LENGTH, and whitespace-only input saves as an empty intro.
        String intro = introEdit.getText().toString().trim();
        if (intro.length() > MAX_LENGTH) {
            ToastUtils.showMessage("简介不能超过" + MAX_LENGTH + "个字");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_INTRO, intro);
        setResult(RESULT_OK, data);
        finish();
    }
}
