/*
 * Groups a Plan with its detail items, destinations and the subscribed int as one value. The two
 * lists are final and start empty, so callers add to them instead of replacing them.
 */
package com.jalrarex.chufaba.model.VO;

import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;

import java.util.ArrayList;
import java.util.List;

/**
 *  云端行程model映射
 */
public class ServerPlanVO {
    public Plan mPlan;
    public final List<IPlanDetailItem> mPlanDetailItems = new ArrayList<>();
    public final List<PlanDestination> mDestinations = new ArrayList<>();
    public int subscribed;
}
