/*
 * Gives the three feed sub-types fixed integer codes 1, 3 and 5, which value() returns; the codes
 * are not consecutive.
 */
package com.jalrarex.chufaba.model.enumType;

public enum FeedSubType {
    SUB_TYPE_POST(1),
    SUB_TYPE_LIKE(3),
    SUB_TYPE_REPOST(5);

    private final int mValue;
    FeedSubType(int value) {
        this.mValue = value;
    }
    public final int value() {
        return mValue;
    }
}
