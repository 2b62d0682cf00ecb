/*
 * Runs the settings screen: it shows the signed-in user's card, image-cache size, app version and
 * update status, and sends each tap to a profile, web page, share, feedback or logout flow.
 * onCreateView binds the views, reads the current user, starts an update check and registers a
 * local receiver for finished downloads. applyUpdateInfo fills updateUrl and updateDetails; the
 * check-update tap and the download receiver both read them. The receiver installs a finished
 * download only when its URL equals updateUrl and the package carries the installed app's
 * signature. Profile edit results go on to ProfileEditHandler, and logout tears down push, chat,
 * sync, share accounts and caches before closing the activity.
 */
package com.jalrarex.chufaba.moudles.setting.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.easemob.EMCallBack;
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
import com.jalrarex.chufaba.common.view.UserInfoView;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.base.UpdateEntity;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.contact.ContactActivity;
import com.jalrarex.chufaba.moudles.fund.InviteVoucherActivity;
import com.jalrarex.chufaba.moudles.setting.AboutUsActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationSettingActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.user.ProfilePhoneActivity;
import com.jalrarex.chufaba.moudles.user.SocialRelationListActivity;
import com.jalrarex.chufaba.moudles.user.UserEditIntroActivity;
import com.jalrarex.chufaba.moudles.user.UserEditNameActivity;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.UpdateUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.pushservice.common.PushConfig;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class SettingFragment extends BaseFragment {

    /**
     * Used only as the log tag for the download receiver's debug output.
     */
    private final String tag = SettingFragment.class.getSimpleName() + "_tag";
    private UserService userService = new UserService();

    public UserInfoView userInfoView;

    private Button exitButton;
    private RelativeLayout feedbackLayout;
    private LinearLayout notificationSettingLayout;
    private RelativeLayout clearCacheLayout;
    private TextView cacheSizeText;
    private TextView versionNameText;
    private TextView checkUpdateTip;
    private Button logoutButton;

    private View verifyEmailLayout;
    private TextView verifyEmailTip;

    private String updateUrl;
    private String updateDetails;

    /**
     * Each of these dialogs is built on first use and then reused for the fragment's lifetime.
     */
    private CommonDialog2 updateDialog;
    private CommonDialog2 logoutDialog;
    private RepostDialog repostDialog;

    /**
     * Snapshot taken by refreshUser and by a successful login; the click handler reads the current
     * user afresh instead.
     */
    private User user;

    /**
     * 登录成功后要继续处理的请求码，-1 表示无
     */
    private int pendingRequestCode = -1;

    /**
     * Created in onCreateView before any view is bound, so it exists for the first click and for
     * every activity result.
     */
    private ProfileEditHandler profileEditHelper;
    /**
     * Starts true so the verify row stays hidden and its click does nothing until the server
     * reports the email as unverified.
     */
    private boolean emailVerified = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_activity, null);
        // Built before bindViews so the shared click listener always finds a handler for the
        // gender and profile-edit rows.
        profileEditHelper = new ProfileEditHandler(this);
        bindViews(view);
        // Must run after bindViews because it writes into the notification row, cache-size text
        // and version text found there.
        refreshUser();
        checkUpdate();
        // Registered here and unregistered in onDestroy; the receiver reads updateUrl, which
        // checkUpdate may set later.
        registerDownloadReceiver();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up every row, attaches the one shared clickListener, and sets visibility from whether
     * a user is signed in and has an email.
     */
    private void bindViews(View view) {
        userInfoView = (UserInfoView) view.findViewById(R.id.personal_center_user_info);
        userInfoView.setOnClick(clickListener);
        exitButton = (Button) view.findViewById(R.id.setting_btn_exit);
        exitButton.setOnClickListener(clickListener);
        feedbackLayout = (RelativeLayout) view.findViewById(R.id.personal_center_feedback_layout);
        notificationSettingLayout = (LinearLayout) view.findViewById(R.id.personal_center_notification_setting_layout);
        clearCacheLayout = (RelativeLayout) view.findViewById(R.id.personal_center_clear_cache_layout);
        cacheSizeText = (TextView) view.findViewById(R.id.personal_center_current_cache_size);
        versionNameText = (TextView) view.findViewById(R.id.personal_center_about_chufaba_version_name);
        logoutButton = (Button) view.findViewById(R.id.personal_center_logout_btn);

        feedbackLayout.setOnClickListener(clickListener);
        notificationSettingLayout.setOnClickListener(clickListener);
        clearCacheLayout.setOnClickListener(clickListener);
        checkUpdateTip = (TextView) view.findViewById(R.id.personal_center_check_update_tip);

        view.findViewById(R.id.personal_center_about_chufaba_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.personal_center_common_problem_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.personal_center_recommand_chufaba_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.personal_center_evaluate_chufaba_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.personal_center_check_update_layout).setOnClickListener(clickListener);
        // 默认隐藏改密码入口
        view.findViewById(R.id.personal_center_change_pwd_layout).setVisibility(View.GONE);
        verifyEmailLayout = view.findViewById(R.id.personal_center_verify_email_layout);
        // Hidden until loadEmailVerification gets a false result for this user.
        verifyEmailLayout.setVisibility(View.GONE);
        verifyEmailTip = (TextView) view.findViewById(R.id.personal_center_verify_email_tip);

        // These dividers start hidden and are shown only together with the change-password row.
        view.findViewById(R.id.personal_center_change_pwd_layout_bottom_line).setVisibility(View.GONE);
        view.findViewById(R.id.setting_check_update_bottom_line).setVisibility(View.GONE);

        if (ChufabaApplication.getCurrentUser() != null) {
            // 有邮箱的用户才显示改密码入口
            if (!TextUtils.isEmpty(ChufabaApplication.getCurrentUser().email)) {
                view.findViewById(R.id.personal_center_change_pwd_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.personal_center_change_pwd_layout_bottom_line).setVisibility(View.VISIBLE);
                view.findViewById(R.id.setting_check_update_bottom_line).setVisibility(View.VISIBLE);
                view.findViewById(R.id.personal_center_change_pwd_layout).setOnClickListener(clickListener);

                // The verification check is only made for users who have an email, since only they
                // see the password and verify rows.
                loadEmailVerification();
            }
        } else {
            // With nobody signed in, the exit button and user card are hidden; the logout button
            // below is still wired.
            exitButton.setVisibility(View.GONE);
            userInfoView.setVisibility(View.GONE);
        }
        logoutButton.setOnClickListener(clickListener);
    }

    private void checkUpdate() {
        // Cleared first so a stale "update found" label never shows while a request is pending or
        // when no update is needed.
        checkUpdateTip.setText("");
        // A cached UpdateInfo under this key is applied at once; otherwise an HTTP GET task is
        // queued on the application and its result reaches this fragment through onSuccess. Logout
        // clears this cache, so the next screen fetches again.
        if (!ChufabaApplication.app.caches.containsKey("UPDATE_INFO")) {
            HttpTask task = HttpTask.obtain(0, "httpGet", UpdateInfo.class, taskListener, "https://api.travelapp.example/v1/android_update");
            ChufabaApplication.app.addTask(task);
        } else {
            applyUpdateInfo((UpdateInfo) ChufabaApplication.app.caches.get("UPDATE_INFO"));
        }
    }

    /**
     * Changes state only when an update is needed; otherwise updateUrl and updateDetails stay
     * null, so the check-update tap does nothing and no download ever matches in the receiver.
     */
    public void applyUpdateInfo(UpdateInfo info) {
        UpdateEntity entity = UpdateUtils.parseUpdateInfo(getActivity(), info);
        if (entity.needUpdate) {
            checkUpdateTip.setText(R.string.personal_center_find_update);
            updateUrl = entity.url;
            updateDetails = entity.details;
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object object) {
        super.onSuccess(task, object);
        // The instanceof test also rejects null and skips results of other tasks that share this
        // callback.
        if (object != null && object instanceof UpdateInfo) {
            applyUpdateInfo((UpdateInfo) object);
        }
    }

    private void loadEmailVerification() {
        if (ChufabaApplication.getCurrentUser() != null) {
            // A failed request is ignored, which leaves emailVerified true and the verify row
            // hidden.
            UserApi.checkEmailVerified(getActivity(), ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback() {
                @Override
                public void onSuccess(int i, Object o) {
                    applyEmailVerified(i, (Boolean) o);
                }

                @Override
                public void onFailure(int i, Throwable throwable) {
                }

                public void applyEmailVerified(int statusCode, Boolean resultData) {
                    emailVerified = resultData;
                    // Shows the row and wires its click only when the server says the email is
                    // unverified; a true result changes nothing on screen.
                    if (!emailVerified && verifyEmailLayout != null) {
                        verifyEmailLayout.setVisibility(View.VISIBLE);
                        verifyEmailLayout.setOnClickListener(clickListener);
                        verifyEmailTip.setText("未验证");
                    }
                }
            });
        }
    }

    private void showUpdateDialog(String details, String url) {
        // Without update details and a URL there is nothing to offer, so a tap on check-update
        // when no update was found shows nothing.
        if (StringUtils2.isBlank(details) || StringUtils2.isBlank(url)) {
            return;
        }
        // Built once from the first details and URL; later calls reuse that dialog and do not
        // rebuild it with newer values.
        if (updateDialog == null) {
            updateDialog = UpdateUtils.createUpdateDialog(getActivity(), details, url);
        }
        // Dismissing first makes a repeated tap re-show the dialog instead of stacking a second
        // show on one already open.
        if (updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        updateDialog.show();
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_DOWNLOAD_OVER);
        // Unregistering before registering keeps one registration of the receiver if this method
        // is called more than once.
        unregisterDownloadReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreateView so the receiver stops getting broadcasts
        // after the fragment is gone.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * Reloads the user and redraws the parts of the screen that depend on it, plus cache size and
     * version.
     */
    private void refreshUser() {
        user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            notificationSettingLayout.setVisibility(View.VISIBLE);
        } else {
            notificationSettingLayout.setVisibility(View.GONE);
        }
        refreshCacheSize();
        showVersionName();
    }

    private void refreshCacheSize() {
        // Placeholder shown until the real size is computed two lines below.
        cacheSizeText.setText("0 M");
        long cacheTotalSize = Fresco.getImagePipelineFactory().getMainFileCache().getSize();
        // Bytes to mebibytes: 5,242,880 bytes gives 5.0 and is shown as "5.00 M"; 1,572,864 bytes
        // gives "1.50 M".
        float cacheSize = cacheTotalSize / (1024f * 1024f);
        // Clamps a negative size from the disk cache to zero so the label never shows a negative
        // amount.
        if (cacheSize <= 0) {
            cacheSize = 0;
        }
        cacheSizeText.setText(new DecimalFormat("0.00").format(cacheSize) + " M");
    }

    private void showLogoutDialog() {
        // Built lazily; the confirm action reads the current user at click time, not when the
        // dialog was built.
        if (logoutDialog == null) {
            logoutDialog = new CommonDialog2(getActivity());
            logoutDialog.setShowTitle(false);
            logoutDialog.setMessage(getString(R.string.personal_center_logout_tip));
            logoutDialog.setConfirmText("确定退出");
            logoutDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object obj) {
                    // The steps need this order: the push client id is unregistered with the
                    // user's auth token and the stored user is removed before the application user
                    // is set to null.
                    if (ChufabaApplication.getCurrentUser() != null) {
                        UserApi.removeGetuiCid(getActivity().getApplicationContext(), ChufabaApplication.getCurrentUser().auth_token, ChufabaApplication.getGeTuiClientId());
                        new UserService().removeUser(ChufabaApplication.getCurrentUser());
                        PushConfig.pushCallBack.onLogout();
                        ChufabaApplication.setUser(null);
                        // Chat logout and stopping the sync service follow once the user is
                        // cleared; no callback is passed for the chat logout.
                        ChatManager.getInstance().logout((EMCallBack) null);
                        stopSyncService();
                        // 移除所有第三方平台授权
                        Platform[] platforms = ShareSDK.getPlatformList();
                        for (Platform platform : platforms) {
                            platform.removeAccount();
                        }
                        // Lets other screens listening on the local broadcast manager react to the
                        // logout.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.logoutAction));
                        // Also drops the cached update info, so the next settings screen checks
                        // for updates again.
                        ChufabaApplication.app.caches.clear();
                        //销毁当前页
                        getActivity().finish();
                    }
                }
            });
        }
        if (logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        logoutDialog.show();
    }

    private void showVersionName() {
        try {
            // Reads versionName from the package manager; a blank name hides the label, otherwise
            // it shows with a "V" prefix, e.g. "V3.2".
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (StringUtils2.isBlank(versionName)) {
                versionNameText.setVisibility(View.GONE);
            } else {
                versionNameText.setVisibility(View.VISIBLE);
                versionNameText.setText("V" + versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
    }

    /**
     * One listener serves every row; the switch picks the action from the tapped view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            // Read fresh on each click so the login guards below see the current state, not the
            // snapshot in the field.
            User user = ChufabaApplication.getCurrentUser();

            switch (v.getId()) {
                case R.id.personal_center_clear_cache_layout:
                    // Clears Fresco's main disk cache, then recomputes so the label drops to "0.00
                    // M".
                    Fresco.getImagePipelineFactory().getMainFileCache().clearAll();
                    refreshCacheSize();
                    ToastUtils.showMessage("已清空缓存");
                    break;
                case R.id.personal_center_feedback_layout:
                    final CommonDialog2 dialog = new CommonDialog2(getActivity());
                    // The dialog is shown first and set up afterwards; its confirm button copies a
                    // string resource to the clipboard.
                    dialog.show();
                    dialog.setShowTitle(false).setMessage(getActivity().getString(R.string.message_tips));
                    dialog.setConfirmText(getActivity().getString(R.string.copy_wechat_no)).setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(Object obj) {
                                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // No clip label is set; only the plain text of the resource
                                    // goes to the clipboard.
                                    ClipData clipData = ClipData.newPlainText(null, getActivity().getString(R.string.wechat_no));
                                    clipboardManager.setPrimaryClip(clipData);
                                    ToastUtils.showMessage("复制成功");
                                    dialog.dismiss();
                                }
                            }
                    );
                    break;
                case R.id.personal_center_notification_setting_layout:
                    intent = new Intent(getActivity(), NotificationSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.personal_center_check_update_layout:
                    // Passes the fields set by applyUpdateInfo; they are null when no update was
                    // found, and showUpdateDialog then returns early.
                    showUpdateDialog(updateDetails, updateUrl);
                    break;
                case R.id.personal_center_about_chufaba_layout:
                    intent = new Intent(getActivity(), AboutUsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.personal_center_common_problem_layout:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, "常见问题");
                    intent.putExtra(WebViewActivity.EXTRA_URL, "http://travelapp.example/faq");
                    // Third extra passed to WebViewActivity with the title and URL; its effect is
                    // decided there.
                    intent.putExtra(WebViewActivity.EXTRA_NO_DARK_BAR, true);
                    startActivity(intent);
                    break;

                case R.id.personal_center_recommand_chufaba_layout:
                    // The share dialog is reused; its title, URLs, text and image are set again on
                    // every tap before it is shown.
                    if (repostDialog == null) {
                        repostDialog = new RepostDialog(getActivity());
                    }
                    repostDialog.setTitle("漫游记-旅行计划");
                    repostDialog.setUrl(getString(R.string.share_host_url));
                    repostDialog.setSiteUrl(getString(R.string.share_host_url));
                    repostDialog.setTitleUrl(getString(R.string.share_host_url));
                    repostDialog.setSite(getString(R.string.share_host_url));
                    repostDialog.setCallback(shareListener);
                    repostDialog.setText("#漫游记-旅行计划#，用手机计划旅行，随时查看修改行程安排，简单、高效、省心，推荐之：http://travelapp.example ");
                    repostDialog.setImageUrl("http://assets.travelapp.example/share/share_app.jpg");
                    repostDialog.show();
                    break;

                // Each profile-edit row needs a signed-in user; otherwise a toast is shown and no
                // screen opens.
                case R.id.profile_edit_avatar:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    intent = new Intent(getActivity(), PhotoPickActivity.class);
                    // Limits the photo picker to a single image for the avatar.
                    intent.putExtra(PhotoPickActivity.maxNumber, 1);
                    // Request codes 101, 102, 103 and 110 come back through onActivityResult and
                    // are passed to profileEditHelper.
                    startActivityForResult(intent, 103);
                    break;
                case R.id.profile_edit_traveller:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    intent = new Intent(getActivity(), ContactActivity.class);
                    startActivity(intent);
                    break;
                case R.id.profile_edit_name_layout:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    intent = new Intent(getActivity(), UserEditNameActivity.class);
                    // Hands the name now shown on the card to the editor as its starting value;
                    // the intro editor below does the same with the intro text.
                    intent.putExtra(UserEditNameActivity.EXTRA_NAME, userInfoView.getNameText().getText().toString());
                    startActivityForResult(intent, 101);
                    break;
                case R.id.profile_edit_gender_layout:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    profileEditHelper.showGenderDialog();
                    break;
                case R.id.profile_edit_desc_layout:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    intent = new Intent(getActivity(), UserEditIntroActivity.class);
                    intent.putExtra(UserEditIntroActivity.EXTRA_INTRO, userInfoView.getIntroView().getText().toString());
                    startActivityForResult(intent, 102);
                    break;
                case R.id.profile_edit_phone_layout:
                    if (user == null) {
                        ToastUtils.showMessage("请先登录!");
                        return;
                    }
                    intent = new Intent(getActivity(), ProfilePhoneActivity.class);
                    startActivityForResult(intent, 110);
                    break;
                case R.id.profile_invite_friends_layout:
                    intent = new Intent(getActivity(), InviteVoucherActivity.class);
                    startActivity(intent);
                    break;
                case R.id.personal_center_change_pwd_layout:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, "修改密码");
                    intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.change_pwd_url));
                    startActivity(intent);
                    break;
                case R.id.personal_center_verify_email_layout:
                    // The verify row is only made clickable after an unverified result, and this
                    // check keeps a tap from doing anything once the email counts as verified.
                    if (!emailVerified) {
                        CommonDialog2 verifyEmailDialog = new CommonDialog2(getActivity());
                        verifyEmailDialog.setShowTitle(false)
                                .setMessage("验证邮箱是找回密码的重要途径")
                                .setCancelText("稍后")
                                .setConfirmText("立即验证")
                                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(Object obj) {
                                        // Asks the server to resend the verification mail with the
                                        // current user's token, then shows a notice that has only
                                        // a cancel button.
                                        UserApi.resendVerifyEmail(getActivity(), ChufabaApplication.getCurrentUser().auth_token);
                                        new CommonDialog2(getActivity()).setShowTitle(false).setShowConfirmButton(false)
                                                .setMessage("已经向你的注册邮箱发送验证邮件，点击邮件中的链接即可完成验证。")
                                                .setCancelText("我知道了")
                                                .show();
                                    }
                                }).show();
                    }
                    break;
                case R.id.personal_center_logout_btn:
                    // The logout button and the exit button below both open the same confirmation
                    // dialog.
                    showLogoutDialog();
                    break;
                case R.id.setting_btn_exit:
                    showLogoutDialog();
                    break;
                case R.id.profile_followers_layout:
                    // Logs an analytics event before opening the follower list.
                    com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "view_friends");
                    openSocialRelations();
                    break;
            }
        }
    };

    /**
     * Login callback: on success it reloads the user and, only when pendingRequestCode is 101,
     * refreshes the screen, opens the official chat and resets the code to -1.
     */
    private LoginDialog.LoginCallback dialogCallback = new LoginDialog.LoginCallback() {

        @Override
        public void start(Object obj) {
        }

        @Override
        public void success(Object obj) {
            user = ChufabaApplication.getCurrentUser();
            switch (pendingRequestCode) {
                case 101:
                    refreshUser();
                    openOfficialChat();
                    pendingRequestCode = -1;
                    break;
            }
        }

        @Override
        public void cancel(Object obj) {
        }
    };

    /**
     * Every share outcome shows a toast and closes the share dialog if it exists.
     */
    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            ToastUtils.showMessage("分享失败");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            ToastUtils.showMessage("分享成功");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            ToastUtils.showMessage("分享取消");
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }
    };

    private void openSocialRelations() {
        Intent intent = new Intent(getActivity(), SocialRelationListActivity.class);
        // Passes the current user's main_account as the uid whose relations are listed.
        intent.putExtra(SocialRelationListActivity.EXTRA_UID, ChufabaApplication.getCurrentUser().main_account);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, so the helper can pick out the codes
        // it started.
        profileEditHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes sure the local chat store has a conversation with the "kefu1" account and a welcome
     * text. Nothing happens unless chat is logged in.
     */
    private void ensureOfficialConversation() {
        try {
            boolean exist = false;
            if (ChatManager.getInstance().isLoggedIn()) {
                for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
                    // Scans the loaded conversations for one with this user name; when one has
                    // messages, the welcome text is added as a further body on its first message.
                    if ("kefu1".equals(c.getUserName())) {
                        exist = true;
                        List<EMMessage> list = c.getAllMessages();
                        if (list.size() > 0) {
                            EMMessage msg = list.get(0);
                            TextMessageBody body = new TextMessageBody(getString(R.string.chufaba_welcome_wordV2));
                            msg.addBody(body);
                        }
                    }
                }

                // 没有客服会话时在本地创建一条欢迎消息
                if (!exist) {
                    // getConversation returns a conversation for this name, to which the built
                    // welcome message is added.
                    EMConversation c = EMChatManager.getInstance().getConversation("kefu1");
                    // Built as an incoming, unread text message from "kefu1", with display-name
                    // and avatar attributes, addressed to the user's own chat id.
                    EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    msg.setAttribute("fn", "漫游君");
                    msg.setAttribute("fa", "http://assets.travelapp.example/share/logo.png");
                    msg.setUnread(true);
                    msg.setReceipt(ChatManager.getInstance().getHxId());
                    TextMessageBody body = new TextMessageBody(getString(R.string.chufaba_welcome_wordV2));
                    msg.addBody(body);
                    msg.setFrom("kefu1");
                    long now = System.currentTimeMillis();
                    // The message id joins the next packet id with part of the time in hex; for an
                    // 11-character hex time the substring keeps its last five characters.
                    msg.setMsgId(Packet.nextID() + "-" + Long.toHexString(now).substring(6));
                    // Saved to the chat store and then added to the conversation so the chat
                    // screen shows it.
                    EMChatManager.getInstance().saveMessage(msg);
                    c.addMessage(msg);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so openOfficialChat still opens the chat screen.
            LogUtils.error("checkOfficialConversations", e.toString());
        }
    }

    private void openOfficialChat() {
        // Runs first so the conversation and welcome message are in place before ChatActivity
        // loads.
        ensureOfficialConversation();

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("tn", "漫游君");
        intent.putExtra("to_user_id", "kefu1");
        intent.putExtra("ta", "http://assets.travelapp.example/share/logo.png");
        intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
        startActivity(intent);
    }

    /**
     * Reacts to download-finished broadcasts from DownloadService, installing only the update
     * package this screen offered.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug(tag, "onReceive: " + intent);
            if (intent != null && DownloadService.ACTION_DOWNLOAD_OVER.equals(intent.getAction())) {
                String url = intent.getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL);
                boolean result = intent.getBooleanExtra(DownloadService.EXTRA_DOWNLOAD_RESULT, false);
                String filename = intent.getStringExtra(DownloadService.EXTRA_DOWNLOADED_FILENAME);
                // The download must have succeeded and its URL must equal updateUrl; other
                // downloads, and all downloads while no update was found, are ignored.
                if (result && url != null && url.equals(updateUrl)) {
                    // 更新包下载成功，启动安装
                    if (!StringUtils2.isBlank(filename) && new File(filename).exists()
                            && hasMatchingSignature(filename)) {
                        // Opens the package installer on the downloaded file through a file URI
                        // with the package-archive MIME type.
                        Intent installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
                        // Set along with the view action on the installer intent.
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(installIntent);
                    }
                }
            }
        }

    };

    /**
     * Returns true only when the archive at the path parses, has the same package name as this
     * app, and has a signature array equal to the installed app's.
     */
    private boolean hasMatchingSignature(String archivePath) {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, so count and order must
            // both match; a null signature array on either side gives false.
            return archive != null && archive.signatures != null && installed.signatures != null
                    && packageName.equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when this app's own package info cannot be found; the archive is then treated
            // as not matching.
            return false;
        }
    }

    private void stopSyncService() {
        // Stops SyncService by class; it is called during logout after the user is cleared.
        Intent intent = new Intent(getActivity(), SyncService.class);
        getActivity().stopService(intent);
    }
}
