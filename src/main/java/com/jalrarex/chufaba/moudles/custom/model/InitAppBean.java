/*
 * Response model whose single data field carries one InitAppItemBean, which gathers the start-up
 * values the client reads: plain strings, lists of StartADBean, ActivityBean and service-level
 * items, and nested AppVersionBean, ShareInfoBean, CatInfoBean and OrderExampleBean objects.
 * AppVersionBean in turn nests one HomeBackgroundBean. Every class here has only public fields and
 * no methods, so all filling and reading happens in callers. If these objects are filled by a
 * reflection-based mapper, renaming a field changes which key it binds to.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;
import java.util.List;

public class InitAppBean extends BaseProtocolBean {
    /**
     * Holds one object rather than a list, and stays null until something assigns it.
     */
    public InitAppItemBean data;

    public static class InitAppItemBean extends BaseDataBean {
        /**
         * An int, so an unset value reads as 0, while the String flags below read as null.
         */
        public int loginstatus;
        /**
         * Reuses ServiceLevelBean's item type, so changing that class's fields also changes what
         * each element here holds.
         */
        public ArrayList<ServiceLevelBean.ServiceLevelItemBean> designertype;
        public ArrayList<StartADBean> startad;
        public ArrayList<ActivityBean> activity;
        public String designer_flag;
        /**
         * Declared as List while the sibling lists are ArrayList, so any List implementation can
         * be assigned here.
         */
        public List<String> carousel_img;
        public AppVersionBean appversion;
        /**
         * Flags such as this one and must_login are Strings, not booleans, so callers have to
         * compare their text.
         */
        public String has_outstanding;
        public String top_block;
        public String booking_intro;
        public String booking_protocol;
        public String seven_card_activity;
        public String seven_card_img;
        public String seven_day_mini_program;
        public String lv_default_icon;
        public String lv_buy_url;
        public String appraise_img;
        public String must_login;
        public String custom_clause;
        public ShareInfoBean znm_share;
        public String znm_about;
        public String user_privacy_protocol;
        public String user_access_protocol;
        public String disclaimer;
        public String trip_fund_xcx;
        public CatInfoBean cloud_cat;
        public String receive_warning;

        public String new_user_welfare_val;
        public String new_user_welfare_pic;
        public String new_user_welfare_alert;
        public String new_user_welfare_888yuan;

        public OrderExampleBean order_example;
    }

    public static class OrderExampleBean extends BaseDataBean {
        public String booking_num;
        public String booked_num;
        public String route_title;
        public String route_id;
        public String route_icon;
        public String route_hash;
    }

    public static class ShareInfoBean extends BaseDataBean {
        public String title;
        public String desc;
        public String icon;
        public String url;
    }

    public static class CatInfoBean extends BaseDataBean {
        /**
         * 点击之后的地址
         **/
        public String link;
    }

    public static class StartADBean extends BaseDataBean {
        public String title;
        public String ad_url;
        public String img_big;
        public String img_small;
    }

    public static class ActivityBean extends BaseDataBean {
        public String id;
        public String title;
        public String desc;
        public String img;
        public String url;
    }

    public static class AppVersionBean extends BaseDataBean {
        public String version;
        /**
         * Kept as a String, so any numeric comparison against the installed version needs parsing
         * by the caller first.
         */
        public String verCode;
        public String downUrl;
        public String title;
        public String desc;
        public String must_update;
        public String service_protocol_url;

        public String notice_title;
        public String notice_icon;
        public String notice_time;

        public String activity_title;
        public String activity_time;
        public String rights_url;

        public String miao_title;
        public String miao_icon;
        public String miao_time;

        public String news_icon;
        public String news_title;
        public String news_time;
        public String appid;
        public String mine_bg;

        /**
         * 套餐相关URL
         **/
        public String package_service_url;
        public String package_introduce_url;
        public String has_daliy;
        public String apply_url;
        public String apply_waiting_url;
        public String apply_fail_url;
        public String income_into_url;
        public String route_service_url;
        public String share_icon;
        public String default_appraise_text;
        /**
         * Nests the background object inside the version object rather than directly in
         * InitAppItemBean.
         */
        public HomeBackgroundBean bg_img;
    }

    public static class HomeBackgroundBean extends BaseDataBean {
        public String title;
        public String url;
        public String city;
        public String author;
    }
}
