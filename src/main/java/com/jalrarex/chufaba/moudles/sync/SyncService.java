/*
 * Android service that runs one sync at a time through SyncApi and broadcasts its progress. A sync
 * starts only when there is a logged-in user, a network connection and an application context. The
 * static isSyncing flag blocks a second start until a listener callback clears it. On wifi, a
 * Handler message repeats the sync every 60 seconds while the app stays in the foreground; once
 * the app is in the background, the service stops itself after each sync or failed precondition.
 */
package com.jalrarex.chufaba.moudles.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;

public class SyncService extends Service {

    /**
     * LocalBinder has no members, so a bound client gets no handle to this service.
     */
    private final IBinder binder = new LocalBinder();

    private final int syncMessage = 101;

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void startSync() {
        if (ChufabaApplication.getCurrentUser() == null || !NetworkUtils.isNetworkConnected() || ChufabaApplication.getContext() == null) {
            stopIfBackground();
            return;
        }

        if (!isSyncing) {
            // Status 2 is broadcast before the call, 4 on finish and 3 on failure; cancellation
            // broadcasts nothing.
            broadcastSyncStatus(2, false);
            // Set before the asynchronous call so that a repeated start while it runs does
            // nothing; the finish, failure and cancel callbacks reset it.
            isSyncing = true;
            SyncApi.sync(ChufabaApplication.getContext(), new SyncListener() {
                @Override
                public void onSyncStart() {
                }
                @Override
                public void onSyncFinished(boolean refresh) {
                    broadcastSyncStatus(4, refresh);
                    isSyncing = false;
                    stopIfBackground();
                }

                @Override
                public void onSyncFailed() {
                    broadcastSyncStatus(3, false);
                    isSyncing = false;
                    stopIfBackground();
                }

                @Override
                public void onSyncCancelled() {
                    isSyncing = false;
                    stopIfBackground();
                }
            });
        }
    }

    /**
     * Returns true when stopSelf was requested, which the handler uses to end the 60-second chain.
     */
    private boolean stopIfBackground() {
        boolean isStopped = false;
        if (!ChufabaApplication.isAppInForeGround()) {
            stopSelf();
            isStopped = true;
        }
        return isStopped;
    }

    private void broadcastSyncStatus(int status, boolean refresh) {
        // Receivers match on this action and read the sync_status and sync_refresh extras.
        Intent intent = new Intent("com.jalrarex.chufaba.moudles.sync.action");
        intent.putExtra("sync_status", status);
        intent.putExtra("sync_refresh", refresh);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    public static boolean isSyncing = false;

    @Override
    public boolean stopService(Intent name) {
        handler.removeCallbacksAndMessages(null);
        broadcastSyncStatus(4, false);
        isSyncing = false;
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Drops queued sync messages so the handler does not restart syncing after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.warn("SyncService", " 启动同步中....");
        // Syncs now; on wifi, the message sent below calls startSync again at once, which
        // isSyncing makes a no-op while the first run is active, and it then schedules the next
        // run.
        startSync();
        if (NetworkUtils.isWifiConnected()) {
            LogUtils.warn("SyncService", " 当起网络模式：WIFI ， 开启自动同步中....");
            if (handler.hasMessages(syncMessage)) {
                // Clearing a queued message first keeps a repeated start from running two timer
                // chains.
                handler.removeMessages(syncMessage);
            }
            handler.sendEmptyMessage(syncMessage);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case syncMessage:
                    // Re-sync every minute while on wifi and the app is in the foreground
                    if (NetworkUtils.isWifiConnected() &&  !stopIfBackground()) {
                        LogUtils.warn("SyncService", "正在同步...");
                        startSync();
                        if (hasMessages(syncMessage)) {
                            removeMessages(syncMessage);
                        }
                        sendEmptyMessageDelayed(syncMessage, 60 * 1000);
                    } else {
                        LogUtils.warn("SyncService", "同步功能暂停..... ，非wifi或者app非活动状态！");
                    }
                    break;
            }

        }
    };

    public static void start(){
        if (ChufabaApplication.getContext() != null && ChufabaApplication.getCurrentUser() != null) {
            ChufabaApplication.getContext().startService(new Intent(ChufabaApplication.getContext(), SyncService.class));
        }
    }
}
