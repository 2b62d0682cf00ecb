/*
 * Memo entry that keeps the base description and reports the MEMO type code.
 */
package com.jalrarex.chufaba.model.base.impl;

import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;

public class BaseMemo extends BasePlanDetailItem {

    @Override
    public int getItemType() {
        return PlanDetailItemType.MEMO.value();
    }
}
