package com.jalrarex.chufaba.common.logic;

/**
 * Handles the outcome of a background sync task (an upload of a file named objectUuid that belongs
 * to the object ownerUuid). getTaskType is stored with the task so that the handler of that type is
 * found again when the task runs.
 */
public interface SyncHandler {
    int getTaskType();

    void onTaskSuccess(String ownerUuid, String objectUuid);

    void onTaskFailure(String ownerUuid, String objectUuid);

    void onTaskFinished(String ownerUuid, String objectUuid);
}
