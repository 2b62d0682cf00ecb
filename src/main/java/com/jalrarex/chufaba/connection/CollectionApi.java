/*
 * Fetches the most recent album collections as a JSON array and delivers them to the caller as a
 * parsed list of AlbumVO. It builds a relative path that ApiBase.getJson prefixes with the API
 * host, and forwards each failure overload to the caller's callback with only its status code and
 * throwable.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.AlbumVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionApi extends ApiBase {


    public static RequestHandle getLastCollections(Context context, int count, final ResultCallback<List<AlbumVO>> callback) {
        // For count 10 the path is "/discovery/collections/last/10.json".
        String url = "/discovery/collections/last/" + count + ".json";
        // The library calls the String overload when the error body is not JSON and the JSONArray
        // overload when it is a JSON array, and the JSONObject overload when it is a JSON object,
        // so all three are overridden.
        return getJson(context, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res,
                                  Throwable throwable) {
                // Every override checks the callback for null, so callers may pass null and simply
                // receive nothing.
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            // Only the JSONArray success overload is overridden, so a success body that is a JSON
            // object reaches no override here and the callback is not called.
            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
                if (callback != null) {
                    callback.onSuccess(statusCode, JsonParser.parseAlbumList(response));
                }
            }
        });
    }

}
