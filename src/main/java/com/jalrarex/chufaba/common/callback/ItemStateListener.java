/*
 * Three callbacks reporting start, change and end for the item at a position.
 */
package com.jalrarex.chufaba.common.callback;

public interface ItemStateListener {

	void onItemStart(int position);

	void onItemChange(int position);

	void onItemEnd(int position);
}
