/*
 * Callback reporting the new checked state of the item at a given position.
 */
package com.jalrarex.chufaba.common.callback;

public interface ItemCheckListener {
	public void onItemChecked(int position, boolean isChecked);
}
