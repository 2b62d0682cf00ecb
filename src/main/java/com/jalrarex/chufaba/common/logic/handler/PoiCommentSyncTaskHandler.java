/*
 * Sync handler for task type 2, the tasks that belong to a POI comment. Both the success and
 * finish callbacks count the sync tasks still stored under the comment's UUID. When none are left,
 * the handler sets the comment's status to 1, saves it and starts the sync service again. Failure
 * does nothing by itself.
 */
package com.jalrarex.chufaba.common.logic.handler;

import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.model.service.SyncTaskService;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.util.LogUtils;

public class PoiCommentSyncTaskHandler implements SyncHandler {

    private SyncTaskService syncTaskService = new SyncTaskService();
    private PoiCommentService poiCommentService = new PoiCommentService();

    @Override
    public int getTaskType() {
        return 2;
    }

    @Override
    public void onTaskSuccess(String ownerUuid, String objectUuid) {
        LogUtils.error("PoiCommentSyncTaskHandler","onTaskSuccess++++++++++++++++++++++++++++++++++");
        syncPoiComment(ownerUuid, objectUuid);
    }

    @Override
    public void onTaskFailure(String ownerUuid, String objectUuid) {

    }

    @Override
    public void onTaskFinished(String ownerUuid, String objectUuid) {
        syncPoiComment(ownerUuid, objectUuid);
    }

    // 所属评论的同步任务全部完成后，更新评论状态并继续同步
    private void syncPoiComment(String ownerUuid, String objectUuid){
        if (ownerUuid != null){
            // The count is taken from stored tasks at call time. Only a count of zero or below
            // moves the comment on.
            int remain = syncTaskService.countOfOwnerUuid(ownerUuid);
            LogUtils.error("PoiCommentSyncTaskHandler","remain -------------------> " + remain);
            // Both onTaskSuccess and onTaskFinished reach this branch, so it can run more than
            // once for the same comment. Each run sets the same status and calls SyncService.start
            // again.
            if (remain <= 0){
                PoiComment poiComment = poiCommentService.getPoiCommentByUuid(ownerUuid);
                if (poiComment != null){
                    LogUtils.error("PoiCommentSyncTaskHandler"," done done done done done done done done done done done done done done done");
                    poiComment.status = 1;
                    poiCommentService.update(poiComment);
                    SyncService.start();
                }
            }
        }
    }

}
