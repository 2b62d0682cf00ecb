/*
 * Sends like, unlike and like-list requests for one resource by adding a fixed suffix to the
 * caller's resource URL and issuing a GET through the inherited getJson, with an optional
 * auth_token parameter. Each call builds its own JsonHttpResponseHandler that turns the JSON reply
 * into a value for the caller's ResultCallback: the like count for like and unlike, and a parsed
 * avatar list for getLikes. Both failure overloads forward only the status code and throwable, so
 * the caller sees one failure path whether the error body was JSON or plain text.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LikeRequests extends ApiBase
{
    public static RequestHandle like(Context context, String apiUrl, String currentAuthToken, final ResultCallback<Integer> resultCallback)
    {
        RequestParams params = new RequestParams();
        // A blank token leaves auth_token out entirely, so the request goes without it instead of
        // sending an empty value.
        if (!StringUtils2.isBlank(currentAuthToken))
        {
            params.put("auth_token", String.valueOf(currentAuthToken));
        }
        // apiUrl is the resource's base URL and the suffix names the action, so "<base>" becomes
        // "<base>/like.json".
        apiUrl = apiUrl + "/like.json";
        return getJson(context, apiUrl, params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                // -1 marks a reply whose status is not "ok"; it still arrives through onSuccess,
                // so callers must check for it rather than expect onFailure.
                int likes = -1;
                if ("ok".equals(response.optString("status")))
                {
                    // optInt gives 0 when "likes" is missing, so {"status":"ok"} yields 0 while
                    // {"status":"fail","likes":5} yields -1.
                    likes = response.optInt("likes");
                }
                resultCallback.onSuccess(statusCode, likes);
            }

            // Used by the library when the error body parsed as a JSON object; that body is
            // dropped here.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }

            // Used when the error body was not JSON; handled the same way as the JSON case.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Same request shape and reply handling as like, differing only in the "/unlike.json" suffix;
     * the delivered count is read from the reply, or is -1 when status is not "ok".
     */
    public static RequestHandle unlike(Context context, String apiUrl, String currentAuthToken, final ResultCallback<Integer> resultCallback)
    {
        RequestParams params = new RequestParams();
        if (!StringUtils2.isBlank(currentAuthToken))
        {
            params.put("auth_token", String.valueOf(currentAuthToken));
        }
        apiUrl = apiUrl + "/unlike.json";
        return getJson(context, apiUrl, params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                int likes = -1;
                if ("ok".equals(response.optString("status")))
                {
                    likes = response.optInt("likes");
                }
                resultCallback.onSuccess(statusCode, likes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Fetches who liked the resource; unlike the other two methods, the status field is not
     * checked and the reply is read only as a list.
     */
    public static RequestHandle getLikes(Context context, String apiUrl, String currentAuthToken, final ResultCallback<List<SimpleAvatarVO>> resultCallback)
    {
        RequestParams params = new RequestParams();
        if (!StringUtils2.isBlank(currentAuthToken))
        {
            params.put("auth_token", String.valueOf(currentAuthToken));
        }
        apiUrl = apiUrl + "/likes.json";
        return getJson(context, apiUrl, params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                // optJSONArray returns null when "likes" is absent or not an array, and that null
                // goes straight to JsonParser, whose handling of it decides what the callback
                // receives.
                JSONArray json = response.optJSONArray("likes");
                List<SimpleAvatarVO> list = JsonParser.parseSimpleAvatarList(json);

                resultCallback.onSuccess(statusCode, list);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }
}
