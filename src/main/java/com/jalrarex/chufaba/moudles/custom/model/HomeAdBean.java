/*
 * Holds a list of ad items. Each HomeAdItemBean keeps its image links, url, and scheduling and
 * display fields such as push and popup times, weight and show flags, all as unparsed strings.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.List;

public class HomeAdBean extends BaseProtocolBean {

    public List<HomeAdItemBean> data;

    /**
     * Per the sample, flags such as is_show, is_push and is_popup_ad are numeric codes kept as
     * strings, and the times are unparsed text. Comparing or sorting any of them needs conversion
     * first.
     */
    public static class HomeAdItemBean extends BaseDataBean {
        /**
         * id : 1
         * title : 广告图
         * view_num : null
         * update_time : null
         * create_time : null
         * type : 1
         * is_show : 1
         * weight : 0
         * is_push : 3
         * push_time : 2017-10-26 23:23:23
         * is_znm_activity : 2
         * show_way : 1
         * push_status : 2
         * popup_start : 2017-10-20 23:23:23
         * popup_end : 2017-10-26 10:35:58
         * is_popup_ad : 0
         */

        public String id;
        public String title;
        public String image;
        public String ad_image;
        public String url;
        /**
         * Typed Object, unlike its neighbours, and matching a sample value of null, so readers
         * must check its runtime type before use.
         */
        public Object view_num;
        public String instruction;
        public String update_time;
        public String create_time;
        public String type;
        public String is_show;
        public String weight;
        public String is_push;
        public String push_time;
        public String is_znm_activity;
        public String show_way;
        public String push_status;
        public String popup_start;
        public String popup_end;
        public String is_popup_ad;

        public HomeAdItemBean(){}

        /**
         * Fills only ad_image and url; image, title and every scheduling field stay null.
         */
        public HomeAdItemBean(String ad_img, String url) {
            this.ad_image = ad_img;
            this.url = url;
        }
    }
}
