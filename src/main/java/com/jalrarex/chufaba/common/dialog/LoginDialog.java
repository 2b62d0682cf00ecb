/*
 * Runs a full-screen login and sign-up dialog with account login, a phone sign-up panel that
 * slides in from the right, and Weibo, QQ and WeChat login through ShareSDK. Every successful path
 * ends in onLoginSuccess, which saves the user, links push, installation and chat accounts, and
 * then runs a data sync. When the sync ends, whatever its outcome, the main-thread handler
 * dismisses the dialog, starts SyncService, notifies the LoginCallback and broadcasts
 * loginSyncAction. Network and SDK callbacks report back through handler messages, which keep the
 * shared flags requesting, thirdPartyLogin, dismissed and loginMode consistent on the main thread.
 * Callers pass their context data through showWithData so it comes back to them in the callbacks.
 */
package com.jalrarex.chufaba.common.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.avos.avoscloud.AVInstallation;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.SignPhoneView;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.task.SettingsSync;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.SineInterpolator;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.pushservice.common.PushConfig;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 登录注册对话框
 */
public class LoginDialog extends Dialog {
	/**
	 * Tag for the error logs written when ShareSDK returns no platform object.
	 */
	private final String logTag = LoginDialog.class.getSimpleName();
    /**
     * Kept from the constructor and used to build the switcher children, load animations, call the
     * APIs and start the sync service.
     */
    private Context context;

    /**
     * The slide animator that is running, if any; animatorListener sets it back to null when it
     * ends or is cancelled, so the switch methods cancel only a live one.
     */
    private ValueAnimator animator;
    private ImageSwitcher closeImageSwitcher;
    private TextSwitcher titleSwitcher;
    /**
     * Overlay shown while a login or registration request is running.
     */
    private View progressLayout;
    /**
     * May be null; every call through it is guarded.
     */
    private LoginCallback callback;
    /**
     * Persists the logged-in user in onLoginSuccess.
     */
    private UserService userService = new UserService();
    private View loginLayout;
    /**
     * Shared with the slide animation, which rewrites leftMargin on every frame.
     */
    private FrameLayout.LayoutParams loginLayoutParams;
    /**
     * Starts checked; submitSignIn refuses to register while it is unchecked.
     */
    private CheckBox termCheckBox;

    private Animation alphaComeAnim;// 渐显动画
    private Animation alphaGoAnim;// 渐隐动画
    /**
     * These title animation pairs are swapped onto titleSwitcher by switchToSignIn and
     * switchToLogin, one pair per direction.
     */
    private Animation titleSignInComeAnim;// title切换到注册
    private Animation titleSignInGoAnim;
    private Animation titleLoginComeAnim;// title切换到登录
    private Animation titleLoginGoAnim;

    private EditText loginMailEdit;
    private EditText loginPwdEdit;
    private EditText signInMailEdit;
    private EditText signInNicknameEdit;
    private EditText signInPwdEdit;
    private EditText signInPwdConfirmEdit;

    /**
     * The sign-up panel the animator actually moves; its own success listener feeds onLoginSuccess
     * with newAccount true.
     */
    private SignPhoneView phoneSignView;

    private TextView signInTitleView;
    private View signInLayout;
    private LinearLayout otherLoginLayout;
    private FrameLayout wechatLayout;
    /**
     * Its leftMargin is the slide position: 0 means the sign-up panel fills the screen,
     * dialogWidth means it sits off-screen to the right.
     */
    private FrameLayout.LayoutParams signInLayoutParams;
    /**
     * Screen width, set in onCreate before initViews, because panel widths and slide offsets are
     * derived from it.
     */
    private int dialogWidth;
    /** 是否自动dismiss */
    private boolean autoDismiss = true;

    /**
     * Opaque value handed back to LoginCallback start, success and cancel; it is cleared after
     * success and replaced on each showWithData.
     */
    private Object callbackData;
    /** 登录模式，TRUE：登录模式，FALSE：注册模式 */
    private boolean loginMode = true;
    /** 第三方登录标记 */
    private boolean thirdPartyLogin = false;
    /** title颜色(白色) */
    private int titleColor;

