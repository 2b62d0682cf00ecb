/*
 * Maps the three commentable content kinds to fixed integer codes 1, 2 and 3, which value()
 * returns.
 */
package com.jalrarex.chufaba.model.enumType;

public enum CommentType {
    ROUTE(1),
    THEME(2),
    JOURNAL(3);

    private int value;

    public int value() {
        return this.value;
    }

    private CommentType(int value) {
        this.value = value;
    }
}
