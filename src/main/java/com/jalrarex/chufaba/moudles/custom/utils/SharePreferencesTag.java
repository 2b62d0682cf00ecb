/*
 * Collects the string keys that the rest of the app uses to save and read settings and user data,
 * so writers and readers share one spelling per entry. The class holds only static string fields
 * and has no logic. At runtime only the value matters, not the field name, so any change to a
 * value, even in spelling or case, makes data already saved under the old text unreachable through
 * that constant. Values must also stay distinct, or two constants would address the same entry.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

/**
 * SharePreferences 一些标签
 */
public class SharePreferencesTag {
    public static final String KEY_UID = "key_uid";
    /**
     * Values need not echo field names. KEY_UID stores under "key_uid", but this field stores
     * under "key_nickname" and KEY_MOBILE under plain "mobile", so check the value before relying
     * on a key.
     */
    public static final String KEY_NAME = "key_nickname";
    public static final String KEY_REALNAME = "key_realname";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_ICON = "key_icon";
    public static final String KEY_ICON_SMALL = "key_icon_small";
    public static final String KEY_EMAIL = "key_email";
    public static final String KEY_IS_DESIGNER = "key_is_designer";
    public static final String KEY_IS_NEW_USER = "key_is_new_user";//判断用户是否是新用户
    public static final String KEY_IS_TARGET_USER = "key_is_target_user";//判断用户是否是指定用户
    /**
     * From here some values switch to camelCase with no key_ prefix. Keys are case-sensitive, so
     * "designerApplyStatus" and "designerapplystatus" would be separate entries.
     */
    public static final String KEY_DESIGNER_APPLY_STATUS = "designerApplyStatus";

    public static final String KEY_DESIGNER_INCOME = "designerIncome";
    public static final String KEY_DESIGNER_TEL_NUMBER = "designerTelNumber";

    public static final String KEY_PRICING = "key_pricing";
    public static final String KEY_BOOKING = "key_booking";
    public static final String KEY_BOOKING_MARKER = "key_booking_marker";
    public static final String KEY_BOOKING_INTRO = "key_booking_intro";
    public static final String KEY_REQUIREMENT_CONFIRM = "key_requirement_confirm";
    public static final String KEY_ARTICLE_STATISTICS = "key_article_statistics";
    /**
     * Stored under "key_view_name", not "key_vip_name". Any code that reads this entry by literal
     * text must use the value exactly as written.
     */
    public static final String KEY_VIP_NAME = "key_view_name";
    public static final String KEY_OPEN_VIP_URL = "key_open_vip_url";//开通会员的链接地址
    public static final String KEY_VIP_END_TIME = "key_vip_end_time";//会员结束时间
    public static final String KEY_VIP_ID = "key_vip_id";
    public static final String KEY_VIP_DISCOUNT = "key_vip_discount";
    public static final String KEY_DEFAULT_VIP_ICON_URL = "key_default_vip_icon_url";
    public static final String KEY_VOUCHER_COUNT = "key_voucher_count";//代金券数量
    public static final String KEY_ALL_BOOKING_PRICING = "key_all_booking_pricing";//本地预约价格
    public static final String KEY_CUSTOMIZE_GOODS_RECOMMEND = "key_customize_goods_recommend";//定制产品的数量
    public static final String KEY_IS_APP_ORDER = "key_is_app_order";//表示是否存在APP订单的标识
    public static final String KEY_HAS_ORDER = "key_has_order";//表示是否存在订单的标识
    public static final String KEY_TRAVEL_FUND = "key_travel_fund";
    public static final String KEY_ZNM_VIP_RED = "key_znm_vip_red";//会员红点
    public static final String KEY_ZNM_ACTIVITY_RED = "key_znm_activity_red";//活动红点
    public static final String KEY_ZNM_CUSTOM_SERVER_RED = "key_znm_custom_server_red";
    public static final String KEY_ZNM_NOTIF_RED = "key_znm_conversation_notif_red";
    public static final String KEY_ZNM_TEL_NUMBER = "key_znm_tel_number";//官方电话号码


