/*
 * Models the home screen payload. HomeDataItemBean groups footer ads, recommended articles,
 * routes, designers, studios and appraisals, carousel text and guide ads. Articles, routes,
 * designers and appraisals have a constructor that takes an int and stores it in the inherited
 * itemType. Studios also extend BaseContentBean but declare no constructor, and the remaining
 * types extend BaseDataBean. Articles nest their own routes, designers and a map of RouteInfoBean,
 * appraisals nest designer and reply data, and the same nested types are reused by the other Home
 * beans and by DestinationBean.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;
import com.jalrarex.common.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeDataBean extends BaseProtocolBean {
    public HomeDataItemBean data;

    /**
     * Every list field is null until filled. guide_ads and guide_ads_new are separate UserBean
     * lists with no link between them.
     */
    public static class HomeDataItemBean extends BaseDataBean {
        public FooterAdBean footer_ads;

        public List<RecommendedArticlesBean> recommended_articles;

        public List<RecommendedRoutesBean> recommended_routes;

        public List<RecommendedDesignersBean> recommended_designers;

        public List<RecommendedStudioBean> recommended_studios;

        public ArrayList<RecommendedAppraisesBean> recommended_appraises;

        public List<String> carousel_text;

        public List<UserBean> guide_ads;

        public List<UserBean> guide_ads_new;
    }

    /**
     * Splits footer ads into two UserBean lists, user and visitor, that are filled independently.
     */
    public static class FooterAdBean extends BaseDataBean {
        public List<UserBean> user;

        public List<UserBean> visitor;
    }

    public static class RecommendedArticlesBean extends BaseContentBean {
        public String id;

        public String type;

        public String journal_date;

        public String type_title;

        public String theme;

        public String title;

        public String target_uri;

        public String cover_image;

        public String is_recommend;

        public String journal_no;

        public SummaryBean summary;

        public List<String> tags;

        public List<String> recommended_designer_ids;

        public List<String> recommended_route_ids;

        public List<RecommendedRoutesBean> recommended_routes;

        /**
         * Maps string keys to RouteInfoBean entries. It is separate from the recommended_routes
         * list, and nothing here keeps the two in step.
         */
        public Map<String, RouteInfoBean> route_order_info;

        public List<RecommendedDesignersBean> recommended_designers;

        /**
         * Sets only the inherited itemType; every payload field of the article stays null.
         */
        public RecommendedArticlesBean(int type) {
            itemType = type;
        }
    }

    /**
     * SERVICE_TYPE_NORMAL is static here, unlike the instance constant of the same name in
     * DesignerHomeBean.DesignerHomeItemBean. Apart from the images list, isOpened is the only
     * field that is not a string, and it starts false.
     */
    public static class SummaryBean extends BaseDataBean {
        public String id;
        public static final String SERVICE_TYPE_NORMAL = "1";
        public String brand_name;
        public String brand_icon;
        public String znm_brand_icon;

        public String slogan;
        public String brand_story;
        public String brand_type;
        public String service_type;
        public String can_route_service;
        public String contact_phone;
        public String contact_uid;

        public List<String> images;

        public String place_num;
        public String designer_num;
        public String service_num;
        public String case_num;
        public String avg_star_num;//平均星级数
        public String appraise_num;//评论数
        public String good_appraise_rate ;//平均满意度
        public String share_url;
        public String service_package_tour;
        public boolean isOpened = false;

    }

    public static class RecommendedRoutesBean extends BaseContentBean {

        public String trip_route_id;

        public String route_hash;

        public String route_icon;

        public String route_url;

        public String route_title;

        public String start_city;

        public String days_total;

        public String target_city;

        public List<TargetCityInfoBean> target_city_info;


        public RecommendedRoutesBean(int type) {
            itemType = type;
        }
    }

    public static class TargetCityInfoBean extends BaseDataBean {
        public String place_id;

        public String place_name;

        public String place_img;

        public String place_name_en;

        public String lng;

        public String lat;

        public String is_foreign;

        public String country_name;

        public String country_id;
    }

    /**
     * Per the sample, every identifier, including custom_route_type, arrives as a numeric string
     * and is kept as a string.
     */
    public static class RouteInfoBean extends BaseDataBean {
        /**
         * "custom_route_type": "8",
         * "route_id": "105290",
         * "route_name": "新马泰深度十日游",
         * "studio_id": "1",
         * "star_shop_id": "1",
         * "designer_id": "1444"
         */
        public String custom_route_type;
        public String route_id;
        public String route_name;
        public String route_icon;
        public String studio_id;
        public String star_shop_id;
        public String designer_id;

        int customType = ConvertUtils.stringToInt(custom_route_type);
        public RouteInfoBean(){}

        /**
         * Sets only route_name; all the ids and route_icon stay null.
         */
        public RouteInfoBean(String routeName) {
            route_name = routeName;
        }

        /**
         * Overwrites route_name and route_icon together and leaves every id field unchanged.
         */
        public void setRouteData(String title, String img) {
            route_name = title;
            route_icon = img;
        }
    }

    public static class RecommendedDesignersBean extends BaseContentBean {
        public String uname;

        public String desc;

        public String designer_id;

        public String name;

        public String level;

        public String level_name;

        public String image;

        public String is_join_znm; //是否加入品牌

        public String studio_id;

        public String appraise_num;//评论数

        public String good_appraise_rate ;//平均满意度

        public String star_num;//评价星级人数

        public String place_num;//去过目的数

        public String service_num;//服务单量

        public String exam_status ;

        public String level_icon;//认证图标

        public String service_type;

        public String service_price;

        /**
         * Same bit masks as in DesignerHomeBean.DesignerHomeItemBean: 1 and 2 are single flags and
         * 3 covers both.
         */
        public final int SERVICE_TYPE_FREE = 1;
        public final int SERVICE_TYPE_GROUP = 2;
        public final int SERVICE_TYPE_ALL = 3;

        public RecommendedDesignersBean(int type) {
            itemType = type;
        }

        /**
         * True unless the low two bits are exactly 2, so "1" and "3" give true and "2" gives
         * false. This matches DesignerHomeItemBean.isBrandDesigner, whereas
         * DesignerHomeItemBean.isZnmDesigner returns false for "3".
         */
        public boolean isZnmDesigner() {
            if ((ConvertUtils.stringToInt(service_type) & SERVICE_TYPE_ALL) != SERVICE_TYPE_GROUP) {
                //1:隅游专属 2:团队专属 3:两者都有
                return true;
            } else {
                return false;
            }
        }

    }

    public static class RecommendedStudioBean extends BaseContentBean {
        public String slogan;

        public String brand_icon;

        public String desc;

        public String znm_brand_icon;

        public String brand_story;

        public String brand_name;

        public String designer_num;//创作者

        public String id;

        public List<String> images;

        public String recommend_image;

        public String contact_uid;

        public String avg_star_num;//平均星级数

        public String appraise_num;//评论数

        public String good_appraise_rate ;//平均满意度

        public String place_num;// 去了多少个目的地

        public String service_num;//服务次数

        public String case_num;

        public String share_url;

        public String contact_phone;
    }

    /**
     * commentIsOpened, replyIsOpened and appendCommentIsOpened are independent flags, all false on
     * a new instance. The three score fields and star_num stay strings.
     */
    public static class RecommendedAppraisesBean extends BaseContentBean {
        public String uname;

        public String u_head_pic;

        public String content;

        public String re_content;

        public String time;

        public List<String> images;

        public List<String> tags;

        public String efficiency_score;

        public String service_score;

        public String route_score;

        public DesignerBean designer;

        public String route_hash;

        public String route_icon;

        public String route_name;

        public String route_url;

        public String route_id;

        public String star_num;

        public String user_id;

        public String appraise_id;

        public boolean commentIsOpened;
        public List<ReplyBean> replies;

        public boolean replyIsOpened;
        public boolean appendCommentIsOpened;
        /**
         * Leaves the inherited itemType at its default; the int constructor below is the one that
         * sets it.
         */
        public RecommendedAppraisesBean() {
        }

        public RecommendedAppraisesBean(int itemtype) {
            itemType = itemtype;
        }
    }

    public static class ReplyBean extends BaseDataBean {
        public String content;
        public String time;
    }

    public static class DesignerBean extends BaseDataBean {
        public String designer_icon;

        public String designer_type;

        public String designer_id;

        public String realname;
    }

    /**
     * summary is an Object and the recommended lists are wildcard lists, so their element types
     * depend on what the parser supplies. The sample shows summary as null and tags as empty.
     */
    public static class UserBean extends BaseDataBean {
        /**
         * id : 592
         * type : 1
         * type_title : 出发吧精选
         * journal_no :
         * theme : ac
         * title : a
         * summary : null
         * is_recommend : 1
         * tags : []
         */

        public String id;
        public String type;
        public String type_title;
        public String journal_no;
        public String theme;
        public String title;
        public Object summary;
        public String is_recommend;
        public String cover_image;
        public String target_uri;

        public List<?> recommended_designers;
        public List<?> recommended_routes;
        public List<?>recommended_designer_ids;
        public List<?> recommended_route_ids;
        public String is_need_login;

        public List<String> tags;
    }
}
