/*
 * Queues a report about a comment as a new CommentReport object on the AVOS cloud backend. The
 * object stores the reason type, the comment URL, the comment ID and a user ID.
 */
package com.jalrarex.chufaba.common.report;

import com.avos.avoscloud.AVObject;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

public class CommentReportObject {
	private static String tag = CommentReportObject.class.getName();

	public static void reportComment(String commentUrl, int commentId, int userId, int reasonType) {
		// A blank URL skips the report and creates no object.
		if (StringUtils2.isBlank(commentUrl))
			return;
		try {
			AVObject commentReportObj = new AVObject("CommentReport");
			commentReportObj.put("reasonType", reasonType);
			commentReportObj.put("url", commentUrl); // 关联评论内容的URL
			commentReportObj.put("commentID", commentId); // 评论的ID
			commentReportObj.put("userId", userId);

			commentReportObj.saveEventually();
		} catch (Exception e) {
			LogUtils.error("AvosCommentReportObject_report", e.toString());
		}
	}
}
