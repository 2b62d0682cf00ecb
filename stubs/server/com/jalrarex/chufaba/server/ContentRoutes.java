/*
 * Registers HTTP routes through route() that serve published content from each request's store
 * (r.store): journals (plans that have a stored entry of kind "journal"), place comments, comments
 * and likes keyed by a page path, reposts, feeds, discovery pages, topics and search. Output
 * builders such as poiCommentOut, journalItem, discoveryItem, eventOut and likeAndComment copy
 * stored or seeded JSON and add links, counts and the viewer's liked and followed flags, and the
 * routes put these together into lists and pages. Many lists are cut into pages of 20 by an
 * offset; feeds are cut by before/after time cursors in feedPage, and comment lists by an id
 * cursor. A new comment or a first like from a user sends a notification when a recipient is
 * found: the addressed user for a reply, otherwise the page's author as found by ownerOf.
 */
package com.jalrarex.chufaba.server;

import com.jalrarex.chufaba.server.StubServer.Reply;
import com.jalrarex.chufaba.server.StubServer.Req;
import com.jalrarex.chufaba.server.Store.J;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.jalrarex.chufaba.server.StubServer.route;
import static com.jalrarex.chufaba.server.UserRoutes.error;
import static com.jalrarex.chufaba.server.UserRoutes.ok;

/**
 * What users publish and read: journals (a plan with a journal entry), place comments, comments
 * and likes on any page, reposts, the feeds, the discovery pages, topics, tags and search over
 * what is stored and seeded.
 */
final class ContentRoutes {

    private ContentRoutes() {
    }

    // ---- place comments ----

    static String poiCommentUrl(JSONObject pc) {
        return "/pois/comments/" + pc.optString("uuid");
    }

    static JSONArray images(JSONObject pc) {
        Object images = pc.opt("images");
        if (images instanceof JSONArray) return (JSONArray) images;
        JSONArray parsed = J.arr(pc.optString("images"));
        if (parsed != null) return parsed;
        JSONArray list = new JSONArray();
        for (String image : pc.optString("images").split(",")) {
            if (!image.trim().isEmpty()) list.put(image.trim());
        }
        return list;
    }

    static List<JSONObject> poiCommentsOf(Req r, int userId) {
        List<JSONObject> list = new ArrayList<>(r.store.kind(userId, "poi_comment").values());
        list.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return list;
    }

    /** A place comment as the app's parser reads it, with its author, place, likes and comments. */
    static JSONObject poiCommentOut(Req r, JSONObject pc) {
        JSONObject out = J.copy(pc);
        String url = poiCommentUrl(pc);
        JSONObject author = r.store.user(pc.optInt("user_id"));
        JSONObject viewer = r.user();
        JSONObject place = r.store.place(pc.optInt("poi_id"));
        JSONObject plan = r.store.plans.get(pc.optString("plan_uuid"));
        J.put(out, "url", url);
        J.put(out, "images", images(pc).toString());
        J.put(out, "username", author == null ? "" : author.optString("name"));
        J.put(out, "avatar", author == null ? "" : author.optString("avatar"));
        J.put(out, "intro", author == null ? "" : author.optString("intro"));
        J.put(out, "vip", author != null && author.optBoolean("vip"));
        J.put(out, "followed", viewer != null && r.store.follows.contains(viewer.optInt("id") + ":" + pc.optInt("user_id")));
        J.put(out, "likes", r.store.likesOf(url).size());
        J.put(out, "liked", viewer != null && r.store.likesOf(url).containsKey(viewer.optInt("id")));
        J.put(out, "comments", r.store.commentsOf(url).size());
        if (place != null) {
            if (pc.optString("poi_name").isEmpty()) J.put(out, "poi_name", place.optString("name"));
            if (pc.optString("poi_category").isEmpty()) J.put(out, "poi_category", place.optString("category"));
            J.put(out, "city", place.optString("city"));
            J.put(out, "country", place.optString("country"));
        }
        if (plan != null) {
            J.put(out, "plan_name", plan.optString("name"));
            J.put(out, "journal", "/journals/" + plan.optInt("id"));
        }
        return out;
    }

