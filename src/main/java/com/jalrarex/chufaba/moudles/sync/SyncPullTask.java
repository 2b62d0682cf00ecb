/*
 * Applies a full sync response on a background thread, then tells the SyncListener the sync
 * finished. When the status is 1, it stores created, updated and versioned plans together with
 * their dailies. It then stores favourites, custom POIs, POI comments, journals and subscribed
 * plans, runs a location pass, and saves the response revision for the user. Any other status
 * leaves local data and the saved revision untouched.
 */
package com.jalrarex.chufaba.moudles.sync;

import android.os.AsyncTask;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPullTask extends AsyncTask<JSONObject, Integer, Boolean> {
    private SyncListener listener;
    private int userId;

    public SyncPullTask(SyncListener listener, int userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(JSONObject... jsonObjects) {
        return applySyncData(jsonObjects);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    protected Boolean applySyncData(JSONObject... jsonObjects) {
        // Only the first argument is read; executing with none throws
        // ArrayIndexOutOfBoundsException.
        JSONObject syncObject = jsonObjects[0];
        int status = syncObject.optInt("status");
        // The revision comes from the "revision" key here, not from "max_revision" as in the
        // change-log task, and defaults to 0 when absent.
        int maxRevision = syncObject.optInt("revision");
        // Any status other than 1, including a missing one read as 0, skips every write yet still
        // returns true.
        if (status == 1) {
            // apply create
            JSONArray creates = syncObject.optJSONArray("created");
            PlanService planService = new PlanService();
            DailyService dailyService = new DailyService();
            if (creates != null && creates.length() > 0) {
                for (int i = 0; i < creates.length(); i++) {
                    JSONObject plan = creates.optJSONObject(i);

                    planService.applyCreatedPlan(plan, userId);

                    // Dailies are decoded right after their plan is applied, so each plan is
                    // stored before its days are written.
                    JSONArray dailies = plan.optJSONArray("dailies");
                    if (dailies != null) {
                        dailyService.decodeForSync(dailies);
                    }
                }
            }
            // apply update
            JSONArray updats = syncObject.optJSONArray("updated");
            if (updats != null && updats.length() > 0) {
                for (int i = 0; i < updats.length(); i++) {
                    JSONObject plan = updats.optJSONObject(i);

                    planService.applyUpdatedPlan(plan, userId);

                    JSONArray dailies = plan.optJSONArray("dailies");
                    if (dailies != null) {
                        dailyService.decodeForSync(dailies);
                    }
                }
            }
            JSONArray versioned = syncObject.optJSONArray("versioned");
            if (versioned != null) {
                for (int i = 0; i < versioned.length(); i++) {
                    JSONObject plan = versioned.optJSONObject(i);

                    planService.applyVersionedPlan(plan, userId);

                    JSONArray dailies = plan.optJSONArray("dailies");
                    if (dailies != null) {
                        new DailyService().decodeForSync(dailies);
                    }
                }
            }
            JSONArray favorities = syncObject.optJSONArray("favourite");
            if (favorities != null) {
                new FavouriteService().decodeForSync(favorities, userId);
            }
            JSONArray customPois = syncObject.optJSONArray("custom_poi");
            if (customPois != null) {
                new CustomPoiService().decodeForSync(customPois, userId);
            }
            JSONArray comments = syncObject.optJSONArray("poi_comment");
            if (comments != null) {
                new PoiCommentService().decodeForSync(comments, userId);
            }

            JSONArray journals = syncObject.optJSONArray("journal");
            if (journals != null) {
                new JournalService().decodeForSync(journals, userId);
            }

            // Subscribed plans are stored with user id 0, and a partner record linking the plan's
            // server_id to the current user is made only when the service returns a plan.
            JSONArray subscribedPlans = syncObject.optJSONArray("subscribed");
            if (subscribedPlans != null && subscribedPlans.length() > 0) {
                int len = subscribedPlans.length();
                PartnerService ps = new PartnerService();

                for (int i = 0; i < len; i++) {
                    JSONObject object = subscribedPlans.optJSONObject(i);
                    if (object != null) {
                        Plan pl = planService.applyCreatedPlan(object, 0);
                        if (pl != null) {
                            ps.createByNewSubscribedPlan(pl.server_id, userId);
                        }
                    }
                }
            }

            // Runs after all plans and custom POIs above are stored.
            LocationService locService = new LocationService();
            locService.checkAllLocationCustomPoiUUID();

            // Saved only on the status 1 path and only after every apply step, so a throw earlier
            // leaves the old revision in place.
            ChufabaApplication.saveCurrentRevision(userId, maxRevision);
        }
        return true;
    }

    /**
     * Called on the main thread from onPostExecute; the listener is always told to refresh.
     */
    protected void notifyResult(Boolean hasChanged) {
        listener.onSyncFinished(true);
    }

    @Override
    protected void onCancelled() {
        listener.onSyncCancelled();
    }
}
