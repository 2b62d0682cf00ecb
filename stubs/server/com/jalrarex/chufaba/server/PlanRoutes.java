/*
 * Plays the app's backend for plans and places, working on the in-memory Store and its seed lists.
 * register() adds the handlers. Plans are kept as JSON with their places keyed by uuid, and
 * planOut turns them back into one array of places per day. A per-user list of change sets lets
 * /users/sync.json send every set after the caller's max_revision. Partners, invitations, place
 * searches sorted by distance or rank, destination trees, recommendations, weather and timetables
 * are answered from the same store, and the nearest seeded city stands in for reverse geocoding.
 */
package com.jalrarex.chufaba.server;

import com.jalrarex.chufaba.server.StubServer.Reply;
import com.jalrarex.chufaba.server.StubServer.Req;
import com.jalrarex.chufaba.server.Store.J;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.jalrarex.chufaba.server.StubServer.route;
import static com.jalrarex.chufaba.server.UserRoutes.error;
import static com.jalrarex.chufaba.server.UserRoutes.ok;

/**
 * Plans with their days and places: the full sync (/users/my.json) and the change-log sync
 * (/users/sync.json), partners and invitations, places and their search, destinations,
 * recommendations for cities, weather, trains and flights; and the reverse geocoding of the
 * outside geocoding server (/maps/api/geocode/json), which can't be had either.
 */
final class PlanRoutes {

    /** The kinds a user syncs besides plans, with the field that keys each. */
    private static final String[][] KINDS = {{"custom_poi", "uuid"}, {"favourite", "uuid"}, {"journal", "plan_uuid"}, {"poi_comment", "uuid"}};

    private PlanRoutes() {
    }

    // ---- plans in the stored form ----

    /** Stores a plan as the app uploads it (encodePlan), for its owner. */
    static JSONObject putPlan(Req r, JSONObject upload, JSONObject owner) {
        String uuid = upload.optString("uuid");
        if (uuid.isEmpty()) return null;
        JSONObject plan = r.store.plans.get(uuid);
        if (plan == null) {
            plan = J.o("id", r.store.newId(), "uuid", uuid, "user_id", owner.optInt("id"), "revision", 0,
                    "is_public", true, "is_notes_public", true, "partner_count", 0, "locations", new JSONObject(),
                    "created_at", Store.now());
            r.store.plans.put(uuid, plan);
        }
        JSONArray itinerary = upload.optJSONArray("itinerary");
        JSONObject fields = J.copy(upload);
        for (String key : new String[]{"itinerary", "local_id", "id", "user_id", "locations"}) fields.remove(key);
        J.merge(plan, fields);
        J.put(plan, "owner", r.store.user(plan.optInt("user_id")).optString("name"));
        if (itinerary != null) {
            JSONObject locations = new JSONObject();
            for (int day = 0; day < itinerary.length(); day++) {
                JSONArray places = itinerary.optJSONArray(day);
                for (int seq = 0; places != null && seq < places.length(); seq++) {
                    JSONObject loc = J.copy(places.optJSONObject(seq));
                    if (loc.optString("uuid").isEmpty()) continue;
                    if (!loc.has("whichday")) J.put(loc, "whichday", day);
                    if (!loc.has("seqofday")) J.put(loc, "seqofday", seq);
                    J.put(locations, loc.optString("uuid"), loc);
                }
            }
            J.put(plan, "locations", locations);
        }
        J.put(plan, "revision", plan.optInt("revision") + 1);
        return plan;
    }