    /**
     * These are two separate entries, "key_current_version_code" and "version_code". Swapping the
     * constants would swap which stored value each caller reads.
     */
    public static final String KEY_CURRENT_VERSION_CODE = "key_current_version_code";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VIEWED_ABOUT_ZNM = "key_viewed_about_znm";
    public static final String KEY_RESERVE_ORDER = "key_reserve_order";
    /**
     * The value spells "positon", as do the three keys below it. Editing that spelling in the
     * value would detach anything already written under the old text.
     */
    public static final String KEY_ALLBOOK_ROUTE_CURRENT_POSITON = "key_allbook_route_current_positon";
    public static final String KEY_ALLBOOK_SORT_RULE_CURRENT_POSITON = "key_allbook_sort_rule_current_positon";
    public static final String KEY_BOOK_ROUTE_CURRENT_POSITON = "key_book_route_current_positon";
    public static final String KEY_PRICING_ROUTE_CURRENT_POSITON = "key_pricing_route_current_positon";
    public static final String KEY_MSG_REMIND_STATUS = "key_msg_remind_status";//消息中心的推送提醒
    public static final String KEY_CUSTOMIZED_ORDER_ID = "key_customized_order_id";//模版定制订单ID
    public static final String KEY_CUSTOMIZED_ORDER_INDEX = "key_customized_order_index";//规划师位置
    public static final String KEY_SHOWN_CERTIFICATE = "key_shown_certificate";//设计师等级
    public static final String APP_TYPE_IS_DESINER = "app_type_is_desiner";//是否是设计师入口登陆的APP
    /**
     * The value repeats the field name, upper case included, unlike the lower-case values around
     * it.
     */
    public static final String KEY_All_DEMAND_ID = "KEY_All_DEMAND_ID";//计划ID
    public static final String KEY_CUR_VERSION = "curVer";//判断用户是否有新版本
    public static final String KEY_ABOUT_ZNM = "aboutUrl";//关于页面的地址
    public static final String KEY_LOGIN_CODE = "key_login_code";
    public static final String KEY_MESSAGE_NOTICE_REMIND = "messageNoticeRemind";
    public static final String KEY_ROUTE_WAIT_CONFIRM_DIALOG = "key_route_wait_confirm_dialog";
    public static final String KEY_NO_DISTURB_MODE = "noDisturbMode";
    public static final String key_service_uri = "key_service_uri";
    /**
     * The field name reads ERGID while the value reads "regid". Callers refer to the field, but
     * storage sees only the value.
     */
    public static final String KEY_JPUSH_ERGID = "key_jpush_regid";

    public static final String KEY_USER_SERVICE_PROTOCOL="key_user_service_protocol";
    public static final String KEY_USER_PRIVACY_PROTOCOL="key_user_privacy_protocol";
    public static final String KEY_TRAVEL_FUND_URL="key_travel_fund_url";
    public static final String KEY_SAVE_ROUTE_HASH = "saveRouteHash";

    public static final String KEY_SHOW_RECEIVE_ORDER_WARNING = "showReceiveOrderWarning";
    public static final String KEY_RECEIVE_ORDER_WARNING="receiveOrderWarning";
    public static final String KEY_RECEIVE_WARNING = "key_receive_warning";

    /**
     * These three fields lack final, as do the four RY_ fields and the last two String fields near
     * the end. Any code may reassign them at runtime. They are not compile-time constants, so
     * callers read their current value each time instead of having it copied in at compile time.
     */
    public static String KEY_MSG_INFO = "msg_info";
    public static String KEY_MSG_NOTICE = "msg_notice";
    public static String KEY_MSG_MIAO = "msg_miao";

    public static final String KEY_ORDERS_DESIGNER_CHANGE = "key_orders_designer_change";//中途换设计师的标志

    public static final String key_news_title = "key_news_title";
    public static final String key_news_time = "key_news_time";
    public static final String key_notice_title = "key_notice_title";
    public static final String key_notice_time = "key_notice_time";
    public static final String key_miao_title = "key_miao_title";
    public static final String key_miao_icon = "key_miao_icon";
    public static final String key_miao_time = "key_miao_time";
    public static final String key_my_header_bg = "key_my_header_bg";


    public static final String KEY_XG_TOKEN = "key_xg_token";//信鸽的TOKEN值
    /**
     * The field name and the value are spelled differently. The entry lives under "shareZnm".
     */
    public static final String KEY_SHAER_ZNM_INFO = "shareZnm";//分享的信息
    public static final String key_disclaimer = "key_disclaimer";//注册页 - 免责声明 链接
    public static final String key_user_access_protocol = "key_user_access_protocol";//注册页 - 用户接入协议 链接


    public static final String KEY_SHOW_CHOOSE_DATE_GUIDE_LAYER = "showChooseDateGuideLayer";
    public static final String KEY_SHOW_PRICING_GUIDE_LAYER = "showPricingGuideLayer";
    public static final String KEY_SHOW_VIEW_REQUIREMENT_GUIDE_LAYER = "showViewRequirementGuideLayer";
    public static final String KEY_SHOW_RESERVE_LIST_GUIDE_LAYER = "showReserveListGuideLayer";

    public static final String KEY_CUSTOMIZED_DIALOG_COUNT_TIME = "key_customized_dialog_count_time";

