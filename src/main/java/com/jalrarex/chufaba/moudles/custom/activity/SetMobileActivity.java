/*
 * Signs a user in with a phone number and an SMS code. The phone field is prefilled, a send tap
 * requests a code and starts a 60-second countdown on the send label, and the submit button posts
 * the login request once both fields have text. Both requests go through the app's task queue and
 * come back to onSuccess or onFail, which tell them apart by task.code. A successful login stores
 * the user info, then either calls the listener set by enter or posts the phone number as an
 * EventBus event and finishes. The listener sits in a static field that onDestroy clears.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.LoginRegBean;
import com.jalrarex.chufaba.moudles.custom.model.SimpleBean;
import com.jalrarex.chufaba.moudles.custom.utils.InputMethodUtil;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.RegExUtil;
import com.jalrarex.common.utils.SpannableStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SetMobileActivity extends BaseActivity implements TextWatcher {
    /**
     * initData fills these four lists from the destination extra. cityIDs and citys stay
     * index-aligned with the bean's data, and each place_id also lands in exactly one of
     * destinationIDs (normal) or undestinationIDs (is_subject equal to "1").
     */
    DestinationBean destinationBean = null;
    List<String> citys = new ArrayList<>();
    List<String> cityIDs = new ArrayList<>();
    List<String> destinationIDs = new ArrayList<>();
    List<String> undestinationIDs = new ArrayList<>();
    private EditText et_telphone_no;
    private EditText et_sms_code;
    private TextView tv_send_sms_code;
    private Button btn_submit;
    private TextView protocolText;
    private LinearLayout login_dialog_progress_layout;
    /**
     * Request codes carried by each HttpTask and read back from task.code to route responses in
     * onSuccess and onFail.
     */
    final int GET_SMS_CODE = 100;
    final int LOG_IN = 101;
    /**
     * Seconds left in the resend countdown; resetBtnState sets it to 60 and the runnable counts it
     * down.
     */
    private int timeNumber;
    SharedPreferences preferences;
    /**
     * Static so that enter can hand it over before the activity exists, which means it outlives
     * any single instance until onDestroy sets it to null.
     */
    private static LoginZnmListener nextListener;

    /**
     * Created with the activity, so countdown ticks run on the main thread where the label may be
     * changed.
     */
    private Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The value is decremented before it is shown. With the delay-0 first post the label
            // reads 59 at once, then 58 a second later, and so on. At 0 no further tick is posted
            // and resetBtnState restores the label, about 59 seconds after the tap.
            timeNumber--;
            tv_send_sms_code.setText(timeNumber + "秒后重新发送");
            if (timeNumber > 0) {
                handler.postDelayed(this, 1000);
            } else {
                resetBtnState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.znm_activity_set_mobile);
        setTitle("");
        // initViews must run first because initData and resetBtnState use the views it looks up.
        initViews();
        initData();
        resetBtnState();
    }

    private void initData() {
        // A missing extra or an empty data list leaves all four lists empty. For each entry the
        // Chinese name is preferred, and the English name is used when the Chinese one is empty.
        destinationBean = (DestinationBean) getIntent().getSerializableExtra("destinationBean");
        if (destinationBean != null && !ListUtils.isEmpty(destinationBean.data)) {
            for (int i = 0; i < destinationBean.data.size(); i++) {
                cityIDs.add(destinationBean.data.get(i).place_id);
                if (!TextUtils.isEmpty(destinationBean.data.get(i).place_name_cn)) {
                    citys.add(destinationBean.data.get(i).place_name_cn);
                } else {
                    citys.add(destinationBean.data.get(i).place_name_en);
                }
                if ("1".equals(destinationBean.data.get(i).is_subject)) {
                    // 专题目的地
                    undestinationIDs.add(destinationBean.data.get(i).place_id);
                } else {
                    // 普通目的地
                    destinationIDs.add(destinationBean.data.get(i).place_id);
                }
            }
        }
        et_telphone_no.requestFocus();
        // This runs after initViews applied the intent's phone extra, so a non-empty saved number
        // replaces it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String oldPhone = preferences.getString("znm_custom_telphone", "");
        if (!TextUtils.isEmpty(oldPhone)) {
            et_telphone_no.setText(oldPhone);
            et_telphone_no.setSelection(oldPhone.length());
        }
        // The soft keyboard is requested 300 ms after setup rather than at once, with resize mode
        // set so the window shrinks to make room for it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)ChufabaApplication.app
                        .getSystemService(INPUT_METHOD_SERVICE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                imm.showSoftInput(et_telphone_no, 0);

            }
        }, 300);
    }

    private void initViews() {

        login_dialog_progress_layout = getViewById(R.id.login_dialog_progress_layout);
        et_telphone_no = getViewById(R.id.et_telphone_no);
        et_sms_code = getViewById(R.id.et_sms_code);
        tv_send_sms_code = getViewById(R.id.tv_send_sms_code);
        protocolText = getViewById(R.id.protocol_text);
        btn_submit = getViewById(R.id.btn_submit);

        tv_send_sms_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tel = et_telphone_no.getText().toString().trim();
                // Only a number accepted by RegExUtil.matcbPhoneNum is sent. Otherwise a toast
                // asks for a valid number and nothing else changes.
                if (RegExUtil.matcbPhoneNum(tel)) {
                    HttpTask task = new HttpTask(GET_SMS_CODE, "httpGet", SimpleBean.class, taskListener,
                            "https://api.tripguide.example/v3/userapi/getVerifyCode?");
                    task.setAvailable(true);
                    task.putParam("account", tel);
                    task.putParam("type", "1");
                    ChufabaApplication.app.addTask(task);
                    et_sms_code.requestFocus();
                    // The label is disabled and the countdown started as soon as the request is
                    // queued, not when the server answers, so the response handlers are what can
                    // end it early.
                    tv_send_sms_code.setEnabled(false);
                    tv_send_sms_code.setTextColor(Color.parseColor("#cccccc"));
                    handler.postDelayed(runnable, 0);
                } else {
                    ToastUtils.showMessage("请输入正确格式的手机号码");
                }
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no format check here. The button can only be tapped once
                // afterTextChanged has seen text in both fields. The trimmed values are sent with
                // type "3".
                final String tel = et_telphone_no.getText().toString().trim();
                final String sms = et_sms_code.getText().toString().trim();
                HttpTask task = new HttpTask(LOG_IN, "httpPost", LoginRegBean.class, taskListener,
                        "https://api.tripguide.example/v3/userapi/login");
                task.setAvailable(true);
                task.model = BaseTask.HTTPMODEL.String;
                task.putParam("account", tel);
                task.putParam("type", "3");
                task.putParam("code", sms);
                ChufabaApplication.app.addTask(task);
                InputMethodUtil.hideKeyboard(SetMobileActivity.this);
                // The overlay stays visible until onSuccess or onFail for this request hides it.
                login_dialog_progress_layout.setVisibility(View.VISIBLE);
            }
        });
        setProtocolStyle(protocolText);
        et_sms_code.addTextChangedListener(this);
        et_telphone_no.addTextChangedListener(this);

        String phone = getIntent().getStringExtra("phone");
        if (!TextUtils.isEmpty(phone)) {
            et_telphone_no.setText(phone);
            et_telphone_no.setSelection(phone.length());
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object obj) {
        super.onSuccess(task, obj);
        switch (task.code) {
            case GET_SMS_CODE:
                SimpleBean simpleBean = (SimpleBean) obj;
                // Any SMS response is toasted. A code of 0 stops the countdown and re-enables sending.
                if (simpleBean.getCode() == 0) {
                    handler.removeCallbacks(runnable);
                    resetBtnState();
                }
                ToastUtils.showMessage(simpleBean.getMsg());
                break;
            case LOG_IN:
                // The login reply treats code 1 as success, unlike the SMS reply, where code 0
                // ends the countdown.
                login_dialog_progress_layout.setVisibility(View.GONE);
                LoginRegBean bean = (LoginRegBean) obj;
                if (bean.code == 1) {
                    UserManager.getInstance(ChufabaApplication.getContext()).updateLoginUserInfo(bean.data);
                    // nextListener is null unless the screen was opened through enter; a plain start
                    // (the requirement screen) gets the checked phone back as an event.
                    if (nextListener != null){
                        // On the listener path this code does not finish the activity.
                        nextListener.loginZnm(et_telphone_no.getText().toString().trim(), "");
                    } else {
                        EventBus.getDefault().post(new EventBusModel.SubmitOrderPhoneNum(et_telphone_no.getText().toString().trim()));
                        finish();
                    }
                } else {
                    ToastUtils.showMessage(bean.msg);
                }
                break;
        }
    }


    /**
     * 协议点击跳转
     */
    private void setProtocolStyle(TextView view) {
        // The first "用户" and the last "隐私" in the protocol string each get a clickable span and a
        // green colour span, over the same start and the count given after it (6 and 4). If a word
        // is missing, indexOf or lastIndexOf yields -1 and that start is passed on as is.
        String protocolStr = getString(R.string.user_protocol);
        if (protocolStr != null) {
            int greenColor = ContextCompat.getColor
                    (this, R.color.common_green);
            new SpannableStringUtils
                    .SpannableStyle()
                    .createSpan(protocolStr)
                    .setStyle(
                            SpannableStringUtils.TYPE_SPAN,
                            Color.TRANSPARENT,
                            protocolStr.indexOf("用户"),
                            6,
                            new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    // Each link opens WebViewActivity with a URL read from
                                    // preferences when the link is tapped, not when the spans are
                                    // built.
                                    WebViewActivity.start(SetMobileActivity.this,
                                            "用户协议",
                                            PreferencesUtils.getString("key_user_service_protocol"));
                                }
                            })
                    .setStyle(SpannableStringUtils.TYPE_COLOR, greenColor,
                            protocolStr.indexOf("用户"), 6
                    )
                    .setStyle(
                            SpannableStringUtils.TYPE_SPAN,
                            Color.TRANSPARENT,
                            protocolStr.lastIndexOf("隐私"),
                            4,
                            new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    WebViewActivity.start(SetMobileActivity.this,
                                            "隐私协议",
                                            PreferencesUtils.getString("key_user_privacy_protocol"));
                                }
                            })
                    .setStyle(SpannableStringUtils.TYPE_COLOR, greenColor,
                            protocolStr.lastIndexOf("隐私"), 4
                    )
                    .apply(view);
            // Without LinkMovementMethod the ClickableSpans would not react to taps.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onFail(BaseTask task, Exception ex) {
        super.onFail(task, ex);
        // Only an SMS failure resets the countdown, but the overlay is hidden and the same network
        // toast is shown for either request.
        if (task.code == GET_SMS_CODE) {
            handler.removeCallbacks(runnable);
            resetBtnState();
        }
        login_dialog_progress_layout.setVisibility(View.GONE);
        ToastUtils.showMessage("请求失败，请检查网络");
    }

    public static void enter(Context context, String phone, LoginZnmListener listener){
        // The listener is stored before the activity starts. The phone goes in the "phone" extra
        // that initViews prefills.
        nextListener = listener;
        Intent intent = new Intent(context, SetMobileActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so both are read whichever field changed. The text is
        // tested untrimmed, so a field holding only spaces still enables the button.
        String tel = et_telphone_no.getText().toString();
        String sms = et_sms_code.getText().toString();
        btn_submit.setTextColor(Color.WHITE);

        if (!TextUtils.isEmpty(tel) && !TextUtils.isEmpty(sms)) {
            btn_submit.setBackgroundResource(R.drawable.znm_custom_submit_button_enabled);
            btn_submit.setEnabled(true);
        } else {
            btn_submit.setBackgroundResource(R.drawable.znm_custom_submit_button_unable);
            btn_submit.setEnabled(false);
        }
    }

    /**
     * Called from onCreate, at the end of the countdown and from both response handlers. It does
     * not remove pending ticks, so callers that stop early call removeCallbacks first.
     */
    private void resetBtnState() {
        timeNumber = 60;
        tv_send_sms_code.setEnabled(true);
        tv_send_sms_code.setText("获取验证码");
        tv_send_sms_code.setTextColor(Color.parseColor("#33cccc"));
    }

    @Override
    protected void onDestroy() {
        // Clearing the static listener keeps a later plain start from reusing an old callback, and
        // removing the runnable stops ticks against a destroyed view.
        nextListener = null;
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Receives the phone number; this screen always passes an empty string as the second argument.
     */
    public interface LoginZnmListener{
        public void  loginZnm(String phone ,String pwd);
    }
}
