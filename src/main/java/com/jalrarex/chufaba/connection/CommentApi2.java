/*
 * Wraps the comment endpoints under /pois/comments/ as static calls: listing a place's comments,
 * counting them, posting, deleting, listing the avatars returned for a comment's likes, and
 * fetching one comment record from a URL the caller supplies. Each method builds a relative path
 * and RequestParams and hands them, with an anonymous loopj handler, to a request helper inherited
 * from ApiBase. The methods return nothing, and results arrive later through the ResultCallback.
 * The handlers turn JSON or plain text into value objects or numbers and forward the HTTP status
 * code. Every handler here skips the callback when it is null, and no state is kept between calls.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;
import android.text.TextUtils;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentApi2 extends ApiBase {

    /**
     * Requests comments for poiId as a JSON array and maps each object entry to a CommentVO,
     * keeping array order. The callback receives that list together with the HTTP status.
     */
    public static void getComments(Context context, String poiId, final int lastCommentId,
                                   final ResultCallback<List<CommentVO>> callback) {
        String url = "/pois/comments/" + poiId + "/comments.json";
        RequestParams params = new RequestParams();
        // desc is fixed at 1, and lastCommentId goes out unchanged as id, with no check here for
        // zero or negative values.
        params.put("desc", 1);
        params.put("id", lastCommentId);
        getJson(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    ArrayList<CommentVO> commentVOs = new ArrayList<CommentVO>();
                    for (int i = 0; i < response.length(); i++) {
                        // optJSONObject returns null for any entry that is not a JSON object, so
                        // such entries are skipped instead of producing a blank CommentVO.
                        JSONObject object = response.optJSONObject(i);
                        if (object != null) {
                            CommentVO commentVO = new CommentVO();
                            // Missing keys fall back to org.json defaults: 0 for the ints, an
                            // empty string for the strings and false for vip. A comment without
                            // to_id therefore ends up with to_id 0.
                            commentVO.id = object.optInt("id");
                            commentVO.time = object.optString("time");
                            commentVO.content = object.optString("content");
                            commentVO.from_id = object.optInt("from_id");
                            commentVO.from_name = object.optString("from_name");
                            commentVO.from_avatar = object.optString("from_avatar");
                            commentVO.vipUser = object.optBoolean("vip");
                            commentVO.to_id = object.optInt("to_id");
                            commentVO.to_name = object.optString("to_name");
                            commentVO.to_avatar = object.optString("to_avatar");
                            commentVOs.add(commentVO);
                        }
                    }
                    // An empty array still reaches onSuccess, as an empty list.
                    callback.onSuccess(statusCode, commentVOs);
                }
            }

            // Only the JSONArray success shape is overridden above. These three failure overloads
            // cover array, object and plain-text error bodies, and each passes on just the status
            // and the throwable.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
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
     * Reads the count from a plain-text body rather than JSON, and sends no request parameters.
     */
    public static void getCommentsCount(Context context, String poiId, final ResultCallback<Integer> callback) {
        String url = "/pois/comments/" + poiId + "/comments_count.json";
        getText(context, url, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback != null) {
                    // Any body Integer.valueOf cannot parse yields 0: null, a blank string, or
                    // "12\n" with its trailing newline. So a count of 0 can mean either no
                    // comments or an unreadable reply, while "12" yields 12.
                    int count = 0;
                    try {
                        count = Integer.valueOf(responseString);
                    } catch (NumberFormatException e) {}
                    callback.onSuccess(statusCode, count);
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
     * Posts a new comment that can optionally point at another comment or user. The callback gets
     * the raw response text, unparsed.
     */
    public static void postComment(Context context, String poiId, String auth_token, String comment,
                                   int to_cid, int to_id, final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        params.put("content", comment);
        params.put("auth_token", auth_token);
        // to_id and to_cid are sent only when positive. Passing 0 or a negative value leaves the
        // field out entirely rather than sending it.
        if (to_id > 0) {
            params.put("to_id", to_id);
        }
        if (to_cid > 0) {
            params.put("to_cid", to_cid);
        }
        // r is always sent, with the value id.
        params.put("r", "id");
        String url = "/pois/comments/" + poiId + "/comments/new.json";
        postTextParams(context, url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback != null) {
                    callback.onSuccess(statusCode, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * Deletes comment commentId through getText, with the id and token as parameters. The raw
     * response text is forwarded as it is.
     */
    public static void deleteComment(Context context, String poiId, String auth_token, int commentId,
                                     final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        params.put("id", commentId);
        String url = "/pois/comments/" + poiId + "/comments/destroy.json";
        getText(context, url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback != null) {
                    callback.onSuccess(statusCode, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * commentId goes straight into the URL path. All three failure overloads are forwarded.
     */
    public static void getCommentLikes(Context context, String commentId,
                                       final ResultCallback<ArrayList<SimpleAvatarVO>> callback) {
        String url = "/pois/comments/" + commentId + "/likes.json";
        getJson(context, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    // The list starts empty, so a null or empty array still gives the callback an
                    // empty list, not null.
                    ArrayList<SimpleAvatarVO> userLikes = new ArrayList<SimpleAvatarVO>();
                    if (response != null && response.length() > 0){
                        int len = response.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject object = response.optJSONObject(i);
                            if (object != null) {
                                // The default -1 marks a missing id. With the id > 0 test below,
                                // this drops entries with no id, a zero id or a negative id; for
                                // example, {"vip":true} is skipped.
                                int id = object.optInt("id", -1);
                                // Unlike getComments, a missing avatar stays null here instead of
                                // becoming an empty string.
                                String avatar = object.optString("avatar", null);
                                boolean vip = object.optBoolean("vip", false);
                                if (id > 0) {
                                    SimpleAvatarVO avatarVO = new SimpleAvatarVO();
                                    avatarVO.id = id;
                                    avatarVO.avatar = avatar;
                                    avatarVO.vipUser = vip;
                                    userLikes.add(avatarVO);
                                }
                            }
                        }
                    }
                    callback.onSuccess(statusCode, userLikes);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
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
     * url is used exactly as given, not built from an id. The reply must be a JSON object, which
     * JsonParser.parsePoiComment turns into the PoiCommentVO handed to the callback.
     */
    public static void getPoiComment(Context context, String url, String auth_token,
                                     final ResultCallback<PoiCommentVO> callback) {
        // With a null or empty token, params stays null, so the request goes out with no
        // parameters at all.
        RequestParams params = null;
        if (!TextUtils.isEmpty(auth_token)) {
            params = new RequestParams();
            params.put("auth_token", auth_token);
        }
        getJson(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parsePoiComment(response));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, e);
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
