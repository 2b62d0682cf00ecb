/*
 * Runs the settings screen. It wires every row to one shared click listener, shows or hides rows
 * according to the current user held by the application, shows the size of the image disk cache
 * and the app version, and flags a newer release. The update check fills downloadUrl and
 * updateDetails. The check-update row then opens a dialog that starts DownloadService with that
 * URL. A local broadcast receiver, registered in onCreate and removed in onDestroy, launches the
 * package installer when a finished download matches the stored URL. Logout clears the saved user,
 * the chat session, the sync service and the shared platform accounts, then closes the screen and
 * broadcasts the logout action.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.base.UpdateEntity;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.UpdateUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class SettingActivity extends BaseActivity {
    private final String logTag = SettingActivity.class.getSimpleName();
    private RepostDialog repostDialog;
    private CommonDialog2 logoutDialog;
    private RelativeLayout feedbackLayout;
    private LinearLayout notificationSettingLayout;
    private RelativeLayout clearCacheLayout;
    private TextView cacheSizeText;
    private TextView versionText;
    private Button logoutButton;
    private User user;
    private UserService userService = new UserService();
    /**
     * Action to resume after a successful login, where -1 means none. loginCallback resets it to
     * -1 after handling 101 and ignores every other value.
     */
    private int pendingAction = -1;
    /**
     * Starts true, so the verify-email row stays hidden and its click does nothing until the
     * server reports the address as unverified.
     */
    private boolean emailVerified = true;

    private TextView checkUpdateTip;
    /**
     * Set only by showUpdateInfo when an update is needed. downloadReceiver compares each finished
     * download against this field, so a download for any other URL is ignored.
     */
    private String downloadUrl;
    private String updateDetails;
    private CommonDialog2 updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.personal_center));
        setContentView(R.layout.setting_activity);
        // initViews must run first because refreshUserState and checkUpdate write into the views
        // it looks up, and those fields would still be null otherwise.
        initViews();
        refreshUserState();
        checkUpdate();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerDownloadReceiver();
    }

    private void initViews() {
        feedbackLayout = (RelativeLayout) findViewById(R.id.personal_center_feedback_layout);
        notificationSettingLayout = (LinearLayout) findViewById(R.id.personal_center_notification_setting_layout);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.personal_center_clear_cache_layout);
        cacheSizeText = (TextView) findViewById(R.id.personal_center_current_cache_size);
        versionText = (TextView) findViewById(R.id.personal_center_about_chufaba_version_name);
        logoutButton = (Button) findViewById(R.id.personal_center_logout_btn);

        feedbackLayout.setOnClickListener(clickListener);
        notificationSettingLayout.setOnClickListener(clickListener);
        clearCacheLayout.setOnClickListener(clickListener);

        checkUpdateTip = (TextView) findViewById(R.id.personal_center_check_update_tip);

        findViewById(R.id.personal_center_about_chufaba_layout).setOnClickListener(clickListener);
        findViewById(R.id.personal_center_common_problem_layout).setOnClickListener(clickListener);
        findViewById(R.id.personal_center_recommand_chufaba_layout).setOnClickListener(clickListener);
        findViewById(R.id.personal_center_evaluate_chufaba_layout).setOnClickListener(clickListener);
        findViewById(R.id.personal_center_check_update_layout).setOnClickListener(clickListener);

        // Optional rows start hidden. The block below reveals the password-change row and its
        // separators only for a signed-in user with a non-empty email. The verify-email row stays
        // hidden until checkEmailVerified reports the address as unverified.
        findViewById(R.id.personal_center_change_pwd_layout).setVisibility(View.GONE);
        findViewById(R.id.personal_center_verify_email_layout).setVisibility(View.GONE);
        findViewById(R.id.personal_center_change_pwd_layout_bottom_line).setVisibility(View.GONE);
        findViewById(R.id.setting_check_update_bottom_line).setVisibility(View.GONE);

        if (ChufabaApplication.getCurrentUser() != null
                && !TextUtils.isEmpty(ChufabaApplication.getCurrentUser().email)) {
            findViewById(R.id.personal_center_change_pwd_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.personal_center_change_pwd_layout_bottom_line).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_check_update_bottom_line).setVisibility(View.VISIBLE);
            findViewById(R.id.personal_center_change_pwd_layout).setOnClickListener(clickListener);
            // Asynchronous: the answer arrives later through the callback inside
            // checkEmailVerified, after initViews has already returned.
            checkEmailVerified();
        }
        logoutButton.setOnClickListener(clickListener);
    }

    private void checkUpdate() {
        // Cleared first, so the tip stays empty when no update is found.
        checkUpdateTip.setText("");
        // A value already held in the app-wide cache under "UPDATE_INFO" avoids a network call,
        // and this method only reads that key, never writes it. Otherwise a GET task is queued and
        // its UpdateInfo result is handled in onSuccess below.
        if (!ChufabaApplication.app.caches
                .containsKey("UPDATE_INFO")) {
            HttpTask httpTask = HttpTask.obtain(0, "httpGet",
                    UpdateInfo.class, taskListener,
                    "https://api.travelplan.example/v1/android_update");
            ChufabaApplication.app.addTask(httpTask);
        } else {
            UpdateInfo updateInfo = (UpdateInfo) ChufabaApplication.app.caches
                    .get("UPDATE_INFO");
            showUpdateInfo(updateInfo);
        }
    }

    public void showUpdateInfo(UpdateInfo updateInfo) {
        // UpdateUtils decides whether the reported release is newer. When it is not, the tip and
        // both download fields keep their previous values, so the check-update dialog later has
        // nothing to show.
        final UpdateEntity updateEntity = UpdateUtils.parseUpdateInfo(this,
                updateInfo);
        if (updateEntity.needUpdate) {
            checkUpdateTip.setText(R.string.personal_center_find_update);
            downloadUrl = updateEntity.url;
            updateDetails = updateEntity.details;
        }
    }


    @Override
    public void onSuccess(BaseTask task, Object result) {
        // The base class sees every task result first. Only UpdateInfo results are handled here,
        // and any exception from showUpdateInfo is printed rather than propagated.
        super.onSuccess(task, result);
        if (result != null) {
            try {
                if (result instanceof UpdateInfo) {
                    showUpdateInfo((UpdateInfo) result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkEmailVerified() {
        if (ChufabaApplication.getCurrentUser() != null) {
            UserApi.checkEmailVerified(this, ChufabaApplication.getCurrentUser().auth_token,
                    new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object data) {
                            // data is cast to Boolean, so the API callback must deliver the
                            // verification state as a Boolean.
                            handleVerified(statusCode, (Boolean) data);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                        }

                        public void handleVerified(int statusCode, Boolean data) {
                            emailVerified = data;
                            // Only an unverified address makes the row visible, clickable and
                            // labelled. A verified address leaves the row hidden.
                            if (!emailVerified) {
                                findViewById(R.id.personal_center_verify_email_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.personal_center_verify_email_layout)
                                        .setOnClickListener(clickListener);
                                ((TextView) findViewById(R.id.personal_center_verify_email_tip)).setText("未验证");
                            }
                        }
                    });
        }
    }

    private void showUpdateDialog(String details, final String url) {
        // Blank details or a blank URL, which is the case before any update has been found, make
        // the check-update row do nothing.
        if (StringUtils2.isBlank(details) || StringUtils2.isBlank(url))
            return;

        // The dialog is built once and reused. Its title, message, buttons and listener are set
        // only on this first build.
        if (updateDialog == null) {
            updateDialog = new CommonDialog2(this);
            updateDialog.setTitleText("版本更新");
            updateDialog.setMessage(details);
            updateDialog.setConfirmText("下载");
            updateDialog.setCancelText("以后再说");
            updateDialog
                    .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(Object object) {
                            // The confirm button hands the current downloadUrl field to
                            // DownloadService along with a fallback file name. The install step
                            // happens later, in downloadReceiver.
                            Intent intent = new Intent(SettingActivity.this,
                                    DownloadService.class);
                            intent.putExtra(
                                    DownloadService.EXTRA_DOWNLOAD_URL,
                                    downloadUrl);
                            intent.putExtra(
                                    DownloadService.EXTRA_DEFAULT_NAME,
                                    "Chufaba_default.apk");
                            startService(intent);
                        }
                    });
        }
        // Dismissing before show resets a dialog already on screen instead of stacking a second
        // one.
        if (updateDialog.isShowing())
            updateDialog.dismiss();
        updateDialog.show();
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(
                DownloadService.ACTION_DOWNLOAD_OVER);
        // A LocalBroadcastManager receiver only hears broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug(logTag, "onReceive: " + intent);
            if (intent != null
                    && DownloadService.ACTION_DOWNLOAD_OVER.equals(intent
                            .getAction())) {
                String downloadUrl = intent
                        .getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL);
                boolean downloadResult = intent.getBooleanExtra(
                        DownloadService.EXTRA_DOWNLOAD_RESULT, false);
                String downloadedFilename = intent
                        .getStringExtra(DownloadService.EXTRA_DOWNLOADED_FILENAME);
                // Three checks gate the install: the download succeeded, its URL equals the one
                // this screen requested, and the reported file still exists on disk. A failed or
                // unrelated download, or a missing file, does nothing.
                if (downloadResult && downloadUrl != null
                        && downloadUrl.equals(SettingActivity.this.downloadUrl)) {
                    if (StringUtils2.isBlank(downloadedFilename)
                            || !new File(downloadedFilename).exists())
                        return;
                    // Builds a file URI with the APK MIME type so the system package installer
                    // handles it. NEW_TASK lets that installer start as its own task.
                    Intent installIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                    Uri.parse("file://" + downloadedFilename),
                                    "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering before super keeps broadcasts from reaching the receiver of an activity
        // that is being torn down.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always stores false under this key, then lets the base class save its own state.
        savedInstanceState.putBoolean("notification_have_unread", false);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void refreshUserState() {
        // Re-read from the application on each call, so after a login or logout the logout button
        // and the notification row follow the current session.
        user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            logoutButton.setVisibility(View.VISIBLE);
            notificationSettingLayout.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
            notificationSettingLayout.setVisibility(View.GONE);
        }

        refreshCacheSize();
        showVersionName();
    }

    private void refreshCacheSize() {
        // Placeholder that stays on screen if computing the size below throws.
        cacheSizeText.setText("0 M");
        // The disk cache size is divided by 1,048,576 to give megabytes. For example, 5,242,880
        // gives 5.0, which is shown as "5.00 M".
        float cacheSizeinM = (Fresco.getImagePipelineFactory().getMainFileCache()
                .getSize()) / (float) (1024 * 1024);
        // The negated comparison also catches NaN, so a negative or undefined size prints as "0.00
        // M".
        if (!(cacheSizeinM > 0)) {
            cacheSizeinM = 0;
        }
        DecimalFormat df = new DecimalFormat("0.00");
        String fileSizeString = df.format(cacheSizeinM) + " M";
        cacheSizeText.setText(fileSizeString);
    }

    private void showVersionName() {
        String versionName;
        try {
            PackageManager manager = getPackageManager();
            // Reads this app's own package info. A blank versionName hides the label; otherwise
            // the label shows "V" followed by the name, so "2.1.0" becomes "V2.1.0". On
            // NameNotFoundException the label keeps its layout state.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            if (StringUtils2.isBlank(versionName)) {
                versionText.setVisibility(View.GONE);
            } else {
                versionText.setVisibility(View.VISIBLE);
                versionText.setText("V" + versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void openServiceChat() {
        // The welcome message is seeded into the local chat store before ChatActivity opens, so
        // the conversation already holds it when that screen loads.
        sendWelcomeMessage();
        Intent intent = new Intent(
                SettingActivity.this,
                ChatActivity.class);
        intent.putExtra("tn",
                "出发君");
        intent.putExtra("to_user_id",
                "kefu1");
        intent.putExtra("ta",
                "http://assets.travelplan.example/share/logo.png");
        intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
        startActivity(intent);
    }

    private void sendWelcomeMessage() {
        try {
            boolean hasOfficial = false;
            // Nothing is seeded when the chat session is not logged in.
            if (ChatManager.getInstance().isLoggedIn()) {
                Collection<EMConversation> conversations = EMChatManager.getInstance().getAllConversations().values();
                // Scans every local conversation for the fixed peer id. When a match is found, the
                // welcome text is added as a further body of its first message and no new message
                // is created.
                for (EMConversation conversation : conversations) {
                    if ("kefu1".equals(conversation.getUserName())) {
                        List<EMMessage> messages = conversation.getAllMessages();
                        // A matching conversation with no messages still counts as found, so
                        // nothing is added to it.
                        if (messages.size() > 0) {
                            TextMessageBody mb = new TextMessageBody(getString(R.string.chufaba_welcome_wordV2));
                            messages.get(0).addBody(mb);
                        }
                        hasOfficial = true;
                    }
                }
                // With no matching conversation, an unread received text message from that peer is
                // built with sender name and avatar attributes, saved to the chat store, and added
                // to a newly obtained conversation.
                if (!hasOfficial) {
                    EMConversation newConversation = EMChatManager.getInstance().getConversation("kefu1");
                    EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    message.setAttribute("fn", "出发君");
                    message.setAttribute("fa", "http://assets.travelplan.example/share/logo.png");
                    message.setUnread(true);
                    message.setReceipt(ChatManager.getInstance().getHxId());
                    message.addBody(new TextMessageBody(getString(R.string.chufaba_welcome_word)));
                    message.setFrom("kefu1");
                    // The id joins the next Smack packet id with the hex form of the current time
                    // in milliseconds, minus its first six hex digits. Keeping the fast-changing
                    // tail makes ids differ between calls.
                    message.setMsgId(Packet.nextID() + "-" + Long.toHexString(System.currentTimeMillis()).substring(6));
                    EMChatManager.getInstance().saveMessage(message);
                    newConversation.addMessage(message);
                }
            }
        } catch (Exception e) {
            // Any chat failure is logged and swallowed, so openServiceChat still starts
            // ChatActivity.
            LogUtils.error("checkOfficialConversations", e.toString());
        }
    }


    private void showLogoutDialog() {
        if (logoutDialog == null) {
            logoutDialog = new CommonDialog2(this);
            logoutDialog.setShowTitle(false);
            logoutDialog.setMessage(getString(R.string.personal_center_logout_tip));
            logoutDialog.setConfirmText("确定退出");
            logoutDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object object) {
                    // Order matters here: the push client id is unregistered using user.auth_token
                    // before user is set to null two lines later.
                    UserApi.removeGetuiCid(getApplicationContext(), SettingActivity.this.user.auth_token,
                            ChufabaApplication.getGeTuiClientId());
                    userService.removeUser(user);
                    user = null;
                    ChatManager.getInstance().logout(null);
                    ChufabaApplication.setUser(null);
                    stopSyncService();

                    // Removes the stored account of every ShareSDK platform, so the next user of
                    // the app does not inherit third-party logins.
                    Platform[] platforms = ShareSDK.getPlatformList();
                    for (Platform platform : platforms) {
                        platform.removeAccount();
                    }
                    finish();
                    // The logout broadcast goes out after finish, so other screens listening for
                    // logoutAction can reset their state.
                    LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(
                            new Intent(BroadcastActions.logoutAction));
                }
            });
        }
        if (logoutDialog.isShowing())
            logoutDialog.dismiss();
        logoutDialog.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.personal_center_feedback_layout:
                    // A new dialog is created on every click and shown before its text and confirm
                    // button are set. Confirm copies the string resource to the clipboard as
                    // unlabeled plain text, shows a toast and closes the dialog.
                    final CommonDialog2 dialog = new CommonDialog2(SettingActivity.this);
                    dialog.show();
                    dialog.setShowTitle(false).setMessage(getString(R.string.message_tips));
                    dialog.setConfirmText(getString(R.string.copy_wechat_no)).setConfirmListener(
                            new CommonDialog2.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(Object object) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setPrimaryClip(ClipData.newPlainText(null, getString(R.string.wechat_no)));
                                    ToastUtils.showMessage("复制成功");
                                    dialog.dismiss();
                                }
                            }
                    );
                    break;

                case R.id.personal_center_notification_setting_layout:
                    Intent intent = new Intent(SettingActivity.this,
                            NotificationSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.personal_center_clear_cache_layout:
                    // Clears the whole image disk cache at once, then recomputes the size so the
                    // label shows the emptied cache.
                    Fresco.getImagePipelineFactory().getMainFileCache().clearAll();
                    refreshCacheSize();
                    ToastUtils.showMessage("已清空缓存");
                    break;
                case R.id.personal_center_check_update_layout:
                    // Passes the values found by showUpdateInfo. Both stay null until an update is
                    // reported, and showUpdateDialog treats null as nothing to show.
                    showUpdateDialog(updateDetails, downloadUrl);
                    break;
                case R.id.personal_center_change_pwd_layout:
                    Intent changePwd = new Intent(SettingActivity.this, WebViewActivity.class);
                    changePwd.putExtra(WebViewActivity.EXTRA_TITLE, "修改密码");
                    changePwd.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.change_pwd_url));
                    startActivity(changePwd);
                    break;
                case R.id.personal_center_verify_email_layout:
                    // The guard keeps the row inert once the address is known to be verified.
                    // Confirm asks the server to resend the verification mail, then shows a notice
                    // dialog that has only a cancel button.
                    if (!emailVerified) {
                        new CommonDialog2(SettingActivity.this).setShowTitle(false)
                                .setMessage("验证邮箱是找回密码的重要途径").setCancelText("稍后").setConfirmText("立即验证")
                                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(Object object) {
                                        UserApi.resendVerifyEmail(SettingActivity.this,
                                                ChufabaApplication.getCurrentUser().auth_token);
                                        new CommonDialog2(SettingActivity.this)
                                                .setShowTitle(false).setShowConfirmButton(false)
                                                .setMessage("已经向你的注册邮箱发送验证邮件，点击邮件中的链接即可完成验证。")
                                                .setCancelText("我知道了").show();
                                    }
                                }).show();
                    }
                    break;
                case R.id.personal_center_common_problem_layout:
                    Intent commonProblem = new Intent(SettingActivity.this,
                            WebViewActivity.class);
                    commonProblem.putExtra(WebViewActivity.EXTRA_TITLE, "常见问题");
                    commonProblem.putExtra(WebViewActivity.EXTRA_URL,
                            "http://travelplan.example/faq");
                    commonProblem.putExtra(WebViewActivity.EXTRA_NO_DARK_BAR, true);
                    startActivity(commonProblem);

                    break;
                case R.id.personal_center_about_chufaba_layout:
                    Intent about = new Intent(SettingActivity.this,
                            AboutUsActivity.class);
                    startActivity(about);
                    break;
                case R.id.personal_center_recommand_chufaba_layout:
                    // The share dialog is created once and reused, but its fields are reset on
                    // every click. shareListener dismisses it on success, error or cancel alike.
                    if (repostDialog == null)
                        repostDialog = new RepostDialog(SettingActivity.this);
                    repostDialog.setTitle("出发吧-旅行计划");
                    repostDialog.setUrl(getString(R.string.share_host_url));
                    repostDialog.setSiteUrl(getString(R.string.share_host_url));
                    repostDialog.setTitleUrl(getString(R.string.share_host_url));
                    repostDialog.setSite(getString(R.string.share_host_url));
                    repostDialog.setCallback(shareListener);
                    repostDialog.setText("#出发吧-旅行计划#，用手机计划旅行，随时查看修改行程安排，简单、高效、省心，推荐之：http://travelplan.example ");
                    repostDialog.setImageUrl("http://assets.travelplan.example/share/share_app.jpg");
                    repostDialog.show();

                    break;
                case R.id.personal_center_logout_btn:
                    showLogoutDialog();
                    break;
                default:
                    break;
            }
        }
    };
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {

        @Override
        public void success(Object object) {
            // Any successful login refreshes the user field, but only pending action 101 triggers
            // further work.
            user = ChufabaApplication.getCurrentUser();
            switch (pendingAction) {
                // resume the customer service chat requested before login
                case 101:
                    refreshUserState();
                    openServiceChat();
                    pendingAction = -1;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void start(Object object) {
        }

        @Override
        public void cancel(Object object) {
        }
    };


    private void stopSyncService() {
        Intent syncService = new Intent(this, SyncService.class);
        // Stops the background sync service, so no sync runs for the user who just logged out.
        stopService(syncService);
    }

    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            ToastUtils.showMessage("分享失败");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }

        @Override
        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> hashMap) {
            ToastUtils.showMessage("分享成功");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }

        }

        @Override
        public void onCancel(Platform platform, int action) {
            ToastUtils.showMessage("分享取消");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }
    };
}
