/*
 * Assigns the three location node kinds zero-based integer codes 0, 1 and 2, which value()
 * returns.
 */
package com.jalrarex.chufaba.model.enumType;

public enum LocationNodeType {
    LOCATION(0),
    MEMO(1),
    TRANSPORT(2);

    private int value;

    public int value() {
        return this.value;
    }

    private LocationNodeType(int value) {
        this.value = value;
    }
}
