/*
 * Applies a server change-log response on a background thread and reports the outcome on the main
 * thread through a SyncListener. It writes plan lists and subscribed-plan data first. It then
 * walks the numbered change sets above the starting revision, handing each change to a model
 * service chosen by its entity code. Afterwards it deletes the local change logs it was given,
 * records the new revision for the user, and tells the listener whether plan data changed; a
 * cancelled task reports cancellation instead.
 */
package com.jalrarex.chufaba.moudles.sync;

import android.os.AsyncTask;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.service.ChangeLogService;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLogSyncTask extends AsyncTask<JSONObject, Integer, Boolean> {
    private SyncListener listener;
    /**
     * Last revision already held locally; only change sets numbered above it are read.
     */
    private int fromRevision;
    private int userId;

    /**
     * Local change logs that are deleted once the response has been applied.
     */
    private List<ChangeLog> changeLogs;
    private ChangeLogService changeLogService = new ChangeLogService();

    public ChangeLogSyncTask(List<ChangeLog> changeLogs, int fromRevision, SyncListener listener, int userId) {
        this.listener = listener;
        this.changeLogs = changeLogs;
        this.fromRevision = fromRevision;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(JSONObject... jsonObjects) {
        return applyChangeLogs(jsonObjects);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Reads only the first argument, so the task must be executed with one response object. The
     * returned flag becomes true when a plan list is non-empty or a plan change log reports a
     * change; other entities never set it.
     */
    protected Boolean applyChangeLogs(JSONObject... jsonObjects) {
        boolean hasChanged = false;
        JSONObject syncObject = jsonObjects[0];
        // optInt gives 0 when the key is absent, and that value both bounds the loop below and is
        // what gets saved at the end.
        int maxRevision = syncObject.optInt("max_revision");

        // new plans
        JSONArray newPlans = syncObject.optJSONArray("new_plans");
        // The flag is set as soon as the list has entries, whatever each apply call does.
        if (newPlans != null && newPlans.length() > 0) {
            PlanService planService = new PlanService();
            for (int i = 0; i < newPlans.length(); i++) {
                planService.applyCreatedPlan(newPlans.optJSONObject(i), userId);
            }
            hasChanged = true;
        }

        // old plans
        JSONArray oldPlans = syncObject.optJSONArray("old_plans");
        if (oldPlans != null && oldPlans.length() > 0) {
            PlanService planService = new PlanService();
            for (int i = 0; i < oldPlans.length(); i++) {
                planService.applyCreatedPlan(oldPlans.optJSONObject(i), userId);
            }
            hasChanged = true;
        }

        // subscribed plans
        JSONObject subscribedPlans = syncObject.optJSONObject("subscribed");
        // Subscribed-plan data is applied without touching the returned flag.
        if (subscribedPlans != null) {
            PlanService planService = new PlanService();
            planService.createNewSubscribedPlans(subscribedPlans.optJSONArray("new"), userId);
            planService.applyUpdatesForSubscribedPlans(subscribedPlans.optJSONObject("changes"), userId);
        }

        // change log
        for (int i = fromRevision + 1; i < maxRevision + 1; i++) {
            JSONArray changes = syncObject.optJSONArray(String.valueOf(i));
            if (changes == null) {
                continue;
            }
            for (int j = 0; j < changes.length(); j++) {
                JSONObject change = changes.optJSONObject(j);
                try {
                    // Tags the change with its revision number under change_set before it reaches
                    // a service.
                    change.put("change_set", i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // optInt yields 0 for a missing entity, which matches no constant, so such a
                // change, like any code without a branch here, is passed over.
                int entity = change.optInt("entity");
                if (ChangedEntity.PLAN.value() == entity) {
                    if (new PlanService().applyChangeLog(change, userId, -1)) {
                        hasChanged = true;
                    }
                } else if (ChangedEntity.LOC.value() == entity) {
                    new LocationService().applyChangeLog(change);
                } else if (ChangedEntity.FAVOURITE.value() == entity) {
                    new FavouriteService().applyChangeLog(change, userId);
                } else if (ChangedEntity.CUSTOM_POI.value() == entity) {
                    new CustomPoiService().applyChangeLog(change, userId);
                } else if (ChangedEntity.POI_COMMENT.value() == entity) {
                    new PoiCommentService().applyChangeLog(change, userId);
                } else if (ChangedEntity.JOURNAL.value() == entity) {
                    new JournalService().applyChangeLog(change, userId);
                } else if (ChangedEntity.DAILY.value() == entity) {
                    new DailyService().applyChangeLog(change);
                } else if (ChangedEntity.DAILY_SEQ.value() == entity) {
                    new DailyService().applySequenceChangeLog(change);
                } else if (ChangedEntity.TRANSPORT.value() == entity) {
                    new LocationService().applyChangeLog(change);
                } else if (ChangedEntity.MEMO.value() == entity) {
                    new LocationService().applyChangeLog(change);
                } else if (ChangedEntity.ITINEARY.value() == entity) {
                    new PlanService().applyItineraryChangeLog(change);
                }
            }
        }

        // Runs only after every change set was applied, so if anything above throws, the local
        // logs are kept.
        changeLogService.removeList(this.changeLogs);

        // The plan-side maximum is updated only when the revision moved forward, while the
        // application-level revision is saved every time.
        if (this.fromRevision < maxRevision) {
            new PlanService().updateMaxRevision(userId, maxRevision);
        }

        ChufabaApplication.saveCurrentRevision(userId, maxRevision);
        return hasChanged;
    }

    protected void notifyResult(Boolean hasChanged) {
        listener.onSyncFinished(hasChanged);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the listener gets one
     * of the two callbacks, not both.
     */
    @Override
    protected void onCancelled() {
        listener.onSyncCancelled();
    }
}
