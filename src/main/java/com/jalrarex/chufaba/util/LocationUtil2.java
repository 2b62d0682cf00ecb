/*
 * Maps POI data objects onto the Location model and builds a route label from the cities of plan
 * items. toLocation fills a new Location. copyPoiToLocation overwrites an existing one but keeps
 * its identifiers and, when the POI's value is blank, its country and visit start. Both set the
 * currency to "RMB" and keep existing dianping and duration values when the POI's are null.
 */
package com.jalrarex.chufaba.util;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LocationUtil2 {
    /**
     * Returns null for a null poi; a new Location is marked useradd 0 and takes the POI's uuid and
     * custom_poi_uuid. images is stored as a JSON array string.
     */
    public static Location toLocation(PoiVO poi) {
        Location loc = null;
        if (poi != null) {
            loc = new Location();
            loc.address = poi.address;
            loc.baike = poi.baike;
            if (poi.dianping != null) {
                loc.dianping = poi.dianping;
            }
            if (poi.duration != null)
                loc.duration = poi.duration;
            loc.category = poi.category;
            loc.city = poi.city;
            loc.fee = poi.fee;
            loc.currency = "RMB";
            loc.country = poi.country;
            loc.intro = poi.intro;
            loc.latitude = poi.lat;
            loc.longitude = poi.lon;
            loc.name = poi.name;
            loc.name_en = poi.name_en;
            loc.opening = poi.opening;
            loc.poi_id = poi.poi_id;
            loc.province = poi.province;
            loc.tips = poi.tips;
            loc.transportation = poi.transport;
            loc.useradd = 0;
            loc.website = poi.website;
            loc.visit_begin = poi.arrival_time;
            loc.custom_poi_uuid = poi.custom_poi_uuid;
            loc.uuid = poi.uuid;
            if (poi.images != null) {
                loc.images = new JSONArray(poi.images).toString();
            }
        }
        return loc;
    }

    /**
     * Does nothing if either argument is null. Unlike toLocation it leaves useradd, uuid and
     * custom_poi_uuid untouched, so the existing record keeps its identity.
     */
    public static void copyPoiToLocation(Location loc, PoiVO poi) {
        if (poi != null && loc != null) {
            loc.address = poi.address;
            loc.baike = poi.baike;
            if (poi.dianping != null) {
                loc.dianping = poi.dianping;
            }
            if (poi.duration != null)
                loc.duration = poi.duration;
            loc.category = poi.category;
            loc.city = poi.city;
            loc.fee = poi.fee;
            loc.currency = "RMB";
            if (!StringUtils2.isBlank(poi.country)) {
                loc.country = poi.country;
            }
            loc.intro = poi.intro;
            loc.latitude = poi.lat;
            loc.longitude = poi.lon;
            loc.name = poi.name;
            loc.name_en = poi.name_en;
            loc.opening = poi.opening;
            loc.poi_id = poi.poi_id;
            if (!StringUtils2.isBlank(poi.arrival_time)) {
                loc.visit_begin = poi.arrival_time;
            }
            loc.province = poi.province;
            loc.tips = poi.tips;
            loc.transportation = poi.transport;
            loc.website = poi.website;
            if (poi.images != null) {
                loc.images = new JSONArray(poi.images).toString();
            }
        }
    }

    /**
     * @param list 含有多个地点的planDetail list
     * @return 由拜访的城市连接成的字符串
     */
    public static String joinCities(List<IPlanDetailItem> list) {
        // The LinkedHashMap drops repeated cities while keeping first-seen order; items that are
        // not Location are ignored. For example, Beijing, Shanghai, Beijing yields
        // "Beijing-Shanghai".
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (IPlanDetailItem item : list) {
            if (item instanceof Location) {
                Location loc = (Location) item;
                map.put(loc.getCity(), loc.getCity());
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String s : map.keySet()) {
            // Blank city names, as StringUtils2.isBlank judges them, are skipped so they add no
            // empty segments.
            if (StringUtils2.isBlank(s))
                continue;
            sb.append(s + "-");
        }

        // Removes the trailing dash; with no usable city the result is the empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
