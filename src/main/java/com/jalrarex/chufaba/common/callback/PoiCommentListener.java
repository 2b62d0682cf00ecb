/*
 * Callback that receives a selected PoiCommentVO.
 */
package com.jalrarex.chufaba.common.callback;

import com.jalrarex.chufaba.model.VO.PoiCommentVO;

public interface PoiCommentListener {
	void onCommentSelected(PoiCommentVO comment);
}
