/*
 * Day-header entry in a plan list that reports the DAYITEM type code and keeps a location count
 * set by callers.
 */
package com.jalrarex.chufaba.model.base.impl;

import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;

public class BaseDayItem extends BasePlanDetailItem {

    /**
     * Starts at zero and changes only through setLocationCount.
     */
    int locationCount = 0;

    @Override
    public String getItemDesc() {
        return "day";
    }

    @Override
    public int getItemType() {
        return PlanDetailItemType.DAYITEM.value();
    }

    public int getLocationCount() {
        return locationCount;
    }

    public void setLocationCount(int locationCount) {
        this.locationCount = locationCount;
    }
}
