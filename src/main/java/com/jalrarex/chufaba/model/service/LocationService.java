/*
 * Keeps the local Location table, whose rows hold plain places, transport legs and memos, in step
 * with a change log used for sync. Local edits go through create, update and delete: each writes
 * the row, then records a ChangeLog whose entity is picked from node_type and whose attributes
 * carry only what the other side needs. Incoming sync data flows the other way through
 * applyChangeLog and applyCreateLoc. These merge JSON into a stored or new row and then set or
 * cancel its alarm, without writing a ChangeLog. encode builds a single row's JSON, and the two
 * custom-poi helpers link user-added places to the current user's custom pois by matching names.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.LocationUtil2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every write made through the create, update and delete methods is paired with a ChangeLog entry.
 * Rows written by createLocationsOfSubscribedPlan, applyChangeLog, applyCreateLoc and generateUUID
 * get no entry.
 */
public class LocationService {

    /**
     * Each instance builds its own change-log service and helpers in the constructor. Location
     * rows go through mDbHelper, while mPlanDbHelper is used only to resolve a plan from an id,
     * uuid or server id.
     */
    private ChangeLogService mChangeLogService;
    private DbHelper<Location> mDbHelper;
    private DbHelper<Plan> mPlanDbHelper;

    public LocationService() {
        mChangeLogService = new ChangeLogService();
        mDbHelper = new DbHelper<Location>();
        mPlanDbHelper = new DbHelper<Plan>();
    }

    /**
     * Looks up a row by its uuid column rather than by id, because uuids are what the change log
     * and sync data use to identify rows.
     */
    public Location getLocation(String uuid) {
        return mDbHelper.query(Location.class, "uuid", uuid);
    }

    /**
     * Rows come back sorted first by whichday and then by seqofday within the day, which is the
     * itinerary order used elsewhere in this class.
     */
    public List<Location> queryAll(int planId) {
        return mDbHelper.queryForAllOrderby(Location.class, "plan_id", planId, "whichday", "seqofday");
    }

    /**
     * Picks the key for a partial column update: a positive id first, then a non-blank uuid. For
     * example, id 0 with uuid "u1" updates by uuid. If the item has neither, it is inserted as a
     * new location under the cached current plan, and strOrInt is not applied on that path.
     */
    public void updateDB(HashMap<String, Object> strOrInt, IPlanDetailItem item) {
        if (item != null) {
            if (item.getId() != 0 && item.getId() > 0) {
                mDbHelper.update(Location.class, strOrInt, "id", item.getId());
            } else if (!StringUtils2.isBlank(item.getUUID())) {
                mDbHelper.update(Location.class, strOrInt, "uuid", item.getUUID());
            } else {
                // 既无id也无uuid，作为新地点创建
                create(item, ChufabaApplication.mPlanCache.getPlan());
            }
        }
    }

