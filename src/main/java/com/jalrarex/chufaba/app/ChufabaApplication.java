/*
 * Application subclass that sets up image loading, display and toast helpers, chat and a daily
 * cache when the process starts, then serves static helpers to the rest of the app. Most state
 * sits in static fields that are filled on first use: the signed-in user, the location manager and
 * the typeface. Revisions, unread counts, histories and flags are stored through the inherited
 * save and get methods under string keys. One main-thread Handler queues the delayed refresh
 * broadcasts and the delayed sync start, so both run on the main thread whichever thread asks for
 * them.
 */
package com.jalrarex.chufaba.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.chat.ChatController;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.pushservice.common.PushConfig;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The application: keeps the signed-in user, the plan being worked on, the location manager, the
 * app-wide settings in shared preferences and the local broadcasts that tell screens to refresh.
 */
public class ChufabaApplication extends BaseApplication {

    public static String WX_APP_ID;

    public static PlanCache mPlanCache = new PlanCache();

    private static User currentUser;
    private static boolean userLoaded = false;
    private static MapLocationManager mapLocationManager;
    private static Typeface apeTypeface;
    /**
     * Count of started activities minus stopped ones, kept by the callbacks registered in
     * onCreate; a value above zero means some screen of the app is showing.
     */
    private static int startedActivities = 0;
    /**
     * Bound to the main looper, so every runnable posted here runs on the main thread even when a
     * background thread posts it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Largest number of entries kept in each list by saveAndGetHistory.
     */
    private static final int HISTORY_SIZE = 10;
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_DESTINATION_HISTORY = "destination_history";
    private static final String KEY_UNREAD_PLANS = "unread_plans";
    private static final String KEY_UNREAD_MESSAGES = "unread_message_count";
    private static final String KEY_TOP_PLAN = "top_plan_id";

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        DisplayUtil.init();
        ToastUtils.initToast(this);
        MainContext.ensureInitialized();
        new ChatController().onInit(this);
        DailyCache dailyCache = new DailyCache();
        dailyCache.init(this);
        caches.put("dailyCache", dailyCache);
        // Only start and stop are counted. When one screen opens another, the new one starts
        // before the old one stops, so the count does not fall to zero during the switch.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) { startedActivities++; }
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) { startedActivities--; }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static Context getContext() {
        return app;
    }

    /**
     * The signed-in user, read once from the local database; null when nobody is signed in.
     */
    public static User getCurrentUser() {
        // userLoaded is set even when the database holds no user, so a null result is cached too
        // and the database is read at most once. Before app is set, nothing is read or cached and
        // null is returned.
        if (!userLoaded && app != null) {
            currentUser = new UserService().getUser();
            userLoaded = true;
        }
        return currentUser;
    }

    public static void setUser(User user) {
        // Passing null records a signed-out state, and getCurrentUser then returns null without
        // reading the database.
        currentUser = user;
        userLoaded = true;
    }

    public static MapLocationManager getMapLocationManager() {
        // Created on the first call with the application context and reused after that.
        if (mapLocationManager == null) {
            mapLocationManager = new MapLocationManager(getContext());
        }
        return mapLocationManager;
    }

    public static boolean isAppInForeGround() {
        return startedActivities > 0;
    }

    public static int getVersionCode() {
        return AndroidPlatformUtil.getVersionCode(getContext());
    }

    public static String getGeTuiClientId() {
        // Returns null while PushConfig holds no token.
        return PushConfig.getTOKEN() == null ? null : PushConfig.getTOKEN().value;
    }

    public static void sendUpdateViewLocalBroadcastImmediately(String action) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(action));
    }

    /**
     * Sent after the current work on the main thread, so the change that asked for it is stored first.
     */
    public static void sendUpdateViewLocalBroadcastDelayed(final String action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendUpdateViewLocalBroadcastImmediately(action);
            }
        });
    }

    private static final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            SyncService.start();
        }
    };

    /**
     * Starts a sync round a few seconds after the last local change.
     */
    public static void sendSyncMessageDelayed() {
        // Removing the pending runnable first makes each call restart the 3-second wait. For
        // example, calls at 0 s and 2 s give a single SyncService.start at 5 s.
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 3000);
    }

    public static int getCurrentRevision() {
        User user = getCurrentUser();
        // The key is per account, for example "revision_42" for main_account 42. With nobody
        // signed in it falls back to "revision_0".
        return getInt("revision_" + (user == null ? 0 : user.main_account), 0);
    }

    public static void saveCurrentRevision(int userId, int revision) {
        save("revision_" + userId, revision);
    }

    public static void setFontApe(TextView textView) {
        // The font is read from assets once and the same Typeface is reused for every TextView.
        if (apeTypeface == null) {
            apeTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Ape.ttf");
        }
        textView.setTypeface(apeTypeface);
    }

    public static void addUserUnReadPlan(String uuid) {
        // The stored set is copied, changed and saved back. Adding a uuid that is already there
        // leaves the set unchanged.
        Set<String> plans = new java.util.HashSet<String>(getSet(KEY_UNREAD_PLANS));
        plans.add(uuid);
        save(KEY_UNREAD_PLANS, plans);
    }

    public static void deleteUserUnReadPlan(String uuid) {
        Set<String> plans = new java.util.HashSet<String>(getSet(KEY_UNREAD_PLANS));
        plans.remove(uuid);
        save(KEY_UNREAD_PLANS, plans);
    }

    public static int getTopPlanId() {
        return getInt(KEY_TOP_PLAN, 0);
    }

    public static void saveTopPlanId(int planId) {
        save(KEY_TOP_PLAN, planId);
    }

    /**
     * One more unread message.
     */
    public static void setUnReadMessageCount() {
        // Reads, adds one and writes back, so a stored 4 becomes 5.
        setUnReadMessageCount(getUnReadMessageCount() + 1);
    }

    public static void setUnReadMessageCount(int count) {
        save(KEY_UNREAD_MESSAGES, count);
    }

    public static int getUnReadMessageCount() {
        return getInt(KEY_UNREAD_MESSAGES, 0);
    }

    public static int getUnReadMessageTotalCount() {
        return getUnReadMessageCount();
    }

    public static List<String> saveAndGetSearchHistory(String keyword) {
        return saveAndGetHistory(KEY_SEARCH_HISTORY, keyword);
    }

    public static List<String> saveAndGetDestinationHistory(String name) {
        return saveAndGetHistory(KEY_DESTINATION_HISTORY, name);
    }

    public static void clearAllHistories() {
        remove(KEY_SEARCH_HISTORY);
        remove(KEY_DESTINATION_HISTORY);
    }

    /**
     * An empty entry only reads the history; any other goes first, once, and the oldest drop off.
     */
    private static List<String> saveAndGetHistory(String key, String entry) {
        // For example, stored [a, b, c] and entry b give [b, a, c]. The entry is removed before it
        // is inserted at the front, so it appears only once.
        List<String> history = new ArrayList<String>();
        try {
            JSONArray stored = new JSONArray(contains(key) ? getString(key) : "[]");
            for (int i = 0; i < stored.length(); i++) {
                history.add(stored.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An entry made only of spaces counts as empty, but a real entry is stored untrimmed.
        if (entry != null && entry.trim().length() > 0) {
            history.remove(entry);
            history.add(0, entry);
            // An 11th entry pushes the oldest one, at the end, out of the list, leaving 10.
            while (history.size() > HISTORY_SIZE) {
                history.remove(history.size() - 1);
            }
            save(key, new JSONArray(history).toString());
        }
        return history;
    }

    public static boolean getJournalNeedRead(String planUuid) {
        // One flag per plan uuid; a plan never marked reads as false.
        return getBoolean("journal_need_read_" + planUuid, false);
    }

    public static void setJournalNeedRead(String planUuid, boolean needRead) {
        save("journal_need_read_" + planUuid, needRead);
    }

    public static void saveUserPoiLatitude(String latitude) {
        save("user_poi_latitude", latitude);
    }

    public static void saveUserPoiLongitude(String longitude) {
        save("user_poi_longitude", longitude);
    }

    public static String getUserPoiLatitude() {
        return getString("user_poi_latitude");
    }

    public static String getUserPoiLongitude() {
        return getString("user_poi_longitude");
    }

    public static void saveToImpress() {
        save("to_impress", true);
    }

    public static boolean getToImpress() {
        return getBoolean("to_impress");
    }
}