    /**
     * View animations do not change visibility, so when a fade ends this listener fixes the
     * sign-up link's visibility to match loginMode: visible in login mode, invisible in sign-up
     * mode.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (loginMode)
                signInTitleView.setVisibility(View.VISIBLE);
            else
                signInTitleView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The TextSwitcher calls this for each of its two children, so titleColor must already be set
     * when setFactory runs; onCreate sets it before initViews.
     */
    private ViewSwitcher.ViewFactory titleViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            // White, 18sp, centered title text.
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setTextColor(titleColor);
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            return textView;
        }
    };

    /**
     * Builds the two image children of the close/back switcher, centered and scaled to fit inside.
     */
    private ViewSwitcher.ViewFactory imageViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
            return imageView;
        }
    };

    /**
     * Shared click handler for the dialog's buttons and links. The close button cancels the dialog
     * in login mode but returns to login in sign-up mode, the same rule onBackPressed applies.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_close_image_switcher:
                    if (loginMode)
                        handler.obtainMessage(103).sendToTarget();
                    else
                        switchToLogin();
                    break;
                case R.id.login_button:
                    submitLogin();
                    break;
                case R.id.login_title_sign_in:
                    switchToSignIn();
                    break;
                // Opens the forgotten-password page in WebViewActivity, with the URL taken from a
                // string resource.
                case R.id.login_dialog_forget_pwd: {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_URL, getContext().getString(R.string.chufaba_forget_pwd));
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, "找回密码");
                    getContext().startActivity(intent);
                    break;
                }
                case R.id.login_dialog_sign_in_term:{
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_URL, getContext().getString(R.string.chufaba_sign_in_term));
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, "用户使用协议");
                    getContext().startActivity(intent);
                    break;
                }

                // The sign-up button runs the validation chain in submitSignIn.
                case R.id.login_dialog_sign_in_button:
                    submitSignIn();
                    break;
            }
        }
    };

    /**
     * Moves both panels by the same animated value so they stay side by side, one screen width
     * apart.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int marginLeft = (int) animation.getAnimatedValue();
            signInLayoutParams.leftMargin = marginLeft;
            phoneSignView.setLayoutParams(signInLayoutParams);

            // With dialogWidth 1080 and an animated value of 540, the sign-up panel sits at 540
            // and the login panel at -540; at 0 the login panel is fully off-screen to the left.
            loginLayoutParams.leftMargin = marginLeft - dialogWidth;
            loginLayout.setLayoutParams(loginLayoutParams);
        }
    };

    /**
     * Clears the animator reference when a slide finishes or is cancelled.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * EditText获取焦点标识
     */
    private View focusedView;
    /**
     * Records the field that gains focus, which hideKeyboard and the mail check use later. When a
     * field loses focus in sign-up mode and it is the sign-up mail field, the address is checked,
     * but only if it changed since the last check.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {// 失去焦点
                if (!loginMode) {// 注册模式
                    if (v.getId() == R.id.login_dialog_sign_in_mail && mailCheckNeeded)// 验证邮箱
                        verifyMail();
                }
            } else
                focusedView = v;
        }
    };
    /**
     * 是否需要邮箱合法性验证
     */
    private boolean mailCheckNeeded = true;

    /**
     * Any edit to the sign-up mail field requires a fresh server check.
     */
    private TextWatcher mailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mailCheckNeeded = true;
        }
    };

    /**
     * Either outcome clears mailCheckNeeded, so the same address is not checked again on the next
     * blur.
     */
    private ResultCallback<JSONObject> mailCheckCallback = new ResultCallback<JSONObject>() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            handleResponse(statusCode, response);
        }

        @Override
        public void onFailure(int statusCode, Throwable throwable) {
            mailCheckNeeded = false;
        }

        public void handleResponse(int statusCode, JSONObject response) {
            mailCheckNeeded = false;
            if (response == null)
                return;
            // No warning once registration has started, and none if the user is back in the mail
            // field typing.
            if (requesting)// 已经触发注册，不再提示邮箱未通过消息
                return;
            if (focusedView != null && focusedView.getId() == R.id.login_dialog_sign_in_mail)// 用户已经再次输入，不再弹出消息提示
                return;
            // A response without "valid" counts as invalid, so its message is shown.
            boolean valid = response.optBoolean("valid", false);
            String message = response.optString("message");
            if (!valid)
                ToastUtils.showMessage(message + "");
        }
    };

    /**
     * Handles the server's registration reply. A reply with an id and a non-empty auth token
     * becomes a minimal User (id, nickname, token) passed to onLoginSuccess as a new account;
     * anything else posts a failure message.
     */
    private ResultCallback<JSONObject> registerCallback = new ResultCallback<JSONObject>() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            handleResponse(statusCode, response);
        }

        @Override
        public void onFailure(int statusCode, Throwable throwable) {
            // The failure message already hides the progress overlay on the main thread; this call
            // hides it directly as well.
            handler.obtainMessage(102, "注册失败").sendToTarget();
            hideProgress();
        }

        public void handleResponse(int statusCode, JSONObject response) {
            if (response == null)
                handler.obtainMessage(102, "注册失败").sendToTarget();
            else if (response.has("error")) {
                String message = response.optString("message");
                handler.obtainMessage(102, message == null ? "" : message)
                        .sendToTarget();
            } else {
                // optInt returns 0 when "id" is absent, so only a negative id is rejected here.
                int id = response.optInt("id");
                String authToken = response.optString("auth_token");
                if (id < 0 || TextUtils.isEmpty(authToken))
                    handler.obtainMessage(102, "注册失败").sendToTarget();
                else {
                    User user = new User();
                    user.main_account = id;
                    user.name = signInNicknameEdit.getText().toString();
                    user.auth_token = authToken;
                    onLoginSuccess(user, true);
                }
            }
        }
    };

    /**
     * 登录或注册请求进行中标记
     */
    private boolean requesting = false;
    /**
     * Set by dismiss and reset by showWithData; a cancel message that arrives after dismissal is
     * ignored.
     */
    private boolean dismissed = false;
    /**
     * Account text captured at submit time and copied into User.email by onLoginSuccess.
     */
    private String email;

    /**
     * Handles the account-login reply. It builds a full profile (gender, phone, avatar, intro,
     * name, token) and passes it to onLoginSuccess as an existing account; an error field, a null
     * reply or a missing token hides the progress overlay and posts a failure message.
     */
    private ResultCallback<JSONObject> loginCallback = new ResultCallback<JSONObject>() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            handleResponse(statusCode, response);
        }

        @Override
        public void onFailure(int statusCode, Throwable throwable) {
            handler.obtainMessage(102, "登录失败").sendToTarget();
            hideProgress();
        }

        public void handleResponse(int statusCode, JSONObject response) {
            if (response == null) {
                handler.obtainMessage(102, "登录失败").sendToTarget();
                hideProgress();
            } else if (response.has("error")) {
                String message = response.optString("message");
                handler.obtainMessage(102, message == null ? "" : message)
                        .sendToTarget();
                hideProgress();
            } else {
                int id = response.optInt("id");
                int gender = response.optInt("gender");
                String phone = response.optString("phone");
                String avatar = response.optString("avatar");
                // Checked with isNull because org.json's getString turns a JSON null into the text
                // "null"; a missing or null intro stays empty.
                String intro = "";
                try{
                    if (!response.isNull("intro")){
                        intro = response.getString("intro");
                    }
                }catch (JSONException e) {
                }
                // getString throws when "name" is absent; the catch leaves the name empty.
                String name = "";
                try{
                    name = response.getString("name");
                }catch (JSONException e) {
                }
                String authToken = response.optString("auth_token");
                if (id < 0 || TextUtils.isEmpty(authToken))
                {
                    hideProgress();
                    handler.obtainMessage(102, "登录失败").sendToTarget();
                }
                else {
                    User user = new User();
                    user.main_account = id;
                    user.gender = gender;
                    user.avatar = avatar;
                    user.intro = intro;
                    user.name = name;
                    user.bind_phone = phone;
                    user.auth_token = authToken;
                    onLoginSuccess(user, false);
                }
            }
        }
    };

    /**
     * Bound to the main looper so callbacks from network and SDK threads can change the UI. What
     * it means: 100 starts a request, 101 ends a successful login after sync, 102 reports failure
     * with an optional toast text, 103 cancels.
     */
    private Handler handler = new Handler (Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:// 开始登录
                    requesting = true;
                    // Only submitSignIn attaches an object to the start message, so the progress
                    // flag is true just for registration.
                    showProgress(msg.obj != null);
                    if (callback != null)
                        callback.start(callbackData);
                    break;
                // Order matters here: the dialog is dismissed before SyncService starts and before
                // the caller's success callback, and the broadcast goes out last, after
                // callbackData has been cleared.
                case 101://登录成功，同步完成
                    hideProgress();
                    requesting = false;
                    if (msg.obj != null)
                        ToastUtils.showMessage(msg.obj.toString());

                    if (isShowing())
                        dismiss();

                    startSyncService();

                    if (callback != null)
                        callback.success(callbackData);
                    callbackData = null;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.loginSyncAction));
                    break;
                case 102:// 登录失败
                    requesting = false;
                    hideProgress();
                    if (msg.obj != null)
                        ToastUtils.showMessage(msg.obj.toString());
                    break;
                // A cancel is dropped while a request runs or after dismissal, unless a WeChat
                // login is pending, which is the one case that sets thirdPartyLogin.
                case 103:// 取消登录
                    hideProgress();
                    if (!thirdPartyLogin && (dismissed || requesting))
                        return;

                    if (isShowing())
                        dismiss();

                    if (callback != null)
                        callback.cancel(callbackData);
                    break;
            }
        }
    };

    /** 第三方登录点击监听 */
    private View.OnClickListener thirdPartyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Third-party buttons do nothing in sign-up mode.
            if (!loginMode)
                return;

            switch (v.getId()) {
                case R.id.login_weibo: {
                    // Weibo and QQ clear the pending flag; the start message is posted before the
                    // platform lookup, so the progress overlay appears first.
                    thirdPartyLogin = false;
                    handler.obtainMessage(100).sendToTarget();
                    ShareSDK.initSDK(getContext().getApplicationContext());
                    Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                    if (platform == null) {
                        LogUtils.error(logTag, "loginInItemClicked | weibo selected, " +
                                "Error: ShareSDK.getPlatform(SinaWeibo.NAME) return null");
                        return;
                    }
                    platform.setPlatformActionListener(new PlatformLoginListener(LoginDialog.this));
                    // showUser(null) asks the platform for the authorized user's own profile; the
                    // result or error arrives on PlatformLoginListener.
                    platform.SSOSetting(false);
                    platform.showUser(null);
                    break;
                }
                case R.id.login_qq: {
                    thirdPartyLogin = false;
                    handler.obtainMessage(100).sendToTarget();
                    ShareSDK.initSDK(getContext().getApplicationContext());
                    Platform platform = ShareSDK.getPlatform(QQ.NAME);
                    if (platform == null) {
                        LogUtils.error(logTag, "loginInItemClicked | QQ selected, " +
                                "Error: ShareSDK.getPlatform(QQ.NAME) return null");
                        return;
                    }
                    platform.setPlatformActionListener(new PlatformLoginListener(LoginDialog.this));
                    platform.SSOSetting(false);
                    platform.showUser(null);
                    break;
                }
                case R.id.login_wechat: {
                    // Only WeChat marks a third-party login as pending, which lets back or close
                    // cancel it while the dialog waits for the WeChat app.
                    thirdPartyLogin = true;
                    handler.obtainMessage(100).sendToTarget();
                    ShareSDK.initSDK(getContext().getApplicationContext());
                    Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                    if (platform == null) {
                        LogUtils.error(logTag, "loginInItemClicked | wechat selected, " +
                                "Error: ShareSDK.getPlatform(Wechat.NAME) return null");
                        return;
                    }
                    platform.setPlatformActionListener(new PlatformLoginListener(LoginDialog.this));
                    platform.SSOSetting(false);
                    platform.showUser(null);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * QQ登录响应类
     */
    private class QqMeResponse implements Serializable {
        /**
         * Gson fills this field by its exact name from the JSON object extracted from QQ's reply.
         */
        public String openId;
    }

    /**
     * 第三方登录监听回调
     */
    private static class PlatformLoginListener implements PlatformActionListener {
        /**
         * The SDK keeps the listener, so it holds the dialog only weakly; each callback returns
         * early once the dialog has been collected.
         */
        private final WeakReference<LoginDialog> dialogRef;

        private PlatformLoginListener(LoginDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            LoginDialog dialog = dialogRef.get();
            if (dialog == null)
                return;
            // Clears the pending WeChat flag and reports failure with a toast.
            dialog.hideProgress();
            dialog.thirdPartyLogin = false;
            dialog.handler.obtainMessage(102, "登录失败").sendToTarget();
        }

        @Override
        public void onComplete(final Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            // Each platform branch reduces the SDK's profile map to a gender code and an id, then
            // calls submitThirdPartyLogin.
            if (QQ.NAME.equals(platform.getName())) {// QQ登录
                // Maps QQ's Chinese gender text: male gives 1, female gives 2, missing or other
                // text gives 0.
                int genderInt = 0;// 性别（0：未填写、1：男、2：女）
                if (stringObjectHashMap != null && stringObjectHashMap.containsKey("gender")) {
                    if ("男".equals(stringObjectHashMap.get("gender")))
                        genderInt = 1;
                    else if ("女".equals(stringObjectHashMap.get("gender")))
                        genderInt = 2;
                }
                final int gender = genderInt;
                final String token = platform.getDb().getToken();
                final String userid = platform.getDb().getUserId();
                OkHttpClient okHttpClient = new OkHttpClient();
                // A second request sends the QQ token to QQ's OAuth "me" endpoint to obtain the
                // openid; every outcome still submits the login, with a null openId when the
                // lookup fails.
                Request request = new Request.Builder().url("https://graph.qq.com/oauth2.0/me?access_token="
                        + token + "&unionid=1").build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        submitThirdPartyLogin(platform, userid, null, gender, null, "qq_connect", gender,null);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            Gson gs = new Gson();
                            String uid = null;
                            String json = response.body().string();
                            try {
                                // The reply wraps its JSON in other text, so only the span from
                                // the first '{' to the last '}' is kept, e.g. cb( {"openId":"a"}
                                // ); becomes {"openId":"a"}. With no brace, substring throws, the
                                // catch leaves uid null, and finally still submits.
                                json = json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1);
                                QqMeResponse qqMeResponse = gs.fromJson(json, QqMeResponse.class);
                                uid = qqMeResponse != null ? qqMeResponse.openId : null;
                            } catch (Exception e) {
                                e.printStackTrace(System.out);
                            } finally {
                                submitThirdPartyLogin(platform, userid, uid, gender, null, "qq_connect", gender,null);
                            }
                        } else {
                            submitThirdPartyLogin(platform, userid, null, gender, null, "qq_connect", gender,null);
                            // This path never reads the body, so it is closed explicitly; the
                            // success path reads it fully with string().
                            response.body().close();
                        }
                    }
                });
            } else if (SinaWeibo.NAME.equals(platform.getName())) {// 微博登录
                // Weibo gives "m" or "f"; its description is sent to the server as the intro and
                // also kept as the user's intro.
                int gender = 0;
                String userid = platform.getDb().getUserId();
                if (stringObjectHashMap != null && stringObjectHashMap.containsKey("gender")) {
                    if ("m".equals(stringObjectHashMap.get("gender")))
                        gender = 1;
                    else if ("f".equals(stringObjectHashMap.get("gender")))
                        gender = 2;
                }
                String description = null;
                if (stringObjectHashMap != null && stringObjectHashMap.containsKey("description"))
                    description = String.valueOf(stringObjectHashMap.get("description"));
                submitThirdPartyLogin(platform, userid, null, gender, description, "weibo", gender,description);
            } else if (Wechat.NAME.equals(platform.getName())) {// 微信登录
                // WeChat's "sex" value is parsed as a number and its unionid is sent as the user
                // id, with no openId.
                int gender = 0;
                if (stringObjectHashMap != null && stringObjectHashMap.containsKey("sex")) {
                    gender = Integer.valueOf(stringObjectHashMap.get("sex").toString());
                }
                String unionid = null;
                if (stringObjectHashMap != null && stringObjectHashMap.containsKey("unionid")) {
                    unionid = stringObjectHashMap.get("unionid").toString();
                }
                submitThirdPartyLogin(platform, unionid, null, gender,null, "weixin",gender,null);
            }
        }

        /**
         * 第三方登录提交
         */
        private void submitThirdPartyLogin(final Platform platform, final String userId, final String openId,
                                           final int gender, final String description, final String providerName, final int providerGender, final String intro) {
            // Clears the pending flag so back and close return to their normal rules. The request
            // is posted to the main looper because the callers, including OkHttp's enqueue
            // callbacks, may run on worker threads.
            final LoginDialog dialog = dialogRef.get();
            if (dialog == null)
                return;

            dialog.thirdPartyLogin = false;
            // 执行在主线程
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The reply is not checked for an error field. The user starts from the
                    // platform's own profile data, then any gender, avatar, non-null intro or
                    // non-null name in the reply overrides it.
                    ResultCallback<JSONObject> jsonObjectResultCallback = new ResultCallback<JSONObject>() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            handleResponse(statusCode, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable throwable) {
                            dialog.handler.obtainMessage(102, "登录失败").sendToTarget();
                        }

                        public void handleResponse(int statusCode, JSONObject response) {
                            if (response == null)
                                dialog.handler.obtainMessage(102, "登录失败").sendToTarget();
                            else {
                                User user = new User();
                                user.main_account = response.optInt("id");
                                user.auth_token = response.optString("auth_token");
                                user.bind_phone = response.optString("phone");
                                user.gender = gender;
                                user.intro = description;
                                if (QQ.NAME.equals(platform.getName())) {
                                    user.avatar = platform.getDb().getUserIcon();
                                    user.name = platform.getDb().getUserName();
                                    user.qq_uid = platform.getDb().getUserId();
                                    user.qq_token = platform.getDb().getToken();
                                } else if (SinaWeibo.NAME.equals(platform.getName())) {
                                    user.avatar = platform.getDb().getUserIcon();
                                    user.name = platform.getDb().getUserName();
                                    user.weibo_uid = platform.getDb().getUserId();
                                    user.weibo_token = platform.getDb().getToken();
                                }
                                if (response.has("gender"))
                                    user.gender = response.optInt("gender");
                                if (response.has("avatar"))
                                    user.avatar = response.optString("avatar");
                                try{
                                    if (!response.isNull("intro")){
                                        user.intro = response.getString("intro");
                                    }
                                }catch (JSONException e) {
                                }
                                try{
                                    if (!response.isNull("name")){
                                        user.name = response.getString("name");
                                    }
                                }catch (JSONException e) {
                                }
                                dialog.onLoginSuccess(user, false);
                            }
                        }
                    };
                    // Sends the provider's id, openId, display name, icon, provider key, gender
                    // and intro.
                    UserApi.loginWithProvider(dialog.context, userId, openId, platform.getDb().getUserName(),
                            platform.getDb().getUserIcon(), providerName, providerGender,intro, jsonObjectResultCallback);
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            LoginDialog dialog = dialogRef.get();
            if (dialog == null)
                return;
            dialog.hideProgress();
            // The failure message has no text, so a user cancel shows no toast.
            dialog.handler.obtainMessage(102).sendToTarget();
        }
    }

    /**
     * No callback; results are only visible through the broadcast and the saved user.
     */
    public LoginDialog(Context context) {
        super(context, R.style.LoginDialog);
        this.context = context;
    }

    public LoginDialog(Context context, LoginCallback callback) {
        super(context, R.style.LoginDialog);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Also sets autoDismiss.
     */
    public LoginDialog(Context context, LoginCallback callback, boolean autoDismiss) {
        super(context, R.style.LoginDialog);
        this.context = context;
        this.callback = callback;
        this.autoDismiss = autoDismiss;
    }

    /**
     * Shows immediately, with no callback and no data.
     */
    public static LoginDialog create(Context context){
        return createWithCallback(context, null, null);
    }

    /**
     * 创建登录对话框，使用callback和data监听处理登录结果
     *
     * @param context context
     * @param data data
     * @param callback 回调
     * @return 登录对话框
     */
    public static LoginDialog createWithCallback(Context context, Object data, LoginCallback callback){
        // Shows the dialog before returning; the first show runs onCreate, so the views exist once
        // the caller gets it.
        LoginDialog loginDialog = new LoginDialog(context, callback, true);
        loginDialog.showWithData(data);
        return loginDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_dialog_layout);

        // Must come before initViews, which sizes and offsets both panels from it.
        dialogWidth = DisplayUtil.getScreenWidth();

        // Must come before initViews, because setFactory builds the title views with this color.
        titleColor = context.getResources().getColor(R.color.common_white);

        initViews();
        adjustWeChatEntry();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Finds the views, loads the animations and wires the listeners. It also places the login
        // panel on screen and the sign-up panel one screen width to its right.
        titleSwitcher = (TextSwitcher) findViewById(R.id.login_dialog_text_switcher);
        titleSwitcher.setFactory(titleViewFactory);
        titleSignInComeAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_title_switch_to_sign_in_come);
        titleSignInGoAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_title_switch_to_sign_in_go);
        titleLoginComeAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_title_switch_to_login_come);
        titleLoginGoAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_title_switch_to_login_go);
        alphaComeAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_alpha_come);
        alphaGoAnim = AnimationUtils.loadAnimation(context, R.anim.login_dialog_alpha_go);

        // Both fades share one end listener, which settles the sign-up link's visibility.
        alphaComeAnim.setAnimationListener(animationListener);
        alphaGoAnim.setAnimationListener(animationListener);

        closeImageSwitcher = (ImageSwitcher) findViewById(R.id.login_close_image_switcher);
        closeImageSwitcher.setFactory(imageViewFactory);
        closeImageSwitcher.setInAnimation(alphaComeAnim);
        closeImageSwitcher.setOutAnimation(alphaGoAnim);
        closeImageSwitcher.setOnClickListener(clickListener);
        // Starts as the cancel icon; switchToSignIn swaps it for a back icon.
        closeImageSwitcher.setImageResource(R.drawable.login_dialog_cancel);

        signInTitleView = (TextView) findViewById(R.id.login_title_sign_in);
        signInTitleView.setOnClickListener(clickListener);


        // 调整登录视图布局参数
        loginLayout = findViewById(R.id.login_dialog_login_layout);
        loginLayoutParams = (FrameLayout.LayoutParams) loginLayout.getLayoutParams();
        // The login panel is one screen wide and starts at margin 0.
        loginLayoutParams.width = dialogWidth;
        loginLayout.setLayoutParams(loginLayoutParams);

        otherLoginLayout = (LinearLayout) findViewById(R.id.login_dialog_other_layout);
        wechatLayout = (FrameLayout) findViewById(R.id.login_wechat_layout);

        // 调整注册视图布局参数
        signInLayout = findViewById(R.id.login_dialog_sign_in_layout);
        phoneSignView = (SignPhoneView) findViewById(R.id.login_dialog_phone_sign);
        signInLayoutParams = (FrameLayout.LayoutParams) phoneSignView.getLayoutParams();
        signInLayoutParams.width = dialogWidth;
        // The sign-up panel starts one screen width to the right, off-screen, which is where
        // switchToLogin returns it.
        signInLayoutParams.leftMargin = dialogWidth;
        phoneSignView.setLayoutParams(signInLayoutParams);
        // A phone sign-up counts as a new account.
        phoneSignView.setOnLoginSuccess(new SignPhoneView.LoginSuccessListener() {
            @Override
            public void onLoginSuccess(User user) {
                LoginDialog.this.onLoginSuccess(user, true);
            }
        });


        findViewById(R.id.login_button).setOnClickListener(clickListener);
        findViewById(R.id.login_dialog_forget_pwd).setOnClickListener(clickListener);
        findViewById(R.id.login_dialog_sign_in_button).setOnClickListener(clickListener);

        // 第三方登录
        findViewById(R.id.login_weibo).setOnClickListener(thirdPartyClickListener);
        findViewById(R.id.login_wechat).setOnClickListener(thirdPartyClickListener);
        findViewById(R.id.login_qq).setOnClickListener(thirdPartyClickListener);

        // Set before any in/out animation is assigned, so the first title appears without a
        // transition.
        titleSwitcher.setText("登录账户");

        loginMailEdit = (EditText) findViewById(R.id.login_mail);
        loginPwdEdit = (EditText) findViewById(R.id.login_pwd);

        signInMailEdit = (EditText) findViewById(R.id.login_dialog_sign_in_mail);
        // The watcher marks the address for a fresh check after every edit.
        signInMailEdit.addTextChangedListener(mailWatcher);
        signInNicknameEdit = (EditText) findViewById(R.id.login_dialog_sign_in_nickname);
        signInPwdEdit = (EditText) findViewById(R.id.login_dialog_sign_in_pwd);
        signInPwdConfirmEdit = (EditText) findViewById(R.id.login_dialog_sign_in_pwd_confirm);
        termCheckBox = (CheckBox) findViewById(R.id.login_dialog_sign_in_term_checkbox);
        termCheckBox.setChecked(true);
        findViewById(R.id.login_dialog_sign_in_term).setOnClickListener(clickListener);


        loginMailEdit.setOnFocusChangeListener(focusChangeListener);
        loginPwdEdit.setOnFocusChangeListener(focusChangeListener);

        signInMailEdit.setOnFocusChangeListener(focusChangeListener);
        signInNicknameEdit.setOnFocusChangeListener(focusChangeListener);
        signInPwdEdit.setOnFocusChangeListener(focusChangeListener);
        signInPwdConfirmEdit.setOnFocusChangeListener(focusChangeListener);

        progressLayout = findViewById(R.id.login_dialog_progress_layout);
        // The overlay's id matches no case in clickListener, so taps on it do nothing except being
        // consumed.
        progressLayout.setOnClickListener(clickListener);

        progressLayout.setVisibility(View.GONE);
    }

    private void adjustWeChatEntry() {
        // The WeChat option is made visible, with extra side padding on the row, only when the
        // WeChat app is installed.
        boolean isWeChatInstalled = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").isWXAppInstalled();
        if (isWeChatInstalled) {
            otherLoginLayout.setPadding(DisplayUtil.dpToPx(16f), 0, DisplayUtil.dpToPx(16f), 0);
            wechatLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing if already in sign-up mode. It hides the keyboard, swaps the icon and title
     * animations, fades out the sign-up link and slides the panels left.
     */
    private void switchToSignIn() {
        if (!loginMode)
            return;

        hideKeyboard();

        loginMode = false;

        closeImageSwitcher.setImageResource(R.drawable.login_dialog_back);
        titleSwitcher.setInAnimation(titleSignInComeAnim);
        titleSwitcher.setOutAnimation(titleSignInGoAnim);
        titleSwitcher.setText("注册账户");

        signInTitleView.startAnimation(alphaGoAnim);

        // Cancelling a running slide and starting from the current margin lets a reversal
        // mid-slide continue smoothly; cancel nulls the field before it is reassigned.
        if (animator != null)
            animator.cancel();
        // Slides the sign-up margin from where it is now to 0; from rest that is dialogWidth to 0
        // over 300ms.
        animator = ValueAnimator.ofInt(signInLayoutParams.leftMargin, 0);
        animator.setDuration(300);
        animator.setInterpolator(new SineInterpolator());
        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(animatorListener);
        animator.start();
    }

    private void switchToLogin() {
        if (loginMode)
            return;

        hideKeyboard();

        loginMode = true;

        closeImageSwitcher.setImageResource(R.drawable.login_dialog_cancel);
        titleSwitcher.setInAnimation(titleLoginComeAnim);
        titleSwitcher.setOutAnimation(titleLoginGoAnim);
        titleSwitcher.setText("登录账户");

        // The link is made visible first so the fade-in can be seen; the end listener keeps it
        // visible because loginMode is true.
        signInTitleView.setVisibility(View.VISIBLE);
        signInTitleView.startAnimation(alphaComeAnim);

        if (animator != null)
            animator.cancel();
        // Slides back toward dialogWidth; from rest, with a width of 1080, the margin goes from 0
        // to 1080.
        animator = ValueAnimator.ofInt(signInLayoutParams.leftMargin, dialogWidth);
        animator.setDuration(300);
        animator.setInterpolator(new SineInterpolator());
        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(animatorListener);
        animator.start();
    }

    /**
     * A pending WeChat login is cancelled first; otherwise back is ignored during a request,
     * cancels in login mode and returns to login in sign-up mode.
     */
    @Override
    public void onBackPressed() {
        if (thirdPartyLogin) {
            handler.obtainMessage(103).sendToTarget();
            return;
        }
        if (requesting)
            return;

        if (loginMode)
            handler.obtainMessage(103).sendToTarget();
        else
            switchToLogin();
    }

    /**
     * Uses the last focused field's window token; nothing happens until some field has had focus.
     */
    private void hideKeyboard() {
        if (focusedView != null && focusedView instanceof EditText) {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * 验证邮箱合法性
     */
    private void verifyMail() {
        // Skips the check when the address is unchanged, unless focus has moved to the sign-up
        // button. So a blur after an edit checks it, and a second blur to another field without an
        // edit does not.
        if (!mailCheckNeeded && (focusedView == null ||
                focusedView.getId() != R.id.login_dialog_sign_in_button))
            return;
        Editable mailEditable = signInMailEdit.getText();
        if (TextUtils.isEmpty(mailEditable))// 注册提交时处理邮箱无填写情况
            return;
        String mail = mailEditable.toString();
        // A badly formed address is reported locally and never sent to the server.
        if (!CommonUtils.isValidEmail(mail)) {
            ToastUtils.showMessage("邮箱格式错误");
            return;
        }
        UserApi.checkEmail(context, mail, mailCheckCallback);
    }

    /**
     * 提交注册
     */
    private void submitSignIn() {
        // Checks run in order and the first failure toasts and returns: mail, nickname present and
        // valid, both passwords present, equal, at least six characters, terms accepted.
        if (requesting)
            return;

        final Editable mailEditable = signInMailEdit.getText();
        if (TextUtils.isEmpty(mailEditable)) {
            ToastUtils.showMessage("邮箱不能为空");
            return;
        }

        Editable nicknameEditable = signInNicknameEdit.getText();
        if (TextUtils.isEmpty(nicknameEditable)) {
            ToastUtils.showMessage("昵称不能为空");
            return;
        }
        if (!CommonUtils.isValidUsername(nicknameEditable.toString())) {// 验证用户名合法性
            ToastUtils.showMessage("昵称为2到30个中英文字符、下划线、减号");
            return;
        }

        Editable pwdEditable = signInPwdEdit.getText();
        Editable pwdConfirmEditable = signInPwdConfirmEdit.getText();
        if (TextUtils.isEmpty(pwdEditable)) {
            ToastUtils.showMessage("密码不能为空");
            return;
        }
        if (TextUtils.isEmpty(pwdConfirmEditable)) {
            ToastUtils.showMessage("确认密码不能为空");
            return;
        }
        if (!pwdEditable.toString().equals(pwdConfirmEditable.toString())) {
            ToastUtils.showMessage("两次密码输入不一致");
            return;
        }
        if (pwdEditable.length() < 6) {
            ToastUtils.showMessage("至少六位密码");
            return;
        }
        if(!termCheckBox.isChecked()){
            // An info dialog with only a dismiss button explains that the terms must be accepted.
            new CommonDialog2(getContext()).setShowConfirmButton(false).setShowCancelButton(false).setCancelText("知道了").setMessage("需要同意出发吧使用协议").show();
            return;
        }


        hideKeyboard();

        // The attached object tells the start message that this is a registration.
        handler.obtainMessage(100, new Object()).sendToTarget();

        email = mailEditable.toString();

        UserApi.register(context, email, nicknameEditable.toString(), pwdEditable.toString(),
                pwdConfirmEditable.toString(), registerCallback);
    }

    /**
     * 提交登录
     */
    private void submitLogin() {
        // The account may be an email or a phone number; either format passes.
        if (requesting)
            return;

        Editable mailEditable = loginMailEdit.getText();
        if (TextUtils.isEmpty(mailEditable)) {
            ToastUtils.showMessage("邮箱不能为空");
            return;
        }
        if (!CommonUtils.isValidEmail(mailEditable.toString()) && !CommonUtils.isValidPhone(mailEditable.toString())) {
            ToastUtils.showMessage("账号格式错误");
            return;
        }
        Editable pwdEditable = loginPwdEdit.getText();
        if (TextUtils.isEmpty(pwdEditable)) {
            ToastUtils.showMessage("密码不能为空");
            return;
        }

        hideKeyboard();

        // Posts the start message without an object, marking an ordinary login.
        handler.obtainMessage(100).sendToTarget();

        email = mailEditable.toString();

        UserApi.login(context, email, pwdEditable.toString(), loginCallback);
    }

    /**
     * 显示进度条按钮视图
     */
    private void showProgress(boolean registering) {
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏进度条按钮视图
     */
    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Goes through showWithData(null), so a plain show also resets the dismissed flag and drops
     * earlier callback data.
     */
    @Override
    public void show() {
        showWithData(null);
    }

    /**
     * 显示登录框，携带callbackdata，供其他界面回调使用
     *
     * @param callbackData callbackData
     */
    public void showWithData(Object callbackData) {
        this.callbackData = callbackData;
        this.dismissed = false;
        super.show();
    }

    @Override
    public void dismiss() {
        // Marks the dialog dismissed even when it is not showing, so later cancel messages are
        // ignored.
        dismissed = true;
        if (isShowing())
            super.dismiss();
    }

    /**
     * 登录成功，保存用户并进入同步流程
     */
    private void onLoginSuccess(User user, boolean newAccount) {
        // Takes the account text from the last submit; the third-party and phone paths leave
        // whatever was stored earlier.
        user.email = email;
        // 保存user
        userService.createUser(user);
        ChufabaApplication.setUser(user);
        if (user != null) {
            // Tells the push module which user id now owns the device.
            PushConfig.pushCallBack.onRefrashUser(user.getId() + "");
        }
        try {
            // 储存installation，关联用户
            AVInstallation.getCurrentInstallation().put("user_id", user.main_account);
            AVInstallation.getCurrentInstallation().saveInBackground();
        } catch (Exception e) {
            LogUtils.error("AVInstallation_save_user", "AV_installation_save_user_failed");
        }
        try {
            // The chat login runs asynchronously. On success it stores the chat credentials of the
            // current user and posts a settings sync to the main thread; errors are ignored, and
            // the dialog's own flow goes on regardless.
            EMChatManager.getInstance().login(ChatAccountIds.getHxUserIdFromUser(user),
                    ChatAccountIds.getHxPassword(user), new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            ChatManager.getInstance().setHxUserId(ChatAccountIds.getHxUserIdFromUser(ChufabaApplication.getCurrentUser()));
                            ChatManager.getInstance().setHxPassword(ChatAccountIds.getHxPassword(ChufabaApplication.getCurrentUser()));

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    SettingsSync.syncSettings(ChufabaApplication.getContext());
                                }
                            });
                        }


                        @Override
                        public void onProgress(int i, String s1) {

                        }

                        @Override
                        public void onError(int i, String s1) {

                        }
                    });
        } catch (Exception e) {
            LogUtils.error("login_hx_user",e.toString());
        }
        // The push client id is registered with the server only when one exists.
        String clientId = ChufabaApplication.getGeTuiClientId();
        if (!TextUtils.isEmpty(clientId)) {
            UserApi.addGetuiCid(ChufabaApplication.getContext(), user.auth_token, clientId);
        }

        // 执行同步
        syncAfterLogin();
    }

    /**
     * 登录回调监听
     */
    public interface LoginCallback {
        /**
         * 开始登录时的回调
         */
        public void start(Object data);

        /**
         * 登录成功时的回调
         */
        public void success(Object data);

        /**
         * 登录取消时的回调
         */
        public void cancel(Object data);
    }

    /**
     * Replaces the callback; it applies to the next messages the handler processes.
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }
    /**
     * Started from the success message, after the dialog is dismissed.
     */
    private void startSyncService(){
        Intent intent = new Intent(context,SyncService.class);
        context.startService(intent);
    }

    /**
     * SyncService.isSyncing is a static flag shared with the sync service. If a sync is already
     * running or there is no current user, success is reported at once; otherwise the flag is set,
     * and every way the sync can end clears it and posts the success message.
     */
    private void syncAfterLogin() {
        if ((SyncService.isSyncing) || (ChufabaApplication.getCurrentUser() == null)) {
            handler.obtainMessage(101, "登录成功").sendToTarget();
            return;
        }
        SyncService.isSyncing = true;
        SyncApi.sync(context, new SyncListener() {
            @Override
            public void onSyncStart() {
                // 不用处理
            }
            @Override
            public void onSyncFinished(boolean success) {
                SyncService.isSyncing = false;
                // Only a finished sync assigns plans to the new owner before success is reported.
                new PlanService().updatePlanOwner(ChufabaApplication.getCurrentUser());
                handler.obtainMessage(101, "登录成功").sendToTarget();
            }

            @Override
            public void onSyncFailed() {
                // Failure still counts as a successful login, since the account is already saved.
                SyncService.isSyncing = false;
                handler.obtainMessage(101, "登录成功").sendToTarget();
            }

            @Override
            public void onSyncCancelled() {
                SyncService.isSyncing = false;
                handler.obtainMessage(101, "登录成功").sendToTarget();
            }
        });
    }
}
