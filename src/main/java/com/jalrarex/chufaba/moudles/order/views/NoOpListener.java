/*
 * A ValueListener whose onValueChanged ignores every value it receives.
 */
package com.jalrarex.chufaba.moudles.order.views;

public class NoOpListener<T> implements BaseOrderItemView.ValueListener<T> {
    @Override
    public void onValueChanged(T value) {

    }
}
