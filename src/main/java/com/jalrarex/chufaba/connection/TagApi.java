/*
 * Fetches discovery tags and searches items by tag, turning JSON into view objects through
 * JsonParser and reporting to a ResultCallback. fetchTags returns the request handle and tolerates
 * a null callback. searchTags returns nothing and calls its callback without a check, so it needs
 * a non-null one. Both override the failure forms for JSON array, JSON object and plain-text error
 * bodies.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.TagDetailVO;
import com.jalrarex.chufaba.model.VO.TagTotalVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagApi extends ApiBase {
    /**
     * The callback may be null. All three onFailure overloads are forwarded because the handler
     * picks one depending on whether and how the error body parsed as JSON.
     */
    public static RequestHandle fetchTags(Context context, final ResultCallback<List<TagTotalVO>> callback) {
        // The tag list is expected as a top-level JSON array; only that form of onSuccess is
        // overridden.
        return getJson(context, "/discovery/tags.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (callback != null) {
                    List<TagTotalVO> tagTotalVOList = JsonParser.parseTagTotalList(response);
                    callback.onSuccess(statusCode, tagTotalVOList);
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
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (callback != null) {
                    callback.onFailure(statusCode, t);
                }
            }
        });
    }

    /**
     * Searches items for a tag, paging by offset, and stamps each result with the requested type.
     */
    public static void searchTags(Context context, String tag, final int type, int offset, final ResultCallback<TagDetailVO> callback) {
        RequestParams params = new RequestParams();
        // type is always sent. offset is sent only when positive, so 0 and negative values both
        // mean the first page.
        params.put("type", type);
        if (offset > 0) {
            params.put("offset", offset);
        }
        // A blank or null tag omits the parameter rather than sending an empty one.
        if (!StringUtils2.isBlank(tag)) {
            params.put("tag", tag);
        }
        getJson(context, "/search/tags.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                callback.onFailure(statusCode, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                TagDetailVO tagDetailVO = new TagDetailVO();
                // total is 0 when the key is missing.
                tagDetailVO.total = response.optInt("total");
                // items is always a list, empty when the reply has no "items" array.
                List<DiscoveryItemVO> list = new ArrayList<DiscoveryItemVO>();
                JSONArray array = response.optJSONArray("items");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        DiscoveryItemVO itemVO = JsonParser.parseDiscoveryItem(array.optJSONObject(i));
                        // Each item's type is overwritten with the searched type, replacing
                        // whatever JsonParser set.
                        itemVO.type = type;
                        list.add(itemVO);
                    }
                }
                tagDetailVO.items = list;
                callback.onSuccess(statusCode, tagDetailVO);
            }
        });
    }

}
