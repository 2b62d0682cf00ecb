/*
 * Keeps local journal rows, looked up by plan uuid, in step with a sync change log. Local edits
 * through create, update and delete write the row via the inner proxy and append a ChangeLog entry
 * whose attributes are a JSON object. Server data applied through applyChangeLog or decodeForSync
 * only writes rows and appends no log entry. The proxy wraps DbHelper and sends a delayed
 * journal-status broadcast after writes that affect rows, except updateWithoutNotification. encode
 * and encodeForSync turn stored rows back into JSON.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalService {

    private JournalDbHelperProxy mDbHelper;
    private ChangeLogService mChangeLogService;

    public JournalService() {
        mChangeLogService = new ChangeLogService();
        mDbHelper = new JournalDbHelperProxy();
    }

    /**
     * Every lookup in this class uses the plan uuid column, not the row id.
     */
    public Journal getJournal(String planUuid) {
        return mDbHelper.query("plan_uuid", planUuid);
    }

    /**
     * 为行程添加旅记
     */
    public void create(Journal journal) {
        // A journal without a plan uuid is dropped silently: no row is written and no log entry is
        // made.
        if (journal == null || StringUtils2.isBlank(journal.plan_uuid)) {
           return;
        }

        // The current revision is stamped before the insert so that the row and the change log
        // entry (revision set below) carry the same value.
        journal.revision = ChufabaApplication.getCurrentRevision();
        mDbHelper.create(journal);

        // A create entry logs the full state; the plan uuid goes under the key "uuid". A
        // JSONException only stops filling attrs, and the entry is still logged with whatever keys
        // were added.
        JSONObject attrs = new JSONObject();
        try {
            attrs.put("user_id", journal.user_id);
            attrs.put("uuid", journal.plan_uuid);
            attrs.put("status", journal.status);
            attrs.put("summary", journal.summary);
            attrs.put("intro", journal.intro);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The entry is keyed by plan uuid with entity JOURNAL, matching how applyChangeLog later
        // finds the row through unique_id.
        ChangeLog changeLog = new ChangeLog();
        changeLog.changeType = ChangedType.CREATE.value();
        changeLog.attributes = attrs.toString();
        changeLog.uniqueId = journal.plan_uuid;
        changeLog.entity = ChangedEntity.JOURNAL.value();
        changeLog.revision = journal.revision;
        mChangeLogService.create(changeLog);
    }

    /**
     * 更新行程旅记
     */
    public void update(Journal journal) {
        if (journal == null || StringUtils2.isBlank(journal.plan_uuid)) {
            return;
        }

        // Updating requires a stored row; if none exists for the plan uuid, nothing is written or
        // logged.
        Journal oldJournal = mDbHelper.query("plan_uuid", journal.plan_uuid);
        if (oldJournal == null) {
            return;
        }
        // Copying the stored primary key makes the update at the end target the existing row.
        journal.id = oldJournal.id;

        // The revision never moves backwards: stored 7 and incoming 5 saves 7, while incoming 9
        // keeps 9.
        if (oldJournal.revision > journal.revision) {
            journal.revision = oldJournal.revision;
        }

        JSONObject attrs = new JSONObject();
        try {
            // Only changed fields are logged. A null summary or intro counts as "no change" and is
            // not logged.
            if (journal.summary != null && !journal.summary.equals(oldJournal.summary)) {
                attrs.put("summary", journal.summary);
            }
            if (journal.intro != null && !journal.intro.equals(oldJournal.intro)) {
                attrs.put("intro", journal.intro);
            }
            if (journal.status != oldJournal.status) {
                attrs.put("status", journal.status);
            }

            // Plan details are added whenever they are non-empty, even if unchanged. So an update
            // entry is logged when, for example, only with_whom is set on the plan, although
            // summary, intro and status are unchanged.
            Plan plan = new PlanService().getPlan(journal.plan_uuid);
            if (plan != null) {
                //人均花销
                if (plan.capita_spending != null && plan.capita_spending.length() > 0) {
                    attrs.put("average", plan.capita_spending);
                }
                //紧凑程度
                if (plan.compact_degree != null && plan.compact_degree.length() > 0) {
                    attrs.put("compact", plan.compact_degree);
                }
                //与谁同行
                if (plan.with_whom != null && plan.with_whom.length() > 0) {
                    attrs.put("gowith", plan.with_whom);
                }
                //标签
                if (plan.plan_label != null && plan.plan_label.length() > 0) {
                    // Ideographic commas (U+3001) in the label become "!" in the logged value,
                    // e.g. "a、b" is logged as "a!b".
                    attrs.put("label", plan.plan_label.replace("\u3001", "!"));
                }
            }
            // A log entry is created only if at least one attribute was collected.
            if (attrs.keys().hasNext()) {
                ChangeLog changeLog = new ChangeLog();
                changeLog.changeType = ChangedType.UPDATE.value();
                changeLog.attributes = attrs.toString();
                changeLog.uniqueId = journal.plan_uuid;
                changeLog.entity = ChangedEntity.JOURNAL.value();
                changeLog.revision = journal.revision;
                mChangeLogService.create(changeLog);
            }
        } catch (JSONException e) {
            // A JSONException skips logging but does not stop the row update below.
            e.printStackTrace();
        }
        // The row is written after logging and regardless of whether anything was logged.
        mDbHelper.update(journal);
    }

    /**
     * 移除行程旅记
     */
    public void delete(Journal journal) {
        // A null journal is ignored. The DELETE entry carries an empty "{}" attributes object and
        // the revision of the passed object, not the stored one.
        if (journal != null) {
        	mDbHelper.remove(journal);
        	ChangeLog changeLog = new ChangeLog();
        	changeLog.changeType = ChangedType.DELETE.value();
        	changeLog.attributes = new JSONObject().toString();
        	changeLog.entity = ChangedEntity.JOURNAL.value();
        	changeLog.uniqueId = journal.plan_uuid;
        	changeLog.revision = journal.revision;
        	mChangeLogService.create(changeLog);
		}
    }

    /**
     * 执行旅记changed_set
     */
    public void applyChangeLog(JSONObject changeLog, int user_id) {
        // Applies one server change entry locally through the proxy; no ChangeLog entry is created
        // here.
        int changedType = changeLog.optInt("change_type");
        String unique_id = changeLog.optString("unique_id");
        JSONObject entity_attributes = changeLog.optJSONObject("entity_attributes");
        Journal journal = mDbHelper.query("plan_uuid", unique_id);
        // CREATE works as an upsert: a missing row is built with the unique_id as its plan uuid,
        // and an existing row is overwritten field by field.
        if (ChangedType.CREATE.value() == changedType) {
            if (journal == null) {
            	// 之前不存在
            	journal = new Journal();
                journal.plan_uuid = unique_id;
			}
            // The caller's user id is the default; an explicit "user_id" attribute replaces it.
            journal.user_id = user_id;
            if (entity_attributes.has("status")) {
            	journal.status = entity_attributes.optInt("status");
            }
            if (entity_attributes.has("user_id")) {
            	journal.user_id = entity_attributes.optInt("user_id");
            }
            if (entity_attributes.has("summary")) {
            	journal.summary = entity_attributes.optString("summary");
            }
            if (entity_attributes.has("intro")) {
            	journal.intro = entity_attributes.optString("intro");
            }
            if (entity_attributes.has("hot")) {
            	journal.hot = entity_attributes.optInt("hot");
            }
            // The row takes the server's change_set as its revision; optInt yields 0 when the key
            // is absent.
            journal.revision = changeLog.optInt("change_set");
            mDbHelper.createOrUpdate(journal);
        } else if (ChangedType.UPDATE.value() == changedType) {
            // An UPDATE for a journal that is not stored locally is ignored.
            if (journal == null) return;
            journal.user_id = user_id;
            if (entity_attributes.has("status")) {
            	journal.status = entity_attributes.optInt("status");
            }
            if (entity_attributes.has("user_id")) {
            	journal.user_id = entity_attributes.optInt("user_id");
            }
            if (entity_attributes.has("summary")) {
            	journal.summary = entity_attributes.optString("summary");
            }
            if (entity_attributes.has("intro")) {
            	journal.intro = entity_attributes.optString("intro");
            }
            if (entity_attributes.has("hot")) {
            	journal.hot = entity_attributes.optInt("hot");
            }
            journal.revision = changeLog.optInt("change_set");
            // With no attributes, only the user id and revision change, so the row is saved
            // without the broadcast.
            if (entity_attributes.keys().hasNext()) {
            	mDbHelper.update(journal);
            } else {
            	mDbHelper.updateWithoutNotification(journal);
            }
        } else if (ChangedType.DELETE.value() == changedType) {
            // A DELETE for an unknown journal is ignored; otherwise the proxy removes it and
            // broadcasts.
            if (journal == null) return ;
            mDbHelper.remove(journal);
        }
    }

    /**
     * 批量添加行程日志
     * @param user_id 添加日志所属的用户
     */
    public void decodeForSync(JSONArray journals, int user_id) {
        // Replaces the user's journals: all of that user's rows are removed first, then each JSON
        // item is converted and upserted.
        mDbHelper.removeAll("user_id", user_id);
        for (int i = 0; i < journals.length(); ++i) {
        	Journal journal = getJournalByJson(user_id, journals.optJSONObject(i));
        	mDbHelper.createOrUpdate(journal);
        }
    }

    /**
     * 获取所有的日志
     * @param user_id 要获得哪个用户的日志
     * @return 该用户所有日志的json集合
     */
    public JSONArray encodeForSync(int user_id) {
        // With no stored journals for the user, the result is an empty array.
        JSONArray result = new JSONArray();
        List<Journal> journalList = mDbHelper.queryForAll("user_id", user_id);
        for (Journal journal : journalList) {
            JSONObject journalJson = encode(journal);
            result.put(journalJson);
        }
        return result;
    }

    /**
     * A null journal gives null. Blank plan uuid, summary or intro are omitted, status and
     * revision are always written, and user_id is never included.
     */
    public JSONObject encode(Journal journal) {
        JSONObject ret = null;
        if (journal == null) return ret;
        ret = new JSONObject();
        try {
            if(!StringUtils2.isBlank(journal.plan_uuid))
                ret.put("plan_uuid", journal.plan_uuid);
            ret.put("status", journal.status);
            if(!StringUtils2.isBlank(journal.summary))
                ret.put("summary", journal.summary);
            if(!StringUtils2.isBlank(journal.intro))
                ret.put("intro", journal.intro);
            ret.put("revision", journal.revision);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 从json构建旅记实体
     * @param user_id 旅记所属的用户
     * @param journalJson 旅记json
     * @return journal实例，plan_uuid为空时为null
     */
    private Journal getJournalByJson(int user_id, JSONObject journalJson) {
    	// An existing row for the plan uuid is reused, so its id is kept for createOrUpdate.
    	// Fields missing from the JSON keep their stored values, and a missing user_id falls back
    	// to the parameter. A blank plan uuid returns null.
    	String planUuid = journalJson.optString("plan_uuid");
    	Journal journal = null;
    	if (!StringUtils2.isBlank(planUuid)) {
    		journal = mDbHelper.query("plan_uuid", planUuid);
    		if (journal == null) {
    			journal = new Journal();
    			journal.plan_uuid = planUuid;
    		}
    		if (journalJson.has("status")) {
    			journal.status = journalJson.optInt("status");
    		}
    		if (journalJson.has("user_id")) {
    			journal.user_id = journalJson.optInt("user_id");
    		} else {
    			journal.user_id = user_id;
    		}
    		if (journalJson.has("summary")) {
    			journal.summary = journalJson.optString("summary");
    		}
    		if (journalJson.has("intro")) {
    			journal.intro = journalJson.optString("intro");
    		}
    		if (journalJson.has("revision")) {
    			journal.revision = journalJson.optInt("revision");
    		}
    	}
    	return journal;
    }

    /**
     * Every write here except updateWithoutNotification sends the delayed
     * journalStatusChangedAction broadcast, and only when DbHelper reports more than zero affected
     * rows.
     */
    private class JournalDbHelperProxy {
    	private DbHelper<Journal> mDbHelper;

    	private JournalDbHelperProxy() {
    		mDbHelper = new DbHelper<>();
    	}
    	
		private Journal query(String specifiedColumn, Object specifiedValue) {
    		return mDbHelper.query(Journal.class, specifiedColumn, specifiedValue);
    	}
    	private List<Journal> queryForAll(String specifiedColumn, Object specifiedValue) {
    		return mDbHelper.queryForAll(Journal.class, specifiedColumn, specifiedValue);
    	}
    	private int create(Journal journal) {
    		int ret = mDbHelper.create(journal);
            // A result of zero (nothing written) sends no broadcast.
            if(ret > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.journalStatusChangedAction);
            }
            return ret;
    	}
    	private int update(Journal journal) {
    		int ret =  mDbHelper.update(journal);
            if(ret > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.journalStatusChangedAction);
            }
            return ret;
    	}
    	/**
    	 * 不发出广播
    	 */
    	private int updateWithoutNotification(Journal journal) {
    		return mDbHelper.update(journal);
    	}
    	private int createOrUpdate(Journal journal) {
    		int ret = mDbHelper.createOrUpdate(journal);
            if(ret > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.journalStatusChangedAction);
            }
            return ret;
    	}
    	private int remove(Journal journal) {
    		int ret = mDbHelper.remove(journal);
            if(ret > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.journalStatusChangedAction);
            }
            return ret;
    	}
    	private int removeAll(String specifiedColumn, Object specifiedValue) {
    		int ret =  mDbHelper.removeAll(Journal.class, specifiedColumn, specifiedValue);
            if(ret > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.journalStatusChangedAction);
            }
            return ret;
    	}
    }
}
