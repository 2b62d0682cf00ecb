/*
 * Loads a user's favourites from the API and turns each JSON entry into an IFavouriteVO, either
 * filtered by type and destination or grouped by a set of plan destinations. Both methods add only
 * the optional parameters that are set, send a GET through ApiBase.getJson and build the result
 * list in onSuccess before passing it to the callback. Neither method returns a RequestHandle, so
 * these requests can be cancelled only through ApiBase.cancel(Context).
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteApi extends ApiBase {

    public static void getFavourites(Context context, int uid, String authToken, int type, String dest, final ResultCallback<List<IFavouriteVO>> callback) {
        // A uid of 0 selects "/favourites/all.json"; any other uid, for example 7, gives
        // "/favourites/all/7.json".
        String url = uid == 0 ? "/favourites/all.json" : "/favourites/all/" + uid + ".json";

        RequestParams params = new RequestParams();
        // A type of 0 or less, a blank dest and a blank token are each left out of the query.
        if (type > 0) {
            params.put("type", type);
        }
        if (!StringUtils2.isBlank(dest)) {
            params.put("dest", dest);
        }
        if (!StringUtils2.isBlank(authToken)) {
            params.put("auth_token", authToken);
        }

        getJson(context, url, params, new JsonHttpResponseHandler() {
            // Only the String failure overload is overridden, so an error body that parses as JSON
            // does not reach the callback.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                List<IFavouriteVO> favourites = new ArrayList<IFavouriteVO>();

                // A null response gives an empty list. Array elements that are not objects are
                // skipped, and the "type" field decides which parser is used for each element.
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.optJSONObject(i);
                        if (jsonObject != null) {
                            if (jsonObject.optInt("type") == FavoriteType.LOCATION.value()) {
                                favourites.add(JsonParser.parseLocationDetail(jsonObject));
                            } else {
                                favourites.add(JsonParser.parseFavourite(jsonObject));
                            }
                        }
                    }
                }
                callback.onSuccess(statusCode, favourites);
            }
        });
    }

    public static void getFavouritesByDestinations(Context context, List<PlanDestination> dests, String auth_token, final ResultCallback<List<IFavouriteVO>> callback) {
        RequestParams params = new RequestParams();

        if (!StringUtils2.isBlank(auth_token)) {
            params.put("auth_token", auth_token);
        }

        if (dests != null) {
            JSONObject json = new JSONObject();

            // This builds one JSON object keyed by destination name, each value being the
            // destination's own JSON array string parsed again. Blank or unparsable strings are
            // skipped without notice, and when two destinations share a name the later one
            // replaces the earlier.
            for (PlanDestination destination : dests) {
                try {
                    if (!StringUtils2.isBlank(destination.destinations)) {
                        JSONArray jsonArray = null;
                        jsonArray = new JSONArray(destination.destinations);
                        json.put(destination.name, jsonArray);
                    }

                } catch (JSONException e) {
                }
            }

            if (json != null) {
                // Whenever dests is non-null the parameter is sent, as "{}" if no entry could be
                // parsed.
                params.put("destinations", json.toString());
            }
        }

        getJson(context, ApiUrls.apiHost + "/users/favourites_by_destinations.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                List<IFavouriteVO> favourites = new ArrayList<IFavouriteVO>();
                // Each response element is a group with "name" and "items"; a group missing either
                // one is skipped. The group's index and name are passed on to the parser, and the
                // callback fires only when the response is non-null.
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.optJSONObject(i);
                        String type = jsonObject.optString("name");
                        JSONArray jsonArray = jsonObject.optJSONArray("items");
                        if (StringUtils2.isBlank(type) || jsonArray == null)
                            continue;

                        List<IFavouriteVO> favouteVOList = JsonParser.parseFavouriteList(jsonArray, i, type);
                        favourites.addAll(favouteVOList);
                    }
                    callback.onSuccess(statusCode, favourites);
                }
            }
        });
    }
}
