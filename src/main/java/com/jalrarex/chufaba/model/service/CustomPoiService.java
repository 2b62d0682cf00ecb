/*
 * Keeps user-defined POIs in the local database and records each local change for sync.
 * createOrGet, create and update write the row and, when there is something to send, log a CREATE
 * or UPDATE through ChangeLogService with the changed attributes as JSON. Inbound, applyChangeLog
 * replays one server change onto the row found by uuid. decodeForSync replaces all of a user's
 * rows from a full JSON array, and encodeForSync produces such an array through encode. A poi_id
 * above 0 marks a row tied to an existing POI, and it decides which fields are sent or applied; 0
 * marks one the user added (toLocation sets useradd to 1).
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPoiService {

    /**
     * All change logs go through this service, which also stamps the user, timestamp and uuid and
     * schedules the sync.
     */
    private ChangeLogService mChangeLogService = new ChangeLogService();
    private DbHelper<CustomPoi> mDbHelper = new DbHelper<CustomPoi>();

    public CustomPoiService() {

    }

    /**
     * 获得用户自己添加的POI
     */
    public List<CustomPoi> findUserAdded(User user) {
        List<CustomPoi> list;
        if (user == null) {
            // A null user means the guest bucket, user_id 0. poi_id 0 restricts results to POIs
            // the user created rather than ones tied to an existing poi_id.
            list = mDbHelper.queryForAll(CustomPoi.class, "poi_id", 0, "user_id", 0);
        } else {
            list = mDbHelper.queryForAll(CustomPoi.class, "poi_id", 0, "user_id", user.main_account);
        }
        return list;
    }

    /**
     * 获得此用户添加此名称POI
     */
    public CustomPoi findUserAddByName(User user, String poi_name) {
        List<CustomPoi> list = null;
        if (user != null) {
            list = mDbHelper.queryForAll(CustomPoi.class, "name", poi_name, "poi_id", 0, "user_id", user.main_account);
        } else {
            list = mDbHelper.queryForAll(CustomPoi.class, "name", poi_name, "poi_id", 0, "user_id", 0);
        }

        // Several rows may share a name. The first one the query returns is used, and null is
        // returned when none match.
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public CustomPoi findUserAddByName(int user_id, String poi_name) {
        // Same lookup as the User overload, but takes the account id directly, so a guest lookup
        // must pass 0.
        List<CustomPoi> list = mDbHelper.queryForAll(CustomPoi.class, "name", poi_name, "poi_id", 0, "user_id", user_id);
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * 获得用户自定义POI
     */
    public CustomPoi findByUUID(String uuid) {
        return mDbHelper.query(CustomPoi.class, "uuid", uuid);
    }

    /**
     * 获得用户自定义POI
     */
    public CustomPoi findByPoiId(User user, String poi_id) {
        List<CustomPoi> list = null;
        if (user == null) {
            // poi_id is passed as a String here, unlike the int 0 used by the other queries on
            // that column.
            list = mDbHelper.queryForAll(CustomPoi.class, "poi_id", poi_id, "user_id", 0);
        } else {
            list = mDbHelper.queryForAll(CustomPoi.class, "poi_id", poi_id, "user_id", user.main_account);
        }

        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * 添加此自定义POI到用户库中（如果重名则取搜索用户库中的POI对象）.
     */
    public CustomPoi createOrGet(Location location, User user) {
        // A guest's POIs are kept under user_id 0, as in findUserAdded.
        int userId = user == null ? 0 : user.main_account;
        // Matches on user and name, and on destination only when the city is non-blank. A Location
        // named "Museum" with an empty city therefore reuses any of this user's "Museum" rows,
        // whatever their destination. Unlike findUserAddByName, poi_id is not filtered.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", userId);
        map.put("name", location.name);
        if (!StringUtils2.isBlank(location.city)) {
            map.put("destination", location.city);
        }
        List<CustomPoi> list = mDbHelper.queryForAll(CustomPoi.class, map);
        CustomPoi poi;
        // On a miss, a new row is built from the Location with a fresh uuid and the current
        // revision. It is stored first and then logged, and the change log's uniqueId is the new
        // uuid.
        if (list == null || list.size() == 0) {
            poi = new CustomPoi();
            poi.uuid = UUID.randomUUID().toString();
            poi.user_id = userId;
            poi.revision = ChufabaApplication.getCurrentRevision();
            poi.category = location.category;
            poi.destination = location.city;
            poi.address = location.address;
            poi.fee = location.fee;
            poi.name = location.name;
            poi.opening = location.opening;
            poi.transportation = location.transportation;
            poi.latitude = location.latitude;
            poi.longitude = location.longitude;
            mDbHelper.create(poi);

            // Blank strings and zero coordinates are left out. A POI exactly on latitude 0
            // therefore sends no latitude in its CREATE attributes.
            JSONObject jsonObject = new JSONObject();

            try {
                if (!StringUtils2.isBlank(poi.category)) {
                    jsonObject.put("category", poi.category);
                }
                if (!StringUtils2.isBlank(poi.name)) {
                    jsonObject.put("name", poi.name);
                }
                if (!StringUtils2.isBlank(poi.destination)) {
                    jsonObject.put("destination", poi.destination);
                }
                if (poi.latitude != 0) {
                    jsonObject.put("latitude", poi.latitude);
                }
                if (poi.longitude != 0) {
                    jsonObject.put("longitude", poi.longitude);
                }
                if (!StringUtils2.isBlank(poi.address)) {
                    jsonObject.put("address", poi.address);
                }
                if (!StringUtils2.isBlank(poi.transportation)) {
                    jsonObject.put("transportation", poi.transportation);
                }
                if (!StringUtils2.isBlank(poi.opening)) {
                    jsonObject.put("opening", poi.opening);
                }
                if (!StringUtils2.isBlank(poi.fee)) {
                    jsonObject.put("fee", poi.fee);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.CREATE.value();
            changeLog.attributes = jsonObject.toString();
            changeLog.uniqueId = poi.uuid;
            changeLog.entity = ChangedEntity.CUSTOM_POI.value();
            changeLog.revision = ChufabaApplication.getCurrentRevision();
            mChangeLogService.create(changeLog);
        } else {
            // An existing row is returned as found. No fields are updated and no change log is
            // written.
            poi = list.get(0);
        }

        return poi;
    }

    /**
     * 创建自定义POI到用户库.
     */
    public void create(CustomPoi poi, int user_id) {
        // A null poi is ignored: nothing is stored or logged.
        if (poi != null) {
            // Any uuid already on the object is replaced, so callers must read poi.uuid after this
            // call.
            poi.uuid = UUID.randomUUID().toString();
            // A positive user_id already on the POI is kept. Only 0 or negative values take the
            // passed id.
            if (poi.user_id <= 0) {
                poi.user_id = user_id;
            }
            poi.revision = ChufabaApplication.getCurrentRevision();
            mDbHelper.create(poi);

            JSONObject jsonObject = new JSONObject();

            try {
                // Linked POIs (poi_id > 0) send poi_id plus the editable detail fields. User-added
                // ones send name, destination and non-zero coordinates. Category is not sent in
                // either shape.
                if (poi.poi_id > 0) {
                    jsonObject.put("poi_id", poi.poi_id);
                    if (!StringUtils2.isBlank(poi.address)) {
                        jsonObject.put("address", poi.address);
                    }
                    if (!StringUtils2.isBlank(poi.transportation)) {
                        jsonObject.put("transportation", poi.transportation);
                    }
                    if (!StringUtils2.isBlank(poi.opening)) {
                        jsonObject.put("opening", poi.opening);
                    }
                    if (!StringUtils2.isBlank(poi.fee)) {
                        jsonObject.put("fee", poi.fee);
                    }
                } else {
                    if (!StringUtils2.isBlank(poi.name)) {
                        jsonObject.put("name", poi.name);
                    }
                    if (!StringUtils2.isBlank(poi.destination)) {
                        jsonObject.put("destination", poi.destination);
                    }
                    if (poi.latitude != 0) {
                        jsonObject.put("latitude", poi.latitude);
                    }
                    if (poi.longitude != 0) {
                        jsonObject.put("longitude", poi.longitude);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.CREATE.value();
            changeLog.attributes = jsonObject.toString();
            changeLog.uniqueId = poi.uuid;
            changeLog.entity = ChangedEntity.CUSTOM_POI.value();
            changeLog.revision = ChufabaApplication.getCurrentRevision();
            mChangeLogService.create(changeLog);
        }
    }

    /**
     * Convert CustomPoi to Location.
     */
    public Location toLocation(CustomPoi poi) {
        Location location = new Location();
        // A null poi makes the first field access throw. The exception is caught and an empty
        // Location is returned.
        try {
            location.name = poi.name;
            // useradd is 1 for a POI with no positive poi_id and 0 otherwise, matching the poi_id
            // > 0 split used when syncing.
            location.useradd = poi.poi_id > 0 ? 0 : 1;
            location.poi_id = poi.poi_id;
            location.address = poi.address;
            location.transportation = poi.transportation;
            location.opening = poi.opening;
            location.fee = poi.fee;
            location.category = poi.category;

            location.latitude = poi.latitude;
            location.longitude = poi.longitude;
            location.custom_poi_uuid = poi.uuid;
            location.city = poi.destination;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Convert PoiCommentVO to Location.
     */
    public Location toLocation(PoiCommentVO poi) {
        Location location = new Location();
        location.name = poi.poi_name;
        location.useradd = poi.poi_id > 0 ? 0 : 1;
        location.poi_id = poi.poi_id;
        // Both uuid and custom_poi_uuid come from the comment's custom_poi_uuid. Address,
        // coordinates and city are left unset.
        location.uuid = poi.custom_poi_uuid;
        location.rating = poi.rating;
        location.custom_poi_uuid = poi.custom_poi_uuid;

        location.category = poi.poi_category;
        return location;
    }

    public void update(CustomPoi newCustomPoi) {
        // A blank uuid, or no stored row with that uuid, makes the call do nothing: no log and no
        // database write.
        if (!StringUtils2.isBlank(newCustomPoi.uuid)) {
            CustomPoi oldCustomPoi = mDbHelper.query(CustomPoi.class, "uuid", newCustomPoi.uuid);
            if (oldCustomPoi != null) {
                // Revision never moves backwards. For example, a stored revision of 7 and an
                // incoming revision of 5 leaves newCustomPoi at 7 for both the log and the row.
                if (oldCustomPoi.revision > newCustomPoi.revision) {
                    newCustomPoi.revision = oldCustomPoi.revision;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    // Only fields whose new value is non-null and differs from the stored one are
                    // sent, so setting a field to null is not logged. For example, changing only
                    // fee on a linked POI logs {"poi_id":…, "fee":…}.
                    if (newCustomPoi.poi_id > 0) {
                        jsonObject.put("poi_id", newCustomPoi.poi_id);
                        if (newCustomPoi.address != null && !newCustomPoi.address.equals(oldCustomPoi.address)) {
                            jsonObject.put("address", newCustomPoi.address);
                        }
                        if (newCustomPoi.transportation != null && !newCustomPoi.transportation.equals(oldCustomPoi.transportation)) {
                            jsonObject.put("transportation", newCustomPoi.transportation);
                        }
                        if (newCustomPoi.opening != null && !newCustomPoi.opening.equals(oldCustomPoi.opening)) {
                            jsonObject.put("opening", newCustomPoi.opening);
                        }
                        if (newCustomPoi.fee != null && !newCustomPoi.fee.equals(oldCustomPoi.fee)) {
                            jsonObject.put("fee", newCustomPoi.fee);
                        }
                    } else {
                        if (newCustomPoi.name != null && !newCustomPoi.name.equals(oldCustomPoi.name)) {
                            jsonObject.put("name", newCustomPoi.name);
                        }
                        if (newCustomPoi.destination != null && !newCustomPoi.destination.equals(oldCustomPoi.destination)) {
                            jsonObject.put("destination", newCustomPoi.destination);
                        }
                        // Coordinates are compared with exact double inequality, so any tiny
                        // difference is logged.
                        if (newCustomPoi.latitude != oldCustomPoi.latitude) {
                            jsonObject.put("latitude", newCustomPoi.latitude);
                        }
                        if (newCustomPoi.longitude != oldCustomPoi.longitude) {
                            jsonObject.put("longitude", newCustomPoi.longitude);
                        }
                    }

                    // A log is written only when at least one key was added. For a linked POI,
                    // poi_id is always put, so an UPDATE is logged even when no detail changed.
                    if (jsonObject.keys().hasNext()) {
                        ChangeLog changeLog = new ChangeLog();
                        changeLog.changeType = ChangedType.UPDATE.value();
                        changeLog.attributes = jsonObject.toString();
                        changeLog.uniqueId = newCustomPoi.uuid;
                        changeLog.entity = ChangedEntity.CUSTOM_POI.value();
                        changeLog.revision = newCustomPoi.revision;
                        mChangeLogService.create(changeLog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The row is saved whether or not a change log was written, and even when building
                // the JSON threw.
                mDbHelper.update(newCustomPoi);
            }
        }
    }

    public void applyChangeLog(JSONObject jsonObject, int user_id) {
        // optInt gives 0 and optString gives "" when the key is absent. A change_type matching
        // none of the three branches leaves the database untouched.
        int change_type = jsonObject.optInt("change_type");
        String unique_id = jsonObject.optString("unique_id");
        JSONObject entity_attributes = jsonObject.optJSONObject("entity_attributes");
        // Looked up by uuid alone, across all users. The row found here is reassigned to user_id
        // below.
        CustomPoi customPoi = mDbHelper.query(CustomPoi.class, "uuid", unique_id);

        if (ChangedType.CREATE.value() == change_type) {
            // Replaying a CREATE for a uuid already present reuses that row, so applying the same
            // entry twice yields one row.
            if (customPoi == null) {
                customPoi = new CustomPoi();
                customPoi.uuid = unique_id;
            }
            customPoi.user_id = user_id;
            int poi_id = entity_attributes.optInt("poi_id");
            if (poi_id > 0) {
                customPoi.poi_id = poi_id;
                if (entity_attributes.has("address")) {
                    customPoi.address = entity_attributes.optString("address");
                }
                if (entity_attributes.has("transportation")) {
                    customPoi.transportation = entity_attributes.optString("transportation");
                }
                if (entity_attributes.has("opening")) {
                    customPoi.opening = entity_attributes.optString("opening");
                }
                if (entity_attributes.has("fee")) {
                    customPoi.fee = entity_attributes.optString("fee");
                }
            } else {
                if (entity_attributes.has("name")) {
                    customPoi.name = entity_attributes.optString("name");
                }
                if (entity_attributes.has("latitude")) {
                    customPoi.latitude = entity_attributes.optDouble("latitude");
                }
                if (entity_attributes.has("longitude")) {
                    customPoi.longitude = entity_attributes.optDouble("longitude");
                }
                if (entity_attributes.has("destination")) {
                    customPoi.destination = entity_attributes.optString("destination");
                }
                // fee is applied in both branches, but only linked POIs send fee from create. A
                // user-added POI gets it only from another source of change entries.
                if (entity_attributes.has("fee")) {
                    customPoi.fee = entity_attributes.optString("fee");
                }
            }
            // category and change_set are read from the top-level entry, not from
            // entity_attributes. When category is missing, optString stores "" and overwrites any
            // earlier category.
            customPoi.category = jsonObject.optString("category");
            // A missing change_set gives revision 0.
            customPoi.revision = jsonObject.optInt("change_set");
            mDbHelper.createOrUpdate(customPoi);
        } else if (ChangedType.UPDATE.value() == change_type && customPoi != null) {
            customPoi.user_id = user_id;
            int poi_id = entity_attributes.optInt("poi_id");
            if (poi_id > 0) {
                customPoi.poi_id = poi_id;
                if (entity_attributes.has("address")) {
                    customPoi.address = entity_attributes.optString("address");
                }
                if (entity_attributes.has("transportation")) {
                    customPoi.transportation = entity_attributes.optString("transportation");
                }
                if (entity_attributes.has("opening")) {
                    customPoi.opening = entity_attributes.optString("opening");
                }
                if (entity_attributes.has("fee")) {
                    customPoi.fee = entity_attributes.optString("fee");
                }
            } else {
                if (entity_attributes.has("name")) {
                    customPoi.name = entity_attributes.optString("name");
                }
                if (entity_attributes.has("latitude")) {
                    customPoi.latitude = entity_attributes.optDouble("latitude");
                }
                if (entity_attributes.has("longitude")) {
                    customPoi.longitude = entity_attributes.optDouble("longitude");
                }
                if (entity_attributes.has("destination")) {
                    customPoi.destination = entity_attributes.optString("destination");
                }
                if (entity_attributes.has("fee")) {
                    customPoi.fee = entity_attributes.optString("fee");
                }
            }
            customPoi.category = jsonObject.optString("category");
            customPoi.revision = jsonObject.optInt("change_set");
            mDbHelper.update(customPoi);

        } else if (ChangedType.DELETE.value() == change_type && customPoi != null) {
            mDbHelper.remove(customPoi);
        }
    }

    public void decodeForSync(JSONArray jsonArray, int user_id) {
        // All of the user's rows are removed before the array is applied, so this is a full
        // replacement. Rows absent from the array are gone afterwards.
        this.mDbHelper.removeAll(CustomPoi.class, "user_id", user_id);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonTrip = jsonArray.optJSONObject(i);
            CustomPoi customPoi = getPoiByJson(user_id, jsonTrip);
            // Entries without a uuid yield null and are skipped.
            if (customPoi != null) {
                mDbHelper.createOrUpdate(customPoi);
            }
        }
    }

    private CustomPoi getPoiByJson(int user_id, JSONObject customPoiJson) {
        String uuid = customPoiJson.optString("uuid");
        CustomPoi customPoi = null;
        // A blank uuid returns null. Otherwise an existing row with that uuid is overwritten, or a
        // new one is created.
        if (!StringUtils2.isBlank(uuid)) {
            customPoi = this.mDbHelper.query(CustomPoi.class, "uuid", uuid);
            if (customPoi == null) {
                customPoi = new CustomPoi();
                customPoi.uuid = uuid;
            }
            // Coordinates come from a nested "location" object with lat and lon, the same shape
            // encode writes. When it is absent, the existing coordinates are kept. If the object
            // exists without lat or lon, optDouble stores NaN.
            JSONObject jsonCenter = customPoiJson.optJSONObject("location");
            if (jsonCenter != null) {
                customPoi.latitude = jsonCenter.optDouble("lat");
                customPoi.longitude = jsonCenter.optDouble("lon");
            }
            // Missing string keys become "" and a missing poi_id or revision becomes 0. Category
            // is not read, so a reused row keeps its stored category.
            customPoi.name = customPoiJson.optString("name");
            customPoi.destination = customPoiJson.optString("destination");
            customPoi.address = customPoiJson.optString("address");
            customPoi.poi_id = customPoiJson.optInt("poi_id");
            customPoi.revision = customPoiJson.optInt("revision");
            customPoi.transportation = customPoiJson.optString("transportation");
            customPoi.opening = customPoiJson.optString("opening");
            customPoi.fee = customPoiJson.optString("fee");
            customPoi.user_id = user_id;
        }

        return customPoi;
    }

    public JSONObject encode(CustomPoi customPoi) {
        JSONObject jsonObject = null;
        // A null POI yields a null result.
        if (customPoi != null) {
            jsonObject = new JSONObject();
            try {
                if (!StringUtils2.isBlank(customPoi.uuid)) {
                    jsonObject.put("uuid", customPoi.uuid);
                }
                if (!StringUtils2.isBlank(customPoi.name)) {
                    jsonObject.put("name", customPoi.name);
                }
                // location is written only when both coordinates are non-zero. A POI with latitude
                // 0 and longitude 10 sends no coordinates at all.
                if (customPoi.latitude != 0 && customPoi.longitude != 0) {
                    JSONObject center = new JSONObject();
                    center.put("lat", customPoi.latitude);
                    center.put("lon", customPoi.longitude);
                    jsonObject.put("location", center);
                }
                if (!StringUtils2.isBlank(customPoi.destination)) {
                    jsonObject.put("destination", customPoi.destination);
                }
                if (!StringUtils2.isBlank(customPoi.category)) {
                    jsonObject.put("category", customPoi.category);
                }
                if (customPoi.poi_id > 0) {
                    jsonObject.put("poi_id", customPoi.poi_id);
                }
                if (!StringUtils2.isBlank(customPoi.address)) {
                    jsonObject.put("address", customPoi.address);
                }
                if (!StringUtils2.isBlank(customPoi.transportation)) {
                    jsonObject.put("transportation", customPoi.transportation);
                }
                if (!StringUtils2.isBlank(customPoi.opening)) {
                    jsonObject.put("opening", customPoi.opening);
                }
                if (!StringUtils2.isBlank(customPoi.fee)) {
                    jsonObject.put("fee", customPoi.fee);
                }
                // revision is always included, even when it is 0.
                jsonObject.put("revision", customPoi.revision);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    public JSONArray encodeForSync(int user_id) {
        JSONArray json = new JSONArray();

        this.mDbHelper.update(CustomPoi.class, "user_id", user_id, "user_id", 0);
        // Every row now held under this user_id is encoded. Each element comes from encode, which
        // cannot return null for a stored row.
        List<CustomPoi> list = mDbHelper.queryForAll(CustomPoi.class, "user_id", user_id);
        for (CustomPoi item : list) {
            JSONObject jsonObject = encode(item);
            json.put(jsonObject);
        }

        return json;
    }
}
