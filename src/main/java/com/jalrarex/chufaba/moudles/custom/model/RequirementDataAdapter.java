/*
 * Turns a travel requirement detail into labelled display rows and supplies the option tables
 * behind its pick-lists. A static block fills code-to-label maps; `initData` reads
 * `detail.demand`, looks each code up in those maps and adds `ItemBean` rows to the three lists of
 * a `DemandInfoBean`. Private helpers build the multi-line values: most join the non-empty parts
 * with "&" and split on it again. `getMenuData` hands the same shared maps to callers as
 * `ItemMenu` choice sets, and the public string helpers join selected codes or values for display.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import android.content.Context;
import android.text.TextUtils;

import com.jalrarex.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static tables and helpers. The `KEY_*` constants serve both as row labels in
 * `initData` and as the lookup keys accepted by `getMenuData`, `listToString` and `getTextById`,
 * so renaming one changes every place that matches on it.
 */
public class RequirementDataAdapter {
    public static final String KEY_GENDER = "性别";
    public static final String KEY_NAME = "联系人";
    public static final String KEY_TELEPHONE = "联系电话";
    public static final String KEY_START_CITY = "出发城市";
    public static final String KEY_TARGET_CITY = "目的地";
    public static final String KEY_TRAVEL_TIME = "出行时间";
    public static final String KEY_PEOPLE_NUM = "旅行人数";
    public static final String KEY_COMMENT = "需求备注";

    public static final String KEY_CUSTOM_THEME = "定制主题";
    public static final String KEY_CHILDREN_NUM = "儿童";
    public static final String KEY_ADULT_NUM = "成人";
    public static final String KEY_BUDGET = "人均预算";
    public static final String KEY_STROKE_RHYTHM = "行程节奏";
    public static final String KEY_TRAFFIC = "交通要求";
    public static final String KEY_TRAVEL = "游玩偏好";
    public static final String KEY_DIET = "饮食偏好";
    public static final String KEY_SHOPPING = "购物要求";

    public static final String KEY_AIR_TICKET = "机票预订";
    public static final String KEY_HOTEL = "住宿预订";
    public static final String KEY_PLAY = "门票预订";
    public static final String KEY_DINING_ARRANGEMENT = "用餐安排";
    public static final String KEY_LOCAL_CAR = "当地用车";
    public static final String KEY_ACCOMPANY = "地陪要求";
    public static final String KEY_TRAVEL_INSURANCE = "保险办理";
    public static final String KEY_FOLLOW_GUIDOR = "随行导游";
    public static final String KEY_VISA = "签证办理";
    public static final String KEY_OTHER = "其它";

    /**
     * Each map below turns a server code string into its display label. They are public, static
     * and mutable, so one instance is shared by every menu and row built here.
     */
    public static Map<String, String> genderMap;
    public static Map<String, String> dateMap;
    public static Map<String, String> customTheme;
    public static Map<String, String> budgetMap;
    public static Map<String, String> groupBudgetMap;
    public static Map<String, String> strokeRhythmMap;
    public static Map<String, String> trafficMap;
    public static Map<String, String> travelMap;
    public static Map<String, String> dietMap;
    public static Map<String, String> shoppingMap;
    public static Map<String, String> visaMap;
    public static Map<String, String> scheduleMap;
    public static Map<String, String> guideMap;
    public static Map<String, String> reserveMap;
    public static Map<String, String> flightSeatMap;
    public static Map<String, String> flightTimeMap;
    public static Map<String, String> flightTurnMap;
    public static Map<String, String> hotelTypeMap;
    public static Map<String, String> playOrInsuranceMap;

    /**
     * An `order_type` equal to this value selects the group variant in `initData`: it adds the
     * theme, local car, guide and meals rows, uses `groupBudgetMap` and drops the traffic and
     * accompany rows.
     */
    public static final String ORDER_TYPE_GROUP = "8";

