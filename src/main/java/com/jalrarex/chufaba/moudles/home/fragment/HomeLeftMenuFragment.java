/*
 * Drives the home screen's side menu. It shows the logged-in user (avatar with a blurred backdrop,
 * name and sync state) and an unread-message dot, and each button either passes a position to the
 * host through OnMenuActionListener or acts here. Login state is read from ChufabaApplication each
 * time it is needed. A local loginSyncAction broadcast redraws the user section. When a button
 * needs a login first, pendingAction remembers which button asked, so the LoginDialog callback can
 * resume that action. Sync runs through SyncApi behind the static SyncService.isSyncing flag, and
 * logout clears push, chat, share and sync state before broadcasting logoutAction.
 */
package com.jalrarex.chufaba.moudles.home.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.easemob.EMCallBack;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.destination.DestinationFragment;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DeviceUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.pushservice.common.PushConfig;

/**
 * 首页左边菜单
 */
public class HomeLeftMenuFragment extends BaseFragment {

    private TextView syncRemindText;
    private ImageView syncButton;
    private ImageView closeButton;
    private RelativeLayout userLayout;
    private FrameLayout userShadeLayout;
    private ImageView userImageShade;
    private BaseSimpleDraweeView avatarView;
    private TextView loginStateText;
    private TextView userNameText;
    private View settingButton;
    private View searchButton;
    private View inspirationButton;
    private View userPageButton;
    private View messageButton;
    private View msgCountView;
    private View destinationButton;

    /**
     * Set to true after a finished sync and to false after a failed one; a cancelled sync leaves
     * it unchanged.
     */
    private boolean lastSyncSucceeded = true;

    private CommonDialog2 logoutDialog;

    private OnMenuActionListener menuListener;

