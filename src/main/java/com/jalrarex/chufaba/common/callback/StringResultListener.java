/*
 * Callback that delivers a single String result.
 */
package com.jalrarex.chufaba.common.callback;

public interface StringResultListener {

	public void onStringResult(String result);

}
