/*
 * Decides from a server update reply whether the installed app needs an optional or a forced
 * update, and builds the matching dialogs. parseUpdateInfo copies the download url and details
 * into an UpdateEntity, validates three dotted versions, and sets needUpdate and needForceUpdate
 * by comparing parts. The dialogs start DownloadService with that url; the forced one also shows
 * progress from local broadcasts and announces completion.
 */
package com.jalrarex.chufaba.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.model.base.UpdateEntity;
import com.jalrarex.chufaba.model.updateInfo.UpdateInfo;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.common.utils.AcUtils;

public class UpdateUtils {

    /**
     * Any exception, including a null getData or an unparsable number, is printed and the partly
     * filled entity is returned, so callers get a non-null result.
     */
    public static UpdateEntity parseUpdateInfo(Activity activity, UpdateInfo value) {
        UpdateEntity updateEntity = new UpdateEntity();
        try{
            String serverVersion = value.getData().getVersionCode();
            String minVersion = value.getData().getMinVersion();
            String updateUrl = value.getData().getDownloadUrl();
            String apkDetails = value.getData().getDetails();
            updateEntity.url = updateUrl;
            updateEntity.details = apkDetails;

            // The pattern allows empty parts, so 1..2 passes; a non-matching server or minimum
            // version returns only url and details.
            if(serverVersion == null || !serverVersion.matches("\\d*\\.\\d*\\.\\d*")) return updateEntity;
            if(minVersion == null || !minVersion.matches("\\d*\\.\\d*\\.\\d*")) return updateEntity;

            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String nowVersion = info.versionName;

            if(nowVersion == null || !nowVersion.matches("\\d*\\.\\d*\\.\\d*")) return updateEntity;
            // Dots are dropped to build the plain numbers stored on the entity: 1.2.10 becomes
            // 1210. These numbers are only recorded; the flags below compare part by part.
            nowVersion = nowVersion.replaceAll("\\.", "");
            LogUtils.warn("version>", nowVersion);

            // An all-empty version such as .. strips to an empty string, parseInt throws, and the
            // catch returns the entity without flags.
            int nowVersionNumber = Integer.parseInt(nowVersion);
            int serverNowVersion = Integer.parseInt(serverVersion.replaceAll("\\.", ""));
            int minVersionNumber = Integer.parseInt(minVersion.replaceAll("\\.", ""));

            LogUtils.warn("checkUpdate >", "nowVersion:" + nowVersionNumber + "   serverNowVersion:" + serverNowVersion + "  minVersion;" + minVersionNumber);

            updateEntity.nowVersion = nowVersionNumber;
            updateEntity.serverVersion = serverNowVersion;
            updateEntity.minVersion = minVersionNumber;

            //当前的版本号小于服务器返回的版本号，需要更新
            if(compareVersion(info.versionName, serverVersion) < 0){
                updateEntity.needUpdate = true;

                //当前的版本号小于服务器返回的最小版本号，需要强制更新
                if(compareVersion(info.versionName, minVersion) < 0){
                    updateEntity.needForceUpdate = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return updateEntity;
    }

    /**
     * Returns -1, 0 or 1 by comparing numeric parts from left to right; an empty part counts as 0.
     */
    private static int compareVersion(String a, String b) {
        // Limit -1 keeps trailing empty parts, so 1.2. splits into three parts.
        String[] x = a.split("\\.", -1);
        String[] y = b.split("\\.", -1);
        // Stops at the shorter array, so extra trailing parts never change the result: 1.2 equals
        // 1.2.5.
        for (int i = 0; i < x.length && i < y.length; i++) {
            int p = x[i].isEmpty() ? 0 : Integer.parseInt(x[i]);
            int q = y[i].isEmpty() ? 0 : Integer.parseInt(y[i]);
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    public static CommonDialog2 createUpdateDialog(final Activity activity, String details,  final String url) {
        CommonDialog2 alertDialog = null;
        // Blank includes the text null, so either value missing or literally null yields no dialog
        // and a null return.
        if(!StringUtils2.isBlank(details) && !StringUtils2.isBlank(url)){
            alertDialog = new CommonDialog2(activity);
            alertDialog.setTitleText("版本更新");
            alertDialog.setMessage(details);
            alertDialog.setConfirmText("下载");
            alertDialog.setCancelText("以后再说");
            // Confirm only starts the download service; no cancel listener is set here.
            alertDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object result) {
                    Intent intent = new Intent(activity, DownloadService.class);
                    intent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, url);
                    intent.putExtra(DownloadService.EXTRA_DEFAULT_NAME, "Chufaba_default.apk");
                    activity.startService(intent);
                }
            });
        }
        return alertDialog;
    }


    public static CommonDialog2 createForceUpdateDialog(final Activity activity, String details, final String url) {
        CommonDialog2 alertDialog = null;
        if(!StringUtils2.isBlank(details) && !StringUtils2.isBlank(url)){
            alertDialog = new CommonDialog2(activity);
            alertDialog.setTitleText("版本更新");
            alertDialog.setMessage(details);
            alertDialog.setConfirmText("下载");
            alertDialog.setCancelText("退出");
            // Not cancelable, so the user must choose download or exit.
            alertDialog.setCancelable(false);

            alertDialog.setCancelListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object result) {
                    AcUtils.finish();
                }
            });
            alertDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object result) {
                    // The progress dialog is also not cancelable and stays until a broadcast
                    // reports 100.
                    final ProgressDialog pd = new ProgressDialog(activity);
                    pd.setTitle("下载中....");
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMax(100);
                    pd.setCancelable(false);
                    pd.show();

                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int progress = intent.getIntExtra("progress", 0);
                            LogUtils.warn("onReceive", "progress:" + progress);
                            pd.setProgress(progress);

                            // Only exactly 100 ends the wait; other values just update the bar.
                            if(progress == 100){
                                // Unregisters itself so later progress broadcasts no longer reach
                                // this dialog.
                                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                                pd.dismiss();
                                Intent updateIntent = new Intent(DownloadService.ACTION_DOWNLOAD_OVER);
                                updateIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, url);
                                updateIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_RESULT, true);
                                // Passes DownloadService.lastSavedPath, as read at this moment, as
                                // the downloaded file name.
                                updateIntent.putExtra(DownloadService.EXTRA_DOWNLOADED_FILENAME, DownloadService.lastSavedPath);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(updateIntent);
                            }

                        }
                    };
                    // Registered before the service starts so early progress broadcasts on this
                    // action are caught.
                    LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.jalrarex.chufaba.update"));

                    Intent intent = new Intent(activity, DownloadService.class);
                    intent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, url);
                    intent.putExtra(DownloadService.EXTRA_DEFAULT_NAME, "Chufaba_default.apk");
                    activity.startService(intent);
                }
            });
        }
        return alertDialog;
    }
}
