/*
 * Operation codes for create, update and delete, each read through value().
 */
package com.jalrarex.chufaba.moudles.sync;

public enum ChangedType {
    CREATE(1), UPDATE(2), DELETE(3);

    private int value;

    ChangedType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
