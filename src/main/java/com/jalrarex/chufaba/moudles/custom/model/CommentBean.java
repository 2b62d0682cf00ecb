/*
 * Response holding a list of comments, each with author, rating, text, images and designer
 * replies, plus client-side expand flags.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class CommentBean extends BaseProtocolBean {
    public ArrayList<CommentItemBean> data;

    public static class CommentItemBean extends BaseDataBean {
        public String appraise_id;
        public String star_num;
        public String uname;
        public String content;
        public String re_content;
        public String comment_save_content;
        public String time;
        public String route_id;
        public String route_name;
        public String u_head_pic;
        public ArrayList<String> images;
        /**
         * Starts as an empty list, so a locally built comment can take replies without a null
         * check.
         */
        public ArrayList<RepliesBean> replies = new ArrayList<>();

        /**
         * Defaults to false, like the two flags below, so replies start unexpanded.
         */
        public boolean isExpandReply = false;
        // 是否显示全文用户追评
        public boolean isExpandUserAppend = false;
        // 是否显示全文用户评论
        public boolean isExpandUserComment = false;
    }

    /**
     * 设计师回复
     */
    public static class RepliesBean extends BaseDataBean {
        public String content;
        public String time;

        /**
         * Sets only content; time stays null.
         */
        public RepliesBean(String content) {
            this.content = content;
        }

        public RepliesBean() {
        }
    }

}
