/*
 * Callback reporting a click on the item at a given position.
 */
package com.jalrarex.chufaba.common.callback;

public interface ItemClickListener {

	public void onItemClick(int position);

}
