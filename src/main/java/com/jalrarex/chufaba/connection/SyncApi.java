/*
 * Uploads local data for the current user's main account and hands the server's reply to a
 * background task, choosing by revision between a full upload and an incremental one. A shared
 * static flag forces the next sync to be full: the incremental reply can set it, and a successful
 * full sync clears it. Results reach the caller only through the SyncListener, with onSyncStart
 * once a reply arrives and onSyncFailed on errors.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.ChangeLogService;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.sync.ChangeLogSyncTask;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.moudles.sync.SyncPullTask;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncApi extends ApiBase {
    /**
     * Static and shared by every caller. Set when an incremental reply has "sync_all" true;
     * cleared after a full sync succeeds.
     */
    public static boolean fullSyncRequired = false;

    public static void sync(Context context, SyncListener syncListener) {
        int mMaxRevision = ChufabaApplication.getCurrentRevision();
        // A revision of 0 means nothing has been synced yet, so everything local is sent.
        if (mMaxRevision == 0 || fullSyncRequired) {
            // full sync
            syncAll(context, syncListener);
        } else {
            syncChanges(context, mMaxRevision, syncListener);
        }
    }

    /**
     * Posts all created and updated plans, plus custom POIs, favourites, journals and POI
     * comments, as form parameters to /users/my.json. With no current user, it returns without
     * telling the listener.
     */
    private static void syncAll(Context context, final SyncListener listener) {
        User user = ChufabaApplication.getCurrentUser();
        if (user == null) return;
        final int userId = user.main_account;
        PlanService planService = new PlanService();
        RequestParams params = new RequestParams();
        List<String> createdPlans = planService.encodeCreated(userId);
        // A null created-plan list aborts with onSyncFailed before any request is made.
        if (createdPlans == null) {
            listener.onSyncFailed();
            return;
        } else {
            for (String plan : createdPlans) {
                // params.add keeps repeated keys, so each plan becomes its own "created[]" entry.
                params.add("created[]", plan);
            }
        }
        List<String> updatedPlans = planService.encodeUpdated(userId);
        for (String plan : updatedPlans) {
            params.add("updated[]", plan);
        }
        CustomPoiService customPoiService = new CustomPoiService();
        params.put("custom_poi", customPoiService.encodeForSync(userId));
        FavouriteService favouriteService = new FavouriteService();
        params.put("favourite", favouriteService.encodeForSync(userId));
        JournalService journalService = new JournalService();
        params.put("journal", journalService.encodeForSync(userId));
        PoiCommentService poiCommentService = new PoiCommentService();
        params.put("poi_comment", poiCommentService.encodeForSync(userId));
        params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        params.put("android", ChufabaApplication.getVersionCode());
        postJsonParams(context, "/users/my.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                // The pull task is started before onSyncStart is called, the reverse of the order
                // in syncChanges.
                new SyncPullTask(listener, userId).execute(responseObject);
                listener.onSyncStart();
                if (fullSyncRequired) {
                    fullSyncRequired = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                listener.onSyncFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                listener.onSyncFailed();
            }
        });
    }

    /**
     * Sends the change log, the user's plan UUIDs, partner subscriptions and the known max
     * revision as one JSON body to /users/sync.json.
     */
    private static void syncChanges(Context context, final int remoteMaxRevision, final SyncListener listener) {
        final User user;
        user = ChufabaApplication.getCurrentUser();
        if (user == null) return;
        final int userId = user.main_account;
        JSONObject params = new JSONObject();
        final ChangeLogService changeLogService = new ChangeLogService();
        // The same logs list is serialised into the request and later passed to ChangeLogSyncTask,
        // so the task works on exactly the entries that were sent.
        final List logs = changeLogService.getLogs(userId);
        try {
            params.put("auth_token", user.auth_token);
            params.put("android", ChufabaApplication.getVersionCode());
            params.put("max_revision", String.valueOf(remoteMaxRevision));
            PlanService planService = new PlanService();
            params.put("plans", planService.getPlanUUIDsFromUser(user));
            PartnerService partnerService = new PartnerService();
            params.put("subscribed", partnerService.buildSyncParams(user.main_account));
            params.put("changes", changeLogService.getLogsArr(logs));
        } catch (JSONException e) {
            // A JSONException is only logged. The body then holds the fields added before the
            // failure and is still posted.
            e.printStackTrace();
        }
        postJson(context, ApiUrls.apiHost + "/users/sync.json", params.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                listener.onSyncStart();
                new ChangeLogSyncTask(logs, remoteMaxRevision, listener, userId).execute(responseObject);
                // Once set, the flag makes the next call to sync run syncAll regardless of
                // revision.
                if (responseObject.optBoolean("sync_all")) {
                    fullSyncRequired = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                listener.onSyncFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                listener.onSyncFailed();
            }
        });
    }
}
