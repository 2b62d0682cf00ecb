/*
 * Response model for a studio's detail. Its data is one StudioItemBean gathering banners, a
 * SummaryBean, region counts, hot designers, cases with their target-city info, appraises typed
 * with HomeDataBean's class, and foot places. SummaryBean and AppraisesBean also carry boolean
 * state flags that start false, and HotDesignersBean reads its service_type string as a bit mask
 * in isZnmDesigner. AppraisesBean, DesignerBean and ReplyBean form a nested appraisal shape that
 * StudioItemBean itself doesn't reference.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;
import com.jalrarex.common.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class StudioDetailBean extends BaseProtocolBean {

    public StudioItemBean data;

    public static class StudioItemBean extends BaseDataBean {
        public List<BannerBean> banner;
        public SummaryBean summary;
        public String theme_color;
        public List<GoodsAtCountryBean> service_regions_times;
        public List<HotDesignersBean> hot_designers;
        public List<CasesBean> cases;
        /**
         * Typed with HomeDataBean's class rather than this file's AppraisesBean.
         */
        public List<HomeDataBean.RecommendedAppraisesBean> appraises;
        public List<FootPlacesBean> foot_places;
    }

    public static class BannerBean extends BaseDataBean {
        public String image;
        public String target_uri;
        public String title;
    }

    public static class SummaryBean extends BaseDataBean {
        /**
         * A String constant, so comparing it with service_type must use equals.
         */
        public static final String SERVICE_TYPE_NORMAL = "1";
        public String brand_name;
        public String service_type;
        public String service_package_tour;
        public String can_route_service;
        public String brand_icon;
        public String brand_story;
        public String place_num;
        public String designer_num;
        public String id;
        /**
         * Starts false like any unset boolean, but is not among the other String fields.
         */
        public boolean isOpened = false;
        public String brand_type;
        public String service_num;
        public String case_num;
        public String avg_star_num;
        public List<String> images;
        public String good_appraise_rate;
        public String slogan;
        public String appraise_num;
        public String share_url;
        public String znm_brand_icon;
        public String contact_uid;
        public String contact_phone;
    }

    public static class GoodsAtCountryBean extends BaseDataBean {
        public String name;
        public String times;
    }

    public static class HotDesignersBean extends BaseDataBean {

        /**
         * These masks are final but not static, so each instance carries its own copy of the
         * values 1, 2 and 3 (the union of the first two).
         */
        public final int SERVICE_TYPE_FREE = 0x01 << 0;
        public final int SERVICE_TYPE_GROUP = 0x01 << 1;
        public final int SERVICE_TYPE_ALL = SERVICE_TYPE_FREE | SERVICE_TYPE_GROUP;

        public String id;
        public String name;
        public String level;
        public String level_name;
        public String level_icon;
        public String service_num;
        public String place_num;
        public String star_num;
        public String good_appraise_rate;
        public String auth_type;
        public String is_join_znm;

        public String studio_id;
        public String designer_id;
        public String uname;
        public String image;
        public String appraise_num;

        public String service_type;
        public String service_package_tour;
        public String service_price;

        /**判断是否是智能猫设计师*/
        public boolean isZnmDesigner() {
            // Parses service_type with ConvertUtils.stringToInt, keeps the low two bits and
            // returns true only when exactly the free bit remains. "1" gives 1&3=1, true; "3"
            // gives 3, false; "2" gives 2, false; "5" gives 5&3=1, true, since the mask drops
            // higher bits.
            return (ConvertUtils.stringToInt(service_type) & SERVICE_TYPE_ALL) == SERVICE_TYPE_FREE;
        }
    }

    public static class CasesBean extends BaseDataBean {
        public String trip_route_id;
        public String route_hash;
        public String route_title;
        public String days_total;
        public String route_icon;
        public String route_url;
        public String target_city;
        /**
         * Structured city entries, kept apart from the plain target_city string above.
         */
        public List<TargetCityInfoBean> target_city_info;
        public String start_city;
        public String studio_id;
        public String user_id;
    }

    public static class TargetCityInfoBean extends BaseDataBean {
        public String place_name;
        public String country_name;
        public String place_id;
        public String place_name_en;
        public String country_id;
        public String is_foreign;
        public String lat;
        public String lng;
        public String place_img;
    }
    //评论所用json

    public static class AppraisesBean extends BaseDataBean {
        /**
         * These three booleans start false, and the other fields of this class are strings and
         * lists.
         */
        public boolean replyIsOpened;//评论回复是否打开
        public boolean appendCommentIsOpened;//追加评论是否打开
        public boolean commentIsOpened;//评论是否打开
        public String appraise_id;
        public String route_id;
        public String route_hash;
        public String route_name;
        public String route_url;
        public String route_icon;
        public String star_num;
        public String re_content;
        public String content;
        public List<String> tags;
        public String time;
        public String u_head_pic;
        public String user_id;
        public String uname;
        public DesignerBean designer;
        public List<String> images;
        /**
         * Each ReplyBean holds only content and time.
         */
        public List<ReplyBean> replies;
    }

    public static class DesignerBean extends BaseDataBean {
        public String designer_icon;
        public String designer_type;
        public String realname;
        public String designer_id;
    }

    public static class ReplyBean extends BaseDataBean {
        public String content;
        public String time;
    }


    public static class FootPlacesBean extends BaseDataBean {
        public String country;
        public ArrayList<String> cities;

    }

}
