/*
 * Models a designer's home page payload. DesignerHomeItemBean holds profile text, statistics kept
 * as strings, and lists of comments, hot service cities, cases, visited places and service items,
 * plus a studio summary and the most-visited country. isZnmDesigner and isBrandDesigner both parse
 * service_type to an int and test its low two bits against the int constants. isOpened is a
 * mutable flag next to the parsed fields and starts false.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;
import com.jalrarex.common.utils.ConvertUtils;

import java.util.ArrayList;

public class DesignerHomeBean extends BaseProtocolBean {
    public DesignerHomeItemBean data;

    public static class DesignerHomeItemBean extends BaseDataBean {
        public String id;
        public String auth_type;
        public String name;
        public String place_num;
        public String image;
        public String brief;
        public String about_me;
        public String service_type;
        public String service_price;
        public String level;
        public String level_name;
        public String level_icon;
        public ArrayList<CommentBean.CommentItemBean> appraise;
        public ArrayList<ServiceHotBean> service_hot;
        public ArrayList<String> about_images;
        public String wap_url;
        public ArrayList<PlaceDetailBean> place_detail;
        public String gone_country_total;
        public String gone_city_total;
        public String place_rank;
        public String can_route_service;
        public String is_join_znm;
        public ArrayList<CasesBean> cases;
        public String visit_image;
        public String avg_star_num;//平均星级数
        public String appraise_num;//评论数
        public String good_appraise_rate ;//平均满意度
        public String star_num;//评价星级人数
        public String service_num;//服务单量
        public String case_num;//案例
        public String designer_id;
        public String share_title;
        public String country_num;

        public GoneCountryBean max_gone_country;

        public StudioInfoBean studio_info;
        public ServiceBean service_items ;

        /**
         * This string constant is not read by either check below; both of them use the int
         * constants.
         */
        public final String SERVICE_TYPE_NORMAL = "1";
        public boolean isOpened = false;

        public DesignerHomeItemBean() {
        }

        /**
         * Sets only six fields. List fields such as appraise, cases, place_detail and service_hot
         * stay null, so readers must null-check them.
         */
        public DesignerHomeItemBean(String name, String image, String level_name, String level_icon, String service_price, String service_type) {
            this.name = name;
            this.image = image;
            this.level_name = level_name;
            this.level_icon = level_icon;
            this.service_price = service_price;
            this.service_type = service_type;
        }

        /**
         * Sets only service_type, which is all that isZnmDesigner and isBrandDesigner read; every
         * other field stays null.
         */
        public  DesignerHomeItemBean(String service_type){
            this.service_type = service_type;
        }

        /**
         * The values work as bit masks: 1 and 2 are single flags and 3 combines them, so masking
         * with 3 keeps both flags and drops any higher bits.
         */
        public final int SERVICE_TYPE_FREE = 1;
        public final int SERVICE_TYPE_GROUP = 2;
        public final int SERVICE_TYPE_ALL = 3;

        /**
         * True only when the low two bits equal exactly 1. For example, "1" gives 1&3=1 (true),
         * "5" gives 5&3=1 (true), "3" gives 3 (false) and "2" gives 2 (false).
         */
        public boolean isZnmDesigner() {
            if ((ConvertUtils.stringToInt(service_type) & SERVICE_TYPE_ALL) == SERVICE_TYPE_FREE) {
                //1:隅游专属 2:团队专属 3:两者都有
                return true;
            } else {
                return false;
            }
        }

        /**
         * True whenever the low two bits are not exactly 2. For example, "1", "3" and "0" give
         * true, while "2" and "6" (6&3=2) give false.
         */
        public boolean isBrandDesigner() {
            if ((ConvertUtils.stringToInt(service_type) & SERVICE_TYPE_ALL) != SERVICE_TYPE_GROUP) {
                //1:隅游专属 2:团队专属 3:两者都有
                return true;
            } else {
                return false;
            }
        }
    }

    public static class PlaceDetailBean extends BaseDataBean {
        public String country;
        public ArrayList<String> cities;// 目的地

        /**
         * Stores the given cities list itself, not a copy, so later changes the caller makes to
         * that list show up here.
         */
        public  PlaceDetailBean(String country, ArrayList<String> cities){
            this.country = country;
            this.cities = cities;
        }
    }

    public static class ServiceHotBean extends BaseDataBean {
        public String city_name;
        public String service_num;
    }

    public static class CasesBean extends BaseDataBean {
        public String avg_price;
        public String route_id;
        public String route_hash;
        public String route_name;
        public String route_image;
        public String route_url;
    }

    /**
     * Keeps supported and unsupported items in two lists. The isSupported flag on each item is
     * separate and is not kept in step with the list that holds it.
     */
    public static class ServiceBean extends BaseDataBean{
        public ArrayList<ServiceItemBean> supported;
        public ArrayList<ServiceItemBean> unsupported;
    }

    public static class ServiceItemBean extends BaseDataBean{
        public String service_name;
        public String brief;
        public boolean isSupported;
        /**
         * Leaves isSupported false, so an item built this way reads as unsupported until the flag
         * is set.
         */
        public ServiceItemBean(){
        }

        public ServiceItemBean(String service_name,String brief){
            isSupported = true;
            this.service_name = service_name;
            this.brief = brief;
        }
    }

    public static class GoneCountryBean extends BaseDataBean{
        public String country_name;
        public String num;
    }

    public static class StudioInfoBean extends BaseDataBean{
        public String id;
        public String name;
        public String brand_icon;
        public String znm_brand_icon;
        public String place_num;
        public String designer_num;
    }
}
