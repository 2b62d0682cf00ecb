/*
 * Registers, in register(), account routes on the StubServer through route(method, path pattern,
 * handler); each handler reads parameters, path variables and the signed-in user from the Req,
 * reads and changes the in-memory Store at r.store, and answers with a JSONObject, a JSONArray, a
 * plain string, null or a Reply with its own status, headers or bytes. Most handlers that need a
 * user answer an error object, an empty array or a 422 Reply when r.user() is null. An SMS code
 * exists only after a request route puts a six-digit code into store.smsCodes, and the verify or
 * login route that accepts it removes it, so each code works once. A user's travel fund is their
 * list of records in store.funds, and balance() sums it; spendFunds adds a negative record and
 * refundFunds a positive one, and list() creates a missing per-user list on first use.
 * seedFundsAndInvites fills the funds and invites from the seed, finding each seed account by
 * e-mail and creating the user when there is none.
 */
package com.jalrarex.chufaba.server;

import com.jalrarex.chufaba.server.StubServer.Reply;
import com.jalrarex.chufaba.server.StubServer.Req;
import com.jalrarex.chufaba.server.Store.J;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static com.jalrarex.chufaba.server.StubServer.route;

/**
 * Accounts: sign-up and sign-in by e-mail or phone and password (and by SMS code for phone
 * sign-up and the custom-trip api), profiles, follows, friends, push settings and installations,
 * notifications, travellers (contacts), binding a phone, funds and vouchers.
 */
final class UserRoutes {

    private static final Random RANDOM = new Random();

    private UserRoutes() {
    }

    static JSONObject error(String message) {
        return J.o("status", "error", "error", message, "message", message);
    }

    static JSONObject ok() {
        return J.o("status", "ok");
    }

    /** The user a request names in its path: by id, or by chat id (md5 of "cfb-hx-" and the id). */
    static JSONObject pathUser(Req r, int var) {
        String id = r.var(var);
        if (id.matches("\\d+")) return r.store.user(Integer.parseInt(id));
        for (JSONObject u : r.store.users.values()) {
            if (id.equalsIgnoreCase(md5("cfb-hx-" + u.optInt("id")))) return u;
        }
        return null;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray users(Req r, List<Integer> ids) {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            JSONObject u = r.store.user(id);
            if (u != null) array.put(r.store.publicUser(u, r.user()));
        }
        return array;
    }