    /**
     * 地点未绑定自定义poi时，按名称补上绑定关系
     */
    public void checkLocationCustomPoiUUID(Location location) {
        if (location != null) {
            if (location.poi_id == 0 && location.useradd > 0 && !StringUtils2.isBlank(location.getName())
                    && StringUtils2.isBlank(location.custom_poi_uuid)) {
                CustomPoiService service = new CustomPoiService();
                List<CustomPoi> poiList = service.findUserAdded(ChufabaApplication.getCurrentUser());
                if (poiList != null && poiList.size() > 0) {
                    for (CustomPoi pp : poiList) {
                        if (location.getName().equals(pp.name)) {
                            location.custom_poi_uuid = pp.uuid;
                            update(location);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除计划下的所有地点
     */
    public void deleteLocations(int planId) {
        if (planId > 0) {
            // Only rows of this plan whose alarm_time column is not null are fetched. The blank
            // check below then skips empty strings, so only items with a real alarm are cancelled.
            List<Location> locations = mDbHelper.queryNotNullField(Location.class, "alarm_time", "plan_id",
                    planId);
            if (locations != null && locations.size() > 0) {
                for (Location location : locations) {
                    if (!StringUtils2.isBlank(location.alarm_time)) {
                        // 删除原来的alarm
                        AlarmScheduler.cancelAlarmOfItem(location);
                    }
                }
            }
            mDbHelper.removeAll(Location.class, "plan_id", planId);
        }
    }

    /**
     * Unlike checkLocationCustomPoiUUID, this applies to every row with poi_id 0, whatever its
     * useradd flag or existing custom_poi_uuid. Nothing happens unless there are both candidate
     * rows and custom pois.
     */
    public void checkAllLocationCustomPoiUUID() {
        List<Location> list = mDbHelper.queryForAll(Location.class, "poi_id", 0);
        CustomPoiService customPoiService = new CustomPoiService();
        List<CustomPoi> customPois = customPoiService.findUserAdded(ChufabaApplication.getCurrentUser());
        if (list != null && list.size() > 0 && customPois != null && customPois.size() > 0) {
            // Maps each custom poi name to its uuid. If two pois share a name, the later one in
            // the list overwrites the earlier. For example, pois "Museum"→A then "Museum"→B leave
            // "Museum"→B.
            Map<String, String> map = new HashMap<String, String>();
            for (CustomPoi poi : customPois) {
                map.put(poi.name, poi.uuid);
            }
            for (Location location : list) {
                if (map.containsKey(location.getName())) {
                    location.custom_poi_uuid = map.get(location.getName());
                    // update logs a change only when custom_poi_uuid actually differs from the
                    // stored value, so re-linking to the same poi adds no ChangeLog.
                    update(location);
                }
            }
        }
    }

    /**
     * The plan is found by server_id, and each item is re-pointed at that plan's local id before
     * conversion. Rows are inserted directly, keeping the items' own uuids and revisions, and no
     * ChangeLog entries are written. A missing plan or a null list inserts nothing.
     */
    public void createLocationsOfSubscribedPlan(List<IPlanDetailItem> planDetailItems, int planServerId) {
        Plan plan = mPlanDbHelper.query(Plan.class, "server_id", planServerId);
        if (plan != null && planDetailItems != null) {
            for (IPlanDetailItem item : planDetailItems) {
                if (item != null) {
                    item.setPlanId(plan.id);
                    mDbHelper.create(LocationUtil.toLocation(item));
                }
            }
        }
    }

    /**
     * Resolves the plan by its local id and delegates. If no plan is found, the final overload
     * receives null and nothing is inserted.
     */
    public void create(Location location, int planId) {
        create(location, mPlanDbHelper.query(Plan.class, planId));
    }

    public void create(Location location, String planUuid) {
        create(location, mPlanDbHelper.query(Plan.class, "uuid", planUuid));
    }

    public void create(Location location, Plan plan) {
        create(location, plan, null);
    }

    public void create(IPlanDetailItem item, Plan plan) {
        create(item, plan, null);
    }

    /**
     * Converts the item to a Location first, so any item type LocationUtil can map may be passed.
     * A null item is ignored.
     */
    public void create(IPlanDetailItem item, Plan plan, String uuid) {
        if (item != null) {
            Location loc = LocationUtil.toLocation(item);
            create(loc, plan, uuid);
        }
    }

    /**
     * Nothing happens unless plan is non-null. A non-blank uuid argument is used as the row's
     * uuid, and otherwise a random one is made. Any uuid already on the location is therefore
     * replaced either way. plan_id is filled from the plan only when still 0, so a location that
     * already names a plan keeps it.
     */
    public void create(Location location, Plan plan, String uuid) {
        if (plan != null) {
            if (!StringUtils2.isBlank(uuid)) {
                location.uuid = uuid;
            } else {
                location.uuid = UUID.randomUUID().toString();
            }
            if (location.plan_id == 0) {
                location.plan_id = plan.id;
            }
            location.revision = ChufabaApplication.getCurrentRevision();
            mDbHelper.create(location);

            // create之后ID才能返回值，获取ID
            if (location.id == null || location.id == 0) {
                location.id = getLocation(location.uuid).id;
            }

            // The CREATE attributes always carry plan_uuid, whichday, node_type, seqofday and a
            // boolean useradd. Optional strings are added only when non-blank.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("plan_uuid", plan.uuid);
                jsonObject.put("whichday", location.whichday);
                jsonObject.put("node_type", location.node_type);
                jsonObject.put("seqofday", location.seqofday);
                if (!StringUtils2.isBlank(location.visit_begin)) {
                    jsonObject.put("visitBegin", location.visit_begin);
                }
                if (!StringUtils2.isBlank(location.alarm_time)) {
                    jsonObject.put("alarmTime", location.alarm_time);
                }
                if (!StringUtils2.isBlank(location.detail)) {
                    jsonObject.put("detail", location.detail);
                }
                if (!StringUtils2.isBlank(location.custom_poi_uuid)) {
                    jsonObject.put("custom_poi_uuid", location.custom_poi_uuid);
                }
                if (location.useradd == 0) {
                    jsonObject.put("useradd", false);
                } else {
                    jsonObject.put("useradd", true);
                }
                // User-added places have no poi_id to refer to, so their descriptive fields are
                // sent instead. Other places send just poi_id, when it is non-zero.
                if (location.useradd > 0) {
                    if (!StringUtils2.isBlank(location.name)) {
                        jsonObject.put("name", location.name);
                    }
                    if (!StringUtils2.isBlank(location.name_en)) {
                        jsonObject.put("name_en", location.name_en);
                    }
                    if (!StringUtils2.isBlank(location.city)) {
                        jsonObject.put("city", location.city);
                    }
                    if (!StringUtils2.isBlank(location.province)) {
                        jsonObject.put("province", location.province);
                    }
                    if (!StringUtils2.isBlank(location.country)) {
                        jsonObject.put("country", location.country);
                    }
                    // Coordinates are skipped when exactly 0, infinite or NaN. The org.json
                    // library rejects non-finite doubles, and 0 is treated as "not set". A
                    // latitude of 0.0 on the equator is therefore never sent.
                    if (location.latitude != 0 && !Double.isInfinite(location.latitude)
                            && !Double.isNaN(location.latitude)) {
                        jsonObject.put("latitude", location.latitude);
                    }
                    if (location.longitude != 0 && !Double.isInfinite(location.longitude)
                            && !Double.isNaN(location.longitude)) {
                        jsonObject.put("longitude", location.longitude);
                    }
                } else {
                    if (location.poi_id != 0) {
                        jsonObject.put("poi_id", location.poi_id);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog log = new ChangeLog();
            log.changeType = ChangedType.CREATE.value();
            log.attributes = jsonObject.toString();
            log.uniqueId = location.uuid;

            // Transport and memo rows share the Location table. The log entity is chosen from
            // node_type, and anything that is neither transport nor memo is logged as LOC. update
            // and delete(Location) use the same mapping.
            if (location.node_type == LocationNodeType.TRANSPORT.value()) {
                log.entity = ChangedEntity.TRANSPORT.value();
            } else if (location.node_type == LocationNodeType.MEMO.value()) {
                log.entity = ChangedEntity.MEMO.value();
            } else {
                log.entity = ChangedEntity.LOC.value();
            }
            log.revision = ChufabaApplication.getCurrentRevision();
            mChangeLogService.create(log);
        }
    }

    /**
     * Converts the item to a Location and hands it to update(Location), so the diff and ChangeLog
     * logic is the same for every item type.
     */
    public void update(IPlanDetailItem item) {
        if (item != null) {
            Location loc = LocationUtil.toLocation(item);
            update(loc);
        }
    }

    /**
     * Diffs the incoming location against the stored row with the same uuid and logs only changed
     * fields. If no stored row exists, the row update is still attempted, but attributes stay
     * empty and no ChangeLog is written.
     */
    public void update(Location location) {
        if (location != null) {
            Location oldLocation = mDbHelper.query(Location.class, "uuid", location.uuid);
            JSONObject attributes = new JSONObject();
            if (oldLocation != null) {
                // The revision is never lowered. If the stored revision is 7 and the incoming one
                // is 5, the row and its log keep 7, while an incoming 9 stays 9.
                if (oldLocation.revision > location.revision) {
                    location.revision = oldLocation.revision;
                }
                try {
                    // String rule, repeated for visitBegin, alarmTime, detail and custom_poi_uuid.
                    // If the stored value is set and the new one is blank, "" is sent to mark a
                    // clear. If both are set and differ, the new value is sent. If only the new
                    // one is set, it is sent. If both are blank, nothing is sent.
                    if (!StringUtils2.isBlank(oldLocation.visit_begin)) {
                        if (StringUtils2.isBlank(location.visit_begin)) {
                            attributes.put("visitBegin", "");
                        } else if (!location.visit_begin.equals(oldLocation.visit_begin)) {
                            attributes.put("visitBegin", location.visit_begin);
                        }
                    } else {
                        if (!StringUtils2.isBlank(location.visit_begin)) {
                            attributes.put("visitBegin", location.visit_begin);
                        }
                    }
                    if (!StringUtils2.isBlank(oldLocation.alarm_time)) {
                        if (StringUtils2.isBlank(location.alarm_time)) {
                            attributes.put("alarmTime", "");
                        } else if (!location.alarm_time.equals(oldLocation.alarm_time)) {
                            attributes.put("alarmTime", location.alarm_time);
                        }
                    } else {
                        if (!StringUtils2.isBlank(location.alarm_time)) {
                            attributes.put("alarmTime", location.alarm_time);
                        }
                    }
                    // 判断detail是否相同
                    if (!StringUtils2.isBlank(oldLocation.detail)) {
                        if (StringUtils2.isBlank(location.detail)) {
                            attributes.put("detail", "");
                        } else if (!location.detail.equals(oldLocation.detail)) {
                            attributes.put("detail", location.detail);
                        }
                    } else {
                        if (!StringUtils2.isBlank(location.detail)) {
                            attributes.put("detail", location.detail);
                        }
                    }

                    // 判断custom_poi_uuid是否相同
                    if (!StringUtils2.isBlank(oldLocation.custom_poi_uuid)) {
                        if (StringUtils2.isBlank(location.custom_poi_uuid)) {
                            attributes.put("custom_poi_uuid", "");
                        } else if (!location.custom_poi_uuid.equals(oldLocation.custom_poi_uuid)) {
                            attributes.put("custom_poi_uuid", location.custom_poi_uuid);
                        }
                    } else {
                        if (!StringUtils2.isBlank(location.custom_poi_uuid)) {
                            attributes.put("custom_poi_uuid", location.custom_poi_uuid);
                        }
                    }

                    // Numbers are compared with != and sent on any difference. name, city,
                    // province, country and poi_id are not diffed, so edits to them reach the row
                    // but produce no ChangeLog.
                    if (oldLocation.latitude != location.latitude) {
                        attributes.put("latitude", location.latitude);
                    }
                    if (oldLocation.longitude != location.longitude) {
                        attributes.put("longitude", location.longitude);
                    }
                    if (oldLocation.node_type != location.node_type) {
                        attributes.put("node_type", location.node_type);
                    }
                    if (oldLocation.whichday != location.whichday) {
                        attributes.put("whichday", location.whichday);
                    }
                    if (oldLocation.seqofday != location.seqofday) {
                        attributes.put("seqofday", location.seqofday);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The row is written before deciding whether to log. Its revision is already the max
            // of the old and new values, and the log uses that same value.
            mDbHelper.update(location);
            if (attributes.keys().hasNext()) {
                ChangeLog log = new ChangeLog();
                log.changeType = ChangedType.UPDATE.value();
                log.attributes = attributes.toString();

                if (location.node_type == LocationNodeType.TRANSPORT.value()) {
                    log.entity = ChangedEntity.TRANSPORT.value();
                } else if (location.node_type == LocationNodeType.MEMO.value()) {
                    log.entity = ChangedEntity.MEMO.value();
                } else {
                    log.entity = ChangedEntity.LOC.value();
                }
                log.revision = location.revision;
                log.uniqueId = location.uuid;
                mChangeLogService.create(log);
            }
        }
    }

    /**
     * Expects a non-null location, since its alarm_time is read straight away.
     * delete(IPlanDetailItem) performs that check. The DELETE log carries an empty JSON object as
     * attributes, with the uuid identifying the row.
     */
    public void delete(Location location) {
        if (!StringUtils2.isBlank(location.alarm_time)) {
            // 取消原来的alarm
            AlarmScheduler.cancelAlarmOfItem(location);
        }
        mDbHelper.remove(location);

        ChangeLog log = new ChangeLog();
        log.changeType = ChangedType.DELETE.value();
        log.attributes = new JSONObject().toString();
        if (location.node_type == LocationNodeType.TRANSPORT.value()) {
            log.entity = ChangedEntity.TRANSPORT.value();
        } else if (location.node_type == LocationNodeType.MEMO.value()) {
            log.entity = ChangedEntity.MEMO.value();
        } else {
            log.entity = ChangedEntity.LOC.value();
        }
        log.uniqueId = location.uuid;
        log.revision = location.revision;
        mChangeLogService.create(log);
    }

    /**
     * The transport leg is stored as a Location row, so all rows with its uuid are removed. The
     * entity is always TRANSPORT here rather than being derived from node_type.
     */
    public void delete(LocationTransport transport) {
        if (!StringUtils2.isBlank(transport.alarmTime)) {
            // 取消原来的alarm
            AlarmScheduler.cancelAlarmOfItem(transport);
        }
        mDbHelper.removeAll(Location.class, "uuid", transport.getUUID());

        ChangeLog log = new ChangeLog();
        log.changeType = ChangedType.DELETE.value();
        log.attributes = new JSONObject().toString();
        log.entity = ChangedEntity.TRANSPORT.value();
        log.uniqueId = transport.uuid;
        log.revision = transport.revision;
        mChangeLogService.create(log);
    }

    /**
     * Same as the transport variant, but the log entity is always MEMO.
     */
    public void delete(LocationMemo memo) {
        if (!StringUtils2.isBlank(memo.alarmTime)) {
            // 取消原来的alarm
            AlarmScheduler.cancelAlarmOfItem(memo);
        }
        mDbHelper.removeAll(Location.class, "uuid", memo.getUUID());

        ChangeLog log = new ChangeLog();
        log.changeType = ChangedType.DELETE.value();
        log.attributes = new JSONObject().toString();
        log.entity = ChangedEntity.MEMO.value();
        log.uniqueId = memo.uuid;
        log.revision = memo.revision;
        mChangeLogService.create(log);
    }

    /**
     * Dispatches on the runtime type to the matching delete overload. Null items, items with a
     * blank uuid and items of any other type are ignored without error.
     */
    public void delete(IPlanDetailItem item) {
        if (item != null && !StringUtils2.isBlank(item.getUUID())) {
            if (item instanceof Location) {
                delete((Location) item);
            } else if (item instanceof LocationTransport) {
                delete((LocationTransport) item);
            } else if (item instanceof LocationMemo) {
                delete((LocationMemo) item);
            }
        }
    }

    /**
     * Applies one change-log record received from sync, read from change_type, unique_id,
     * entity_attributes and optional change_set. The row is matched by uuid. change_type values
     * other than CREATE, UPDATE and DELETE are ignored. No ChangeLog is written here, so applying
     * a change does not echo it back out.
     */
    public void applyChangeLog(JSONObject changeLog) {
        int changeType = changeLog.optInt("change_type");
        String uuid = changeLog.optString("unique_id");
        JSONObject entityAttributes = changeLog.optJSONObject("entity_attributes");
        Location loc = mDbHelper.query(Location.class, "uuid", uuid);
        // CREATE behaves as an upsert: an existing row with the uuid is merged into rather than
        // duplicated. This branch and UPDATE read entity_attributes without a null check, so the
        // record must contain it.
        if (ChangedType.CREATE.value() == changeType) {
            if (loc == null) {
                loc = new Location();
                loc.uuid = uuid;
            }
            // A field is copied only when its key is present, so omitted fields keep the stored
            // value, or the default on a new row. A present key with an empty string does
            // overwrite.
            if (entityAttributes.has("whichday")) {
                loc.whichday = entityAttributes.optInt("whichday");
            }

            if (entityAttributes.has("node_type")) {
                loc.node_type = entityAttributes.optInt("node_type");
            }

            if (entityAttributes.has("seqofday")) {
                loc.seqofday = entityAttributes.optInt("seqofday");
            }

            if (entityAttributes.has("visitBegin")) {
                loc.visit_begin = entityAttributes.optString("visitBegin");
            }
            if (entityAttributes.has("alarmTime")) {
                loc.alarm_time = entityAttributes.optString("alarmTime");
            }
            if (entityAttributes.has("detail")) {
                loc.detail = entityAttributes.optString("detail");
            }
            if (entityAttributes.has("useradd")) {
                loc.useradd = entityAttributes.optBoolean("useradd") ? 1 : 0;
            }
            if (entityAttributes.has("poi_id")) {
                loc.poi_id = entityAttributes.optInt("poi_id");
            }
            if (changeLog.has("change_set")) {
                loc.revision = changeLog.optInt("change_set");
            }
            // optString returns "" for a missing plan_uuid. If no plan matches, plan_id is left as
            // it was, which is 0 for a newly made row.
            String planUuid = entityAttributes.optString("plan_uuid");
            Plan plan = mPlanDbHelper.query(Plan.class, "uuid", planUuid);
            if (plan != null) {
                loc.plan_id = plan.id;
            }

            // A row counts as user-added when the flag says so, or when it ends up with no poi_id
            // after the merge above. For example, useradd false with no poi_id on a new row gives
            // poi_id 0, so it is treated as user-added.
            boolean isUseradd = entityAttributes.optBoolean("useradd");
            if (!isUseradd) {
                if (loc.poi_id == 0) {
                    isUseradd = true;
                }
            }
            if (isUseradd) {
                if (entityAttributes.has("custom_poi_uuid")) {
                    loc.custom_poi_uuid = entityAttributes.optString("custom_poi_uuid");
                }

                if (entityAttributes.has("name")) {
                    loc.name = entityAttributes.optString("name");
                }
                if (entityAttributes.has("city")) {
                    loc.city = entityAttributes.optString("city");
                }
                if (entityAttributes.has("province")) {
                    loc.province = entityAttributes.optString("province");
                }
                if (entityAttributes.has("country")) {
                    loc.country = entityAttributes.optString("country");
                }
                if (entityAttributes.has("latitude")) {
                    loc.latitude = entityAttributes.optDouble("latitude", 0);
                }
                if (entityAttributes.has("longitude")) {
                    loc.longitude = entityAttributes.optDouble("longitude", 0);
                }
                if (entityAttributes.has("category")) {
                    loc.category = entityAttributes.optString("category");
                }
            } else {
                // POI-backed rows take their descriptive fields from the embedded es_source POI.
                // visitBegin is applied again after that copy, so the change log's value is the
                // one that stays.
                if (entityAttributes.has("es_source")) {
                    JSONObject poi = entityAttributes.optJSONObject("es_source");
                    LocationUtil2.copyPoiToLocation(loc, JsonParser.parsePoi(poi));
                }
                if (entityAttributes.has("visitBegin")) {
                    loc.visit_begin = entityAttributes.optString("visitBegin");
                }
            }

            mDbHelper.createOrUpdate(loc);

            // Alarms change only when alarmTime is present: a non-blank value sets one and a blank
            // value cancels it. The setter receives only the uuid, not this object, which is why
            // the row is saved first.
            if (entityAttributes.has("alarmTime")) {
                if (!StringUtils2.isBlank(entityAttributes.optString("alarmTime"))) {
                    // 设置Alarm
                    AlarmScheduler.setAlarmOfLocation(loc.uuid);
                } else {
                    AlarmScheduler.cancelAlarmOfItem(loc);
                }
            }
        } else if (ChangedType.UPDATE.value() == changeType) {
            // An UPDATE for an unknown uuid is dropped rather than turned into a create.
            if (loc != null) {
                if (entityAttributes.has("whichday")) {
                    loc.whichday = entityAttributes.optInt("whichday");
                }
                if (entityAttributes.has("seqofday")) {
                    loc.seqofday = entityAttributes.optInt("seqofday");
                }

                if (entityAttributes.has("node_type")) {
                    loc.node_type = entityAttributes.optInt("node_type");
                }

                if (entityAttributes.has("visitBegin")) {
                    loc.visit_begin = entityAttributes.optString("visitBegin");
                }

                if (entityAttributes.has("alarmTime")) {
                    loc.alarm_time = entityAttributes.optString("alarmTime");
                }
                if (entityAttributes.has("detail")) {
                    loc.detail = entityAttributes.optString("detail");
                }
                if (entityAttributes.has("useradd")) {
                    loc.useradd = entityAttributes.optBoolean("useradd") ? 1 : 0;
                }
                if (entityAttributes.has("poi_id")) {
                    loc.poi_id = entityAttributes.optInt("poi_id");
                }
                if (changeLog.has("change_set")) {
                    loc.revision = changeLog.optInt("change_set");
                }
                String planUuid = entityAttributes.optString("plan_uuid");
                Plan plan = mPlanDbHelper.query(Plan.class, "uuid", planUuid);
                if (plan != null) {
                    loc.plan_id = plan.id;
                }

                // Same user-added rule as CREATE. Here loc.poi_id may come from the stored row, so
                // a POI-backed row stays POI-backed unless the update says otherwise.
                boolean isUseradd = entityAttributes.optBoolean("useradd");
                if (!isUseradd) {
                    if (loc.poi_id == 0) {
                        isUseradd = true;
                    }
                }
                if (isUseradd) {
                    if (entityAttributes.has("custom_poi_uuid")) {
                        loc.custom_poi_uuid = entityAttributes.optString("custom_poi_uuid");
                    }

                    if (entityAttributes.has("name")) {
                        loc.name = entityAttributes.optString("name");
                    }
                    if (entityAttributes.has("city")) {
                        loc.city = entityAttributes.optString("city");
                    }
                    if (entityAttributes.has("province")) {
                        loc.province = entityAttributes.optString("province");
                    }
                    if (entityAttributes.has("country")) {
                        loc.country = entityAttributes.optString("country");
                    }
                    if (entityAttributes.has("latitude")) {
                        loc.latitude = entityAttributes.optDouble("latitude", 0);
                    }
                    if (entityAttributes.has("longitude")) {
                        loc.longitude = entityAttributes.optDouble("longitude", 0);
                    }
                    if (entityAttributes.has("category")) {
                        loc.category = entityAttributes.optString("category");
                    }
                } else {
                    if (entityAttributes.has("es_source")) {
                        JSONObject poi = entityAttributes.optJSONObject("es_source");
                        LocationUtil2.copyPoiToLocation(loc, JsonParser.parsePoi(poi));
                    }
                    if (entityAttributes.has("visitBegin")) {
                        loc.visit_begin = entityAttributes.optString("visitBegin");
                    }
                }

                mDbHelper.update(loc);
                if (entityAttributes.has("alarmTime")) {
                    if (!StringUtils2.isBlank(entityAttributes.optString("alarmTime"))) {
                        // 设置Alarm
                        AlarmScheduler.setAlarmOfLocation(loc.uuid);
                    } else {
                        AlarmScheduler.cancelAlarmOfItem(loc);
                    }
                }
            }
        } else if (ChangedType.DELETE.value() == changeType) {
            // Cancels any alarm of the stored row before removing it, since its alarm_time is lost
            // once the row is gone. A DELETE for an unknown uuid does nothing.
            if (loc != null) {
                if (!StringUtils2.isBlank(loc.alarm_time)) {
                    // 删除原来的alarm
                    AlarmScheduler.cancelAlarmOfItem(loc);
                }
                mDbHelper.remove(loc);
            }
        }
    }

    /**
     * Merges a full location JSON, as opposed to a change-log record, into the row with its uuid
     * under the given plan. JSON without a uuid key is ignored. plan must be non-null whenever
     * plan.id is read below.
     */
    public void applyCreateLoc(JSONObject location, Plan plan) {
        if (location.has("uuid")) {
            String loc_uuid = location.optString("uuid");
            Location loc = mDbHelper.query(Location.class, "uuid", loc_uuid);
            if (loc == null) {
                loc = new Location();
                loc.uuid = loc_uuid;
            }
            if (location.has("whichday")) {
                loc.whichday = location.optInt("whichday");
            }

            if (location.has("node_type")) {
                loc.node_type = location.optInt("node_type");
            }

            // Here user-added is decided from the JSON alone: the flag, or a poi_id of 0 or below,
            // or none. This differs from applyChangeLog, which looks at the merged row's poi_id.
            boolean isUseradd = location.optBoolean("useradd");
            if (!isUseradd) {
                if (location.optInt("poi_id") <= 0) {
                    isUseradd = true;
                }
            }

            if (location.has("seqofday")) {
                loc.seqofday = location.optInt("seqofday");
            }

            // In the POI branch, a missing es_source means only whichday, node_type and seqofday
            // are applied. The row is still saved, without plan_id or revision being set.
            if (!isUseradd) {
                JSONObject poi = location.optJSONObject("es_source");
                if (poi != null) {
                    LocationUtil2.copyPoiToLocation(loc, JsonParser.parsePoi(poi));
                    if (location.has("poi_id")) {
                        loc.poi_id = location.optInt("poi_id");
                    }
                    loc.plan_id = plan.id;
                    if (location.has("revision")) {
                        loc.revision = location.optInt("revision");
                    }
                    if (location.has("useradd")) {
                        loc.useradd = location.optInt("useradd");
                    }

                    // Strings are copied only when non-blank, so unlike applyChangeLog a blank
                    // value here never clears an existing field.
                    if (!StringUtils2.isBlank(location.optString("name"))) {
                        loc.name = location.optString("name");
                    }
                    if (!StringUtils2.isBlank(location.optString("city"))) {
                        loc.city = location.optString("city");
                    }
                    if (!StringUtils2.isBlank(location.optString("visitBegin"))) {
                        loc.visit_begin = location.optString("visitBegin");
                    }
                    if (!StringUtils2.isBlank(location.optString("alarmTime"))) {
                        loc.alarm_time = location.optString("alarmTime");
                    }
                    if (!StringUtils2.isBlank(location.optString("detail"))) {
                        loc.detail = location.optString("detail");
                    }
                }
            } else {
                if (location.has("poi_id")) {
                    loc.poi_id = location.optInt("poi_id");
                }

                loc.plan_id = plan.id;
                if (location.has("revision")) {
                    loc.revision = location.optInt("revision");
                }

                if (location.has("useradd")) {
                    loc.useradd = location.optInt("useradd");
                }
                if (!StringUtils2.isBlank(location.optString("name"))) {
                    loc.name = location.optString("name");
                }
                if (!StringUtils2.isBlank(location.optString("detail"))) {
                    loc.detail = location.optString("detail");
                }
                if (!StringUtils2.isBlank(location.optString("city"))) {
                    loc.city = location.optString("city");
                }
                if (!StringUtils2.isBlank(location.optString("visitBegin"))) {
                    loc.visit_begin = location.optString("visitBegin");
                }
                if (!StringUtils2.isBlank(location.optString("alarmTime"))) {
                    loc.alarm_time = location.optString("alarmTime");
                }
                if (!StringUtils2.isBlank(location.optString("detail"))) {
                    loc.detail = location.optString("detail");
                }
                if (location.has("latitude")) {
                    loc.latitude = location.optDouble("latitude", 0);
                }
                if (location.has("longitude")) {
                    loc.longitude = location.optDouble("longitude", 0);
                }
                if (!StringUtils2.isBlank(location.optString("custom_poi_uuid"))) {
                    loc.custom_poi_uuid = location.optString("custom_poi_uuid");
                }
            }

            // An alarm is only ever set here, never cancelled. A row whose alarm was removed
            // elsewhere keeps whatever alarm was scheduled before.
            mDbHelper.createOrUpdate(loc);

            if (!StringUtils2.isBlank(location.optString("alarmTime"))) {
                // 设置Alarm
                AlarmScheduler.setAlarmOfLocation(loc.uuid);
            }
        }
    }

    /**
     * Builds a location's JSON in almost the same shape as the CREATE attributes, but with uuid
     * and without plan_uuid. It returns null for a null location. custom_poi_uuid is included only
     * for user-added rows, whereas create sends it for any row that has one.
     */
    public JSONObject encode(Location location) {
        JSONObject locJSON = null;
        if (location != null) {
            locJSON = new JSONObject();
            try {
                locJSON.put("whichday", location.whichday);
                locJSON.put("seqofday", location.seqofday);
                locJSON.put("uuid", location.uuid);
                locJSON.put("node_type", location.node_type);

                // A useradd value of 0 means POI-backed, and any other value, including negatives,
                // means user-added. The branch below depends on this flag.
                boolean isUseradd = false;
                if (location.useradd == 0) {
                    locJSON.put("useradd", false);
                } else {
                    locJSON.put("useradd", true);
                    isUseradd = true;
                }
                if (!StringUtils2.isBlank(location.visit_begin)) {
                    locJSON.put("visitBegin", location.visit_begin);
                }
                if (!StringUtils2.isBlank(location.alarm_time)) {
                    locJSON.put("alarmTime", location.alarm_time);
                }
                if (!StringUtils2.isBlank(location.detail)) {
                    locJSON.put("detail", location.detail);
                }
                if (isUseradd) {
                    if (!StringUtils2.isBlank(location.name)) {
                        locJSON.put("name", location.name);
                    }
                    if (!StringUtils2.isBlank(location.city)) {
                        locJSON.put("city", location.city);
                    }
                    if (!StringUtils2.isBlank(location.province)) {
                        locJSON.put("province", location.province);
                    }
                    if (!StringUtils2.isBlank(location.country)) {
                        locJSON.put("country", location.country);
                    }
                    // The same filter as create: coordinates of exactly 0, infinite or NaN are
                    // left out.
                    if (location.latitude != 0 && !Double.isInfinite(location.latitude)
                            && !Double.isNaN(location.latitude)) {
                        locJSON.put("latitude", location.latitude);
                    }
                    if (location.longitude != 0 && !Double.isInfinite(location.longitude)
                            && !Double.isNaN(location.longitude)) {
                        locJSON.put("longitude", location.longitude);
                    }
                    if (!StringUtils2.isBlank(location.custom_poi_uuid)) {
                        locJSON.put("custom_poi_uuid", location.custom_poi_uuid);
                    }
                } else {
                    if (location.poi_id != 0) {
                        locJSON.put("poi_id", location.poi_id);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locJSON;
    }

    /**
     * 初始化Location unique ID
     */
    public void generateUUID() {
        List<Location> locations = mDbHelper.queryForAll(Location.class);
        for (Location location : locations) {
            location.uuid = UUID.randomUUID().toString();
            mDbHelper.update(location);
        }
    }
}