    static {
        // The fields have no initializers, so they are still null when this block runs during
        // class initialization, and each map is built exactly once. `LinkedHashMap` keeps
        // insertion order, so menus built from these maps list options in the order of the `put`
        // calls.
        if (genderMap == null) {
            genderMap = new LinkedHashMap<>();
            genderMap.put("1", "男");
            genderMap.put("2", "女");
        }
        if (dateMap == null) {
            dateMap = new LinkedHashMap<>();
            dateMap.put("1", "可调整");
            dateMap.put("2", "不可调整");
        }
        if (customTheme == null) {
            customTheme = new LinkedHashMap<>();
            customTheme.put("1", "家庭出游");
            customTheme.put("2", "朋友约伴");
            customTheme.put("3", "班级游学");
            customTheme.put("4", "公司团建");
        }
        if (budgetMap == null) {
            budgetMap = new LinkedHashMap<>();
            budgetMap.put("1", "5000元以内/人");
            budgetMap.put("2", "5000-10000元/人");
            budgetMap.put("3", "10000-15000元/人");
            budgetMap.put("4", "15000-25000元/人");
            budgetMap.put("5", "25000-35000元/人");
            budgetMap.put("6", "35000元以上/人");
        }
        if (groupBudgetMap == null) {
            groupBudgetMap = new LinkedHashMap<>();
            // This uses its own code range: the same code means a different budget here than in
            // `budgetMap`. For example, "4" is 5000-10000 here but 15000-25000 there, so a code
            // must be read against the map that matches the order type.
            groupBudgetMap.put("1", "1000元以内/人");
            groupBudgetMap.put("2", "1000-3000元/人");
            groupBudgetMap.put("3", "3000-5000元/人");
            groupBudgetMap.put("4", "5000-10000元/人");
            groupBudgetMap.put("5", "10000-15000元/人");
            groupBudgetMap.put("6", "15000-25000元/人");
            groupBudgetMap.put("7", "25000-35000元/人");
            groupBudgetMap.put("8", "35000元以上/人");
            groupBudgetMap.put("9", "无明确预算");
        }
        if (strokeRhythmMap == null) {
            strokeRhythmMap = new LinkedHashMap<>();
            strokeRhythmMap.put("1", "宽松");
            strokeRhythmMap.put("2", "舒适");
            strokeRhythmMap.put("3", "紧凑");
        }
        if (trafficMap == null) {
            trafficMap = new LinkedHashMap<>();
            trafficMap.put("1", "公共交通");
            trafficMap.put("2", "接送机");
            trafficMap.put("3", "包车");
            trafficMap.put("4", "租车自驾");
        }
        if (travelMap == null) {
            travelMap = new LinkedHashMap<>();
            travelMap.put("1", "地标建筑");
            travelMap.put("2", "购物中心");
            travelMap.put("3", "艺术场馆");
            travelMap.put("4", "知名学府");
            travelMap.put("5", "主题乐园");
            travelMap.put("6", "潮流酒吧");
            travelMap.put("7", "极限运动");
            travelMap.put("8", "知名景点");
            travelMap.put("9", "菜/鱼市场");
            travelMap.put("10", "名人故居");
            travelMap.put("11", "大型超市");
            // Code "50" is not contiguous with 1-11; it is still shown last because of insertion
            // order. `dietMap` does the same.
            travelMap.put("50", "其它");
        }
        if (dietMap == null) {
            dietMap = new LinkedHashMap<>();
            dietMap.put("1", "当地特色美食");
            dietMap.put("2", "网红餐厅");
            dietMap.put("3", "中餐厅");
            dietMap.put("4", "米其林餐厅");
            dietMap.put("5", "文艺咖啡馆");
            dietMap.put("6", "夜市小吃");
            dietMap.put("50", "其它");
        }
        if (shoppingMap == null) {
            shoppingMap = new LinkedHashMap<>();
            shoppingMap.put("1", "无需推荐");
            shoppingMap.put("2", "需要推荐");
        }
        if (visaMap == null) {
            visaMap = new LinkedHashMap<>();
            visaMap.put("1", "需要");
            visaMap.put("2", "自行办理");
            visaMap.put("3", "已办理");
            visaMap.put("4", "不需要");
        }
        if (scheduleMap == null) {
            scheduleMap = new LinkedHashMap<>();
            scheduleMap.put("1", "需要");
            scheduleMap.put("2", "已预订");
            scheduleMap.put("3", "不需要");
            // Codes "3" and "4" carry the same label, so turning a label back into a code by value
            // can't tell them apart.
            scheduleMap.put("4", "不需要");
        }
        if (flightSeatMap == null) {
            flightSeatMap = new LinkedHashMap<>();
            flightSeatMap.put("1", "经济舱");
            flightSeatMap.put("2", "头等舱");
            flightSeatMap.put("3", "商务舱");
        }
        if (flightTimeMap == null) {
            flightTimeMap = new LinkedHashMap<>();
            flightTimeMap.put("1", "无需求");
            flightTimeMap.put("2", "上午（6-12点）");
            flightTimeMap.put("3", "下午（12-18点）");
            flightTimeMap.put("4", "晚上（18-24点）");
        }
        if (flightTurnMap == null) {
            flightTurnMap = new LinkedHashMap<>();
            flightTurnMap.put("1", "是");
            flightTurnMap.put("2", "否");
        }
        if (hotelTypeMap == null) {
            hotelTypeMap = new LinkedHashMap<>();
            hotelTypeMap.put("1", "无特殊需求");
            hotelTypeMap.put("2", "酒店");
            hotelTypeMap.put("3", "民宿");
            hotelTypeMap.put("4", "度假村/别墅");
        }
        if (playOrInsuranceMap == null) {
            playOrInsuranceMap = new LinkedHashMap<>();
            playOrInsuranceMap.put("1", "需要");
            playOrInsuranceMap.put("2", "定制师推荐，自行预订");
            playOrInsuranceMap.put("3", "不需要");
            playOrInsuranceMap.put("4", "不需要");
        }
        if (guideMap == null) {
            guideMap = new LinkedHashMap<>();
            guideMap.put("1", "不需要");
            guideMap.put("2", "当地人向导");
            guideMap.put("3", "职业导游");
        }
        // Only codes "1" and "4" exist here. Any other stored code maps to null, and
        // `getRequirementInfo` then leaves the status line out.
        if (reserveMap == null) {
            reserveMap = new LinkedHashMap<>();
            reserveMap.put("1", "需要");
            reserveMap.put("4", "不需要");
        }
    }

