/*
 * Sync handler for task type 1 whose success, failure and finish callbacks all return without
 * doing anything.
 */
package com.jalrarex.chufaba.common.logic.handler;

import com.jalrarex.chufaba.common.logic.SyncHandler;

public class SilentTaskHandler implements SyncHandler {

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public void onTaskSuccess(String ownerUuid, String objectUuid) {

    }

    @Override
    public void onTaskFailure(String ownerUuid, String objectUuid) {

    }

    @Override
    public void onTaskFinished(String ownerUuid, String objectUuid) {

    }
}
