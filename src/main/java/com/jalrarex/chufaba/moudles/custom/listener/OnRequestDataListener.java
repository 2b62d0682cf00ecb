/*
 * Callback with no arguments, invoked to request loading more data.
 */
package com.jalrarex.chufaba.moudles.custom.listener;

public interface OnRequestDataListener {
    void onLoadMore();
}