    static void register() {
        route("POST", "/users/sign_in.json", r -> {
            JSONObject u = r.store.userByAccount(r.p("email"));
            if (u == null || !u.optString("password").equals(r.p("password"))) {
                return error("账号或密码错误");
            }
            return r.store.account(u);
        });
        route("POST", "/users.json", r -> {
            String email = r.p("email");
            if (email.isEmpty() || r.p("password").isEmpty()) return error("请填写邮箱和密码");
            if (!r.p("password").equals(r.p("password_confirmation"))) return error("两次密码不一致");
            if (r.store.userByAccount(email) != null) return error("该邮箱已注册");
            boolean phone = email.matches("\\d{11}");
            JSONObject u = r.store.createUser(r.p("name"), phone ? "" : email, phone ? email : "", r.p("password"));
            return J.o("id", u.optInt("id"), "auth_token", u.optString("auth_token"));
        });
        route("GET", "/users/check_email.json", r -> {
            boolean used = r.store.userByAccount(r.p("email")) != null;
            return J.o("valid", !used, "message", used ? "该邮箱已注册" : "");
        });
        route("POST", "/users/auth.json", r -> {
            String key = r.p("provider") + ":" + r.p("uid");
            for (JSONObject u : r.store.users.values()) {
                if (key.equals(u.optString("provider_uid"))) return r.store.account(u);
            }
            JSONObject u = r.store.createUser(r.p("name"), "", "", "");
            J.put(u, "provider_uid", key);
            J.put(u, "avatar", r.p("avatar"));
            J.put(u, "intro", r.p("intro"));
            J.put(u, "gender", r.i("gender", 0));
            return r.store.account(u);
        });

        // Phone sign-up: the code goes to the SMS gateway's outbox (StubServer.smsCode).
        route("GET", "/v2/users/request_sms_code", r -> {
            String phone = r.p("phone");
            if (!phone.matches("1\\d{10}")) return error("手机号格式错误");
            if ("register".equals(r.p("op")) && r.store.userByAccount(phone) != null) return error("该手机号已注册");
            r.store.smsCodes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            return ok();
        });
        route("POST", "/v2/users/verify_sms_code.json", r -> {
            String phone = r.p("phone");
            if (!r.p("code").equals(r.store.smsCodes.get(phone))) return error("验证码错误");
            if ("bind".equals(r.p("op"))) {
                // Binding a phone to the signed-in account (ProfilePhoneActivity).
                JSONObject me = r.user();
                if (me == null) return error("请先登录");
                JSONObject owner = r.store.userByAccount(phone);
                if (owner != null && owner != me) return error("该手机号已被绑定");
                r.store.smsCodes.remove(phone);
                J.put(me, "phone", phone);
                return ok();
            }
            if (r.p("password").isEmpty() || !r.p("password").equals(r.p("confirm"))) return error("两次密码不一致");
            if (r.store.userByAccount(phone) != null) return error("该手机号已注册");
            r.store.smsCodes.remove(phone);
            JSONObject u = r.store.createUser(r.p("nickname"), "", phone, r.p("password"));
            return J.o("status", "ok", "id", u.optInt("id"), "auth_token", u.optString("auth_token"));
        });

        route("GET", "/users/friends.json", r -> {
            JSONObject me = r.user();
            if (me == null) return new JSONArray();
            JSONArray friends = new JSONArray();
            Integer planId = r.has("plan_id") ? r.i("plan_id", 0) : null;
            for (int id : J.page(r.store.following(me.optInt("id")), r.i("offset", 0), 20)) {
                JSONObject u = r.store.user(id);
                if (u == null) continue;
                JSONObject pu = r.store.publicUser(u, me);
                if (planId != null) {
                    boolean in = r.store.partners.containsKey(planId) && r.store.partners.get(planId).contains(id);
                    J.put(pu, "subscribed", in ? 1 : 0);
                }
                friends.put(pu);
            }
            return friends;
        });
        route("GET", "/users/favourites.json", r -> {
            JSONObject me = r.user();
            JSONArray array = new JSONArray();
            if (me != null) {
                for (JSONObject f : r.store.kind(me.optInt("id"), "favourite").values()) {
                    array.put(J.o("uuid", f.optString("uuid"), "created_at", f.optString("created_at")));
                }
            }
            return array;
        });
        route("GET", "/favourites/all.json", r -> {
            JSONObject me = r.user();
            return me == null ? new JSONArray() : favourites(r, me.optInt("id"));
        });
        route("GET", "/favourites/all/{uid}.json", r -> favourites(r, Integer.parseInt(r.var(0))));
        route("GET", "/users/favourites_by_destinations.json", r -> {
            JSONObject me = r.user();
            JSONObject destinations = J.obj(r.p("destinations"));
            JSONArray out = new JSONArray();
            if (me == null || destinations == null) return out;
            JSONArray all = favourites(r, me.optInt("id"));
            for (java.util.Iterator<String> names = destinations.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray items = new JSONArray();
                for (JSONObject f : J.list(all)) {
                    if (PlanRoutes.inDestinations(J.o("city", f.optString("city")), String.valueOf(destinations.opt(name)))) items.put(f);
                }
                out.put(J.o("name", name, "items", items));
            }
            return out;
        });
        route("POST", "/users/update.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            for (String field : new String[]{"name", "avatar", "intro", "gender", "email", "phone"}) {
                if (r.params.containsKey(field)) J.put(me, field, "gender".equals(field) ? r.i(field, 0) : r.p(field));
            }
            return r.store.account(me);
        });
        route("GET", "/users/email_verified.json", r -> {
            JSONObject me = r.user();
            return J.o("verified", me != null && me.optBoolean("email_verified"));
        });
        route("POST", "/users/resend_verify_email.json", r -> r.user() == null ? error("请先登录") : ok());
        route("GET", "/users/weibo_friends.json", r -> J.o("status", "ok", "message", "", "total", 0, "users", new JSONArray()));
        route("POST", "/users/add_getui_cid.json", r -> setCid(r, true));
        route("POST", "/users/remove_getui_cid.json", r -> setCid(r, false));
        route("POST", "/users/update_push_settings.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            J.put(me, "push_settings", r.i("settings", 0));
            // Plain text: the app reads this answer as text.
            return "ok";
        });
        route("GET", "/users/get_push_settings.json", r -> {
            JSONObject me = r.user();
            return String.valueOf(me == null ? 0 : me.optInt("push_settings"));
        });

        route("GET", "/users/{id}.json", r -> {
            JSONObject u = pathUser(r, 0);
            return u == null ? null : r.store.publicUser(u, r.user());
        });
        route("GET", "/users/{id}/assets.json", r -> {
            JSONObject u = pathUser(r, 0);
            if (u == null) return null;
            int id = u.optInt("id");
            return J.o("user", r.store.publicUser(u, r.user()),
                    "journals", ContentRoutes.journalItems(r, r.store.journalsOf(id)),
                    "poi_comments", ContentRoutes.poiComments(r, ContentRoutes.poiCommentsOf(r, id)));
        });
        route("GET", "/users/{id}/journals.json", r -> {
            JSONObject u = pathUser(r, 0);
            if (u == null) return new JSONArray();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject plan : r.store.journalsOf(u.optInt("id"))) {
                if (r.i("since_id", 0) <= 0 || plan.optInt("id") < r.i("since_id", 0)) list.add(plan);
            }
            return ContentRoutes.journalItems(r, list);
        });
        route("GET", "/users/{id}/poi_comments.json", r -> {
            JSONObject u = pathUser(r, 0);
            if (u == null) return new JSONArray();
            List<JSONObject> list = ContentRoutes.poiCommentsOf(r, u.optInt("id"));
            int since = r.i("since_id", 0);
            List<JSONObject> page = new ArrayList<>();
            boolean past = since <= 0;
            for (JSONObject pc : list) {
                if (past) page.add(pc);
                if (pc.optInt("id") == since) past = true;
            }
            return ContentRoutes.poiComments(r, J.page(page, 0, 20));
        });
        route("GET", "/users/{id}/followers.json", r -> {
            JSONObject u = pathUser(r, 0);
            return u == null ? new JSONArray() : users(r, J.page(r.store.followers(u.optInt("id")), r.i("offset", 0), 20));
        });
        route("GET", "/users/{id}/following.json", r -> {
            JSONObject u = pathUser(r, 0);
            return u == null ? new JSONArray() : users(r, J.page(r.store.following(u.optInt("id")), r.i("offset", 0), 20));
        });
        route("POST", "/users/{id}/follow.json", r -> {
            JSONObject me = r.user();
            JSONObject u = pathUser(r, 0);
            if (me == null || u == null || me == u) return new Reply(422, error("无法关注"));
            if (r.store.follows.add(me.optInt("id") + ":" + u.optInt("id"))) {
                r.store.notify(u.optInt("id"), me, 3, me.optString("name") + " 关注了你", "/users/" + me.optInt("id"));
            }
            return J.o("status", "ok", "followed", true);
        });
        route("POST", "/users/{id}/unfollow.json", r -> {
            JSONObject me = r.user();
            JSONObject u = pathUser(r, 0);
            if (me == null || u == null) return new Reply(422, error("无法取消关注"));
            r.store.follows.remove(me.optInt("id") + ":" + u.optInt("id"));
            return J.o("status", "ok", "followed", false);
        });
        route("GET", "/discovery/recommended_users.json", r -> J.o("status", "ok", "data", users(r, recommended(r))));
        route("GET", "/v2/recommends/users.json", r -> {
            JSONArray list = new JSONArray();
            for (int id : recommended(r)) {
                JSONObject u = r.store.user(id);
                JSONArray pcs = new JSONArray();
                for (JSONObject pc : J.page(ContentRoutes.poiCommentsOf(r, id), 0, 3)) {
                    String url = ContentRoutes.poiCommentUrl(pc);
                    pcs.put(J.o("url", url, "images", ContentRoutes.images(pc), "likes", r.store.likesOf(url).size(),
                            "comments", r.store.commentsOf(url).size()));
                }
                list.put(J.o("id", id, "name", u.optString("name"), "avatar", u.optString("avatar"),
                        "intro", u.optString("intro"), "is_followed", false, "recommend_pcs", pcs));
            }
            return J.o("users", list);
        });

        route("GET", "/notifications.json", r -> {
            JSONObject me = r.user();
            JSONArray array = new JSONArray();
            if (me == null) return array;
            for (int i = r.store.notifications.size() - 1; i >= 0; i--) {
                JSONObject n = r.store.notifications.get(i);
                if (n.optInt("user_id") != me.optInt("id")) continue;
                if (r.has("before") && n.optInt("id") >= r.i("before", 0)) continue;
                if (r.has("after") && n.optInt("id") <= r.i("after", 0)) continue;
                array.put(n);
            }
            return array;
        });
        route("GET", "/notifications/mark_all_as_read.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            for (JSONObject n : r.store.notifications) {
                if (n.optInt("user_id") == me.optInt("id")) J.put(n, "read", 1);
            }
            return ok();
        });
        route("GET", "/notifications/{id}/mark_as_read.json", r -> {
            JSONObject me = r.user();
            for (JSONObject n : r.store.notifications) {
                if (me != null && n.optInt("user_id") == me.optInt("id") && r.var(0).equals(n.optString("id"))) {
                    J.put(n, "read", 1);
                    return ok();
                }
            }
            return error("没有这条通知");
        });

        // The signed-in user's travellers (ContactActivity, ContactEditActivity); a delete comes
        // as a POST with _method=delete.
        route("GET", "/v2/users/contacts.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            return J.o("status", "ok", "data", J.a(r.store.kind(me.optInt("id"), "contact").values()));
        });
        route("POST", "/v2/users/contacts.json", r -> {
            JSONObject me = r.user();
            if (me == null) return error("请先登录");
            if (r.p("name").trim().isEmpty()) return error("请填写中文姓名");
            JSONObject contact = J.o("id", r.store.newId());
            putContact(r, contact);
            r.store.kind(me.optInt("id"), "contact").put(contact.optString("id"), contact);
            return J.o("status", "ok", "data", contact);
        });
        route("*", "/v2/users/contacts/{id}.json", r -> {
            JSONObject me = r.user();
            java.util.Map<String, JSONObject> contacts = me == null ? null : r.store.kind(me.optInt("id"), "contact");
            JSONObject contact = contacts == null ? null : contacts.get(r.var(0));
            if (contact == null) return error("没有这位旅客");
            if ("delete".equalsIgnoreCase(r.p("_method")) || "DELETE".equals(r.method)) {
                contacts.remove(r.var(0));
                return ok();
            }
            if (r.params.containsKey("name") && r.p("name").trim().isEmpty()) return error("请填写中文姓名");
            putContact(r, contact);
            return J.o("status", "ok", "data", contact);
        });

        // Funds and vouchers of the signed-in user.
        route("GET", "/v2/users/funds.json", r -> {
            JSONObject me = r.user();
            if (me == null) return J.o("status", "error", "data", null);
            // The records are kept oldest first and served newest first.
            List<JSONObject> logs = new ArrayList<>(list(r.store.funds, me.optInt("id")));
            java.util.Collections.reverse(logs);
            return J.o("status", "ok", "data", J.o("sum", balance(r.store, me.optInt("id")), "image", "", "url", "",
                    "logs", J.a(J.page(logs, r.i("offset", 0), 20))));
        });
        route("GET", "/v2/users/quan.json", r -> {
            JSONObject me = r.user();
            if (me == null) return J.o("status", "error", "data", null);
            return J.o("status", "ok", "data", J.o("quan", J.a(J.page(list(r.store.vouchers, me.optInt("id")), r.i("offset", 0), 20))));
        });
        route("GET", "/v2/users/quan_invites", r -> {
            JSONObject me = r.user();
            if (me == null) return J.o("status", "error", "data", null);
            JSONObject invite = r.store.seed.optJSONObject("invite");
            // Each invited friend; one who has placed an order has earned the inviter the reward.
            JSONArray users = new JSONArray();
            for (int id : list(r.store.invites, me.optInt("id"))) {
                JSONObject u = r.store.user(id);
                boolean bought = false;
                for (JSONObject order : r.store.orders) bought |= order.optInt("user_id") == id;
                users.put(J.o("user", J.o("name", u.optString("name"), "avatar", u.optString("avatar")),
                        "buy", bought ? 1 : 0, "amount", bought && invite != null ? invite.optInt("amount") : 0));
            }
            return J.o("status", "ok", "data", J.o("url", "/invite/" + me.optInt("id"),
                    "amount", invite == null ? 0 : invite.optInt("amount"),
                    "text1", invite == null ? "" : invite.optString("text1"),
                    "text2", invite == null ? "" : invite.optString("text2"),
                    "text3", invite == null ? "" : invite.optString("text3"), "users", users));
        });
        route("GET", "/v2/users/quan_code", r -> {
            JSONObject me = r.user();
            if (me == null) return J.o("status", "error", "error", "请先登录");
            JSONObject code = r.store.find("voucher_codes", "code", r.p("code"));
            if (code == null) return J.o("status", "error", "error", "兑换码无效");
            if (!r.store.redeemedCodes.add(me.optInt("id") + ":" + code.optString("code"))) {
                return J.o("status", "error", "error", "兑换码已使用");
            }
            list(r.store.vouchers, me.optInt("id")).add(0, J.o("id", r.store.newId(), "amount", code.optInt("amount"),
                    "limit", code.optInt("limit"), "status", 0, "category_valid", true, "category", code.optString("category"),
                    "reason", "兑换码 " + code.optString("code"), "expire", code.optString("expire")));
            return J.o("status", "ok", "error", "");
        });

        // Images the app uploads (SyncTaskManager), served back under their file name.
        route("POST", "/images.json", r -> {
            if (r.user() == null) return new Reply(401, error("请先登录"));
            byte[] image = r.files.get("file");
            if (image == null || r.p("file").isEmpty()) return new Reply(422, error("没有图片"));
            r.store.images.put(r.p("file"), image);
            return J.o("status", "ok", "name", r.p("file"));
        });
        route("GET", "/{file}", r -> {
            // Image addresses may carry a size suffix: "name.jpg!600".
            String name = r.var(0).replaceAll("!.*$", "");
            byte[] image = r.store.images.get(name);
            return image == null ? null : new Reply(image, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        });

        // Push installations of the device.
        route("POST", "/1.0/installations", r -> {
            int id = r.store.newId();
            r.store.installations.put(String.valueOf(id), J.o("id", id, "platform", r.p("platform"),
                    "token", r.p("token"), "user_id", r.p("user_id")));
            return J.o("id", id);
        });
        route("PUT", "/1.0/installations/{id}", r -> {
            JSONObject inst = r.store.installations.get(r.var(0));
            if (inst == null) return null;
            for (String key : new String[]{"token", "user_id"}) {
                if (r.params.containsKey(key)) J.put(inst, key, r.p(key));
            }
            return J.o("id", inst.optInt("id"));
        });
        route("GET", "/1.0/push/{mid}/click", r -> ok());

        // The custom-trip api signs in by phone and SMS code and keeps a session cookie.
        route("GET", "/v3/userapi/getVerifyCode", r -> {
            String phone = r.p("account");
            if (!phone.matches("1\\d{10}")) return J.o("code", 0, "msg", "手机号格式错误");
            r.store.smsCodes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            return J.o("code", 1, "msg", "验证码已发送");
        });
        route("POST", "/v3/userapi/login", r -> {
            String phone = r.p("account");
            if (!r.p("code").equals(r.store.smsCodes.get(phone))) return J.o("code", 0, "msg", "验证码错误");
            r.store.smsCodes.remove(phone);
            JSONObject u = r.store.userByAccount(phone);
            if (u == null) u = r.store.createUser(phone.substring(0, 3) + "****" + phone.substring(7), "", phone, "");
            String token = u.optString("auth_token");
            JSONObject data = J.o("uid", String.valueOf(u.optInt("id")), "smscode", "", "mobile", phone,
                    "token", token, "ry_token", "", "nickname", u.optString("name"), "realname", u.optString("name"),
                    "icon", u.optString("avatar"), "icon_small", u.optString("avatar"), "email", u.optString("email"),
                    "login_code", 1, "is_designer", 0, "has_password", u.optString("password").isEmpty() ? 0 : 1,
                    "has_nickname", 1, "voucher_num", String.valueOf(list(r.store.vouchers, u.optInt("id")).size()),
                    "finish_status", 1);
            return new Reply(200, J.o("code", 1, "msg", "登录成功", "data", data))
                    .header("Set-Cookie", "znm_token=" + token + "; Path=/");
        });
        route("GET", "/v3/cardActivity/checkIsNewUser", r -> {
            JSONObject u = r.store.user(r.i("user_id", 0));
            boolean isNew = u == null || ShopRoutes.customOrdersOf(r, u.optInt("id")).isEmpty();
            return J.o("code", 1, "msg", "", "data", J.o("is_new_user", isNew ? "1" : "0"));
        });
        route("GET", "/v3/userapi/hasOrder", r -> {
            JSONObject me = r.user();
            boolean has = me != null && !ShopRoutes.customOrdersOf(r, me.optInt("id")).isEmpty();
            return J.o("code", 1, "msg", "", "data", J.o("has_order", has ? "1" : "0"));
        });
        route("POST", "/v3/userapi/track", r -> {
            r.store.tracks.add(J.o("params", String.valueOf(r.params), "time", Store.now()));
            return J.o("code", 1, "msg", "");
        });
    }

    /**
     * A user's synced favourites, newest first, filtered by type and destination: a place (type
     * 4) in the place form, with its city; a route, theme or journal as the favourite itself.
     */
    private static JSONArray favourites(Req r, int userId) {
        List<JSONObject> list = new ArrayList<>(r.store.kind(userId, "favourite").values());
        list.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        JSONArray out = new JSONArray();
        for (JSONObject f : list) {
            if (r.i("type", 0) > 0 && f.optInt("type") != r.i("type", 0)) continue;
            JSONObject item;
            if (f.optInt("type") == 4) {
                JSONObject place = r.store.place(parseInt(f.optString("resourceId")));
                item = place == null ? J.o("name", f.optString("title")) : J.copy(place);
                J.put(item, "type", 4);
                J.put(item, "uuid", f.optString("uuid"));
                J.put(item, "created_at", f.optString("created_at"));
            } else {
                item = J.copy(f);
                JSONObject source = f.optInt("type") == 1 ? r.store.find("routes", "id", f.optString("resourceId"))
                        : f.optInt("type") == 2 ? r.store.find("themes", "id", f.optString("resourceId")) : null;
                if (source != null) J.put(item, "city", source.optString("city"));
            }
            if (r.has("dest") && !r.p("dest").equals(item.optString("city"))) continue;
            out.put(item);
        }
        return out;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void putContact(Req r, JSONObject contact) {
        for (String field : new String[]{"name", "en_surname", "en_first_name", "phone", "email", "id_card", "passport", "birthday"}) {
            if (r.params.containsKey(field)) J.put(contact, field, r.p(field));
        }
    }

    private static Object setCid(Req r, boolean add) {
        JSONObject me = r.user();
        if (me == null) return error("请先登录");
        J.put(me, "getui_cid", add ? r.p("cid") : "");
        return ok();
    }

    /** Users the signed-in user does not follow yet, most followed first. */
    private static List<Integer> recommended(Req r) {
        JSONObject me = r.user();
        List<Integer> ids = new ArrayList<>();
        for (JSONObject u : r.store.users.values()) {
            int id = u.optInt("id");
            if (me != null && (id == me.optInt("id") || r.store.follows.contains(me.optInt("id") + ":" + id))) continue;
            ids.add(id);
        }
        ids.sort((a, b) -> r.store.followers(b).size() - r.store.followers(a).size());
        return J.page(ids, 0, 20);
    }

    /** The seed's fund holders with their records, and the friends each inviter invited (seed.json "funds", "invites"). */
    static void seedFundsAndInvites(Store store) {
        for (JSONObject holder : J.list(store.seedList("funds"))) {
            list(store.funds, seedUser(store, holder).optInt("id")).addAll(J.list(holder.optJSONArray("logs")));
        }
        for (JSONObject friend : J.list(store.seedList("invites"))) {
            JSONObject inviter = store.userByAccount(friend.optString("inviter"));
            if (inviter != null) list(store.invites, inviter.optInt("id")).add(seedUser(store, friend).optInt("id"));
        }
    }

    private static JSONObject seedUser(Store store, JSONObject account) {
        JSONObject u = store.userByAccount(account.optString("email"));
        return u != null ? u : store.createUser(account.optString("name"), account.optString("email"), "", account.optString("password"));
    }

    /** The user's travel fund: the sum of their fund records. */
    static double balance(Store store, int userId) {
        double sum = 0;
        for (JSONObject log : list(store.funds, userId)) sum += log.optDouble("amount", 0);
        return sum;
    }

    /** The order form's discount items, with the travel fund while the signed-in user has a balance: up to all of it. */
    static JSONArray withFundItem(Req r, JSONArray items) {
        JSONObject me = r.user();
        int max = me == null ? 0 : (int) balance(r.store, me.optInt("id"));
        return max < 1 ? items : items.put(J.o("name", "fund", "type", "fund", "title", "旅行基金", "max", max, "price_limit", 0,
                "placeholder", "不可使用旅行基金"));
    }

    /** What an order's form took from the travel fund ("discount": {"fund": amount}) leaves the fund. */
    static void spendFunds(Req r, JSONObject me, JSONObject request, JSONObject order) {
        JSONObject discount = request.optJSONObject("discount");
        double used = Math.min(discount == null ? 0 : discount.optDouble("fund", 0), balance(r.store, me.optInt("id")));
        if (!(used > 0)) return;
        J.put(order, "fund", used);
        list(r.store.funds, me.optInt("id")).add(J.o("date", Store.now().substring(0, 10), "reason", "订单" + order.optInt("id") + "抵扣", "amount", -used));
    }

    /** A cancelled order gives back what it took from the travel fund. */
    static void refundFunds(Req r, JSONObject order) {
        double used = order.optDouble("fund", 0);
        if (!(used > 0)) return;
        J.put(order, "fund", 0);
        list(r.store.funds, order.optInt("user_id")).add(J.o("date", Store.now().substring(0, 10), "reason", "订单" + order.optInt("id") + "取消退回", "amount", used));
    }

    static <T> List<T> list(java.util.Map<Integer, List<T>> map, int userId) {
        List<T> list = map.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(userId, list);
        }
        return list;
    }
}
