/*
 * Queues a PoiCommentReport object on the AVOS cloud backend holding the reason type, the comment
 * UUID and a user ID. A blank UUID sends nothing, and any exception is swallowed without logging.
 */
package com.jalrarex.chufaba.common.report;

import com.avos.avoscloud.AVObject;
import com.jalrarex.chufaba.util.StringUtils2;

public class PoiCommentReport {

	private static String tag = PoiCommentReport.class.getName();

	public static void reportPoiComment(String commentUUID, int userId, int reasonType) {
		try {
			if (StringUtils2.isBlank(commentUUID))
				return;
			AVObject commentReportObj = new AVObject("PoiCommentReport");
			commentReportObj.put("reasonType", reasonType);
			commentReportObj.put("commentUUID", commentUUID); // 评论对应的uuid
			commentReportObj.put("userId", userId);

			commentReportObj.saveEventually();
		} catch (Exception e) {
		}
	}
}