    /**
     * This field is not final. Reassigning it changes the key for every later read and write that
     * goes through it.
     */
    public static String RY_TOKEN = "rongyun_token";
    public static String RY_UID = "rongyun_uid";
    public static String RY_NAME = "rongyun_name";
    public static String RY_ICON = "rongyun_icon";
    public static final String is_LOVE_APP = "is_love_app";//是否给个好评
    public static final String key_phone_text = "key_phone_text";//智能定制拨打客服弹框文字
    public static final String key_push_tel_order = "key_push_tel_order";//自定义通知--点击打电话的订单id
    public static final String key_push_status_order = "key_push_status_order";//自定义通知--支持的订单状态
    public static final String key_push_route_order = "key_push_route_order";//自定义通知--需要跳转到路线的订单id
    public static final String key_push_type_order = "key_push_type_order";//自定义通知--判断需要跳转到哪里
    public static final String key_push_door_order = "key_push_door_order";//自定义通知--上门服务需要推送注册码的订单id
    public static final String key_route_text = "key_route_text";//路线规划师强制引导弹框文字
    public static final String key_facetoface_text = "key_facetoface_text";//一对一规划师强制引导弹框文字
    public static final String key_rights_url = "key_rights_url";
    public static final String key_route_order = "key_route_order";
    public static final String key_tel_order = "key_tel_order";
    public static final String key_apply_url = "key_apply_url";
    public static final String key_apply_fail_url = "key_apply_fail_url";
    public static final String key_apply_waiting_url = "key_apply_waiting_url";
    public static final String key_income_into_url = "key_income_into_url";

    public static final String KEY_NEW_USER_FREE_CUSTOMIZE = "key_new_user_free_customize";//新用户分享免费定制--路线跳转
    public static final String KEY_FREE_CUSTOMIZE_DETAIL_URL = "key_free_customize_detail_url";//新用户分享免费定制--详情页面

    public static final String KEY_FREE_CUSTOMIZE_PATH = "key_free_customize_path";

    /**
     * The field name says DIALOG, but the stored key is "showClosedOrderInfo".
     */
    public static final String KEY_SHOW_CLOSED_ORDER_DIALOG = "showClosedOrderInfo";//是不是显示过订单关闭提示框
    public static final String KEY_ORDER_PUSH_REMIND = "orderPushRemind";
    public static final String key_custom_clause = "key_custom_clause";//路线定制自定义已阅读协议
    public static final String key_appraiseImg = "appraiseImg";//评价有礼

    public static final String KEY_SHOW_DESIGNER_LEVEL_INTRODUCE = "key_show_designer_level_introduce";
    /**
     * The field name spells REWRAD and the value spells reward. Only the value matters at runtime.
     */
    public static final String KEY_SHOW_SHARE_REWRAD_BUBBLE = "key_show_share_reward_bubble";
    /**
     * The value ends in an underscore, like KEY_HAS_COMMENT_WAIT_SUBMIT below. Used alone it is
     * still a complete key, so any per-item suffix would have to be appended by the caller.
     */
    public static final String KEY_SHOW_CONFIRM_ROUTE_DIALOG = "key_show_confirm_route_dialog_";
    public static final String KEY_SHOW_CONFIRM_ROUTE_TIME = "key_show_confirm_route_time";


    public static final String KEY_HW_PUSH_TOKEN = "key_hw_push_token";

    public static final String KEY_DESIGNER_ANNOUNCEMENT = "designerAnnouncement";
    public static final String KEY_NEW_MSG_NOTICE = "newMsgNotice";

    /**
     * This value ends in an underscore too, so text appended to it forms keys separate from the
     * bare value.
     */
    public static final String KEY_HAS_COMMENT_WAIT_SUBMIT="hasCommentWaitSubmit_";

    public static final String KEY_NEW_USER_AWARD_VALUE="key_new_user_award_value";
    public static final String KEY_NEW_USER_AWARD_TEXT_ICON="key_new_user_award_text_icon";
    public static final String KEY_FREE_CUSTOMIZE_BUBBLE_ICON="key_free_customize_bubble_icon";

    public static final String HAS_DAILY = "has_daily";

    public static final String KEY_MI_PUSH_REGID = "key_mi_push_regid";

    public static final String KEY_USER_ENTER_TIME="key_user_enter_time";

    /**
     * The value drops the field name's ID ending and reads "key_vip_customer_service".
     */
    public static final String KEY_VIP_CUSTOMER_SERVICE_ID="key_vip_customer_service";

    public static final String key_booking_protocol="key_booking_protocol";
    /**
     * This field and the next one are not final, so reassigning either one redirects all later
     * lookups through it.
     */
    public static String KEY_HOME_ACTIVIEY_FLAG="homeActivityFlag";
    public static String KEY_SHOULD_HAS_MSG="shouldHasMsg";

    public static final String key_door_order = "key_door_order";

}
