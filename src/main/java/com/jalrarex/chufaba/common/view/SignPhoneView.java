/*
 * Phone-number registration form: the user requests an SMS code, then submits the phone, the code,
 * a nickname and a password, and on success a User goes to the LoginSuccessListener. Both requests
 * go through the application's task queue and report to the shared taskCallback. The callback
 * routes by task code to handleSendCodeResult or handleRegisterResult. Requesting a code disables
 * the send button and starts a one-second countdown on the handler. A failed request, or a reply
 * whose status is not ok, stops the countdown and restores the button through resetSendButton.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;
import com.jalrarex.common.base.TaskListenerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SignPhoneView extends LinearLayout implements View.OnClickListener {

    private Button sendCodeButton;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText nicknameInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button loginButton;
    /**
     * Holds the number last accepted for sending a code. Registration reads the input field again
     * instead of using this value.
     */
    private String phone;
    /**
     * These are compile-time constants, so they can serve as case labels in taskCallback's switch,
     * which tells the two requests apart.
     */
    private final int sendCodeTaskId = 1000;
    private final int registerTaskId = 1100;
    /**
     * Seconds left before another code can be requested. It is reset to 60 on each send.
     */
    private int countdown = 60;
    private Handler handler = new Handler();

    /**
     * Optional. Without a listener, a successful registration has no visible effect.
     */
    private LoginSuccessListener loginListener;

    public interface LoginSuccessListener {
        void onLoginSuccess(User user);
    }

    public void setOnLoginSuccess(LoginSuccessListener listener) {
        loginListener = listener;
    }

    public SignPhoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public SignPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SignPhoneView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_sign_phone, this, true);

        sendCodeButton = (Button) findViewById(R.id.btn_send_code);
        sendCodeButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.login_sign_in_button);
        loginButton.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.login_sign_in_phone);
        codeInput = (EditText) findViewById(R.id.login_sign_in_code);
        nicknameInput = (EditText) findViewById(R.id.login_sign_in_nickname);
        passwordInput = (EditText) findViewById(R.id.login_sign_in_pwd);
        confirmInput = (EditText) findViewById(R.id.login_sign_in_pwd_confirm);
    }

    /**
     * String.matches requires the whole string to fit: a 1, then a digit from 3 to 9, then nine
     * more digits, 11 in all. Example: 13812345678 passes, 12345678901 fails on its second digit,
     * and a 10-digit number fails on length.
     */
    private boolean isValidPhone(String phone) {
        // validate phone
        String rex = "[1][3456789]\\d{9}";
        if (phone.matches(rex)) {
            return true;
        }
        return false;
    }

    private void sendVerificationCode() {
        phone = phoneInput.getText().toString().trim();
        if (StringUtils2.isBlank(phone)) {
            ToastUtils.showMessage("手机号不能为空");
        } else if (!isValidPhone(phone)) {
            ToastUtils.showMessage("请输入正确格式的手机号码");
        } else {
            // The regex check above ensures that only digits reach this query string.
            String params = "?phone=" + phone + "&op=register";
            HttpTask sendCodeTask = HttpTask.obtain(sendCodeTaskId,
                    "httpGet", String.class, taskCallback,
                    "https://api.travelplanner.example/v2/users/request_sms_code" + params);
            ChufabaApplication.app.addTask(sendCodeTask);
            // Focusability and the enabled state change here. resetSendButton restores them.
            sendCodeButton.setFocusable(false);
            sendCodeButton.setEnabled(false);

            countdown = 60;
            sendCodeButton.setBackgroundResource(R.drawable.sign_phone_check_send_code);
            // A zero delay runs the first tick on the next pass of the message loop, so the label
            // changes almost at once.
            handler.postDelayed(countdownRunnable, 0);
        }
    }

    /**
     * Each tick decrements first, so the label counts from 59 down to 1 a second apart. At 0 the
     * default text, background and enabled state come back. Removing it from the handler is the
     * only way to stop it early.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            sendCodeButton.setText(countdown + "秒后重新发送");
            if (countdown > 0) {
                handler.postDelayed(this, 1000);
            } else {
                sendCodeButton.setText("发送验证码");
                sendCodeButton.setBackgroundResource(R.drawable.sign_phone_send_code);
                sendCodeButton.setEnabled(true);
            }
        }
    };

    /**
     * Checks fields in order (phone, code, nickname, both passwords, then whether they match) and
     * shows only the first problem found. The phone format is not checked again here.
     */
    private void submitRegistration() {
        String phoneString = phoneInput.getText().toString().trim();
        if (StringUtils2.isBlank(phoneString)) {
            ToastUtils.showMessage("手机号不能为空");
        } else {
            String codeString = codeInput.getText().toString().trim();
            if (StringUtils2.isBlank(codeString)) {
                ToastUtils.showMessage("验证码不能为空");
            } else {
                String nickname = nicknameInput.getText().toString().trim();
                if (StringUtils2.isBlank(nickname)) {
                    ToastUtils.showMessage("用户名不能为空");
                } else {
                    String pwdString = passwordInput.getText().toString().trim();
                    String confirmString = confirmInput.getText().toString().trim();
                    if (StringUtils2.isBlank(pwdString) || StringUtils2.isBlank(confirmString)) {
                        ToastUtils.showMessage("密码不能为空");
                    } else if (!pwdString.equals(confirmString)) {
                        ToastUtils.showMessage("两次密码不一致");
                    } else {
                        // Both password fields are sent, and the reply arrives at the same
                        // taskCallback as the code request.
                        HttpTask registerTask = HttpTask.obtain(registerTaskId, "httpPost",
                                String.class, taskCallback,
                                "https://api.travelplanner.example/v2/users/verify_sms_code.json");
                        registerTask.params.put("phone", phoneString);
                        registerTask.params.put("code", codeString);
                        registerTask.params.put("op", "register");
                        registerTask.params.put("nickname", nickname);
                        registerTask.params.put("password", pwdString);
                        registerTask.params.put("confirm", confirmString);
                        ChufabaApplication.app.addTask(registerTask);
                    }
                }
            }
        }
    }

    TaskListener taskCallback = new TaskListenerAdapter() {

        @Override
        public void onComplate(BaseTask task, Exception e, Object result) {
            super.onComplate(task, e, result);
            if (e == null) {
                onSuccess(task, result);
            } else {
                onFail(task, e);
            }

            task.listener = null;
        }

        @Override
        public void onSuccess(BaseTask task, Object result) {
            super.onSuccess(task, result);
            // Both handlers expect JSON text that carries a status field.
            String dataString = result.toString();
            switch (task.code) {
            case sendCodeTaskId:
                handleSendCodeResult(dataString);
                break;
            case registerTaskId:
                handleRegisterResult(dataString);
                break;
            default:
                break;
            }
        }

        @Override
        public void onFail(BaseTask task, Exception e) {
            super.onFail(task, e);
            // Runs for either request, so a failed registration also stops any countdown and
            // restores the send button.
            handler.removeCallbacks(countdownRunnable);
            resetSendButton();

            CommonUtils.hideKeyboard(getContext(), phoneInput);
            ToastUtils.showMessage("请求失败，请检查网络");
        }
    };

    /**
     * Only a status other than ok needs handling, since the countdown started when the request
     * went out. A missing status or invalid JSON throws JSONException, which is only printed, and
     * the countdown keeps running.
     */
    private void handleSendCodeResult(String dataString) {
        try {
            JSONObject dataObj = new JSONObject(dataString);
            String statusString = dataObj.getString("status");
            if (!statusString.equals("ok")) {
                handler.removeCallbacks(countdownRunnable);
                resetSendButton();
                CommonUtils.hideKeyboard(getContext(), phoneInput);

                String message = dataObj.optString("error");
                if (!StringUtils2.isBlank(message)) {
                    ToastUtils.showMessage(dataObj.optString("error"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On an ok status, builds the User from the reply's id and auth_token plus the nickname
     * field's text. optInt and optString give 0 and an empty string when those keys are absent.
     * Invalid JSON or a missing status shows a generic failure message.
     */
    private void handleRegisterResult(String dataString) {
        try {
            JSONObject dataObj = new JSONObject(dataString);
            String statusString = dataObj.getString("status");
            if (statusString.equals("ok")) {
                int accountId = dataObj.optInt("id");
                String auth_token = dataObj.optString("auth_token");
                User user = new User();
                user.main_account = accountId;
                user.name = nicknameInput.getText().toString();
                user.auth_token = auth_token;
                if (loginListener != null) {
                    loginListener.onLoginSuccess(user);
                }
            } else {
                String message = dataObj.optString("error");
                if (!StringUtils2.isBlank(message)) {
                    ToastUtils.showMessage(dataObj.optString("error"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showMessage("注册失败，请稍后重试");
        }
    }

    /**
     * Returns the send button to its idle state, including focusability, when a request fails
     * before the countdown ends.
     */
    private void resetSendButton() {
        sendCodeButton.setFocusable(true);
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText("发送验证码");
        sendCodeButton.setBackgroundResource(R.drawable.sign_phone_send_code);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_send_code:
            sendVerificationCode();
            break;
        case R.id.login_sign_in_button:
            LogUtils.debug("TAG", "register");
            submitRegistration();
            break;
        }
    }

}