    private LoginDialog loginDialog;
    /**
     * Holds the button code to resume after a successful login: 102 runs a sync and 103 only
     * redraws the user section. It stays -1 until a login dialog is first opened.
     */
    private int pendingAction = -1; // 点击登录、退出后打开dialog弹出框

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so an unread count that changed while the fragment was paused
        // shows up when the menu returns.
        refreshMessageBadge();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_left_menu_layout, null);
        bindViews(v);
        refreshUserInfo();
        // The receiver is registered here and unregistered in onDestroyView, so it lives as long
        // as the view; refreshUserInfo runs first so the menu is filled from current state.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter(BroadcastActions.loginSyncAction));
        return v;
    }

    private void bindViews(View v) {
        syncRemindText = (TextView) v.findViewById(R.id.home_left_sync_remind_txt);
        // The sync status line is hidden when nobody is logged in at the moment the views are
        // bound.
        if (ChufabaApplication.getCurrentUser() == null) {
            syncRemindText.setVisibility(View.GONE);
        }
        syncButton = (ImageView) v.findViewById(R.id.home_left_sync);
        closeButton = (ImageView) v.findViewById(R.id.home_left_close);
        closeButton.setOnClickListener(clickListener);
        userLayout = (RelativeLayout) v.findViewById(R.id.home_left_user_layout);
        userShadeLayout = (FrameLayout) v.findViewById(R.id.home_left_user_shade_layout);
        userImageShade = (ImageView) v.findViewById(R.id.home_left_user_image_shade);
        avatarView = (BaseSimpleDraweeView) v.findViewById(R.id.home_left_avatar);
        avatarView.setOnClickListener(clickListener);
        userNameText = (TextView) v.findViewById(R.id.home_left_user_name);
        loginStateText = (TextView) v.findViewById(R.id.home_left_login_state);
        loginStateText.setOnClickListener(clickListener);
        settingButton = v.findViewById(R.id.home_left_setting);
        searchButton = v.findViewById(R.id.home_left_search);
        inspirationButton = v.findViewById(R.id.home_left_inspiration);
        userPageButton = v.findViewById(R.id.home_left_user_page);
        messageButton = v.findViewById(R.id.home_left_message);
        msgCountView = v.findViewById(R.id.profile_msg_count);
        destinationButton = v.findViewById(R.id.home_left_destination);

        // Every clickable item shares one listener, which dispatches on the view id.
        inspirationButton.setOnClickListener(clickListener);
        userPageButton.setOnClickListener(clickListener);
        messageButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        destinationButton.setOnClickListener(clickListener);
        syncButton.setOnClickListener(clickListener);
    }

    private void refreshUserInfo() {
        showUser(ChufabaApplication.getCurrentUser());
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onDestroyView();
    }

    /**
     * Renders the user section from a user, or the logged-out state for null. For a user, the
     * avatar load callback hands the bitmap to blurAvatar, and the blurred shade becomes visible
     * only when that blur yields a bitmap; a failed load leaves the shade as it was.
     */
    private void showUser(User user) {
        if (user != null) {
            ImageUtils.displayImage(user.avatar, avatarView, new ImageUtils.LoadCallback() {

                @Override
                public void onSuccess(Object o, Bitmap bitmap) {
                    blurAvatar(bitmap, false);
                }

                @Override
                public void onFail(Object o) {

                }
            }, "user_avatar");
            syncRemindText.setText("已同步");
            loginStateText.setText("退出");
            userNameText.setText(user.getName());
        } else {
            // In the logged-out state the blurred shade is hidden and the default avatar drawable
            // is shown.
            userShadeLayout.setVisibility(View.GONE);
            ImageUtils.displayResImage(R.drawable.user_avatar_default, avatarView);
            loginStateText.setText("立即登录");
            userNameText.setText("");
            syncRemindText.setText("");
        }
    }

    /**
     * Blurs with radius 25 on the calling thread and posts the result to blurHandler as message 1.
     * A blur that throws posts null, which the handler ignores. Once onDestroy has cleared
     * blurHandler, this returns before blurring.
     */
    private void blurAvatar(final Bitmap srcBitmap, boolean useJni) {
        Handler handler = blurHandler;
        if (handler == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapBlur.getInstance().blur(srcBitmap, 25.0f, useJni);
        } catch (Throwable th) {
            handler.obtainMessage(1, null).sendToTarget();
            return;
        }
        handler.obtainMessage(1, bitmap).sendToTarget();
    }

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment. It only touches the shade views, and it logs any exception raised
     * while doing so.
     */
    private Handler blurHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            try {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    userImageShade.setImageBitmap(bitmap);
                    userShadeLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LogUtils.error("blur_head_image", e.toString());
            }
        }
    };

    /**
     * Shows the unread dot only for a logged-in user whose total unread count is above zero. For
     * example, a count of 3 shows it, while a count of 0 or no user hides it. The dot carries no
     * number, and the null check lets callers use this before onCreateView has bound the views.
     */
    public void refreshMessageBadge() {
        if (msgCountView != null) {
            User currUser = ChufabaApplication.getCurrentUser();
            if (currUser != null) {
                int msgCount = ChufabaApplication.getUnReadMessageTotalCount();
                if (msgCount <= 0) {
                    msgCountView.setVisibility(View.GONE);
                } else {
                    msgCountView.setVisibility(View.VISIBLE);
                }
            } else {
                msgCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts only when no sync is running and someone is logged in; otherwise it returns silently.
     * The static isSyncing flag is raised before the request and lowered in the finish, fail and
     * cancel callbacks, so a second tap during a sync does nothing.
     */
    private void startSync() {
        if (!SyncService.isSyncing) {
            User currUser = ChufabaApplication.getCurrentUser();
            if (currUser != null) {
                SyncService.isSyncing = true;
                showSyncingNotification();
                syncRemindText.setText("正在同步...");
                SyncApi.sync(getActivity(), new SyncListener() {

                    @Override
                    public void onSyncStart() {
                        // do nothing
                    }

                    @Override
                    public void onSyncFinished(boolean localChanged) {
                        SyncService.isSyncing = false;
                        showSyncSucceeded();
                        lastSyncSucceeded = true;
                    }

                    @Override
                    public void onSyncFailed() {
                        SyncService.isSyncing = false;
                        showSyncFailed();
                        lastSyncSucceeded = false;
                    }

                    @Override
                    public void onSyncCancelled() {
                        // A cancel is reported as a failure in the UI but, unlike onSyncFailed,
                        // does not change lastSyncSucceeded.
                        SyncService.isSyncing = false;
                        showSyncFailed();
                    }
                });
            }
        }
    }

    /**
     * Non-MIUI devices below Lollipop get a status-bar notification, while MIUI devices and
     * Lollipop or later get a toast. The syncing, success and failure notifications all use id
     * 100000, so each one replaces the previous one.
     */
    private void showSyncingNotification() {
        if (!DeviceUtils.isMiui(getActivity()) && !DeviceUtils.isLollipopOrAbove()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
            builder.setSmallIcon(R.drawable.icon_notify_syncing)
                    .setContentText(getString(R.string.sync_syncing))
                    .setContentTitle(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            builder.setTicker(getString(R.string.sync_syncing));
            Notification notification = builder.build();
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(100000, notification);
        } else {
            Toast.makeText(getActivity(), getString(R.string.sync_syncing), Toast.LENGTH_SHORT).show();
        }
    }

    private void showSyncFailed() {
        if (!DeviceUtils.isMiui(getActivity()) && !DeviceUtils.isLollipopOrAbove()) {
            // The result is shown 1000 ms later on the main looper. The cancel just before notify
            // uses the same id, so the syncing notification is removed and the result stays.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setSmallIcon(R.drawable.icon_notify_sync_failed)
                            .setContentText(getString(R.string.sync_failed))
                            .setContentTitle(getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);
                    builder.setTicker(getString(R.string.sync_failed));
                    Notification notification = builder.build();
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    cancelSyncNotification();
                    nm.notify(100000, notification);
                    syncRemindText.setText("同步失败");
                }
            }, 1000);
        } else {
            syncRemindText.setText("同步失败");
            Toast.makeText(getActivity(), getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes whichever sync notification currently holds id 100000.
     */
    private void cancelSyncNotification() {
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(100000);
    }

    /**
     * Matches showSyncFailed but with the success icon and text. In notification mode the result
     * appears 1000 ms later and replaces the syncing notification; in toast mode the status text
     * and toast appear at once.
     */
    private void showSyncSucceeded() {
        if (!DeviceUtils.isMiui(getActivity()) && !DeviceUtils.isLollipopOrAbove()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setSmallIcon(R.drawable.icon_notify_sync_success)
                            .setContentText(getString(R.string.sync_success))
                            .setContentTitle(getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);
                    builder.setTicker(getString(R.string.sync_success));
                    Notification notification = builder.build();
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    cancelSyncNotification();
                    nm.notify(100000, notification);
                    syncRemindText.setText("已同步");
                }
            }, 1000);
        } else {
            syncRemindText.setText("已同步");
            Toast.makeText(getActivity(), getString(R.string.sync_success), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only loginSyncAction is registered, so the action check is a guard; on that action the user
     * section is re-read from the application and redrawn.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.loginSyncAction.equals(action)) {
                refreshUserInfo();
            }
        }
    };

    /**
     * Records which button asked for login so the dialog callback can resume it. The dialog is
     * built once and reused, and show is skipped while it is already visible, but pendingAction is
     * still overwritten, so the latest tap wins.
     */
    private void showLoginDialog(final int menuId) {
        pendingAction = menuId;
        if (loginDialog == null) {
            loginDialog = new LoginDialog(getActivity(), dialogCallback, false);
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Builds the confirmation dialog only once. Its confirm handler looks up the current user at
     * click time, so it acts on whoever is logged in then and does nothing if no one is.
     */
    private void showLogoutDialog() {
        if (logoutDialog == null) {
            logoutDialog = new CommonDialog2(getActivity());
            logoutDialog.setShowTitle(false);
            logoutDialog.setMessage(getString(R.string.personal_center_logout_tip));
            logoutDialog.setConfirmText("确定退出");
            logoutDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object o) {
                    User currUser = ChufabaApplication.getCurrentUser();
                    if (currUser != null) {
                        // Logout runs in this order: remove the push client id on the server using
                        // the user's token, delete the stored user, notify the push layer, clear
                        // the in-memory user, log out of chat, stop the sync service, drop every
                        // ShareSDK platform account, then broadcast logoutAction for other screens
                        // and redraw this menu as logged out.
                        UserApi.removeGetuiCid(getActivity().getApplicationContext(), currUser.auth_token, ChufabaApplication.getGeTuiClientId());
                        new UserService().removeUser(currUser);
                        PushConfig.pushCallBack.onLogout();
                        ChufabaApplication.setUser(null);
                        ChatManager.getInstance().logout((EMCallBack) null);
                        // 停止同步服务
                        stopSyncService();
                        Platform[] platforms = ShareSDK.getPlatformList();
                        for (Platform platform : platforms) {
                            platform.removeAccount();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.logoutAction));
                        showUser(null);
                    }
                }
            });
        }
        // Dismissing and then showing again makes a repeated tap re-present the same dialog
        // instance.
        if (logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        logoutDialog.show();
    }

    private void stopSyncService() {
        Intent serviceIntent = new Intent(getActivity(), SyncService.class);
        getActivity().stopService(serviceIntent);
    }

    private LoginDialog.LoginCallback dialogCallback = new LoginDialog.LoginCallback() {

        @Override
        public void start(Object param) {

        }

        @Override
        public void success(Object o) {
            // pendingAction is not reset here. That is harmless only because showLoginDialog
            // always sets it before the dialog can succeed.
            switch (pendingAction) {
                // Code 102 comes from the sync button and resumes the sync; 103 comes from the
                // login text and only redraws the user section. Any other value does nothing.
                case 102:
                    startSync();
                    break;
                case 103:
                    showUser(ChufabaApplication.getCurrentUser());
                    break;
            }
        }

        @Override
        public void cancel(Object param) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Positions sent to the host are 0 for inspiration, 1 for the user page (also the
            // avatar), 2 for messages, 3 for settings and 4 for search. Close and sync close the
            // menu through onMenuClosed; the other items leave closing to the host.
            switch (v.getId()) {
                case R.id.home_left_close:
                    if (menuListener != null) {
                        menuListener.onMenuClosed();
                    }
                    break;
                case R.id.home_left_sync:
                    // 同步
                    if (ChufabaApplication.getCurrentUser() != null) {
                        // A logged-in user sees the menu close and the sync start; otherwise login
                        // is requested with code 102, and the sync resumes from the dialog
                        // callback.
                        if (menuListener != null) {
                            menuListener.onMenuClosed();
                        }
                        startSync();
                    } else {
                        showLoginDialog(102);
                    }
                    break;
                case R.id.home_left_avatar:
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(1);
                    }
                    break;
                case R.id.home_left_login_state:
                    // The same text acts as a toggle: it opens the logout confirmation when a user
                    // is logged in, and the login dialog otherwise.
                    if (ChufabaApplication.getCurrentUser() != null) {
                        showLogoutDialog();
                    } else {
                        showLoginDialog(103);
                    }
                    break;
                case R.id.home_left_inspiration:
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(0);
                    }
                    break;
                case R.id.home_left_user_page:
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(1);
                    }
                    break;
                case R.id.home_left_setting:
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(3);
                    }
                    break;
                case R.id.home_left_search: // 搜索
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(4);
                    }
                    break;
                case R.id.home_left_message:
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(2);
                    }
                    break;
                case R.id.home_left_destination: // 查看目的地
                    Intent destination = new Intent(getActivity(), DestinationFragment.class);
                    getActivity().startActivity(destination);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler makes any later avatar blur return early instead of posting to a
        // destroyed fragment.
        blurHandler = null;
    }

    public void setOnMenuActionListener(OnMenuActionListener listener) {
        menuListener = listener;
    }

    /**
     * Implemented by the host; the positions are the ones dispatched in clickListener.
     */
    public interface OnMenuActionListener {
        void onMenuItemSelected(int position);
        void onMenuClosed();
    }
}