    /**
     * Groups the display rows into three sections. `initData` fills them: contact and trip basics,
     * itinerary preferences, then booking needs. The lists start empty, so a detail without a
     * demand yields three empty sections rather than nulls.
     */
    public static class DemandInfoBean extends BaseDataBean {
        public List<ItemBean> baseInfo = new ArrayList<>();
        public List<ItemBean> scheduleInfo = new ArrayList<>();
        public List<ItemBean> otherInfo = new ArrayList<>();
    }

    /**
     * One display row. `value` holds one or more lines to show under `key`. `ids`, when set, holds
     * the raw code that produced the label, so the selection can be recovered without a reverse
     * lookup. Every row built in this file uses type 1.
     */
    public static class ItemBean extends BaseDataBean {
        public int type;
        public String key;
        public String[] value;
        public String[] ids;

        public ItemBean(int type, String key, String[] value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }

        public ItemBean(int type, String key, String[] value, String[] ids) {
            this.type = type;
            this.key = key;
            this.value = value;
            this.ids = ids;
        }
    }

    /**
     * A choice set for one requirement field. `menus` is one of the shared static maps itself, not
     * a copy, so changing it changes that table for every other user too.
     */
    public static class ItemMenu extends BaseDataBean {
        /**
         * true：单选   false：多选
         */
        public boolean isSingle;
        public Map<String, String> menus;

        public ItemMenu(boolean isSingle, Map<String, String> menus) {
            this.isSingle = isSingle;
            this.menus = menus;
        }
    }

