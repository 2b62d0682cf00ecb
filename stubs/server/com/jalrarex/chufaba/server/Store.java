package com.jalrarex.chufaba.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the server stand-in holds, all in memory: the accounts and their tokens, follows, the
 * plans with their places, everything a user synced (custom places, favourites, journals, place
 * comments, dailies), the change sets of the incremental sync, comments and likes on any page,
 * reposts, notifications, orders, custom-trip requests, funds and vouchers. The catalogue (places,
 * destinations, guides, products, topics, routes and themes, designers, a train) comes from
 * seed.json. Handlers run one at a time (StubServer holds the lock), so plain maps do.
 */
final class Store {

    final JSONObject seed;
    private int nextId = 1000;

    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** The last SMS code "sent" to each phone; tests read it through StubServer.smsCode. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** "follower:followed" user id pairs. */
    final Set<String> follows = new LinkedHashSet<>();

    /** Plans by uuid, in the form the app's parsers read; "locations" holds the places by uuid. */
    final Map<String, JSONObject> plans = new LinkedHashMap<>();
    /** Per user, per kind (custom_poi, favourite, journal, poi_comment), the synced objects by key. */
    final Map<Integer, Map<String, Map<String, JSONObject>>> synced = new HashMap<>();
    /** Per user, the change sets of the incremental sync; revision n is index n - 1. */
    final Map<Integer, List<JSONArray>> changeSets = new HashMap<>();
    /** Plan id to the ids of the partners taking part. */
    final Map<Integer, Set<Integer>> partners = new HashMap<>();
    /** Invitation id to plan id. */
    final Map<String, Integer> invitations = new HashMap<>();

    /** Comments and likes of any page, by its path ("/journals/12", "/pois/comments/uuid"...). */
    final Map<String, List<JSONObject>> comments = new HashMap<>();
    final Map<String, Map<Integer, String>> likes = new HashMap<>();
    final List<JSONObject> reposts = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final List<JSONObject> createdTopics = new ArrayList<>();
    final List<JSONObject> poiRequests = new ArrayList<>();

    final List<JSONObject> orders = new ArrayList<>();
    final List<JSONObject> customOrders = new ArrayList<>();
    final Map<Integer, List<JSONObject>> vouchers = new HashMap<>();
    final Map<Integer, List<JSONObject>> funds = new HashMap<>();
    /** Inviter's user id to the ids of the friends who signed up through the invitation. */
    final Map<Integer, List<Integer>> invites = new HashMap<>();
    final Set<String> redeemedCodes = new LinkedHashSet<>();
    final Map<String, JSONObject> installations = new LinkedHashMap<>();
    final List<JSONObject> tracks = new ArrayList<>();
    /** Uploaded images by file name, served back at the image host. */
    final Map<String, byte[]> images = new HashMap<>();

    Store(JSONObject seed) {
        this.seed = seed;
        UserRoutes.seedFundsAndInvites(this);
    }

