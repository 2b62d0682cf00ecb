/*
 * Reads and writes a user's push settings as a single integer value. updatePushSettings posts the
 * value and passes back the reply as text, whether the library delivered it as a JSON object or as
 * plain text. getPushSettings reads a plain-text number and falls back to 0 when it does not
 * parse. Both send the token only when it is not blank, and both return the request handle. Both
 * also call the callback without a null check, so it must be non-null.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettingsApi extends ApiBase {

    public static RequestHandle updatePushSettings(Context context, int noticeBitStatus,
                                                   String auth_token, final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        // noticeBitStatus is sent as it is under settings; no range check is made here.
        params.put("settings", noticeBitStatus);
        if (!StringUtils2.isBlank(auth_token)) {
            params.put("auth_token", String.valueOf(auth_token));
        }
        RequestHandle requestHandle = postJsonParams(context, "/users/update_push_settings.json", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        callback.onFailure(statusCode, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callback.onFailure(statusCode, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        callback.onFailure(statusCode, throwable);
                    }

                    // A JSON object reply is turned back into its string form, so callers get text
                    // from both success shapes. A JSON array reply has no override here and does
                    // not reach callback.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callback.onSuccess(statusCode, response != null ? response.toString() : null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        callback.onSuccess(statusCode, responseString);
                    }
                });

        return requestHandle;
    }

    public static RequestHandle getPushSettings(Context context, String auth_token,
                                                final ResultCallback<Integer> callback) {
        RequestParams params = new RequestParams();
        // A blank token leaves params empty but not null, unlike getPoiComment, which passes null.
        if (!StringUtils2.isBlank(auth_token)) {
            params.put("auth_token", String.valueOf(auth_token));
        }

        RequestHandle requestHandle = getText(context, "/users/get_push_settings.json", params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        callback.onFailure(statusCode, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Any parse failure gives 0, including null or surrounding whitespace: "5"
                        // becomes 5, while " 5" becomes 0. So 0 can mean either a stored zero or
                        // an unreadable reply.
                        int rel;
                        try {
                            rel = Integer.valueOf(responseString);
                        } catch (Exception e) {
                            rel = 0;
                        }
                        callback.onSuccess(statusCode, rel);
                    }
                });

        return requestHandle;
    }
}