    /**
     * Picks the option table for a field label. Keys without a menu, such as the contact fields,
     * return null, so callers must handle null. For `KEY_BUDGET`, `isGroup` selects between the
     * 9-option group table and the 6-option regular table. Traffic, travel and diet are
     * multi-select; every other listed key is single-select.
     */
    public static ItemMenu getMenuData(String key, boolean isGroup) {
        ItemMenu data = null;
        if (KEY_CUSTOM_THEME.equals(key)) {
            data = new ItemMenu(true, customTheme);
        } else if (KEY_BUDGET.equals(key)) {
            data = isGroup ? new ItemMenu(true, groupBudgetMap) : new ItemMenu(true, budgetMap);
        } else if (KEY_STROKE_RHYTHM.equals(key)) {
            data = new ItemMenu(true, strokeRhythmMap);
        } else if (KEY_TRAFFIC.equals(key)) {
            data = new ItemMenu(false, trafficMap);
        } else if (KEY_TRAVEL.equals(key)) {
            data = new ItemMenu(false, travelMap);
        } else if (KEY_DIET.equals(key)) {
            data = new ItemMenu(false, dietMap);
        } else if (KEY_SHOPPING.equals(key)) {
            data = new ItemMenu(true, shoppingMap);
        } else if (KEY_ACCOMPANY.equals(key)) {
            data = new ItemMenu(true, guideMap);
        } else if (KEY_VISA.equals(key)) {
            data = new ItemMenu(true, visaMap);
        } else if (KEY_AIR_TICKET.equals(key)) {
            // Air ticket and hotel share `scheduleMap`, so both offer the same four status codes.
            data = new ItemMenu(true, scheduleMap);
        } else if (KEY_HOTEL.equals(key)) {
            data = new ItemMenu(true, scheduleMap);
        }
        return data;
    }

    /**
     * Same mapping as the two-argument overload with `isGroup` false: `context` is not read, and
     * `KEY_BUDGET` always gets `budgetMap`.
     */
    public static ItemMenu getMenuData(Context context, String key) {
        ItemMenu data = null;
        if (KEY_CUSTOM_THEME.equals(key)) {
            data = new ItemMenu(true, customTheme);
        } else if (KEY_BUDGET.equals(key)) {
            data = new ItemMenu(true, budgetMap);
        } else if (KEY_STROKE_RHYTHM.equals(key)) {
            data = new ItemMenu(true, strokeRhythmMap);
        } else if (KEY_TRAFFIC.equals(key)) {
            data = new ItemMenu(false, trafficMap);
        } else if (KEY_TRAVEL.equals(key)) {
            data = new ItemMenu(false, travelMap);
        } else if (KEY_DIET.equals(key)) {
            data = new ItemMenu(false, dietMap);
        } else if (KEY_SHOPPING.equals(key)) {
            data = new ItemMenu(true, shoppingMap);
        } else if (KEY_ACCOMPANY.equals(key)) {
            data = new ItemMenu(true, guideMap);
        } else if (KEY_VISA.equals(key)) {
            data = new ItemMenu(true, visaMap);
        } else if (KEY_AIR_TICKET.equals(key)) {
            data = new ItemMenu(true, scheduleMap);
        } else if (KEY_HOTEL.equals(key)) {
            data = new ItemMenu(true, scheduleMap);
        }
        return data;
    }

