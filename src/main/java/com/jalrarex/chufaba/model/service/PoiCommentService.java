/*
 * Keeps point-of-interest comments in the local database in step with a server through a change
 * log. Local edits go through create, update and delete. Each one writes the row through the inner
 * DbHelper subclass, then queues a ChangeLog entry of type CREATE, UPDATE or DELETE keyed by the
 * comment uuid. setTopicName and updateStatusPublished both save through update, so their edits
 * are logged too. Server changes come in through applyChangeLog one record at a time, or through
 * decodeForSync as a full per-user replacement, and encodeForSync builds the matching per-user
 * JSON array. Read methods turn rows into PoiCommentVO objects whose viewStatus depends on whether
 * a change log entry is still pending.
 */
package com.jalrarex.chufaba.model.service;

import android.text.TextUtils;
import android.util.Log;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCommentService {
	/**
	 * Every read and write in this class goes through this proxy, whose write methods also
	 * broadcast poiCommentChangedAction when they change rows.
	 */
	private PoiCommentDbHelperProxy mDbHelper;
	/**
	 * Receives every ChangeLog entry this class queues, and is also read to decide viewStatus.
	 */
	private ChangeLogService mChangeLogService;

	public PoiCommentService() {
		mDbHelper = new PoiCommentDbHelperProxy();
		mChangeLogService = new ChangeLogService();
	}

	/**
	 * Returns null, not an empty list, for a blank uuid, so callers must check for null. Rows
	 * match plan_uuid and are sorted on created_at with the ordering flag set to true, whereas the
	 * other list queries here pass false.
	 */
	public List<PoiComment> getPoiCommentListByPlanUUID(String uuid) {
		if (!StringUtils2.isBlank(uuid)) {
			return mDbHelper.queryForAllOrderby(PoiComment.class, "plan_uuid", uuid, "created_at", true);
		} else {
			return null;
		}
	}
    /**
     * Returns null when nobody is logged in or the user has no comments, so an empty list is never
     * returned.
     */
    public List<PoiCommentVO> getPoiCommentVOListOfCurrentUser(){
        if(ChufabaApplication.getCurrentUser()==null){
            return null;
        }
        // The lookup key is the user's main_account; getPoiCommentList answers null when it is 0.
        List<PoiComment> comments=getPoiCommentList(ChufabaApplication.getCurrentUser().main_account);
        Log.w("comments.size >",(comments == null ? 0 : comments.size())+" 条");

        if(CommonUtils.isCollectionEmpty(comments)){
            return null;
        }

        PlanService planService = new PlanService();
        Map<String, Plan> planMap = new HashMap<String, Plan>();
        List<PoiCommentVO> poiCommentVOList = new ArrayList<PoiCommentVO>(comments.size());
        for (PoiComment poiComment : comments) {
            // A null row is kept as a null slot, so the output list has the same length and order
            // as the query result.
            if (poiComment == null) {
                poiCommentVOList.add(null);
                continue;
            }
            PoiCommentVO poiCommentVO = poiComment.toPoiCommentVO(ChufabaApplication.getCurrentUser());
            setPoiCommentVoViewStatus(poiCommentVO);
            // The VO's created_at is replaced by the row's Date formatted as yyyy-MM-dd HH:mm:ss.
            poiCommentVO.created_at = CommonUtils.formatDate(poiComment.created_at, "yyyy-MM-dd HH:mm:ss");

            // 设置计划名称和计划id，计划按uuid缓存
            if (poiComment.plan_uuid != null) {
                // Using containsKey instead of a null check means a plan_uuid whose lookup
                // returned null is cached as null and not queried again. For example, ten comments
                // spread over two plans call getPlan only twice.
                if (!planMap.containsKey(poiComment.plan_uuid)) {
                    planMap.put(poiComment.plan_uuid, planService.getPlan(poiComment.plan_uuid));
                }
                final Plan plan = planMap.get(poiComment.plan_uuid);
                // Comments whose plan lookup gave null keep plan_name and plan_id as
                // toPoiCommentVO left them.
                if (plan != null) {
                    poiCommentVO.plan_name = plan.title;
                    poiCommentVO.plan_id = plan.id;
                }
            }
            poiCommentVOList.add(poiCommentVO);
        }
        return poiCommentVOList;
    }

	/**
	 * Adds topicName to the stored row, not to the passed VO, then saves it through update so the
	 * topics change is queued in the change log. Returns false, writing nothing, for a null VO, a
	 * blank uuid, an unknown uuid, or when addTopic returns false.
	 */
	public boolean setTopicName(PoiCommentVO poiCommentVO, String topicName) {
		if (poiCommentVO == null || StringUtils2.isBlank(poiCommentVO.uuid)) {
			return false;
		}
		final PoiComment poiComment = getPoiCommentByUuid(poiCommentVO.uuid);
		if (poiComment == null) {
			return false;
		}
		if (poiComment.addTopic(topicName)) {
			update(poiComment);
			return true;
		}

		return false;

	}

	/**
	 * True only when no sync task is counted for ownerUuid and no ChangeLog entry exists under it.
	 */
	public boolean checkPoiCommentPublishStatus(String ownerUuid) { // 检查发布状态
		SyncTaskService syncTaskService = new SyncTaskService();
		return syncTaskService.countOfOwnerUuid(ownerUuid) <= 0 && new ChangeLogService().getLog(ownerUuid) == null;
	}

	/**
	 * Sets status to 1 and saves through update. If the stored status was different, an UPDATE
	 * entry carrying status is queued. Returns false when no row has this uuid.
	 */
	public boolean updateStatusPublished(String uuid) {
		final PoiComment poiComment = getPoiCommentByUuid(uuid);
		if (poiComment != null) {
			poiComment.status = 1;
			update(poiComment);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * status为1且不在变更队列中时viewStatus为1，否则为0
	 * 
	 * @param poiCommentVO
	 */
	public void setPoiCommentVoViewStatus(PoiCommentVO poiCommentVO) {
		if (poiCommentVO != null) {
			if (poiCommentVO.status == 1)
			{
				// 判断是否在变更队列中
				ChangeLog changeLog = mChangeLogService.getLog(poiCommentVO.uuid);
				if (changeLog != null) {
					poiCommentVO.viewStatus = 0;
				} else {
					poiCommentVO.viewStatus = 1;
				}
			} else {
				poiCommentVO.viewStatus = 0;
			}
		}

	}

	/**
	 * A userid of 0 returns null without querying.
	 */
	public List<PoiComment> getPoiCommentList(int userid) {
		if (userid != 0) {
			return mDbHelper.queryForAllOrderby(PoiComment.class, "user_id", userid, "created_at", false);
		} else {
			return null;
		}
	}

	/**
	 * Same contract keyed on poi_id: 0 returns null; otherwise rows come back sorted on created_at
	 * with the false flag.
	 */
	public List<PoiComment> getPoiCommentListByPoiId(int portId) {
		if (portId != 0) {
			return mDbHelper.queryForAllOrderby(PoiComment.class, "poi_id", portId, "created_at", false);
		} else {
			return null;
		}
	}

	/**
	 * A blank uuid yields null; otherwise rows match location_uuid.
	 */
	public List<PoiComment> getPoiCommentListByLocationUUID(String uuid) {
		if (!StringUtils2.isBlank(uuid)) {
			return mDbHelper.queryForAllOrderby(PoiComment.class, "location_uuid", uuid, "created_at", false);
		}
		return null;
	}

	/**
	 * A blank uuid yields null; otherwise rows match custom_poi_uuid.
	 */
	public List<PoiComment> getPoiCommentListByCustomPoiUUID(String uuid) {
		if (!StringUtils2.isBlank(uuid)) {
			return mDbHelper.queryForAllOrderby(PoiComment.class, "custom_poi_uuid", uuid, "created_at", false);
		}
		return null;
	}

	/**
	 * If several rows share a uuid, only the first returned is used; a null or empty result gives
	 * null.
	 */
	public PoiComment getPoiCommentByUuid(String uuid) {
		final List<PoiComment> query = mDbHelper.queryForAll(PoiComment.class, "uuid", uuid);
		if (query == null || query.size() < 1) {
			return null;
		} else {
			return query.get(0);
		}
	}

	/**
	 * Unlike the list version, only plan_name is filled here, through getPlanName; plan_id keeps
	 * whatever toPoiCommentVO set. The current user is passed to toPoiCommentVO even when it is
	 * null.
	 */
	public PoiCommentVO getPoiCommentVoByUuid(String uuid) {
		final PoiComment poiComment = getPoiCommentByUuid(uuid);
		if (poiComment == null) {
			return null;
		}
		final PoiCommentVO poiCommentVO = poiComment.toPoiCommentVO(ChufabaApplication.getCurrentUser());
		this.setPoiCommentVoViewStatus(poiCommentVO);

		// 设置计划名称
		if (poiComment.plan_uuid != null) {
			final PlanService planService = new PlanService();
			poiCommentVO.plan_name = planService.getPlanName(poiComment.plan_uuid);
		}
		return poiCommentVO;
	}

	/**
	 * 保存评论并记录一条create类型的变更日志
	 */
	public void create(PoiComment poiComment) {
		// A null comment does nothing: no row and no log entry.
		if (poiComment != null) {
			if (StringUtils2.isBlank(poiComment.uuid)) {
				// A blank uuid is replaced by a random one. That value becomes the log entry's
				// uniqueId and the key later update and delete calls use.
				poiComment.uuid = UUID.randomUUID().toString();
			}
			if (StringUtils2.isBlank(poiComment.location_uuid)) {

			}
			// A comment with neither a poi_id nor a custom_poi_uuid uses its location_uuid as the
			// custom POI reference. For example, poi_id 0, a blank custom_poi_uuid and
			// location_uuid "L1" store custom_poi_uuid "L1".
			if (StringUtils2.isBlank(poiComment.custom_poi_uuid) && poiComment.poi_id == 0) {
				poiComment.custom_poi_uuid = poiComment.location_uuid;
			}

			// The revision is stamped before the insert, so the row and its log entry carry the
			// same value.
			poiComment.revision = ChufabaApplication.getCurrentRevision();
			mDbHelper.create(poiComment);

			// The CREATE payload carries the full field set rather than a diff. custom_poi_uuid is
			// added only when non-blank, and dates are written as yyyy-MM-dd HH:mm:ss strings.
			JSONObject j = new JSONObject();
			try {

				j.put("user_id", poiComment.user_id);
				j.put("plan_uuid", poiComment.plan_uuid);
				j.put("location_uuid", poiComment.location_uuid);
				if (!StringUtils2.isBlank(poiComment.custom_poi_uuid)) {
					j.put("custom_poi_uuid", poiComment.custom_poi_uuid);
				}
				j.put("status", poiComment.status);
				j.put("rating", poiComment.rating);
				j.put("desc", poiComment.desc);
				j.put("topic", poiComment.topic);
				j.put("topics", poiComment.topics);
				j.put("images", poiComment.images);

				j.put("travel_date", poiComment.travel_date);
				j.put("pintu", poiComment.pintu);
				j.put("extra_info", poiComment.extra_info);
				j.put("city", poiComment.city);
				j.put("country", poiComment.country);
				if (poiComment.created_at != null) {
					j.put("created_at", CommonUtils.formatDate(poiComment.created_at, "yyyy-MM-dd HH:mm:ss"));
				}

				if (poiComment.updated_at != null) {
					j.put("updated_at", CommonUtils.formatDate(poiComment.updated_at, "yyyy-MM-dd HH:mm:ss"));
				}
				j.put("poi_id", poiComment.poi_id);
				j.put("poi_name", poiComment.poi_name);
				j.put("poi_category", poiComment.poi_category);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ChangeLog changeLog = new ChangeLog();
			changeLog.changeType = ChangedType.CREATE.value();
			changeLog.attributes = j.toString();
			changeLog.uniqueId = poiComment.uuid;
			changeLog.entity = ChangedEntity.POI_COMMENT.value();
			changeLog.revision = poiComment.revision;
			mChangeLogService.create(changeLog);

		}
	}

	/**
	 * Only a comment with poi_id of 0 or less and an empty custom_poi_uuid is touched. It gets the
	 * uuid of the user's custom POI found by poi_name, if one exists.
	 */
	private void setCustomPoiUuidIfNeeded(PoiComment poiComment) {
		if (poiComment.poi_id <= 0 && TextUtils.isEmpty(poiComment.custom_poi_uuid)) {
			CustomPoiService customPoiService = new CustomPoiService();
			CustomPoi customPoi = customPoiService.findUserAddByName(poiComment.user_id, poiComment.poi_name);
			if (customPoi != null) {
				poiComment.custom_poi_uuid = customPoi.uuid;
			}
		}
	}

	/**
	 * Returns 0 without writing when the comment is null, has a blank uuid, or has no stored row;
	 * otherwise returns the proxy's update result.
	 */
	public int update(PoiComment poiComment) {
		if (poiComment == null || StringUtils2.isBlank(poiComment.uuid)) {
			return 0;
		}
		int ret = 0;

		PoiComment poiComment_old = mDbHelper.query(PoiComment.class, "uuid", poiComment.uuid);
		if (poiComment_old != null) {
			// 比较哪些更改了
			if (poiComment_old.revision > poiComment.revision) {
				poiComment.revision = poiComment_old.revision;
			}
			// Only fields that differ from the stored row go into the payload. A null string field
			// on the incoming object is never logged.
			JSONObject j = new JSONObject();
			try {
				if (poiComment.desc != null && !poiComment.desc.equals(poiComment_old.desc)) {
					j.put("desc", poiComment.desc);
				}
				if (poiComment.topic != null && !poiComment.topic.equals(poiComment_old.topic)) {
					j.put("topic", poiComment.topic);
				}

				if (poiComment.topics != null && !poiComment.topics.equals(poiComment_old.topics)) {
					j.put("topics", poiComment.topics);
				}

				if (poiComment.images != null && !poiComment.images.equals(poiComment_old.images)) {
					j.put("images", poiComment.images);
				}

				if (poiComment.poi_category != null && !poiComment.poi_category.equals(poiComment_old.poi_category)) {
					j.put("poi_category", poiComment.poi_category);
				}

				if (poiComment.rating != poiComment_old.rating) {
					j.put("rating", poiComment.rating);
				}

				if (poiComment.poi_id != poiComment_old.poi_id) {
					j.put("poi_id", poiComment.poi_id);
				}

				if (poiComment.status != poiComment_old.status) {
					j.put("status", poiComment.status);
				}

				// updated_at is logged only when both sides have a value and they differ.
				// created_at, by contrast, is logged even when the stored value is null.
				if (poiComment.updated_at != null && poiComment_old.updated_at != null
						&& poiComment.updated_at.compareTo(poiComment_old.updated_at) != 0) {
					j.put("updated_at", CommonUtils.formatDate(poiComment.updated_at, "yyyy-MM-dd HH:mm:ss"));
				}

				if (poiComment.created_at != null && (poiComment_old.created_at == null
						|| poiComment.created_at.compareTo(poiComment_old.created_at) != 0)) {
					j.put("created_at", CommonUtils.formatDate(poiComment.created_at, "yyyy-MM-dd HH:mm:ss"));
				}

				if (poiComment.travel_date != null && !poiComment.travel_date.equals(poiComment_old.travel_date)) {
					j.put("travel_date", poiComment.travel_date);
				}

				if (poiComment.pintu != poiComment_old.pintu) {
					j.put("pintu", poiComment.pintu);
				}

				if (poiComment.extra_info != null && !poiComment.extra_info.equals(poiComment_old.extra_info)) {
					j.put("extra_info", poiComment.extra_info);
				}

				if (poiComment.city != null && !poiComment.city.equals(poiComment_old.city)) {
					j.put("city", poiComment.city);
				}

				if (poiComment.country != null && !poiComment.country.equals(poiComment_old.country)) {
					j.put("country", poiComment.country);
				}

				// No UPDATE entry is queued when nothing differs, so saving an unchanged comment
				// writes the row but logs nothing. user_id, plan_uuid, location_uuid,
				// custom_poi_uuid and poi_name are not compared, so changing only those queues
				// nothing.
				if (j.keys().hasNext()) {
					ChangeLog changeLog = new ChangeLog();
					changeLog.changeType = ChangedType.UPDATE.value();
					changeLog.attributes = j.toString();
					changeLog.uniqueId = poiComment.uuid;
					changeLog.entity = ChangedEntity.POI_COMMENT.value();
					changeLog.revision = poiComment.revision;
					mChangeLogService.create(changeLog);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The row is written after the log entry and through the broadcasting proxy.
			ret = mDbHelper.update(poiComment);

		}
		return ret;
	}

	/**
	 * Removes the row and cancels its image sync tasks, then queues a DELETE entry. That entry has
	 * an empty "{}" attributes object and the comment's current revision. A null comment does
	 * nothing.
	 */
	public void delete(PoiComment poiComment) {
		if (poiComment != null) {
			deleteAllAboutPoiComment(poiComment);
			ChangeLog changeLog = new ChangeLog();
			changeLog.changeType = ChangedType.DELETE.value();
			changeLog.attributes = new JSONObject().toString();
			changeLog.entity = ChangedEntity.POI_COMMENT.value();
			changeLog.uniqueId = poiComment.uuid;
			changeLog.revision = poiComment.revision;
			mChangeLogService.create(changeLog);

		}
	}

	private void deleteAllAboutPoiComment(PoiComment poiComment) {
		if (poiComment != null) {
			mDbHelper.remove(poiComment);
			// Pending sync tasks for the comment's images are cancelled together with the row.
			// applyChangeLog also uses this path, and it queues no log entry.
			SyncTaskManager.getInstance().cancelTask(poiComment.getImages());
		}
	}

	/**
	 * Applies one server change record. change_type picks the branch, unique_id names the row,
	 * entity_attributes holds the fields and change_set becomes the revision. Types other than
	 * CREATE, UPDATE and DELETE are ignored, and no branch queues a ChangeLog entry.
	 */
	public void applyChangeLog(JSONObject changeLog, int user_id) {
		int changeType = changeLog.optInt("change_type");

		String unique_id = changeLog.optString("unique_id");

		JSONObject attributes = changeLog.optJSONObject("entity_attributes");
		// A missing attributes object becomes empty, which sends the final write down the
		// non-broadcasting path.
		if (attributes == null) {
			attributes = new JSONObject();
		}
		PoiComment poiComment = mDbHelper.query(PoiComment.class, "uuid", unique_id);

		if (ChangedType.CREATE.value() == changeType) {
			// A CREATE for a uuid that already exists overwrites that row in place rather than
			// adding a second one.
			if (poiComment == null) { // create
				poiComment = new PoiComment();
				poiComment.uuid = unique_id;
			}
			// The caller's user_id is the default, and a user_id in the attributes overrides it.
			// Keys absent from the attributes leave existing values unchanged.
			poiComment.user_id = user_id;
			if (attributes.has("status")) {
				poiComment.status = attributes.optInt("status");
			}

			if (attributes.has("user_id")) {
				poiComment.user_id = attributes.optInt("user_id");
			}

			if (attributes.has("poi_id")) {
				poiComment.poi_id = attributes.optInt("poi_id");
			}

			if (attributes.has("rating")) {
				poiComment.rating = attributes.optInt("rating");
			}

			if (attributes.has("desc")) {
				poiComment.desc = attributes.optString("desc");
			}

			if (attributes.has("topic")) {
				poiComment.topic = attributes.optString("topic");
			}

			if (attributes.has("topics")) {
				poiComment.topics = attributes.optString("topics");
			}

			if (attributes.has("images")) {
				poiComment.images = attributes.optString("images");
			}

			if (attributes.has("poi_name")) {
				poiComment.poi_name = attributes.optString("poi_name");
			}

			if (attributes.has("poi_category")) {
				poiComment.poi_category = attributes.optString("poi_category");
			}

			if (attributes.has("plan_uuid")) {
				poiComment.plan_uuid = attributes.optString("plan_uuid");
			}

			if (attributes.has("location_uuid")) {
				poiComment.location_uuid = attributes.optString("location_uuid");
			}

			if (attributes.has("custom_poi_uuid")) {
				poiComment.custom_poi_uuid = attributes.optString("custom_poi_uuid");
			}

			if (attributes.has("pintu")) {
				poiComment.pintu = attributes.optBoolean("pintu");
			}

			if (attributes.has("travel_date")) {
				poiComment.travel_date = attributes.optString("travel_date");
			}

			if (attributes.has("extra_info")) {
				poiComment.extra_info = attributes.optString("extra_info");
			}

			if (attributes.has("city")) {
				poiComment.city = attributes.optString("city");
			}

			if (attributes.has("country")) {
				poiComment.country = attributes.optString("country");
			}

			if (attributes.has("created_at")) {
				String created_at = attributes.optString("created_at");
				// A created_at that fails to parse leaves the field as it was; updated_at below
				// follows the same rule.
				Date date = CommonUtils.parseDate(created_at, "yyyy-MM-dd HH:mm:ss");
				if (date != null) {
					poiComment.created_at = date;
				}

			}

			if (attributes.has("updated_at")) {
				String updated_at = attributes.optString("updated_at");
				Date date = CommonUtils.parseDate(updated_at, "yyyy-MM-dd HH:mm:ss");

				if (date != null) {
					poiComment.updated_at = date;
				}
			}

			// optInt gives 0 when change_set is missing, so the revision is then reset to 0.
			poiComment.revision = changeLog.optInt("change_set");

			// 有属性时才通知界面刷新
			if (attributes != null && attributes.keys().hasNext()) {
				mDbHelper.createOrUpdate(poiComment);
			} else {
				mDbHelper.createOrUpdateNormal(poiComment);
			}

		} else if (ChangedType.UPDATE.value() == changeType)
		{
			// An UPDATE for an unknown uuid is dropped rather than creating the row.
			if (poiComment != null) {
				poiComment.user_id = user_id;
				if (attributes.has("status")) {
					poiComment.status = attributes.optInt("status");
				}

				if (attributes.has("user_id")) {
					poiComment.user_id = attributes.optInt("user_id");
				}

				if (attributes.has("poi_id")) {
					poiComment.poi_id = attributes.optInt("poi_id");
				}

				if (attributes.has("rating")) {
					poiComment.rating = attributes.optInt("rating");
				}

				if (attributes.has("desc")) {
					poiComment.desc = attributes.optString("desc");
				}

				if (attributes.has("topic")) {
					poiComment.topic = attributes.optString("topic");
				}

				if (attributes.has("topics")) {
					poiComment.topics = attributes.optString("topics");
				}

				if (attributes.has("images")) {
					poiComment.images = attributes.optString("images");
				}

				if (attributes.has("poi_name")) {
					poiComment.poi_name = attributes.optString("poi_name");
				}

				if (attributes.has("poi_category")) {
					poiComment.poi_category = attributes.optString("poi_category");
				}

				if (attributes.has("plan_uuid")) {
					poiComment.plan_uuid = attributes.optString("plan_uuid");
				}

				if (attributes.has("location_uuid")) {
					poiComment.location_uuid = attributes.optString("location_uuid");
				}

				if (attributes.has("custom_poi_uuid")) {
					poiComment.custom_poi_uuid = attributes.optString("custom_poi_uuid");
				}

				if (attributes.has("pintu")) {
					poiComment.pintu = attributes.optBoolean("pintu");
				}

				if (attributes.has("travel_date")) {
					poiComment.travel_date = attributes.optString("travel_date");
				}

				if (attributes.has("extra_info")) {
					poiComment.extra_info = attributes.optString("extra_info");
				}

				if (attributes.has("city")) {
					poiComment.city = attributes.optString("city");
				}

				if (attributes.has("country")) {
					poiComment.country = attributes.optString("country");
				}

				if (attributes.has("created_at")) {
					String created_at = attributes.optString("created_at");
					Date date = CommonUtils.parseDate(created_at, "yyyy-MM-dd HH:mm:ss");
					if (date != null) {
						poiComment.created_at = date;
					}

				}

				if (attributes.has("updated_at")) {
					String updated_at = attributes.optString("updated_at");
					Date date = CommonUtils.parseDate(updated_at, "yyyy-MM-dd HH:mm:ss");

					if (date != null) {
						poiComment.updated_at = date;
					}
				}

				poiComment.revision = changeLog.optInt("change_set");

				// Same rule as the CREATE branch: only a non-empty attributes object triggers the
				// broadcast.
				if (attributes != null && attributes.keys().hasNext()) {
					mDbHelper.update(poiComment);
				} else {
					mDbHelper.updateNormal(poiComment);
				}
			}
		} else if (ChangedType.DELETE.value() == changeType) {
			// Removes the row and cancels its image sync tasks, but unlike delete it queues no
			// DELETE entry.
			if (poiComment != null) {
				deleteAllAboutPoiComment(poiComment);
			}
		}
	}

	// 先删除该用户的全部评论，再按json重新写入
	public void decodeForSync(JSONArray array, int userId) {

		// Every row for userId is removed first, so comments missing from the array disappear
		// locally. The proxy broadcasts if at least one row was removed.
		mDbHelper.removeAll(PoiComment.class, "user_id", userId);

		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.optJSONObject(i);
			// Entries without a uuid come back null and are skipped.
			PoiComment pc = getPoiCommentByJson(userId, jsonObject);
			if (pc != null) {
				// Each written row goes through the broadcasting createOrUpdate, so
				// sendUpdateViewLocalBroadcastDelayed can be called once per row plus once for the
				// removal.
				mDbHelper.createOrUpdate(pc);
			}
		}

	}

	/**
	 * Serialises every stored row of userId with encode, in the order the query returns them.
	 */
	public JSONArray encodeForSync(int userId) {
		JSONArray array = new JSONArray();
		List<PoiComment> poiCommentList = mDbHelper.queryForAll(PoiComment.class, "user_id", userId);

		for (PoiComment poiComment : poiCommentList) {
			JSONObject json = encode(poiComment);
			array.put(json);
		}

		return array;

	}

	/**
	 * Returns null for null input. Blank strings are left out, while status, rating, poi_id and
	 * revision are always written. Unlike the CREATE payload, this output includes uuid and
	 * revision. It leaves out user_id, custom_poi_uuid, travel_date, pintu, extra_info, city and
	 * country.
	 */
	public JSONObject encode(PoiComment poiComment) {

		if (poiComment == null) {
			return null;
		}

		JSONObject j = new JSONObject();
		try {

			if (!StringUtils2.isBlank(poiComment.plan_uuid)) {
				j.put("plan_uuid", poiComment.plan_uuid);
			}

			if (!StringUtils2.isBlank(poiComment.uuid)) {
				j.put("uuid", poiComment.uuid);
			}

			if (!StringUtils2.isBlank(poiComment.location_uuid)) {
				j.put("location_uuid", poiComment.location_uuid);
			}

			j.put("status", poiComment.status);
			j.put("rating", poiComment.rating);

			if (!StringUtils2.isBlank(poiComment.desc)) {
				j.put("desc", poiComment.desc);
			}

			if (!StringUtils2.isBlank(poiComment.topic)) {
				j.put("topic", poiComment.topic);
			}

			if (!StringUtils2.isBlank(poiComment.topics)) {
				j.put("topics", poiComment.topics);
			}

			if (!StringUtils2.isBlank(poiComment.images)) {
				j.put("images", poiComment.images);
			}

			if (poiComment.created_at != null) {
				j.put("created_at", CommonUtils.formatDate(poiComment.created_at, "yyyy-MM-dd HH:mm:ss"));
			}

			if (poiComment.updated_at != null) {
				j.put("updated_at", CommonUtils.formatDate(poiComment.updated_at, "yyyy-MM-dd HH:mm:ss"));
			}

			j.put("poi_id", poiComment.poi_id);

			if (!StringUtils2.isBlank(poiComment.poi_name)) {
				j.put("poi_name", poiComment.poi_name);
			}
			if (!StringUtils2.isBlank(poiComment.poi_category)) {
				j.put("poi_category", poiComment.poi_category);
			}

			j.put("revision", poiComment.revision);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j;
	}

	/**
	 * Returns null when uuid is blank. Otherwise it reuses the stored row with that uuid or starts
	 * a new one, and overlays only the keys present in json.
	 */
	private PoiComment getPoiCommentByJson(int user_id, JSONObject json) {
		PoiComment poiComment = null;

		String uuid = json.optString("uuid");
		if (!StringUtils2.isBlank(uuid)) {
			poiComment = mDbHelper.query(PoiComment.class, "uuid", uuid);
			if (poiComment == null) {
				poiComment = new PoiComment();
				poiComment.uuid = uuid;
			}

			if (json.has("status")) {
				poiComment.status = json.optInt("status");
			}

			// Unlike applyChangeLog, the parameter is used only when the entry has no user_id of
			// its own.
			if (json.has("user_id")) {
				poiComment.user_id = json.optInt("user_id");
			} else {
				poiComment.user_id = user_id; // 使用传入的用户id
			}

			if (json.has("poi_id")) {
				poiComment.poi_id = json.optInt("poi_id");
			}

			if (json.has("rating")) {
				poiComment.rating = json.optInt("rating");
			}

			if (json.has("desc")) {
				poiComment.desc = json.optString("desc");
			}
            if(json.has("topic")){
                poiComment.topic=json.optString("topic");
            }
			if (json.has("topics")) {
				poiComment.topics = json.optString("topics");
			}

			if (json.has("images")) {
				poiComment.images = json.optString("images");
			}

			if (json.has("poi_name")) {
				poiComment.poi_name = json.optString("poi_name");
			}

			if (json.has("poi_category")) {
				poiComment.poi_category = json.optString("poi_category");
			}

			if (json.has("plan_uuid")) {
				poiComment.plan_uuid = json.optString("plan_uuid");
			}

			if (json.has("location_uuid")) {
				poiComment.location_uuid = json.optString("location_uuid");
			}

			if (json.has("custom_poi_uuid")) {
				poiComment.custom_poi_uuid = json.optString("custom_poi_uuid");
			}

			if (json.has("created_at")) {
				String created_at = json.optString("created_at");
				Date date = CommonUtils.parseDate(created_at, "yyyy-MM-dd HH:mm:ss");

				if (date != null) {
					poiComment.created_at = date;
				}
			}

            if (json.has("pintu")) {
                poiComment.pintu = json.optBoolean("pintu");
            }

            if (json.has("travel_date")) {
				poiComment.travel_date = json.optString("travel_date");
			}

			if (json.has("extra_info")) {
				poiComment.extra_info = json.optString("extra_info");
			}


			if (json.has("city")) {
				poiComment.city = json.optString("city");
			}

			if (json.has("country")) {
				poiComment.country = json.optString("country");
			}

			if (json.has("updated_at")) {
				String updated_at = json.optString("updated_at");
				Date date = CommonUtils.parseDate(updated_at, "yyyy-MM-dd HH:mm:ss");
				if (date != null) {
					poiComment.updated_at = date;
				}
			}

			// The revision comes from "revision" and becomes 0 when that key is missing, even for
			// an existing row.
			poiComment.revision = json.optInt("revision");
		}

		return poiComment;
	}

	/**
	 * create, createOrUpdate, update, remove and removeAll call
	 * sendUpdateViewLocalBroadcastDelayed with poiCommentChangedAction whenever the base method
	 * returns a positive count. createOrUpdateNormal and updateNormal call the same base methods
	 * without broadcasting; applyChangeLog uses them for records with empty attributes.
	 */
	private class PoiCommentDbHelperProxy extends DbHelper<PoiComment> {

		@Override
		public int create(final PoiComment object) {
			final int result = super.create(object);
			// A result of 0 means no row was written, so no broadcast is sent.
			if (result > 0) {
				ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
			}
			return result;
		}

		/**
		 * Calls DbHelper's createOrUpdate directly, skipping the broadcasting override below.
		 */
		public int createOrUpdateNormal(final PoiComment object) {
			return super.createOrUpdate(object);
		}

		@Override
		public int createOrUpdate(final PoiComment object) {
			final int result = super.createOrUpdate(object);
			if (result > 0) {
				ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
			}
			return result;
		}

		@Override
		public int update(final PoiComment object) {
			final int result = super.update(object);
			if (result > 0) {
				ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
			}
			return result;
		}

		/**
		 * Calls DbHelper's update directly, so no broadcast is sent.
		 */
		public int updateNormal(final PoiComment object) {
			return super.update(object);
		}

		@Override
		public int remove(final PoiComment object) {
			final int result = super.remove(object);
			if (result > 0) {
				ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
			}
			return result;
		}

		@Override
		public int removeAll(final Class<PoiComment> clazz, final String field, final Object value) {
			final int result = super.removeAll(clazz, field, value);
			if (result > 0) {
				ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.poiCommentChangedAction);
			}
			return result;
		}
	}

}
