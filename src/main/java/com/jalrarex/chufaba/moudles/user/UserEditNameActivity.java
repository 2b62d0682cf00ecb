/*
 * Screen for editing the user's nickname. It preloads the current name from the starting intent.
 * On save it returns the trimmed name as RESULT_OK under EXTRA_NAME, or shows a toast and stays
 * open when the name is empty or longer than MAX_LENGTH.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

/**
 * 修改昵称：edits the name passed in EXTRA_NAME and hands the new one back under the same key. The
 * caller sends it to the server.
 */
public class UserEditNameActivity extends BaseActivity {

    /**
     * Key used both for the name read from the starting intent and for the edited name in the
     * result.
     */
    public static final String EXTRA_NAME = UserEditNameActivity.class.getName() + "_name";

    private static final int MAX_LENGTH = 20;

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_name_activity);
        setTitle("修改昵称");
        nameEdit = (EditText) findViewById(R.id.user_edit_name_input);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) {
            nameEdit.setText(name);
            // Puts the cursor after the preloaded name so typing appends to it.
            nameEdit.setSelection(nameEdit.getText().length());
        }
        findViewById(R.id.user_edit_name_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        // Checked after trimming, so input made only of spaces counts as empty.
        if (StringUtils2.isBlank(name)) {
            ToastUtils.showMessage("昵称不能为空");
            return;
        }
        // Length of the trimmed name in chars: 20 passes, 21 is rejected with the toast.
        if (name.length() > MAX_LENGTH) {
            ToastUtils.showMessage("昵称不能超过" + MAX_LENGTH + "个字");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_NAME, name);
        setResult(RESULT_OK, data);
        finish();
    }
}