    /**
     * Builds the display model from a detail. The `detail` bean itself is changed: a null base,
     * scheduling or destine is replaced by an empty instance, so the later field reads get nulls
     * rather than failing. Map lookups of missing or unknown codes yield null values in a row. The
     * order in which rows are added is the display order.
     */
    public static DemandInfoBean initData(RequirementInfoBean.RequirementDetailInfoBean detail) {
        DemandInfoBean data = new DemandInfoBean();

        if (detail.demand != null) {
            if (detail.demand.base == null) {
                detail.demand.base = new RequirementInfoBean.BaseBean();
            }
            data.baseInfo.add(new ItemBean(1, KEY_NAME, new String[]{detail.demand.base.order_contact}));
            // Puts the gender label in `value` and the raw `contact_sex` code in `ids`, so an
            // editor can preselect the stored choice.
            data.baseInfo.add(new ItemBean(1, KEY_GENDER, new String[]{genderMap.get(detail.demand.base.contact_sex)}, new String[]{detail.demand.base.contact_sex}));
            data.baseInfo.add(new ItemBean(1, KEY_TELEPHONE, new String[]{detail.demand.base.order_phone}));
            // Only the first start city is shown. An empty or null list gives "", not null.
            data.baseInfo.add(new ItemBean(1, KEY_START_CITY, new String[]{ListUtils.isEmpty(detail.demand.base.start_city) ? "" : detail.demand.base.start_city.get(0)}));
            // Passing a null item type makes `listToString` join the city names as they are, with
            // no map lookup.
            data.baseInfo.add(new ItemBean(1, KEY_TARGET_CITY, new String[]{listToString(detail.demand.base.target_city, "、", null)}));
            // Two lines: the date range, then whether it can be adjusted. If a date is null it
            // prints as "null", because string concatenation is used.
            data.baseInfo.add(new ItemBean(1, KEY_TRAVEL_TIME, new String[]{detail.demand.base.start_date + "-" + detail.demand.base.end_date, dateMap.get(detail.demand.base.can_edit_date)}));
            if (ORDER_TYPE_GROUP.equals(detail.order_type)) {
                data.baseInfo.add(new ItemBean(1, KEY_CUSTOM_THEME, new String[]{customTheme.get(detail.demand.base.custom_type)}));
            }
            data.baseInfo.add(new ItemBean(1, KEY_ADULT_NUM, new String[]{detail.demand.base.adult_num}));
            data.baseInfo.add(new ItemBean(1, KEY_CHILDREN_NUM, new String[]{detail.demand.base.children_num}));
            // The first line adds the unit suffix only when `people_num` is non-empty. The second
            // line breaks the party down, for example "成人2，儿童1" for adult "2" and children "1",
            // with zero counts omitted.
            data.baseInfo.add(new ItemBean(1, KEY_PEOPLE_NUM, new String[]{(!TextUtils.isEmpty(detail.demand.base.people_num) ? detail.demand.base.people_num + "位" : ""), getTouristsMember(detail.demand.base.adult_num, detail.demand.base.elderly_num, detail.demand.base.children_num, detail.demand.base.baby_num, detail.demand.base.gravida_num)}));
            if (ORDER_TYPE_GROUP.equals(detail.order_type)) {
                data.baseInfo.add(new ItemBean(1, KEY_BUDGET, new String[]{groupBudgetMap.get(detail.demand.base.per_budget)}));
            } else {
                data.baseInfo.add(new ItemBean(1, KEY_BUDGET, new String[]{budgetMap.get(detail.demand.base.per_budget)}));
            }

            // The same null guard as for base, so the scheduling rows below can read fields
            // without null checks.
            if (detail.demand.scheduling == null) {
                detail.demand.scheduling = new RequirementInfoBean.SchedulingBean();
            }
            data.scheduleInfo.add(new ItemBean(1, KEY_STROKE_RHYTHM, new String[]{strokeRhythmMap.get(detail.demand.scheduling.trip_rhythm)}));
            // Travel preference codes are translated through `travelMap` and joined with "、".
            // Unknown codes are silently dropped by `listToString`.
            data.scheduleInfo.add(new ItemBean(1, KEY_TRAVEL, new String[]{listToString(detail.demand.scheduling.play_prefer, "、", KEY_TRAVEL)}));
            data.scheduleInfo.add(new ItemBean(1, KEY_DIET, new String[]{listToString(detail.demand.scheduling.food_prefer, "、", KEY_DIET)}));
            data.scheduleInfo.add(new ItemBean(1, KEY_SHOPPING, new String[]{shoppingMap.get(detail.demand.scheduling.shop_demand)}));
            if (!ORDER_TYPE_GROUP.equals(detail.order_type)) {
                data.scheduleInfo.add(new ItemBean(1, KEY_TRAFFIC, new String[]{listToString(detail.demand.scheduling.traffic_demand, "、", KEY_TRAFFIC)}));
                data.scheduleInfo.add(new ItemBean(1, KEY_ACCOMPANY, new String[]{guideMap.get(detail.demand.scheduling.guide_demand)}));
            }

            if (detail.demand.destine == null) {
                detail.demand.destine = new RequirementInfoBean.DestineBean();
            }
            // `destine` is guaranteed non-null from here on, because of the guard just above.
            RequirementInfoBean.DestineBean destine = detail.demand.destine;

            // The flight status code picks the layout. "1" (needed) shows status, seat, takeoff
            // time, transfer and note. "2" (booked) shows status, flight number and note. Any
            // other code shows only the status and the note. The raw code is kept in `ids`.
            data.otherInfo.add(new ItemBean(1, KEY_AIR_TICKET,
                    ("1".equals(destine.flight_scheduled) ?
                            getFlightRequirement(destine.flight_scheduled, destine.space_flight, destine.takeoff_time, destine.flight_turn, destine.flight_scheduled_note) :
                            "2".equals(destine.flight_scheduled) ?
                                    getRequirementInfo(scheduleMap.get(destine.flight_scheduled), destine.flight_number, destine.flight_scheduled_note) :
                                    getRequirementInfo(scheduleMap.get(destine.flight_scheduled), destine.flight_scheduled_note)),
                    new String[]{destine.flight_scheduled})
            );
            // The same three-way split as for flights. "1" lists the hotel type preference and
            // room preference. "2" lists each reserved hotel with its stay dates through
            // `getHotelInfo`. Otherwise only the status and note are shown.
            data.otherInfo.add(new ItemBean(1, KEY_HOTEL,
                    ("1".equals(destine.hotel_scheduled) ?
                            getHotelRequirement(destine.hotel_scheduled, destine.hotel_tag1, destine.room_prefer, destine.hotel_scheduled_note) :
                            "2".equals(destine.hotel_scheduled) ?
                                    getHotelInfo(destine.hotel_scheduled, destine.hotel_reserved_array, destine.hotel_scheduled_note) :
                                    getRequirementInfo(scheduleMap.get(destine.hotel_scheduled), destine.hotel_scheduled_note))
                    , new String[]{destine.hotel_scheduled})
            );

            // Local car, follow guide and meal rows exist only for group orders. Each one's status
            // is read through `reserveMap`, which knows only codes "1" and "4".
            if (ORDER_TYPE_GROUP.equals(detail.order_type)) {
                data.otherInfo.add(new ItemBean(1, KEY_LOCAL_CAR,
                        getRequirementInfo(reserveMap.get(destine.bus_scheduled), destine.bus_scheduled_note),
                        new String[]{destine.bus_scheduled})
                );
                data.otherInfo.add(new ItemBean(1, KEY_FOLLOW_GUIDOR,
                        getRequirementInfo(reserveMap.get(destine.guide_scheduled), destine.guide_scheduled_note),
                        new String[]{destine.guide_scheduled})
                );
                data.otherInfo.add(new ItemBean(1, KEY_DINING_ARRANGEMENT,
                        getRequirementInfo(reserveMap.get(destine.meals_scheduled), destine.meals_scheduled_note),
                        new String[]{destine.meals_scheduled})
                );
            }

            data.otherInfo.add(new ItemBean(1, KEY_PLAY,
                    getRequirementInfo(playOrInsuranceMap.get(destine.ticket_play), destine.ticket_play_note),
                    new String[]{destine.ticket_play})
            );
            data.otherInfo.add(new ItemBean(1, KEY_VISA,
                    getRequirementInfo(visaMap.get(destine.is_visa), destine.is_visa_note),
                    new String[]{destine.is_visa})
            );
            data.otherInfo.add(new ItemBean(1, KEY_TRAVEL_INSURANCE,
                    getRequirementInfo(playOrInsuranceMap.get(destine.travel_insurance), destine.travel_insurance_note),
                    new String[]{destine.travel_insurance})
            );
            // The remark text goes into both `value` and `ids`, so it stays in `ids` even when it
            // is empty.
            data.otherInfo.add(new ItemBean(1, KEY_COMMENT, new String[]{destine.destine_mark}, new String[]{destine.destine_mark}));
        }
        return data;
    }

