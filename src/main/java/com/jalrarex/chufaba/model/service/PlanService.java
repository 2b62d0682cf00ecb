/*
 * Stores, copies and syncs travel plans in the local database, keeping each plan's row, its
 * destination rows, its locations and a change log in step. Local edits (create, update, delete,
 * reorder) write through a helper that sends a plan-changed broadcast when its create, update or
 * remove succeeds, then record a ChangeLog entry holding the changed attributes for upload. Server
 * data flows the other way through applyChangeLog, applyUpdatesForSubscribedPlans,
 * applyCreatedPlan and applyUpdatedPlan, which overwrite local rows without logging. Imports from
 * routes, journals and other plans put their locations after the plan's last used day, or inside
 * one day through the shared application plan cache, and encodePlan turns plans into JSON for
 * upload.
 */
package com.jalrarex.chufaba.model.service;

import android.util.Log;

import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.RouteVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.base.impl.BaseDayItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LocationUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanService {
    private UserService mUserService = new UserService();
    /**
     * Created on first use by getLocationService, so every caller of that method shares one
     * instance; several methods build their own LocationService instead.
     */
    private LocationService mLocationService = null;
    private ChangeLogService mChangeLogService = new ChangeLogService();
    private DailyService mDailyService = new DailyService();
    /**
     * All Plan row writes go through this proxy so that each successful create, update or remove
     * also sends the plan-changed broadcast.
     */
    private PlanDbHelperProxy mPlanDbHelper = new PlanDbHelperProxy();
    DbHelper<PlanDestination> mPlanDestDbHelper = new DbHelper<PlanDestination>();
    DbHelper<Daily> mDailyDbHelper = new DbHelper<Daily>();
    private DbHelper<Location> mLocationDbHelper = new DbHelper<Location>();

    public Plan getPlan(int plan_id) {
        // Looks up by the local primary key, unlike the uuid and server_id overloads below.
        return mPlanDbHelper.query(Plan.class, plan_id);
    }

    public Plan getLastPlan() {
        // The largest local id is taken as the last plan; whatever queryMaxID returns on an empty
        // table is passed straight to getPlan.
        int max_id = mPlanDbHelper.queryMaxID(Plan.class);
        Log.i("max(id)", max_id + " ");
        return getPlan(max_id);
    }

    public Plan getPlan(String planUuid) {
        return mPlanDbHelper.query(Plan.class, "uuid", planUuid);
    }

    public Plan getPlanByServerId(int server_id) {
        return mPlanDbHelper.query(Plan.class, "server_id", server_id);
    }

    public Plan getPlanByGroupId(String groupId) {
        return mPlanDbHelper.query(Plan.class, "hx_group_id", groupId);
    }

    public List<Plan> getPlans(int uid) {
        // Every plan whose uid column matches, sorted on the local id column.
        return mPlanDbHelper.queryForAllOrderby(Plan.class, "uid", uid, "id", false);
    }

    public List<Plan> getCreatedPlans(int uid) {
        // Plans still at server_id 0 have never been given a server id; encodeCreated uploads
        // these as new plans.
        return mPlanDbHelper.queryForAll(Plan.class, "uid", uid, "server_id", 0);
    }

    public List<Plan> getUpdatedPlans(int uid) {
        // Selected by comparing server_id against 1 through queryForAllBigThan, the counterpart of
        // getCreatedPlans; encodeUpdated uploads these.
        return mPlanDbHelper.queryForAllBigThan(Plan.class, "uid", uid, "server_id", 1);
    }

    public int countOfPlan(int planServer_id) {
        // Counts local rows sharing one server id, so a result above 1 means duplicates of a
        // subscribed plan.
        return mPlanDbHelper.countOfField(Plan.class, "server_id", planServer_id);
    }

    public void updatePlanOwner(User user) {
        // A null user changes nothing; a user with a null name also leaves every plan untouched.
        if(user == null)
            return;

        // Plans are found by the user's main account, and only those whose owner name differs are
        // rewritten, one update and one broadcast per changed row, with no change log.
        List<Plan> plans = mPlanDbHelper.queryForAll(Plan.class, "uid", user.main_account);
        for(Plan plan : plans) {
            if(plan != null && user.name != null
                    && !user.name.equals(plan.owner)) {
                plan.owner = user.name;
                mPlanDbHelper.update(plan);
            }
        }
    }

    public Plan addLocationToLastDay(int plan_id, Location location, User user) {
        // Appends the location after the last entry of the plan's highest used day. Example: if
        // the plan's locations reach day 2 and day 2's highest seqofday is 4, the location gets
        // whichday 2 and seqofday 5. When the plan has no locations the day is forced to 0.
        // Returns the plan, or null when plan_id is unknown.
        Plan plan = getPlan(plan_id);

        if (plan != null && location != null) {
            int whichday = mLocationDbHelper.queryMaxID(Location.class, "whichday", "plan_id", plan_id);
            location.whichday = whichday < 0 ? 0 : whichday;
            int seq = mLocationDbHelper.queryMaxID(Location.class, "seqofday", "plan_id", plan_id, "whichday", whichday);
            location.seqofday = seq + 1;

            if (location != null) {
                // A location with no poi id is tied to a custom POI created or reused for this
                // user and marked as user-added.
                if(location.poi_id == 0) {
                    location.custom_poi_uuid = new CustomPoiService().createOrGet(location, user).uuid;
                    location.useradd = 1;
                }
                // Clearing the id makes the insert create a new row instead of touching the row
                // the object came from.
                location.detail = null;
                location.id = null;
                location.plan_id = plan_id;
                addLocation(plan, location);
            }
        }

        return plan;
    }

    public void addLocation(Plan plan, Location location, String place) {
        // Creates the location, then, for place nodes only, makes sure the location's city appears
        // among the plan's destinations. A stored destination matches when its city equals the
        // location's city and its province and country are equal or blank on either side. Example:
        // a stored {"city":"A"} matches a location in city A with any province. This check only
        // runs when the plan already has at least one destination row.
        if (plan != null && location != null) {
            LocationService s = getLocationService();
            s.create(location, plan, place);
            // add the location's city to the plan destinations if it is not there yet
            if (location.node_type == LocationNodeType.LOCATION.value()) {
                List<PlanDestination> pds = mPlanDestDbHelper.queryForAll(PlanDestination.class, "plan_id", plan.id);
                boolean exists = false;
                if (pds != null && pds.size() > 0) {
                    String des = "";
                    for (PlanDestination pd : pds) {
                        des = pd.destinations;
                        // Each row's destinations field holds a JSON array of place objects; a row
                        // that fails to parse is logged and skipped, and scanning goes on with the
                        // next row.
                        try {
                            JSONArray json_destinations = new JSONArray(des);
                            for (int i = 0; i < json_destinations.length(); i++) {
                                JSONObject json_destination = json_destinations.optJSONObject(i);
                                if (json_destination != null) {
                                    String city = json_destination.optString("city");
                                    String country = json_destination.optString("country");
                                    String province = json_destination.optString("province");
                                    if (!StringUtils2.isBlank(city) &&
                                            city.equals(location.city) &&
                                            (StringUtils2.isBlank(province) ||
                                                    StringUtils2.isBlank(location.province) ||
                                                    province.equals(location.province)) &&
                                            (StringUtils2.isBlank(country) ||
                                                    StringUtils2.isBlank(location.country) ||
                                                    country.equals(location.country))) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.debug("plan service add location", e.toString());
                        }
                        // The first matching place in any row ends the whole scan.
                        if (exists) {
                            break;
                        }
                    }
                    // A new destination holds only the non-blank parts of the location's province,
                    // country and city, and is named after the city.
                    if (!exists) {
                        PlanDestination pd = new PlanDestination();
                        pd.name = location.city;
                        JSONObject destination = new JSONObject();
                        try {
                            if (!StringUtils2.isBlank(location.province)) {
                                destination.put("province", location.province);
                            }
                            if (!StringUtils2.isBlank(location.country)) {
                                destination.put("country", location.country);
                            }
                            if (!StringUtils2.isBlank(location.city)) {
                                destination.put("city", location.city);
                            }
                        } catch (JSONException e) {
                            LogUtils.debug("plan service add location", e.toString());
                        }

                        // A location with no city, province or country yields an empty object, and
                        // nothing is added or logged.
                        if (destination.keys().hasNext()) {
                            JSONArray os = new JSONArray();
                            os.put(destination);
                            pd.destinations = os.toString();
                            // The whole list, old rows plus the new one, goes to update with the
                            // clear flag set, so update deletes every destination row of the plan,
                            // inserts the list again and logs it in full.
                            pds.add(pd);
                            update(plan, pds, true);
                        }
                    }
                }
            }
        }
    }

    public void addLocation(Plan plan, Location location) {
        // Same as the three-argument form with an empty place string.
        addLocation(plan, location, "");
    }

    public Plan create(RouteVO routeVO) {
        // Builds a new plan from a route: title, day count and cover come from the route, and each
        // comma-separated entry of routeVO.city becomes its own destination row holding a
        // one-element array. Example: "A,B" gives two rows, [{"city":"A"}] named A and
        // [{"city":"B"}] named B. After create logs the plan, route day i and position j become
        // whichday i and seqofday j. The plan object returned is the one passed to create, not the
        // row it re-reads.
        Plan plan = new Plan();
        plan.title = routeVO.title;
        plan.duration = routeVO.days;
        plan.cover_name = routeVO.background_image;
        //create plan_destinations
        List<PlanDestination> pds = new ArrayList<>();
        String[] cities = routeVO.city.split(",");
        try {
            for(String s : cities) {
                JSONObject city = new JSONObject();
                city.put("city", s);
                JSONArray cs = new JSONArray();
                cs.put(city);
                PlanDestination pd = new PlanDestination();
                pd.destinations = cs.toString();
                pd.name = s;
                pds.add(pd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        create(plan, pds);

        //create location
        LocationService s = new LocationService();
        for (int i = 0; i < routeVO.route.size(); i++) {
            for (int j = 0; j < routeVO.route.get(i).size(); j++) {
                PoiVO poiVO = routeVO.route.get(i).get(j);
                Location loc = LocationUtil2.toLocation(poiVO);
                loc.whichday = i;
                loc.seqofday = j;
                // create(plan, pds) assigned plan.uuid on this same object, so the locations can
                // be tied to the plan by uuid here.
                s.create(loc, plan.uuid);
            }
        }

        return plan;
    }

    public Plan create(RouteVO routeVO, int plan_id) {
        // Adds a route's days after the last day already used by the plan. Example: if the highest
        // stored whichday is 3, offset is 4, a two-day route fills days 4 and 5, and duration
        // becomes at least 6. Returns null when plan_id is unknown, and the unchanged plan when
        // routeVO is null.
        Plan plan = getPlan(plan_id);
        if (plan != null && routeVO != null) {
            DbHelper<Location> locationDbHelper = new DbHelper<Location>();

            // A value above -1 is the highest used day, so the new days start one later; anything
            // else means the plan has no locations and the route starts at day 0.
            int offset = locationDbHelper.queryMaxID(Location.class, "whichday", "plan_id", plan_id);
            if(offset > -1) {
                offset++;
            } else {
                offset = 0;
            }
            int duration = routeVO.route.size() + offset;
            // The duration only grows, so a plan already longer than offset plus the route keeps
            // its length.
            plan.duration = plan.duration > duration ? plan.duration : duration;
            //create plan_destinations
            PlanDestinationService pd_service = new PlanDestinationService();
            List<PlanDestination> pds = pd_service.getPlanDestinationList(plan_id);
            if(pds == null) {
                pds = new ArrayList<>();
            }
            String[] cities = routeVO.city.split(",");
            if(cities != null) {
                try {
                    for(String s : cities) {
                        JSONObject city = new JSONObject();
                        city.put("city", s);
                        JSONArray cs = new JSONArray();
                        cs.put(city);
                        PlanDestination pd = new PlanDestination();
                        pd.destinations = cs.toString();
                        pd.name = s;
                        pds.add(pd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Clear flag false: existing destination rows stay and only cities not already present
            // are inserted, then the plan update is logged.
            update(plan, pds, false);

            //create location
            LocationService s = new LocationService();
            for (int i = 0; i < routeVO.route.size(); i++) {
                for (int j = 0; j < routeVO.route.get(i).size(); j++) {
                    PoiVO poiVO = routeVO.route.get(i).get(j);
                    Location loc = LocationUtil2.toLocation(poiVO);
                    loc.whichday = offset + i;
                    loc.seqofday = j;
                    s.create(loc, plan_id);
                }
            }
        }

        return plan;
    }

    /**
     * 复制别人到自己的游记
     *
     * @param journal :更具有此bean做plan
     * @param user:做完plan或者origin plan中unresolved location 变成 snappy location, create custompoi
     * @return plan
     */
    public Plan create(JournalVO journal, User user) {
        // The new plan takes the journal's title with a fixed suffix, its duration, cover and
        // departure date, and the journal's destination list; create assigns uuid, owner and
        // revision.
        Plan plan = new Plan();

        plan.title = journal.title + "(复制)";
        plan.duration = journal.duration;
        plan.cover_name = journal.background_image;
        plan.departure_date = journal.departure_date;

        Plan created = create(plan, journal.destinations);

        //create location
        List<ListItem> listItems = journal.listItems;
        if (listItems != null) {
            LocationService s = new LocationService();
            CustomPoiService cps = new CustomPoiService();
            // index counts day markers and seq the position within the current day; starting at -1
            // means items met before the first marker get whichday -1.
            int index = -1, seq = 0;
            for (ListItem item : listItems) {
                //item is IDaily or JournalItemVO
                if (item instanceof IDaily) {
                    // The first day marker gives day 0 and each later one adds one. Example: [day,
                    // A, B, day, C] places A at (0,0), B at (0,1) and C at (1,0).
                    index = index >= 0 ? index + 1 : 0;
                    seq = 0;
                } else if (item instanceof JournalItemVO) {
                    JournalItemVO vo = (JournalItemVO) item;
                    Location loc = null;
                    // A resolved POI is converted to a new Location; an unresolved entry already
                    // is a Location and is reused as is; anything else is skipped and takes no
                    // position.
                    if (vo.poi instanceof PoiVO) {
                        loc = LocationUtil2.toLocation((PoiVO) vo.poi);
                    } else if (vo.poi instanceof Location) {//unresolved location
                        loc = (Location) vo.poi;
                    }

                    if (loc != null) {
                        if(loc.poi_id == 0) {
                            loc.custom_poi_uuid = cps.createOrGet(loc, user).uuid;
                            loc.useradd = 1;
                        }
                        loc.id = null;
                        // When create returned null the locations are still written, with plan_id
                        // 0.
                        loc.plan_id = created != null ? created.id : 0;
                        loc.whichday = index;
                        loc.seqofday = seq;
                        s.create(loc, created);
                        seq++;
                    }
                }
            }
        }

        return created;
    }

    /**
     * 把游记做成已有的plan的继续添加
     *
     * @param journal  :更具有此bean做plan
     * @param user:做完plan或者origin plan中unresolved location 变成 snappy location, create custompoi
     * @param plan_id  : 添加到plan id
     * @return plan
     */
    public Plan append(JournalVO journal, User user, int plan_id) {
        Plan plan = getPlan(plan_id);

        if (plan != null && journal != null) {
            DbHelper<Location> locationDbHelper = new DbHelper<Location>();
            int offset = locationDbHelper.queryMaxID(Location.class, "whichday", "plan_id", plan_id);
            if (offset > -1) {
                offset++;
            } else {
                offset = 0;
            }
            // Duration becomes at least the offset plus the journal's duration, and never shrinks.
            int duration = journal.duration + offset;
            plan.duration = plan.duration > duration ? plan.duration : duration;

            update(plan, journal.destinations, false);

            //create location
            List<ListItem> listItems = journal.listItems;
            if (listItems != null) {
                LocationService s = new LocationService();
                CustomPoiService cps = new CustomPoiService();
                // Starting one below offset lets the first day marker land exactly on offset.
                int index = offset - 1, seq = 0;
                for (ListItem item : listItems) {
                    //item is IDaily or JournalItemVO
                    if (item instanceof IDaily) {
                        // The first marker finds index below offset and jumps to offset; each
                        // later marker adds one day.
                        index = index >= offset ? index + 1 : offset;
                        seq = 0;
                    } else if (item instanceof JournalItemVO) {
                        JournalItemVO vo = (JournalItemVO) item;
                        Location loc = null;
                        if (vo.poi instanceof PoiVO) {
                            loc = LocationUtil2.toLocation((PoiVO) vo.poi);
                        } else if (vo.poi instanceof Location) {//unresolved location
                            loc = (Location) vo.poi;
                        }

                        if (loc != null) {
                            if (loc.poi_id == 0) {
                                loc.custom_poi_uuid = cps.createOrGet(loc, user).uuid;
                                loc.useradd = 1;
                            }
                            // A cleared id makes each location a new row of the target plan rather
                            // than an update of its source.
                            loc.id = null;
                            loc.plan_id = plan_id;
                            loc.whichday = index;
                            loc.seqofday = seq;
                            s.create(loc, plan);
                            seq++;
                        }
                    }
                }
            }
        }

        return plan;
    }

    public Plan append(Plan journal, User user, int planId) {
        // Copies another stored plan's destinations and locations into planId, shifting every
        // location by the target's offset of used days; journal here is the source plan and must
        // already be stored so its id finds its rows. Returns null for an unknown planId.
        Plan plan = getPlan(planId);

        if (plan != null && journal != null) {
            DbHelper<Location> locationDbHelper = new DbHelper<>();
            // first day after the last existing day, 0 if the plan has no locations
            int offset = locationDbHelper.queryMaxID(Location.class, "whichday", "plan_id", planId);
            if (offset > -1) {
                offset++;
            } else {
                offset = 0;
            }
            int duration = journal.duration + offset;
            plan.duration = plan.duration > duration ? plan.duration : duration;

            // Destination rows and locations are read by the source plan's local id before
            // anything is written.
            List<PlanDestination> destinationList = mPlanDestDbHelper.queryForAll(PlanDestination.class, "plan_id", journal.id);
            List<Location> list = getLocationService().queryAll(journal.id);
            // Clear flag false: only destinations the target does not already hold are inserted.
            update(plan, destinationList, false);

            if (list != null) {
                int lastIndex = 0;
                int seq = 0;

                // When the source plan's notes are private and a user other than its owner copies
                // it, memos are left out and positions are closed up over them. Each item moves
                // down by the number of memos at or before it on that day. Day 0 [place 0, memo 1,
                // place 2] becomes place 0, place 1. This depends on the list coming sorted by
                // day, then position.
                boolean isDeleteMemo = user != null && journal.is_notes_public == 0 && user.main_account != journal.uid;

                CustomPoiService cps = new CustomPoiService();
                for (Location loc : list) {
                    if (loc != null) {
                        //如果是自定义且是地点节点,则创建自定义poi的
                        if (loc.poi_id == 0 && loc.node_type == LocationNodeType.LOCATION.value()) {
                            loc.custom_poi_uuid = cps.createOrGet(loc, user).uuid;
                            loc.useradd = 1;
                        }
                        loc.id = null;
                        loc.plan_id = planId;
                        if (isDeleteMemo) {
                            if (lastIndex != loc.getWhichDay()) {
                                lastIndex = loc.getWhichDay();
                                seq = 0;
                            }

                            if (loc.node_type == LocationNodeType.MEMO.value()) {
                                seq++;
                            }
                            loc.setSeqOfDay(loc.getSeqofDay() - seq);
                        }

                        // The day shift comes after the memo step, because that step compares the
                        // source's own day numbers to spot a new day.
                        loc.setWhichDay(loc.getWhichDay() + offset);
                        // A dropped memo still counted toward seq above, which is what moves the
                        // later entries of its day down.
                        if (!(isDeleteMemo && loc.node_type == LocationNodeType.MEMO.value())) {
                            getLocationService().create(loc, plan);
                        }
                    }
                }
            }
        }

        return plan;
    }

    /**
     * Inserts a route's days into the cached plan starting at whichDay, and returns 1 on success
     * or 0 for a non-positive plan_id, a negative day, a null route, no plan, or any exception.
     * The cache is reshaped first, the duration is taken from it, destinations are merged and
     * logged, stored days are shifted, the new sequence is logged, and then each route day's POIs
     * are appended. A plan already in the cache is used as is; only an empty cache is loaded from
     * plan_id.
     */
    public int addRouteToDay(int plan_id, RouteVO routeVO, int whichDay){
        int result = 0;
        if(plan_id > 0 && whichDay > -1 && routeVO != null){
            try {
                Plan plan = ChufabaApplication.mPlanCache.getPlan();
                if(plan == null){
                    ChufabaApplication.mPlanCache.init(plan_id);
                    plan = ChufabaApplication.mPlanCache.getPlan();
                }

                if(plan != null){
                    ChufabaApplication.mPlanCache.resetByAddPoiRoute(whichDay, routeVO.route.size());
                    // After the reshape the cache's map holds one entry per day, so its size is
                    // the new duration.
                    plan.duration = ChufabaApplication.mPlanCache.getLocationMap().size();

                    List<PlanDestination> pds = new ArrayList<>();
                    PlanDestination pd = new PlanDestination();
                    // Each comma-separated city becomes its own one-element destination, as in
                    // create(RouteVO).
                    String[] cities = routeVO.city.split(",");
                    if(cities != null) {
                        try {
                            for(String s : cities) {
                                JSONObject city = new JSONObject();
                                city.put("city", s);
                                JSONArray cs = new JSONArray();
                                cs.put(city);
                                pd = new PlanDestination();
                                pd.destinations = cs.toString();
                                pd.name = s;
                                pds.add(pd);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Clear flag false, so destinations are merged and the plan update is logged.
                    update(plan, pds, false); // this will send broadcast
                    // The "+" prefix passes a relative change: stored rows of this plan matched by
                    // whichDay get whichday raised by route size minus one. Example: a three-day
                    // route sends "+2".
                    mLocationDbHelper.update(Location.class, "whichday", "+" + (routeVO.route.size() - 1), "plan_id", plan.id, "whichday", whichDay);
                    // The sequence change log is built from the reshaped cache, before the new
                    // POIs are added to it.
                    updateLocationSequence(plan.id, ChufabaApplication.mPlanCache.getLocationMap());

                    for(int i = 0; i < routeVO.route.size(); ++i){
                        // Route day i goes to day whichDay + i, after whatever the cache already
                        // holds for that day.
                        addPoiListToDB(plan_id, routeVO.route.get(i), whichDay + i);
                    }

                    // Marks the cache so that readers of this flag know the day layout moved.
                    ChufabaApplication.mPlanCache.dayChanged = true;
                    result = 1;
                }
            } catch (Exception ex){
                result = 0;
            }
        }

        return result;
    }

    /**
     * Turns a journal into route form and inserts it at whichDay the same way addRouteToDay does.
     * Each section item starts a new day; resolved POIs join the current day; items before the
     * first section and unresolved Location entries are left out. Returns 1 whenever a plan is
     * found, even if the journal had no sections and nothing was written, and 0 on bad arguments
     * or any exception.
     */
    public int addJournalToDay(int plan_id, JournalVO journalVO, int whichDay){
        int result = 0;
        if(plan_id > 0 && whichDay > -1 && journalVO != null){
            try {
                Plan plan = ChufabaApplication.mPlanCache.getPlan();
                if(plan == null){
                    ChufabaApplication.mPlanCache.init(plan_id);
                    plan = ChufabaApplication.mPlanCache.getPlan();
                }

                if(plan != null){
                    List<List<PoiVO>> route = new ArrayList<>();
                    List<PoiVO> day = null;
                    if(journalVO.listItems != null){
                        for (ListItem item : journalVO.listItems) {
                            if(item.isSection()){
                                day = new ArrayList<>();
                                route.add(day);
                            }else if (item instanceof JournalItemVO) {
                                JournalItemVO jItem = (JournalItemVO) item;
                                if(jItem.poi instanceof PoiVO){
                                    PoiVO poiVO = (PoiVO) jItem.poi;
                                    if(day != null){
                                        day.add(poiVO);
                                    }
                                }
                            }
                        }

                        // day is only non-null after a section was met, so this also holds when
                        // route has entries.
                        if(day != null && route.size() > 0){
                            ChufabaApplication.mPlanCache.resetByAddPoiRoute(whichDay, route.size());
                            plan.duration = ChufabaApplication.mPlanCache.getLocationMap().size();
                            // The journal's own destination list is merged without clearing
                            // existing rows.
                            update(plan, journalVO.destinations, false);

                            // Stored rows matched by whichDay move forward by the journal's day
                            // count minus one, the same relative shift as in addRouteToDay.
                            mLocationDbHelper.update(Location.class, "whichday", "+" + (route.size() - 1), "plan_id", plan.id, "whichday", whichDay);
                            updateLocationSequence(plan.id, ChufabaApplication.mPlanCache.getLocationMap());

                            for(int i = 0; i < route.size(); ++i){
                                addPoiListToDB(plan_id, route.get(i), whichDay + i);
                            }

                            ChufabaApplication.mPlanCache.dayChanged = true;
                        }
                    }

                    result = 1;
                }
            } catch (Exception ex){
                result = 0;
            }
        }

        return result;
    }

    /**
     * Appends POIs after the entries the cache already holds for one day, writes each through
     * addLocation so its city joins the destinations, then adds them to the cache. Example: if
     * cached day 2 holds 3 items, two POIs get seqofday 3 and 4. Returns without writing anything
     * when the cache has no location map.
     */
    private void addPoiListToDB(int plan_id, List<PoiVO> poiList, int day) {
        if(ChufabaApplication.mPlanCache.getLocationMap() == null){
            return;
        }

        List<Location> ls = new ArrayList<>();
        int seq = 0;

        // size() > day is the test that an entry for this day exists, which holds while the map's
        // keys run 0 to size - 1; otherwise positions start at 0.
        if(ChufabaApplication.mPlanCache.getLocationMap().size() > day){
            seq = ChufabaApplication.mPlanCache.getLocationMap().get(day).size();
        }

        Plan plan = ChufabaApplication.mPlanCache.getPlan();
        if (poiList != null) {
            for (int j = 0; j < poiList.size(); j++) {
                PoiVO poiVO = poiList.get(j);
                Location loc = LocationUtil2.toLocation(poiVO);
                loc.seqofday = seq + j;
                loc.whichday = day;
                loc.plan_id = plan_id;
                // Locations added from a route or journal are marked as not user-added, unlike the
                // custom-POI paths above.
                loc.useradd = 0;
                addLocation(plan, loc);
                ls.add(loc);
            }
        }
        ChufabaApplication.mPlanCache.addLocationList(day, ls);
    }

    public String getPlanName(String planUuid) {
        // Returns null when no plan carries this uuid.
        Plan plan = getPlan(planUuid);
        return plan != null ? plan.title : null;
    }

    /**
     * 创建订阅计划
     * 插入计划以及destinationList 到数据库
     *
     * @param plan:destinationList
     * @return created plan
     */

    public Plan createSubscribedPlan(Plan plan, List<PlanDestination> destinationList) {
        // Inserts a plan received from the server as it is, keeping its uuid and server id, with
        // no change log. The row is read back by server_id to get its local id, and each
        // destination is then stored under that id. Returns null for a null plan or when the
        // read-back finds nothing; a null destination list is skipped.
        Plan planResult = null;
        if (plan != null) {
            plan.id = null;
            mPlanDbHelper.create(plan);
            planResult = getPlanByServerId(plan.server_id);

            if (planResult != null && destinationList != null) {
                for (PlanDestination pd : destinationList) {
                    pd.plan_id = planResult.id;
                    mPlanDestDbHelper.create(pd);
                }
            }
        }

        return planResult;
    }

    public Plan create(Plan plan, List<PlanDestination> destinationList) {
        // Creates a new local plan: the id is cleared, a fresh random uuid is set, uid and owner
        // come from the current user (uid 0 when nobody is signed in), and the revision from the
        // application. The passed plan and destinations are changed in place. The row is read back
        // by uuid to get its id, each destination is inserted under it, and a CREATE log holds
        // title, cover, duration, notes flag, departure date when set, and the destinations.
        // destinationList must not be null.
        plan.id = null;
        plan.uuid = UUID.randomUUID().toString();
        if(ChufabaApplication.getCurrentUser() != null) {
            plan.uid = ChufabaApplication.getCurrentUser().main_account;
            plan.owner = ChufabaApplication.getCurrentUser().name;
        } else {
            plan.uid = 0;
        }
        plan.revision = ChufabaApplication.getCurrentRevision();
        mPlanDbHelper.create(plan);

        // Reading back by uuid is how the new row's local id is obtained; a null result means no
        // destinations and no change log, and null is returned.
        Plan planResult = mPlanDbHelper.query(Plan.class, "uuid", plan.uuid);

        if (planResult != null) {
            JSONObject plan_contents = new JSONObject();
            try {
                plan_contents.put("title", planResult.title);
                if(!StringUtils2.isBlank(planResult.cover_name)){
                    plan_contents.put("cover", planResult.cover_name);
                }else {
                    // A blank cover is logged as an empty string so the key is always present.
                    plan_contents.put("cover", "");
                }
                plan_contents.put("duration", planResult.duration);
                plan_contents.put("is_notes_public", planResult.is_notes_public);
                if(!StringUtils2.isBlank(planResult.departure_date)){
                    plan_contents.put("departure_date", planResult.departure_date);
                }

                if (destinationList.size() > 0) {
                    JSONArray pp = new JSONArray();
                    for (PlanDestination pd : destinationList) {
                        // Clearing the id makes each destination a new row even if it was read
                        // from another plan.
                        pd.id = null;
                        pd.plan_id = planResult.id;
                        mPlanDestDbHelper.create(pd);
                        pp.put(pd.encodeJson());
                    }
                    plan_contents.put("plan_destinations", pp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog changeLog = new ChangeLog();
            changeLog.changeType = ChangedType.CREATE.value();
            changeLog.uniqueId = planResult.uuid;
            changeLog.attributes = plan_contents.toString();
            changeLog.entity = ChangedEntity.PLAN.value();
            changeLog.revision = ChufabaApplication.getCurrentRevision();

            mChangeLogService.create(changeLog);
        }

        return planResult;
    }

    public void update(Plan plan, List<PlanDestination> destinationList, boolean clearDestinationFlag) {
        // Compares the passed plan with the stored row of the same uuid, collects changed fields
        // into plan_contents, and writes the row plus an UPDATE log only when at least one key was
        // collected. Departure time, compactness, spending, companions and label are added
        // whenever non-empty even if unchanged, so any of them forces a write. A plan with no
        // stored row is ignored.
        if (plan != null) {
            Plan planDB = mPlanDbHelper.query(Plan.class, "uuid", plan.uuid);
            if (planDB != null) {
                // The revision never moves backward, and a server id already known locally is kept
                // when the passed plan lacks one.
                if(planDB.revision > plan.revision){
                    plan.revision = planDB.revision;
                }

                if(plan.server_id == 0 && planDB.server_id > 0){
                    plan.server_id = planDB.server_id;
                }

                JSONObject plan_contents = new JSONObject();
                try {
                    // A title change is only reported when the stored title is not blank.
                    if (!StringUtils2.isBlank(planDB.title) && !planDB.title.equals(plan.title)) {
                        plan_contents.put("title", plan.title);
                    }
                    // The departure date is reported only when both values exist, they differ, and
                    // the new one is not the literal "0/00/00".
                    if (plan.departure_date != null && planDB.departure_date != null && !planDB.departure_date.equals(plan.departure_date) && !plan.departure_date.equals("0/00/00")) {
                        plan_contents.put("departure_date", plan.departure_date);
                    }
                    if (planDB.duration != plan.duration) {
                        plan_contents.put("duration", plan.duration);
                    }
                    if (planDB.is_notes_public != plan.is_notes_public) {
                        plan_contents.put("is_notes_public", plan.is_notes_public);
                    }
                    if (plan.departure_time != null && plan.departure_time.length() > 0) {
                        plan_contents.put("departure_time", plan.departure_time);
                    }
                    if (plan.compact_degree != null && plan.compact_degree.length() > 0) {
                        plan_contents.put("compact", plan.compact_degree);
                    }
                    if (plan.capita_spending != null && plan.capita_spending.length() > 0) {
                        plan_contents.put("average", plan.capita_spending);
                    }
                    if (plan.with_whom != null && plan.with_whom.length() > 0) {
                        // The "、" character is sent as "!".
                        plan_contents.put("gowith", plan.with_whom.replace("、", "!"));
                    }
                    if (plan.plan_label != null && plan.plan_label.length() > 0) {
                        plan_contents.put("label", plan.plan_label);
                    }
                    // A blank new cover is sent as an empty string and also normalised to "" on
                    // the plan before it is saved.
                    if (planDB.cover_name == null || !planDB.cover_name.equals(plan.cover_name)) {
                        //本地的没有 服务器的有 删除
                        if (StringUtils2.isBlank(plan.cover_name)) {
                            plan_contents.put("cover", "");
                            plan.cover_name = "";
                        } else {
                            plan_contents.put("cover", plan.cover_name);
                        }
                    }

                    // Group id: a newly set value is sent, a cleared one is sent as an empty
                    // string, and a changed one is sent as the new value.
                    if(StringUtils2.isBlank(planDB.hx_group_id)) {
                        if(!StringUtils2.isBlank(plan.hx_group_id)) {
                            plan_contents.put("hx_group_id", plan.hx_group_id);
                        }
                    } else {
                        if(StringUtils2.isBlank(plan.hx_group_id)) {
                            plan_contents.put("hx_group_id", "");
                        } else if(!plan.hx_group_id.equals(planDB.hx_group_id)) {
                            plan_contents.put("hx_group_id", plan.hx_group_id);
                        }
                    }

                    // A non-empty destination list always adds the plan_destinations key, so it
                    // always leads to a plan write and a log.
                    if (destinationList != null && destinationList.size() > 0) {
                        JSONArray pp = new JSONArray();
                        // With the clear flag, all stored destination rows are deleted and the
                        // passed list is inserted and logged in full.
                        if (clearDestinationFlag) {
                            mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
                            for (PlanDestination pd : destinationList) {
                                pd.plan_id = plan.id;
                                mPlanDestDbHelper.create(pd);
                                pp.put(pd.encodeJson());
                            }
                        } else {
                            // Without it, the log carries every stored row plus each passed
                            // destination not already held, and only those new ones are inserted.
                            // Example: stored [A], passed [A, B] inserts B and logs [A, B].
                            // Whether a destination counts as held is decided by
                            // PlanDestination.equals through List.contains.
                            List<PlanDestination> pds = mPlanDestDbHelper.queryForAll(PlanDestination.class, "plan_id", plan.id);
                            if (pds != null) {
                                for (PlanDestination ppds : pds) {
                                    pp.put(ppds.encodeJson());
                                }
                                for (PlanDestination ppds : destinationList) {
                                    // The id is cleared and plan_id set before the contains test,
                                    // so the comparison sees the same plan_id as the stored rows.
                                    ppds.id = null;
                                    ppds.plan_id = plan.id;
                                    if (!pds.contains(ppds)) {
                                        mPlanDestDbHelper.create(ppds);
                                        pp.put(ppds.encodeJson());
                                    }
                                }

                            } else {
                                // When the stored list is null, every passed destination is
                                // inserted and logged.
                                for (PlanDestination ppds : destinationList) {
                                    ppds.plan_id = plan.id;
                                    mPlanDestDbHelper.create(ppds);
                                    pp.put(ppds.encodeJson());
                                }
                            }
                        }
                        plan_contents.put("plan_destinations", pp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (plan_contents.keys().hasNext()) {
                    mPlanDbHelper.update(plan);
                    ChangeLog changeLog = new ChangeLog();
                    changeLog.changeType = ChangedType.UPDATE.value();
                    changeLog.attributes = plan_contents.toString();

                    // The log uses the revision after the never-backward step above.
                    changeLog.revision = plan.revision;
                    changeLog.uniqueId = plan.uuid;
                    changeLog.entity = ChangedEntity.PLAN.value();

                    mChangeLogService.create(changeLog);
                }
            }
        }
    }

    public void delete(Plan plan) {
        // Removes the plan's locations, destination rows and plan row, cancels the sync task keyed
        // by the cover name, clears the unread mark, and then logs a DELETE with empty attributes
        // using the passed plan's uuid and revision. A null plan does nothing.
        if (plan != null) {

            // Trail Location
            getLocationService().deleteLocations(plan.id);
            // PlanDestination
            mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
            // Plan
            mPlanDbHelper.remove(plan);

            SyncTaskManager.getInstance().cancelTask(plan.cover_name);
            ChufabaApplication.deleteUserUnReadPlan(plan.uuid);

            ChangeLog changelog = new ChangeLog();
            changelog.changeType = ChangedType.DELETE.value();
            changelog.attributes = new JSONObject().toString();
            changelog.entity = ChangedEntity.PLAN.value();
            changelog.uniqueId = plan.uuid;
            changelog.revision = plan.revision;
            mChangeLogService.create(changelog);

        }
    }

    public void deletePlanByServerIdWithoutChangeLog(int planId) {
        // Same local cleanup as delete, found by server id and with no change log;
        // applyUpdatesForSubscribedPlans uses it when the last partner row of a subscribed plan is
        // gone.
        Plan plan = getPlanByServerId(planId);
        if (plan != null) {
            getLocationService().deleteLocations(plan.id);
            mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
            mPlanDbHelper.remove(plan);
            SyncTaskManager.getInstance().cancelTask(plan.cover_name);
            ChufabaApplication.deleteUserUnReadPlan(plan.uuid);
        }
    }

    public void updateLocationSequence(int planId, LinkedHashMap<Integer, List<IPlanDetailItem>> trailLocations) {
        // Logs the new order under the location-sequence entity, not the itinerary one.
        updateLocationSequence(planId, trailLocations, false);
    }

    public void persitLocalSequenceData(LinkedHashMap<Integer, List<IPlanDetailItem>> trailLocations) {
        // Writes each item's map position into the item and its row: the map key is the day and
        // the list index the position, with keys expected to run 0 to size - 1. Example: {0:[a,b],
        // 1:[c]} gives a (0,0), b (0,1), c (1,0). Unlike updateLocationSequence, no item type is
        // skipped here, and no change log is written.
        for (int i = 0; i < trailLocations.size(); i++) {
            List<IPlanDetailItem> items = trailLocations.get(i);

            for (int j = 0; j < items.size(); j++) {
                IPlanDetailItem item = items.get(j);
                item.setWhichDay(i);
                item.setSeqOfDay(j);

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("whichday", i);
                map.put("seqofday", j);

                getLocationService().updateDB(map, item);
            }
        }
    }

    public void updateLocationSequence(int planId, LinkedHashMap<Integer, List<IPlanDetailItem>> trailLocations, boolean updateItinerary) {
        // Logs the plan's new order as one array per day of location uuids, read from the map by
        // keys 0 to size - 1, and changes no location rows. Example: {0:[header, a, b],
        // 1:[header]} gives [["a","b"],[]]. An unknown plan id or a null map logs nothing.
        Plan plan = mPlanDbHelper.query(Plan.class, planId);
        if (plan != null && trailLocations != null) {
            JSONArray itinerary = new JSONArray();
            for (int i = 0; i < trailLocations.size(); i++) {
                JSONArray seqArray = new JSONArray();
                List<IPlanDetailItem> items = trailLocations.get(i);
                for (int j = 0; j < items.size(); j++) {
                    // Day header items hold no location, so they are left out of the uuid lists.
                    if(!(items.get(j) instanceof BaseDayItem)) {
                        seqArray.put(items.get(j).getUUID());
                    }
                }
                itinerary.put(seqArray);
            }

            JSONObject seqChanges = new JSONObject();
            try {
                seqChanges.put("itinerary", itinerary);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChangeLog changelog = new ChangeLog();
            changelog.changeType = ChangedType.UPDATE.value();
            changelog.attributes = seqChanges.toString();
            // The flag picks which entity the server receives: a full itinerary or a location
            // sequence.
            if (updateItinerary)
                changelog.entity = ChangedEntity.ITINEARY.value();
            else
                changelog.entity = ChangedEntity.LOC_SEQ.value();

            changelog.uniqueId = plan.uuid;
            changelog.revision = plan.revision;
            mChangeLogService.create(changelog);
        }
    }

    public boolean applyChangeLog(JSONObject changeLog, int uid, int max_revision) {
        // Applies one server change log for a plan, found by uuid. CREATE and UPDATE copy each
        // attribute present into the plan and save it; DELETE removes the plan's locations,
        // destination rows and row. A positive max_revision, passed by
        // applyUpdatesForSubscribedPlans, marks a subscribed plan and overrides the stored max
        // revision. Returns true for CREATE and DELETE whatever happened, and false for UPDATE and
        // other types. Nothing here writes a local change log.
        boolean changed = false;
        int changeType = changeLog.optInt("change_type");
        String uniqueId = changeLog.optString("unique_id");
        JSONObject attributes = changeLog.optJSONObject("entity_attributes");

        Plan plan = mPlanDbHelper.query(Plan.class, "uuid", uniqueId);

        if (ChangedType.CREATE.value() == changeType) {
            // This tests the outer log object, not entity_attributes; attributes is read without a
            // null check below.
            if (changeLog.keys().hasNext()) {
                if (plan == null) {
                    plan = new Plan();
                    // uid is only set on a newly built plan; an existing plan keeps its owner
                    // account.
                    plan.uid = uid;
                }
                plan.uuid = uniqueId;

                if (attributes.has("title")) {
                    plan.title = attributes.optString("title");
                }
                if (attributes.has("server_id")) {
                    plan.server_id = attributes.optInt("server_id");
                }
                if (attributes.has("is_notes_public")) {
                    plan.is_notes_public = attributes.optInt("is_notes_public");
                }
                if (attributes.has("departure_date")) {
                    plan.departure_date = attributes.optString("departure_date");
                }
                if (attributes.has("duration")) {
                    plan.duration = attributes.optInt("duration");
                }
                if (attributes.has("cover_name")) {
                    plan.cover_name = attributes.optString("cover_name");
                }
                // "cover" is read after "cover_name", so it wins when both are sent.
                if (attributes.has("cover")) {
                    plan.cover_name = attributes.optString("cover");
                }
                // The log's change_set becomes the plan's revision.
                if (changeLog.has("change_set")) {
                    plan.revision = changeLog.optInt("change_set");
                }
                if (attributes.has("partner_count")) {
                    plan.partner_count = attributes.optInt("partner_count");
                }
                if (attributes.has("max_revision")) {
                    plan.max_revision = attributes.optInt("max_revision");
                }
                if (attributes.has("hx_group_id")) {
                    plan.hx_group_id = attributes.optString("hx_group_id");
                }
                if(attributes.has("hx_group_avatar")) {
                    plan.group_avatar = attributes.optString("hx_group_avatar");
                }

                // The caller's revision wins over a max_revision attribute.
                if(max_revision > 0) {
                    plan.max_revision = max_revision;
                }
                if (attributes.has("owner")) {
                    plan.owner = attributes.optString("owner");
                }

                // With a local uid, the owner name comes from the local user table and replaces
                // any owner sent by the server.
                if (uid > 0) {
                    User user = mUserService.getUser(uid);
                    if (user != null)
                        plan.owner = user.name;
                }

                JSONArray plan_destinations_vo = attributes.optJSONArray("plan_destinations");
                // createOrUpdate inserts or overwrites, and the plan is read back by uuid to get
                // its local id for the destination rows.
                mPlanDbHelper.createOrUpdate(plan);

                plan = getPlan(plan.uuid);

                if (plan != null) {
                    int plan_id = plan.id;
                    // When a destination array is sent it replaces every stored destination row;
                    // when it is missing the rows stay.
                    if (plan_destinations_vo != null) {
                        mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan_id);
                        for (int i = 0; i < plan_destinations_vo.length(); i++) {
                            JSONObject destinations_vo = plan_destinations_vo.optJSONObject(i);
                            PlanDestination destination = new PlanDestination();
                            destination.name = destinations_vo.optString("name");
                            destination.destinations = destinations_vo.optString("destinations");
                            destination.plan_id = plan_id;
                            mPlanDestDbHelper.create(destination);
                        }
                    }

                    // For a subscribed plan whose notes are not public, its alarm is cancelled.
                    if(max_revision > 0 && plan.is_notes_public == 0)
                        AlarmScheduler.cancelAlarmOfPlan(plan);
                }
            }

            changed = true;
        }
        //update plan
        else if (ChangedType.UPDATE.value() == changeType) {
            // Same field copying as CREATE, but uid and owner are never changed, and the group id
            // is only replaced by a non-blank value, so a blank one from the server leaves the
            // local group id as it was. Nothing happens when no local plan has the uuid.
            if (plan != null) {
                if (attributes.has("title")) {
                    plan.title = attributes.optString("title");
                }
                if (attributes.has("server_id")) {
                    plan.server_id = attributes.optInt("server_id");
                }
                if (attributes.has("is_notes_public")) {
                    plan.is_notes_public = attributes.optInt("is_notes_public");
                }
                if (attributes.has("departure_date")) {
                    plan.departure_date = attributes.optString("departure_date");
                }
                if (attributes.has("duration")) {
                    plan.duration = attributes.optInt("duration");
                }
                if (attributes.has("cover_name")) {
                    plan.cover_name = attributes.optString("cover_name");
                }
                if (attributes.has("cover")) {
                    plan.cover_name = attributes.optString("cover");
                }
                if (changeLog.has("change_set")) {
                    plan.revision = changeLog.optInt("change_set");
                }
                if (attributes.has("partner_count")) {
                    plan.partner_count = attributes.optInt("partner_count");
                }

                String group_id = attributes.optString("hx_group_id");
                if(!StringUtils2.isBlank(group_id)) {
                    plan.hx_group_id = group_id;
                }
                if (attributes.has("hx_group_avatar")) {
                    plan.group_avatar = attributes.optString("hx_group_avatar");
                }
                if (attributes.has("max_revision")) {
                    plan.max_revision = attributes.optInt("max_revision");
                }
                if(max_revision > 0) {
                    plan.max_revision = max_revision;
                }

                JSONArray plan_destinations_vo = attributes.optJSONArray("plan_destinations");
                mPlanDbHelper.update(plan); // this will send broadcast
                // Alarms are only touched for subscribed plans and only when the notes flag was
                // part of this change: private notes cancel it, public notes set it.
                if(max_revision > 0 && attributes.has("is_notes_public")) {
                    if(plan.is_notes_public == 0) {
                        AlarmScheduler.cancelAlarmOfPlan(plan);
                    } else {
                        AlarmScheduler.setAlarmOfPlan(plan);
                    }
                }

                // Read back by uuid for the local id used by the destination rows.
                int plan_id = getPlan(plan.uuid).id;

                if (plan_destinations_vo != null) {
                    mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan_id);
                    for (int i = 0; i < plan_destinations_vo.length(); i++) {
                        JSONObject destinations_vo = plan_destinations_vo.optJSONObject(i);
                        PlanDestination destination = new PlanDestination();
                        destination.name = destinations_vo.optString("name");
                        destination.destinations = destinations_vo.optString("destinations");
                        destination.plan_id = plan_id;
                        mPlanDestDbHelper.create(destination);
                    }
                }

            }
        }
        //delete plan
        else if (ChangedType.DELETE.value() == changeType) {
            // A missing plan is not an error; the result is still true.
            if (plan != null) {
                // Trail Location
                getLocationService().deleteLocations(plan.id);
                // PlanDestination
                mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
                // Plan
                mPlanDbHelper.remove(plan);
            }

            changed = true;
        }

        return changed;
    }

    public int updateMaxRevision(int uid, int max_revision) {
        // Sets max_revision on every plan of the user and returns the helper's result.
        return mPlanDbHelper.update(Plan.class, "max_revision", max_revision, "uid", uid);
    }

    public void applyItineraryChangeLog(JSONObject changeLog) {
        // Applies a server itinerary change: each location uuid listed in day array i at index j
        // gets whichday i and seqofday j. Example: [["a","b"],["c"]] puts a at (0,0), b at (0,1),
        // c at (1,0). Locations not listed keep their old positions. Only UPDATE logs for a known
        // plan uuid are applied.
        int changeType = changeLog.optInt("change_type");
        String uniqueId = changeLog.optString("unique_id");

        DbHelper<Location> locationDbHelper = new DbHelper<Location>();

        if (ChangedType.UPDATE.value() == changeType) {
            Plan plan = mPlanDbHelper.query(Plan.class, "uuid", uniqueId);
            if (plan != null) {
                JSONObject entity_attributes = changeLog.optJSONObject("entity_attributes");

                JSONArray itinerary = entity_attributes.optJSONArray("itinerary");
                if (itinerary != null) {
                    for (int i = 0; i < itinerary.length(); i++) {
                        JSONArray seqArray = itinerary.optJSONArray(i);
                        for (int j = 0; j < seqArray.length(); j++) {
                            String locationUuid = seqArray.optString(j);

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("whichday", i);
                            map.put("seqofday", j);

                            locationDbHelper.update(Location.class, map, "uuid", locationUuid);
                        }
                    }

                    // The new revision is saved with the model's own update rather than through
                    // mPlanDbHelper.
                    plan.revision = changeLog.optInt("change_set");
                    plan.update();
                }
            }
        }
    }

    public void applyUpdatesForSubscribedPlans(JSONObject plans, int uid) {
        // Handles server updates for subscribed plans, given as an object keyed by server id
        // strings; blank, non-numeric or non-positive keys are skipped. An entry with "subscribed"
        // carries a status; otherwise its revisions from the local max_revision + 1 up to the sent
        // max_revision are replayed in order. Example: local max 5 and sent max 8 replays
        // revisions 6, 7 and 8, each stored under its number as a key holding an array of changes.
        if (plans != null) {
            Iterator<String> plan_ids = plans.keys();
            if (plan_ids != null && plan_ids.hasNext()) {
                String plan_id = null;
                LocationService ls = new LocationService();
                PartnerService ps = new PartnerService();
                while (plan_ids.hasNext()) {
                    plan_id = plan_ids.next();
                    if(!StringUtils2.isBlank(plan_id)) {
                        JSONObject plan = plans.optJSONObject(plan_id);
                        if(plan != null) {
                            int planServerId = 0;
                            try {
                                planServerId = Integer.parseInt(plan_id);
                            } catch(NumberFormatException e) {
                            }
                            if(planServerId > 0) {
                                if(plan.has("subscribed")) {
                                    int subscribed = plan.optInt("subscribed");
                                    /** 4 for reject subscribe **/
                                    /** 5 for delete **/
                                    /** 6 for deleted by owner **/
                                    if(subscribed == Partner.SUBSCRIBED_STATUS_LEAVE) {
                                        ps.removeByPlanAndUserId(planServerId, uid);
                                        int count = ps.countOfPlanServerId(planServerId);
                                        if(count <= 0) {
                                            deletePlanByServerIdWithoutChangeLog(planServerId);
                                        }
                                    } else if(subscribed == Partner.SUBSCRIBED_STATUS_REJECTED) {
                                        ps.markAsRejected(uid, planServerId);
                                    } else if(subscribed == Partner.SUBSCRIBED_STATUS_PLAN_DELETED) {
                                        ps.markAsPlanDeleted(uid, planServerId);
                                    }
                                } else {
                                    int max_revision = plan.optInt("max_revision");
                                    Plan localPlan = getPlanByServerId(planServerId);
                                    if(localPlan != null) {
                                        boolean changed = false;
                                        // A plan not stored locally is skipped; nothing here
                                        // creates it.
                                        for(int i = localPlan.max_revision + 1; i <= max_revision; ++i) {
                                            JSONArray changes = plan.optJSONArray(String.valueOf(i));
                                            // Any revision in the range counts as a change, even
                                            // if its array is missing, so max_revision advances
                                            // whenever the range is not empty.
                                            changed = true;
                                            if(changes != null) {
                                                int len = changes.length();
                                                JSONObject change = null;
                                                for(int j = 0; j < len; ++j) {
                                                    change = changes.optJSONObject(j);
                                                    if(change != null) {
                                                        int entity = change.optInt("entity");
                                                        if(ChangedEntity.PLAN.value() == entity) {
                                                            // Plan changes pass the revision number, so each one
                                                            // also marks the plan as subscribed and raises its
                                                            // max revision step by step.
                                                            applyChangeLog(change, 0, i);
                                                        } else if(ChangedEntity.LOC.value() == entity) {
                                                            ls.applyChangeLog(change);
                                                            changed = true;
                                                        } else if(ChangedEntity.TRANSPORT.value() == entity) {
                                                            getLocationService().applyChangeLog(change);
                                                            changed = true;
                                                        } else if(ChangedEntity.MEMO.value() == entity) {
                                                            getLocationService().applyChangeLog(change);
                                                            changed = true;
                                                        } else if(ChangedEntity.ITINEARY.value() == entity) {
                                                            applyItineraryChangeLog(change);
                                                            changed = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(changed) {
                                            // Read again because applyChangeLog may have rewritten
                                            // the row; raising max_revision on the stale object
                                            // would overwrite those changes.
                                            localPlan = getPlanByServerId(planServerId);
                                            if(localPlan != null) {
                                                Log.w("plan >>>", localPlan.uuid+"   " + localPlan.server_id + "  " + localPlan.id);
                                            }
                                            if(localPlan != null && max_revision > localPlan.max_revision) {
                                                localPlan.max_revision = max_revision;
                                                mPlanDbHelper.update(localPlan);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void createNewSubscribedPlans(JSONArray planArray, int uid) {
        // Stores each new subscribed plan with uid 0, so its uid and owner come from the server
        // data, then adds this user's partner row and cancels the alarm when its notes are not
        // public. Entries that applyCreatedPlan turns into null are skipped.
        if (planArray != null && planArray.length() > 0) {
            int l = planArray.length();
            PartnerService ps = new PartnerService();
            for (int i = 0; i < l; ++i) {
                JSONObject iPlan = planArray.optJSONObject(i);
                if (iPlan != null) {
                    Plan plan = applyCreatedPlan(iPlan, 0);
                    if (plan != null) {
                        ps.createByNewSubscribedPlan(plan.server_id, uid);
                        if (plan.is_notes_public == 0) {
                            AlarmScheduler.cancelAlarmOfPlan(plan);
                        }
                    }
                }
            }
        }
    }

    public Plan applyCreatedPlan(JSONObject iPlan, int uid) {
        // With no local plan of this uuid, a server object carrying "name" is inserted with all
        // its fields, its destinations and the locations in its itinerary arrays. An existing uuid
        // is handed to applyUpdatedPlan instead. An empty object, or a new one without "name",
        // returns null.
        String uniqueId = iPlan.optString("uuid");
        Plan plan = mPlanDbHelper.query(Plan.class, "uuid", uniqueId);

        if (plan == null && iPlan.keys().hasNext()) {
            plan = new Plan();

            if (iPlan.has("name")) {
                plan.title = iPlan.optString("name");
                plan.version = iPlan.optString("version");
                plan.departure_date = iPlan.optString("departure");
                // "server_id" is read after "id", so it wins when both are sent.
                if (iPlan.has("id"))
                    plan.server_id = iPlan.optInt("id");
                if (iPlan.has("server_id"))
                    plan.server_id = iPlan.optInt("server_id");
                plan.revision = iPlan.optInt("revision");
                // Missing boolean flags default to true and are stored as 1 or 0.
                plan.is_notes_public = iPlan.optBoolean("is_notes_public", true) ? 1 : 0;
                plan.cover_name = iPlan.optString("cover");
                plan.duration = iPlan.optInt("duration");
                plan.is_public = iPlan.optBoolean("is_public", true) ? 1 : 0;
                plan.uuid = iPlan.optString("uuid");
                plan.max_revision = iPlan.optInt("max_revision");
                plan.partner_count = iPlan.optInt("partner_count");
                plan.hx_group_id = iPlan.optString("hx_group_id");
                plan.group_avatar = iPlan.optString("hx_group_avatar");
                plan.uid = iPlan.optInt("user_id");
                plan.owner = iPlan.optString("owner");

                // A positive uid overrides the server's user_id, and the owner name then comes
                // from the local user table.
                if (uid > 0) {
                    plan.uid = uid;
                    User user = mUserService.getUser(uid);
                    if (user != null)
                        plan.owner = user.name;
                }

                mPlanDbHelper.create(plan);
                int id = 0;
                // The inserted row is read back by uuid for its local id; 0 is used when it cannot
                // be found.
                Plan p = mPlanDbHelper.query(Plan.class, "uuid", plan.uuid);
                if (p != null)
                    id = p.id;

                plan.id = id;

                JSONArray plan_destinations_vo = iPlan.optJSONArray("plan_destinations");
                if (plan_destinations_vo != null) {
                    mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
                    for (int i = 0; i < plan_destinations_vo.length(); i++) {
                        JSONObject destinations_vo = plan_destinations_vo.optJSONObject(i);
                        PlanDestination destination = new PlanDestination();
                        destination.name = destinations_vo.optString("name");
                        destination.destinations = destinations_vo.optString("destinations");
                        destination.plan_id = plan.id;
                        mPlanDestDbHelper.create(destination);
                    }
                }

                JSONArray itinearyArray = iPlan.optJSONArray("itinerary");

                LocationService ls = new LocationService();
                for (int i = 0; i < itinearyArray.length(); i++) {
                    JSONArray seqArray = itinearyArray.optJSONArray(i);
                    if (seqArray != null) {
                        for (int j = 0; j < seqArray.length(); j++) {
                            JSONObject iLoc = seqArray.optJSONObject(j);
                            // Locations are created day by day in the itinerary's order; the day
                            // and position each gets are decided by applyCreateLoc from the
                            // location object and the plan.
                            ls.applyCreateLoc(iLoc, plan);
                        }
                    }
                }
            } else {
                plan = null;
            }
        } else if (plan != null && iPlan.keys().hasNext()) {
            plan = applyUpdatedPlan(iPlan, uid);
        } else {
            plan = null;
        }

        return plan;
    }

    public Plan applyUpdatedPlan(JSONObject iPlan, int uid) {
        // Merges a server plan object into the stored plan of the same uuid, or a new one, copying
        // only keys that are present, and saves it with createOrUpdate. Destination rows are
        // replaced when an array is sent, and itinerary locations are created when a non-empty
        // array is sent. Returns null for a blank uuid or an empty object.
        Plan plan = null;
        String uniqueId = iPlan.optString("uuid");
        if (!StringUtils2.isBlank(uniqueId) && iPlan.keys().hasNext()) {
            plan = mPlanDbHelper.query(Plan.class, "uuid", uniqueId);
            if (plan == null) {
                plan = new Plan();
                plan.uuid = uniqueId;
            }

            if (iPlan.has("version"))
                plan.version = iPlan.optString("version");
            if (iPlan.has("departure"))
                plan.departure_date = iPlan.optString("departure");
            if (iPlan.has("id"))
                plan.server_id = iPlan.optInt("id");
            if (iPlan.has("revision"))
                plan.revision = iPlan.optInt("revision");
            if (iPlan.has("is_notes_public"))
                plan.is_notes_public = iPlan.optBoolean("is_notes_public", true) ? 1 : 0;
            if (iPlan.has("cover"))
                plan.cover_name = iPlan.optString("cover");
            if (iPlan.has("duration"))
                plan.duration = iPlan.optInt("duration");
            if (iPlan.has("is_public"))
                plan.is_public = iPlan.optBoolean("is_public", true) ? 1 : 0;
            if (iPlan.has("name"))
                plan.title = iPlan.optString("name");
            // Read after "id", so "server_id" wins when both are sent.
            if (iPlan.has("server_id"))
                plan.server_id = iPlan.optInt("server_id");
            if (iPlan.has("max_revision"))
                plan.max_revision = iPlan.optInt("max_revision");
            if (iPlan.has("partner_count"))
                plan.partner_count = iPlan.optInt("partner_count");
            if (iPlan.has("hx_group_id"))
                plan.hx_group_id = iPlan.optString("hx_group_id");
            if (iPlan.has("hx_group_avatar"))
                plan.group_avatar = iPlan.optString("hx_group_avatar");
            if (uid > 0)
                plan.uid = uid;

            mPlanDbHelper.createOrUpdate(plan);
            //removal all plan_destinations ,and then create
            JSONArray plan_destinations_vo = iPlan.optJSONArray("plan_destinations");
            if (plan_destinations_vo != null) {
                // The local id is taken from the row found by server id, not by uuid.
                Plan temp = mPlanDbHelper.query(Plan.class, "server_id", plan.server_id);
                plan.id = temp.id;
                mPlanDestDbHelper.removeAll(PlanDestination.class, "plan_id", plan.id);
                for (int i = 0; i < plan_destinations_vo.length(); i++) {
                    JSONObject destinations_vo = plan_destinations_vo.optJSONObject(i);
                    PlanDestination destination = new PlanDestination();
                    destination.name = destinations_vo.optString("name");
                    destination.destinations = destinations_vo.optString("destinations");
                    destination.plan_id = plan.id;
                    mPlanDestDbHelper.create(destination);
                }
            }

            JSONArray itinearyArray = iPlan.optJSONArray("itinerary");
            if (itinearyArray != null && itinearyArray.length() > 0) {
                LocationService ls = new LocationService();
                for (int i = 0; i < itinearyArray.length(); i++) {
                    JSONArray seqArray = itinearyArray.optJSONArray(i);
                    if (seqArray != null) {
                        for (int j = 0; j < seqArray.length(); j++) {
                            JSONObject iLoc = seqArray.optJSONObject(j);
                            ls.applyCreateLoc(iLoc, plan);
                        }
                    }
                }
            }
        }

        return plan;
    }

    public void applyVersionedPlan(JSONObject iPlan, int uid) {
        // Stores the version, server id and revision returned for an uploaded plan onto the local
        // row of the same uuid; an unknown uuid is ignored and no change log is written.
        String uniqueId = iPlan.optString("uuid");

        Plan plan = mPlanDbHelper.query(Plan.class, "uuid", uniqueId);
        if (plan != null) {
            if (iPlan.has("version"))
                plan.version = iPlan.optString("version");
            if (iPlan.has("id"))
                plan.server_id = iPlan.optInt("id");
            if (iPlan.has("revision"))
                plan.revision = iPlan.optInt("revision");

            mPlanDbHelper.update(plan);
        }
    }

    public void generateUUID() {
        // Every stored plan gets a new random uuid, each written separately through the
        // broadcasting helper.
        List<Plan> plans = mPlanDbHelper.queryForAll(Plan.class);
        for (Plan p : plans) {
            p.uuid = UUID.randomUUID().toString();
            mPlanDbHelper.update(p);
        }
    }

    public JSONArray getPlanUUIDsFromUser(User user) {
        // Collects the uuid of every plan stored under the user's main account; user must not be
        // null.
        JSONArray uniqueIds = new JSONArray();
        List<Plan> plans = mPlanDbHelper.queryForAll(Plan.class, "uid", user.main_account);
        for (Plan plan : plans) {
            uniqueIds.put(plan.uuid);
        }

        return uniqueIds;
    }

    public JSONObject encodePlan(Plan plan, int uid) {
        // Builds the upload JSON for one plan: uuid, the passed user id, local id, name and
        // departure when set, duration, both flags as booleans (any non-zero value is true),
        // destinations, dailies found by plan uuid, an itinerary of per-day location arrays, and
        // the server id as "id" plus the version only when present. A null plan returns null; a
        // JSON error returns whatever was built so far.
        if (plan == null)
            return null;

        JSONObject oPlan = new JSONObject();
        try {
            //unique_id
            oPlan.put("uuid", plan.uuid);
            oPlan.put("user_id", uid);
            oPlan.put("local_id", plan.id);

            if (!StringUtils2.isBlank(plan.title))
                oPlan.put("name", plan.title);
            oPlan.put("duration", plan.duration);
            if (!StringUtils2.isBlank(plan.departure_date))
                oPlan.put("departure", plan.departure_date);
            if (plan.is_public == 0) {
                oPlan.put("is_public", false);
            } else {
                oPlan.put("is_public", true);
            }
            if (plan.is_notes_public == 0) {
                oPlan.put("is_notes_public", false);
            } else {
                oPlan.put("is_notes_public", true);
            }

            List<PlanDestination> pds = mPlanDestDbHelper.queryForAll(PlanDestination.class, "plan_id", plan.id);
            if (pds != null && pds.size() > 0) {
                JSONArray dArray = new JSONArray();
                for (PlanDestination pPD : pds) {
                    JSONObject oPPD = encodePlanDestination(pPD);
                    dArray.put(oPPD);
                }
                oPlan.put("plan_destinations", dArray);
            }

            List<Daily> dailies = mDailyDbHelper.queryForAll(Daily.class, "plan_uuid", plan.uuid);
            if(dailies != null && dailies.size() > 0) {
                JSONArray dailyArray = new JSONArray();
                for(Daily daily : dailies) {
                    JSONObject oDaily = mDailyService.encode(daily);
                    dailyArray.put(oDaily);
                }
                oPlan.put("dailies", dailyArray);
            }

            LocationService ls = new LocationService();
            List<Location> locations = ls.queryAll(plan.id);
            if (locations != null) {
                // The itinerary has exactly plan.duration day arrays, so locations on days at or
                // past the duration are not sent.
                JSONArray locsArray = encodeLocationList(locations, plan.duration);
                oPlan.put("itinerary", locsArray);
            }

            if (plan.server_id != 0) {
                oPlan.put("id", plan.server_id);
            }
            if (!StringUtils2.isBlank(plan.version)) {
                oPlan.put("version", plan.version);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oPlan;
    }

    public JSONObject encodePlanDestination(PlanDestination pPD) {
        // Only name and the raw destinations string are sent; the local ids stay out of the
        // upload.
        JSONObject oPD = new JSONObject();
        try {
            oPD.put("name", pPD.name);
            oPD.put("destinations", pPD.destinations);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oPD;
    }

    public JSONArray encodeLocationList(List<Location> locations, int duration) {
        // Walks the locations once with a single cursor, giving one array per day from 0 to
        // duration - 1, so the list must be sorted by day ascending. Example: duration 3 with days
        // [0, 0, 2] gives [[l0, l1], [], [l2]]. The cursor stops at the first location whose day
        // does not match, so with days [1, 0] and duration 2 the result is [[], [l0]].
        JSONArray jArray = new JSONArray();
        LocationService ls = new LocationService();
        int seq = 0;
        for (int i = 0; i < duration; ++i) {
            JSONArray seqArray = new JSONArray();
            for (; seq < locations.size() && locations.get(seq).whichday == i; seq++) {
                JSONObject iLoc = ls.encode(locations.get(seq));
                seqArray.put(iLoc);
            }
            jArray.put(seqArray);
        }

        return jArray;
    }

    public List<String> encodeCreated(int uid) {
        // One JSON string per plan that has never received a server id.
        List<Plan> plans = getCreatedPlans(uid);
        List<String> json_plans = new ArrayList<String>();
        if (plans != null) {
            for (Plan p : plans) {
                JSONObject json_plan = encodePlan(p, uid);
                json_plans.add(json_plan.toString());
            }
        }
        return json_plans;
    }

    public List<String> encodeUpdated(int uid) {
        // One JSON string per plan selected by getUpdatedPlans.
        List<Plan> plans = getUpdatedPlans(uid);
        List<String> json_plans = new ArrayList<String>();
        if (plans != null) {
            for (Plan p : plans) {
                JSONObject json_plan = encodePlan(p, uid);
                json_plans.add(json_plan.toString());
            }
        }
        return json_plans;
    }

    private String getCoverName(String name) {
        // For a name beginning with "http", keeps only the last "/" segment and drops a "!" suffix
        // that follows the extension; any other name, or null, is returned unchanged. Example: a
        // last segment of a.jpg!200x100 becomes a.jpg.
        String cn = name;
        if (name != null && name.startsWith("http")) {
            StringTokenizer st = new StringTokenizer(name, "/");
            String s = null;
            while (st.hasMoreTokens()) {
                s = st.nextToken();
            }
            if (s != null) {
                int p = s.lastIndexOf('.');
                int w = s.lastIndexOf('!');
                // file name has !widthxheight
                if (w > 0 && w > p) {
                    s = s.substring(0, w);
                }
                cn = s;
            }
        }
        return cn;
    }

    // builds a random cover file name that keeps the extension of the given name
    private String getUUidName(String name) {
        // The last "."-separated token is used as the extension and cut at its first "!"; example:
        // a.jpg!200x100 gives usercover_ plus a random uuid plus .jpg. A name without a dot uses
        // the whole name as the extension, and name must not be null.
        StringTokenizer st = new StringTokenizer(name, ".");
        String s = null;
        while (st.hasMoreTokens()) {
            s = st.nextToken();
        }

        if (s != null) {
            int w = s.indexOf("!");
            if (w >= 0) {
                s = s.substring(0, w);
            }
        }

        return "usercover_" + java.util.UUID.randomUUID().toString() + "." + s;
    }

    public LocationService getLocationService() {
        // Lazily creates the shared instance; not guarded for use from several threads at once.
        if (mLocationService == null) {
            mLocationService = new LocationService();
        }
        return mLocationService;
    }

    public Plan copyPlan(int planId) {
        // Copies a stored plan as a new plan of the current user: ids, uuid, group data and
        // partner count are cleared, the title gets a fixed suffix, notes are made private, and
        // create assigns a new uuid, owner and revision and logs it. Locations are added through
        // addLocation, so their cities join the destinations. Returns null for an unknown plan id
        // or a failed create.
        Plan oldPlan = getPlan(planId);
        if (oldPlan == null) {
            return null;
        }
        // Read before is_notes_public is overwritten below, so it reflects the source plan.
        boolean isDeleteMemo = oldPlan.is_notes_public == 0;
        int sourceUid = oldPlan.uid;
        oldPlan.id = null;
        oldPlan.uuid = null;
        oldPlan.group_avatar = null;
        oldPlan.hx_group_id = null;
        oldPlan.partner_count = 0;
        oldPlan.title += "(复制)";
        oldPlan.is_notes_public = 0;

        List<PlanDestination> destinationList = mPlanDestDbHelper.queryForAll(PlanDestination.class, "plan_id", planId);
        Plan plan = create(oldPlan, destinationList);
        if (plan == null) {
            return null;
        } else {
            // Memos are only dropped when someone is signed in and is not the source plan's owner,
            // the same rule as append(Plan, User, int).
            isDeleteMemo = ChufabaApplication.getCurrentUser() != null
                    && isDeleteMemo
                    && ChufabaApplication.getCurrentUser().main_account != sourceUid;
        }

        // Locations are read by the source id after the copy exists; with none, the copy is
        // returned with only its destinations.
        List<Location> list = getLocationService().queryAll(planId);
        if (CommonUtils.isCollectionEmpty(list)) {
            return plan;
        }

        int seq = 0;
        int lastIndex = 0;

        CustomPoiService cps = new CustomPoiService();
        for (Location loc : list) {
            if (loc != null) {
                loc.id = null;
                loc.uuid = null;
                // plan_id is reset here; addLocation receives the new plan as its target.
                loc.plan_id = 0;
                if (isDeleteMemo) {
                    if (lastIndex != loc.getWhichDay()) {
                        lastIndex = loc.getWhichDay();
                        seq = 0;
                    }

                    if (loc.node_type == LocationNodeType.MEMO.value()) {
                        seq++;
                    }
                    // Each entry moves back by the memos counted so far on its day, closing the
                    // gaps the dropped memos leave.
                    loc.setSeqOfDay(loc.getSeqofDay() - seq);
                }

                // insert location , the copy of journal,not to insert memo.
                if (isDeleteMemo && loc.node_type == LocationNodeType.MEMO.value()) {
                } else {
                    addLocation(plan, loc);
                }

                // custom location without a poi id
                if (loc.poi_id == 0 && loc.node_type == 0) {
                    cps.createOrGet(loc, ChufabaApplication.getCurrentUser());
                }
            }
        }

        return plan;
    }

    /**
     * Wraps the Plan helper so that create, createOrUpdate, update and remove each send the
     * delayed plan-changed local broadcast only when the underlying call returns a positive
     * result; the result is passed back unchanged.
     */
    private class PlanDbHelperProxy extends DbHelper<Plan> {
        @Override
        public int create(Plan bean) {
            int result = super.create(bean);
            if (result > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.planChangedAction);
            }
            return result;
        }

        @Override
        public int createOrUpdate(Plan bean) {
            int result = super.createOrUpdate(bean);

            if (result > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.planChangedAction);
            }

            return result;
        }

        @Override
        public int update(Plan bean) {
            int result = super.update(bean);
            if (result > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.planChangedAction);
            }
            return result;
        }

        @Override
        public int remove(Plan bean) {
            int result = super.remove(bean);
            if (result > 0) {
                ChufabaApplication.sendUpdateViewLocalBroadcastDelayed(BroadcastActions.planChangedAction);
            }

            return result;
        }
    }
}
