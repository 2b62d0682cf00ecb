/*
 * Long-click callback taking the pressed view and its position, returning a boolean.
 */
package com.jalrarex.chufaba.moudles.custom.listener;

import android.view.View;

public interface OnRecyclerViewItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}
