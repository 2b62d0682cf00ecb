/*
 * Holds one plan and its locations in memory, grouped by day in a LinkedHashMap from zero-based
 * day index to that day's ordered items. Any init overload, getLocationMap or refreshLocationMap
 * builds that map from the database, and the setters and resetByAddPoiRoute rewrite it in place.
 * Callers pick a plan with init or setPlanId, and getPlan then loads it lazily from mPlanId.
 * getDayList derives per-day summaries from the map and rebuilds them when the public dayChanged
 * flag is set; setPlanCache sets that flag and newDayList clears it. resetCache returns everything
 * to the empty state with mPlanId at -1.
 */
package com.jalrarex.chufaba.app;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.DayVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.base.impl.BaseDayItem;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanCache {

    private Plan mPlan;
    /**
     * -1 means no plan is selected; getPlan only queries the database when the id is not -1.
     */
    private int mPlanId = -1;
    private DbHelper<Plan> mPlanDbHelper = new DbHelper<Plan>();
    private DbHelper<Location> mLocationDbHelper = new DbHelper<Location>();
    private List<DayVO> mDayList = new ArrayList<DayVO>();
    /**
     * Key i is the zero-based day and its value holds that day's items in seqofday order; null
     * means not built yet, which getLocationMap and getLocationFromMap treat as a cue to build it.
     */
    private LinkedHashMap<Integer, List<IPlanDetailItem>> mCurPlanLocationMap = null;

    public void setPlanId(int mPlanId) {
        this.mPlanId = mPlanId;
    }

    public int getPlanId() {
        return mPlanId;
    }

    /**
     * Loads the plan by id, creates one empty list per day of plan.duration (duration 3 gives keys
     * 0, 1, 2), then fills them from the plan's locations ordered by whichday, then seqofday.
     * Returns the number of locations read, including any whose day is outside the duration, or 0
     * when the plan or the location list is null. When the plan is not found the map is left
     * empty, not null.
     */
    public int init(int planId) {
        this.mPlanId = planId;
        mPlan = mPlanDbHelper.query(Plan.class, mPlanId);
        mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
        if (mPlan != null) {
            for (int i = 0; i < mPlan.duration; i++) {
                mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
            }
            List<Location> locations = mLocationDbHelper.queryForAllOrderby(Location.class, "plan_id", mPlanId, "whichday", "seqofday");
            if (locations != null) {
                for (Location location : locations) {
                    if (mCurPlanLocationMap.containsKey(location.whichday)) {
                        mCurPlanLocationMap.get(location.whichday).add(location.toPlanDetailItem());
                    }
                }
                return locations.size();
            }
        }
        return 0;
    }

    /**
     * Same steps as init(int) but finds the plan by its uuid column; mPlanId changes only when a
     * plan is found, so a miss keeps the previous id with an empty map.
     */
    public int init(String uuid) {
        mPlan = mPlanDbHelper.query(Plan.class, "uuid", uuid);
        mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
        if (mPlan != null) {
            mPlanId = mPlan.id;
            for (int i = 0; i < mPlan.duration; i++) {
                mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
            }
            List<Location> locations = mLocationDbHelper.queryForAllOrderby(Location.class, "plan_id", mPlanId, "whichday", "seqofday");
            if (locations != null) {
                for (Location location : locations) {
                    if (mCurPlanLocationMap.containsKey(location.whichday)) {
                        mCurPlanLocationMap.get(location.whichday).add(location.toPlanDetailItem());
                    }
                }
                return locations.size();
            }
        }
        return 0;
    }

    /**
     * Uses the given plan without querying it; a null plan leaves every field, including the
     * previous map, unchanged and returns 0.
     */
    public int init(Plan plan) {
        if (plan != null) {
            this.mPlan = plan;
            this.mPlanId = plan.id;
            mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
            if (mPlan != null) {
                for (int i = 0; i < mPlan.duration; i++) {
                    mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
                }
                List<Location> locations = mLocationDbHelper.queryForAllOrderby(Location.class, "plan_id", mPlanId, "whichday", "seqofday");
                if (locations != null) {
                    for (Location location : locations) {
                        if (mCurPlanLocationMap.containsKey(location.whichday)) {
                            mCurPlanLocationMap.get(location.whichday).add(location.toPlanDetailItem());
                        }
                    }
                    return locations.size();
                }
            }
        }
        return 0;
    }

    /**
     * Builds the map only when it is still null and getPlan can supply a plan; otherwise returns
     * the current map, which can still be null.
     */
    public LinkedHashMap<Integer, List<IPlanDetailItem>> getLocationMap() {
        if (mCurPlanLocationMap == null && getPlan() != null) {
            mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
            for (int i = 0; i < getPlan().duration; i++) {
                mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
            }
            List<Location> locations = mLocationDbHelper.queryForAllOrderby(Location.class, "plan_id", mPlanId, "whichday", "seqofday");
            if (locations != null) {
                // Locations whose whichday is not a key 0..duration-1 are skipped, because get()
                // returns null for any other day.
                for (Location location : locations) {
                    if (mCurPlanLocationMap.containsKey(location.whichday)) {
                        mCurPlanLocationMap.get(location.whichday).add(location.toPlanDetailItem());
                    }
                }
            }
        }
        return mCurPlanLocationMap;
    }

    /**
     * Unlike getLocationMap, always rebuilds from the database when a plan exists, discarding
     * in-memory edits; with no plan the old map is kept.
     */
    public void refreshLocationMap() {
        if (getPlan() != null) {
            mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
            for (int i = 0; i < getPlan().duration; i++) {
                mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
            }
            List<Location> locations = mLocationDbHelper.queryForAllOrderby(Location.class, "plan_id", mPlanId, "whichday", "seqofday");
            if (locations != null) {
                for (Location location : locations) {
                    if (mCurPlanLocationMap.containsKey(location.whichday)) {
                        mCurPlanLocationMap.get(location.whichday).add(location.toPlanDetailItem());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the map from a flat list where each BaseDayItem opens a new day and the items after
     * it belong to that day, rewriting whichday and seqOfDay on the items themselves. For example
     * [Day, A, B, Day, C] gives {0:[A,B], 1:[C]} with A=0, B=1, C=0, and each day marker gets
     * seqOfDay -1. Items before the first marker are dropped because day is still -1 and has no
     * key. A null or empty list leaves the map untouched.
     */
    public void setNewLocationMap(List<IPlanDetailItem> list) {
        if (mCurPlanLocationMap == null) {
            mCurPlanLocationMap = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
        }
        if (list != null && list.size() > 0) {
            mCurPlanLocationMap.clear();
            int day = -1;
            int seq = 0;
            for (IPlanDetailItem item : list) {
                if (item instanceof BaseDayItem) {
                    item.setWhichDay(++day);
                    item.setSeqOfDay(-1);
                    mCurPlanLocationMap.put(day, new ArrayList<IPlanDetailItem>());
                    seq = 0;
                } else {
                    if (mCurPlanLocationMap.containsKey(day)) {
                        item.setSeqOfDay(seq++);
                        item.setWhichDay(day);
                        mCurPlanLocationMap.get(day).add(item);
                    }
                }
            }
        }
    }

    public void setLocationMapToNull(){
        mCurPlanLocationMap = null;
    }

    /**
     * Treats all days as one flattened sequence and returns the item at the overall index by
     * walking keys 0 to size-1 and subtracting each day's size. With day sizes [2,3], index 3
     * passes day 0 (before becomes 2) and returns item 1 of day 1. An index past the last item
     * returns null.
     */
    public IPlanDetailItem getLocationFromMap(int index){
        IPlanDetailItem item = null;
        if (mCurPlanLocationMap == null) {
            getLocationMap();
        }
        int before = 0;
        for (int i = 0;mCurPlanLocationMap != null && i < mCurPlanLocationMap.size();i++){
            List<IPlanDetailItem> list = mCurPlanLocationMap.get(i);
            if (index < before + list.size()){
                item = list.get(index - before);
                break;
            } else {
                before += list.size();
            }
        }
        return item;
    }

    /**
     * When a map already exists its contents are replaced, so callers still holding it from
     * getLocationMap see the new days; otherwise the given map itself is adopted. Setting
     * dayChanged makes the next getDayList() rebuild the summaries.
     */
    public void setPlanCache(LinkedHashMap<Integer, List<IPlanDetailItem>> planCache) {
        if (mCurPlanLocationMap == null){
            mCurPlanLocationMap = planCache;
        } else {
            mCurPlanLocationMap.clear();
            mCurPlanLocationMap.putAll(planCache);
        }
        dayChanged = true;
    }

    /**
     * Ignored when the map is not built or the day key is absent; the location's own whichday and
     * seqofday are not set here.
     */
    public void addLocation(int whichday, Location location) {
        if (mCurPlanLocationMap != null && mCurPlanLocationMap.containsKey(whichday)) {
            mCurPlanLocationMap.get(whichday).add(location);
        }
    }

    public void addLocationList(int whichday, List<Location> list) {
        if (mCurPlanLocationMap != null && mCurPlanLocationMap.containsKey(whichday)) {
            mCurPlanLocationMap.get(whichday).addAll(list);
        }
    }

    /**
     * Inserts size-1 empty days right after whichday and shifts the later days up, rewriting each
     * shifted item's whichday. With 4 days, whichday 1 and size 3, days 2 and 3 are saved, keys 2
     * and 3 get new empty lists, and the saved days move to keys 4 and 5, giving 6 days. A size of
     * 1 or less changes nothing.
     */
    public void resetByAddPoiRoute(int whichday, int size) {
        if (mCurPlanLocationMap != null && mCurPlanLocationMap.containsKey(whichday) && size > 1) {
            int mapSize = mCurPlanLocationMap.size();
            // The later days must be copied out before the next loop overwrites their keys with
            // empty lists.
            List<List<IPlanDetailItem>> pushList = new ArrayList<List<IPlanDetailItem>>();
            for (int i = whichday + 1; i < mCurPlanLocationMap.size(); i++) {
                pushList.add(mCurPlanLocationMap.get(i));
            }
            for (int i = whichday + 1; i < whichday + size; i++) {
                mCurPlanLocationMap.put(i, new ArrayList<IPlanDetailItem>());
            }
            // The bound mapSize+size-1 is the old day count plus the size-1 inserted days.
            for (int i = whichday + size; i < mapSize + size - 1; i++) {
                List<IPlanDetailItem> data = pushList.get(i - whichday - size);
                for (IPlanDetailItem item : data) {
                    item.setWhichDay(i);
                }
                mCurPlanLocationMap.put(i, data);
            }
        }
    }

    /**
     * Rebuilds only when no summaries exist yet or dayChanged is set; otherwise returns the same
     * list object as before.
     */
    public List<DayVO> getDayList() {
        if (mDayList.size() == 0 || dayChanged) {
            newDayList();
        }
        return mDayList;
    }
    public List<DayVO> getDayList(boolean force) {
        if (force){
            newDayList();
        }
        return mDayList;
    }

    /**
     * Produces one DayVO per map key, using one-based day numbers. Its location name joins that
     * day's distinct non-blank Location cities with "-" in first-seen order. Cities Paris, Lyon,
     * Paris on day 0 give day 1, "DAY 1", "Paris-Lyon". Items that are not Location are ignored. A
     * null map leaves the old list and the flag as they were.
     */
    public void newDayList() {
        if (mCurPlanLocationMap != null) {
            mDayList.clear();
            Set<Integer> keys = mCurPlanLocationMap.keySet();
            // The LinkedHashMap serves as an ordered set, keeping first-seen order and dropping
            // repeated cities.
            Map<String, String> cities = new LinkedHashMap<String, String>();
            for (int i : keys) {
                cities.clear();
                for (int j = 0; j < mCurPlanLocationMap.get(i).size(); j++) {
                    IPlanDetailItem item = mCurPlanLocationMap.get(i).get(j);
                    if (item != null && item instanceof Location) {
                        Location l = (Location) item;
                        if (!StringUtils2.isBlank(l.city)){
                            cities.put(l.city, l.city);
                        }
                    }
                }
                StringBuilder cn = new StringBuilder();
                for (String city : cities.keySet()) {
                    cn.append(city).append("-");
                }
                // Removes the trailing "-"; skipped when no city was found, which leaves the name
                // empty.
                if (cn.length() > 0){
                    cn.deleteCharAt(cn.length() - 1);
                }
                DayVO vo = new DayVO();
                vo.day = i + 1;
                vo.dayName = "DAY " + (i + 1);
                vo.locationName = cn.toString();
                mDayList.add(vo);
            }
            dayChanged = false;
        }
    }

    /**
     * Loads lazily from mPlanId; a failed query leaves mPlan null, so the next call queries again.
     */
    public Plan getPlan() {
        if (mPlan == null && mPlanId != -1) {
            mPlan = mPlanDbHelper.query(Plan.class, mPlanId);
        }
        return mPlan;
    }

    /**
     * Always queries, and replaces the cached plan only when planId is the current id, so other
     * plans can be read without disturbing the cache; a miss on the current id caches null.
     */
    public Plan getPlan(int planId) {
        Plan plan = mPlanDbHelper.query(Plan.class, planId);
        if (planId == mPlanId) {
            mPlan = plan;
        }
        return plan;
    }

    /**
     * The map is cleared before being dropped, so a caller still holding it from getLocationMap
     * sees it empty.
     */
    public void resetCache() {
        if (mCurPlanLocationMap != null) {
            mCurPlanLocationMap.clear();
            mCurPlanLocationMap = null;
        }
        mPlanId = -1;
        mPlan = null;
        mDayList.clear();
        dayChanged = false;
        destinationChaned = false;
    }

    /**
     * Sums the day sizes over keys 0 to size-1, the same order getLocationFromMap indexes; 0 when
     * the map is not built.
     */
    public int getLocationSize() {
        int size = 0;
        if (mCurPlanLocationMap != null) {
            for (int i = 0; i < mCurPlanLocationMap.size(); i++) {
                size += mCurPlanLocationMap.get(i).size();
            }
        }
        return size;
    }

    /**
     * Public flag written by outside code; it forces getDayList() to rebuild and is cleared by
     * newDayList and resetCache.
     */
    public boolean dayChanged = false;
    public boolean destinationChaned = false;
}