    /**
     * Lays the array out as status first, then a name line and a stay-date line per hotel, then
     * the note if present. With 2 hotels and a note, the size is 2*2+2 = 6: [status, name1,
     * dates1, name2, dates2, note]. Unlike the "&" helpers, a null status label is kept as a null
     * entry.
     */
    private static String[] getHotelInfo(String schedule, List<RequirementInfoBean.HotelReservedArrayBean> hotelReservedArray, String note) {
        String[] results;
        int i = 0;
        if (ListUtils.isEmpty(hotelReservedArray)) {
            if (TextUtils.isEmpty(note)) {
                results = new String[1];
                results[i++] = scheduleMap.get(schedule);
            } else {
                results = new String[2];
                results[i++] = scheduleMap.get(schedule);
                results[i++] = note;
            }
        } else {
            // status first, then name and stay dates per hotel, note last
            if (TextUtils.isEmpty(note)) {
                results = new String[hotelReservedArray.size() * 2 + 1];
            } else {
                results = new String[hotelReservedArray.size() * 2 + 2];
                // The note is written into the last slot before the loop runs. The loop only fills
                // indices 1 to 2n, so it never overwrites the note.
                results[results.length - 1] = note;
            }
            results[i++] = scheduleMap.get(schedule);
            StringBuilder builder = new StringBuilder();
            for (RequirementInfoBean.HotelReservedArrayBean hotel : hotelReservedArray) {
                // Resets the shared builder so each hotel's date line starts empty and doesn't
                // carry the previous hotel's text.
                builder.setLength(0);
                results[i++] = hotel.hotel_name;
                results[i++] = builder.append("入住时间：").append(hotel.hotel_start).append("-").append(hotel.hotel_end).toString();
            }
        }
        return results;
    }

