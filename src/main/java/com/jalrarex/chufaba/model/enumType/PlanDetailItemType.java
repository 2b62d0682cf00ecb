/*
 * Tags each plan detail item as a day header, location, memo or transport, with codes 1 to 4 that
 * value() returns.
 */
package com.jalrarex.chufaba.model.enumType;

public enum PlanDetailItemType {
    DAYITEM(1),
    LOCATION(2),
    MEMO(3),
    TRANSPORT(4);

    private int value;

    public int value() {
        return this.value;
    }

    private PlanDetailItemType(int value) {
        this.value = value;
    }
}