    /** A plan as the app's parsers read it: the places as one array per day, each place with its POI. */
    static JSONObject planOut(Req r, JSONObject plan) {
        JSONObject out = J.copy(plan);
        out.remove("locations");
        List<JSONObject> locations = J.list(values(plan.optJSONObject("locations")));
        locations.sort((a, b) -> a.optInt("whichday") != b.optInt("whichday")
                ? a.optInt("whichday") - b.optInt("whichday") : a.optInt("seqofday") - b.optInt("seqofday"));
        int days = plan.optInt("duration");
        for (JSONObject loc : locations) days = Math.max(days, loc.optInt("whichday") + 1);
        JSONArray itinerary = new JSONArray();
        for (int day = 0; day < days; day++) itinerary.put(new JSONArray());
        for (JSONObject loc : locations) {
            JSONObject l = J.copy(loc);
            JSONObject poi = l.optInt("poi_id") > 0 ? r.store.place(l.optInt("poi_id")) : null;
            if (poi != null) {
                J.put(l, "es_source", poi);
                if (!l.has("name")) J.put(l, "name", poi.optString("name"));
                if (!l.has("city")) J.put(l, "city", poi.optString("city"));
            }
            itinerary.optJSONArray(l.optInt("whichday")).put(l);
        }
        J.put(out, "itinerary", itinerary);
        JSONObject owner = r.store.user(plan.optInt("user_id"));
        J.put(out, "owner", owner == null ? "" : owner.optString("name"));
        Set<Integer> ps = r.store.partners.get(plan.optInt("id"));
        J.put(out, "partner_count", ps == null ? 0 : ps.size());
        J.put(out, "max_revision", plan.optInt("revision"));
        JSONObject viewer = r.user();
        J.put(out, "subscribed", viewer != null && ps != null && ps.contains(viewer.optInt("id")) ? 1 : 0);
        if (!out.has("hx_group_id")) J.put(out, "hx_group_id", "plan" + plan.optInt("id"));
        return out;
    }

