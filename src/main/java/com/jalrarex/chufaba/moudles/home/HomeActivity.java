/*
 * Runs the app's main screen: a three-page pager for inspiration, destination and profile, driven
 * by a bottom tab bar, plus a popup menu for messages, settings, manual sync and customer service,
 * and a bottom mask bar that fades in and out. onCreate builds the views first, then the fragments
 * and pager that depend on them. It then starts syncing for a logged-in user, registers the chat
 * broadcast receivers, queues deep-link handling from the launch intent and schedules an update
 * check three seconds later. Tab state lives in currentTab, which only selectTab writes and which
 * updateMenuItems and onBackPressed read; page changes also reach pageChangeListener, which
 * updates icons and touch handling but not currentTab. Manual sync goes through SyncApi, guarded
 * by the static SyncService.isSyncing flag, and reports progress either through one shared
 * notification id or through toasts. onDestroy unregisters the receivers, stops the service and
 * clears caches and downloaded files.
 */
package com.jalrarex.chufaba.moudles.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVAnalytics;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.WeatherCache;
import com.jalrarex.chufaba.common.listener.OnPageChangedListener;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.logic.ActionBarToggleListener;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommentPublishView;
import com.jalrarex.chufaba.common.view.viewpager.HomeViewPager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.base.UpdateEntity;
import com.jalrarex.chufaba.model.service.NotificationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.NotificationHelper;
import com.jalrarex.chufaba.moudles.common.adapter.home.HomePagerAdapter;
import com.jalrarex.chufaba.moudles.destination.DestinationFragment;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.find.SearchActivity;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.home.fragment.MessageFragment;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.impression.view.InspirationHandleView;
import com.jalrarex.chufaba.moudles.location.LocationNearMoreActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.product.ServiceActions;
import com.jalrarex.chufaba.moudles.setting.SettingMenuActivity;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.user.MessageActivity;
import com.jalrarex.chufaba.moudles.user.fragment.ProfileFragment;
import com.jalrarex.chufaba.receiver.DownloadBroadcastReceiver;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.DeviceUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.NotificationPrefs;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.UpdateUtils;
import com.jalrarex.chufaba.util.preload.DiscoveryIndexCache;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.AcUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class HomeActivity extends BaseActivity implements View.OnClickListener, OnPageChangedListener{

    /**
     * Tag for the debug lines written by onDestroy and removeDownloadedFiles.
     */
    private final String logTag = HomeActivity.class.getSimpleName();

    /**
     * Holds the argument last passed to selectTab (0, 5 or 1), not the pager index; it stays -1
     * until initFragments selects a tab, and while it is -1 updateMenuItems hides every item.
     */
    private int currentTab = -1;
    /**
     * Read by onPrepareOptionsMenu; while it is false, each call clears and reinflates the menu.
     */
    private boolean menuInflated = false;

    private ProfileFragment profileFragment = null;
    private DestinationFragment destinationFragment = null;
    private InspirationFragment inspirationFragment;
    private MessageFragment messageFragment = null;
    /**
     * Pager order is index 0 inspiration, 1 destination, 2 profile; messageFragment is kept
     * outside this list.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ImageView inspirationTabIcon;
    private ImageView destinationTabIcon;
    private ImageView userTabIcon;
    private ImageView menuIcon;
    /**
     * Bottom bar layer taken from inside inspirationHandleView; showBottomBar and hideBottomBar
     * treat its visibility (VISIBLE or GONE) as the shown or hidden state.
     */
    private View maskView;
    private HomeViewPager contentPager;
    /**
     * Starts at -1, so the first back press on tab 0 is always more than 5000 ms after it and
     * shows the exit hint.
     */
    private long lastBackPressTime = -1;
    private NotificationService notificationService = new NotificationService();
    /**
     * Set by updateUnreadState from pending notifications or unread chat conversations.
     */
    private boolean hasUnread;
    /**
     * Built in onSuccess from the parsed update info; stays null until an update has been
     * reported.
     */
    private CommonDialog2 updateDialog;
    /**
     * Built on the first read-all menu selection and reused after that.
     */
    private CommonDialog2 readAllDialog;

    /**
     * Cached by onPrepareOptionsMenu together with the three items below; null until then, which
     * is why updateMenuItems checks it first.
     */
    private MenuItem searchMenuItem;
    private MenuItem nearMenuItem;
    private MenuItem readAllMenuItem;
    private MenuItem mineMessageMenuItem;
    
    /**
     * Bar group whose vertical translation pageChangeListener resets to 0.
     */
    private View homeBarGroup;
    
    /**
     * A new window is created on each menu tap; every popup entry dismisses the current one before
     * it acts.
     */
    private PopupWindow popupWindow;
    
    /**
     * Sync status line inside the popup menu; onCreate shows it only for a logged-in user, and
     * startSync and the result methods set its text.
     */
    private TextView syncStateText;

    /**
     * Unread count on the bar's menu button; menuMessageNumber below shows the same count inside
     * the popup.
     */
    private TextView menuBadgeText;
    private TextView menuMessageNumber;


    /**
     * Inflated once in initViews and reused as the content of every PopupWindow created later.
     */
    private View popupMenuView;

    /**
     * Hosts the plan and impression creation actions and contains maskView.
     */
    private InspirationHandleView inspirationHandleView;

    /**
     * Shows the comment returned by the impression editor under request 100.
     */
    private PoiCommentPublishView poiCommentPublishView;
    
    // 客服弹出菜单
    private SlideUpListDialog customerServiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initFragments: initFragments sets the adapter on contentPager,
        // and its selectTab call touches the tab icons, the handle view and maskView, all found in
        // initViews.
        setContentViewNoToolbar(R.layout.home_activity_layout);
        initViews();
        initFragments();
        ShareSDK.initSDK(this);
        // syncStateText also comes from initViews, so this visibility step needs it to have run.
        if (ChufabaApplication.getCurrentUser() != null) {// 已登录
            // 同步服务
            startSyncService();
            syncStateText.setVisibility(View.VISIBLE);
        } else {
            syncStateText.setVisibility(View.GONE);
        }
        
        // Receiver setup is wrapped so that a chat SDK failure is only logged; if it throws early,
        // setAppInited is skipped as well.
        try {
            // registerMsgReceiver
            IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
            // The app's own action also reaches messageReceiver, alongside the chat SDK's
            // new-message action.
            intentFilter.addAction("com.jalrarex.chufaba.ONRECIVEDMSG");
            // Priority 3 sets where these receivers sit in the order of ordered broadcasts for the
            // same actions.
            intentFilter.setPriority(3);
            registerReceiver(messageReceiver, intentFilter);
            // CMD message
            IntentFilter cmdIntentFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
            cmdIntentFilter.setPriority(3);
            registerReceiver(cmdMessageReceiver, cmdIntentFilter);

            EMChat.getInstance().setAppInited();
        } catch (Exception e) {
            LogUtils.error("register_message_broadcast_receiver", e.toString());
        }

        // Both deep-link handlers post Runnables to the main thread's queue, so the target
        // activity starts only after onCreate has returned.
        handleIntentExtras();

        // 处理发现页url
        handleFindEventUrl();

        // The 3000 ms delay keeps the update request out of startup; the Handler binds to the main
        // looper because onCreate runs on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 更新
                checkUpdate();
            }
        }, 3000);

        // false reads the total unread count rather than the recent-message count.
        updateMessageBadge(false);
    }
    
    /**
     * Queues an HTTP GET on the application's task queue and expects an UpdateInfo result.
     */
    private void checkUpdate() {
        HttpTask task = HttpTask.obtain(0, "httpGet", UpdateInfo.class, taskListener, "https://api.travelapp.example/v1/android_update");
        ChufabaApplication.app.addTask(task);
    }

    /**
     * Acts only on UpdateInfo results; any other result goes to the base class only. The raw info
     * is cached under UPDATE_INFO, a download-finished receiver is registered on the local
     * broadcast manager whenever any update is needed, and a forced update wins over an optional
     * one when the dialog is chosen.
     */
    @Override
    public void onSuccess(BaseTask task, Object resultData) {
        super.onSuccess(task, resultData);
        UpdateEntity entity;
        if(resultData != null) {
            if (resultData instanceof UpdateInfo) {
                entity = UpdateUtils.parseUpdateInfo(this, (UpdateInfo) resultData);

                ChufabaApplication.app.caches.put("UPDATE_INFO", resultData);
                if (entity.needUpdate || entity.needForceUpdate) {
                    DownloadBroadcastReceiver downloadBroadcastReceiver = new DownloadBroadcastReceiver();
                    LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_OVER));
                }
                if (entity.needForceUpdate) {
                    updateDialog = UpdateUtils.createForceUpdateDialog(this, entity.details, entity.url);
                } else if (entity.needUpdate){
                    updateDialog = UpdateUtils.createUpdateDialog(this, entity.details, entity.url);
                }
                // When neither flag is set, updateDialog keeps its previous value, which is null
                // until an update has been found.
                if (updateDialog != null) {
                    if (updateDialog.isShowing()) {
                        updateDialog.dismiss();
                    }
                    updateDialog.show();
                }
            }
        }
    }

    /**
     * A non-blank to_user_id wins over groupId and opens a single chat, forwarding the tn and ta
     * extras. A groupId opens the plan detail only when PlanService finds a local plan for that
     * group; otherwise nothing happens. Blank or missing extras do nothing at all.
     */
    private void handleIntentExtras() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String friendId = getIntent().getStringExtra("to_user_id");
                String groupId = getIntent().getStringExtra("groupId");
                if (!StringUtils2.isBlank(friendId)) {
                    Intent chatIntent = new Intent(HomeActivity.this, ChatActivity.class);
                    chatIntent.putExtra("tn",  getIntent().getStringExtra("tn"));
                    chatIntent.putExtra("ta", getIntent().getStringExtra("ta"));
                    chatIntent.putExtra("to_user_id", friendId);
                    chatIntent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
                    startActivity(chatIntent);
                } else if (!StringUtils2.isBlank(groupId)) {
                    // The plan lookup runs inside the posted Runnable, on the main thread.
                    Plan plan = new PlanService().getPlanByGroupId(groupId);
                    if (plan != null) {
                        Intent planDetailIntent = new Intent(HomeActivity.this, PlanDetailActivity.class);
                        planDetailIntent.putExtra("groupId", groupId);
                        planDetailIntent.putExtra("tn",  getIntent().getStringExtra("tn"));
                        planDetailIntent.putExtra("ta", getIntent().getStringExtra("ta"));
                        planDetailIntent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                        planDetailIntent.putExtra("plan_entity", plan);
                        startActivity(planDetailIntent);
                    }
                }
            }
        });
    }

    private void handleFindEventUrl() {
        // Declared final so the posted Runnable can capture it; a blank or missing extra skips the
        // post entirely.
        final String findEventUrl = getIntent().getStringExtra("find_event_url");
        if (!StringUtils2.isBlank(findEventUrl)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(HomeActivity.this, FindEventCommentActivity.class).putExtra("find_event_url", findEventUrl));
                }
            });
        }
    }

    /**
     * Finds the bar, tab and popup views and sends their clicks to onClick.
     */
    private void initViews() {

        homeBarGroup = findViewById(R.id.home_bar_group);

        // Inflated without a parent so that it can later become the PopupWindow's content.
        popupMenuView = LayoutInflater.from(this).inflate(R.layout.pop_home_menu, null);

        popupMenuView.findViewById(R.id.menu_message).setOnClickListener(this);
        popupMenuView.findViewById(R.id.menu_setting).setOnClickListener(this);
        popupMenuView.findViewById(R.id.menu_sync).setOnClickListener(this);
        popupMenuView.findViewById(R.id.menu_kf).setOnClickListener(this);
        
        syncStateText = (TextView) popupMenuView.findViewById(R.id.menu_sync_state);
        menuMessageNumber = (TextView) popupMenuView.findViewById(R.id.menu_message_number);
        menuBadgeText = (TextView) findViewById(R.id.home_bar_txt_menu);
        contentPager = (HomeViewPager) findViewById(R.id.content_frame);
        // initFragments runs afterwards and overrides this with 4.
        contentPager.setOffscreenPageLimit(2);

        // bottom tab bar
        inspirationTabIcon = (ImageView) findViewById(R.id.home_bar_inspiration);
        destinationTabIcon = (ImageView) findViewById(R.id.home_bar_destination);
        userTabIcon = (ImageView) findViewById(R.id.home_bar_user);

        inspirationTabIcon.setOnClickListener(this);
        destinationTabIcon.setOnClickListener(this);
        userTabIcon.setOnClickListener(this);

        // menuIcon is the anchor passed to showPopupWidnow.
        menuIcon = (ImageView) findViewById(R.id.home_bar_menu);

        findViewById(R.id.home_bar_search).setOnClickListener(this);
        
        findViewById(R.id.home_bar_menu_group).setOnClickListener(this);

        // post插入灵感返回的点评内容提示
        poiCommentPublishView = (PoiCommentPublishView) findViewById(R.id.home_poi_comment_publish);

        inspirationHandleView = (InspirationHandleView) findViewById(R.id.handle_view);
        // Creating a plan or an impression goes through handleCallback.
        inspirationHandleView.setInsprirationHandleCallback(handleCallback);

        // The mask is looked up inside the handle view, so the handle view has to be found first.
        maskView = inspirationHandleView.findViewById(R.id.actions_edit_mask_layout);
        // Fades the bottom bar in 500 ms after setup; showBottomBar acts only while the mask is
        // GONE and no fade is running.
        maskView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBottomBar();
            }
        }, 500);



    }

    /**
     * Builds the three pager fragments in a fixed order that matches the page indices used by
     * selectTab and pageChangeListener. The opening tab depends on connectivity: offline,
     * selectTab(1) shows pager page 2 (profile); online, selectTab(0) shows inspiration.
     */
    private void initFragments() {
        inspirationFragment = new InspirationFragment();
        // This activity is registered as the fragment's page callback, so its inner page changes
        // arrive in onPageChanged.
        inspirationFragment.setPageCallback(this);

        messageFragment = new MessageFragment();
        destinationFragment = new DestinationFragment();

        profileFragment = ProfileFragment.newInstance();
        profileFragment.setPageChangedListener(this);
        // The profile's action-bar show and hide callbacks do nothing here.
        profileFragment.setProfileActions(new ActionBarToggleListener() {
            @Override
            public void onShowActionBar() {
            }

            @Override
            public void onHideActionBar() {
            }
        });

        fragments.add(inspirationFragment);
        fragments.add(destinationFragment);
        fragments.add(profileFragment);

        // The adapter gets the same list, so list position equals page index.
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);

        contentPager.setAdapter(adapter);
        // A limit of 4 is more than the two neighbours of any of the three pages, so every page
        // stays alive once created.
        contentPager.setOffscreenPageLimit(4);

        contentPager.addOnPageChangeListener(pageChangeListener);

        if (!NetworkUtils.isNetworkConnected()) {
            selectTab(1);
        } else {
            selectTab(0);
        }

        // Runs after the fragments exist, reading notifications and chat state for the current
        // user.
        updateUnreadState();
    }

    /**
     * Maps the tab argument to a pager page: 0 goes to page 0, 5 to page 1 and 1 to page 2; any
     * other value only resets the icons and stores the value. The argument, not the page, goes
     * into currentTab, so after selectTab(5) updateMenuItems sees 5 and hides all four items. A
     * setCurrentItem call that changes the page also fires pageChangeListener.onPageSelected.
     */
    private void selectTab(final int position) {

        // All icons are reset first so that only the selected tab's highlighted drawable remains.
        resetTabIcons();
        showBottomBar();

        switch (position) {
            case 0:
                contentPager.setCurrentItem(0, false);
                inspirationTabIcon.setImageResource(R.drawable.home_left_inspiration);
                inspirationHandleView.setVisibility(View.VISIBLE);
                break;
            case 5:
                contentPager.setCurrentItem(1, false);
                destinationTabIcon.setImageResource(R.drawable.home_left_destination);
                inspirationHandleView.setVisibility(View.VISIBLE);
                break;
            case 1:
                contentPager.setCurrentItem(2, false);
                userTabIcon.setImageResource(R.drawable.home_left_user);
                inspirationHandleView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // 记录当前tab
        currentTab = position;

        // Menu visibility follows the new currentTab.
        updateMenuItems();
    }

    private void resetTabIcons() {
        inspirationTabIcon.setImageResource(R.drawable.home_left_un_inspiration);
        destinationTabIcon.setImageResource(R.drawable.home_left_un_destination);
        userTabIcon.setImageResource(R.drawable.home_left_un_user);
    }
    
    /**
     * newOne picks ChufabaApplication's recent unread count, otherwise the total. With no
     * logged-in user, or a count of 0 or below, both the bar badge and the popup number are
     * hidden; a count of 3 shows "3" in both.
     */
    private void updateMessageBadge(boolean newOne) {
        if (ChufabaApplication.getCurrentUser() != null) {
            int count = newOne? ChufabaApplication.getUnReadMessageCount():ChufabaApplication.getUnReadMessageTotalCount();
            LogUtils.debug("TAG", "count:" + count);
            if (count <= 0) {
                menuMessageNumber.setVisibility(View.GONE);
                menuBadgeText.setVisibility(View.GONE);
            } else {
                menuBadgeText.setVisibility(View.VISIBLE);
                menuMessageNumber.setVisibility(View.VISIBLE);
                menuBadgeText.setText(count+"");
                menuMessageNumber.setText(count+"");
            }
        } else {
            menuMessageNumber.setVisibility(View.GONE);
            menuBadgeText.setVisibility(View.GONE);
        }
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, and reports the intent the activity was
        // launched with.
        AVAnalytics.trackAppOpened(getIntent());
    }

    /**
     * Handles the bottom tabs, search, the menu button and the four popup entries. The tabs pass
     * 0, 5 and 1 to selectTab, matching its mapping. Each popup entry dismisses the open window
     * before it acts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_inspiration:
                selectTab(0);
                break;
            case R.id.home_bar_destination:
                selectTab(5);
                break;

            case R.id.home_bar_user:
                selectTab(1);
                break;
            case R.id.home_bar_search:
                startActivity(new Intent(HomeActivity.this, SearchActivity.class));
                break;
            case R.id.home_bar_menu_group:
            	// Opening the menu hides the bar badge, while the popup keeps its own number.
            	menuBadgeText.setVisibility(View.GONE);
            	if(popupWindow != null) {
                	popupWindow.dismiss();
                }
                showPopupWidnow(menuIcon);
            	break;

            case R.id.menu_message:
            	if(popupWindow != null) {
            		popupWindow.dismiss();
            	}
            	// Opening messages hides the popup number and sets the app's recent unread count
            	// to 0 before the message list starts.
            	menuMessageNumber.setVisibility(View.GONE);
				ChufabaApplication.setUnReadMessageCount(0);
            	startActivity(new Intent(HomeActivity.this, MessageActivity.class));
            	break;
            case R.id.menu_setting:
            	if(popupWindow != null) {
            		popupWindow.dismiss();
            	}
            	startActivity(new Intent(HomeActivity.this, SettingMenuActivity.class));
            	break;
            case R.id.menu_sync:
            	com.umeng.analytics.MobclickAgent.onEvent(HomeActivity.this, "manuallySync");
            	if(popupWindow != null) {
            		popupWindow.dismiss();
                }
            	// Without a user, the login dialog opens instead, and its success callback starts
            	// the sync.
            	if (ChufabaApplication.getCurrentUser() != null) {
                    startSync();
                } else {
                	showLoginDialog();
                }
            	break;
            case R.id.menu_kf:
                if(popupWindow != null) {
                    popupWindow.dismiss();
                }
                // The current dialog is passed in and the returned one kept, so the field carries
                // it from one tap to the next.
                customerServiceDialog = ServiceActions.showContactDialog(customerServiceDialog, this, null);
                break;
        }
    }
    
    /**
     * The width is the screen width divided by 2.5, e.g. 1080 px gives 432 px; the height wraps
     * the content. The last constructor argument makes the window focusable. It is anchored
     * top-right, 5 dp from the right edge and 5 dp below the status bar.
     */
    public void showPopupWidnow(View v) {
    	int width = (int) ((float)(DisplayUtil.getScreenWidth()) / 2.5f);
        popupWindow = new PopupWindow(popupMenuView, width, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 要为popWindow设置一个背景才有效
        popupWindow.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, DisplayUtil.dpToPx(5), getStatusBarHeight() + DisplayUtil.dpToPx(5));//设置菜单显示的位置  
    }
    
    /**
     * Looks up the system status_bar_height dimension by name; returns 0 when none exists, which
     * puts the popup 5 dp from the top.
     */
    public int getStatusBarHeight(){
        int result = 0;    
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");    
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }   
        return result;  
    }
    
    // Alert 登录
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback(){

        // Only a successful login starts the sync; start and cancel do nothing.
        @Override
        public void success(Object object) {
            startSync();
        }

        @Override
        public void start(Object object) {

        }

        @Override
        public void cancel(Object object) {

        }
    };
    
    /**
     * Builds the dialog once and reuses it; it is shown only when it is not already visible, so
     * repeated taps don't stack it.
     */
    private void showLoginDialog() {
        if (mLoginDialog == null) {
            mLoginDialog = new LoginDialog(this, loginCallback, false);
        }

        if (!mLoginDialog.isShowing()) {
            mLoginDialog.show();
        }
    }
    
    /**
     * Returns at once while any sync is running, using the static SyncService.isSyncing flag. The
     * flag is set before SyncApi.sync and cleared in the finish, fail and cancel callbacks, so one
     * of them must fire before the next sync can start. The user check is repeated here because
     * the login callback also calls this method.
     */
    private void startSync() {
        if (SyncService.isSyncing) {
            return;
        }
        if (ChufabaApplication.getCurrentUser() != null) {
            SyncService.isSyncing = true;
            showSyncingNotice();
            syncStateText.setVisibility(View.VISIBLE);
            syncStateText.setText("正在同步...");
            SyncApi.sync(HomeActivity.this, new SyncListener() {
                @Override
                public void onSyncStart() {
                }
                @Override
                public void onSyncFinished(boolean success) {
                    SyncService.isSyncing = false;
                    showSyncSuccess();
                }
                @Override
                public void onSyncFailed() {
                    SyncService.isSyncing = false;
                    showSyncFailed();
                }
                @Override
                public void onSyncCancelled() {
                    SyncService.isSyncing = false;
                    showSyncFailed();
                }
            });
        }
    }

    /**
     * Notifications are used only on devices that are neither MIUI nor Lollipop or later; all
     * other devices get a toast. Id 100000 is shared with the result notices and with
     * cancelSyncNotification.
     */
    private void showSyncingNotice() {
    	if (!DeviceUtils.isMiui(this) && !DeviceUtils.isLollipopOrAbove()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notify_syncing)
                    .setContentText(getString(R.string.sync_syncing))
                    .setContentTitle(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            builder.setTicker(getString(R.string.sync_syncing));

            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(100000, notification);
        } else {
            Toast.makeText(this, getString(R.string.sync_syncing), Toast.LENGTH_SHORT).show();
        }
    }

    private void showSyncSuccess() {
    	if (!DeviceUtils.isMiui(this) && !DeviceUtils.isLollipopOrAbove()) {
    		// The result notice waits 1000 ms, then cancels the syncing notification and posts the
    		// success one under the same id. The main-looper Handler keeps the notification and
    		// text update on the main thread.
    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(HomeActivity.this)
                            .setSmallIcon(R.drawable.icon_notify_sync_success)
                            .setContentText(getString(R.string.sync_success))
                            .setContentTitle(getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    builder.setTicker(getString(R.string.sync_success));

                    Notification notification = builder.build();
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    cancelSyncNotification();
                    manager.notify(100000, notification);
                    
                    syncStateText.setText("已同步");
                }
            }, 1000);
        }  else {
        	// The toast path updates the status text at once, without the delay.
        	syncStateText.setText("已同步");
            Toast.makeText(this, getString(R.string.sync_success), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as showSyncSuccess, with the failure icon, text and status; startSync uses it for
     * both failure and cancellation.
     */
    private void showSyncFailed() {
    	if (!DeviceUtils.isMiui(this) && !DeviceUtils.isLollipopOrAbove()) {
    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(HomeActivity.this)
                            .setSmallIcon(R.drawable.icon_notify_sync_failed)
                            .setContentText(getString(R.string.sync_failed))
                            .setContentTitle(getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    builder.setTicker(getString(R.string.sync_failed));

                    Notification notification = builder.build();
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    cancelSyncNotification();
                    manager.notify(100000, notification);

                    syncStateText.setText("同步失败");
                }
            }, 1000);
        }  else {
        	syncStateText.setText("同步失败");
            Toast.makeText(this, getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears whatever notification currently holds the shared sync id.
     */
    private void cancelSyncNotification() {
    	NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	manager.cancel(100000);
    }
    
    
    /**
     * While menuInflated is false, it clears the menu, inflates home_find_menu, caches the four
     * items, applies the current tab's visibility and returns true so the menu is shown; otherwise
     * the base class decides.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        if (!menuInflated) {
            menu.clear();
            getMenuInflater().inflate(R.menu.home_find_menu, menu);

            // all menu items
            searchMenuItem = menu.findItem(R.id.home_find_search_menu);
            nearMenuItem = menu.findItem(R.id.home_find_near_menu);
            readAllMenuItem = menu.findItem(R.id.home_find_readall_menu);
            mineMessageMenuItem = menu.findItem(R.id.home_find_mine_message);

            updateMenuItems();

            result = true;
        } else {
            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    }

    /**
     * Does nothing until onPrepareOptionsMenu has cached the items. By currentTab: 0 shows search
     * and nearby, 2 shows read-all, 1 shows my messages, and any other value, including -1 and 5,
     * hides all four.
     */
    private void updateMenuItems() {
        if (searchMenuItem != null) {
            switch (currentTab) {
                case 0:
                    searchMenuItem.setVisible(true);
                    nearMenuItem.setVisible(true);
                    readAllMenuItem.setVisible(false);
                    mineMessageMenuItem.setVisible(false);
                    break;
                case 2:
                    searchMenuItem.setVisible(false);
                    nearMenuItem.setVisible(false);
                    readAllMenuItem.setVisible(true);
                    mineMessageMenuItem.setVisible(false);
                    break;
                case 1:
                    searchMenuItem.setVisible(false);
                    nearMenuItem.setVisible(false);
                    readAllMenuItem.setVisible(false);
                    mineMessageMenuItem.setVisible(true);
                    break;
                default:
                    searchMenuItem.setVisible(false);
                    nearMenuItem.setVisible(false);
                    readAllMenuItem.setVisible(false);
                    mineMessageMenuItem.setVisible(false);
                    break;
            }
        }
    }

    /**
     * 更新未读消息状态
     */
    private void updateUnreadState() {
        // A non-null notification result for the current user counts as unread; chat conversations
        // are checked only when that result is null.
        hasUnread = notificationService.getNotificationUnRead(ChufabaApplication.getCurrentUser()) != null;
        if (!hasUnread) {
            hasUnread = hasUnreadChatMessages();
        }
    }

    /**
     * Returns true at the first conversation with an unread count above 0; a null map, no unread
     * messages or any SDK exception gives false.
     */
    private boolean hasUnreadChatMessages() {
        try {
            Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
            if (conversations != null) {
                for (EMConversation emConversation : conversations.values()) {
                    if (emConversation.getUnreadMsgCount() > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("hasChatUnReadMsgCount", e.toString());
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four menu items handled here; anything else goes to the base class.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home_find_near_menu:
                startActivity(new Intent(this, LocationNearMoreActivity.class));
                break;

            case R.id.home_find_search_menu:
                startActivity(new Intent(this, SearchActivity.class));
                break;

            case R.id.home_find_readall_menu:
                // The confirm dialog is built once; its confirm button runs readAllClickListener.
                if (readAllDialog == null) {
                    readAllDialog = new CommonDialog2(this);
                    readAllDialog.setShowTitle(false)
                            .setMessage("将所有消息标记为已读？")
                            .setConfirmListener(readAllClickListener);
                }
                readAllDialog.show();
                break;
            case R.id.home_find_mine_message:
                startActivity(new Intent(this, MessageActivity.class));
                break;

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101: if no user is logged in afterwards, the profile page is reset. Request 100
        // comes from onImpressionCreate: a result flagged successful carries a PoiComment that the
        // publish view then shows. Missing data or a false flag leaves the view alone.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (ChufabaApplication.getCurrentUser() == null) {
                if (profileFragment != null) {
                    profileFragment.resetProfile();
                }
            }
        } else if (requestCode == 100) {
            if (data != null) {
                boolean success = data.getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, false);
                if (success) {
                    PoiComment poiComment = data.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);

                    poiCommentPublishView.setPoiComment(poiComment);
                    poiCommentPublishView.startShowing();
                }
            }
        }

        // Checked separately from the branches above. ADD_PLAN_OK with RESULT_OK opens the most
        // recent plan.
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_PLAN_OK) {
                PlanService planService = new PlanService();
                Plan plan = planService.getLastPlan();
                if (plan != null) {
                    Intent intent = new Intent(this, PlanDetailActivity.class);
                    intent.putExtra("plan_id", plan.id);
                    intent.putExtra("plan_entity", plan);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Each resume resets the plan cache, restarts the sync service for a logged-in user and tells
     * the chat SDK the activity is in front. AcUtils.finishClose and ActivityStack.finishAll share
     * the try block, so an exception from activityResumed skips them. isFirstResume turns false
     * 1500 ms after a resume, and from then on hideBottomBar can act.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AVAnalytics.onResume(this);

        ChufabaApplication.mPlanCache.resetCache();

        // 同步服务
        startSyncService();

        try {
            EMChatManager.getInstance().activityResumed();
            AcUtils.finishClose();
            ActivityStack.finishAll();
        } catch (Exception e) {
            LogUtils.error("EMChatManager,activityResumed", e.toString());
        }

        NotificationHelper.reset();

        com.umeng.analytics.MobclickAgent.onResume(this);

        maskView.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFirstResume = false;
            }
        },1500) ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware MENU key so that it never reaches the base handling; every other
        // key goes to the base class.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pause calls pair with the resume calls in onResume.
        AVAnalytics.onPause(this);

        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels this activity's API calls and stops the sync service, then unregisters both chat
        // receivers. After that it shuts down location, removes download files, clears the weather
        // and discovery caches, releases the blur helper and default drawables; the base onDestroy
        // runs last.
        LogUtils.debug(logTag, "onDestroy");
        ApiBase.cancel(this);
        stopSyncService();

        unregisterReceiver(messageReceiver);
        unregisterReceiver(cmdMessageReceiver);
        ChufabaApplication.getMapLocationManager().destory();

        // 删除下载/缓存文件
        removeDownloadedFiles();
        WeatherCache.clearAll();
        SyncTaskManager.getInstance().stopWhenIdle();
        DiscoveryIndexCache.clear();

        BitmapBlur.getInstance().release();
        ImageUtils.clearDefaultDrawables();

        super.onDestroy();
    }

    /**
     * Deletes each entry directly inside Chufaba/Download on external storage; nested folders are
     * not visited, and File.delete leaves a non-empty folder in place. A missing directory or a
     * null listing skips the loop.
     */
    private void removeDownloadedFiles() {
        LogUtils.debug(logTag, "removeDownloadedFiles: clear download dirs");
        File sdRoot = Environment.getExternalStorageDirectory();
        if (sdRoot != null) {
            File downloadDir = new File(sdRoot.getAbsolutePath() + File.separator + "Chufaba" + File.separator + "Download");
            if (downloadDir.isDirectory()) {
                File[] files = downloadDir.listFiles();
                if (files != null) {
                    LogUtils.debug(logTag, "initOther | " + files.length + "files");
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The profile and inspiration fragments see the press first, and if either one consumes it
        // nothing else happens. Otherwise a currentTab other than 0 returns to inspiration, and on
        // tab 0 two presses within 5000 ms leave. Example: a first press at t=20000 shows the hint
        // and records 20000; a press at 23000 leaves since 3000 is not above 5000; a press at
        // 26000 instead shows the hint again.
        if (!profileFragment.onBackPressed() && !inspirationFragment.onBackPressed()) {

            if (currentTab != 0) {
                selectTab(0);
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBackPressTime > 5000) {
                    lastBackPressTime = currentTime;
                    ToastUtils.showMessage("再按一次退出");
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * 同步数据服务
     */
    private void startSyncService() {
        // Called from onCreate and from every onResume; nothing starts without a logged-in user.
        if (ChufabaApplication.getCurrentUser() != null) { //已登录
            startService(new Intent(this, SyncService.class));
        }
    }
    /**
     * Stops the service whatever the login state; called from onDestroy.
     */
    private void stopSyncService() {
        stopService(new Intent(this, SyncService.class));
    }

    private InspirationHandleView.HandleCallback handleCallback = new InspirationHandleView.HandleCallback() {
        // Both actions collapse the handle view after starting their work.
        @Override
        public void onPlanCreate() {
            createNewPlan();
            inspirationHandleView.collapse(true);
        }

        @Override
        public void onImpressionCreate() {
            Intent intent = new Intent(HomeActivity.this, PoiCommentEditActivity.class);
            intent.putExtra(PoiCommentEditActivity.EXTRA_WRITE_IMPRESSION, true);
            // Request 100 is read back in onActivityResult to show the published comment.
            startActivityForResult(intent, 100);
            inspirationHandleView.collapse(true);
        }
    };

    // 自定义接收消息
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Marks the app's unread counter, refreshes both badges with the recent count, then, if
        // private messages are enabled in NotificationPrefs, shows a system notification for the
        // msgid extra; notification errors are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            ChufabaApplication.setUnReadMessageCount();
            // update unread
            updateMessageBadge(true);
            if (intent != null) {
                // 提示用户
                    NotificationPrefs notificationPrefs = new NotificationPrefs(ChufabaApplication.getContext());
                    if (notificationPrefs.isPrivateMsgEnabled()) {
                        try {
                            NotificationHelper.showNotificationForId(context, intent.getStringExtra("msgid"));
                        } catch (Exception e) {
                            LogUtils.error("homo_activity_receive_hx_msg", e.toString());
                        }
                    }

            }
        }
    };

    // 推送CMD 消息
    private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents that carry a message extra are converted; any other intent is ignored.
            if (intent != null && intent.hasExtra("message")) {
                final EMMessage message = intent.getParcelableExtra("message");
                ConversationNames.convertCmdToText(message);
            }
        }
    };

    /**
     * Confirming read-all refreshes messageFragment, and only when it exists.
     */
    private CommonDialog2.OnDialogButtonClickListener readAllClickListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object data) {
            if (messageFragment != null) {
                messageFragment.refreshFragments();
            }
        }
    };

    /**
     * Receives page changes from swiping and from selectTab's setCurrentItem. It updates icons,
     * the bottom bar and the pager's touch flags, but leaves currentTab as it was.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While the first page scrolls, an upward (negative) bar offset is set back to 0.
            if (position == 0) {
                // update content position
                final float translationY = ViewHelper.getTranslationY(homeBarGroup);
                if(translationY<0){
                    ViewHelper.setTranslationY(homeBarGroup, 0);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            resetTabIcons();
            showBottomBar();
            switch (position) {
                case 0:
                    // Inspiration page: resets the fragment's scroll offset, passes its inner page
                    // to the pager and turns interception on.
                    inspirationFragment.setScrollOffset(0.0f);
                    contentPager.setCurrChildItem(inspirationFragment.getCurrentPage());
                    contentPager.setIsInterceptTouchEvent(true);
                    inspirationTabIcon.setImageResource(R.drawable.home_left_inspiration);
                    break;
                case 1:
                    // Destination page: puts the bar back at 0 and turns interception off, unlike
                    // the other two pages.
                    ViewHelper.setTranslationY(homeBarGroup, 0);
                    contentPager.setIsInterceptTouchEvent(false);
                    destinationTabIcon.setImageResource(R.drawable.home_left_destination);
                    break;
                case 2:
                    // Profile page: puts the bar back at 0, passes the profile's inner page and
                    // turns interception on.
                    ViewHelper.setTranslationY(homeBarGroup, 0);
                    contentPager.setCurrChildItem(profileFragment.getCurrentPage());
                    contentPager.setIsInterceptTouchEvent(true);
                    userTabIcon.setImageResource(R.drawable.home_left_user);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onPageChanged(int pageIndex) {
        // Fragments registered with this activity report their inner page index here, and it
        // becomes the pager's current child item.
        contentPager.setCurrChildItem(pageIndex);
    }

    /**
     * Set for the length of a fade; showBottomBar and hideBottomBar both do nothing while it is
     * true.
     */
    boolean isBarAnimating = false;
    public void showBottomBar() {
        // Acts only when the mask is GONE and no fade is running. The mask is made visible before
        // its alpha goes from 0 to 1 over 200 ms, so the fade can be seen; the flag clears after
        // the same 200 ms.
        if(!isBarAnimating && maskView.getVisibility() == View.GONE) {
            isBarAnimating = true;
            maskView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(maskView, "alpha", 0, 1);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(200);
            animator.start();
            maskView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBarAnimating = false;
                }
            }, 200);
        }
    }

    public void hideBottomBar() {
        // Mirror of showBottomBar, blocked while isFirstResume is true. The mask goes GONE after
        // 210 ms, just past the 200 ms fade, so the fade finishes before the view is hidden.
        if(!isFirstResume && !isBarAnimating && maskView.getVisibility() == View.VISIBLE) {
            isBarAnimating = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(maskView, "alpha", 1, 0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(200);
            animator.start();
            maskView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBarAnimating = false;
                    maskView.setVisibility(View.GONE);
                }
            }, 210);
        }
    }

    /**
     * True until 1500 ms after the first onResume, which keeps the bottom bar visible during
     * startup.
     */
    private boolean isFirstResume = true;
}
