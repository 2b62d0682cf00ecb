/*
 * Lets the user enter a redeem code and submits it to the server. A text watcher turns the commit
 * button green while the field has text. Tapping commit sends a GET with the URL-encoded code and
 * the current user's auth token, and the reply arrives in onSuccess or onFail. A status of ok ends
 * the screen with RESULT_OK for the caller; any other status shows the server's error if it sent
 * one.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.baseEntity.BaseEntity;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import org.apache.commons.lang3.StringUtils;

public class ExchangeActivity extends BaseActivity {

    private EditText codeInput;

    private Button commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_activity);
        setTitle("兑换");
        codeInput = (EditText) getViewById(R.id.code);
        commitButton = (Button) getViewById(R.id.commit);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the background changes with the text. An empty field does not disable the
                // button, so onClick still checks for an empty code.
                if (s != null && s.length() > 0){
                    commitButton.setBackgroundResource(R.drawable.common_e6_green_selector);
                } else {
                    commitButton.setBackgroundResource(R.drawable.common_e6_white_selector);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.commit:
                String code = codeInput.getText().toString();
                if (StringUtils.isEmpty(code)){
                    ToastUtils.showMessage("请输入兑换码");
                } else {
                    // Uri.encode keeps spaces or an & in the code from breaking the query.
                    // getCurrentUser must return a user here for its auth_token.
                    String url = "https://api.travel-app.example/v2/users/quan_code?code="+Uri.encode(code)+"&auth_token="+ ChufabaApplication.getCurrentUser().auth_token;
                    HttpTask task = HttpTask.obtain(100, "httpGet", BaseEntity.class, taskListener, url);
                    ChufabaApplication.app.addTask(task);
                }
                break;
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        ToastUtils.showMessage("兑换失败");
    }

    @Override
    public void onSuccess(BaseTask task, Object entity) {
        super.onSuccess(task, entity);
        // A reply that is not a BaseEntity is ignored, and the screen stays open.
        if (entity instanceof BaseEntity){
            BaseEntity baseEntity = (BaseEntity) entity;
            if ("ok".equals(baseEntity.getStatus())){
                ToastUtils.showMessage("兑换成功");
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (baseEntity.getError() != null){
                    ToastUtils.showMessage(baseEntity.getError());
                }
            }
        }
    }
}