    /**
     * The same layout as the three-argument version without a trailing note: 1 + 2n entries.
     * `initData` calls only the version that takes a note.
     */
    private static String[] getHotelInfo(String schedule, List<RequirementInfoBean.HotelReservedArrayBean> hotelReservedArray) {
        String[] results;
        int i = 0;
        if (ListUtils.isEmpty(hotelReservedArray)) {
            results = new String[1];
            results[i++] = scheduleMap.get(schedule);
        } else {
            results = new String[hotelReservedArray.size() * 2 + 1];
            results[i++] = scheduleMap.get(schedule);

            StringBuilder builder = new StringBuilder();
            for (RequirementInfoBean.HotelReservedArrayBean hotel : hotelReservedArray) {
                builder.setLength(0);
                results[i++] = hotel.hotel_name;
                results[i++] = builder.append("入住时间：").append(hotel.hotel_start).append("-").append(hotel.hotel_end).toString();
            }
        }
        return results;
    }

    /**
     * Each non-empty part is appended with a trailing "&", and the result is split on "&".
     * `String.split` drops trailing empty strings, so the final "&" adds no empty line. For
     * example, scheduled "1", seat "2", transfer "1" gives three lines: the status, the seat line
     * and the transfer line. A note that itself contains "&" is split into several lines.
     */
    private static String[] getFlightRequirement(String scheduled, String space_flight, String takeoff_time, String flight_turn, String flight_scheduled_note) {
        StringBuilder builder = new StringBuilder();
        // The status line is skipped when the code has no label, for example a null or unknown
        // code.
        if (!TextUtils.isEmpty(scheduleMap.get(scheduled))) {
            builder.append(scheduleMap.get(scheduled)).append("&");
        }
        if (!TextUtils.isEmpty(space_flight)) {
            // The emptiness check is on the code, not on its label. A non-empty code missing from
            // `flightSeatMap` appends "null" after the prefix. The same holds for takeoff time and
            // transfer.
            builder.append("舱位要求：").append(flightSeatMap.get(space_flight)).append("&");
        }
        if (!TextUtils.isEmpty(takeoff_time)) {
            builder.append("起飞时间：").append(flightTimeMap.get(takeoff_time)).append("&");
        }
        if (!TextUtils.isEmpty(flight_turn)) {
            builder.append("是否接受转机：").append(flightTurnMap.get(flight_turn)).append("&");
        }
        if (!TextUtils.isEmpty(flight_scheduled_note)) {
            builder.append(flight_scheduled_note).append("&");
        }
        // If nothing was appended, splitting "" returns a one-element array holding "", so callers
        // always get at least one entry.
        return builder.toString().split("&");
    }

    /**
     * Keeps the non-empty arguments in their given order, one line each. A null label from a
     * failed map lookup is skipped, so `getRequirementInfo(null, note)` yields just the note. With
     * all arguments empty, or none, it returns a single "".
     */
    private static String[] getRequirementInfo(String... infos) {
        StringBuilder builder = new StringBuilder();
        if (infos != null && infos.length > 0) {
            for (String str : infos) {
                if (!TextUtils.isEmpty(str)) {
                    builder.append(str).append("&");
                }
            }
        }
        return builder.toString().split("&");
    }

