package com.jalrarex.chufaba.server;

import com.jalrarex.chufaba.server.StubServer.Reply;
import com.jalrarex.chufaba.server.StubServer.Req;
import com.jalrarex.chufaba.server.Store.J;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.jalrarex.chufaba.server.StubServer.route;

/**
 * Products and their orders, destination guides and hotels, the app's update and splash
 * settings, and the custom-trip api (/v3/...: destinations, designers, packages, custom-trip
 * requests). Orders are stored unpaid: payment is not part of this stand-in.
 */
final class ShopRoutes {

    private ShopRoutes() {
    }

    static List<JSONObject> products(Req r, String keyword) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : J.list(r.store.seedList("products"))) {
            if (J.matches(p, keyword, "title", "subtitle", "city", "category")) list.add(p);
        }
        return list;
    }

    static JSONObject product(Req r, String vendor, String productId) {
        for (JSONObject p : J.list(r.store.seedList("products"))) {
            if (p.optString("product_id").equals(productId) && (vendor.isEmpty() || p.optString("vendor").equals(vendor))) return p;
        }
        return null;
    }

    /** Products in one of the cities, written "A、B" or "A,B". */
    private static List<JSONObject> productsIn(Req r, String destinations) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : J.list(r.store.seedList("products"))) {
            for (String city : destinations.split("[、,，]")) {
                if (!city.trim().isEmpty() && (p.optString("city").equals(city.trim()) || p.optString("title").contains(city.trim()))) {
                    list.add(p);
                    break;
                }
            }
        }
        return list;
    }

    static JSONObject guide(Req r, JSONObject d) {
        int routes = 0;
        int themes = 0;
        for (JSONObject route : J.list(r.store.seedList("routes"))) if (route.optString("city").equals(d.optString("name"))) routes++;
        for (JSONObject theme : J.list(r.store.seedList("themes"))) if (theme.optString("city").equals(d.optString("name"))) themes++;
        return J.o("id", d.optInt("id"), "country", d.optString("country"), "img", d.optString("img"), "name", d.optString("name"),
                "name_en", d.optString("name_en"), "intro", d.optString("intro"), "route_count", routes, "theme_count", themes);
    }

    /** A guide with what a destination's page shows: the city's place comments, products, themes and routes. */
    static JSONObject guideDetail(Req r, JSONObject d) {
        JSONObject out = guide(r, d);
        String city = d.optString("name");
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject pc : r.store.allPoiComments()) {
            JSONObject place = r.store.place(pc.optInt("poi_id"));
            if (place != null && city.equals(place.optString("city"))) comments.add(pc);
        }
        JSONArray products = new JSONArray();
        for (JSONObject p : products(r, "")) if (city.equals(p.optString("city"))) products.put(p);
        JSONArray themes = new JSONArray();
        for (JSONObject t : J.list(r.store.seedList("themes"))) if (city.equals(t.optString("city"))) themes.put(ContentRoutes.discoveryItem(t, 2));
        JSONArray routes = new JSONArray();
        for (JSONObject t : J.list(r.store.seedList("routes"))) if (city.equals(t.optString("city"))) routes.put(ContentRoutes.discoveryItem(t, 1));
        J.put(out, "poi_comments", ContentRoutes.poiComments(r, comments));
        J.put(out, "products", products);
        J.put(out, "themes", themes);
        J.put(out, "routes", routes);
        return out;
    }

    private static List<JSONObject> guides(Req r, String area, boolean hotOnly) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : J.list(r.store.seedList("destinations"))) {
            if ((area == null || area.equals(d.optString("area"))) && (!hotOnly || d.optInt("hot") > 0)) list.add(guide(r, d));
        }
        return list;
    }

    private static JSONObject destinationById(Req r, int id) {
        for (JSONObject d : J.list(r.store.seedList("destinations"))) if (d.optInt("id") == id) return d;
        return null;
    }

    // ---- orders ----

    private static JSONObject orderOut(JSONObject order) {
        JSONObject out = J.copy(order);
        out.remove("user_id");
        out.remove("request");
        return J.o("status", "ok", "error", "", "order", out);
    }

    private static JSONObject orderFromRequest(Req r, JSONObject request, JSONObject order) {
        JSONObject info = request.optJSONObject("product_info");
        if (info == null) info = new JSONObject();
        JSONObject product = product(r, info.optString("vendor"), info.optString("product_id"));
        if (product == null) return null;
        int amount = Math.max(1, info.optInt("num", info.optInt("amount", 1)));
        double total = info.has("total_price") ? info.optDouble("total_price") : product.optDouble("price") * amount;
        JSONArray people = new JSONArray();
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("travelers")) people.put(request.opt(key));
        }
        J.put(order, "total_price", total);
        J.put(order, "items", new JSONArray().put(J.o("product", product, "people", new JSONArray(),
                "start_date", info.optString("start_date", info.optString("calendar")), "total_price", total)));
        J.put(order, "app_order_info", new JSONArray().put(J.o("title", product.optString("title"),
                "sections", new JSONArray().put(J.o("product", J.o("vendor", product.optString("vendor"), "amount", amount, "product", product),
                        "rows", new JSONArray().put(new JSONArray().put(J.o("text", "数量 " + amount, "color", "#333333", "size", 14))))))));
        J.put(order, "request", request);
        J.put(order, "travelers", people);
        return order;
    }

    private static JSONObject ownOrder(Req r, int id) {
        JSONObject me = r.user();
        for (JSONObject order : r.store.orders) {
            if (order.optInt("id") == id && (me == null || order.optInt("user_id") == me.optInt("id"))) return order;
        }
        return null;
    }

    /** The order form of a product: what the product, the contact and the discount sections ask. */
    private static JSONArray orderForm(Req r, JSONObject product) {
        JSONObject productItem = J.o("name", "product", "type", "product", "title", product.optString("title"),
                "subtitle", product.optString("subtitle"), "image", product.optString("image"), "price", product.optDouble("price"),
                "unit", product.optString("unit"));
        JSONObject num = J.o("name", "num", "type", "num", "title", "数量", "unit", product.optString("unit"),
                "price", product.optDouble("price"), "default_value", "1", "min_value", "1", "max_value", "10");
        JSONObject date = J.o("name", "start_date", "type", "date_picker", "title", "出发日期", "placeholder", "请选择日期");
        // The packages (ComboAndCalendarActivity shows the options, asks /prices with the value) and their calendar.
        JSONObject sale = J.o("name", "sale", "type", "sale", "title", "套餐", "options", new JSONArray().put(product.optString("subtitle")),
                "values", new JSONArray().put(product.optString("product_id")));
        JSONObject calendar = J.o("name", "calendar", "type", "calendar", "title", "出行日期");
        JSONArray contact = new JSONArray()
                .put(J.o("name", "contact_name", "type", "txt", "title", "联系人", "placeholder", "请填写姓名"))
                .put(J.o("name", "contact_phone", "type", "txt", "title", "手机号", "keyboard", "num", "placeholder", "请填写手机号"))
                .put(J.o("name", "contact_email", "type", "txt", "title", "邮箱", "placeholder", "请填写邮箱"));
        JSONArray quans = new JSONArray();
        JSONObject me = r.user();
        if (me != null) {
            for (JSONObject q : UserRoutes.list(r.store.vouchers, me.optInt("id"))) if (q.optInt("status") == 0) quans.put(q);
        }
        return new JSONArray()
                .put(J.o("name", "product_info", "title", "产品信息", "items", new JSONArray().put(productItem).put(sale).put(calendar).put(num).put(date)))
                .put(J.o("name", "contact_info", "title", "联系人信息", "items", contact))
                .put(J.o("name", "discount", "title", "优惠", "items", UserRoutes.withFundItem(r, new JSONArray()
                        .put(J.o("name", "quan", "type", "quan", "title", "代金券", "quans", quans)))));
    }

    // ---- custom-trip api ----

    static JSONObject ok(Object data) {
        return J.o("code", 1, "msg", "", "data", data);
    }

    static List<JSONObject> customOrdersOf(Req r, int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : r.store.customOrders) if (order.optInt("user_id") == userId) list.add(order);
        return list;
    }

    /** A destination as the custom-trip api lists it. */
    private static JSONObject placeItem(JSONObject d) {
        return J.o("place_id", String.valueOf(d.optInt("id")), "place_name_cn", d.optString("name"),
                "place_name_en", d.optString("name_en"), "place_img", d.optString("img"),
                "all_area", "国内".equals(d.optString("area")) ? "1" : "0", "country_name", d.optString("country"));
    }

    private static JSONArray placeItems(Req r, String keyword) {
        JSONArray array = new JSONArray();
        for (JSONObject d : J.list(r.store.seedList("destinations"))) {
            if (J.matches(d, keyword, "name", "name_en", "country", "province")) array.put(placeItem(d));
        }
        return array;
    }

    /**
     * What a designer's (or a studio's) stored appraisals come to: their count, the share of good
     * ones (more than 3 stars) as a fraction, and the average stars.
     */
    private static JSONObject appraiseFigures(Req r, List<String> designerIds) {
        int count = 0;
        int good = 0;
        double stars = 0;
        for (JSONObject a : J.list(r.store.seedList("appraisals"))) {
            if (!designerIds.contains(a.optJSONObject("designer").optString("designer_id"))) continue;
            count++;
            stars += a.optDouble("star_num", 0);
            if (a.optDouble("star_num", 0) > 3) good++;
        }
        return J.o("appraise_num", String.valueOf(count),
                "good_appraise_rate", count == 0 ? "0" : String.format(Locale.ROOT, "%.2f", (double) good / count),
                "avg_star_num", count == 0 ? "0" : String.format(Locale.ROOT, "%.1f", stars / count));
    }

    private static JSONObject designerBean(Req r, JSONObject d) {
        JSONObject figures = appraiseFigures(r, Collections.singletonList(d.optString("designer_id")));
        return J.o("designer_id", d.optString("designer_id"), "name", d.optString("name"), "uname", d.optString("name"),
                "realname", d.optString("name"), "desc", d.optString("brief"), "brief", d.optString("brief"),
                "about_me", d.optString("about_me"), "level", d.optString("level"), "level_name", d.optString("level_name"),
                "level_icon", "", "image", d.optString("image"), "designer_icon", d.optString("image"),
                "is_join_znm", "1", "studio_id", d.optString("studio_id"), "appraise_num", figures.optString("appraise_num"),
                "good_appraise_rate", figures.optString("good_appraise_rate"), "star_num", figures.optString("avg_star_num"),
                "avg_star_num", figures.optString("avg_star_num"), "place_num", String.valueOf(d.optJSONArray("cities") == null ? 0 : d.optJSONArray("cities").length()),
                "service_num", "0", "exam_status", "1", "service_type", d.optString("service_type", "1"),
                "service_price", d.optString("service_price"), "can_route_service", "1", "id", d.optString("designer_id"));
    }

    private static JSONArray designers(Req r) {
        JSONArray array = new JSONArray();
        for (JSONObject d : J.list(r.store.seedList("designers"))) array.put(designerBean(r, d));
        return array;
    }

    private static JSONObject designer(Req r, String id) {
        JSONObject d = r.store.find("designers", "designer_id", id);
        if (d == null && r.store.seedList("designers").length() > 0 && (id == null || id.isEmpty())) d = r.store.seedList("designers").optJSONObject(0);
        return d;
    }

    private static JSONArray customRoutes(Req r, String designerId) {
        JSONArray array = new JSONArray();
        for (JSONObject route : J.list(r.store.seedList("custom_routes"))) {
            if (designerId == null || designerId.equals(route.optString("designer_id"))) array.put(customRoute(r, route));
        }
        return array;
    }

    /** A route with its target cities (target_city, written "A、B") as the destinations they are. */
    private static JSONObject customRoute(Req r, JSONObject route) {
        JSONObject out = J.copy(route);
        JSONArray cities = route.optJSONArray("target_city_info");
        if (cities != null && cities.length() > 0) return out;
        cities = new JSONArray();
        for (String name : route.optString("target_city").split("[、,，]")) {
            JSONObject d = r.store.find("destinations", "name", name.trim());
            if (d != null) cities.put(J.o("place_id", String.valueOf(d.optInt("id")), "place_name", d.optString("name"),
                    "place_name_en", d.optString("name_en"), "place_img", d.optString("img"), "country_name", d.optString("country"),
                    "is_foreign", "国外".equals(d.optString("area")) ? "1" : "0"));
        }
        J.put(out, "target_city_info", cities);
        return out;
    }

    /**
     * The stored articles as the custom-trip home shows them: their routes and designers, and for
     * each route how it is ordered (route_order_info: the article's custom_route_type, with the
     * route's own ids, its designer and the designer's studio).
     */
    private static JSONArray articles(Req r) {
        JSONArray array = new JSONArray();
        for (JSONObject a : J.list(r.store.seedList("articles"))) {
            JSONObject out = J.copy(a);
            JSONArray routes = new JSONArray();
            JSONObject orderInfo = new JSONObject();
            JSONArray routeIds = a.optJSONArray("recommended_route_ids");
            for (int i = 0; routeIds != null && i < routeIds.length(); i++) {
                JSONObject route = r.store.find("custom_routes", "trip_route_id", routeIds.optString(i));
                if (route == null) continue;
                routes.put(customRoute(r, route));
                JSONObject designer = r.store.find("designers", "designer_id", route.optString("designer_id"));
                JSONObject info = a.optJSONObject("route_order_info") == null ? null : a.optJSONObject("route_order_info").optJSONObject(routeIds.optString(i));
                J.put(orderInfo, routeIds.optString(i), J.o("custom_route_type", info == null ? "" : info.optString("custom_route_type"),
                        "route_id", route.optString("trip_route_id"), "route_name", route.optString("route_title"),
                        "route_icon", route.optString("route_icon"), "designer_id", route.optString("designer_id"),
                        "studio_id", designer == null ? "" : designer.optString("studio_id"), "star_shop_id", ""));
            }
            JSONArray designers = new JSONArray();
            JSONArray designerIds = a.optJSONArray("recommended_designer_ids");
            for (int i = 0; designerIds != null && i < designerIds.length(); i++) {
                JSONObject d = r.store.find("designers", "designer_id", designerIds.optString(i));
                if (d != null) designers.put(designerBean(r, d));
            }
            J.put(out, "recommended_routes", routes);
            J.put(out, "route_order_info", orderInfo);
            J.put(out, "recommended_designers", designers);
            array.put(out);
        }
        return array;
    }

    private static JSONArray appraisals(Req r, String designerId) {
        JSONArray array = new JSONArray();
        for (JSONObject a : J.list(r.store.seedList("appraisals"))) {
            if (designerId != null && !designerId.equals(a.optJSONObject("designer").optString("designer_id"))) continue;
            // The app reads an appraisal's time as Unix seconds (DateTimeUtils.formatDate).
            JSONObject out = J.copy(a);
            J.put(out, "time", unixSeconds(a.optString("time")));
            array.put(out);
        }
        return array;
    }

    /** A stored day ("yyyy-MM-dd", local time) as Unix seconds. */
    private static String unixSeconds(String day) {
        try {
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() / 1000);
        } catch (ParseException e) {
            return day;
        }
    }

    private static JSONArray levels(Req r) {
        JSONArray array = new JSONArray();
        for (JSONObject l : J.list(r.store.seedList("designer_levels"))) array.put(l);
        return array;
    }

    private static JSONObject studio(Req r, String id) {
        JSONObject designer = null;
        List<String> designerIds = new ArrayList<>();
        for (JSONObject d : J.list(r.store.seedList("designers"))) {
            if (!d.optString("studio_id").equals(id)) continue;
            designer = d;
            designerIds.add(d.optString("designer_id"));
        }
        if (designer == null) return null;
        JSONObject figures = appraiseFigures(r, designerIds);
        return J.o("id", id, "brand_name", designer.optString("studio_name"), "brand_icon", "", "znm_brand_icon", "",
                "slogan", "", "brand_story", designer.optString("about_me"), "brand_type", "1", "service_type", "1",
                "service_package_tour", "0", "can_route_service", "1", "place_num", "1", "designer_num", "1",
                "service_num", "0", "case_num", "0", "avg_star_num", figures.optString("avg_star_num"), "images", new JSONArray(),
                "good_appraise_rate", figures.optString("good_appraise_rate"), "appraise_num", figures.optString("appraise_num"), "share_url", "", "contact_uid", designer.optString("designer_id"), "contact_phone", "");
    }

    static void register() {
        // Products.
        route("GET", "/v2/products/market.json", r -> J.o("products", J.a(J.page(products(r, ""), 0, 20))));
        route("GET", "/v2/products/market_products.json", r -> J.o("products", J.a(J.page(products(r, ""), r.i("offset", 0), 20))));
        route("GET", "/v2/products/market_dests.json", r -> {
            JSONArray dests = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (JSONObject p : products(r, "")) {
                if (seen.contains(p.optString("city"))) continue;
                seen.add(p.optString("city"));
                dests.put(J.o("title", p.optString("city"), "url", "/v2/products/search.json?destinations=" + p.optString("city")));
            }
            return J.o("status", "ok", "dests", dests);
        });
        route("GET", "/v2/products/search.json", r -> {
            Map<String, JSONArray> byCategory = new LinkedHashMap<>();
            for (JSONObject p : productsIn(r, r.p("destinations"))) {
                if (!byCategory.containsKey(p.optString("category"))) byCategory.put(p.optString("category"), new JSONArray());
                byCategory.get(p.optString("category")).put(p);
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, JSONArray> c : byCategory.entrySet()) {
                data.put(J.o("category", c.getKey(), "banner", null, "products", c.getValue(), "recommends", new JSONArray()));
            }
            return J.o("data", data);
        });
        route("GET", "/v2/products/search_by_id", r -> {
            JSONObject p = product(r, r.p("vendor"), r.p("product_id"));
            return p == null ? new Reply(404, J.o("status", "error", "error", "没有这个产品")) : J.o("status", "ok", "data", p);
        });
        route("GET", "/v2/products/count", r -> J.o("status", "ok", "data", productsIn(r, r.p("destinations")).size()));
        route("GET", "/v2/products/form", r -> {
            JSONObject p = product(r, r.p("vendor"), r.p("product_id"));
            return p == null ? J.o("status", "error", "data", new JSONArray()) : J.o("status", "ok", "data", orderForm(r, p));
        });
        route("GET", "/v2/products/prices", r -> {
            JSONObject p = r.store.seedList("products").optJSONObject(0);
            for (JSONObject product : J.list(r.store.seedList("products"))) {
                if (r.p("sale").equals(product.optString("product_id"))) p = product;
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            String start = day.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 60);
            JSONObject spec = J.o("specification_id", "1", "min_num", "1", "max_num", "10",
                    "price", p == null ? "0" : String.valueOf(p.optDouble("price")));
            return J.o("data", new JSONArray().put(J.o("start_date", start, "end_date", day.format(calendar.getTime()),
                    "default_specification_id", "1", "specifications", new JSONArray().put(spec))));
        });

        // Orders of the signed-in user.
        route("POST", "/v2/orders", r -> {
            JSONObject request = J.obj(r.p("json_object"));
            // The app sends its auth_token inside json_object, with the rest of the order.
            JSONObject me = r.user() != null || request == null ? r.user() : r.store.userByToken(request.optString("auth_token"));
            if (me == null) return J.o("status", "error", "error", "请先登录");
            if (request == null) return J.o("status", "error", "error", "订单信息不完整");
            JSONObject order = J.o("id", r.store.newId(), "user_id", me.optInt("id"), "status", 0, "created_at", Store.now());
            if (orderFromRequest(r, request, order) == null) return J.o("status", "error", "error", "没有这个产品");
            r.store.orders.add(order);
            UserRoutes.spendFunds(r, me, request, order);
            return orderOut(order);
        });
        route("PUT", "/v2/orders/{id}", r -> {
            JSONObject order = ownOrder(r, Integer.parseInt(r.var(0)));
            JSONObject request = J.obj(r.p("json_object"));
            if (order == null || r.user() == null) return J.o("status", "error", "error", "没有这个订单");
            if (order.optInt("status") != 0) return J.o("status", "error", "error", "订单已不能修改");
            if (request != null && orderFromRequest(r, request, order) == null) return J.o("status", "error", "error", "没有这个产品");
            return orderOut(order);
        });
        route("GET", "/v2/orders", r -> {
            JSONObject me = r.user();
            JSONArray orders = new JSONArray();
            if (me == null) return J.o("orders", orders);
            int since = r.i("id", 0);
            for (JSONObject order : ContentRoutes.reversed(r.store.orders)) {
                if (order.optInt("user_id") != me.optInt("id") || (since > 0 && order.optInt("id") >= since)) continue;
                if (orders.length() < r.i("limit", 10)) orders.put(orderOut(order).optJSONObject("order"));
            }
            return J.o("orders", orders);
        });
        route("GET", "/v2/orders/pay", r -> {
            JSONObject order = ownOrder(r, r.i("id", 0));
            if (order == null || r.user() == null) return new Reply(404, J.o("status", "error", "error", "没有这个订单"));
            // A charge for the payment service; the order stays unpaid until that service says
            // otherwise, and no payment service answers here.
            return J.o("charge", J.o("id", "ch_" + UUID.randomUUID().toString().replace("-", ""), "object", "charge",
                    "order_no", String.valueOf(order.optInt("id")), "amount", Math.round(order.optDouble("total_price") * 100),
                    "channel", r.has("wx") ? "wx" : "alipay", "livemode", r.has("live"), "paid", false, "currency", "cny"));
        });
        route("GET", "/v2/orders/cancel", r -> {
            JSONObject order = ownOrder(r, r.i("id", 0));
            if (order == null || r.user() == null) return J.o("status", "error", "error", "没有这个订单");
            if (order.optInt("status") == 0) UserRoutes.refundFunds(r, J.put(order, "status", 1));
            return orderOut(order);
        });
        route("GET", "/v2/orders/{id}", r -> {
            JSONObject order = ownOrder(r, Integer.parseInt(r.var(0)));
            return order == null || r.user() == null ? J.o("status", "error", "error", "没有这个订单") : orderOut(order);
        });

        // Guides of destinations and hotels.
        route("GET", "/v2/guides/hot", r -> {
            List<JSONObject> domestic = guides(r, "国内", true);
            List<JSONObject> abroad = guides(r, "国外", true);
            return J.o("status", "ok", "data", J.o("domestic", J.o("total", domestic.size(), "guides", J.a(domestic)),
                    "abroad", J.o("total", abroad.size(), "guides", J.a(abroad))));
        });
        route("GET", "/v2/guides/abroad", r -> {
            Map<String, JSONArray> countries = new LinkedHashMap<>();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                if (!"国外".equals(d.optString("area"))) continue;
                if (!countries.containsKey(d.optString("country"))) countries.put(d.optString("country"), new JSONArray());
                countries.get(d.optString("country")).put(guide(r, d));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONArray> c : countries.entrySet()) list.put(J.o("name", c.getKey(), "guides", c.getValue()));
            return J.o("status", "ok", "data", J.o("countries", list));
        });
        route("GET", "/v2/guides/domestic", r -> J.o("status", "ok", "data", J.o("guides", J.a(guides(r, "国内", false)))));
        route("GET", "/v2/guides/show", r -> {
            JSONObject d = destinationById(r, r.i("id", 0));
            return d == null ? J.o("status", "error") : J.o("status", "ok", "data", guideDetail(r, d));
        });
        route("GET", "/v2/guides/search", r -> {
            JSONArray found = new JSONArray();
            for (String city : r.p("cities").split("[、,，]")) {
                JSONObject d = r.store.find("destinations", "name", city.trim());
                if (d != null) found.put(guideDetail(r, d));
            }
            return J.o("status", "ok", "data", found);
        });
        route("GET", "/v2/guides/routes", r -> guideItems(r, "routes", 1));
        route("GET", "/v2/guides/themes", r -> guideItems(r, "themes", 2));
        route("GET", "/v2/search/hotel", r -> {
            JSONArray pois = new JSONArray();
            String city = r.p("city");
            for (JSONObject place : PlanRoutes.places(r, r.p("name"), "酒店", r.p("destinations"))) {
                if (!city.isEmpty() && !city.equals(place.optString("city"))) continue;
                pois.put(J.o("_source", place));
            }
            JSONArray page = new JSONArray();
            for (int i = r.i("offset", 0); i < pois.length() && page.length() < 20; i++) page.put(pois.opt(i));
            return J.o("pois", page);
        });

        // The app's own settings.
        route("GET", "/v1/android_update", r -> J.o("data", r.store.seed.optJSONObject("app_update")));
        // The release package at app_update's download_url: a placeholder archive.
        route("GET", "/app/Update/planner.apk", r -> new Reply(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                "application/vnd.android.package-archive"));
        route("GET", "/v2/discovery/splash_screen.json", r -> r.store.seed.optJSONObject("splash"));

        // The custom-trip api.
        StubServer.Handler startInit = r -> ok(J.o("loginstatus", r.user() == null ? 0 : 1, "designertype", levels(r),
                "startad", new JSONArray(), "activity", new JSONArray(), "designer_flag", "0", "carousel_img", new JSONArray(),
                "has_outstanding", "0", "must_login", "0", "booking_intro", "", "booking_protocol", "", "custom_clause", ""));
        route("*", "/v3/tripapi/startInit", startInit);
        route("*", "/tripapi/startInit", startInit);
        route("GET", "/v3/tripIndex/homeData", r -> ok(J.o("recommended_articles", articles(r),
                "recommended_routes", customRoutes(r, null), "recommended_designers", designers(r),
                "recommended_studios", new JSONArray(), "recommended_appraises", appraisals(r, null),
                "carousel_text", new JSONArray(), "guide_ads", new JSONArray(), "guide_ads_new", new JSONArray(),
                "footer_ads", J.o("user", new JSONArray(), "visitor", new JSONArray()))));
        route("GET", "/v3/tripIndex/getRecommendedAppraiseList", r -> ok(page(appraisals(r, null), r.i("page", 1))));
        route("GET", "/v3/tripIndex/getRecommendedArticleList", r -> ok(page(articles(r), r.i("page", 1))));
        route("GET", "/v3/tripIndex/getRecommendedRouteList", r -> ok(page(customRoutes(r, null), r.i("page", 1))));
        route("GET", "/v3/tripIndex/getRecommendedDesignerList", r -> ok(page(designers(r), r.i("page", 1))));
        route("GET", "/v3/designerStudio/getAppraises", r -> ok(page(appraisals(r, null), r.i("page", 1))));
        route("GET", "/v3/designerStudio/getRecommendRoutes", r -> ok(customRoutes(r, null)));
        route("GET", "/v3/designerStudio/getDesigners", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject d : J.list(r.store.seedList("designers"))) if (d.optString("studio_id").equals(r.p("id"))) list.put(designerBean(r, d));
            return ok(page(list, r.i("page", 1)));
        });
        route("GET", "/v3/designerStudio/homeData", r -> {
            JSONObject summary = studio(r, r.p("id"));
            if (summary == null) return J.o("code", 0, "msg", "没有这个工作室");
            return ok(J.o("banner", new JSONArray(), "summary", summary, "theme_color", "", "service_regions_times", new JSONArray(),
                    "hot_designers", new JSONArray(), "cases", new JSONArray(), "appraises", appraisals(r, null), "foot_places", new JSONArray()));
        });
        route("GET", "/v3/designerapi/baseInfo", r -> {
            JSONObject d = designer(r, r.p("user_id"));
            return d == null ? J.o("code", 0, "msg", "没有这位定制师") : ok(designerBean(r, d));
        });
        route("GET", "/v3/designerapi/homepage", r -> {
            JSONObject d = designer(r, r.p("id"));
            if (d == null) return J.o("code", 0, "msg", "没有这位定制师");
            JSONObject bean = designerBean(r, d);
            J.put(bean, "studio_info", J.o("id", d.optString("studio_id"), "name", d.optString("studio_name"), "brand_icon", "",
                    "designer_num", "1", "place_num", "1", "znm_brand_icon", ""));
            return ok(bean);
        });
        route("GET", "/v3/place/cfbProduct", r -> {
            JSONObject p = product(r, "", r.p("product_id"));
            JSONObject d = p == null ? null : designer(r, p.optString("designer_id"));
            if (d == null) return J.o("code", 0, "msg", "该产品没有定制师");
            JSONObject bean = designerBean(r, d);
            JSONArray citys = new JSONArray();
            for (JSONObject c : J.list(r.store.seedList("destinations"))) {
                if (d.optJSONArray("cities") != null && d.optJSONArray("cities").toString().contains("\"" + c.optString("name") + "\"")) {
                    citys.put(J.o("id", String.valueOf(c.optInt("id")), "name_cn", c.optString("name")));
                }
            }
            J.put(bean, "citys", citys);
            J.put(bean, "studio_info", J.o("id", d.optString("studio_id"), "brand_name", d.optString("studio_name"),
                    "brand_icon", "", "brand_story", d.optString("about_me"), "slogan", "", "images", "", "status", "1"));
            J.put(bean, "service_items", J.o("supported", new JSONArray().put(J.o("isSupported", true,
                    "service_name", "行程规划", "brief", d.optString("brief"))), "unsupported", new JSONArray()));
            return ok(bean);
        });
        route("*", "/v3/userapi/voucherBestUseWay", r -> {
            JSONObject me = r.user();
            JSONObject best = null;
            if (me != null) {
                for (JSONObject q : UserRoutes.list(r.store.vouchers, me.optInt("id"))) {
                    if (q.optInt("status") == 0 && (best == null || q.optInt("amount") > best.optInt("amount"))) best = q;
                }
            }
            return ok(best == null ? null : J.o("voucher_id", String.valueOf(best.optInt("id")), "voucher_value", String.valueOf(best.optInt("amount")),
                    "value", String.valueOf(best.optInt("amount")), "title", best.optString("reason"), "status", 1, "end_date", best.optString("expire")));
        });
        route("GET", "/v3/triporder/pricing", r -> {
            JSONArray packages = new JSONArray();
            for (JSONObject p : J.list(r.store.seedList("packages"))) packages.put(p);
            return ok(packages);
        });
        route("GET", "/v3/tripapi/optionsDemand", r -> ok(r.store.seed.optJSONObject("options_demand")));
        route("*", "/v3/custom/TripPlaceCity", r -> {
            if (r.has("place_name")) return J.o("code", 1, "msg", "", "data", placeItems(r, r.p("place_name")));
            JSONObject d = destinationById(r, r.i("placeid", 0));
            JSONArray items = new JSONArray();
            if (d != null) {
                for (JSONObject other : J.list(r.store.seedList("destinations"))) {
                    if (other.optString("country").equals(d.optString("country"))) items.put(placeItem(other));
                }
            }
            return J.o("code", 1, "msg", "", "data", page(items, r.i("page", 1)));
        });
        route("GET", "/v3/custom/TripPlace", r -> {
            Map<String, JSONArray> areas = new LinkedHashMap<>();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                String area = d.optString("area");
                if (!areas.containsKey(area)) areas.put(area, new JSONArray());
                JSONObject item = placeItem(d);
                J.put(item, "city_count", "1");
                areas.get(area).put(item);
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, JSONArray> a : areas.entrySet()) data.put(J.o("name", a.getKey(), "area", a.getValue()));
            return J.o("code", 1, "msg", "", "data", data);
        });
        route("GET", "/v3/custom/recommendplace", r -> {
            JSONArray hot = new JSONArray();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) if (d.optInt("hot") > 0) hot.put(placeItem(d));
            return J.o("code", 1, "msg", "", "data", new JSONArray().put(J.o("title", "热门目的地", "desc", "", "area", hot)));
        });
        route("GET", "/v3/custom/tripInvite", r -> J.o("code", "1", "msg", "", "data", J.o("designer_type", levels(r), "znm_about", "")));
        route("GET", "/v3/place/cfbCitys", r -> J.o("code", "1", "msg", "", "data", placeItems(r, r.p("keywords"))));
        route("GET", "/v3/place/cities", r -> J.o("code", "1", "msg", "", "data", placeItems(r, r.p("keywords"))));
        route("GET", "/v3/tripapi/abroadCountryList", r -> {
            Map<String, JSONArray> continents = new LinkedHashMap<>();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                if (!"国外".equals(d.optString("area"))) continue;
                if (!continents.containsKey(d.optString("continent"))) continents.put(d.optString("continent"), new JSONArray());
                continents.get(d.optString("continent")).put(J.o("place_id", String.valueOf(d.optInt("id")),
                        "place_name_cn", d.optString("name"), "place_name_en", d.optString("name_en"), "continent_name", d.optString("continent")));
            }
            JSONArray data = new JSONArray();
            int i = 0;
            for (Map.Entry<String, JSONArray> c : continents.entrySet()) data.put(J.o("id", String.valueOf(++i), "name", c.getKey(), "area", c.getValue()));
            return ok(data);
        });
        route("GET", "/v3/tripapi/inlandCityList", r -> {
            Map<String, JSONArray> labels = new LinkedHashMap<>();
            for (JSONObject d : J.list(r.store.seedList("destinations"))) {
                if (!"国内".equals(d.optString("area"))) continue;
                String label = d.optString("name_en").isEmpty() ? "#" : d.optString("name_en").substring(0, 1).toUpperCase();
                if (!labels.containsKey(label)) labels.put(label, new JSONArray());
                labels.get(label).put(J.o("place_id", String.valueOf(d.optInt("id")), "place_name", d.optString("name"), "label", label));
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, JSONArray> l : labels.entrySet()) data.put(J.o("label", l.getKey(), "list", l.getValue()));
            return ok(data);
        });
        route("GET", "/v3/tripapi/onePlace", r -> {
            JSONObject d = r.store.find("destinations", "name", r.p("key"));
            return d == null ? J.o("code", 0, "msg", "没有这个城市") : ok(J.o("country_id", d.optString("country"),
                    "country_name", d.optString("country"), "place_id", String.valueOf(d.optInt("id")), "place_name", d.optString("name")));
        });
        route("POST", "/v3/tripapi/saveorder", r -> {
            JSONObject me = r.user();
            if (me == null) me = r.store.userByAccount(r.p("order_phone"));
            if (r.p("order_phone").isEmpty() && me == null) return J.o("code", 0, "msg", "请填写手机号");
            if (r.p("destination").isEmpty() && r.p("route_id").isEmpty()) return J.o("code", 0, "msg", "请选择目的地");
            int id = r.store.newId();
            JSONObject order = J.o("order_id", String.valueOf(id), "order_hash", UUID.randomUUID().toString().replace("-", ""),
                    "order_type", r.p("order_type").isEmpty() ? "1" : r.p("order_type"), "user_id", me == null ? 0 : me.optInt("id"),
                    "user_mobile", r.p("order_phone").isEmpty() ? me.optString("phone") : r.p("order_phone"),
                    "status", "0", "created_at", Store.now());
            for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
                if (!order.has(p.getKey()) && !"sign".equals(p.getKey()) && !"code".equals(p.getKey())) J.put(order, p.getKey(), p.getValue().get(0));
            }
            r.store.customOrders.add(order);
            return ok(J.o("order_id", order.optString("order_id"), "order_hash", order.optString("order_hash"),
                    "order_type", order.optString("order_type"), "user_mobile", order.optString("user_mobile"),
                    "service_msg", "定制需求已提交，定制师将尽快与您联系"));
        });
        route("GET", "/v3/tripapi/changedesigner", r -> {
            for (JSONObject order : r.store.customOrders) {
                if (order.optString("order_id").equals(r.p("id"))) {
                    J.put(order, "pricing_id", r.p("pricing_id"));
                    return J.o("code", 1, "msg", "");
                }
            }
            return J.o("code", 0, "msg", "没有这个需求");
        });
        route("*", "/v3/pay/customorder", r -> J.o("code", 0, "msg", "暂不支持在线支付", "data", null));
    }

    private static JSONArray page(JSONArray items, int page) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, page - 1) * 20; i < items.length() && out.length() < 20; i++) out.put(items.opt(i));
        return out;
    }

    private static JSONObject guideItems(Req r, String list, int type) {
        JSONObject d = destinationById(r, r.i("id", 0));
        JSONArray items = new JSONArray();
        if (d != null) {
            for (JSONObject item : J.list(r.store.seedList(list))) {
                if (item.optString("city").equals(d.optString("name"))) items.put(ContentRoutes.discoveryItem(item, type));
            }
        }
        JSONArray page = new JSONArray();
        for (int i = r.i("offset", 0); i < items.length() && page.length() < 20; i++) page.put(items.opt(i));
        return J.o("status", "ok", "data", page);
    }
}
