/*
 * Sync handler for task type 3, a plan cover upload. On success it cancels the task keyed by the
 * plan's old cover name, then stores the finished object's UUID as the new cover name and saves
 * the plan. Failure and finish do nothing.
 */
package com.jalrarex.chufaba.common.logic.handler;

import android.text.TextUtils;

import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.task.SyncTaskManager;

public class PlanCoverTaskHandler implements SyncHandler {

    private final PlanService planService = new PlanService();

    @Override
    public int getTaskType() {
        return 3;
    }

    @Override
    public void onTaskSuccess(String ownerUuid, String objectUuid) {
        if (!TextUtils.isEmpty(ownerUuid) && !TextUtils.isEmpty(objectUuid)) {
            // Here ownerUuid is the plan's UUID. If no plan is found, the callback ends without
            // any change.
            Plan plan = planService.getPlan(ownerUuid);
            if (plan != null) {
                // This has to run before the assignment below, because the assignment overwrites
                // the only copy of the old cover name.
                SyncTaskManager.getInstance().cancelTask(plan.cover_name);
                plan.cover_name = objectUuid;
                planService.update(plan, null, false);
            }
        }
    }

    @Override
    public void onTaskFailure(String ownerUuid, String objectUuid) {

    }

    @Override
    public void onTaskFinished(String ownerUuid, String objectUuid) {

    }
}
