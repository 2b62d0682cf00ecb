/*
 * Fetches the notification feed and marks notifications as read, one or all, through JSON requests
 * inherited from ApiBase. getNotifications builds a paging cursor from its two ids, maps each
 * array entry to a Notification and delivers the list. The two mark calls send nothing without a
 * usable id and token; otherwise they return the request handle to the caller. Success handlers
 * pass the extracted fields or the status string, with the HTTP status, to the ResultCallback.
 * Every failure handler here runs the library's default handling before notifying the callback.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationApi extends ApiBase {

    /**
     * Unlike the mark methods, this one uses callback without a null check, so callers must pass a
     * non-null one.
     */
    public static void getNotifications(Context context, int lastId, int nextId, String auth_token,
                                        final ResultCallback<List<Notification>> callback) {
        RequestParams params = new RequestParams();

        // nextId takes priority: with nextId 50 and lastId 20, only after=50 is sent. before is
        // used only when nextId is not positive, and when neither id is positive no cursor
        // parameter is sent.
        if (nextId > 0) {
            params.put("after", String.valueOf(nextId));
        } else if (lastId > 0) {
            params.put("before", String.valueOf(lastId));
        }

        if (!StringUtils2.isBlank(auth_token)) {
            params.put("auth_token", auth_token);
        }
        params.put("platform", String.valueOf(2));
        getJson(context, "/notifications.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                List<Notification> notifications = new ArrayList<Notification>();
                // A null body yields an empty list rather than skipping the callback.
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.optJSONObject(i);
                        // Missing keys become 0 or an empty string. The JSON key text is what ends
                        // up in message.
                        Notification notification = new Notification();
                        notification.avatar = obj.optString("avatar");
                        notification.message = obj.optString("text");
                        notification.hasread = obj.optInt("read");
                        notification.id = obj.optInt("id");
                        notification.category = obj.optInt("category");
                        notification.user_id = obj.optInt("user_id");
                        notification.from_user_id = obj.optInt("from_user_id");
                        notification.reference = obj.optString("reference");
                        notification.image = obj.optString("image");
                        notification.link = obj.optString("link");
                        notification.sub_category = obj.optInt("sub_category");
                        notification.from_user_name = obj.optString("from_user_name");
                        notification.time = obj.optString("time");
                        notifications.add(notification);
                    }
                }
                callback.onSuccess(statusCode, notifications);
            }

            // Only the JSONArray and plain-text failure overloads are overridden. An error reply
            // with a JSON object body therefore does not reach callback from this handler.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                callback.onFailure(statusCode, e);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Returns null and sends nothing when noticeId is not positive or the token is blank. Callers
     * must allow for a null handle, and in that case callback is never called.
     */
    public static RequestHandle markNotificationAsRead(Context context, int noticeId, String auth_token, final ResultCallback<String> callback) {
        if (noticeId <= 0 || StringUtils2.isBlank(auth_token)) {
            return null;
        }
        String url = "/notifications/" + noticeId + "/mark_as_read.json";
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        RequestHandle requestHandle = getJson(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null JSON body runs neither onSuccess nor onFailure on the callback. A body
                // without a status key gives the callback an empty string.
                if (callback != null && response != null) {
                    callback.onSuccess(statusCode, response.optString("status"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (callback != null) {
                    callback.onFailure(statusCode, e);
                }
            }
        });
        return requestHandle;
    }

    /**
     * Uses the same guard and result handling as markNotificationAsRead, except that only the
     * token is checked and the path carries no id.
     */
    public static RequestHandle markAllNotificationsAsRead(Context context, String auth_token, final ResultCallback<String> callback) {
        if (StringUtils2.isBlank(auth_token)) {
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        RequestHandle requestHandle = getJson(context, "/notifications/mark_all_as_read.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null && response != null) {
                    callback.onSuccess(statusCode, response.optString("status"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (callback != null) {
                    callback.onFailure(statusCode, e);
                }
            }
        });
        return requestHandle;
    }
}
