/*
 * Stores change-log rows that record local edits for later sync, and turns them into the JSON
 * array sent to the server. create stamps each row with the current user's main account, a
 * timestamp in seconds and a fresh UUID, saves it, then asks the application to schedule a delayed
 * sync. removeList deletes rows and, when any removed row was a created or updated POI comment,
 * triggers a delayed local broadcast so views can refresh. Queries go through a single DbHelper
 * typed to ChangeLog.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.BroadcastActions;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLogService {

    private DbHelper<ChangeLog> mDBHelper = new DbHelper<ChangeLog>();

    public ChangeLogService() {

    }

    /**
     * Callers set changeType, entity, uniqueId, attributes and revision. This method fills in the
     * remaining fields and triggers sync.
     */
    public void create(ChangeLog changeLog) {
        if (ChufabaApplication.getCurrentUser() != null) {
            // With no logged-in user, the user field keeps whatever value the caller left in it.
            changeLog.user = ChufabaApplication.getCurrentUser().main_account;
        }
        // Converts milliseconds to whole seconds and narrows to int. For example, 1500000000123 ms
        // becomes 1500000000.
        changeLog.timestamp = (int) (new Date().getTime() / 1000L);
        changeLog.uuid = UUID.randomUUID().toString();
        mDBHelper.create(changeLog);

        // Sync is scheduled only after the row is stored, so the pending log is visible to the
        // sync run.
        ChufabaApplication.sendSyncMessageDelayed();
    }

    public void removeAll() {
        mDBHelper.removeAll(ChangeLog.class);
    }

    public void removeList(List<ChangeLog> changeLogList) {
        for (ChangeLog changeLog : changeLogList) {
            mDBHelper.remove(changeLog);
        }

        // Scans the removed rows for a POI comment CREATE or UPDATE. One match is enough, and at
        // most one broadcast is sent per call.
        boolean poicommentChanged = false;
        for (ChangeLog changeLog : changeLogList) {
            if (changeLog != null && changeLog.entity == ChangedEntity.POI_COMMENT.value()
                    && (changeLog.changeType == ChangedType.CREATE.value() || changeLog.changeType == ChangedType.UPDATE.value())) {
                poicommentChanged = true;
                break;
            }
        }
        if (poicommentChanged) {
            ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
        }
    }

    public List<ChangeLog> getLogs(int user_id) {
        return mDBHelper.queryForAll(ChangeLog.class, "user", user_id);
    }

    public ChangeLog getLog(String uniqueId) {
        return mDBHelper.query(ChangeLog.class, "uniqueId", uniqueId);
    }


    /**
     * Builds one JSON object per log. attributes must hold JSON object text, because it is parsed
     * back into a nested object rather than sent as a string. If a field or that parse throws
     * JSONException, only that entry is skipped and the rest are still returned.
     */
    public JSONArray getLogsArr(List<ChangeLog> changeLogs) {
        JSONArray jsonArray = new JSONArray();
        for (ChangeLog changeLog : changeLogs) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("change_type", changeLog.changeType);
                jsonObject.put("entity", changeLog.entity);
                jsonObject.put("unique_id", changeLog.uniqueId);
                jsonObject.put("revision", changeLog.revision);

                jsonObject.put("entity_attributes", new JSONObject(changeLog.attributes));

                jsonObject.put("timestamp", changeLog.timestamp);
                jsonObject.put("uuid", changeLog.uuid);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
