/*
 * Callback receiving the clicked view and its position in a list.
 */
package com.jalrarex.chufaba.moudles.custom.listener;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(View view, int position);
}