    /**
     * Follows the same "&" join-and-split pattern as `getFlightRequirement`. The room preference
     * is free text shown as given, while `hotel_tag1` is translated through `hotelTypeMap`.
     */
    private static String[] getHotelRequirement(String scheduled, String hotel_tag1, String room_prefer, String hotel_reserved_note) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(scheduleMap.get(scheduled))) {
            builder.append(scheduleMap.get(scheduled)).append("&");
        }
        if (!TextUtils.isEmpty(hotel_tag1)) {
            builder.append("倾向入住：").append(hotelTypeMap.get(hotel_tag1)).append("&");
        }
        if (!TextUtils.isEmpty(room_prefer)) {
            builder.append("房型偏好：").append(room_prefer).append("&");
        }
        if (!TextUtils.isEmpty(hotel_reserved_note)) {
            builder.append(hotel_reserved_note).append("&");
        }
        return builder.toString().split("&");
    }

    /**
     * Appends a labelled count only for non-empty, non-"0" values, each followed by "，", then
     * deletes that final comma. A value such as "00" is not treated as zero. If all counts are
     * empty or zero, the result is "".
     */
    private static String getTouristsMember(String adult_num, String elderly_num, String children_num, String baby_num, String gravida_num) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(adult_num) && !"0".equals(adult_num)) {
            builder.append("成人").append(adult_num).append("，");
        }
        if (!TextUtils.isEmpty(elderly_num) && !"0".equals(elderly_num)) {
            builder.append("老人").append(elderly_num).append("，");
        }
        if (!TextUtils.isEmpty(children_num) && !"0".equals(children_num)) {
            builder.append("儿童").append(children_num).append("，");
        }
        if (!TextUtils.isEmpty(baby_num) && !"0".equals(baby_num)) {
            builder.append("婴儿").append(baby_num).append("，");
        }
        if (!TextUtils.isEmpty(gravida_num) && !"0".equals(gravida_num)) {
            builder.append("孕妇").append(gravida_num).append("，");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Joins items with `mark`. `itemType` selects the translation table: traffic, travel or diet
     * codes are mapped and unknown codes skipped. Any other type, including null, appends the
     * items as given. For example, ["1","50"] with `KEY_DIET` and "、" gives "当地特色美食、其它".
     */
    public static String listToString(Collection<String> list, String mark, String itemType) {
        StringBuilder builder = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (String str : list) {
                if (KEY_TRAFFIC.equals(itemType)) {
                    if (trafficMap.get(str) != null) {
                        builder.append(trafficMap.get(str)).append(mark);
                    }
                } else if (KEY_TRAVEL.equals(itemType)) {
                    if (travelMap.get(str) != null) {
                        builder.append(travelMap.get(str)).append(mark);
                    }
                } else if (KEY_DIET.equals(itemType)) {
                    if (dietMap.get(str) != null) {
                        builder.append(dietMap.get(str)).append(mark);
                    }
                } else {
                    builder.append(str).append(mark);
                }
            }
            // Removes only one character. That is the whole trailing separator when `mark` is a
            // single character, as in every call in this file.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        return builder.toString();
    }

    /**
     * Unlike `listToString`, codes are not filtered: a code missing from the map appends "null".
     * An `itemType` other than traffic, travel or diet appends nothing, so the result is "".
     */
    public static String getTextById(List<String> list, String itemType) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (int k = 0, n = list.size(); k < n; k++) {
                if (KEY_TRAFFIC.equals(itemType)) {
                    builder.append(trafficMap.get(list.get(k))).append("、");
                } else if (KEY_TRAVEL.equals(itemType)) {
                    builder.append(travelMap.get(list.get(k))).append("、");
                } else if (KEY_DIET.equals(itemType)) {
                    builder.append(dietMap.get(list.get(k))).append("、");
                }
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        return builder.toString();
    }

    /**
     * A null or empty array returns "". With a non-empty `mark`, the non-empty elements are joined
     * and the last character is deleted, as in `listToString`. With an empty or null `mark`, only
     * the first element is returned, which is "null" if that element is null.
     */
    public static String arrayToString(String[] list, String mark) {
        String result = "";
        if (list == null || list.length <= 0) {
            return result;
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(mark)) {
            for (String str : list) {
                if (!TextUtils.isEmpty(str)) {
                    builder.append(str).append(mark);
                }
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } else {
            builder.append(list[0]);
        }
        return builder.toString();
    }
}
