/*
 * Sends a request to add a point of interest, given its name and city, and reports whether the
 * server accepted it. The current user's token is added when someone is logged in, and the GET
 * goes through ApiBase.getJson. A reply counts as success only when its status field is "ok".
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class PoiApi extends ApiBase {

    public static RequestHandle submitPoiRequest(Context context, final String name, final String city, final ResultCallback<JSONObject> callback) {
        RequestParams requestParams = new RequestParams();
        // getCurrentUser is called twice; the token is sent only when a user is logged in.
        if (ChufabaApplication.getCurrentUser() != null) {
            requestParams.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        }
        requestParams.put("name", name);
        requestParams.put("city", city);

        // This relative path has no ".json" suffix, unlike the other endpoints.
        return getJson(context, "/pois/submit_request", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a lowercase "ok" counts as success. Any other status is passed to onFailure
                // as an IllegalStateException with a fixed message, together with the HTTP status
                // code.
                if ("ok".equals(response.optString("status")) && callback != null) {
                    callback.onSuccess(statusCode, response);
                } else if (callback != null) {
                    callback.onFailure(statusCode, new IllegalStateException("返回数据错误!"));
                }
            }

            // Only the JSONObject failure overload is overridden, so an error body that is not
            // JSON does not reach the callback.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

}
