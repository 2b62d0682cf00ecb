/*
 * Stores Partner rows that link a user to a plan's server id, each with a subscription status.
 * Subscribing creates a row with the joined status. Rejection or deletion of the plan only
 * rewrites subscribed_status on the matching rows. buildSyncParams turns the user's joined
 * partners into a map from plan server id to that plan's max revision.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerService {
    final private DbHelper<Partner> mDbHelper = new DbHelper<>();

    public Partner getByPlanServerIdAndUserId(int plan_id, int user_id) {
        return mDbHelper.query(Partner.class, "plan_id", plan_id, "user_id", user_id);
    }

    public List<Partner> getActivePartners(int user_id) {
        // The status set holds only the joined status, so only active subscriptions are returned.
        Set<Integer> statusList = new HashSet<>(2);
        // 2: 已订阅
        statusList.add(Partner.SUBSCRIBED_STATUS_JOINED);
        return mDbHelper.queryNotNullEqAndIn(Partner.class, "user_id", user_id, "subscribed_status", statusList, "id", false);
    }

    public int create(Partner newPartner) {
        return mDbHelper.create(newPartner);
    }

    public int createOrUpdate(Partner partner) {
        return mDbHelper.createOrUpdate(partner);
    }

    public int update(Partner partner) {
        return mDbHelper.update(partner);
    }

    /**
     * 当行程被订阅后调用
     */
    public int createByNewSubscribedPlan(int plan_id, int user_id){
        Partner partner = new Partner();
        partner.plan_id = plan_id;
        partner.user_id = user_id;
        partner.subscribed_status = Partner.SUBSCRIBED_STATUS_JOINED;
        // Always inserts a new row, so calling it twice for the same plan and user gives two rows;
        // createOrUpdate is the alternative.
        return create(partner);
    }

    public JSONObject buildSyncParams(int user_id) {
        JSONObject params = new JSONObject();
        List<Partner> partners = getActivePartners(user_id);
        PlanService planService = new PlanService();
        if (!CommonUtils.isCollectionEmpty(partners)) {
            for (Partner partner : partners) {
            	// Null entries and any partner that is not joined are skipped, as a guard on the
            	// query result.
            	if (partner == null || partner.subscribed_status != Partner.SUBSCRIBED_STATUS_JOINED) {
					continue;
				}
                // Partners whose plan is not stored locally are left out of the params.
                Plan plan = planService.getPlanByServerId(partner.plan_id);
                if (plan == null) {
                    continue;
                }
                try {
                    // The key is the server id as a string, e.g. server_id 42 with max_revision 10
                    // gives {"42":10}. A JSONException silently skips that plan.
                    params.put(plan.server_id + "", plan.max_revision);
                } catch (JSONException e) {}
            }
        }
        return params;
    }

    public void removeByPlanAndUserId(int plan_id, int user_id) {
        // Removes every row for the plan and user pair, not just one.
        mDbHelper.removeAll(Partner.class, "plan_id", plan_id, "user_id", user_id);
    }

    public int countOfPlanServerId(int plan_id) {
        return mDbHelper.countOfField(Partner.class, "plan_id", plan_id);
    }

    public int countOfPlanServerIdAndUserId(int plan_id, int user_id) {
        return mDbHelper.countOfField(Partner.class, "plan_id", plan_id, "user_id", user_id);
    }

    
    /**
     * Argument order here is user then plan, the reverse of removeByPlanAndUserId and
     * countOfPlanServerIdAndUserId.
     */
    public int markAsRejected(int user_id, int plan_id) {
        return mDbHelper.updateOneColumnBySpecifiedConditions(Partner.class, "subscribed_status",
        		Partner.SUBSCRIBED_STATUS_REJECTED, "user_id", user_id, "plan_id", plan_id);
    }

    public int markAsPlanDeleted(int user_id, int plan_id) {
        return mDbHelper.updateOneColumnBySpecifiedConditions(Partner.class, "subscribed_status",
        		Partner.SUBSCRIBED_STATUS_PLAN_DELETED, "user_id", user_id, "plan_id", plan_id);
    }
}
