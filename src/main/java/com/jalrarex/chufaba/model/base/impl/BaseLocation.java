/*
 * Location entry of a plan list; it only overrides the description and reports the LOCATION type
 * code.
 */
package com.jalrarex.chufaba.model.base.impl;

import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;

public class BaseLocation extends BasePlanDetailItem {

    @Override
    public String getItemDesc() {
        return "location";
    }

    @Override
    public int getItemType() {
        return PlanDetailItemType.LOCATION.value();
    }
}
