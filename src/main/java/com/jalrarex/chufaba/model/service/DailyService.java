/*
 * Keeps the per-day entries of a plan in the local database and records each local change as a
 * ChangeLog for synchronisation. Local edits go through create, update, updateSequence and delete.
 * Each writes the row first and then logs a CREATE, UPDATE or DELETE entry whose attributes hold
 * only what changed. applyChangeLog and applySequenceChangeLog replay incoming entries without
 * logging them again, and decodeForSync and encode convert rows to and from the sync JSON shape.
 * Within a plan an entry is found locally by plan_uuid plus day number, while sync addresses it by
 * uuid.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyService {
    /**
     * Every local write in this class ends with a ChangeLog passed here; the replay methods
     * (applyChangeLog, applySequenceChangeLog, decodeForSync) never use it, so applied remote
     * changes are not logged back.
     */
    private ChangeLogService mChangeLogService = new ChangeLogService();
    private DbHelper<Daily> mDbHelper = new DbHelper<>();

    public List<Daily> getDailyList(String planUUID) {
        return mDbHelper.queryForAll(Daily.class, "plan_uuid", planUUID);
    }

    /**
     * Resolves the plan by numeric id first; unlike the uuid overload, this returns null when no
     * plan with that id exists, so callers must handle null.
     */
    public List<Daily> getDailyList(int planId) {
        Plan plan = (new PlanService()).getPlan(planId);
        if (plan != null)
            return mDbHelper.queryForAll(Daily.class, "plan_uuid", plan.uuid);
        else
            return null;
    }

    /**
     * Looks up the single entry for a day number within one plan; this plan_uuid plus day pair is
     * the key create uses to choose between inserting and merging.
     */
    public Daily getDaily(String planUUID, int day) {
        return mDbHelper.query(Daily.class, "plan_uuid", planUUID, "day", day);
    }

    /**
     * Acts as insert-or-merge keyed by plan_uuid and day; a null daily or one with a blank
     * plan_uuid is ignored. A new entry gets the current revision and a fresh random uuid before
     * insert, and its CREATE log carries all four fields. When the day already exists, the
     * caller's object is not stored: its desc is copied onto the stored row. For example, stored
     * day 2 with desc "Museum" and incoming "Beach" updates that row and logs {"desc":"Beach"}
     * under the stored uuid and revision.
     */
    public void create(Daily daily) {
        if (daily != null && !StringUtils2.isBlank(daily.plan_uuid)) {
            Daily storedDaily = getDaily(daily.plan_uuid, daily.day);
            JSONObject jsonObject = new JSONObject();
            if (storedDaily == null) {
                daily.revision = ChufabaApplication.getCurrentRevision();
                daily.uuid = UUID.randomUUID().toString();
                mDbHelper.create(daily);
                try {
                    jsonObject.put("day", daily.day);
                    jsonObject.put("uuid", daily.uuid);
                    jsonObject.put("plan_uuid", daily.plan_uuid);
                    jsonObject.put("desc", daily.desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ChangeLog changeLog = new ChangeLog();
                changeLog.changeType = ChangedType.CREATE.value();
                changeLog.attributes = jsonObject.toString();
                changeLog.uniqueId = daily.uuid;
                changeLog.entity = ChangedEntity.DAILY.value();
                changeLog.revision = daily.revision;
                mChangeLogService.create(changeLog);
            } else {
                try {
                    if (daily.desc != null && !daily.desc.equals(storedDaily.desc)) {
                        jsonObject.put("desc", daily.desc);
                        storedDaily.desc = daily.desc;
                    }
                    if (daily.day != storedDaily.day) {
                        jsonObject.put("day", daily.day);
                        storedDaily.day = daily.day;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The stored row is written even when nothing differed; only the log entry depends
                // on at least one changed key.
                mDbHelper.update(storedDaily);
                if (jsonObject.keys().hasNext()) {
                    ChangeLog changeLog = new ChangeLog();
                    changeLog.changeType = ChangedType.UPDATE.value();
                    changeLog.attributes = jsonObject.toString();
                    changeLog.uniqueId = storedDaily.uuid;
                    changeLog.entity = ChangedEntity.DAILY.value();
                    changeLog.revision = storedDaily.revision;
                    mChangeLogService.create(changeLog);
                }
            }
        }
    }

    /**
     * Unlike create, matches by uuid and writes the caller's object as is; a null daily, a blank
     * uuid or no stored row with that uuid makes this a no-op.
     */
    public void update(Daily daily) {
        if (daily != null && !StringUtils2.isBlank(daily.uuid)) {
            Daily storedDaily = mDbHelper.query(Daily.class, "uuid", daily.uuid);
            if (storedDaily != null) {
                //保留数据库中较新的revision
                if (storedDaily.revision > daily.revision) {
                    // For example, stored revision 7 and incoming 5 give 7 both in the written row
                    // and in the logged revision, while incoming 9 stays 9.
                    daily.revision = storedDaily.revision;
                }
                // The caller's whole object is stored, but the diff below is taken against storedDaily,
                // which still holds the values read before this write.
                mDbHelper.update(daily);
                JSONObject jsonObject = new JSONObject();
                try {
                    // A null desc counts as unchanged rather than as clearing the text, so it
                    // never reaches the log.
                    if (daily.desc != null && !daily.desc.equals(storedDaily.desc)) {
                        jsonObject.put("desc", daily.desc);
                    }
                    if (daily.day != storedDaily.day) {
                        jsonObject.put("day", daily.day);
                    }
                    if (jsonObject.keys().hasNext()) {
                        ChangeLog changeLog = new ChangeLog();
                        changeLog.changeType = ChangedType.UPDATE.value();
                        changeLog.attributes = jsonObject.toString();
                        changeLog.uniqueId = daily.uuid;
                        changeLog.entity = ChangedEntity.DAILY.value();
                        changeLog.revision = daily.revision;
                        mChangeLogService.create(changeLog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Renumbers days to match list order: the entry at index i gets day i and is written at once.
     * All new positions go into one DAILY_SEQ log keyed by the plan's uuid, mapping each daily
     * uuid to its new day. For example, [B, A] gives B.day=0, A.day=1 and {"<B uuid>":0,"<A
     * uuid>":1}. Null entries still use up their index, so [A, null, C] sets C.day to 2.
     * applySequenceChangeLog reads this same shape.
     */
    public void updateSequence(Plan plan, List<Daily> dailies) {
        if (dailies != null && dailies.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                //更新daily的顺序
                for (int i = 0; i < dailies.size(); i++) {
                    Daily daily = dailies.get(i);
                    if (daily != null) {
                        daily.day = i;
                        mDbHelper.update(daily);
                        jsonObject.put(daily.uuid, daily.day);
                    }
                }
            } catch (JSONException e) {}
            // If every entry was null, nothing is logged.
            if (jsonObject.keys().hasNext()) {
                ChangeLog changeLog = new ChangeLog();
                changeLog.changeType = ChangedType.UPDATE.value();
                changeLog.attributes = jsonObject.toString();
                changeLog.entity = ChangedEntity.DAILY_SEQ.value();
                // plan is dereferenced only here, after at least one entry was logged; a null or
                // empty list never touches it.
                changeLog.uniqueId = plan.uuid;
                changeLog.revision = plan.revision;
                mChangeLogService.create(changeLog);
            }
        }
    }

    /**
     * Removes the row and logs a DELETE with an empty attribute object; the row's own uuid and
     * revision identify it for sync.
     */
    public void delete(Daily daily) {
        if (daily != null) {
            mDbHelper.remove(daily);
            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.DELETE.value();
            changeLog.attributes = (new JSONObject()).toString();
            changeLog.entity = ChangedEntity.DAILY.value();
            changeLog.uniqueId = daily.uuid;
            changeLog.revision = daily.revision;
            mChangeLogService.create(changeLog);
        }
    }

    /**
     * Deletes entries whose day is strictly greater than maxDay, so maxDay 3 keeps days 0 to 3 and
     * removes 4 and 5. Each removal goes through delete, so each one gets its own DELETE log.
     */
    public void deleteAboveDay(Plan plan, int maxDay) {
        List<Daily> _dailys = getDailyList(plan.uuid);
        if (_dailys != null) {
            for (Daily daily : _dailys) {
                if (daily.day > maxDay) {
                    delete(daily);
                }
            }
        }
    }

    /**
     * Replays one incoming change entry onto the local table without creating a log. The revision
     * is taken from change_set, and only keys present in entity_attributes overwrite fields.
     * CREATE goes through createOrUpdate, so an existing row with that uuid is reused. UPDATE and
     * DELETE are ignored when no local row has the unique_id.
     */
    public void applyChangeLog(JSONObject changeLog){
        //新创建的Daily 对应的Daily uuid
        int changeType = changeLog.optInt("change_type");
        String uniqueId = changeLog.optString("unique_id");

        JSONObject attributesJson = changeLog.optJSONObject("entity_attributes");
        Daily daily = mDbHelper.query(Daily.class, "uuid", uniqueId);

        if(ChangedType.CREATE.value() == changeType){
            if(null == daily){
                // A new row starts with plan_uuid set to unique_id; a plan_uuid attribute, when
                // present, replaces it below.
                daily = new Daily();
                //设置关联的Plan
                daily.plan_uuid = uniqueId;
            }
            if(attributesJson.has("day")){
                daily.day = attributesJson.optInt("day");
            }
            if(attributesJson.has("uuid")){
                daily.uuid = attributesJson.optString("uuid");
            }
            if(attributesJson.has("desc")){
                daily.desc = attributesJson.optString("desc");
            }
            if(attributesJson.has("plan_uuid")){
                daily.plan_uuid = attributesJson.optString("plan_uuid");
            }
            daily.revision = changeLog.optInt("change_set");
            mDbHelper.createOrUpdate(daily);
        }else if (ChangedType.UPDATE.value() == changeType && null != daily){
            if(attributesJson.has("day")){
                daily.day = attributesJson.optInt("day");
            }
            if(attributesJson.has("uuid")){
                daily.uuid = attributesJson.optString("uuid");
            }
            if(attributesJson.has("desc")){
                daily.desc = attributesJson.optString("desc");
            }
            if(attributesJson.has("plan_uuid")){
                daily.plan_uuid = attributesJson.optString("plan_uuid");
            }
            daily.revision = changeLog.optInt("change_set");
            mDbHelper.update(daily);
        }else if (ChangedType.DELETE.value() == changeType && null != daily){
            mDbHelper.remove(daily);
        }
    }

    /**
     * Applies a DAILY_SEQ entry in the shape updateSequence writes. Only UPDATE entries are
     * handled, and only when the plan named by unique_id exists locally. Each attribute key is a
     * daily uuid and its value the new day number; uuids with no local row are skipped. The plan's
     * revision is then set from change_set, and rows are saved through their own update methods
     * rather than through mDbHelper.
     */
    public void applySequenceChangeLog(JSONObject changeLog){
        int changeType = changeLog.optInt("change_type");
        String uniqueId = changeLog.optString("unique_id");//Plan UUID
        if(changeType == ChangedType.UPDATE.value()){
            DbHelper<Plan> planDbHelper = new DbHelper<>();
            Plan plan = planDbHelper.query(Plan.class, "uuid", uniqueId);
            if(null != plan){
                JSONObject attributesJson = changeLog.optJSONObject("entity_attributes");
                Iterator keys = attributesJson.keys();
                while (keys.hasNext()){
                    String _dailyUUID = (String) keys.next();
                    Daily daily = mDbHelper.query(Daily.class, "uuid", _dailyUUID);
                    if(null != daily){
                        daily.day = attributesJson.optInt(_dailyUUID);
                        daily.update();
                    }
                }
                plan.revision = changeLog.optInt("change_set");
                plan.update();
            }
        }
    }

    /**
     * Upserts each element of a full sync download; every element passes through getDailyByJson,
     * so entries already stored under the same uuid are updated in place.
     */
    public void decodeForSync(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            Daily daily = getDailyByJson(jsonArray.optJSONObject(i));
            mDbHelper.createOrUpdate(daily);
        }
    }

    /**
     * Builds the sync JSON for one entry: day is always written, while plan_uuid, uuid and desc
     * are left out when blank. Returns null for a null daily.
     */
    public JSONObject encode(Daily daily) {
        JSONObject jsonObject = null;
        if (daily != null) {
            jsonObject = new JSONObject();
            try {
                if (!StringUtils2.isBlank(daily.plan_uuid)) {
                    jsonObject.put("plan_uuid", daily.plan_uuid);
                }
                jsonObject.put("day", daily.day);
                if (!StringUtils2.isBlank(daily.uuid)) {
                    jsonObject.put("uuid", daily.uuid);
                }
                if (!StringUtils2.isBlank(daily.desc)) {
                    jsonObject.put("desc", daily.desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Merges one sync object onto the row with the same uuid, or onto a new Daily carrying that
     * uuid; only keys present in the object overwrite fields. Unlike applyChangeLog, the revision
     * comes from a revision key rather than change_set.
     */
    private Daily getDailyByJson(JSONObject jsonObject) {
        String currentUUID = jsonObject.optString("uuid");
        Daily daily = mDbHelper.query(Daily.class, "uuid", currentUUID);
        if (daily == null) {
            daily = new Daily();
            daily.uuid = currentUUID;
        }
        if (jsonObject.has("day") && jsonObject.has("day")) {
            daily.day = jsonObject.optInt("day");
        }
        if(jsonObject.has("desc")) {
            daily.desc = jsonObject.optString("desc");
        }
        if (jsonObject.has("plan_uuid")) {
            daily.plan_uuid = jsonObject.optString("plan_uuid");
        }
        if (jsonObject.has("revision")) {
            daily.revision = jsonObject.optInt("revision");
        }
        return daily;
    }

}
