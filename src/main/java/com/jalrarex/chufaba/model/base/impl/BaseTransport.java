package com.jalrarex.chufaba.model.base.impl;

import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;

/**
 * Transport entry. It keeps the base description "basePlanDetailItem".
 */
public class BaseTransport extends BasePlanDetailItem {

    @Override
    public int getItemType() {
        return PlanDetailItemType.TRANSPORT.value();
    }
}
