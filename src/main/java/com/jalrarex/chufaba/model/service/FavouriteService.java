/*
 * Stores the user's favourites locally and records each local create, update and delete as a
 * FAVOURITE ChangeLog for synchronisation. Local edits match a favourite by resourceId together
 * with the signed-in user's main_account, or user id 0 when nobody is signed in; sync paths match
 * by uuid instead. Incoming change logs and full downloads are written under a caller-supplied
 * user id and are not logged again. All database work goes through FavouriteDbHelperProxy, which
 * broadcasts favItemChangedAction after a create, update, upsert or removal that returns a
 * positive result, except through updateCreateButNoSendingBroadcast.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteService {
    /**
     * A proxy rather than a plain DbHelper, so every write below also schedules the change
     * broadcast.
     */
    private FavouriteDbHelperProxy mDBHelper = new FavouriteDbHelperProxy();
    private ChangeLogService mChangeLogService = new ChangeLogService();

    public FavouriteService() {
    }

    public List<Favourite> getFavourites(int userId) {
        return mDBHelper.queryForAllOrderby(Favourite.class, "userId", userId, "favid", false);

    }

    /**
     * Also filters by type, and never returns null: a null result from the helper becomes an empty
     * list. The single-argument overload passes the helper's result through unchanged.
     */
    public List<Favourite> getFavourites(int userId, FavoriteType favoriteType) {
        List<Favourite> list = mDBHelper.queryForAllOrderby(Favourite.class, "userId", userId, "type", favoriteType.value(), "favid", false);
        if (null == list) {
            list = new ArrayList<>();
        }
        return list;
    }

    public Favourite getByUUID(String uuid) {
        return mDBHelper.query(Favourite.class, "uuid", uuid);
    }

    /**
     * Returns null when either argument is null; otherwise matches on the user's main_account, the
     * item's type, and its URL stored as resourceId.
     */
    public Favourite getFavourite(IFindItemVO findItemVO, User user) {
        if (findItemVO == null || user == null) {
            return null;
        } else {
            return getByType(user.main_account, findItemVO.getType(), findItemVO.getUrl());
        }
    }

    /**
     * Several rows may match; the first in the helper's result order is returned, and null when
     * none match or the helper returns null.
     */
    public Favourite getByType(int userId, int type, String url) {
        Map params = new HashMap();
        params.put("userId", userId);
        params.put("type", type);
        params.put("resourceId", url);
        List<Favourite> list = mDBHelper.queryForAll(Favourite.class, params);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Copies the displayed item's fields into a new favourite owned by the user's main_account and
     * delegates to create(Favourite). Returns false for null arguments, otherwise whatever that
     * call returns.
     */
    public boolean create(IFindItemVO findItemVO, User user) {
        if (findItemVO == null || user == null) {
            return false;
        }

        Favourite favourite = new Favourite();
        favourite.resourceId = findItemVO.getUrl();
        favourite.title = findItemVO.getTitle();
        favourite.userId = user.main_account;
        favourite.subtitle = findItemVO.getSubTitle();
        favourite.type = findItemVO.getType();
        favourite.backgroundImage = findItemVO.getImage();
        return create(favourite);
    }

    /**
     * Inserts a favourite unless one with the same resourceId already exists for the current user
     * (user id 0 when nobody is signed in). In that duplicate case it returns true without writing
     * or logging anything. A new row gets a random uuid, a created_at timestamp formatted as
     * yyyy-MM-dd HH:mm:ss, and the current revision. The CREATE log uses the snake_case keys that
     * applyChangeLog reads back.
     */
    public boolean create(Favourite favourite) {
        User currentUser = ChufabaApplication.getCurrentUser();
        List<Favourite> favourites;
        if (currentUser != null) {
            favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", currentUser.main_account, "favId", false);
        } else {
            favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", 0, "favId", false);
        }
        if (favourites == null || favourites.size() == 0) {
            //生成UUID
            favourite.uuid = UUID.randomUUID().toString();
            // Runs after the duplicate check and before the insert: a missing or zero userId is
            // filled from the signed-in user, and with no user the method returns false and
            // nothing is stored.
            if (favourite.userId == null || favourite.userId == 0) {
                if (currentUser != null) {
                    favourite.userId = currentUser.main_account;
                } else {
                    return false;
                }
            }

            favourite.created_at = CommonUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            //给新创建的记录赋值为当前的revision
            favourite.revision = ChufabaApplication.getCurrentRevision();
            mDBHelper.create(favourite);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", favourite.type);
                jsonObject.put("resource_id", favourite.resourceId);
                jsonObject.put("title", favourite.title);
                jsonObject.put("subtitle", favourite.subtitle);
                jsonObject.put("background_image", favourite.backgroundImage);
                jsonObject.put("created_at", favourite.created_at);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.CREATE.value();
            changeLog.attributes = jsonObject.toString();
            changeLog.uniqueId = favourite.uuid;
            changeLog.entity = ChangedEntity.FAVOURITE.value();
            changeLog.revision = ChufabaApplication.getCurrentRevision();
            mChangeLogService.create(changeLog);
        }
        return true;
    }

    /**
     * Looks up the stored favourite the same way create does, by resourceId and current user, and
     * returns false when none exists. The caller's object is written whole, but the logged diff
     * lists only fields that differ from the stored row. For string fields it lists only non-blank
     * new values, so clearing a title never reaches the log. For example, stored title "Old" and
     * incoming "New" with everything else equal logs {"title":"New"}; no difference means no log
     * entry.
     */
    public boolean update(Favourite favourite) {
        User currentUser = ChufabaApplication.getCurrentUser();
        List<Favourite> favourites;
        if (currentUser != null) {
            favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", currentUser.main_account, "favId", false);
        } else {
            favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", 0, "favId", false);
        }
        if (favourites != null && favourites.size() > 0) {
            Favourite _favourite = favourites.get(0);
            //保留较新的revision
            if (_favourite.revision > favourite.revision) {
                // For example, stored revision 12 and incoming 10 give 12 in both the written row
                // and the log entry.
                favourite.revision = _favourite.revision;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                //检查字段值的变更
                if (favourite.type != _favourite.type) {//类型
                    jsonObject.put("type", favourite.type);
                }
                if (!StringUtils2.isBlank(favourite.resourceId) && !favourite.resourceId.equals(_favourite.resourceId)) {//网页链接
                    jsonObject.put("resource_id", favourite.resourceId);
                }
                if (!StringUtils2.isBlank(favourite.title) && !favourite.title.equals(_favourite.title)) {//标题
                    jsonObject.put("title", favourite.title);
                }
                if (!StringUtils2.isBlank(favourite.subtitle) && !favourite.subtitle.equals(_favourite.subtitle)) {//副标题
                    jsonObject.put("subtitle", favourite.subtitle);
                }
                if (!StringUtils2.isBlank(favourite.backgroundImage) && !favourite.backgroundImage.equals(_favourite.backgroundImage)) {//背景图片
                    jsonObject.put("background_image", favourite.backgroundImage);
                }
                if (!StringUtils2.isBlank(favourite.created_at) && !favourite.created_at.equals(_favourite.created_at)) {//创建时间
                    jsonObject.put("created_at", favourite.created_at);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //更新
            mDBHelper.update(favourite);
            //检查是否有字段被修改
            if (jsonObject.keys().hasNext()) {
                ChangeLog changeLog = new ChangeLog();
                changeLog.changeType = ChangedType.UPDATE.value();
                changeLog.attributes = jsonObject.toString();
                changeLog.entity = ChangedEntity.FAVOURITE.value();
                changeLog.revision = favourite.revision;
                changeLog.uniqueId = favourite.uuid;
                mChangeLogService.create(changeLog);
            }
            return true;
        } else {
            return false;
        }
    }

    //更新记录，但是不发出广播
    public boolean updateCreateButNoSendingBroadcast(Favourite favourite) {
        // Writes without computing a diff or creating a ChangeLog, so the change is neither
        // broadcast nor queued for sync.
        mDBHelper.updateButNoBroadcast(favourite);
        return true;
    }

    /**
     * Resolves the stored favourite for the item and user first; returns false only when no such
     * favourite is found.
     */
    public boolean delete(IFindItemVO findItemVO, User user) {
        Favourite favourite = getFavourite(findItemVO, user);
        return (null != favourite) && delete(favourite);
    }

    /**
     * When the favourite has no uuid, takes the uuid of the first stored favourite with the same
     * resourceId for the current user, or user 0. If a uuid is then known, every row with it is
     * removed and one DELETE log is written with empty attributes and the caller's revision;
     * otherwise nothing happens. Returns true in both cases.
     */
    public boolean delete(Favourite favourite) {
        if (StringUtils2.isBlank(favourite.uuid)) {
            User currentUser = ChufabaApplication.getCurrentUser();
            List<Favourite> favourites;
            if (currentUser != null) {
                favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", currentUser.main_account, "favId", false);
            } else {
                favourites = mDBHelper.queryForAllOrderby(Favourite.class, "resourceId", favourite.resourceId, "userId", 0, "favId", false);
            }
            if (favourites != null && favourites.size() > 0) {
                favourite.uuid = favourites.get(0).uuid;
            }
        }
        if (!StringUtils2.isBlank(favourite.uuid)) {
            mDBHelper.removeAll(Favourite.class, "uuid", favourite.uuid);
            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.DELETE.value();
            changeLog.attributes = (new JSONObject()).toString();
            changeLog.entity = ChangedEntity.FAVOURITE.value();
            changeLog.uniqueId = favourite.uuid;
            changeLog.revision = favourite.revision;
            mChangeLogService.create(changeLog);
        }
        return true;
    }

    /**
     * Replays one incoming FAVOURITE change entry by uuid without logging it. Only attributes that
     * are present overwrite fields, the revision comes from change_set, and the owner is set to
     * newUserId. A CREATE is stored only when the merged record has a non-blank resourceId. UPDATE
     * and DELETE are skipped when no row has the uuid. Always returns true.
     */
    public boolean applyChangeLog(JSONObject changeLog, int newUserId) {
        int changeType = changeLog.optInt("change_type");
        String uniqueId = changeLog.optString("unique_id");
        JSONObject attributesJson = changeLog.optJSONObject("entity_attributes");
        Favourite hasFavourite = getByUUID(uniqueId);

        if (ChangedType.CREATE.value() == changeType) {
            if (hasFavourite == null) {
                hasFavourite = new Favourite();
                hasFavourite.uuid = uniqueId;
            }
            if (attributesJson.has("type")) {
                hasFavourite.type = attributesJson.optInt("type");
            }
            if (attributesJson.has("resource_id")) {
                hasFavourite.resourceId = attributesJson.optString("resource_id");
            }
            if (attributesJson.has("title")) {
                hasFavourite.title = attributesJson.optString("title");
            }
            if (attributesJson.has("subtitle")) {
                hasFavourite.subtitle = attributesJson.optString("subtitle");
            }
            if (attributesJson.has("background_image")) {
                hasFavourite.backgroundImage = attributesJson.optString("background_image");
            }
            if (attributesJson.has("created_at")) {
                hasFavourite.created_at = attributesJson.optString("created_at");
            }

            hasFavourite.revision = changeLog.optInt("change_set");
            hasFavourite.userId = newUserId;

            if (!StringUtils2.isBlank(hasFavourite.resourceId)) {
                mDBHelper.createOrUpdate(hasFavourite);
            }
        } else if (ChangedType.UPDATE.value() == changeType && null != hasFavourite) {
            if (attributesJson.has("type")) {
                hasFavourite.type = attributesJson.optInt("type");
            }
            if (attributesJson.has("resource_id")) {
                hasFavourite.resourceId = attributesJson.optString("resource_id");
            }
            if (attributesJson.has("title")) {
                hasFavourite.title = attributesJson.optString("title");
            }
            if (attributesJson.has("subtitle")) {
                hasFavourite.subtitle = attributesJson.optString("subtitle");
            }
            if (attributesJson.has("background_image")) {
                hasFavourite.backgroundImage = attributesJson.optString("background_image");
            }
            if (attributesJson.has("created_at")) {
                hasFavourite.created_at = attributesJson.optString("created_at");
            }
            hasFavourite.revision = changeLog.optInt("change_set");
            hasFavourite.userId = newUserId;
            mDBHelper.update(hasFavourite);
        } else if (ChangedType.DELETE.value() == changeType && null != hasFavourite) {
            mDBHelper.remove(hasFavourite);
        }
        return true;
    }

    /**
     * Merges a full sync download: each element is matched by uuid, and only keys that are present
     * overwrite fields. The keys here are the camelCase names that encode writes (resourceId,
     * backgroundImage, revision), not the snake_case names used in change logs. Every record is
     * assigned to newUserId; any user_id in the element is never read. Always returns true.
     */
    public boolean decodeForSync(JSONArray jsonArray, int newUserId) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Favourite favourite = getByUUID(jsonObject.optString("uuid"));

            if (favourite == null) {
                favourite = new Favourite();
            }
            if (jsonObject.has("type")) {
                favourite.type = jsonObject.optInt("type");
            }
            if (jsonObject.has("resourceId")) {
                favourite.resourceId = jsonObject.optString("resourceId");
            }
            if (jsonObject.has("title")) {
                favourite.title = jsonObject.optString("title");
            }
            if (jsonObject.has("subtitle")) {
                favourite.subtitle = jsonObject.optString("subtitle");
            }
            if (jsonObject.has("backgroundImage")) {
                favourite.backgroundImage = jsonObject.optString("backgroundImage");
            }
            if (jsonObject.has("revision")) {
                favourite.revision = jsonObject.optInt("revision");
            }
            if (jsonObject.has("created_at")) {
                favourite.created_at = jsonObject.optString("created_at");
            }
            if (jsonObject.has("uuid")) {
                favourite.uuid = jsonObject.optString("uuid");
            }
            //同步回来的记录统一设置为当前用户ID
            favourite.userId = newUserId;
            mDBHelper.createOrUpdate(favourite);
        }
        return true;
    }

    /**
     * Serialises the user's favourites in the order getFavourites returns them, producing one
     * encode object per record.
     */
    public JSONArray encodeForSync(int userId) {
        JSONArray jsonArray = new JSONArray();
        List<Favourite> favourites = getFavourites(userId);
        for (Favourite favourite : favourites) {
            jsonArray.put(encode(favourite));
        }
        return jsonArray;
    }

    /**
     * Writes every field under the camelCase keys that decodeForSync reads, plus user_id, which
     * decodeForSync does not read.
     */
    public JSONObject encode(Favourite favourite) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", favourite.uuid);
            jsonObject.put("user_id", favourite.userId);
            jsonObject.put("type", favourite.type);
            jsonObject.put("resourceId", favourite.resourceId);
            jsonObject.put("title", favourite.title);
            jsonObject.put("subtitle", favourite.subtitle);
            jsonObject.put("backgroundImage", favourite.backgroundImage);
            jsonObject.put("created_at", favourite.created_at);
            jsonObject.put("revision", favourite.revision);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //封装对数据库操作完成之后的消息广播
    private class FavouriteDbHelperProxy extends DbHelper<Favourite> {
        @Override
        public int create(Favourite obj) {
            int returnValue = super.create(obj);
            if (returnValue > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.favItemChangedAction);
            }
            return returnValue;
        }

        @Override
        public int update(Favourite obj) {
            int returnValue = super.update(obj);
            if (returnValue > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.favItemChangedAction);
            }
            return returnValue;
        }

        /**
         * Performs the same write as update but skips the broadcast; used only by
         * updateCreateButNoSendingBroadcast.
         */
        public int updateButNoBroadcast(Favourite obj) {
            return super.update(obj);
        }

        @Override
        public int createOrUpdate(Favourite obj) {
            int returnValue = super.createOrUpdate(obj);
            if (returnValue > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.favItemChangedAction);
            }
            return returnValue;
        }

        @Override
        public int remove(Favourite obj) {
            int returnValue = super.remove(obj);
            if (returnValue > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.favItemChangedAction);
            }
            return returnValue;
        }

        @Override
        public int removeAll(Class<Favourite> favouriteClass, String s, Object o) {
            int returnValue = super.removeAll(favouriteClass, s, o);
            if (returnValue > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.favItemChangedAction);
            }
            return returnValue;
        }
    }
}
