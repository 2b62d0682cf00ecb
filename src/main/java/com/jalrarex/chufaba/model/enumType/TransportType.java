/*
 * Codes the transport kinds flight, train and bus as 1, 2 and 3, which value() returns.
 */
package com.jalrarex.chufaba.model.enumType;

public enum  TransportType {

    FLIGHT(1),
    TRAIN(2),
    BUS(3);

    private int value;

    public int value() {
        return value;
    }

    private TransportType(int value) {
        this.value = value;
    }
}
