/*
 * Numeric codes for the four favourite kinds, read through value().
 */
package com.jalrarex.chufaba.moudles.sync;

public enum FavoriteType {
    ROUTE(1), THEME(2), JOURNAL(3), LOCATION(4);

    private int value;

    FavoriteType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
