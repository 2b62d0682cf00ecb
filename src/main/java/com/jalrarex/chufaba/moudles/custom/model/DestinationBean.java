/*
 * Carries the state of destination selection together with the context of a customization: a list
 * of DestinationItemBean places, plus the chosen designer, routes, studio summary, package, dates
 * and requirement details. customizeType and item_customizeType are private ints reached through
 * accessors. The adjacent comments list the CUSTOMIZE_ and ITEM_CUSTOMIZE_ constants as their
 * values, but the setters accept any int. getRouteCustomType maps a route type bit field to a free
 * or group value.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DestinationBean extends BaseBean {

    public int code;
    public String msg;
    public ArrayList<DestinationItemBean> data;
    public int hasOrder;
    public String packageName;
    public String packagePrice;
    public String packageId;
    public String vouchersMax;
    public DesignerHomeBean.DesignerHomeItemBean designerBean;
    public DateBean dateBean;
    public RequirementBean requirementBean;
    public String dayCount;
    public boolean isChangeDesigner;
    public String order_id;
    public HomeDataBean.RouteInfoBean routeInfo;
    /**
     * routeInfo and routeInfoBean are independent fields of the same type; setting one does not
     * fill the other.
     */
    public HomeDataBean.RouteInfoBean routeInfoBean;
    public StudioDetailBean.SummaryBean summary;
    public String designer_id;
    public ServiceLevelBean.ServiceLevelItemBean serviceLevelList;

    //定制类型：1隅游设计师定制，2品牌独立设计师定制，3从旅程进入定制
    public final int CUSTOMIZE_NORMAL = 0;
    public final int CUSTOMIZE_DESIGNER = 1;
    public final int CUSTOMIZE_BRAND = 2;
    public final int CUSTOMNIZE_ROUTE = 3;
    /**
     * Starts at 0, which equals CUSTOMIZE_NORMAL. setCustomizeType stores its argument without
     * checking it against these constants.
     */
    private int customizeType;
    //定制选项：1：免费行程规划，2：跟团，3：邀约设计师
    public final int ITEM_CUSTOMIZE_FREE_WALKER = 1;
    public final int ITEM_CUSTOMIZE_PACK_BUS = 2;
    public final int ITEM_CUSTOMIZE_INVITING = 3;
    /**
     * Starts at 0, which matches none of the three option constants, until setItemCustomizeType
     * stores a value.
     */
    private int item_customizeType;

    //从旅程定制，是否是跟团定制
    public final int ROUTE_CUSTOM_TYPE_NONE = 0;
    public final int ROUTE_CUSTOM_TYPE_FREE = 1;
    public final int ROUTE_CUSTOM_TYPE_GROUP = 2;

    /**
     * index starts at -1, a value no list position can take, while the other int fields start at 0
     * and searchKey starts at null.
     */
    public DestinationBean() {
        index = -1;
    }

    /**
     * Stores the given list itself, not a copy. null is accepted and leaves data null.
     */
    public void setData(ArrayList<DestinationItemBean> dataList) {
        this.data = dataList;
    }

    public String searchKey;
    public int index;

    public int getCustomizeType() {
        return customizeType;
    }

    public void setCustomizeType(int customizeType) {
        this.customizeType = customizeType;
    }

    public int getItemCustomizeType() {
        return item_customizeType;
    }

    public void setItemCustomizeType(int customizeType) {
        this.item_customizeType = customizeType;
    }


    /**
     * Reads only its argument, never the bean's state, and tests the bit of value 16. For example,
     * 24&16=16 gives ROUTE_CUSTOM_TYPE_GROUP (2), and 8&16=0 gives ROUTE_CUSTOM_TYPE_FREE (1).
     * ROUTE_CUSTOM_TYPE_NONE is never returned.
     */
    public int getRouteCustomType(int type) {
        if((type&16) != 0 )
            return ROUTE_CUSTOM_TYPE_GROUP;
        else
            return ROUTE_CUSTOM_TYPE_FREE;
    }

    /**
     * Traveller counts and the budget are kept as strings, so any arithmetic needs parsing first.
     * On a fresh instance booking is the only field that is not null, since it starts as an empty
     * list.
     */
    public static class RequirementBean extends BaseDataBean {
        /**
         * start_city : 北京
         * destine_mark : 西班牙,意大利
         * per_budget_text : 1万-2万
         * per_budget : 1
         * booking : ["供应商代订"]
         * custom_title : 在巴黎的月亮上行走
         * adult_num : 1
         * children_num : 2
         * elderly_num : 3
         * custom_type : 隅游设计师定制
         */

        public String start_city;
        public String destine_mark;
        public String per_budget_text;
        public String per_budget;
        public String adult_num;
        public String children_num;
        public String elderly_num;
        public String custom_type;
        public String custom_service_provider;
        public String custom_title;

        public List<String> booking = new ArrayList<>();
    }

    /**
     * LayoutType is 2 after every constructor except DestinationItemBean(int), which overwrites
     * it. Later it changes only through setLayoutType.
     */
    public static class DestinationItemBean implements Serializable {
        /**
         * This static constant is not compared with all_area anywhere in this class.
         */
        public static final String PLACE_TYPE_ALL_AREA = "1";
        public int LayoutType = 2;

        public String all_area;
        public String getPlace_id() {
            return place_id;
        }

        public void setPlace_id(String place_id) {
            this.place_id = place_id;
        }

        public String place_id;

        public String getPlace_name_cn() {
            return place_name_cn;
        }

        public void setPlace_name_cn(String place_name_cn) {
            this.place_name_cn = place_name_cn;
        }

        public String getPlace_name_en() {
            return place_name_en;
        }

        public void setPlace_name_en(String place_name_en) {
            this.place_name_en = place_name_en;
        }

        public String getPlace_img() {
            return place_img;
        }

        public void setPlace_img(String place_img) {
            this.place_img = place_img;
        }

        public String getIs_subject() {
            return is_subject;
        }

        public void setIs_subject(String is_subject) {
            this.is_subject = is_subject;
        }

        /**
         * isSelected is also public, so this getter, setSelected and direct access all share one
         * field.
         */
        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String place_name_cn;
        public String place_name_en;
        public String place_img;
        public String is_subject;
        public String info;

        public boolean isSelected;

        public DestinationItemBean() {
        }

        public DestinationItemBean(int type) {
            LayoutType = type;
        }

        /**
         * Fills only place_id and place_name_cn. place_name_en, place_img, is_subject, info and
         * all_area stay null, and isSelected stays false.
         */
        public DestinationItemBean(String place_id, String place_name_cn) {
            this.place_id = place_id;
            this.place_name_cn = place_name_cn;
        }

        public DestinationItemBean(String place_id, String place_name_cn, String place_name_en, String place_img,
                                   String is_subject, boolean isSelected) {
            this.place_id = place_id;
            this.place_name_cn = place_name_cn;
            this.place_name_en = place_name_en;
            this.place_img = place_img;
            this.is_subject = is_subject;
            this.isSelected = isSelected;
        }

        public int getLayoutType() {
            return LayoutType;
        }

        public void setLayoutType(int type) {
            LayoutType = type;
        }
    }
}
