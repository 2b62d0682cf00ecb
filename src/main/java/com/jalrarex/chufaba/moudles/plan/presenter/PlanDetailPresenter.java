/*
 * Fills a list shared with the caller from a map of day index to plan items, inserting one header
 * per day that carries a day label, the joined city names and, when the departure date parses, the
 * date and weekday. loadPlan reads that map from the application's plan cache, and loadServerPlan
 * groups a server plan's items by day; both go through buildGroups. swapItems reorders the shared
 * list in place and sets the dirty flag. saveSequence writes the list back to the cache and
 * persists it only while that flag is set. persistPlan and deleteItem write the cached order and
 * sequence numbers through the services and DbHelper.
 */
package com.jalrarex.chufaba.moudles.plan.presenter;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.LocationListItemHeaderVO;
import com.jalrarex.chufaba.model.VO.ServerPlanVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.plan.view.PlanActionCallback;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanDetailPresenter {

    private PlanActionCallback view;
    /**
     * Owned by the caller and modified in place; it holds header objects as well as items, so
     * positions in it count headers.
     */
    private List<IPlanDetailItem> items = null;
    /**
     * Set by any successful swap and cleared only by saveSequence, so unchanged orders are never
     * written.
     */
    private boolean dirty = false;

    public PlanDetailPresenter(PlanActionCallback view, List<IPlanDetailItem> items) {
        this.view = view;
        this.items = items;
    }

    public void loadPlan(Plan plan, boolean isReadonly) {
        if (items == null || plan == null) {
            return;
        }
        // The list is cleared even when the cache has no map; in that case it stays empty and the
        // last two view callbacks are skipped.
        view.onRecommendClick();
        items.clear();

        LinkedHashMap<Integer, List<IPlanDetailItem>> locationMap = ChufabaApplication.mPlanCache.getLocationMap();
        if (locationMap != null) {
            buildGroups(plan, isReadonly, locationMap);
            view.onArrangeClick();
            view.onCustomClick();
        }
    }

    private void buildGroups(Plan plan, boolean readOnly, LinkedHashMap<Integer, List<IPlanDetailItem>> locationMap) {
        if (plan == null) {
            return;
        }
        Set<Integer> days = locationMap.keySet();
        StringBuilder locationNameB = new StringBuilder(50);
        Map<String, String> subTitleMap = new LinkedHashMap<>();
        // Days come in the map's insertion order; the label is one-based, so day 0 gets "DAY 1",
        // and the header's sequence is -1.
        for (Integer day : days) {
            LocationListItemHeaderVO headerVO = new LocationListItemHeaderVO();
            headerVO.dayName = "DAY " + (day + 1);
            headerVO.setWhichDay(day);
            headerVO.setSeqOfDay(-1);
            items.add(headerVO);
            // Cities are collected per day in first-seen order without duplicates; for example, a
            // day with cities A, B, A yields the subtitle "A-B".
            subTitleMap.clear();
            for (int i = 0; i < locationMap.get(day).size(); i++) {
                IPlanDetailItem item = locationMap.get(day).get(i);
                if (plan.id != null) {
                    item.setPlanId(plan.id);
                }
                Location location = null;
                if (item instanceof Location) {
                    location = (Location) item;
                }
                if (location != null && !StringUtils2.isBlank(location.city)) {
                    subTitleMap.put(location.city, location.city);
                }
                // readOnly is set whenever the plan is read-only or its notes are private; for an
                // editable plan with public notes, the item's own flag is left unchanged.
                if (readOnly || plan.is_notes_public == 0) {
                    item.setReadOnly(readOnly);
                }
                // 只读且笔记未公开时隐藏备注
                if (readOnly && plan.is_notes_public == 0 && item instanceof LocationMemo) {
                    continue;
                }
                items.add(item);
            }
            // The header was added before its items, but its date fields are filled here on the
            // same object; an unparseable departure date in both formats leaves date and weekday
            // unset.
            Date date = null;
            if (!StringUtils2.isBlank(plan.departure_date)) {
                Date tempDate = CommonUtils.parseDate(plan.departure_date, "yyyy-MM-dd");
                if (tempDate == null) {
                    tempDate = CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd");
                }
                if (tempDate != null) {
                    // The date is offset by the zero-based day index, so day 0 shows the departure
                    // date itself.
                    date = CommonUtils.addDays(tempDate, day);
                }
            }
            locationNameB.setLength(0);
            for (String s : subTitleMap.keySet()) {
                locationNameB.append(s).append("-");
            }
            // Drops the trailing dash left by the join loop; with no cities, the location name is
            // empty.
            if (locationNameB.length() > 0) {
                locationNameB.deleteCharAt(locationNameB.length() - 1);
            }
            headerVO.locationName = locationNameB.toString();
            if (date != null) {
                headerVO.weekday = CommonUtils.getWeekdayName(date);
                headerVO.date = CommonUtils.formatDate(date);
            }
        }
    }

    public void loadServerPlan(ServerPlanVO planVO) {
        if (items == null || planVO == null) {
            return;
        }

        items.clear();
        // Days keep the order in which they first appear among the items; the duration only sizes
        // the map.
        LinkedHashMap<Integer, List<IPlanDetailItem>> locationMap = new LinkedHashMap<>(planVO.mPlan.duration);
        for (IPlanDetailItem location : planVO.mPlanDetailItems) {
            if (location == null) {
                continue;
            }
            if (!locationMap.containsKey(location.getWhichDay())) {
                locationMap.put(location.getWhichDay(), new ArrayList<IPlanDetailItem>());
            }
            locationMap.get(location.getWhichDay()).add(location);
        }

        // Server plans are always built read-only, and unlike loadPlan no view callbacks are made.
        buildGroups(planVO.mPlan, true, locationMap);
    }

    public boolean swapItems(int fromPosition, int toPosition) {
        // Bounds are checked against the full list, headers included; on failure nothing changes
        // and the dirty flag keeps its value.
        if (items != null && fromPosition >= 0 && toPosition >= 0
                && fromPosition < items.size() && toPosition < items.size()) {
            Collections.swap(items, fromPosition, toPosition);
            dirty = true;
            return true;
        }
        return false;
    }

    /**
     * 保存排序
     */
    public boolean saveSequence() {
        if (dirty) {
            ChufabaApplication.mPlanCache.setNewLocationMap(items);
            // The cache is updated from the list before persisting, because persistPlan reads only
            // from the cache.
            persistPlan();
            dirty = false;
        }
        // Returns true whether or not anything was saved.
        return true;
    }

    public boolean persistPlan() {
        Plan plan = ChufabaApplication.mPlanCache.getPlan();
        if (plan != null) {
            PlanService planService = new PlanService();
            planService.persitLocalSequenceData(ChufabaApplication.mPlanCache.getLocationMap());
            // The duration becomes the number of days in the cached map, for example 3 for a map
            // keyed 0, 1 and 2.
            plan.duration = ChufabaApplication.mPlanCache.getLocationMap().size();
            planService.update(plan, null, false);
            planService.updateLocationSequence(plan.id, ChufabaApplication.mPlanCache.getLocationMap(), true);
        }
        // Returns true even when the cache holds no plan and nothing is written.
        return true;
    }

    public boolean replaceLocations(List<IPlanDetailItem> locations) {
        // Persists unconditionally and does not touch the dirty flag, unlike saveSequence.
        ChufabaApplication.mPlanCache.setNewLocationMap(locations);
        return persistPlan();
    }

    /**
     * 删除项
     */
    public boolean deleteItem(IPlanDetailItem item) {
        if (item == null
                || ChufabaApplication.mPlanCache == null
                || ChufabaApplication.mPlanCache.getLocationMap() == null) {
            return false;
        }
        // The item is deleted from storage before the day list is checked, so this delete happens
        // even when the rest is skipped.
        new LocationService().delete(item);
        List<IPlanDetailItem> locationListOfDay = ChufabaApplication.mPlanCache.getLocationMap().get(item.getWhichDay());
        DbHelper dbHelper = new DbHelper<>();
        if (locationListOfDay != null && locationListOfDay.size() > 0) {
            // Each later item moves up one slot in memory and in storage; with four items,
            // deleting sequence 1 renumbers sequences 2 and 3 to 1 and 2. This assumes seqofday
            // matches the item's index in the day list.
            for (int i = item.getSeqofDay() + 1; i < locationListOfDay.size(); i++) {
                IPlanDetailItem next = locationListOfDay.get(i);
                next.setSeqOfDay(i - 1);
                HashMap<String, Object> map = new HashMap<>();
                map.put("seqofday", i - 1);
                dbHelper.update(Location.class, map, "id", next.getId());
            }
            locationListOfDay.remove(item);
            // Persisting happens only when the day list was found and non-empty; the method
            // returns true either way.
            persistPlan();
        }
        return true;
    }

}
