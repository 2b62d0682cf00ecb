/*
 * Wraps the server's point-of-interest comment endpoints as static calls. Each call builds
 * RequestParams, hands them with a relative path to the inherited getJson, and returns the
 * RequestHandle, which the caller can keep to cancel. Every reply arrives later through a
 * JsonHttpResponseHandler that turns the JSON body into view objects and forwards the HTTP code to
 * the given ResultCallback. The calls share no state: listing comments, liking or unliking one,
 * and fetching like counts are independent and may be issued in any order.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.model.VO.DailyPoiCommentsListItemVO;
import com.jalrarex.chufaba.model.VO.PoiCommentLikeVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PoiCommentsVO;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关于评论数据的接口
 */
public class PoiCommentApi extends ApiBase {

    /**
     * 获取POI点的评论信息
     * @param angent_user_id 授权的token
     * @param poi_id 要获取的POI的ID
     * @param offset 偏移量的支持
     * @param callback 回调函数的支持
     * @return 返回相应的请求代理
     */
    public static RequestHandle getPoiComments(Context context, int poi_id, String angent_user_id, int offset, final ResultCallback<PoiCommentsVO> callback) {
        // Numbers go out as decimal strings, so poi_id 42 with offset 20 is sent as poi_id=42 and
        // offset=20; offset is passed through unchanged.
        RequestParams params = new RequestParams();
        params.put("poi_id", String.valueOf(poi_id));
        params.put("offset", String.valueOf(offset));
        // The token is attached only when StringUtils2.isBlank rejects it, so an anonymous request
        // omits auth_token entirely rather than sending an empty value.
        if (!StringUtils2.isBlank(angent_user_id)) {
            params.put("auth_token", String.valueOf(angent_user_id));
        }
        // Both failure overloads pass on only the HTTP code and throwable; the error body, whether
        // JSON or text, is dropped.
        return getJson(context, "/pois/comments.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                // optDouble yields NaN when rating is missing or not numeric, so a body without a
                // rating reaches the callback with NaN.
                PoiCommentsVO comments = new PoiCommentsVO();
                comments.rating = response.optDouble("rating");
                // The whole comments array is handed to JsonParser.parsePoiCommentList, and
                // optJSONArray gives null when the key is absent.
                comments.comments = JsonParser.parsePoiCommentList(response.optJSONArray("comments"));
                callback.onSuccess(httpCode, comments);
            }
        });
    }

    /**
     * Same flow as getPoiComments, but for a custom point addressed by its uuid string and a
     * separate path; it parses the entries itself and marks each one.
     */
    public static RequestHandle getCustomPoiComments(Context context, String poi_uuid, String angent_user_id, int offset, final ResultCallback<PoiCommentsVO> callback) {
        RequestParams params = new RequestParams();
        params.put("uuid", poi_uuid);
        params.put("offset", String.valueOf(offset));
        if (!StringUtils2.isBlank(angent_user_id)) {
            params.put("auth_token", String.valueOf(angent_user_id));
        }
        // These handlers call the super implementation before forwarding to the callback, which
        // the getPoiComments handlers do not do.
        return getJson(context, "/custom_pois/comments.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpCode, headers, throwable, errorResponse);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                super.onSuccess(httpCode, headers, response);
                PoiCommentsVO comments = new PoiCommentsVO();
                comments.rating = response.optDouble("rating");
                JSONArray commentsJson = response.optJSONArray("comments");
                // The list is created before the null check, so a response without comments still
                // yields an empty list rather than null.
                comments.comments = new ArrayList<PoiCommentVO>();
                if (commentsJson != null) {
                    int commentsCount = commentsJson.length();
                    for (int i = 0; i < commentsCount; i++) {
                        // optJSONObject returns null for entries that are not objects, and those
                        // are skipped, so [obj, "x", obj] yields two comments.
                        JSONObject commentJson = commentsJson.optJSONObject(i);
                        if (commentJson != null) {
                            PoiCommentVO comment = JsonParser.parsePoiComment(commentJson);
                            // Every comment from this endpoint gets viewStatus 1 after parsing,
                            // replacing whatever JsonParser.parsePoiComment set.
                            comment.viewStatus = 1;
                            comments.comments.add(comment);
                        }
                    }
                }

                callback.onSuccess(httpCode, comments);
            }

        });
    }

    /**
     * 点赞操作，回调返回点赞数
     * @param uuid 要点赞的评论ID
     * @param auth_token 点赞人的授权token
     * @param callback 点赞结果的回调
     * @return 返回相应的请求代理
     */
    public static RequestHandle likePoiComment(Context context, String uuid, String auth_token, final ResultCallback<Integer> callback) {
        // Both uuid and auth_token are put without the blank check used by the listing calls.
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        params.put("auth_token", auth_token);
        return getJson(context, "/poi_comments/like.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpCode, headers, throwable, errorResponse);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                super.onSuccess(httpCode, headers, response);
                // optInt gives 0 when likes is absent, so a successful body without the count
                // reports zero likes.
                int likes = response.optInt("likes");
                callback.onSuccess(httpCode, likes);
            }
        });
    }

    /**
     * Mirror of likePoiComment against the unlike path; the callback again receives the likes
     * count read from the body.
     */
    public static RequestHandle unlikePoiComment(Context context, String uuid, String auth_token, final ResultCallback<Integer> callback) {
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        params.put("auth_token", auth_token);
        return getJson(context, "/poi_comments/unlike.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpCode, headers, throwable, errorResponse);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                super.onSuccess(httpCode, headers, response);
                int likes = response.optInt("likes");
                callback.onSuccess(httpCode, likes);
            }
        });
    }

    /**
     * Fetches like state for the token's user and returns it as a map keyed by comment uuid.
     */
    public static RequestHandle getPoiCommentLikes(Context context, String auth_token, final ResultCallback<Map<String, PoiCommentLikeVO>> callback) {
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        return getJson(context, "/poi_comments/likes.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(httpCode, headers, throwable, errorResponse);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                super.onSuccess(httpCode, headers, response);
                // The body is an object whose keys are comment uuids and whose values are
                // positional arrays: index 0 is the like count, index 1 whether this user liked
                // it, and an optional index 2 is a comment count.
                Map<String, PoiCommentLikeVO> likeInfos = new HashMap<String, PoiCommentLikeVO>();
                Iterator<String> keys = response.keys();
                while (keys.hasNext()) {
                    PoiCommentLikeVO likeInfo = new PoiCommentLikeVO();
                    String uuid = keys.next();
                    JSONArray jsonArray = response.optJSONArray(uuid);
                    likeInfo.likes = jsonArray.optInt(0);
                    likeInfo.liked = jsonArray.optBoolean(1);
                    // The third slot is optional, so [5,true,2] gives likes 5, liked true and
                    // comments 2, while [5,false] leaves comments at the PoiCommentLikeVO default.
                    if (jsonArray.length() > 2) {
                        likeInfo.comments = jsonArray.optInt(2);
                    }
                    // Keys come from a JSON object, so each uuid maps to exactly one entry, and
                    // the HashMap keeps no order.
                    likeInfos.put(uuid, likeInfo);
                }
                callback.onSuccess(httpCode, likeInfos);
            }
        });
    }

    /**
     * 获取每日POI评论
     * @param date 日期
     * @param callback 请求的回调
     * @return 返回一个请求代理
     */
    public static RequestHandle getDailyPoiComments(Context context, String date, final ResultCallback<List<DailyPoiCommentsListItemVO>> callback) {
        // Only the date string is sent; no auth token is attached.
        RequestParams params = new RequestParams();
        params.put("date", date);
        return getJson(context, "/notes/last.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Unlike the other calls in this class, every branch here checks callback for
                // null, so passing null just fires the request.
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

            // This overload receives error bodies that parse as a JSON array, a case the other
            // handlers in this class do not override.
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(httpCode, JsonParser.parseDailyPoiCommentsList(response));
                }
            }
        });
    }
}
