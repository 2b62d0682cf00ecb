/*
 * Single argument-free callback for triggering or reporting an action.
 */
package com.jalrarex.chufaba.common.callback;

public interface SimpleActionListener {
    void onAction();
}