    static JSONArray values(JSONObject o) {
        JSONArray array = new JSONArray();
        if (o != null) {
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) array.put(o.opt(keys.next()));
        }
        return array;
    }

    static List<JSONObject> plansOf(Req r, int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject plan : r.store.plans.values()) {
            if (plan.optInt("user_id") == userId) list.add(plan);
        }
        return list;
    }

    static List<JSONObject> partnerPlansOf(Req r, int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : r.store.partners.entrySet()) {
            if (e.getValue().contains(userId)) {
                JSONObject plan = r.store.planById(e.getKey());
                if (plan != null) list.add(plan);
            }
        }
        return list;
    }

    /** Keeps a synced object of a user; a place comment gets a number and a date the first time. */
    static JSONObject putSynced(Req r, int userId, String kind, String key, JSONObject value) {
        Map<String, JSONObject> map = r.store.kind(userId, kind);
        JSONObject stored = map.get(key);
        if (stored == null) {
            stored = new JSONObject();
            map.put(key, stored);
        }
        J.merge(stored, value);
        if ("poi_comment".equals(kind)) {
            if (!stored.has("id")) J.put(stored, "id", r.store.newId());
            if (stored.optString("created_at").isEmpty()) J.put(stored, "created_at", Store.now());
            J.put(stored, "user_id", userId);
        }
        return stored;
    }

    private static JSONArray changeSet(Req r, int userId, int revision) {
        List<JSONArray> sets = r.store.changeSets.get(userId);
        return sets == null || revision < 1 || revision > sets.size() ? new JSONArray() : sets.get(revision - 1);
    }

    private static int revisionOf(Req r, int userId) {
        List<JSONArray> sets = r.store.changeSets.get(userId);
        return sets == null ? 0 : sets.size();
    }

    private static int addChangeSet(Req r, int userId, JSONArray changes) {
        List<JSONArray> sets = r.store.changeSets.get(userId);
        if (sets == null) {
            sets = new ArrayList<>();
            r.store.changeSets.put(userId, sets);
        }
        sets.add(changes);
        return sets.size();
    }

    /** The plan attribute names of the change log, as the stored plan calls them. */
    private static JSONObject planAttributes(JSONObject attrs) {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String name = "title".equals(key) ? "name" : "departure_date".equals(key) ? "departure"
                    : "cover_name".equals(key) ? "cover" : key;
            Object value = attrs.opt(key);
            if ("plan_destinations".equals(key) && value instanceof String) {
                JSONArray parsed = J.arr((String) value);
                if (parsed != null) value = parsed;
            }
            J.put(out, name, value);
        }
        return out;
    }

    private static JSONObject planOfLocation(Req r, String locUuid) {
        for (JSONObject plan : r.store.plans.values()) {
            JSONObject locations = plan.optJSONObject("locations");
            if (locations != null && locations.has(locUuid)) return plan;
        }
        return null;
    }

    /** Applies one change of the app's change log to what is stored. */
    private static void applyChange(Req r, JSONObject user, JSONObject change) {
        int userId = user.optInt("id");
        int entity = change.optInt("entity");
        int type = change.optInt("change_type");
        String uid = change.optString("unique_id");
        JSONObject attrs = change.optJSONObject("entity_attributes");
        if (attrs == null) attrs = new JSONObject();
        switch (entity) {
            case 1: { // plan
                JSONObject plan = r.store.plans.get(uid);
                if (type == 3) {
                    if (plan != null && plan.optInt("user_id") == userId) r.store.plans.remove(uid);
                    return;
                }
                if (plan == null) {
                    plan = putPlan(r, J.o("uuid", uid), user);
                }
                J.merge(plan, planAttributes(attrs));
                J.put(plan, "revision", plan.optInt("revision") + 1);
                // The app learns the plan's number from the change it gets back.
                J.put(attrs, "server_id", plan.optInt("id"));
                J.put(change, "entity_attributes", attrs);
                return;
            }
            case 2: case 16: case 17: { // place, memo, transport
                JSONObject plan = attrs.has("plan_uuid") ? r.store.plans.get(attrs.optString("plan_uuid")) : planOfLocation(r, uid);
                if (plan == null) return;
                JSONObject locations = plan.optJSONObject("locations");
                if (type == 3) {
                    locations.remove(uid);
                    return;
                }
                JSONObject loc = locations.optJSONObject(uid);
                if (loc == null) {
                    loc = J.o("uuid", uid);
                    J.put(locations, uid, loc);
                }
                JSONObject fields = J.copy(attrs);
                fields.remove("plan_uuid");
                J.merge(loc, fields);
                return;
            }
            case 3: case 18: { // order of the places
                JSONObject plan = r.store.plans.get(uid);
                JSONArray itinerary = attrs.optJSONArray("itinerary");
                if (plan == null || itinerary == null) return;
                JSONObject locations = plan.optJSONObject("locations");
                for (int day = 0; day < itinerary.length(); day++) {
                    JSONArray seq = itinerary.optJSONArray(day);
                    for (int i = 0; seq != null && i < seq.length(); i++) {
                        JSONObject loc = locations.optJSONObject(seq.optString(i));
                        if (loc != null) {
                            J.put(loc, "whichday", day);
                            J.put(loc, "seqofday", i);
                        }
                    }
                }
                return;
            }
            case 14: { // daily note of a plan
                JSONObject plan = r.store.plans.get(attrs.optString("plan_uuid"));
                if (plan == null) return;
                JSONArray dailies = plan.optJSONArray("dailies");
                JSONArray kept = new JSONArray();
                JSONObject daily = null;
                for (int i = 0; dailies != null && i < dailies.length(); i++) {
                    JSONObject d = dailies.optJSONObject(i);
                    if (uid.equals(d.optString("uuid"))) daily = d;
                    else kept.put(d);
                }
                if (type != 3) {
                    daily = J.merge(daily == null ? J.o("uuid", uid) : daily, attrs);
                    kept.put(daily);
                }
                J.put(plan, "dailies", kept);
                return;
            }
            default:
                break;
        }
        String kind = entity == 4 ? "custom_poi" : entity == 11 ? "favourite" : entity == 12 ? "poi_comment"
                : entity == 13 ? "journal" : null;
        if (kind == null) return;
        String key = entity == 13 && attrs.has("plan_uuid") ? attrs.optString("plan_uuid") : uid;
        if (type == 3) {
            r.store.kind(userId, kind).remove(key);
        } else {
            JSONObject value = J.copy(attrs);
            J.put(value, entity == 13 ? "plan_uuid" : "uuid", key);
            putSynced(r, userId, kind, key, value);
        }
    }

    // ---- places ----

    /** Whether a place lies in one of the destinations (JSON text: names or {city, province, country}). */
    static boolean inDestinations(JSONObject place, String destinations) {
        if (destinations == null || destinations.trim().isEmpty()) return true;
        JSONArray array = J.arr(destinations);
        List<String> names = new ArrayList<>();
        if (array == null) {
            names.addAll(Arrays.asList(destinations.split("[,、，]")));
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.optJSONObject(i);
                if (d == null) {
                    names.add(array.optString(i));
                } else {
                    for (String key : new String[]{"city", "province", "country", "name"}) {
                        if (!d.optString(key).isEmpty()) {
                            names.add(d.optString(key));
                            break;
                        }
                    }
                }
            }
        }
        if (names.isEmpty()) return true;
        for (String name : names) {
            String n = name.trim();
            if (!n.isEmpty() && (n.equals(place.optString("city")) || n.equals(place.optString("province"))
                    || n.equals(place.optString("country")))) {
                return true;
            }
        }
        return false;
    }

    static double distance(JSONObject place, double lat, double lon) {
        JSONObject at = place.optJSONObject("location");
        if (at == null) return Double.MAX_VALUE;
        double dLat = Math.toRadians(at.optDouble("lat") - lat);
        double dLon = Math.toRadians(at.optDouble("lon") - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(at.optDouble("lat"))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Search hits in the form the app reads: {"hits": {"total", "hits": [{"_source", "sort"}]}}. */
    static JSONObject hits(List<JSONObject> places, JSONObject near, int offset, int size) {
        JSONArray hits = new JSONArray();
        for (JSONObject place : J.page(places, offset, size)) {
            JSONObject hit = J.o("_source", place);
            if (near != null) {
                double d = Math.round(distance(place, near.optDouble("lat"), near.optDouble("lon")));
                J.put(hit, "sort", J.a(java.util.Collections.singletonList(d)));
            }
            hits.put(hit);
        }
        return J.o("hits", J.o("total", places.size(), "hits", hits));
    }

    static List<JSONObject> places(Req r, String keyword, String category, String destinations) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject place : J.list(r.store.seedList("places"))) {
            if (!inDestinations(place, destinations)) continue;
            if (!category.isEmpty() && !place.optString("category").contains(category)
                    && !J.matches(place, category, "name", "intro")) continue;
            if (!J.matches(place, keyword, "name", "name_en", "city", "address", "category")) continue;
            list.add(place);
        }
        return list;
    }

    private static List<JSONObject> byDistance(List<JSONObject> places, JSONObject near) {
        if (near != null && near.has("lat")) {
            places.sort((a, b) -> Double.compare(distance(a, near.optDouble("lat"), near.optDouble("lon")),
                    distance(b, near.optDouble("lat"), near.optDouble("lon"))));
        }
        return places;
    }

    // ---- destinations ----

    static JSONObject destinationVO(JSONObject d) {
        return J.o("name", d.optString("name"), "hot", d.optInt("hot"), "search_name", d.optString("name_en"),
                "destinations", d.optJSONArray("destinations") == null ? new JSONArray() : d.optJSONArray("destinations"));
    }

    /** The destination tree of one area ("国内" or "国外"): hot names, then continent, country, destinations. */
    private static JSONObject destinationTree(Req r, String area) {
        JSONArray hot = new JSONArray();
        Map<String, Map<String, JSONArray>> tree = new java.util.LinkedHashMap<>();
        for (JSONObject d : J.list(r.store.seedList("destinations"))) {
            if (!area.equals(d.optString("area"))) continue;
            if (d.optInt("hot") > 0) hot.put(J.o("name", d.optString("name")));
            String group = "国内".equals(area) ? d.optString("province", "中国") : d.optString("continent");
            Map<String, JSONArray> countries = tree.get(group);
            if (countries == null) {
                countries = new java.util.LinkedHashMap<>();
                tree.put(group, countries);
            }
            String country = "国内".equals(area) ? d.optString("province") : d.optString("country");
            JSONArray items = countries.get(country);
            if (items == null) {
                items = new JSONArray();
                countries.put(country, items);
            }
            items.put(destinationVO(d));
        }
        JSONArray categories = new JSONArray().put(J.o("name", "热门", "items", hot));
        for (Map.Entry<String, Map<String, JSONArray>> group : tree.entrySet()) {
            JSONArray countries = new JSONArray();
            for (Map.Entry<String, JSONArray> c : group.getValue().entrySet()) {
                countries.put(J.o("name", c.getKey(), "items", c.getValue()));
            }
            categories.put(J.o("name", group.getKey(), "items", countries));
        }
        return J.o("name", area, "level", 1, "items", categories);
    }

    static void register() {
        route("POST", "/users/my.json", r -> {
            JSONObject user = r.user();
            if (user == null) return new Reply(401, error("请先登录"));
            int userId = user.optInt("id");
            boolean changed = false;
            for (String key : new String[]{"created[]", "updated[]"}) {
                for (String text : r.all(key)) {
                    JSONObject upload = J.obj(text);
                    if (upload == null) continue;
                    JSONObject plan = r.store.plans.get(upload.optString("uuid"));
                    if (plan != null && plan.optInt("user_id") != userId) continue;
                    changed |= putPlan(r, upload, user) != null;
                }
            }
            for (String[] kind : KINDS) {
                for (JSONObject item : J.list(J.arr(r.p(kind[0])))) {
                    String k = item.optString(kind[1]);
                    if (k.isEmpty()) continue;
                    putSynced(r, userId, kind[0], k, item);
                    changed = true;
                }
            }
            if (changed || revisionOf(r, userId) == 0) addChangeSet(r, userId, new JSONArray());
            JSONArray created = new JSONArray();
            for (JSONObject plan : plansOf(r, userId)) created.put(planOut(r, plan));
            JSONArray subscribed = new JSONArray();
            for (JSONObject plan : partnerPlansOf(r, userId)) subscribed.put(planOut(r, plan));
            JSONObject out = J.o("status", 1, "revision", revisionOf(r, userId), "created", created,
                    "updated", new JSONArray(), "versioned", new JSONArray(), "subscribed", subscribed);
            for (String[] kind : KINDS) {
                J.put(out, kind[0], J.a(r.store.kind(userId, kind[0]).values()));
            }
            return out;
        });
        route("POST", "/users/sync.json", r -> {
            JSONObject user = r.user();
            if (user == null) return new Reply(401, error("请先登录"));
            int userId = user.optInt("id");
            int from = r.i("max_revision", 0);
            if (from > revisionOf(r, userId)) {
                // The app knows revisions this server never made: it has to upload everything.
                return J.o("max_revision", from, "sync_all", true);
            }
            JSONArray changes = J.arr(r.p("changes"));
            if (changes != null && changes.length() > 0) {
                for (JSONObject change : J.list(changes)) applyChange(r, user, change);
                addChangeSet(r, userId, changes);
            }
            int max = revisionOf(r, userId);
            JSONObject out = J.o("max_revision", max, "sync_all", false);
            for (int rev = from + 1; rev <= max; rev++) J.put(out, String.valueOf(rev), changeSet(r, userId, rev));
            Set<String> known = new HashSet<>();
            JSONArray plans = J.arr(r.p("plans"));
            for (int i = 0; plans != null && i < plans.length(); i++) known.add(plans.optString(i));
            JSONArray newPlans = new JSONArray();
            for (JSONObject plan : plansOf(r, userId)) {
                if (!known.contains(plan.optString("uuid"))) newPlans.put(planOut(r, plan));
            }
            J.put(out, "new_plans", newPlans);
            J.put(out, "old_plans", new JSONArray());
            JSONObject subscribedParam = J.obj(r.p("subscribed"));
            JSONArray newSubscribed = new JSONArray();
            for (JSONObject plan : partnerPlansOf(r, userId)) {
                if (subscribedParam == null || !subscribedParam.has(String.valueOf(plan.optInt("id")))) {
                    newSubscribed.put(planOut(r, plan));
                }
            }
            J.put(out, "subscribed", J.o("new", newSubscribed, "changes", new JSONObject()));
            return out;
        });

        // Partners and invitations.
        route("GET", "/plans/{id}/invitation.json", r -> {
            JSONObject plan = r.store.planById(Integer.parseInt(r.var(0)));
            JSONObject me = r.user();
            if (plan == null || me == null) return error("没有这个行程");
            String id = String.valueOf(r.store.newId());
            r.store.invitations.put(id, plan.optInt("id"));
            return J.o("status", "ok", "hx_group_id", planOut(r, plan).optString("hx_group_id"),
                    "url", "https://travel.example/invitations/" + id);
        });
        route("GET", "/plans/{id}/invite.json", r -> {
            JSONObject plan = r.store.planById(Integer.parseInt(r.var(0)));
            JSONObject me = r.user();
            JSONObject to = r.store.user(r.i("user_id", 0));
            if (plan == null || me == null || to == null) return error("无法邀请");
            String id = String.valueOf(r.store.newId());
            r.store.invitations.put(id, plan.optInt("id"));
            r.store.notify(to.optInt("id"), me, 5, me.optString("name") + " 邀请你加入行程 " + plan.optString("name"),
                    "https://travel.example/invitations/" + id);
            return J.o("status", "ok", "hx_group_id", planOut(r, plan).optString("hx_group_id"));
        });
        route("GET", "/plans/{id}/partners.json", r -> {
            JSONObject plan = r.store.planById(Integer.parseInt(r.var(0)));
            if (plan == null) return error("没有这个行程");
            JSONArray partners = new JSONArray();
            Set<Integer> ids = new LinkedHashSet<>();
            ids.add(plan.optInt("user_id"));
            if (r.store.partners.containsKey(plan.optInt("id"))) ids.addAll(r.store.partners.get(plan.optInt("id")));
            for (int id : ids) {
                JSONObject u = r.store.user(id);
                if (u != null) partners.put(J.o("id", id, "name", u.optString("name"), "avatar", u.optString("avatar"),
                        "vip", u.optBoolean("vip"), "gender", u.optInt("gender")));
            }
            return J.o("status", "ok", "partners", partners);
        });
        route("GET", "/plans/{id}/partners/leave.json", r -> {
            JSONObject me = r.user();
            Set<Integer> ps = r.store.partners.get(Integer.parseInt(r.var(0)));
            if (me == null || ps == null || !ps.remove(me.optInt("id"))) return error("不在这个行程中");
            return ok();
        });
        route("GET", "/plans/{id}/partners/{partner}/reject.json", r -> {
            JSONObject me = r.user();
            JSONObject plan = r.store.planById(Integer.parseInt(r.var(0)));
            Set<Integer> ps = plan == null ? null : r.store.partners.get(plan.optInt("id"));
            if (me == null || ps == null || plan.optInt("user_id") != me.optInt("id")) return error("无法移除");
            ps.remove(Integer.parseInt(r.var(1)));
            return ok();
        });
        route("GET", "/invitations/{id}.json", r -> {
            Integer planId = r.store.invitations.get(r.var(0));
            JSONObject plan = planId == null ? null : r.store.planById(planId);
            return plan == null ? J.o("status", "expired") : planOut(r, plan);
        });
        route("GET", "/invitations/{id}/join.json", r -> {
            Integer planId = r.store.invitations.get(r.var(0));
            JSONObject plan = planId == null ? null : r.store.planById(planId);
            JSONObject me = r.user();
            if (plan == null || me == null) return error("邀请已失效");
            if (plan.optInt("user_id") != me.optInt("id")) {
                Set<Integer> ps = r.store.partners.get(planId);
                if (ps == null) {
                    ps = new LinkedHashSet<>();
                    r.store.partners.put(planId, ps);
                }
                ps.add(me.optInt("id"));
                r.store.notify(plan.optInt("user_id"), me, 5, me.optString("name") + " 加入了行程 " + plan.optString("name"), "");
            }
            return J.o("status", "ok", "hx_group_id", planOut(r, plan).optString("hx_group_id"));
        });

        // Places.
        route("GET", "/pois/{id}.json", r -> {
            try {
                return r.store.place(Integer.parseInt(r.var(0)));
            } catch (NumberFormatException e) {
                return null;
            }
        });
        route("GET", "/locations/{uuid}.json", r -> {
            JSONObject plan = planOfLocation(r, r.var(0));
            if (plan == null) return new JSONObject();
            JSONObject loc = J.copy(plan.optJSONObject("locations").optJSONObject(r.var(0)));
            JSONObject poi = r.store.place(loc.optInt("poi_id"));
            JSONObject out = poi != null ? J.copy(poi) : J.o("name", loc.optString("name"), "city", loc.optString("city"),
                    "location", J.o("lat", loc.optDouble("latitude", 0), "lon", loc.optDouble("longitude", 0)));
            J.put(out, "uuid", loc.optString("uuid"));
            J.put(out, "custom_poi_uuid", loc.optString("custom_poi_uuid"));
            return out;
        });
        route("GET", "/pois/search", r -> {
            JSONObject near = J.obj(r.p("location"));
            List<JSONObject> found = places(r, r.p("keyword"), r.p("category"), r.p("destinations"));
            boolean located = near != null && near.has("lat");
            // distance=0 asks for the best ranked (hot) first; otherwise the nearest come first.
            if ("0".equals(r.p("distance"))) {
                found.sort((a, b) -> a.optInt("rank", Integer.MAX_VALUE) - b.optInt("rank", Integer.MAX_VALUE));
            } else {
                byDistance(found, near);
            }
            return hits(found, located ? near : null, 0, 50);
        });
        route("GET", "/pois/search_nearby", r -> {
            JSONObject near = J.obj(r.p("location"));
            // "id" is the place the app asks around (its poi id): it is not its own neighbour.
            // Nearby means within 50 km.
            List<JSONObject> found = places(r, "", "", "");
            found.removeIf(place -> r.i("id", 0) > 0 && place.optInt("id") == r.i("id", 0)
                    || near == null || distance(place, near.optDouble("lat"), near.optDouble("lon")) > 50000);
            return hits(byDistance(found, near), near, 0, 20);
        });
        route("GET", "/pois/search_nearby_more", r -> {
            JSONObject near = J.obj(r.p("location"));
            int size = r.i("size", 20);
            return hits(byDistance(places(r, "", r.p("category"), ""), near), near, r.i("offset", 0), size);
        });
        route("GET", "/v2/search/pc_poi", r -> {
            JSONObject user = J.o("lat", Double.parseDouble(r.p("user_lat")), "lon", Double.parseDouble(r.p("user_lon")));
            JSONObject out = J.o("user_coor", hits(byDistance(places(r, "", "", ""), user), user, r.i("user_offset", 0), 20));
            if (r.has("img_lat")) {
                JSONObject img = J.o("lat", Double.parseDouble(r.p("img_lat")), "lon", Double.parseDouble(r.p("img_lon")));
                J.put(out, "img_coor", hits(byDistance(places(r, "", "", ""), img), img, r.i("img_offset", 0), 20));
            }
            return out;
        });
        route("GET", "/custom_pois/search.json", r -> {
            JSONArray pois = new JSONArray();
            for (JSONObject place : places(r, r.p("keyword"), "", "")) {
                if (!r.p("dest").isEmpty() && !J.matches(place, r.p("dest"), "city", "province", "country")) continue;
                JSONObject at = place.optJSONObject("location");
                pois.put(J.o("name", place.optString("name"), "address", place.optString("address"),
                        "lat", at.optDouble("lat"), "lng", at.optDouble("lon")));
            }
            JSONObject out = J.o("pois", pois);
            JSONObject dest = r.store.find("destinations", "name", r.p("dest"));
            if (dest != null && dest.optJSONObject("center") != null) J.put(out, "center", dest.optJSONObject("center"));
            return out;
        });
        route("GET", "/pois/submit_request", r -> {
            r.store.poiRequests.add(J.o("name", r.p("name"), "city", r.p("city"),
                    "user_id", r.user() == null ? 0 : r.user().optInt("id"), "time", Store.now()));
            return ok();
        });

        // Destinations.
        route("GET", "/destination_lists/all.json", r ->
                new JSONArray().put(destinationTree(r, "国外")).put(destinationTree(r, "国内")));
        route("GET", "/destination_lists/search", r -> {
            JSONArray hits = new JSONArray();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                if (J.matches(d, r.p("keyword"), "name", "name_en", "country", "province")) {
                    hits.put(J.o("_source", destinationVO(d)));
                }
            }
            return J.o("hits", J.o("total", hits.length(), "hits", hits));
        });
        route("GET", "/destination_lists/weather.json", r -> {
            JSONObject weather = r.store.seed.optJSONObject("weather");
            JSONObject out = new JSONObject();
            // The list goes out as dests, dests[] or dests[0], dests[1]...
            List<String> cities = new ArrayList<>();
            for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
                if (p.getKey().equals("dests") || p.getKey().startsWith("dests[")) cities.addAll(p.getValue());
            }
            for (String city : cities) {
                if (weather != null && weather.optJSONObject(city) != null) {
                    // The forecast runs from today: each day is named by its date ("Mon", "Tue"...).
                    JSONObject item = J.copy(weather.optJSONObject(city));
                    List<JSONObject> days = J.list(item.optJSONArray("forecast"));
                    LocalDate today = LocalDate.now();
                    for (int i = 0; i < days.size(); i++) {
                        J.put(days.get(i), "day", today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                    }
                    J.put(out, city, J.o("cache_time", System.currentTimeMillis() / 1000, "item", item));
                }
            }
            return out;
        });
        // Stands for the outside geocoding server (ditu.google.cn): the seeded city nearest to latlng.
        route("GET", "/maps/api/geocode/json", r -> {
            // Only latlng is read, so the language and result_type parameters that Google's
            // geocoding service honours change nothing here.
            String[] at = r.p("latlng").split(",");
            double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
            JSONObject city = null;
            double nearest = 100000; // metres: a city farther than 100 km is not near
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                JSONObject c = d.optJSONObject("center");
                double m = c == null ? Double.MAX_VALUE : distance(J.o("location", J.o("lat", c.optDouble("lat"), "lon", c.optDouble("lng"))), lat, lng);
                if (m < nearest) {
                    nearest = m;
                    city = d;
                }
            }
            if (city == null) return J.o("status", "ZERO_RESULTS", "results", new JSONArray());
            JSONArray parts = new JSONArray();
            // Each short_name repeats the long name, whereas Google's service gives a country its
            // two-letter code as the short_name.
            for (String[] part : new String[][]{{"name", "locality"}, {"province", "administrative_area_level_1"}, {"country", "country"}}) {
                parts.put(J.o("long_name", city.optString(part[0]), "short_name", city.optString(part[0]),
                        "types", J.a(Arrays.asList(part[1], "political"))));
            }
            // Google's service can return several results, each also carrying fields such as
            // geometry and place_id; this stub returns at most one result, with only
            // address_components and formatted_address.
            return J.o("status", "OK", "results", new JSONArray().put(J.o("address_components", parts,
                    "formatted_address", city.optString("country") + city.optString("province") + city.optString("name"))));
        });
        route("POST", "/destination_lists/routes_and_themes_for_cities", r -> {
            JSONObject routes = new JSONObject();
            JSONObject themes = new JSONObject();
            JSONObject body = r.json == null ? new JSONObject() : r.json;
            for (Iterator<String> names = body.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray rs = new JSONArray();
                JSONArray ts = new JSONArray();
                for (JSONObject item : J.list(r.store.seedList("routes"))) {
                    if (inDestinations(J.o("city", item.optString("city")), String.valueOf(body.opt(name)))) rs.put(ContentRoutes.discoveryItem(item, 1));
                }
                for (JSONObject item : J.list(r.store.seedList("themes"))) {
                    if (inDestinations(J.o("city", item.optString("city")), String.valueOf(body.opt(name)))) ts.put(ContentRoutes.discoveryItem(item, 2));
                }
                J.put(routes, name, rs);
                J.put(themes, name, ts);
            }
            return J.o("routes", routes, "themes", themes);
        });
        route("GET", "/v2/recommends/duration_for_cities.json", r -> {
            String[] cities = r.p("destinations").isEmpty() ? new String[0] : r.p("destinations").split(",");
            int days = Math.max(r.i("days", cities.length), cities.length);
            JSONArray out = new JSONArray();
            for (int i = 0; i < cities.length; i++) {
                out.put(J.o("city", cities[i], "days", days / cities.length + (i < days % cities.length ? 1 : 0)));
            }
            return out;
        });
        route("GET", "/v2/recommends/plan_for_cities.json", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject city : J.list(J.arr(r.p("destinations")))) {
                List<JSONObject> found = places(r, "", "", new JSONArray().put(city.optString("city")).toString());
                // A city gets exactly its days (none for 0), its places spread over them as evenly
                // as they go, the earlier days taking one more.
                int days = Math.max(0, city.optInt("days"));
                for (int day = 0; day < days; day++) {
                    out.put(J.a(found.subList((day * found.size() + days - 1) / days,
                            ((day + 1) * found.size() + days - 1) / days)));
                }
            }
            return out;
        });

        // Timetables.
        route("GET", "/transports/search_train.json", r -> {
            JSONObject train = r.store.find("trains", "train_no", r.p("train_no").toUpperCase());
            return train == null ? J.o("status", "error", "error", "未找到该车次") : J.o("status", "ok", "data", train);
        });
        route("GET", "/v3/common/airLineInfo", r -> {
            JSONObject flight = r.store.find("flights", "flightNo", r.p("flightNo").toUpperCase());
            return flight == null ? J.o("code", 0, "msg", "未找到该航班") : J.o("code", 1, "msg", "", "data", flight.toString());
        });
    }
}
