/*
 * Turns the comma-separated group_avatar field of the plan linked to a group id into a list of
 * avatar entries, or null when there is no plan or the field is blank.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class GroupAvatarHelper {

    public static List<String> getGroupAvatars(String groupId) {
        PlanService planService = new PlanService();
        Plan plan = planService.getPlanByGroupId(groupId);

        if (plan == null || StringUtils2.isBlank(plan.group_avatar)) {
            return null;
        } else {
            return splitAvatars(plan.group_avatar);
        }
    }

    /**
     * String.split drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b" keeps an
     * empty middle entry; surrounding spaces are kept.
     */
    private static List<String> splitAvatars(String group_avatar) {
        if (StringUtils2.isBlank(group_avatar)) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        String[] parts = group_avatar.split(",");
        for (String part : parts) {
            list.add(part);
        }

        return list;
    }

}
