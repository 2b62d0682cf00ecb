/*
 * Builds a JournalVO for one plan and its owner off the main thread and hands it to a callback.
 * doInBackground calls buildJournal, which copies plan and user fields and adds the saved journal
 * text. It then flattens locations, daily records and POI comments into listItems: for each day, a
 * Daily header followed by one JournalItemVO per location of that day. onPostExecute passes the
 * result to deliverResult, which calls the callback when one was given; the result is null when
 * plan or user is null.
 */
package com.jalrarex.chufaba.task;

import android.os.AsyncTask;

import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.IPoiComment;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JournalBuildTask extends AsyncTask<Void, Void, JournalVO> {

    public Plan plan;
    public User user;

    /**
     * May be null, in which case deliverResult drops the built journal.
     */
    private JournalCallback callback;

    public interface JournalCallback {
        void onResult(JournalVO result);
    }


    public JournalBuildTask(Plan plan, User user, JournalCallback callback) {
        this.plan = plan;
        this.user = user;
        this.callback = callback;
    }

    @Override
    protected JournalVO doInBackground(Void... params) {

        return buildJournal(params);
    }

    /**
     * Returns null without calling any service when plan or user is missing; otherwise the result
     * is assembled from the plan, the user and services keyed by plan.id or plan.uuid.
     */
    protected JournalVO buildJournal(Void... params) {

        JournalVO result = null;


        if (plan != null && user != null) {

            result = new JournalVO();
            result.avatar = user.avatar;
            result.background_image = plan.cover_name;

            //destination
            result.destinations = new PlanDestinationService().getPlanDestinationList(plan.id);
            result.departure_date = plan.departure_date;

            result.duration = plan.duration;
            result.title = plan.title;

            Journal savedJournal = new JournalService().getJournal(plan.uuid);
            // Without a saved journal only status is set, to 0; intro and summary keep the
            // JournalVO defaults.
            if (savedJournal != null) {
                result.intro = savedJournal.intro;
                result.summary = savedJournal.summary;
                result.status = savedJournal.status;
            } else {
                result.status = 0;
            }
            result.type = 2;
            result.user_id = user.main_account;
            result.username = user.name;
            result.url = "/journals/" + plan.server_id;

            //locations
            List<Location> allLocations = new LocationService().queryAll(plan.id);
            // A null query leaves result.locations unset rather than writing a count.
            if (allLocations != null) {
                result.locations = allLocations.size();
            }
            //dailies
            List<Daily> allDailies = new DailyService().getDailyList(plan.uuid);
            Map<Integer, Daily> dailyMap = new HashMap<>();
            if (allDailies != null && allDailies.size() > 0) {
                for (Daily daily : allDailies) {
                    // Keyed by day number; if two dailies share a day, the later one in the list
                    // wins.
                    dailyMap.put(daily.day, daily);
                }
            }
            //组织结构是day->daily & locations

            Map<Integer, List<Location>> dayLocMap = new LinkedHashMap<>();
            if (allLocations != null && allLocations.size() > 0) {
                for (int i = 0; i < plan.duration; i++) {
                    dayLocMap.put(i, new ArrayList<Location>());
                }

                for (Location location : allLocations) {
                    // Locations whose whichday falls outside 0..duration-1, or whose node_type is
                    // not LOCATION, are left out of the journal and out of that day's count.
                    if (dayLocMap.containsKey(location.whichday) && location.node_type == LocationNodeType.LOCATION.value()) {
                        List<Location> locs = dayLocMap.get(location.whichday);
                        locs.add(location);
                    }
                }
            }
            //POI comments

            Map<String, IPoiComment> map = new HashMap<>();
            List<PoiComment> poiComments = new PoiCommentService().getPoiCommentListByPlanUUID(plan.uuid);
            if (poiComments != null) {
                for (PoiComment poiComment : poiComments) {
                    String uuid = poiComment.location_uuid;
                    // One comment per location uuid; a later comment for the same uuid replaces
                    // the earlier one.
                    map.put(uuid, poiComment);
                }
            }
            List<ListItem> listItems = new ArrayList<>();

            Set<Integer> daySet = dayLocMap.keySet();
            // Used as an ordered set: city names in first-seen order, with repeats collapsing onto
            // one key. It is cleared at the start of every day so each day lists only its own
            // cities.
            Map<String, String> citySet = new LinkedHashMap<>();
            for (int day : daySet) {
                Daily daily;
                // Days with no saved Daily get a fresh one holding only the day number, so every
                // day still gets a header item.
                if (dailyMap.get(day) == null) {
                    daily = new Daily();
                    daily.day = day;
                } else {
                    daily = dailyMap.get(day);
                }
                listItems.add(daily);
                citySet.clear();
                for (int i = 0; i < dayLocMap.get(day).size(); i++) {
                    JournalItemVO jItem = new JournalItemVO();
                    Location journalLocation = dayLocMap.get(day).get(i);
                    jItem.poi = journalLocation;
                    // Null when the location has no POI comment.
                    IPoiComment comment = map.get(journalLocation.uuid);
                    jItem.comment = comment;
                    listItems.add(jItem);
                    if (!StringUtils2.isBlank(journalLocation.city)) {
                        citySet.put(journalLocation.city, journalLocation.city);
                    }
                }
                daily.locationCount = dayLocMap.get(day).size();
                Date day_traveling = null;
                // Day 0 is the departure date itself, and day 2 is departure plus two days; the
                // stored string must follow yyyy/MM/dd to be parsed.
                if (!StringUtils2.isBlank(plan.departure_date)) {
                    day_traveling = CommonUtils.addDays(CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd"), day);
                }

                //dest列表
                String dest = null;
                // Joins the day's cities with '-': cities A then B give "A-B", and a day with no
                // city gives an empty string, since the trailing dash is only removed when
                // something was appended.
                StringBuilder strBuilder = new StringBuilder();
                for (String destination : citySet.keySet()) {
                    strBuilder.append(destination + "-");
                }
                if (strBuilder.length() > 0) {
                    strBuilder.deleteCharAt(strBuilder.length() - 1);
                }
                dest = strBuilder.toString();



                daily.destinations = dest;
                // Without a departure date, weekday and departureDate stay unset on the Daily.
                if (day_traveling != null) {
                    daily.weekday = CommonUtils.getWeekdayName(day_traveling);
                    daily.departureDate = CommonUtils.formatDate(day_traveling);
                }
            }
            result.listItems = listItems;

        }
        return result;
    }

    @Override
    protected void onPostExecute(JournalVO result) {

        deliverResult(result);

    }


    protected void deliverResult(JournalVO result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

}
