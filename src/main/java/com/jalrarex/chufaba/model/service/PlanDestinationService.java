/*
 * Reads the destinations stored for a plan and returns them as entities, as a name list or as one
 * joined string. Every query filters PlanDestination rows on plan_id.
 */
package com.jalrarex.chufaba.model.service;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanDestinationService {

    DbHelper<PlanDestination> mDbHelper = new DbHelper<>();

    /**
     * 获取行程的目的地们
     *
     * @return 目的地列表
     */
    public List<PlanDestination> getPlanDestinationList(int plan_id) {
        return mDbHelper.queryForAll(PlanDestination.class, "plan_id", plan_id);
    }

    /**
     * 获取行程的目的地们
     *
     * @return 目的地字段表示
     */
    public String getPlanDestinationStr(int plan_id) {
        // Each name is followed by an ideographic comma (U+3001), and the last one is cut off:
        // ["A","B"] gives "A、B", and no rows gives "".
        List<PlanDestination> planDestinations = mDbHelper.queryForAll(PlanDestination.class, "plan_id", plan_id);
        StringBuilder destinationBuilder = new StringBuilder();
        if (planDestinations != null) {
            for (PlanDestination destination : planDestinations) {
                destinationBuilder.append(destination.name).append("\u3001");
            }
        }
        if (destinationBuilder.length() > 0)
            destinationBuilder.deleteCharAt(destinationBuilder.length() - 1);
        return destinationBuilder.toString();
    }

    /**
     * Null names are dropped, and an empty result gives an empty list.
     */
    public List<String> getPlanDestinations(int planServerId) {
        List<String> planDestinations = new ArrayList<>();
        List<PlanDestination> dbResults = mDbHelper.queryForAll(PlanDestination.class, "plan_id", planServerId);
        if (!CommonUtils.isCollectionEmpty(dbResults)) {
            for (PlanDestination dest : dbResults) {
                if (dest.name != null) {
                    planDestinations.add(dest.name);
                }
            }
        }
        return planDestinations;
    }

    /**
     * 获取行程的目的地们
     *
     * @return 目的地名称字符串列表
     */
    public List<String> getPlanDestinationListStr(int plan_id) {
        // Unlike getPlanDestinations, null names are kept in the list, and the query result is
        // iterated without an emptiness check.
        List<PlanDestination> destinationList = mDbHelper.queryForAll(PlanDestination.class, "plan_id", plan_id);
        List<String> resultList = new ArrayList<>();
        for (PlanDestination destination : destinationList) {
            resultList.add(destination.name);
        }
        return resultList;
    }

}
