/*
 * Maps eight notification sub-types to integer codes that value() returns; the codes skip 7, so
 * TOPIC is 8 and PRODUCT is 9, and code and ordinal differ from TOPIC onward.
 */
package com.jalrarex.chufaba.model.enumType;

public enum  NotificationSubType {
    JOURNAL(1),
    ROUTE(2),
    THEME(3),
    EVENT(4),
    POI_COMMENT(5),
    ALBUM(6),
    TOPIC(8),
    PRODUCT(9);

    private int value;

    public int value() {
        return this.value;
    }

    private NotificationSubType(int value) {
        this.value = value;
    }
}
