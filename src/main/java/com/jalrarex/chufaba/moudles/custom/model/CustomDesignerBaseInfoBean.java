/*
 * Holds a designer profile response: data carries one DataBean of mostly string fields, plus
 * nested user account details, designer grade and pricing, and a studio summary reused from
 * StudioDetailBean. It has no behavior; readers convert numeric and flag strings themselves.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class CustomDesignerBaseInfoBean extends BaseProtocolBean {

    /**
     * A single object rather than a list, unlike the data fields of AbroadCountryBean and
     * CommentBean.
     */
    public DataBean data;

    /**
     * Neither this class nor its nested classes extend BaseDataBean, so they do not become
     * Serializable through it.
     */
    public static class DataBean {
        public String admin_memo;
        public String alias_url;
        public String alipay_num;
        /**
         * Counts, incomes and averages are kept as strings, so callers must parse them, for
         * example with ConvertUtils.stringToInt as Constants does.
         */
        public String all_income;
        public String appraise_total;
        public String avg_star_num;
        public String can_booking;
        public String can_call;
        public String can_cashout;
        public String can_route_service;
        public String can_sms;
        public String cashouted;
        public String create_time;
        public String designer_icon;
        public String designer_id;
        /**
         * Grade, title and pricing live in this nested object; its designer_type string is the
         * form the Constants helpers take.
         */
        public DesignerTypeBean designer_type;
        public String earned_income;
        public String efficiency_avg;
        public String exam_status;
        public String experience;
        /**
         * Fields declared Object accept whatever value shape arrives, so callers must check the
         * runtime type before casting.
         */
        public Object freeze_income;
        public String gone_city_total;
        public String gone_continent_total;
        public String gone_country_total;
        public Object grade;
        public String grade_icon;
        public String grade_text;
        public String hash_code;
        public String honor_text;
        public String icon_small;
        public String is_join_znm;
        public String know_place_text;
        public String m_order_num;
        public String new_msg_alert;
        public String new_order_alert;
        public String new_order_alert_custom;
        public String no_alert;
        public Object place_text;
        public String realname;
        public String refer;
        public String route_avg;
        public String service_avg;
        public String show_flag;
        /**
         * The type is shared with StudioDetailBean, so changes made there also affect this
         * response.
         */
        public StudioDetailBean.SummaryBean studio_summary;
        public String subject_total;
        public Object support_num;
        public Object trip_content;
        public String trip_route_ids;
        public String type_text;
        public String update_time;
        public String user_birth;
        public String user_card;
        public String user_content;
        public String user_id;
        public String user_image;
        public Object user_image_back;
        /**
         * Account-level data for the same user; it repeats some field names found on DataBean,
         * such as user_id, user_sex and user_know_citys.
         */
        public UserInfoBean user_info;
        public String user_know_citys;
        public String user_phone;
        public String user_place;
        public String user_role;
        public String user_sex;
        public String user_work;
        public String wap_content;
        public String wap_url;
        public String weight;
        public Object weixin_num;
        public String work_state;

        public static class UserInfoBean {
            public String create_time;
            public String deviceToken;
            public String email_authy;
            public String fans_total;
            public String faver_total;
            public String focus_total;
            public String home_city;
            public String home_country;
            public String home_province;
            public String is_send_sms;
            public String live_city;
            public String live_country;
            public String live_province;
            public String love_total;
            public String lv_adviser;
            public String lv_end;
            public String lv_id;
            public String lv_start;
            public String mobile_authy;
            public String msg_push;
            public String qq_openid;
            public Object registration_from;
            public String registrionID;
            public String rong_token;
            public String saas_identity;
            public String send_sms_num;
            public String sms_fee;
            public String sms_target;
            public String tour_copy_total;
            public String tour_custom_total;
            public String tour_invite_total;
            public String tour_original_total;
            public String unionid;
            public String update_time;
            public Object user_address;
            public String user_age;
            public String user_birthday;
            public String user_credits;
            public String user_email;
            public String user_icon;
            public String user_id;
            public Object user_id_number;
            public String user_identity;
            public String user_key;
            public String user_know_citys;
            public String user_level;
            public String user_login_ip;
            public String user_login_last;
            public String user_login_total;
            public String user_mobile;
            public String user_nickname;
            public String user_password;
            public String user_realname;
            public String user_reg_ip;
            public String user_sex;
            public String user_sign;
            public String user_tickets;
            public String wb_openid;
            public String wx_openid;
            public String wxa_openid;
            public String wxf_openid;
        }

        /**
         * Plain holder for designer grade data; score and order_num are strings as well.
         */
        public static class DesignerTypeBean {
            public String can_doortodoor;
            public String can_phone_service;
            public String create_time;
            public String designer_grade;
            public String designer_title;
            public String designer_type;
            /**
             * Prices are strings and need parsing before any arithmetic.
             */
            public String doortodoor_service_price;
            public String order_num;
            public String phone_service_price;
            public String score;
            public String service_price;
        }
    }
}
