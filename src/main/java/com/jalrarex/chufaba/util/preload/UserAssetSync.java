package com.jalrarex.chufaba.util.preload;

import android.content.Context;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.moudles.sync.SyncService;

/**
 * Syncs all of the signed-in user's data (plans, places, favourites, journals, comments) again in
 * full, once; "poi_update" records that it was asked for.
 */
public class UserAssetSync {

    public static void syncUserAssets(Context context) {
        if (ChufabaApplication.getCurrentUser() != null) {
            SyncApi.fullSyncRequired = true;
            SyncService.start();
        }
        ChufabaApplication.save("poi_update", true);
    }
}
