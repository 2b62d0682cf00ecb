/*
 * Binds a phone number to the signed-in user in two requests. sendCode checks the number, asks the
 * server for an SMS code and starts a 60-second countdown that keeps the send button disabled;
 * bindPhone posts the number and the code. Both requests report to onSuccess and onFail, which
 * tell them apart by task code. A failed send stops the countdown at once. A successful bind saves
 * bind_phone on the current user through UserService and finishes with RESULT_OK. A Handler
 * runnable drives the countdown and is removed on destroy.
 */
package com.jalrarex.chufaba.moudles.user;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import org.json.JSONObject;

/**
 * 绑定手机：shows the bound phone and binds a (new) one with an SMS code, through the same code
 * endpoints as phone sign-up with op=bind. On success the signed-in user's bind_phone is stored and
 * RESULT_OK returned.
 */
public class ProfilePhoneActivity extends BaseActivity {

    /**
     * Task codes that onSuccess and onFail use to tell the two requests apart.
     */
    private static final int TASK_SEND_CODE = 100;
    private static final int TASK_BIND = 101;
    private static final int COUNTDOWN_SECONDS = 60;

    private TextView currentPhoneView;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    /**
     * Set from the input each time a request is sent, so the number saved on a successful bind is
     * the one last submitted.
     */
    private String phone;
    /**
     * Seconds left before another code may be requested; 0 allows sending, and sendCode ignores
     * clicks while it is positive.
     */
    private int countdown;
    private final Handler handler = new Handler();

    /**
     * Runs once a second; the first run is posted without delay and drops 60 to 59. At 0 the
     * button is reset and nothing more is posted.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                sendCodeButton.setText(countdown + "秒后重新发送");
                handler.postDelayed(this, 1000);
            } else {
                resetSendButton();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_phone_activity);
        setTitle("绑定手机");
        currentPhoneView = (TextView) findViewById(R.id.profile_phone_current);
        phoneInput = (EditText) findViewById(R.id.profile_phone_input);
        codeInput = (EditText) findViewById(R.id.profile_phone_code);
        sendCodeButton = (Button) findViewById(R.id.profile_phone_send_code);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        findViewById(R.id.profile_phone_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone();
            }
        });
        showCurrentPhone();
    }

    private void showCurrentPhone() {
        User user = ChufabaApplication.getCurrentUser();
        if (user != null && !StringUtils2.isBlank(user.bind_phone)) {
            currentPhoneView.setText("当前绑定：" + maskPhone(user.bind_phone));
        } else {
            currentPhoneView.setText("还未绑定手机");
        }
    }

    /**
     * 13812345678 is shown as 138****5678.
     */
    private static String maskPhone(String phone) {
        // Numbers of any other length are shown unmasked.
        if (phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    private static boolean isValidPhone(String phone) {
        // matches needs the whole string to fit: a 1, one digit from 3 to 9, then nine more
        // digits; 13812345678 passes, while 12812345678 or a 10-digit number fails.
        return phone.matches("[1][3456789]\\d{9}");
    }

    private void sendCode() {
        if (countdown > 0) {
            return;
        }
        // Trimmed so that spaces around a pasted number don't fail the pattern.
        String input = phoneInput.getText().toString().trim();
        if (StringUtils2.isBlank(input)) {
            ToastUtils.showMessage("手机号不能为空");
            return;
        }
        if (!isValidPhone(input)) {
            ToastUtils.showMessage("请输入正确格式的手机号码");
            return;
        }
        phone = input;
        HttpTask task = HttpTask.obtain(TASK_SEND_CODE, "httpGet", null, taskListener,
                ApiUrls.apiHost + "/v2/users/request_sms_code");
        task.putParam("phone", phone);
        task.putParam("op", "bind");
        ChufabaApplication.app.addTask(task);
        // The countdown starts as soon as the request is queued, before the server answers;
        // onSuccess or onFail stops it if the send fails.
        countdown = COUNTDOWN_SECONDS;
        sendCodeButton.setEnabled(false);
        // Posted without delay so the label shows 59 right away.
        handler.post(countdownRunnable);
    }

    private void bindPhone() {
        User user = ChufabaApplication.getCurrentUser();
        if (user == null) {
            ToastUtils.showMessage("请先登录");
            return;
        }
        String input = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (StringUtils2.isBlank(input) || !isValidPhone(input)) {
            ToastUtils.showMessage("请输入正确格式的手机号码");
            return;
        }
        if (StringUtils2.isBlank(code)) {
            ToastUtils.showMessage("验证码不能为空");
            return;
        }
        phone = input;
        HttpTask task = HttpTask.obtain(TASK_BIND, "httpPost", null, taskListener,
                ApiUrls.apiHost + "/v2/users/verify_sms_code.json");
        task.putParam("phone", phone);
        task.putParam("code", code);
        task.putParam("op", "bind");
        // Hidden again in both onSuccess and onFail for this task.
        showLoadingBar();
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        // Only a JSONObject whose status is ok counts as success; anything else is a failure, and
        // its error field, when not blank, becomes the message.
        JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
        boolean ok = json != null && "ok".equals(json.optString("status"));
        String error = json == null ? null : json.optString("error");
        if (task.code == TASK_SEND_CODE) {
            if (!ok) {
                // The code was not sent, so another try may start at once.
                stopCountdown();
                ToastUtils.showMessage(StringUtils2.isBlank(error) ? "验证码发送失败" : error);
            }
        } else if (task.code == TASK_BIND) {
            hideLoadingBar();
            if (ok) {
                User user = ChufabaApplication.getCurrentUser();
                if (user != null) {
                    // phone holds the number taken from the input in bindPhone, not necessarily
                    // the one the code was sent to.
                    user.bind_phone = phone;
                    new UserService().update(user);
                }
                ToastUtils.showMessage("绑定成功");
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtils.showMessage(StringUtils2.isBlank(error) ? "验证码错误" : error);
            }
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        // Any other failed task is the bind request, which showed the loading bar.
        if (task.code == TASK_SEND_CODE) {
            stopCountdown();
        } else {
            hideLoadingBar();
        }
        ToastUtils.showMessage("请求失败，请检查网络");
    }

    private void stopCountdown() {
        handler.removeCallbacks(countdownRunnable);
        resetSendButton();
    }

    private void resetSendButton() {
        countdown = 0;
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText("发送验证码");
    }

    @Override
    protected void onDestroy() {
        // Removes a pending tick so it can't run after the activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
}
