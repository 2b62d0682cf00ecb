/*
 * Jackson response model for a designer's details: a code, a message and a DesignerDetailInfo
 * payload that nests studio, city and service-item beans. Every class here is annotated to ignore
 * unknown JSON keys, so extra server fields do not fail parsing. Besides the no-arg path Jackson
 * uses, DesignerDetailInfo and StudioInfoBean can each be built from the matching DesignerInfoBean
 * list classes, so list data can fill a detail object.
 */
package com.jalrarex.chufaba.model.allProduct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DesignerInfo implements Serializable {

    /**
     * Code and message are stored as read from the JSON; nothing here checks them before data is
     * used.
     */
    public int code;
    public DesignerDetailInfo data;
    public String msg;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StudioInfoBean implements Serializable {
        /**
         * Needed by Jackson, which creates the bean with a no-arg constructor and then sets
         * fields, now that a second constructor exists.
         */
        public StudioInfoBean() {
        }

        /**
         * Copies only id, icon and name, taking the list item's name into brand_name; every other
         * field stays null. bean must be non-null because its fields are read directly.
         */
        public StudioInfoBean(DesignerInfoBean.StudioInfoBean bean) {
            id = bean.id;
            brand_name = bean.name;
            brand_icon = bean.brand_icon;

        }

        public String account_expire;
        public String account_type;
        public String all_income;
        public String appraise_num;
        public String avg_star_num;
        public String brand_icon;
        public String brand_name;
        public String brand_story;
        public String brand_type;
        public String brand_url;
        public String can_cashout;
        public String can_route_service;
        public String cashouted;
        public String contact_uid;
        public String create_time;
        /**
         * Fields typed Object accept any JSON shape, since Jackson fills them with its default
         * types (map, list, string, number or null).
         */
        public Object custom_level;
        public String earned_income;
        public String email_target;
        public String freeze_income;
        public Object hot_designers;
        public String id;
        public String images;
        public Object income_date;
        public String invoice;
        public String is_join_znm;
        public String is_open_mini_program;
        public String is_open_wx_service;
        public String is_send_sms;
        public String new_order_alert;
        public String new_order_alert_custom;
        public Object note;
        public Object op_uid;
        public Object referer;
        public String route_cases;
        public Object saas_apply_id;
        public String sales_amount;
        public String send_sms_num;
        public String service_package_tour;
        public String slogan;
        public String sms_fee;
        public String sms_target;
        public String status;
        public String theme_color;
        public Object transfor;
        public String update_time;
        public String user_phone;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceItemsBean implements Serializable {
        /**
         * Either list stays null when its key is missing from the JSON rather than becoming empty.
         */
        public List<ItemBean> supported;
        public List<ItemBean> unsupported;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ItemBean implements Serializable {
        public boolean isSupported;
        public String service_name;
        public String brief;

        public ItemBean() {
        }

        /**
         * Builds an item by hand; isSupported is left false and must be set separately.
         */
        public ItemBean(String service_name, String brief) {
            super();
            this.service_name = service_name;
            this.brief = brief;
        }
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CitysBean implements Serializable {

        public String id;
        public String name_cn;


    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesignerDetailInfo implements Serializable {

        public String appraise_num;
        public String avg_star_num;
        /**
         * Null when the JSON has no citys key.
         */
        public List<CitysBean> citys;
        public String designer_id;
        public String image;
        public String is_join_znm;
        public String level;
        public String level_icon;
        public String level_name;
        public String name;
        public String service_price;
        /**
         * Kept as a String while the SERVICE_TYPE constants below are ints, so it has to be parsed
         * before comparing.
         */
        public String service_type;
        public StudioInfoBean studio_info;
        public ServiceItemsBean service_items;
        public HomeDataBean.RouteInfoBean routeInfoBean;

        /**
         * 1 and 2 name the two separate kinds and 3 names both together.
         */
        public static final int SERVICE_TYPE_FREE = 1;
        public static final int SERVICE_TYPE_GROUP = 2;
        public static final int SERVICE_TYPE_FREE_AND_GROUP = 3;

        public DesignerDetailInfo() {
        }


        /**
         * Builds the detail info from a designer list item.
         */
        public DesignerDetailInfo(DesignerInfoBean.DesignerItemBean bean) {

            // Field-by-field copy: about_me, brief, service_num and can_route_service from the
            // list item are not carried over, and appraise_num, citys, service_items and
            // routeInfoBean stay null.
            this.name = bean.name;
            this.image = bean.image;
            this.level = bean.level;
            this.designer_id = bean.id;
            this.level = bean.level;
            this.level_name = bean.level_name;
            this.level_icon = bean.level_icon;
            this.service_price = bean.service_price;
            this.avg_star_num = bean.avg_star_num;
            this.is_join_znm = bean.is_join_znm;
            this.service_type = bean.service_type;

            // The null check is required because StudioInfoBean's copy constructor reads its
            // source without one; with no studio, studio_info stays null.
            if (bean.studio_info != null) {
                studio_info = new StudioInfoBean(bean.studio_info);
            }
        }
    }
}
