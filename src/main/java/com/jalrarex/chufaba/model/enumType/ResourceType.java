/*
 * Maps twelve resource kinds to integer codes 1 to 12 and back. The static block fills a lookup
 * map once, when the class loads, and valueOf(int) reads from that map.
 */
package com.jalrarex.chufaba.model.enumType;

import java.util.HashMap;
import java.util.Map;

public enum ResourceType {
    ROUTE(1),
    THEME(2),
    JOURNAL(3),
    POI(4),
    USER_POI(5),
    POI_COMMENT(6),
    USER(7),
    TOPIC(8),
    ALBUM(9),
    EVENT(10),
    ORDER(11),
    NORMALPRODUCT(12);

    private int value;
    private static Map<Integer, ResourceType> map =
            new HashMap<Integer, ResourceType>();

    static {
        for (ResourceType type : ResourceType.values()) {
            map.put(type.value, type);
        }
    }


    public int value() {
        return this.value;
    }

    private ResourceType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code with no constant, such as 0 or 13. This overload takes an int, so it
     * does not clash with the built-in valueOf(String).
     */
    public static ResourceType valueOf(int value) {
        return map.get(value);
    }
}
