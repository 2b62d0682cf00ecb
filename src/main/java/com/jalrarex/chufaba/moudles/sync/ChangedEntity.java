/*
 * Integer codes for the entity kinds carried in change logs, with a code-to-constant map filled
 * once in the static block.
 */
package com.jalrarex.chufaba.moudles.sync;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum ChangedEntity {
    PLAN(1),
    LOC(2),
    LOC_SEQ(3),
    CUSTOM_POI(4),
    COST(5),
    COST_SEQ(6),
    LIST(7),
    LIST_SEQ(8),
    LIST_ITEM(9),
    LIST_ITEM_SEQ(10),
    FAVOURITE(11),
    POI_COMMENT(12),
    JOURNAL(13),
    DAILY(14),
    DAILY_SEQ(15),
    MEMO(16),
    TRANSPORT(17),
    ITINEARY(18);

    private int value;

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, ChangedEntity> map = new HashMap<Integer, ChangedEntity>();

    static {
        for (ChangedEntity entity : ChangedEntity.values()) {
            map.put(entity.value, entity);
        }
    }

    ChangedEntity(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Overloads the built-in valueOf(String) and returns null for a code no constant uses, e.g.
     * 19.
     */
    public static ChangedEntity valueOf(int value){
        return map.get(value);
    }
}
