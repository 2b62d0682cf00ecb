/*
 * Fetches travel recommendations from the server and turns the JSON replies into view objects
 * handed to a ResultCallback. Two methods post the plan's destinations as a JSON body to a signed
 * endpoint, putting an MD5 token over the path, body, timestamp and a combined secret in the query
 * string. The others issue GETs through ApiBase.getJson and return the RequestHandle. Every
 * handler forwards failures to callback.onFailure with the status and throwable, and parsing goes
 * through JsonParser. fetchDurationRecommends yields PlanCityVO rows whose city and days fields
 * are what fetchPlanRecommends sends to build a day-by-day list of headers and locations.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.LocationListItemHeaderVO;
import com.jalrarex.chufaba.model.VO.RecommendVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryMoreVO;
import com.jalrarex.chufaba.model.VO.plan.PlanCityVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendApi extends ApiBase {
    /**
     * Sends the destinations as a JSON body and splits the reply into route and theme items
     * grouped by destination. One RecommendVO is delivered even when parsing stops partway.
     */
    public static void fetchRoutesAndThemes(Context context, final List<PlanDestination> list, final ResultCallback<RecommendVO> callback) {
        // Milliseconds since the epoch. The same value is hashed into the token and sent as the
        // timestamp parameter, so both must come from this one variable.
        long time = new Date().getTime();
        String planDestinationJson = JsonParser.planDestinationsToJson(list);
        HttpGetSecret httpGetSecret = new HttpGetSecret();
        // Eleven parts, some fixed strings and some app string resources, are set on HttpGetSecret
        // and merged by HttpSecret.getSecret into the secret appended to the signed string.
        httpGetSecret.setSecret1("SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("SECRET_3");
        httpGetSecret.setSecret4("SECRET_4");
        httpGetSecret.setSecret5("SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("SECRET_10");
        httpGetSecret.setSecret11("SECRET_11");
        String secret = new HttpSecret().getSecret(httpGetSecret);
        // The signed string is the path, "+", the exact JSON body, "+", the timestamp, then the
        // secret with no separator. With time 123 it reads
        // "/destination_lists/routes_and_themes_for_cities+<json>+123<secret>". If the body
        // changed after this line, the token would describe a different body.
        String uri = "/destination_lists/routes_and_themes_for_cities+" + planDestinationJson + "+" + time + secret;
        RequestParams requestParams = new RequestParams();
        requestParams.put("timestamp", String.valueOf(time));
        // Lowercased MD5 hex of the signed string, so the secret itself never appears in the URL.
        requestParams.put("token", CommonUtils.md5(uri).toLowerCase(Locale.getDefault()));
        // requestParams.toString() renders the timestamp and token as a query string, so the
        // signature rides in the URL while the destinations go in the POST body.
        String url = ApiUrls.apiHost + "/destination_lists/routes_and_themes_for_cities?" + requestParams.toString();
        postJson(context, url, planDestinationJson, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Both lists start empty, so the callback never sees null lists, even if "routes"
                // or "themes" is missing.
                RecommendVO recommendVO = new RecommendVO();
                recommendVO.routes = new ArrayList<DiscoveryItemVO>();
                recommendVO.themes = new ArrayList<DiscoveryItemVO>();
                try {
                    JSONObject routes = response.getJSONObject("routes");
                    // type numbers the groups in destination order. With two destinations, their
                    // items get 0 and 1, and the trailing "其它" group gets 2.
                    int type = 0;
                    for (PlanDestination planDestination : list) {
                        // Each destination's items are looked up with its name as the JSON key.
                        // optJSONArray yields null for a missing key rather than throwing.
                        List<DiscoveryItemVO> items = JsonParser.parseDiscoveryItemList(routes.optJSONArray(planDestination.name), type, planDestination.name);
                        recommendVO.routes.addAll(items);
                        type++;
                    }
                    // After the per-destination groups, one more group is read from the fixed "其它"
                    // key under the next type number, with that key as its label.
                    List<DiscoveryItemVO> items = JsonParser.parseDiscoveryItemList(routes.optJSONArray("其它"), type, "其它");
                    recommendVO.routes.addAll(items);
                    // getJSONObject throws when "themes" is absent. That skips the rest and leaves
                    // themes empty while routes stay filled.
                    JSONObject themes = response.getJSONObject("themes");
                    // Theme numbering restarts at 0, so a theme group shares its number with the
                    // route group of the same destination.
                    type = 0;
                    for (PlanDestination planDestination : list) {
                        List<DiscoveryItemVO> items1 = JsonParser.parseDiscoveryItemList(themes.optJSONArray(planDestination.name), type, planDestination.name);
                        recommendVO.themes.addAll(items1);
                        type++;
                    }
                    List<DiscoveryItemVO> items1 = JsonParser.parseDiscoveryItemList(themes.optJSONArray("其它"), type, "其它");
                    recommendVO.themes.addAll(items1);
                } catch (JSONException e) {
                    // Parsing errors are only logged; control still reaches callback.onSuccess
                    // below with whatever was collected.
                    e.printStackTrace();
                }
                callback.onSuccess(statusCode, recommendVO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }

    /**
     * Posts the same signed request as fetchRoutesAndThemes but flattens the reply into one list.
     * Each item is tagged with its destination index and a kind: 1 for routes, 2 for themes.
     */
    public static void fetchDestinationItems(Context context, final List<PlanDestination> list, final ResultCallback<List<DiscoveryItemVO>> callback) {
        long time = new Date().getTime();
        String planDestinationJson = JsonParser.planDestinationsToJson(list);
        HttpGetSecret httpGetSecret = new HttpGetSecret();
        httpGetSecret.setSecret1("SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("SECRET_3");
        httpGetSecret.setSecret4("SECRET_4");
        httpGetSecret.setSecret5("SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("SECRET_10");
        httpGetSecret.setSecret11("SECRET_11");
        String secret = new HttpSecret().getSecret(httpGetSecret);
        // The signature covers the routes_and_themes_for_cities path, matching the URL built
        // below, so the two must change together.
        String uri = "/destination_lists/routes_and_themes_for_cities+" + planDestinationJson + "+" + time + secret;
        RequestParams requestParams = new RequestParams();
        requestParams.put("timestamp", String.valueOf(time));
        requestParams.put("token", CommonUtils.md5(uri).toLowerCase(Locale.getDefault()));
        String url = ApiUrls.apiHost + "/destination_lists/routes_and_themes_for_cities?" + requestParams.toString();
        postJson(context, url, planDestinationJson, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                List<DiscoveryItemVO> result = new ArrayList<DiscoveryItemVO>();
                try {
                    // Both objects are read before the loop. If either key is missing, no items
                    // are collected and an empty list is delivered.
                    JSONObject routesJSONObj = response.getJSONObject("routes");
                    JSONObject themesJSONObj = response.getJSONObject("themes");
                    int type = 0;
                    for (PlanDestination planDestination : list) {
                        // For each destination its routes come first, then its themes, both with
                        // the same type number. Unlike fetchRoutesAndThemes, there is no extra
                        // "其它" group.
                        result.addAll(JsonParser.parseDiscoveryItemListWithType(routesJSONObj.optJSONArray(planDestination.name), type, planDestination.name, 1));
                        result.addAll(JsonParser.parseDiscoveryItemListWithType(themesJSONObj.optJSONArray(planDestination.name), type, planDestination.name, 2));
                        type++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(statusCode, result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }

    /**
     * GETs pcStr + "/recommends.json" and expects a JSON array. The callback gets null when the
     * parsed response is null; otherwise it gets one parsed item per element, in order.
     */
    public static RequestHandle fetchRecommends(Context context, String pcStr, final ResultCallback<List<DiscoveryItemVO>> callback) {
        return getJson(context, pcStr + "/recommends.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                List<DiscoveryItemVO> list = null;
                if (response != null) {
                    list = new ArrayList<DiscoveryItemVO>();
                    for (int i = 0; i < response.length(); i++) {
                        // Items are added as parsed, with no null check, so the list length always
                        // equals the array length.
                        DiscoveryItemVO itemVO = JsonParser.parseDiscoveryItem(response.optJSONObject(i));
                        list.add(itemVO);
                    }
                }
                callback.onSuccess(statusCode, list);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }

    /**
     * Requests the same path as fetchRecommends but expects an object holding a "total" count and
     * a "journals" array, so only the object form of onSuccess is overridden.
     */
    public static RequestHandle fetchMoreRecommends(Context context, String pcStr, final ResultCallback<DiscoveryMoreVO> callback) {
        return getJson(context, pcStr + "/recommends.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                DiscoveryMoreVO discoveryMoreVO = new DiscoveryMoreVO();
                // optInt gives 0 when "total" is missing or not numeric.
                discoveryMoreVO.total = jsonObject.optInt("total");
                JSONArray array = jsonObject.optJSONArray("journals");
                // Without a "journals" array, discoveryItemVOList is left unset rather than given
                // an empty list.
                if (array != null) {
                    List<DiscoveryItemVO> list = new ArrayList<DiscoveryItemVO>();
                    for (int i = 0; i < array.length(); i++) {
                        DiscoveryItemVO itemVO = JsonParser.parseDiscoveryItem(array.optJSONObject(i));
                        list.add(itemVO);
                    }
                    discoveryMoreVO.discoveryItemVOList = list;
                }
                callback.onSuccess(statusCode, discoveryMoreVO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }

    /**
     * Asks for a split of totalDays across the destinations. The destinations parameter is sent
     * only when at least one destination is given.
     */
    public static RequestHandle fetchDurationRecommends(Context context,
                                                        List<PlanDestination> destinations, int totalDays, final ResultCallback<List<PlanCityVO>> callback) {
        RequestParams params = new RequestParams();
        if (destinations != null && destinations.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Names are joined with commas and the trailing comma is then dropped: "A" and "B"
            // build "A,B," which becomes "A,B".
            for (int i = 0; i < destinations.size(); i++) {
                builder.append(destinations.get(i).name + ",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                params.put("destinations", builder.toString());
            }
        }
        // days is always sent, even when it is zero.
        params.put("days", totalDays);
        return getJson(context, "/v2/recommends/duration_for_cities.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                List<PlanCityVO> list = null;
                if (response != null) {
                    list = new ArrayList<PlanCityVO>();
                    for (int i = 0; i < response.length(); i++) {
                        // Rows that JsonParser.parsePlanCity returns as null are skipped, so the
                        // list can be shorter than the response array.
                        PlanCityVO planCityVO = JsonParser.parsePlanCity(response.optJSONObject(i));
                        if (planCityVO != null) {
                            list.add(planCityVO);
                        }
                    }
                }
                callback.onSuccess(statusCode, list);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }

    /**
     * Requests a day-by-day plan for the given cities. Returns a flat list in which each day is a
     * LocationListItemHeaderVO followed by that day's locations, all bound to plan.id and marked
     * read-only.
     */
    public static RequestHandle fetchPlanRecommends(Context context,
                                                    final Plan plan, List<PlanCityVO> cityList, final ResultCallback<ArrayList<IPlanDetailItem>> callback) {
        RequestParams params = new RequestParams();
        if (cityList != null) {
            // Builds a JSON array of city/days objects. City A for 2 days and B for 3 give
            // [{"city":"A","days":2},{"city":"B","days":3}].
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            try {
                for (PlanCityVO city : cityList) {
                    object = new JSONObject();
                    object.put("city", city.city);
                    object.put("days", city.days);
                    array.put(object);
                }
            } catch (JSONException e) {
            }
            // If a put fails, the loop stops and the objects already added are still sent. An
            // empty array, including from an empty cityList, sends no destinations parameter.
            if (array.length() > 0) {
                params.put("destinations", array.toString());
            }
        }
        return getJson(context, "/v2/recommends/plan_for_cities.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                ArrayList<IPlanDetailItem> list = null;
                if (response != null) {
                    list = new ArrayList<IPlanDetailItem>();
                    StringBuilder builder = new StringBuilder();
                    // The LinkedHashMap keeps cities in first-seen order and drops duplicates. It
                    // is created once outside the day loop, so it is not cleared between days.
                    Map<String, String> locationListItemHeaderVOMap = new LinkedHashMap<String, String>();
                    for (int i = 0; i < response.length(); i++) {
                        // Element i of the response is day i, an array of that day's locations.
                        JSONArray array = response.optJSONArray(i);
                        LocationListItemHeaderVO locationListItemHeaderVO = new LocationListItemHeaderVO();
                        locationListItemHeaderVO.setWhichDay(i);
                        locationListItemHeaderVO.dayName = "DAY " + (i + 1);
                        // Sequence -1 puts the header before the day's locations, which get 0, 1,
                        // 2 and so on.
                        locationListItemHeaderVO.setSeqOfDay(-1);
                        // The header is added first and gets its locationName only after the day's
                        // locations are read. Because the list holds the same object, the later
                        // assignment still shows.
                        list.add(locationListItemHeaderVO);
                        for (int j = 0; j < array.length(); j++) {
                            Location l = JsonParser.parseLocationDetail(array.optJSONObject(j));
                            if (l != null) {
                                l.setSeqOfDay(j);
                                l.setWhichDay(i);
                                l.setReadOnly(true);
                                l.setPlanId(plan.id);
                                list.add(l);
                                if (!StringUtils2.isBlank(l.city)) {
                                    locationListItemHeaderVOMap.put(l.city, l.city);
                                }
                            }
                        }
                        Date curDay = null;
                        if (!StringUtils2.isBlank(plan.departure_date)) {
                            // The departure date is parsed as yyyy/MM/dd and moved forward by the
                            // day index, so day 0 is the departure day itself. A blank departure
                            // date leaves weekday and date unset.
                            curDay = CommonUtils.addDays(CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd"), i);
                        }
                        builder.setLength(0);
                        // Joins every city seen so far with "-". If day 0 visits A and day 1
                        // visits B, the headers read "A" and "A-B".
                        for (String cityName : locationListItemHeaderVOMap.keySet()) {
                            builder.append(cityName).append("-");
                        }
                        // Drops the trailing dash; with no cities at all, the name stays empty.
                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        locationListItemHeaderVO.locationName = builder.toString();
                        if (curDay != null) {
                            locationListItemHeaderVO.weekday = CommonUtils.getWeekdayName(curDay);
                            locationListItemHeaderVO.date = CommonUtils.formatDate(curDay);
                        }
                    }
                }
                callback.onSuccess(statusCode, list);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }
        });
    }
}
