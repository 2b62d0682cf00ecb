/*
 * Response model for a requirement detail page. Its data is one RequirementDetailInfoBean holding
 * a DemandBean, which splits the request into BaseBean, SchedulingBean and DestineBean, plus a
 * reference route and a change list reused from RequirementBean.ModifyRecordBean. Most String and
 * List fields in the three demand classes start as "" or an empty ArrayList, so reading them
 * before anything assigns a value gives no null. The fields declared without an initializer start
 * null: custom_type, play_other, the _note fields, and guide, bus and meals _scheduled. Status and
 * count values are kept as strings.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @description:需求详情页面bean
 */

public class RequirementInfoBean extends BaseProtocolBean {

    public RequirementDetailInfoBean data;

    public static class RequirementDetailInfoBean extends BaseDataBean {

        //商品类型
        public static final String ORDER_TYPE_GROUP = "8";

        public DemandBean demand;

        /**
         * An ArrayList here, while RequirementBean's conf of the same name is a String array.
         */
        public ArrayList<String> conf;

        /**
         * 答复情况统计
         */
        public String count;

        public String day_num;

        //去提交行程状态
        public String status;

        public String url;
        public RouteInfoBean ref_route;
        /**
         * Reuses RequirementBean's record type, whose only constructor takes four arguments.
         */
        public ArrayList<RequirementBean.ModifyRecordBean> list;
        /** 10全款 20定金**/
        public String child_status;
        public String order_status;
        public String order_type;
    }

    public static class DemandBean extends BaseDataBean {
        public SchedulingBean scheduling;
        public BaseBean base;
        public DestineBean destine;
    }

    /*行程基本信息*/
    public static class BaseBean extends BaseDataBean {
        /**
         * The counts and dates are strings starting as "", so an unset count is "" rather than 0.
         */
        public String start_date = "";
        public String end_date = "";
        public String people_num = "";
        public String adult_num = "";
        public String elderly_num = "";
        public String children_num = "";
        public String baby_num = "";
        /**
         * The one field in this class without an initializer, so it starts null while its siblings
         * start "".
         */
        public String custom_type;
        public String trip_budget = "";
        // 0: 豪华型1000元以内, 40: 舒适型800元以内, 10: 节俭型500元以内, 30: 青鸟性300元以内, 20: 背包型200元以内, -1: 自定义
        public String budget_tag = "";
        /* 自定义预算金额 */
        public String per_budget = "";
        /* 英文手册 */
        public String english = "";
        /* 订单第一联系人 */
        public String order_contact = "";
        /* 联系人性别 */
        public String contact_sex = "";
        /* 联系电话 */
        public String order_phone = "";
        public String gravida_num = "";
        /* 					预算范围：[800, 1000, 1200, 1500, 2000] 						*/
        public List<String> budget_text = new ArrayList<>();
        /* 0 可修改 1 禁止修改 */
        public String can_edit_date = "";

        /**
         * This list and target_city both start empty rather than null.
         */
        public List<String> start_city = new ArrayList<>();
        public List<String> target_city = new ArrayList<>();
    }

    /* 我的行程安排 */

    public static class SchedulingBean extends BaseDataBean {
        public String trip_rhythm = "";
        public String food_other = "";
        public String shop_demand = "";
        public String shop_other = "";
        public String guide_demand = "";
        public String guide_other = "";
        public String place_tag1 = "";

        /**
         * All four preference lists start empty, so adding to them needs no null check.
         */
        public List<String> trip_prefer = new ArrayList<>();
        public List<String> traffic_demand = new ArrayList<>();
        public List<String> play_prefer = new ArrayList<>();
        public List<String> food_prefer = new ArrayList<>();

        /**
         * No initializer, unlike the other fields of this class, so it starts null.
         */
        public String play_other;
    }

    /* 其他预定事项 */
    public static class DestineBean extends BaseDataBean {
        public String destine_mark = "";
        /*是否办理签证已办理未办理				*/
        public String is_visa = "";
        /**
         * Starts null, while is_visa starts "". The same holds for the other _note fields below.
         */
        public String is_visa_note;
        /*从哪儿订					*/
        public String book_route = "";
        /*主账户/购买平台					*/
        public String space_flight = "";
        /*是否是套餐					*/
        public String is_package = "";
        /*航班预定					*/
        public String flight_scheduled = "";
        public String flight_scheduled_note;
        /*	去程航班日期 					*/
        public String takeoff_time = "";
        /*	去程航班信息  					*/
        public String flight_number = "";
        /*	返程航班日期 					*/
        public String flight_turn = "";
        /*	返程航班信息 					*/
        public String turn_number = "";
        /*	酒店 					*/
        public String hotel_scheduled = "";
        public String hotel_scheduled_note;
        /*	酒店分类 					*/
        public String hotel_tag1 = "";
        /*	酒店分类 					*/
        public String hotel_tag2_other = "";
        /*	房间偏好 					*/
        public String room_prefer = "";
        /**
         * These three fields hold one hotel directly, while hotel_reserved_array below can hold
         * any number of HotelReservedArrayBean entries.
         */
        public String hotel_name1 = "";
        public String hotel_start1 = "";
        public String hotel_end1 = "";

        /**
         * This field, its note and the bus and meals pairs below have no initializer, so they
         * start null.
         */
        public String guide_scheduled;
        public String guide_scheduled_note;
        public String bus_scheduled;
        public String bus_scheduled_note;
        public String meals_scheduled;
        public String meals_scheduled_note;
        public String ticket_play_note;
        public String travel_insurance_note;

        public String ticket_play = "";
        public String travel_insurance = "";
        /**
         * Starts as an empty list.
         */
        public List<HotelReservedArrayBean> hotel_reserved_array = new ArrayList<HotelReservedArrayBean>();

    }

    /**
     * Its fields have no initializers, so each starts null.
     */
    public static class HotelReservedArrayBean extends BaseDataBean {
        public String hotel_name;
        public String hotel_start;
        public String hotel_end;
    }

    /**
     * Shares its simple name with the top-level RouteInfoBean in this package. Inside this file
     * the nested class takes precedence, so ref_route has this type.
     */
    public static class RouteInfoBean extends BaseDataBean {
        /**
         * 路线ID
         **/
        public String route_hash;
        /**
         * 路线名称
         **/
        public String route_title;
        /**
         * 路线图片url
         **/
        public String route_icon;
        /**
         * 我的行程路线ID
         **/
        public String trip_route_id;
        /**
         * 路线链接
         **/
        public String route_url;
    }
}