    static Store load(String seedPath) {
        try {
            File file = new File(seedPath);
            if (!file.isFile()) {
                file = new File(System.getProperty("user.dir"), seedPath);
            }
            return new Store(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("server seed " + seedPath + ": " + e, e);
        }
    }

    int newId() {
        return ++nextId;
    }

    JSONArray seedList(String name) {
        JSONArray array = seed.optJSONArray(name);
        return array != null ? array : new JSONArray();
    }

    // ---- users ----

    JSONObject user(int id) {
        return users.get(id);
    }

    JSONObject userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    JSONObject userByAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (JSONObject u : users.values()) {
            if (account.equalsIgnoreCase(u.optString("email")) || account.equals(u.optString("phone"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject createUser(String name, String email, String phone, String password) {
        int id = newId();
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject u = J.o("id", id, "name", name == null ? "" : name, "email", email == null ? "" : email,
                "phone", phone == null ? "" : phone, "password", password == null ? "" : password,
                "auth_token", token, "avatar", "", "intro", "", "gender", 0, "vip", false,
                "push_settings", 0, "email_verified", false, "created_at", now());
        users.put(id, u);
        tokens.put(token, id);
        return u;
    }

    /** The account as sign-in answers it: the user's own fields and token. */
    JSONObject account(JSONObject u) {
        return J.o("id", u.optInt("id"), "auth_token", u.optString("auth_token"), "name", u.optString("name"),
                "gender", u.optInt("gender"), "avatar", u.optString("avatar"), "intro", u.optString("intro"),
                "phone", u.optString("phone"), "email", u.optString("email"), "vip", u.optBoolean("vip"));
    }

    /** A user as others see them, with counts, and whether viewer follows them. */
    JSONObject publicUser(JSONObject u, JSONObject viewer) {
        int id = u.optInt("id");
        return J.o("id", id, "name", u.optString("name"), "avatar", u.optString("avatar"),
                "intro", u.optString("intro"), "gender", u.optInt("gender"), "vip", u.optBoolean("vip"),
                "vip_intro", "", "following", following(id).size(), "follower", followers(id).size(),
                "followed", viewer != null && follows.contains(viewer.optInt("id") + ":" + id),
                "journals", journalsOf(id).size(), "poi_comments", kind(id, "poi_comment").size(),
                "phone", u.optString("phone"), "email", u.optString("email"));
    }

    List<Integer> followers(int id) {
        List<Integer> list = new ArrayList<>();
        for (String pair : follows) {
            String[] p = pair.split(":");
            if (Integer.parseInt(p[1]) == id) list.add(Integer.parseInt(p[0]));
        }
        return list;
    }

    List<Integer> following(int id) {
        List<Integer> list = new ArrayList<>();
        for (String pair : follows) {
            String[] p = pair.split(":");
            if (Integer.parseInt(p[0]) == id) list.add(Integer.parseInt(p[1]));
        }
        return list;
    }

    // ---- synced data ----

    Map<String, JSONObject> kind(int userId, String kind) {
        Map<String, Map<String, JSONObject>> kinds = synced.get(userId);
        if (kinds == null) {
            kinds = new HashMap<>();
            synced.put(userId, kinds);
        }
        Map<String, JSONObject> map = kinds.get(kind);
        if (map == null) {
            map = new LinkedHashMap<>();
            kinds.put(kind, map);
        }
        return map;
    }

    /** Every user's place comments, newest first, each with its owner's id. */
    List<JSONObject> allPoiComments() {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Map<String, JSONObject>>> e : synced.entrySet()) {
            Map<String, JSONObject> pcs = e.getValue().get("poi_comment");
            if (pcs == null) continue;
            for (JSONObject pc : pcs.values()) {
                if (!pc.has("user_id")) J.put(pc, "user_id", e.getKey());
                list.add(pc);
            }
        }
        list.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return list;
    }

    JSONObject poiCommentByUuid(String uuid) {
        for (JSONObject pc : allPoiComments()) {
            if (uuid.equals(pc.optString("uuid"))) return pc;
        }
        return null;
    }

    /** The user's plans that have a journal entry. */
    List<JSONObject> journalsOf(int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (String planUuid : kind(userId, "journal").keySet()) {
            JSONObject plan = plans.get(planUuid);
            if (plan != null) list.add(plan);
        }
        return list;
    }

    JSONObject planById(int id) {
        for (JSONObject plan : plans.values()) {
            if (plan.optInt("id") == id) return plan;
        }
        return null;
    }

    // ---- catalogue ----

    JSONObject place(int id) {
        JSONArray places = seedList("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.optJSONObject(i).optInt("id") == id) return places.optJSONObject(i);
        }
        return null;
    }

    /** A catalogue entry of the named seed list whose field equals value. */
    JSONObject find(String list, String field, String value) {
        JSONArray array = seedList(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(field))) return o;
        }
        return null;
    }

    // ---- comments and likes ----

    List<JSONObject> commentsOf(String page) {
        List<JSONObject> list = comments.get(page);
        if (list == null) {
            list = new ArrayList<>();
            comments.put(page, list);
        }
        return list;
    }

    Map<Integer, String> likesOf(String page) {
        Map<Integer, String> map = likes.get(page);
        if (map == null) {
            map = new LinkedHashMap<>();
            likes.put(page, map);
        }
        return map;
    }

    void notify(int toUser, JSONObject from, int category, String text, String link) {
        if (from != null && from.optInt("id") == toUser) return;
        notifications.add(J.o("id", newId(), "user_id", toUser, "from_user_id", from == null ? 0 : from.optInt("id"),
                "from_user_name", from == null ? "" : from.optString("name"), "avatar", from == null ? "" : from.optString("avatar"),
                "text", text, "category", category, "sub_category", 0, "read", 0, "reference", link, "link", link,
                "image", "", "time", now()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Small JSON helpers over org.json, whose put throws a checked exception. */
    static final class J {
        static JSONObject o(Object... keyValues) {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                put(o, (String) keyValues[i], keyValues[i + 1]);
            }
            return o;
        }

        static JSONObject put(JSONObject o, String key, Object value) {
            try {
                o.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
            }
            return o;
        }

        static JSONArray a(Collection<?> items) {
            JSONArray array = new JSONArray();
            for (Object item : items) array.put(item);
            return array;
        }

        static JSONObject copy(JSONObject o) {
            try {
                return o == null ? new JSONObject() : new JSONObject(o.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Copies every key of from into to, replacing what is there. */
        static JSONObject merge(JSONObject to, JSONObject from) {
            if (from == null) return to;
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(to, key, from.opt(key));
            }
            return to;
        }

        static JSONObject obj(String text) {
            try {
                return text == null || text.trim().isEmpty() ? null : new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
        }

        static JSONArray arr(String text) {
            try {
                return text == null || text.trim().isEmpty() ? null : new JSONArray(text);
            } catch (JSONException e) {
                return null;
            }
        }

        static List<JSONObject> list(JSONArray array) {
            List<JSONObject> list = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
                }
            }
            return list;
        }

        /** True when any string value of o (or of the named keys) contains the keyword. */
        static boolean matches(JSONObject o, String keyword, String... keys) {
            if (keyword == null || keyword.isEmpty()) return true;
            String k = keyword.toLowerCase();
            for (String key : keys) {
                Object v = o.opt(key);
                if (v != null && String.valueOf(v).toLowerCase().contains(k)) return true;
            }
            return false;
        }

        static <T> List<T> page(List<T> list, int offset, int size) {
            int from = Math.max(0, Math.min(offset, list.size()));
            return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
        }

    }
}
