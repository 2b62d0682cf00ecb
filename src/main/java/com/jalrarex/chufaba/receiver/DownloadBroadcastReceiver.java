/*
 * Opens the package installer once a download finishes. The broadcast must carry
 * DownloadService.ACTION_DOWNLOAD_OVER and a true result flag. The download URL must be present,
 * and the named file must exist on disk; otherwise nothing happens.
 */
package com.jalrarex.chufaba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.io.File;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug("DownloadBroadcastReceiver", "onReceive: " + intent);
        if (intent != null && DownloadService.ACTION_DOWNLOAD_OVER.equals(intent.getAction())) {
            String downloadUrl = intent.getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL);
            boolean result = intent.getBooleanExtra(DownloadService.EXTRA_DOWNLOAD_RESULT, false);
            String filename = intent.getStringExtra(DownloadService.EXTRA_DOWNLOADED_FILENAME);

            if (result) {
                if (downloadUrl == null || StringUtils2.isBlank(filename) || !new File(filename).exists()) {
                    return;
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }
        }
    }
}
