/*
 * Turns each user-related call into an HTTP request through the getJson, postJsonParams and
 * postTextParams helpers of ApiBase, and adapts the library's response handlers to the app's
 * two-method callback. A call usually starts its parameters from tokenParams, adds its own fields,
 * then picks one of the private handler factories. Those factories turn the answer into raw JSON,
 * a list of users, plain text or a boolean; a few calls build an inline handler because they parse
 * the answer into other lists or values. Each public method returns the library's RequestHandle at
 * once, and the callback runs later when the answer arrives. The class keeps no state, and every
 * handler checks for a null callback, so a caller may pass null when it ignores the answer.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.UserAssetVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Requests about users: sign-in and sign-up, profiles and what a user has written, following,
 * friends, profile edits, reposts and push client ids. Every request of a signed-in user carries
 * its auth_token; a blank token is left out.
 */
public class UserApi extends ApiBase {

    /**
     * Returns a new RequestParams on each call because callers go on to add their own fields to
     * it; when the token is blank the request carries no auth_token key at all rather than an
     * empty one.
     */
    private static RequestParams tokenParams(String authToken) {
        RequestParams params = new RequestParams();
        if (!StringUtils2.isBlank(authToken)) {
            params.put("auth_token", authToken);
        }
        return params;
    }

    /**
     * Hands a JSON object answer to the callback as it is; a failure as onFailure.
     */
    private static JsonHttpResponseHandler objectHandler(final ResultCallback<JSONObject> callback) {
        // Only a JSON object answer with a success status reaches the callback; a success whose
        // body is an array or plain text matches no override here, so the callback hears nothing
        // for it.
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, response);
                }
            }

            // Failure with a JSON body, such as an error object: the body is dropped and only the
            // status and exception are passed on, so callers cannot read its message through
            // onFailure.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            // Failure whose body could not be read as JSON arrives here as text; it is handled
            // like the one above so such a request still ends in onFailure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        };
    }

    /**
     * Hands a JSON array answer, read into users, to the callback.
     */
    private static JsonHttpResponseHandler userListHandler(final ResultCallback<List<UserVO>> callback) {
        // The list counterpart of objectHandler: success is taken only from an array body, while
        // failure is caught for an array, object or text body, so any failed list request ends in
        // onFailure with its body dropped.
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parseUserList(response));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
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
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        };
    }

    /**
     * Hands the answer's text to the callback.
     */
    private static TextHttpResponseHandler textHandler(final ResultCallback<String> callback) {
        // Any body is taken as text, so success needs no particular format; with a null callback,
        // as the fire-and-forget calls pass, the handler only consumes the answer.
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback != null) {
                    callback.onSuccess(statusCode, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        };
    }

    /**
     * True to the callback when the answer's "status" is "ok".
     */
    private static JsonHttpResponseHandler statusHandler(final ResultCallback<Boolean> callback) {
        // Wraps objectHandler and maps its object to a flag: {"status":"ok"} gives true, while
        // {"status":"error"}, a missing status (optString returns an empty string) or a null body
        // gives false. A failed request still goes to onFailure, not to false.
        return objectHandler(new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, response != null && "ok".equals(response.optString("status")));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * Signs in with e-mail and password. The answer is the user ({"id", "auth_token", "name",
     * "gender", "avatar", "intro", "phone"}), or {"error", "message"}.
     */
    public static RequestHandle login(Context context, String email, String password, ResultCallback<JSONObject> callback) {
        // Uses a fresh parameter set rather than tokenParams, because this request carries
        // credentials instead of a token.
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        return postJsonParams(context, "/users/sign_in.json", params, objectHandler(callback));
    }

    /**
     * Creates an account. The answer is {"id", "auth_token"}, or {"error", "message"}.
     */
    public static RequestHandle register(Context context, String email, String name, String password,
                                         String passwordConfirmation, ResultCallback<JSONObject> callback) {
        // Both password fields are sent as given; this method does not compare them.
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("name", name);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirmation);
        return postJsonParams(context, "/users.json", params, objectHandler(callback));
    }

    /**
     * Asks whether the address can be used for a new account: {"valid", "message"}.
     */
    public static RequestHandle checkEmail(Context context, String email, ResultCallback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        // A GET, so the address travels in the URL query rather than in a body.
        return getJson(context, "/users/check_email.json", params, objectHandler(callback));
    }

    /**
     * Signs in with an account of another site (provider); the answer is the user as for login.
     */
    public static RequestHandle loginWithProvider(Context context, String uid, String openId, String name, String avatar,
                                                  String provider, int gender, String intro, ResultCallback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("open_id", openId);
        params.put("name", name);
        params.put("avatar", avatar);
        params.put("provider", provider);
        params.put("gender", gender);
        params.put("intro", intro);
        // The int gender is sent as its decimal text; the answer goes back as raw JSON, as with
        // login.
        return postJsonParams(context, "/users/auth.json", params, objectHandler(callback));
    }

    public static RequestHandle getUserProfile(Context context, int userId, String authToken, final ResultCallback<UserVO> callback) {
        // Reads one user's profile, with the token when one is given, and hands the answer object
        // to JsonParser.parseUser so the callback gets a UserVO instead of JSON.
        return getJson(context, "/users/" + userId + ".json", tokenParams(authToken), objectHandler(new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parseUser(response));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        }));
    }

    /**
     * A user's profile with their journals and comments: {"user", "journals", "poi_comments"}.
     * userId is the numeric id or the chat id.
     */
    public static RequestHandle getUserAssets(Context context, String userId, String authToken, final ResultCallback<UserAssetVO> callback) {
        // userId is a String placed into the path unchanged, e.g. "42" gives
        // /users/42/assets.json.
        return getJson(context, "/users/" + userId + "/assets.json", tokenParams(authToken), objectHandler(new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (callback != null) {
                    UserAssetVO asset = null;
                    // A null body gives the callback a null asset; otherwise each part is read
                    // with opt*, so a missing key hands null to its parser instead of throwing.
                    if (response != null) {
                        asset = new UserAssetVO();
                        asset.userVO = JsonParser.parseUser(response.optJSONObject("user"));
                        asset.journalItemVOs = JsonParser.parseDiscoveryList(response.optJSONArray("journals"));
                        asset.poiCommentVOs = JsonParser.parsePoiCommentList(response.optJSONArray("poi_comments"));
                    }
                    callback.onSuccess(statusCode, asset);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        }));
    }

    /**
     * The user's journals after the one with sinceId, as discovery items.
     */
    public static RequestHandle getUserJournals(Context context, int userId, int sinceId, final ResultCallback<List<DiscoveryItemVO>> callback) {
        RequestParams params = new RequestParams();
        // since_id is always sent, even when it is 0.
        params.put("since_id", sinceId);
        // An inline handler because the array is parsed into discovery items, which no shared
        // factory does; only an array success reaches the callback.
        return getJson(context, "/users/" + userId + "/journals.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parseDiscoveryList(response));
                }
            }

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
        });
    }

    /**
     * The user's comments after the one with sinceId.
     */
    public static RequestHandle getUserPoiComments(Context context, int userId, int sinceId, final ResultCallback<List<PoiCommentVO>> callback) {
        RequestParams params = new RequestParams();
        params.put("since_id", sinceId);
        // Same shape as getUserJournals, but the array becomes comment items through
        // JsonParser.parsePoiCommentList.
        return getJson(context, "/users/" + userId + "/poi_comments.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parsePoiCommentList(response));
                }
            }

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
        });
    }

    /**
     * Lists who follows the user, a page at a time from offset; the token, when present, and
     * offset go together in the GET query, and the array answer becomes users through
     * userListHandler.
     */
    public static RequestHandle getFollowers(Context context, int userId, int offset, String authToken, ResultCallback<List<UserVO>> callback) {
        RequestParams params = tokenParams(authToken);
        params.put("offset", offset);
        return getJson(context, "/users/" + userId + "/followers.json", params, userListHandler(callback));
    }

    /**
     * Same as getFollowers for the users this one follows, differing only in the path.
     */
    public static RequestHandle getFollowing(Context context, int userId, int offset, String authToken, ResultCallback<List<UserVO>> callback) {
        RequestParams params = tokenParams(authToken);
        params.put("offset", offset);
        return getJson(context, "/users/" + userId + "/following.json", params, userListHandler(callback));
    }

    /**
     * The signed-in user's friends from offset on; with a positive planId each tells whether they
     * already take part in that plan.
     */
    public static RequestHandle getFriends(Context context, String authToken, int offset, int planId, ResultCallback<List<UserVO>> callback) {
        RequestParams params = tokenParams(authToken);
        params.put("offset", offset);
        // Only a positive planId is sent: 0 or -1 leaves plan_id out of the request.
        if (planId > 0) {
            params.put("plan_id", planId);
        }
        return getJson(context, "/users/friends.json", params, userListHandler(callback));
    }

    public static RequestHandle followUser(Context context, int userId, String authToken, ResultCallback<String> callback) {
        // A POST carrying only the token; the user id sits in the path and the answer comes back
        // as unparsed text.
        return postTextParams(context, "/users/" + userId + "/follow.json", tokenParams(authToken), textHandler(callback));
    }

    public static RequestHandle unfollowUser(Context context, int userId, String authToken, ResultCallback<String> callback) {
        // The counterpart of followUser on the unfollow path, with the same parameters and text
        // answer.
        return postTextParams(context, "/users/" + userId + "/unfollow.json", tokenParams(authToken), textHandler(callback));
    }

    /**
     * When each of the signed-in user's favourites was made: uuid to created_at.
     */
    public static RequestHandle getFavourites(Context context, String authToken, final ResultCallback<Map<String, String>> callback) {
        return getJson(context, "/users/favourites.json", tokenParams(authToken), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    // The answer array becomes a map through JsonParser.parseUuidCreatedAtMap;
                    // failures are passed on as for the journal list.
                    callback.onSuccess(statusCode, JsonParser.parseUuidCreatedAtMap(response));
                }
            }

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
        });
    }

    /**
     * Changes one field of the signed-in user's profile, e.g. ("name", "小明"). The answer is the
     * user, or {"error", "message"}.
     */
    public static RequestHandle updateUser(Context context, String field, Object value, String authToken, ResultCallback<JSONObject> callback) {
        RequestParams params = tokenParams(authToken);
        // The field name is used as the parameter key as given, and the value is sent as its text:
        // 2 becomes "2", true becomes "true", and a null value becomes the string "null".
        params.put(field, String.valueOf(value));
        return postJsonParams(context, "/users/update.json", params, objectHandler(callback));
    }

    /**
     * Whether the signed-in user's e-mail address is verified: {"verified"}.
     */
    public static RequestHandle checkEmailVerified(Context context, String authToken, final ResultCallback<Boolean> callback) {
        return getJson(context, "/users/email_verified.json", tokenParams(authToken), objectHandler(new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (callback != null) {
                    // A null body or a missing "verified" key gives false rather than an error;
                    // only a failed request reaches onFailure.
                    callback.onSuccess(statusCode, response != null && response.optBoolean("verified"));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        }));
    }

    /**
     * Has the verification mail sent again; the answer is not looked at.
     */
    public static RequestHandle resendVerifyEmail(Context context, String authToken) {
        // With no callback the handler only consumes the answer; the returned handle is the
        // caller's only link to the request.
        return postTextParams(context, "/users/resend_verify_email.json", tokenParams(authToken), textHandler(null));
    }

    /**
     * Shares a journal, comment etc. to the signed-in user's feed; true when the answer's status is
     * "ok".
     */
    public static RequestHandle repostFeed(Context context, String authToken, ResourceType resourceType, int resourceId,
                                           String resourceUuid, ResultCallback<Boolean> callback) {
        RequestParams params = tokenParams(authToken);
        // A null resourceType leaves resource_type out; otherwise its value() is what gets sent.
        if (resourceType != null) {
            params.put("resource_type", resourceType.value());
        }
        // resource_id is sent in every case, even 0, while resource_uuid below is added only when
        // not blank.
        params.put("resource_id", resourceId);
        if (!StringUtils2.isBlank(resourceUuid)) {
            params.put("resource_uuid", resourceUuid);
        }
        return postJsonParams(context, "/feeds/repost.json", params, statusHandler(callback));
    }

    /**
     * Takes a repost off the feed; true when the answer's status is "ok".
     */
    public static RequestHandle cancelRepostFeed(Context context, String authToken, int feedId, ResultCallback<Boolean> callback) {
        // The feed id sits in the path, so only the token goes as a parameter; the answer maps to
        // a flag through statusHandler.
        return postJsonParams(context, "/feeds/" + feedId + "/cancel_repost.json", tokenParams(authToken), statusHandler(callback));
    }

    /**
     * The signed-in user's Weibo friends from offset on: {"status", "message", "total", "users"}.
     */
    public static RequestHandle getWeiboFriends(Context context, String authToken, String weiboUid, String weiboToken,
                                                String authTime, int offset, ResultCallback<JSONObject> callback) {
        RequestParams params = tokenParams(authToken);
        params.put("weibo_uid", weiboUid);
        params.put("weibo_token", weiboToken);
        params.put("auth_time", authTime);
        // The other account's id, token and auth time go next to this app's token, with offset for
        // paging; the answer is passed back as raw JSON.
        params.put("offset", offset);
        return getJson(context, "/users/weibo_friends.json", params, objectHandler(callback));
    }

    /**
     * Ties the push client id to the signed-in user, so pushes for them reach this device.
     */
    public static RequestHandle addGetuiCid(Context context, String authToken, String clientId) {
        RequestParams params = tokenParams(authToken);
        params.put("cid", clientId);
        // The push client id goes as cid next to the token; no callback is taken, so the result is
        // not reported.
        return postTextParams(context, "/users/add_getui_cid.json", params, textHandler(null));
    }

    public static RequestHandle removeGetuiCid(Context context, String authToken, String clientId) {
        RequestParams params = tokenParams(authToken);
        params.put("cid", clientId);
        // Undoes addGetuiCid with the same parameters on the removal path; its result is not
        // reported either.
        return postTextParams(context, "/users/remove_getui_cid.json", params, textHandler(null));
    }
}
