/*
 * Static wrappers around the inherited getJson turn app screens' data needs into GET requests and
 * hand the results back through ResultCallback. Each method builds a RequestParams set, picks a
 * relative path, and supplies an anonymous JsonHttpResponseHandler that routes the library's
 * overloaded onSuccess/onFailure calls into the callback's single onSuccess or onFailure. Many
 * endpoints add the logged-in user's auth_token, read from ChufabaApplication at call time. The
 * discovery-routes, discovery-themes and search calls sign the request: an HttpGetSecret bean is
 * filled, HttpSecret derives a string from it, and the MD5 of that string joined with the path or
 * search terms and a millisecond timestamp is sent as token. searchRaw is the shared search
 * request, and the typed search helpers wrap it with a type code and reshape its JSON into a
 * SparseArray keyed by the total count.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.HomeSearchResultVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.RouteVO;
import com.jalrarex.chufaba.model.VO.ThemeVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVOV2;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryRouteVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryThemeVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedDiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedsDiscoveryVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedsVO;
import com.jalrarex.chufaba.model.VO.topic.TopicDetailListVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.suggest.Suggest;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so every call reads the current user afresh; a login or logout between two
 * calls changes which later requests carry auth_token.
 */
public class ChufabaApi extends ApiBase {

    /**
     * 获取首页数据
     */
    public static RequestHandle getDiscoveryIndex(Context context, final ResultCallback<DiscoveryIndexVO> callback) {
        // Stays null for anonymous users, so getJson receives no parameter set at all rather than
        // an empty one.
        RequestParams params = null;
        if (ChufabaApplication.getCurrentUser() != null) {
            params = new RequestParams();
            params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        }
        // The callback may be null, and each handler checks it before use. The three failure
        // overloads cover error bodies that arrive as a JSON object, a JSON array or a plain
        // string, and all three report the same way.
        return getJson(context, "/discovery/index.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // No status field is checked here, so whatever parseDiscoveryIndex returns for
                    // a parsed object is passed on as success.
                    callback.onSuccess(statusCode, JsonParser.parseDiscoveryIndex(response));
                }
            }
        });
    }

    /**
     * 获取首页数据
     */
    public static RequestHandle getDiscoveryIndexV2(Context context, int type, final ResultCallback<DiscoveryIndexVOV2> callback) {
        // Created unconditionally, because offset is sent even when no user is logged in.
        RequestParams params = new RequestParams();
        if (ChufabaApplication.getCurrentUser() != null) {
            params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        }
        // The type argument goes out under the offset key; for example type 2 becomes offset=2 in
        // the query.
        params.put("offset", type);
        return getJson(context, "/v2/discovery/index.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // optString yields an empty string for a missing key, so a body without status
                    // fails the "ok" test and is reported as failure.
                    String status = response.optString("status");
                    if ("ok".equals(status)) {
                        callback.onSuccess(statusCode, JsonParser.parseDiscoveryIndexV2(response));
                    } else {
                        // A null throwable marks a failure the server reported in the body, as
                        // opposed to a transport or HTTP error, which carries the library's
                        // throwable.
                        callback.onFailure(statusCode, null);
                    }
                }
            }
        });
    }

    /**
     * 获取首页搜索关键词数据
     */
    public static RequestHandle getSearchKeywords(Context context, final ResultCallback<List<String>> callback) {
        return getJson(context, "/v2/discovery/keywords.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    String status = response.optString("status");
                    if ("ok".equals(status)) {
                        // optJSONArray gives null when keywords is absent or not an array, and
                        // that null is what the list parser receives.
                        JSONArray array = response.optJSONArray("keywords");
                        callback.onSuccess(statusCode, JsonParser.parseNonBlankStringList(array));
                    } else {
                        callback.onFailure(statusCode, null);
                    }
                }
            }
        });
    }

    /**
     * 获取活动详情
     */
    public static RequestHandle getEvent(Context context, String url, final ResultCallback<EventVO> callback) {
        // Callers may pass a path with or without a leading slash: "events/5" becomes "/events/5",
        // while "/events/5" and null pass through unchanged.
        String eventUrl = url;
        if (url != null && !url.startsWith("/")) {
            eventUrl = "/" + url;
        }
        return getJson(context, eventUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // The parsed EventVO is passed on without checking any status field in the
                    // body.
                    EventVO eventVO = JsonParser.parseEvent(response);
                    callback.onSuccess(statusCode, eventVO);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * 获取更多游记接口
     */
    public static void getDiscoveryRoutes(Context context, int offset, final ResultCallback<DiscoveryRouteVO> callback) {
        // Milliseconds since the epoch; the same value is signed and sent as the timestamp
        // parameter, so both must come from this one read.
        final long ts = (new Date()).getTime();
        String url;
        // The page offset is part of the path, not a query parameter, and therefore part of the
        // signed string: offset 0 gives the bare path, offset 20 gives
        // "/journal_lists/discovery/20".
        if (offset == 0) {
            url = "/journal_lists/discovery";
        } else {
            url = "/journal_lists/discovery/" + offset;
        }

        // Fills the bean from a mix of literal parts and string resources. Each signed endpoint
        // sets a different subset of setters (this one sets 13 but not 16) and a different value
        // for part 11, so copying a block between methods or changing any value changes the
        // derived string and the token.
        HttpGetSecret bean = new HttpGetSecret();
        bean.setSecret1("SECRET_PART_1");
        bean.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        bean.setSecret3("SECRET_PART_3");
        bean.setSecret4("SECRET_PART_4");
        bean.setSecret5("SECRET_PART_5");
        bean.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        bean.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        bean.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        bean.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        bean.setSecret10("SECRET_PART_10");
        bean.setSecret11("SECRET_PART_11_A");
        bean.setSecret12("SECRET_PART_12");
        bean.setSecret13(ChufabaApplication.getContext().getString(R.string.http_secret6));
        bean.setSecret14(ChufabaApplication.getContext().getString(R.string.http_secret7));
        bean.setSecret15(ChufabaApplication.getContext().getString(R.string.http_secret8));
        bean.setSecret17(ChufabaApplication.getContext().getString(R.string.http_secret10));

        HttpSecret httpSecret = new HttpSecret();
        // getSecret combines whatever the bean holds into one string that is appended after the
        // timestamp below.
        String secret2 = httpSecret.getSecret(bean);
        // Signed text is path, "+", timestamp, then the derived string; with offset 20 and ts 123
        // it starts "/journal_lists/discovery/20+123".
        String secret = url + "+" + ts + secret2;
        RequestParams params = new RequestParams();
        params.put("timestamp", String.valueOf(ts));
        // The MD5 digest is sent lowercased; the path itself travels in the URL, so only timestamp
        // and token are added as parameters.
        params.put("token", CommonUtils.md5(secret).toLowerCase(Locale.getDefault()));
        getJson(context, url, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This method and its handlers call the callback without a null check, so callers
                // must pass a non-null callback.
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DiscoveryRouteVO data = new DiscoveryRouteVO();
                // optInt returns 0 when total is missing, so a body without it reports zero items
                // overall.
                data.total = response.optInt("total");

                List<DiscoveryItemVO> routes = new ArrayList<>();
                JSONArray jsonArray = response.optJSONArray("items");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        // Items the parser returns as null are dropped, so the list can be shorter
                        // than the items array.
                        DiscoveryItemVO route = JsonParser.parseDiscoveryItem(jsonObject);
                        if (route != null) {
                            // Any type of 2 or more is rewritten to 3: types 2 and 5 both end up
                            // as 3, while 0 and 1 are kept.
                            if (route.type >= 2) {
                                route.type = 3;
                            }
                            routes.add(route);
                        }
                    }
                }

                // Assigned even when items is missing or empty, so routes is an empty list rather
                // than null in that case.
                data.routes = routes;
                callback.onSuccess(statusCode, data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * 更多点赞和评论(token )
     */
    public static void getEventMeta(Context context, final String url, final ResultCallback<EventVO> callback) {
        // The token is added only for a logged-in user; anonymous requests go out with an empty
        // parameter set.
        RequestParams params = new RequestParams();
        if (ChufabaApplication.getCurrentUser() != null) {
            params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        }
        // With a null or blank url no request is made and neither callback method runs, so callers
        // waiting on the callback get no answer.
        if (!StringUtils2.isBlank(url)) {
            // The meta endpoint hangs off the event path, for example "/events/7" becomes
            // "/events/7/meta.json".
            String eventUrl = url + "/meta.json";
            getJson(context, eventUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The base handler's own failure handling runs first, then the callback; the
                    // callback is not null-checked here.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    callback.onFailure(statusCode, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Built field by field from the raw body rather than through
                    // JsonParser.parseEvent; missing keys become false, 0 or an empty string
                    // through the opt getters.
                    EventVO data = new EventVO();
                    data.showExtPanel = response.optBoolean("show_ext_panel");
                    data.liked = response.optBoolean("liked");
                    data.likesCount = response.optInt("likes_count");
                    data.commentsCount = response.optInt("comments_count");
                    data.image1 = response.optString("image1");
                    data.image2 = response.optString("image2");
                    data.type = response.optInt("type");
                    data.name = response.optString("name");
                    data.url = response.optString("url");
                    data.commentsAction = response.optString("comments_action");
                    data.comments = response.optBoolean("comments");
                    data.share = response.optBoolean("share");
                    data.action = response.optBoolean("action");
                    data.actionName = response.optString("action_name");
                    data.action = response.optBoolean("action");
                    // These two keys are read in camelCase, unlike the snake_case keys around
                    // them, and must match the body exactly as spelled.
                    data.actionUrl = response.optString("actionUrl");
                    data.actionType = response.optInt("actionType");
                    data.shareTitle = response.optString("share_title");
                    data.shareText = response.optString("share_text");
                    data.shareImage = response.optString("share_image");
                    data.eventUrl = response.optString("event_url");
                    data.shareUrl = response.optString("share_url");
                    callback.onSuccess(statusCode, data);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.onFailure(statusCode, throwable);
                }
            });
        }
    }

    /**
     * 获取更多目的地主题接口
     */
    public static void getDiscoveryThemes(Context context, int offset, final ResultCallback<DiscoveryThemeVO> callback) {
        final long ts = (new Date()).getTime();
        // Unlike getDiscoveryRoutes, the offset is appended even when it is 0, giving
        // "/themes/discovery/0".
        String url = "/themes/discovery/" + offset;

        HttpGetSecret bean = new HttpGetSecret();
        bean.setSecret1("SECRET_PART_1");
        bean.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        bean.setSecret3("SECRET_PART_3");
        bean.setSecret4("SECRET_PART_4");
        bean.setSecret5("SECRET_PART_5");
        bean.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        bean.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        bean.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        bean.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        bean.setSecret10("SECRET_PART_10");
        // This endpoint uses its own part 11 and sets part 16 instead of 13, so its derived string
        // differs from the routes call.
        bean.setSecret11("SECRET_PART_11_B");
        bean.setSecret12("SECRET_PART_12");
        bean.setSecret14(ChufabaApplication.getContext().getString(R.string.http_secret7));
        bean.setSecret15(ChufabaApplication.getContext().getString(R.string.http_secret8));
        bean.setSecret16(ChufabaApplication.getContext().getString(R.string.http_secret9));
        bean.setSecret17(ChufabaApplication.getContext().getString(R.string.http_secret10));

        HttpSecret httpSecret = new HttpSecret();
        String secret2 = httpSecret.getSecret(bean);
        String secret = url + "+" + ts + secret2;
        RequestParams params = new RequestParams();
        params.put("timestamp", String.valueOf(ts));
        params.put("token", CommonUtils.md5(secret).toLowerCase(Locale.getDefault()));
        getJson(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                DiscoveryThemeVO data = new DiscoveryThemeVO();
                // A missing total reads as 0.
                data.total = response.optInt("total");

                List<DiscoveryItemVO> themes = new ArrayList<>();
                JSONArray jsonArray = response.optJSONArray("themes");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        // Items are added exactly as parsed, with no null filter and no type
                        // rewrite, unlike the routes list above.
                        themes.add(JsonParser.parseDiscoveryItem(jsonObject));
                    }
                }

                data.themes = themes;
                callback.onSuccess(statusCode, data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * 获取用户游记接口
     */
    public static void getRoute(Context context, final String url, final String auth_token, final ResultCallback<RouteVO> callback) {
        RequestParams params = new RequestParams();
        // A blank or null token is left out entirely rather than sent empty.
        if (!StringUtils2.isBlank(auth_token)) params.put("auth_token", String.valueOf(auth_token));
        // Callers pass the resource path without an extension; "/routes/3" is requested as
        // "/routes/3.json".
        String abUrl = url + ".json";
        getJson(context, abUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The parsed route is passed on without any status check on the body.
                RouteVO route = JsonParser.parseRoute(response);
                callback.onSuccess(statusCode, route);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * 获取用户游记接口
     */
    public static void getJournal(Context context, final String url, final String authToken, final ResultCallback<JournalVO> callback) {
        RequestParams params = new RequestParams();
        if (!StringUtils2.isBlank(authToken)) {
            params.put("auth_token", String.valueOf(authToken));
        }
        // Same path convention as getRoute: ".json" is appended to whatever url the caller gives.
        String abUrl = url + ".json";
        getJson(context, abUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Unlike getRoute and getTheme, these handlers skip the base handler calls and go
                // straight to the callback.
                JournalVO journal = JsonParser.parseJournal(response);
                callback.onSuccess(statusCode, journal);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * 获取主题接口
     */
    public static void getTheme(Context context, final String url, final String authToken, final ResultCallback<ThemeVO> callback) {
        RequestParams params = new RequestParams();
        // Token is optional, as in getRoute; a blank one sends no auth_token key.
        if (!StringUtils2.isBlank(authToken)) params.put("auth_token", String.valueOf(authToken));
        String abUrl = url + ".json";
        getJson(context, abUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The parsed theme reaches the callback without any status check.
                ThemeVO theme = JsonParser.parseTheme(response);
                callback.onSuccess(statusCode, theme);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    public static RequestHandle searchHome(Context context, String keyword, final ResultCallback<HomeSearchResultVO> callback) {
        // One timestamp feeds both the signed string and the timestamp parameter.
        final long ts = (new Date()).getTime();

        HttpGetSecret bean = new HttpGetSecret();
        bean.setSecret1("SECRET_PART_1");
        bean.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        bean.setSecret3("SECRET_PART_3");
        bean.setSecret4("SECRET_PART_4");
        bean.setSecret5("SECRET_PART_5");
        bean.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        bean.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        bean.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        bean.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        bean.setSecret10("SECRET_PART_10");
        // Only parts 1 to 11 are set here, with this endpoint's own part 11.
        bean.setSecret11("SECRET_PART_11_C");

        String secret = null;
        try {
            // The keyword is URL-encoded as UTF-8 before signing, so "a b" is signed as "a+b"; ""
            // + keyword turns a null keyword into the text "null". Java always supports UTF-8, so
            // the catch is not reached in practice.
            secret = URLEncoder.encode("" + keyword, "utf-8") + "+" + String.valueOf(ts) + new HttpSecret().getSecret(bean);
        } catch (UnsupportedEncodingException e2) {
        }
        RequestParams params = new RequestParams();
        params.put("timestamp", String.valueOf(ts));
        // The token covers the encoded keyword and timestamp, so the keyword parameter must carry
        // the same keyword that was signed.
        params.put("token", CommonUtils.md5(secret).toLowerCase(Locale.getDefault()));
        // Sent as the plain keyword; RequestParams handles its URL encoding when the query is
        // built.
        params.put("keyword", keyword);

        return getJson(context, "/search.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // The response is parsed as a home search result with no status check;
                    // searchRaw uses the same path but returns the raw object.
                    callback.onSuccess(statusCode, JsonParser.parseHomeSearchResult(response));
                }
            }
        });
    }

    public static RequestHandle getSearchSuggest(Context context, String keyword, final ResultCallback<Suggest> callback) {
        // Suggestions are requested unsigned and without a timestamp, and the path has no ".json"
        // suffix.
        RequestParams params = new RequestParams();
        params.put("keyword", keyword);

        // Every failure overload forwards to the callback, so each error body shape is reported.
        return getJson(context, "/v2/search/suggest", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    Suggest suggest;
                    try {
                        // Jackson maps the whole response text onto Suggest; a new mapper is made
                        // for each response.
                        ObjectMapper mapper = new ObjectMapper();
                        suggest = mapper.readValue(response.toString(), Suggest.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(statusCode, e);
                        return;
                    }
                    // When the status is not "ok" or is missing, onFailure is called with a null
                    // Throwable. When mapping throws, the caught exception is passed to onFailure.
                    if ("ok".equals(suggest.getStatus())) {
                        callback.onSuccess(statusCode, suggest);
                    } else {
                        callback.onFailure(statusCode, null);
                    }
                }
            }
        });
    }

    /**
     * 返回搜索结果的JsonObject，需要解析的自己解析
     */
    public static RequestHandle searchRaw(Context context, String keyword,
                                          int type, int offset, Map<String, String> moreParams, final ResultCallback<JSONObject> callback) {
        // Shared by every typed search helper; the helpers pass their own type code and handle
        // parsing.
        final long ts = (new Date()).getTime();

        HttpGetSecret bean = new HttpGetSecret();
        bean.setSecret1("SECRET_PART_1");
        bean.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        bean.setSecret3("SECRET_PART_3");
        bean.setSecret4("SECRET_PART_4");
        bean.setSecret5("SECRET_PART_5");
        bean.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        bean.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        bean.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        bean.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        bean.setSecret10("SECRET_PART_10");
        // This endpoint sets parts 12, 13, 14, 16 and 17 but not 15, with its own part 11.
        bean.setSecret11("SECRET_PART_11_D");
        bean.setSecret12("SECRET_PART_12");
        bean.setSecret13(ChufabaApplication.getContext().getString(R.string.http_secret6));
        bean.setSecret14(ChufabaApplication.getContext().getString(R.string.http_secret7));
        bean.setSecret16(ChufabaApplication.getContext().getString(R.string.http_secret9));
        bean.setSecret17(ChufabaApplication.getContext().getString(R.string.http_secret10));

        String secret = null;
        try {
            // Keyword, type and offset are each encoded and joined with "+" before the timestamp;
            // keyword "tea", type 3, offset 20 and ts 123 give "tea+3+20+123" followed by the
            // derived string. Numbers encode to themselves.
            secret = URLEncoder.encode("" + keyword, "utf-8") + "+" + URLEncoder.encode(String.valueOf(type), "utf-8") + "+" + URLEncoder.encode(String.valueOf(offset), "utf-8") + "+" + ts + new HttpSecret().getSecret(bean);
        } catch (UnsupportedEncodingException e2) {
        }
        RequestParams params;
        // Extra parameters go in first, so the fixed keys put below replace any extra entry with
        // the same name. Extra parameters are not part of the signed string.
        if (moreParams != null) {
            params = new RequestParams(moreParams);
        } else {
            params = new RequestParams();
        }
        params.put("timestamp", String.valueOf(ts));
        params.put("token", CommonUtils.md5(secret).toLowerCase(Locale.getDefault()));
        params.put("keyword", keyword);
        params.put("type", type);//1:discovery 2:route 3:user 4:location
        params.put("offset", offset);

        // All failure overloads are overridden here, so every failure reaches the callback.
        return getJson(context, "/search.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // The body is passed through unparsed; callers pick out total and items
                    // themselves.
                    callback.onSuccess(statusCode, response);
                }
            }
        });
    }

    public static RequestHandle searchUsers(Context context, String keyword, int planId, int offset, final ResultCallback<SparseArray<List<UserVO>>> callback) {
        // plan_id is added only for a positive planId: 42 sends plan_id=42, while 0 or a negative
        // value sends no extra parameters.
        Map<String, String> extraParams = null;
        if (planId > 0) {
            extraParams = new HashMap<String, String>();
            extraParams.put("plan_id", String.valueOf(planId));
        }
        // Type 3 selects user results; the wrapper turns the raw object into the shape the
        // caller's callback expects and forwards failures unchanged.
        return searchRaw(context, keyword, 3, offset, extraParams, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject fullResult) {
                parseResult(statusCode, fullResult);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }

            // A null body or null callback ends here without calling anything.
            public void parseResult(int statusCode, JSONObject fullResult) {
                if (callback != null && fullResult != null) {
                    int total = fullResult.optInt("total");
                    List<UserVO> users = JsonParser.parseUserList(fullResult.optJSONArray("items"));

                    SparseArray<List<UserVO>> data = new SparseArray<List<UserVO>>();
                    // The array holds a single entry whose key is the total count and whose value
                    // is this page: total 57 with 20 users gives key 57 mapped to those 20.
                    data.put(total, users);
                    callback.onSuccess(statusCode, data);
                }
            }
        });
    }

    public static void searchDiscoveryItems(Context context, String keyword, int offset, final ResultCallback<SparseArray<List<DiscoveryItemVO>>> callback) {
        // Type 1 selects discovery items; returning void means callers get no handle to cancel
        // this search.
        searchRaw(context, keyword, 1, offset, null, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject fullResult) {
                parseResult(statusCode, fullResult);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }

            public void parseResult(int statusCode, JSONObject fullResult) {
                // Same single-entry layout as searchUsers: the key is total, the value is the
                // parsed page.
                if (callback != null) {
                    int total = fullResult.optInt("total");
                    List<DiscoveryItemVO> items = JsonParser.parseDiscoveryList(fullResult.optJSONArray("items"));
                    SparseArray<List<DiscoveryItemVO>> data = new SparseArray<List<DiscoveryItemVO>>();
                    data.put(total, items);
                    callback.onSuccess(statusCode, data);
                }
            }
        });
    }

    public static void searchDiscoveryRoutes(Context context, String keyword, int offset, final ResultCallback<SparseArray<List<DiscoveryItemVO>>> callback) {
        // Type 2 selects routes, which are parsed as discovery items like type 1.
        searchRaw(context, keyword, 2, offset, null, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject fullResult) {
                parseResult(statusCode, fullResult);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }

            public void parseResult(int statusCode, JSONObject fullResult) {
                if (callback != null) {
                    int total = fullResult.optInt("total");
                    List<DiscoveryItemVO> items = JsonParser.parseDiscoveryList(fullResult.optJSONArray("items"));
                    SparseArray<List<DiscoveryItemVO>> data = new SparseArray<List<DiscoveryItemVO>>();
                    data.put(total, items);
                    callback.onSuccess(statusCode, data);
                }
            }
        });
    }

    public static RequestHandle searchLocations(Context context, String keyword, int offset, final ResultCallback<SparseArray<List<LocationVO>>> callback) {
        // Type 4 selects locations; this helper returns the handle so the search can be cancelled.
        return searchRaw(context, keyword, 4, offset, null, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject fullResult) {
                parseResult(statusCode, fullResult);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }

            public void parseResult(int statusCode, JSONObject fullResult) {
                // Each parsed Location is wrapped in a new LocationVO with only its location set.
                if (callback != null) {
                    int total = fullResult.optInt("total");
                    List<Location> locations = JsonParser.parseLocationList(fullResult.optJSONArray("items"));
                    List<LocationVO> locationVOs = new ArrayList<LocationVO>();
                    // A null parse result leaves an empty list, so the caller still receives an
                    // entry under total.
                    if (locations != null) {
                        for (Location location : locations) {
                            LocationVO vo = new LocationVO();
                            vo.location = location;
                            locationVOs.add(vo);
                        }
                    }
                    SparseArray<List<LocationVO>> data = new SparseArray<List<LocationVO>>();
                    data.put(total, locationVOs);
                    callback.onSuccess(statusCode, data);
                }
            }
        });
    }

    /**
     * 获取发现主页FeedS
     *
     * @param direction 获取方向，-1: before，1: after
     */
    public static RequestHandle getFeeds(Context context, int direction, long timestamp, final ResultCallback<FeedsVO> callback) {
        RequestParams params = null;
        // -1 asks for items before the timestamp and 1 for items after it; any other direction
        // leaves params null and sends no cursor.
        if (direction == -1) {
            params = new RequestParams();
            params.put("before", timestamp);
        } else if (direction == 1) {
            params = new RequestParams();
            params.put("after", timestamp);
        }
        // This older feed path sends no auth_token, unlike the v2 discovery feed below.
        return getJson(context, "/discovery/feed.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // A null body is treated as a failure with no throwable, like a non-"ok"
                    // status.
                    if (response == null) {
                        callback.onFailure(statusCode, null);
                    } else {
                        String status = response.optString("status");
                        if ("ok".equals(status)) {
                            FeedsVO availableFeeds = new FeedsVO();
                            // The parsed lists are copied into the lists FeedsVO already holds, so
                            // an empty or missing data array leaves them empty rather than null.
                            List<FeedItemVO> feedItems = JsonParser.parseFeedItemList(response.optJSONArray("data"));
                            if (!CommonUtils.isCollectionEmpty(feedItems)) {
                                availableFeeds.mFeedItems.addAll(feedItems);
                            }
                            // Topics come from a separate topics array in the same body and are
                            // merged the same way.
                            List<TopicVO> topics = JsonParser.parseTopicList(response.optJSONArray("topics"));
                            if (!CommonUtils.isCollectionEmpty(topics)) {
                                availableFeeds.mTopics.addAll(topics);
                            }
                            callback.onSuccess(statusCode, availableFeeds);
                        } else {
                            callback.onFailure(statusCode, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取发现主页FeedS
     *
     * @param direction 获取方向，-1: before，1: after
     */
    public static RequestHandle getDiscoveryFeeds(Context context, int direction, long timestamp, final ResultCallback<FeedsDiscoveryVO> callback) {
        RequestParams params = null;
        // Same cursor rule as getFeeds: only -1 and 1 add a parameter.
        if (direction == -1) {
            params = new RequestParams();
            params.put("before", timestamp);
        } else if (direction == 1) {
            params = new RequestParams();
            params.put("after", timestamp);
        }

        // For a logged-in user the token is added even when no cursor was set, so the parameter
        // set is created on demand.
        if (ChufabaApplication.getCurrentUser() != null) {
            if (params == null) {
                params = new RequestParams();
            }
            params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        }

        return getJson(context, "/v2/discovery/feed.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    if (response == null) {
                        callback.onFailure(statusCode, null);
                    } else {
                        String status = response.optString("status");
                        if ("ok".equals(status)) {
                            FeedsDiscoveryVO availableFeeds = new FeedsDiscoveryVO();
                            List<FeedDiscoveryItemVO> feedItems = JsonParser.parseFeedDiscoveryItemList(response.optJSONArray("data"));
                            if (!CommonUtils.isCollectionEmpty(feedItems)) {
                                availableFeeds.mFeedItems.addAll(feedItems);
                            }
                            List<TopicVO> topics = JsonParser.parseTopicList(response.optJSONArray("topics"));
                            if (!CommonUtils.isCollectionEmpty(topics)) {
                                availableFeeds.mTopics.addAll(topics);
                            }
                            callback.onSuccess(statusCode, availableFeeds);
                        } else {
                            callback.onFailure(statusCode, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取用户动态
     *
     * @param direction 获取方向，-1: before，1: after
     */
    public static RequestHandle getUserFeed(Context context, int direction, long timestamp, String userId,
                                            final ResultCallback<List<FeedItemVO>> callback) {
        // Created up front because this endpoint may send both a token and a cursor.
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(userId)) {
            // The userId argument is sent under the auth_token key; a null or empty value sends
            // nothing.
            params.put("auth_token", userId);
        }
        // Cursor rule as in the feed calls: -1 sends before, 1 sends after, anything else sends
        // neither.
        if (direction == -1) {
            params.put("before", timestamp);
        } else if (direction == 1) {
            params.put("after", timestamp);
        }
        return getJson(context, "/v2/users/feed.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    if (response == null) {
                        callback.onFailure(statusCode, null);
                    } else {
                        String status = response.optString("status");
                        if ("ok".equals(status)) {
                            // The feed items are handed back as a bare list; topics are not read
                            // here.
                            callback.onSuccess(statusCode, JsonParser.parseFeedItemList(response.optJSONArray("data")));
                        } else {
                            callback.onFailure(statusCode, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取推荐用户接口
     */
    public static RequestHandle getRecommendedUsers(Context context, String authToken, final ResultCallback<List<UserVO>> callback) {
        RequestParams params = new RequestParams();
        // The token is put without a blank check, unlike getRoute and getTheme.
        params.put("auth_token", authToken);
        return getJson(context, "/discovery/recommended_users.json", params, new JsonHttpResponseHandler() {

            // Failures go to the base handler and are then passed on to the callback.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    if (response == null) {
                        callback.onFailure(statusCode, null);
                    } else {
                        // A missing status counts as failure, and the users come from the data
                        // array.
                        String status = response.optString("status");
                        if ("ok".equals(status)) {
                            callback.onSuccess(statusCode, JsonParser.parseUserList(response.optJSONArray("data")));
                        } else {
                            callback.onFailure(statusCode, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取话题详情
     *
     * @param name      topic name
     * @param timestamp 时间游标
     */
    public static RequestHandle getTopicDetail(Context context, String name, String timestamp, final ResultCallback<TopicDetailListVO> callback) {
        // Topic detail is the non-hot form of getTopic with the same cursor.
        return getTopic(context, name, false, timestamp, callback);
    }

    /**
     * 获取话题详情
     *
     * @param name      topic name
     * @param hot       是否是热门，true为热门
     * @param timestamp 时间游标
     */
    public static RequestHandle getTopic(Context context, String name, boolean hot, String timestamp, final ResultCallback<TopicDetailListVO> callback) {
        RequestParams params = new RequestParams();
        // The topic name is always sent; the cursor and hot flag are optional.
        params.put("name", name);
        // Paging uses created_at as the cursor; an empty or null timestamp requests the first
        // page.
        if (!TextUtils.isEmpty(timestamp)) {
            params.put("created_at", timestamp);
        }
        // hot true adds hot=1; with name "x", timestamp "123" and hot true the query has name,
        // created_at=123 and hot=1.
        if (hot) {
            params.put("hot", 1);
        }
        return getJson(context, "/topic.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // The body is parsed without a status check, and a null callback skips parsing
                    // too.
                    callback.onSuccess(statusCode, JsonParser.parseTopicDetailList(response));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }
}