    static JSONArray poiComments(Req r, List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject pc : list) array.put(poiCommentOut(r, pc));
        return array;
    }

    // ---- journals ----

    /** A journal as a discovery item (lists, search, the user's page). */
    static JSONObject journalItem(Req r, JSONObject plan) {
        JSONObject author = r.store.user(plan.optInt("user_id"));
        JSONObject journal = r.store.kind(plan.optInt("user_id"), "journal").get(plan.optString("uuid"));
        String url = "/journals/" + plan.optInt("id");
        int places = plan.optJSONObject("locations") == null ? 0 : plan.optJSONObject("locations").length();
        return J.o("id", plan.optInt("id"), "type", 3, "res_type", 3, "title", plan.optString("name"),
                "highlights", journal == null ? "" : journal.optString("summary"),
                "background_image", plan.optString("cover"), "url", url,
                "destinations", destinationNames(plan), "username", author == null ? "" : author.optString("name"),
                "avatar", author == null ? "" : author.optString("avatar"), "user_id", plan.optInt("user_id"),
                "vip", author != null && author.optBoolean("vip"), "departure_date", plan.optString("departure"),
                "duration", plan.optInt("duration"), "locations", places, "hot", r.store.likesOf(url).size());
    }

    static JSONArray journalItems(Req r, List<JSONObject> plans) {
        JSONArray array = new JSONArray();
        for (JSONObject plan : plans) array.put(journalItem(r, plan));
        return array;
    }

    static String destinationNames(JSONObject plan) {
        StringBuilder names = new StringBuilder();
        for (JSONObject d : J.list(plan.optJSONArray("plan_destinations"))) {
            if (names.length() > 0) names.append("、");
            names.append(d.optString("name"));
        }
        return names.toString();
    }

    static List<JSONObject> allJournals(Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject plan : r.store.plans.values()) {
            if (r.store.kind(plan.optInt("user_id"), "journal").containsKey(plan.optString("uuid"))) list.add(plan);
        }
        list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return list;
    }

    /** The journal page: the plan's days with their places and the author's place comments. */
    static JSONObject journalOut(Req r, JSONObject plan) {
        JSONObject item = journalItem(r, plan);
        JSONObject journal = r.store.kind(plan.optInt("user_id"), "journal").get(plan.optString("uuid"));
        JSONObject out = J.copy(item);
        J.put(out, "summary", journal == null ? "" : journal.optString("summary"));
        J.put(out, "intro", journal == null ? "" : journal.optString("intro"));
        J.put(out, "destinations", plan.optJSONArray("plan_destinations") == null ? new JSONArray() : plan.optJSONArray("plan_destinations"));
        Map<String, JSONObject> commentsByLocation = new LinkedHashMap<>();
        for (JSONObject pc : poiCommentsOf(r, plan.optInt("user_id"))) {
            if (!pc.optString("location_uuid").isEmpty()) commentsByLocation.put(pc.optString("location_uuid"), pc);
        }
        JSONArray itinerary = new JSONArray();
        JSONArray days = PlanRoutes.planOut(r, plan).optJSONArray("itinerary");
        for (int day = 0; days != null && day < days.length(); day++) {
            JSONArray locations = new JSONArray();
            String city = "";
            for (JSONObject loc : J.list(days.optJSONArray(day))) {
                JSONObject poi = loc.optJSONObject("es_source");
                JSONObject place = poi != null ? J.copy(poi) : J.o("name", loc.optString("name"), "city", loc.optString("city"),
                        "custom_poi_uuid", loc.optString("custom_poi_uuid"));
                if (city.isEmpty()) city = place.optString("city");
                JSONObject pc = commentsByLocation.get(loc.optString("uuid"));
                if (pc != null) {
                    J.put(place, "comment", poiCommentOut(r, pc));
                    J.put(place, "rating", pc.optInt("rating"));
                }
                locations.put(place);
            }
            JSONObject daily = null;
            for (JSONObject d : J.list(plan.optJSONArray("dailies"))) {
                if (d.optInt("whichday", -1) == day) daily = d;
            }
            itinerary.put(J.o("city", city, "desc", daily == null ? "" : daily.optString("desc", daily.optString("content")),
                    "locations", locations));
        }
        J.put(out, "itinerary", itinerary);
        likeAndComment(r, out, item.optString("url"));
        return out;
    }

    /** Adds likes, liked, comments and the newest comments of a page, as parseLikeAndComment reads them. */
    static void likeAndComment(Req r, JSONObject out, String url) {
        JSONObject viewer = r.user();
        JSONArray likes = new JSONArray();
        for (Map.Entry<Integer, String> like : r.store.likesOf(url).entrySet()) {
            JSONObject u = r.store.user(like.getKey());
            if (u != null) likes.put(J.o("id", u.optInt("id"), "avatar", u.optString("avatar"), "vip", u.optBoolean("vip"),
                    "name", u.optString("name"), "gender", u.optInt("gender"), "liked_time", like.getValue()));
        }
        List<JSONObject> comments = r.store.commentsOf(url);
        J.put(out, "likes", likes);
        J.put(out, "liked", viewer != null && r.store.likesOf(url).containsKey(viewer.optInt("id")));
        J.put(out, "comments", comments.size());
        J.put(out, "newest", J.a(J.page(reversed(comments), 0, 3)));
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    // ---- seeded editorial content ----

    static JSONObject discoveryItem(JSONObject item, int type) {
        JSONObject out = J.copy(item);
        J.put(out, "type", type);
        J.put(out, "res_type", type);
        J.put(out, "url", (type == 1 ? "/routes/" : "/themes/") + item.optInt("id"));
        if (!out.has("background_image")) J.put(out, "background_image", item.optString("image"));
        return out;
    }

    private static JSONObject seeded(Req r, String list, String id) {
        return r.store.find(list, "id", id);
    }

    private static JSONArray poisOf(Req r, JSONArray ids) {
        JSONArray pois = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject place = r.store.place(ids.optInt(i));
            if (place != null) pois.put(place);
        }
        return pois;
    }

    static JSONObject topicOut(JSONObject topic) {
        JSONObject out = J.copy(topic);
        J.put(out, "url", "/topic.json?name=" + topic.optString("name"));
        return out;
    }

    static List<JSONObject> topics(Req r) {
        List<JSONObject> list = J.list(r.store.seedList("topics"));
        list.addAll(r.store.createdTopics);
        return list;
    }

    static boolean hasTopic(JSONObject pc, String name) {
        return name.equals(pc.optString("topic")) || ("," + pc.optString("topics") + ",").contains("," + name + ",")
                || pc.optString("topics").contains("\"" + name + "\"") || pc.optString("desc").contains("#" + name + "#");
    }

    // ---- feeds ----

    static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The feed items of the given authors (all users when null): their place comments, journals and reposts. */
    static List<JSONObject> feed(Req r, List<Integer> authors) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject pc : r.store.allPoiComments()) {
            if (authors != null && !authors.contains(pc.optInt("user_id"))) continue;
            JSONObject author = r.store.user(pc.optInt("user_id"));
            items.add(J.o("id", pc.optInt("id"), "time", millis(pc.optString("created_at")), "type", 6, "sub_type", 1,
                    "user", author == null ? null : r.store.publicUser(author, r.user()), "payload", poiCommentOut(r, pc)));
        }
        for (JSONObject plan : allJournals(r)) {
            if (authors != null && !authors.contains(plan.optInt("user_id"))) continue;
            items.add(journalFeedItem(r, plan, plan.optInt("id"), 1, plan.optInt("user_id"), millis(plan.optString("created_at"))));
        }
        for (JSONObject repost : r.store.reposts) {
            if (authors != null && !authors.contains(repost.optInt("user_id"))) continue;
            JSONObject reposter = r.store.user(repost.optInt("user_id"));
            if (repost.optInt("resource_type") == 6) {
                JSONObject pc = r.store.poiCommentByUuid(repost.optString("resource_uuid"));
                if (pc != null) items.add(J.o("id", repost.optInt("id"), "time", repost.optLong("time"), "type", 6, "sub_type", 5,
                        "user", r.store.publicUser(reposter, r.user()), "payload", poiCommentOut(r, pc)));
            } else if (repost.optInt("resource_type") == 3) {
                JSONObject plan = r.store.planById(repost.optInt("resource_id"));
                if (plan != null) items.add(journalFeedItem(r, plan, repost.optInt("id"), 5, repost.optInt("user_id"), repost.optLong("time")));
            }
        }
        items.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return items;
    }

    private static JSONObject journalFeedItem(Req r, JSONObject plan, int id, int subType, int userId, long time) {
        JSONObject author = r.store.user(plan.optInt("user_id"));
        JSONObject by = r.store.user(userId);
        JSONObject viewer = r.user();
        return J.o("id", id, "type", 3, "sub_type", subType, "time", time, "has_cancel", false,
                "user", J.o("id", userId, "name", by == null ? "" : by.optString("name")),
                "payload", J.o("user", J.o("id", plan.optInt("user_id"), "name", author.optString("name"),
                        "intro", author.optString("intro"), "avatar", author.optString("avatar"), "is_offical", false,
                        "followed", viewer != null && r.store.follows.contains(viewer.optInt("id") + ":" + plan.optInt("user_id"))),
                        "journal", J.o("title", plan.optString("name"), "url", "/journals/" + plan.optInt("id"),
                                "background_image", plan.optString("cover"), "destinations", destinationNames(plan),
                                "published_at", plan.optString("created_at"))));
    }

    /** One page of a feed, by the before/after time cursors. */
    static JSONArray feedPage(Req r, List<JSONObject> items) {
        JSONArray page = new JSONArray();
        for (JSONObject item : items) {
            if (r.has("before") && item.optLong("time") >= Long.parseLong(r.p("before"))) continue;
            if (r.has("after") && item.optLong("time") <= Long.parseLong(r.p("after"))) continue;
            if (page.length() < 20) page.put(item);
        }
        return page;
    }

    // ---- search ----

    private static JSONObject section(List<?> items, int offset) {
        return J.o("total", items.size(), "items", J.a(J.page(items, offset, 20)));
    }

    private static List<JSONObject> searchJournals(Req r, String keyword) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject plan : allJournals(r)) {
            JSONObject item = journalItem(r, plan);
            if (J.matches(item, keyword, "title", "destinations", "highlights", "username")) {
                J.put(item, "highlights", item.optString("title"));
                list.add(item);
            }
        }
        for (JSONObject route : J.list(r.store.seedList("routes"))) {
            if (J.matches(route, keyword, "title", "city", "highlights")) list.add(discoveryItem(route, 1));
        }
        return list;
    }

    private static List<JSONObject> searchThemes(Req r, String keyword) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject theme : J.list(r.store.seedList("themes"))) {
            if (J.matches(theme, keyword, "title", "city", "highlights")) list.add(discoveryItem(theme, 2));
        }
        return list;
    }

    private static List<JSONObject> searchUsers(Req r, String keyword) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : r.store.users.values()) {
            if (J.matches(u, keyword, "name")) list.add(r.store.publicUser(u, r.user()));
        }
        return list;
    }

    static List<JSONObject> searchGuides(Req r, String keyword) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : J.list(r.store.seedList("destinations"))) {
            if (J.matches(d, keyword, "name", "name_en", "country", "province")) list.add(ShopRoutes.guide(r, d));
        }
        return list;
    }

    /** The routes list of discovery (its 路线 and 游记 tabs): the seeded routes, then the journals, 20 a page. */
    private static JSONObject discoveryRoutes(Req r, int offset) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject route : J.list(r.store.seedList("routes"))) items.add(discoveryItem(route, 1));
        for (JSONObject plan : allJournals(r)) items.add(journalItem(r, plan));
        return section(items, offset);
    }

    static void register() {
        // Pages.
        route("GET", "/journals/{id}.json", r -> {
            JSONObject plan = r.store.planById(Integer.parseInt(r.var(0)));
            if (plan == null || !r.store.kind(plan.optInt("user_id"), "journal").containsKey(plan.optString("uuid"))) return null;
            return journalOut(r, plan);
        });
        route("GET", "/routes/{id}.json", r -> {
            JSONObject route = seeded(r, "routes", r.var(0));
            if (route == null) return null;
            JSONObject out = discoveryItem(route, 1);
            JSONArray days = new JSONArray();
            int pois = 0;
            for (int i = 0; route.optJSONArray("route") != null && i < route.optJSONArray("route").length(); i++) {
                JSONArray day = poisOf(r, route.optJSONArray("route").optJSONArray(i));
                pois += day.length();
                days.put(day);
            }
            J.put(out, "route", days);
            J.put(out, "days", days.length());
            J.put(out, "pois", pois);
            likeAndComment(r, out, out.optString("url"));
            return out;
        });
        route("GET", "/themes/{id}.json", r -> {
            JSONObject theme = seeded(r, "themes", r.var(0));
            if (theme == null) return null;
            JSONObject out = discoveryItem(theme, 2);
            J.put(out, "nodes", poisOf(r, theme.optJSONArray("nodes")));
            likeAndComment(r, out, out.optString("url"));
            return out;
        });
        route("GET", "/events/{id}.json", r -> eventOut(r, seeded(r, "events", r.var(0))));
        route("GET", "/events/{id}", r -> eventOut(r, seeded(r, "events", r.var(0))));
        route("GET", "/events/{id}/meta.json", r -> eventOut(r, seeded(r, "events", r.var(0))));
        route("GET", "/pois/comments/{uuid}.json", r -> {
            JSONObject pc = r.store.poiCommentByUuid(r.var(0));
            return pc == null ? null : poiCommentOut(r, pc);
        });

        // Comments and likes of any page, by its path.
        route("GET", "**/comments.json", r -> {
            List<JSONObject> list = r.store.commentsOf(r.var(0));
            if (r.i("desc", 0) == 1) list = reversed(list);
            int before = r.i("id", 0);
            JSONArray page = new JSONArray();
            for (JSONObject c : list) {
                if (before > 0 && (r.i("desc", 0) == 1 ? c.optInt("id") >= before : c.optInt("id") <= before)) continue;
                if (page.length() < 20) page.put(c);
            }
            return page;
        });
        route("*", "**/comments/new.json", r -> {
            JSONObject me = r.user();
            if (me == null) return new Reply(401, error("请先登录"));
            if (r.p("content").trim().isEmpty()) return new Reply(422, error("评论不能为空"));
            String page = r.var(0);
            JSONObject to = r.store.user(r.i("to_id", 0));
            JSONObject pc = page.startsWith("/pois/comments/") ? r.store.poiCommentByUuid(page.substring(15)) : null;
            JSONObject place = pc == null ? null : r.store.place(pc.optInt("poi_id"));
            JSONObject comment = J.o("id", r.store.newId(), "from_id", me.optInt("id"), "from_name", me.optString("name"),
                    "from_avatar", me.optString("avatar"), "vip", me.optBoolean("vip"), "from_vip", me.optBoolean("vip"),
                    "content", r.p("content"), "time", Store.now(), "to_id", to == null ? 0 : to.optInt("id"),
                    "to_name", to == null ? "" : to.optString("name"), "to_avatar", to == null ? "" : to.optString("avatar"),
                    "to_cid", r.i("to_cid", 0), "poi_comment_uuid", pc == null ? "" : pc.optString("uuid"),
                    "poi_comment_url", pc == null ? "" : page,
                    "location_name", place == null ? (pc == null ? "" : pc.optString("poi_name")) : place.optString("name"),
                    "location_name_en", place == null ? "" : place.optString("name_en"));
            r.store.commentsOf(page).add(comment);
            int owner = to != null ? to.optInt("id") : ownerOf(r, page);
            // The app reads category 5 as a comment on the user's page and 6 as a reply to the user's comment.
            if (owner > 0) r.store.notify(owner, me, to != null ? 6 : 5, me.optString("name") + " 评论了：" + r.p("content"), page);
            return "id".equals(r.p("r")) ? String.valueOf(comment.optInt("id")) : comment;
        });
        route("GET", "**/comments/destroy.json", r -> {
            JSONObject me = r.user();
            List<JSONObject> list = r.store.commentsOf(r.var(0));
            for (JSONObject c : list) {
                if (c.optInt("id") == r.i("id", -1) && me != null
                        && (c.optInt("from_id") == me.optInt("id") || ownerOf(r, r.var(0)) == me.optInt("id"))) {
                    list.remove(c);
                    // Plain text: the app reads this answer as text and takes only "ok" as done.
                    return "ok";
                }
            }
            return new Reply(404, error("评论不存在"));
        });
        route("GET", "**/comments_count.json", r -> String.valueOf(r.store.commentsOf(r.var(0)).size()));
        route("GET", "**/like.json", r -> like(r, r.var(0), true));
        route("GET", "**/unlike.json", r -> like(r, r.var(0), false));
        route("GET", "**/likes.json", r -> {
            String page = r.var(0);
            if (page.startsWith("/pois/comments/")) {
                JSONArray array = new JSONArray();
                for (Integer id : r.store.likesOf(page).keySet()) {
                    JSONObject u = r.store.user(id);
                    if (u != null) array.put(J.o("id", id, "avatar", u.optString("avatar"), "vip", u.optBoolean("vip")));
                }
                return array;
            }
            JSONObject out = new JSONObject();
            likeAndComment(r, out, page);
            return out;
        });
        route("GET", "**/recommends.json", r -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject plan : allJournals(r)) items.add(journalItem(r, plan));
            if (r.var(0).contains("journal")) return J.o("total", items.size(), "journals", J.a(J.page(items, 0, 10)));
            for (JSONObject route : J.list(r.store.seedList("routes"))) items.add(discoveryItem(route, 1));
            return J.a(J.page(items, 0, 10));
        });

        // Place comments.
        route("GET", "/pois/comments.json", r -> {
            List<JSONObject> list = new ArrayList<>();
            double sum = 0;
            for (JSONObject pc : r.store.allPoiComments()) {
                if (pc.optInt("poi_id") != r.i("poi_id", -1)) continue;
                list.add(pc);
                sum += pc.optInt("rating");
            }
            return J.o("rating", list.isEmpty() ? 0 : sum / list.size(), "comments", poiComments(r, J.page(list, r.i("offset", 0), 20)));
        });
        route("GET", "/custom_pois/comments.json", r -> {
            List<JSONObject> list = new ArrayList<>();
            double sum = 0;
            for (JSONObject pc : r.store.allPoiComments()) {
                if (!r.p("uuid").equals(pc.optString("custom_poi_uuid"))) continue;
                list.add(pc);
                sum += pc.optInt("rating");
            }
            return J.o("rating", list.isEmpty() ? 0 : sum / list.size(), "comments", poiComments(r, J.page(list, r.i("offset", 0), 20)));
        });
        route("GET", "/poi_comments/like.json", r -> like(r, "/pois/comments/" + r.p("uuid"), true));
        route("GET", "/poi_comments/unlike.json", r -> like(r, "/pois/comments/" + r.p("uuid"), false));
        route("GET", "/poi_comments/likes.json", r -> {
            JSONObject viewer = r.user();
            JSONObject out = new JSONObject();
            for (JSONObject pc : r.store.allPoiComments()) {
                String url = poiCommentUrl(pc);
                J.put(out, pc.optString("uuid"), new JSONArray().put(r.store.likesOf(url).size())
                        .put(viewer != null && r.store.likesOf(url).containsKey(viewer.optInt("id")))
                        .put(r.store.commentsOf(url).size()));
            }
            return out;
        });
        route("GET", "/notes/last.json", r -> {
            Map<String, JSONArray> days = new LinkedHashMap<>();
            for (JSONObject pc : r.store.allPoiComments()) {
                String day = pc.optString("created_at").length() >= 10 ? pc.optString("created_at").substring(0, 10) : "";
                JSONArray imgs = images(pc);
                if (day.isEmpty() || imgs.length() == 0 || (r.has("date") && day.compareTo(r.p("date")) > 0)) continue;
                if (!days.containsKey(day)) days.put(day, new JSONArray());
                days.get(day).put(J.o("url", poiCommentUrl(pc), "image", imgs.optString(0)));
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<String, JSONArray> day : days.entrySet()) out.put(J.o("time", day.getKey(), "data", day.getValue()));
            return out;
        });

        // Reposts.
        route("POST", "/feeds/repost.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            r.store.reposts.add(J.o("id", r.store.newId(), "user_id", me.optInt("id"), "resource_type", r.i("resource_type", 0),
                    "resource_id", r.i("resource_id", 0), "resource_uuid", r.p("resource_uuid"), "time", System.currentTimeMillis()));
            return ok();
        });
        route("POST", "/feeds/{id}/cancel_repost.json", r -> {
            JSONObject me = r.user();
            for (JSONObject repost : r.store.reposts) {
                if (me != null && repost.optString("id").equals(r.var(0)) && repost.optInt("user_id") == me.optInt("id")) {
                    r.store.reposts.remove(repost);
                    return ok();
                }
            }
            return error("没有这条转发");
        });

        // Feeds.
        route("GET", "/discovery/feed.json", r -> J.o("status", "ok", "data", feedPage(r, feed(r, null)),
                "topics", topicList(r, 5)));
        route("GET", "/v2/discovery/feed.json", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject item : J.list(feedPage(r, feed(r, null)))) {
                if (item.optInt("type") != 6 || item.optInt("sub_type") != 1) continue;
                JSONObject pc = item.optJSONObject("payload");
                data.put(J.o("id", item.optInt("id"), "time", item.optLong("time"), "type", 6,
                        "pc", new JSONArray().put(pc), "poi", r.store.place(pc.optInt("poi_id"))));
            }
            return J.o("status", "ok", "data", data, "topics", topicList(r, 5));
        });
        route("GET", "/v2/users/feed.json", r -> {
            JSONObject u = r.store.userByToken(r.p("auth_token"));
            if (u == null) u = r.store.user(r.i("auth_token", 0));
            // Without a user (the app asks so when signed out) the feed is that of one who follows nobody.
            List<Integer> authors = new ArrayList<>();
            if (u != null) {
                authors.addAll(r.store.following(u.optInt("id")));
                authors.add(u.optInt("id"));
            }
            return J.o("status", "ok", "data", feedPage(r, feed(r, authors)));
        });

        // Discovery pages.
        route("GET", "/discovery/index.json", r -> {
            JSONArray cards = new JSONArray();
            for (JSONObject pc : J.page(r.store.allPoiComments(), 0, 6)) {
                JSONObject author = r.store.user(pc.optInt("user_id"));
                cards.put(J.o("image", images(pc).optString(0), "url", poiCommentUrl(pc), "desc", pc.optString("desc"),
                        "topic", pc.optString("topic"), "poi_name", poiCommentOut(r, pc).optString("poi_name"),
                        "user_name", author == null ? "" : author.optString("name"), "avatar", author == null ? "" : author.optString("avatar")));
            }
            JSONArray themes = new JSONArray();
            for (JSONObject theme : J.list(r.store.seedList("themes"))) themes.put(discoveryItem(theme, 2));
            return J.o("new_feed_count", 0, "keywords", r.store.seedList("keywords"),
                    "journals", journalItems(r, J.page(allJournals(r), 0, 10)), "events", eventList(r),
                    "topics", topicList(r, 5), "tags", r.store.seedList("tags"), "poi_comments", cards,
                    "collections", J.o("name", "目的地合集", "url", "/discovery/collections", "data", new JSONArray()),
                    "themes", themes);
        });
        route("GET", "/v2/discovery/index.json", r -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject plan : allJournals(r)) items.add(journalItem(r, plan));
            for (JSONObject route : J.list(r.store.seedList("routes"))) items.add(discoveryItem(route, 1));
            for (JSONObject theme : J.list(r.store.seedList("themes"))) items.add(discoveryItem(theme, 2));
            for (JSONObject product : J.list(r.store.seedList("products"))) {
                JSONObject p = J.copy(product);
                J.put(p, "res_type", 11);
                items.add(p);
            }
            // banner_type 1 is an event (the app opens its type 1 in FindEventActivity, 2 in FindEventCommentActivity), 2 a topic.
            JSONArray banners = new JSONArray();
            for (JSONObject event : J.list(r.store.seedList("events"))) {
                JSONObject b = eventOut(r, event);
                J.put(b, "banner_type", 1);
                banners.put(b);
            }
            for (JSONObject topic : topics(r)) {
                JSONObject b = topicOut(topic);
                J.put(b, "banner_type", 2);
                banners.put(b);
            }
            return J.o("status", "ok", "items", J.a(J.page(items, r.i("offset", 0), 20)), "banners", banners);
        });
        route("GET", "/v2/discovery/keywords.json", r -> J.o("status", "ok", "keywords", r.store.seedList("keywords")));
        route("GET", "/discovery/tags.json", r -> r.store.seedList("tags"));
        // The number is how many albums the app already shows (AlbumListActivity pages by 10).
        route("GET", "/discovery/collections/last/{count}.json", r -> {
            JSONArray albums = new JSONArray();
            for (JSONObject d : J.page(J.list(r.store.seedList("destinations")), Integer.parseInt(r.var(0)), 10)) {
                int routes = 0;
                int themes = 0;
                for (JSONObject route : J.list(r.store.seedList("routes"))) if (route.optString("city").equals(d.optString("name"))) routes++;
                for (JSONObject theme : J.list(r.store.seedList("themes"))) if (theme.optString("city").equals(d.optString("name"))) themes++;
                albums.put(J.o("name", d.optString("name"), "image", d.optString("img"), "url", "/guides/" + d.optInt("id"),
                        "share_url", "/guides/" + d.optInt("id"), "routes_count", routes, "themes_count", themes));
            }
            return albums;
        });
        route("GET", "/search/tags.json", r -> {
            String tag = r.p("tag");
            List<JSONObject> items = new ArrayList<>();
            int type = r.i("type", 1);
            if (type == 3) {
                for (JSONObject plan : allJournals(r)) {
                    JSONObject item = journalItem(r, plan);
                    if (J.matches(item, tag, "title", "destinations", "highlights")) items.add(item);
                }
            } else {
                for (JSONObject item : J.list(r.store.seedList(type == 2 ? "themes" : "routes"))) {
                    if (tag.isEmpty() || item.optString("tags").contains(tag)) items.add(discoveryItem(item, type));
                }
            }
            return section(items, r.i("offset", 0));
        });
        route("GET", "/journal_lists/discovery", r -> discoveryRoutes(r, 0));
        route("GET", "/journal_lists/discovery/{offset}", r -> discoveryRoutes(r, Integer.parseInt(r.var(0))));
        route("GET", "/themes/discovery/{offset}", r -> {
            List<JSONObject> themes = new ArrayList<>();
            for (JSONObject theme : J.list(r.store.seedList("themes"))) themes.add(discoveryItem(theme, 2));
            return J.o("total", themes.size(), "themes", J.a(J.page(themes, Integer.parseInt(r.var(0)), 20)));
        });

        // Topics.
        route("GET", "/topic.json", r -> {
            String name = r.p("name");
            // Topic pictures send the name as they show it, "#name#".
            if (name.length() > 1 && name.startsWith("#") && name.endsWith("#")) name = name.substring(1, name.length() - 1);
            JSONObject topic = null;
            for (JSONObject t : topics(r)) if (name.equals(t.optString("name"))) topic = t;
            if (topic == null) topic = J.o("id", 0, "name", name, "desc", "", "image", "", "hasHot", false);
            JSONObject out = topicOut(topic);
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject pc : r.store.allPoiComments()) {
                if (!hasTopic(pc, name)) continue;
                if (r.has("created_at") && pc.optString("created_at").compareTo(r.p("created_at")) >= 0) continue;
                comments.add(pc);
            }
            if (r.i("hot", 0) == 1) {
                comments.sort((a, b) -> r.store.likesOf(poiCommentUrl(b)).size() - r.store.likesOf(poiCommentUrl(a)).size());
            }
            J.put(out, "data", poiComments(r, J.page(comments, 0, 20)));
            JSONArray similar = new JSONArray();
            for (JSONObject t : topics(r)) {
                if (!name.equals(t.optString("name")) && t.optString("city").equals(topic.optString("city"))) similar.put(topicOut(t));
            }
            J.put(out, "similar", similar);
            return out;
        });
        route("GET", "/topic/search", r -> {
            JSONArray names = new JSONArray();
            for (JSONObject t : topics(r)) if (t.optString("name").startsWith(r.p("name"))) names.put(t.optString("name"));
            return J.o("status", "ok", "topics", names);
        });
        route("GET", "/topic/create", r -> {
            if (r.user() == null || r.p("name").trim().isEmpty()) return error("无法创建话题");
            for (JSONObject t : topics(r)) if (r.p("name").equals(t.optString("name"))) return ok();
            r.store.createdTopics.add(J.o("id", r.store.newId(), "name", r.p("name").trim(), "desc", "", "image", "",
                    "hasHot", false, "city", ""));
            return ok();
        });
        route("GET", "/topic/list/{page}.json", r -> J.o("status", "ok",
                "data", J.a(topicOuts(J.page(topics(r), Integer.parseInt(r.var(0)) * 20, 20)))));
        route("GET", "/topic/last/{id}.json", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : reversed(topics(r))) if (Integer.parseInt(r.var(0)) <= 0 || t.optInt("id") < Integer.parseInt(r.var(0))) list.add(t);
            JSONArray page = J.a(topicOuts(J.page(list, 0, 20)));
            return J.o("topics", page, "data", page);
        });
        route("GET", "/v2/search/topic", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : topics(r)) if (J.matches(t, r.p("name"), "name")) list.add(t);
            JSONArray found = J.a(topicOuts(list));
            return J.o("topics", found, "data", found);
        });
        route("GET", "/v2/search/city_topic", r -> {
            for (JSONObject t : topics(r)) {
                if (!r.p("city").isEmpty() && r.p("city").equals(t.optString("city"))) {
                    return J.o("exists", true, "topic", topicOut(t));
                }
            }
            return J.o("exists", false);
        });

        // Search.
        route("GET", "/search.json", r -> {
            String keyword = r.p("keyword");
            int offset = r.i("offset", 0);
            if (r.has("type")) {
                switch (r.i("type", 0)) {
                    case 1: return section(searchJournals(r, keyword), offset);
                    case 2: return section(searchThemes(r, keyword), offset);
                    case 3: return section(searchUsers(r, keyword), offset);
                    case 4: return section(PlanRoutes.places(r, keyword, "", ""), offset);
                    case 5: return section(searchGuides(r, keyword), offset);
                    default: return section(ShopRoutes.products(r, keyword), offset);
                }
            }
            return J.o("1", section(searchJournals(r, keyword), 0), "2", section(searchThemes(r, keyword), 0),
                    "3", section(searchUsers(r, keyword), 0), "4", section(PlanRoutes.places(r, keyword, "", ""), 0),
                    "5", section(searchGuides(r, keyword), 0), "6", section(ShopRoutes.products(r, keyword), 0));
        });
        route("GET", "/v2/search/suggest", r -> {
            JSONArray keywords = new JSONArray();
            String keyword = r.p("keyword");
            for (JSONObject place : PlanRoutes.places(r, keyword, "", "")) keywords.put(place.optString("name"));
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                if (J.matches(d, keyword, "name", "name_en")) keywords.put(d.optString("name"));
            }
            for (JSONObject t : topics(r)) if (J.matches(t, keyword, "name")) keywords.put(t.optString("name"));
            return J.o("status", "ok", "keywords", keywords);
        });
    }

    private static List<JSONObject> topicOuts(List<JSONObject> topics) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : topics) list.add(topicOut(t));
        return list;
    }

    private static JSONArray topicList(Req r, int count) {
        return J.a(topicOuts(J.page(topics(r), 0, count)));
    }

    private static JSONArray eventList(Req r) {
        JSONArray events = new JSONArray();
        for (JSONObject e : J.list(r.store.seedList("events"))) events.put(eventOut(r, e));
        return events;
    }

    private static JSONObject eventOut(Req r, JSONObject event) {
        if (event == null) return null;
        JSONObject out = J.copy(event);
        String url = "/events/" + event.optInt("id");
        // "url" is the event's web page, as the seed names it; event_url the path of its comments and likes.
        if (!event.has("url")) J.put(out, "url", url);
        J.put(out, "event_url", url);
        J.put(out, "share_url", url);
        JSONObject viewer = r.user();
        J.put(out, "liked", viewer != null && r.store.likesOf(url).containsKey(viewer.optInt("id")));
        J.put(out, "likes_count", r.store.likesOf(url).size());
        J.put(out, "comments_count", r.store.commentsOf(url).size());
        JSONArray routes = new JSONArray();
        for (JSONObject route : J.list(r.store.seedList("routes"))) {
            if (route.optString("city").equals(event.optString("city"))) routes.put(discoveryItem(route, 1));
        }
        J.put(out, "routes", routes);
        return out;
    }

    /** The author of a page, told to when someone comments on or likes it. */
    private static int ownerOf(Req r, String page) {
        if (page.startsWith("/pois/comments/")) {
            JSONObject pc = r.store.poiCommentByUuid(page.substring(15));
            return pc == null ? 0 : pc.optInt("user_id");
        }
        if (page.startsWith("/journals/")) {
            try {
                JSONObject plan = r.store.planById(Integer.parseInt(page.substring(10)));
                return plan == null ? 0 : plan.optInt("user_id");
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static Object like(Req r, String page, boolean like) {
        JSONObject me = r.user();
        if (me == null) return new Reply(401, error("请先登录"));
        Map<Integer, String> likes = r.store.likesOf(page);
        if (like && !likes.containsKey(me.optInt("id"))) {
            likes.put(me.optInt("id"), Store.now());
            int owner = ownerOf(r, page);
            // The app reads category 4 as a like of a place comment and 10 as a like of a journal.
            if (owner > 0) r.store.notify(owner, me, page.startsWith("/pois/comments/") ? 4 : 10, me.optString("name") + " 赞了你", page);
        } else if (!like) {
            likes.remove(me.optInt("id"));
        }
        return J.o("status", "ok", "likes", likes.size(), "liked", like);
    }
}
