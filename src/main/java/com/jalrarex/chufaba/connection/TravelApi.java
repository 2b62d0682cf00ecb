/*
 * Groups static travel calls that each send a request through the inherited getJson and adapt the
 * JSON reply into view objects for a ResultCallback. The calls cover the destination catalogue, a
 * keyword search signed with an MD5 token, and plan sharing: invitation links, inviting, listing,
 * rejecting and leaving partners, and joining by invitation. Each method builds its RequestParams,
 * picks a path and returns the RequestHandle, and results arrive later on the handler. Most
 * sharing calls judge success by a status field equal to "ok" and null-check the callback, whereas
 * the two destination calls invoke it unconditionally. Apart from the application context and
 * current user read from ChufabaApplication, the calls share no state.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.DestinationCategoryVO;
import com.jalrarex.chufaba.model.VO.DestinationCountryVO;
import com.jalrarex.chufaba.model.VO.DestinationListVO;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.model.VO.ServerPlanVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.LogUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelApi extends ApiBase {

    /**
     * Loads the full destination catalogue with no parameters; the callback receives a two-element
     * list, foreign first and domestic second.
     */
    public static RequestHandle getDestinationLists(Context context, final ResultCallback<List<DestinationListVO>> callback) {
        return getJson(context, "/destination_lists/all.json", null, new JsonHttpResponseHandler() {
            // Only text failures are overridden here, so failures whose body parses as JSON fall
            // to the inherited overloads, and nothing passes those on to the callback.
            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }


            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONArray response) {
                super.onSuccess(httpCode, headers, response);

                // Both stay null unless the response has a top-level entry with the matching name,
                // and a later entry with the same name replaces an earlier one.
                DestinationListVO domesticDestinationListVO = null;
                DestinationListVO foreignDestinationListVO = null;
                for (int i = 0; i < response.length(); ++i) {
                    try {
                        // Each top-level entry is cast to JSONObject and matched by its name;
                        // entries named neither "国外" nor "国内" are ignored.
                        JSONObject data = (JSONObject) response.get(i);

                        // "国外" feeds the foreign list. The VO is assigned before its children are
                        // parsed, so a JSONException partway through leaves a partly filled list
                        // in the result.
                        if ("国外".equals(data.optString("name"))) {
                            foreignDestinationListVO = new DestinationListVO();
                            foreignDestinationListVO.name = data.optString("name");
                            foreignDestinationListVO.level = data.optInt("level");
                            foreignDestinationListVO.items = new ArrayList<>();
                            JSONArray items = data.optJSONArray("items");

                            // Each category is either "热门", whose entries contribute only their
                            // names to hotList, or a real category that is expanded into its items
                            // and their destinations.
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject category = items.optJSONObject(j);
                                String categoryName = category.optString("name");
                                if (!"热门".equals(categoryName)) {
                                    DestinationCategoryVO categoryVO = new DestinationCategoryVO();
                                    categoryVO.name = categoryName;
                                    categoryVO.items = new ArrayList<>();
                                    JSONArray countries = category.optJSONArray("items");
                                    // The getJSONObject, getString and getJSONArray calls throw
                                    // JSONException on a missing key or wrong type, which abandons
                                    // the rest of this top-level entry.
                                    for (int k = 0; k < countries.length(); k++) {
                                        DestinationCountryVO countryVO = new DestinationCountryVO();
                                        JSONObject county = countries.getJSONObject(k);
                                        countryVO.name = county.getString("name");
                                        countryVO.items = new ArrayList<>();

                                        JSONArray destinations = county.getJSONArray("items");
                                        for (int l = 0; l < destinations.length(); l++) {
                                            JSONObject desData = destinations.getJSONObject(l);
                                            // Each destination object is converted by
                                            // JsonParser.parseDestination and appended in server
                                            // order.
                                            DestinationVO destinationVO = JsonParser.parseDestination(desData);
                                            countryVO.items.add(destinationVO);
                                        }
                                        categoryVO.items.add(countryVO);
                                    }
                                    foreignDestinationListVO.items.add(categoryVO);
                                } else {
                                    // For "热门" only each item's name is kept, so an item
                                    // {"name":"X",...} adds the string X to hotList.
                                    JSONArray countries = category.optJSONArray("items");
                                    for (int k = 0; k < countries.length(); k++) {
                                        foreignDestinationListVO.hotList.add(countries.getJSONObject(k).getString("name"));
                                    }
                                }
                            }

                        } else if ("国内".equals(data.optString("name"))) {
                            // The domestic branch repeats the foreign one step for step, so a
                            // change to the parsing has to be made in both.
                            domesticDestinationListVO = new DestinationListVO();
                            domesticDestinationListVO.name = data.optString("name");
                            domesticDestinationListVO.level = data.optInt("level");
                            domesticDestinationListVO.items = new ArrayList<>();
                            JSONArray items = data.optJSONArray("items");

                            for (int j = 0; j < items.length(); j++) {
                                JSONObject category = items.optJSONObject(j);
                                String categoryName = category.optString("name");
                                if (!"热门".equals(categoryName)) {
                                    DestinationCategoryVO categoryVO = new DestinationCategoryVO();
                                    categoryVO.name = category.optString("name");
                                    categoryVO.items = new ArrayList<>();
                                    JSONArray countries = category.optJSONArray("items");
                                    for (int k = 0; k < countries.length(); k++) {
                                        DestinationCountryVO countryVO = new DestinationCountryVO();
                                        JSONObject county = countries.getJSONObject(k);
                                        countryVO.name = county.getString("name");
                                        countryVO.items = new ArrayList<>();

                                        JSONArray destinations = county.getJSONArray("items");
                                        for (int l = 0; l < destinations.length(); l++) {
                                            JSONObject desData = destinations.getJSONObject(l);
                                            DestinationVO destinationVO = JsonParser.parseDestination(desData);
                                            countryVO.items.add(destinationVO);
                                        }
                                        categoryVO.items.add(countryVO);
                                    }
                                    domesticDestinationListVO.items.add(categoryVO);
                                } else {
                                    JSONArray countries = category.optJSONArray("items");
                                    for (int k = 0; k < countries.length(); k++) {
                                        domesticDestinationListVO.hotList.add(countries.getJSONObject(k).getString("name"));
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A JSONException is printed, and the loop moves on to the next top-level
                        // entry rather than failing the request.
                        e.printStackTrace();
                    }
                }
                // Positions are fixed: index 0 is foreign and index 1 domestic, and either may be
                // null when the reply lacked that group.
                List<DestinationListVO> destinationListVOs = new ArrayList<>();
                destinationListVOs.add(foreignDestinationListVO);
                destinationListVOs.add(domesticDestinationListVO);
                callback.onSuccess(httpCode, destinationListVOs);
            }
        });
    }

    /**
     * Searches destinations by keyword; each request carries a token computed from the keyword,
     * the current time and a shared secret.
     */
    public static RequestHandle searchDestinations(Context context, String keyword, final ResultCallback<List<DestinationVO>> callback) {
        // Milliseconds since the epoch. The same value goes into the token and is sent as the
        // timestamp parameter, so the two always match.
        final long timestamp = new Date().getTime();
        // The holder is filled with eleven parts, some literals and some string resources read
        // through the application context; HttpSecret.getSecret then turns it into the string
        // appended to the token.
        HttpGetSecret secret = new HttpGetSecret();
        secret.setSecret1("SECRET_PART_1");
        secret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        secret.setSecret3("SECRET_PART_3");
        secret.setSecret4("SECRET_PART_4");
        secret.setSecret5("SECRET_PART_5");
        secret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        secret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        secret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        secret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        secret.setSecret10("SECRET_PART_10");
        secret.setSecret11("SECRET_PART_11");
        String token = "";
        try {
            // The token input is the URL-encoded keyword, a plus sign, the timestamp and the
            // secret; for keyword "a b" and timestamp 1000 the input begins a+b+1000, followed by
            // the secret.
            token = URLEncoder.encode(keyword.toString(), "utf-8") + "+" + timestamp + new HttpSecret().getSecret(secret);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("keyword", String.valueOf(keyword));
        // The MD5 digest of the input is lowercased before sending, while keyword and timestamp go
        // as plain strings.
        params.put("token", CommonUtils.md5(token).toLowerCase(Locale.getDefault()));
        params.put("timestamp", String.valueOf(timestamp));
        // This path has no .json suffix, unlike the other endpoints in this class.
        return getJson(context, "/destination_lists/search", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(httpCode, headers, responseString, throwable);
                callback.onFailure(httpCode, throwable);
            }

            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                super.onSuccess(httpCode, headers, response);
                List<DestinationVO> destinationVOs = new ArrayList<>();
                // The reply nests results as hits.hits, and each hit holds its fields under
                // _source.
                JSONObject hits = response.optJSONObject("hits");
                JSONArray destinations = hits.optJSONArray("hits");
                for (int i = 0; i < destinations.length(); i++) {
                    DestinationVO destinationVO = new DestinationVO();
                    try {
                        // Only getJSONObject can throw JSONException here. The add comes after the
                        // catch, so each hit yields one list entry even when its fields were not
                        // filled.
                        JSONObject source = destinations.getJSONObject(i).optJSONObject("_source");
                        destinationVO.name = source.optString("name");
                        // destinations is kept as the JSON text of the array, so [1,2] becomes the
                        // string "[1,2]" rather than being parsed further.
                        destinationVO.destinations = source.optJSONArray("destinations").toString();
                        destinationVO.searchName = source.optString("search_name");
                        // optInt gives 0 when hot is missing.
                        destinationVO.hot = source.optInt("hot");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    destinationVOs.add(destinationVO);
                }
                callback.onSuccess(httpCode, destinationVOs);


            }
        });
    }


    /**
     * 获取邀请链接
     */
    public static RequestHandle getPlanInvitation(Context context, int plan_id, String auth_token, final ResultCallback<String[]> callback) {
        // The plan id goes into the path and only the token into the query.
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        return getJson(context, "/plans/" + plan_id + "/invitation.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // Success requires status "ok"; any other reply goes to onFailure with the
                    // real HTTP code but a null throwable, so callers cannot count on having a
                    // throwable.
                    if ((response != null) && ("ok".equals(response.optString("status")))) {
                        // The layout is fixed: index 0 is hx_group_id and index 1 the invitation
                        // url, and optString gives an empty string for either key when it is
                        // absent.
                        String[] data = {response.optString("hx_group_id"), response.optString("url")};
                        callback.onSuccess(httpCode, data);
                    } else {
                        callback.onFailure(httpCode, null);
                    }
                }
            }

            // All three failure overloads, for JSON object, JSON array and text bodies, forward
            // the code and throwable and drop the body; the same pattern repeats in every sharing
            // call below.
            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }

    /**
     * 邀请指定分享人
     */
    public static RequestHandle invitePartner(Context context, int plan_id, int user_id, String auth_token, final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        // user_id is put as an int, next to the string token.
        params.put("user_id", user_id);
        params.put("auth_token", auth_token);
        return getJson(context, "/plans/" + plan_id + "/invite.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // A non-ok status is still reported through onSuccess with a null group id, so
                    // a caller has to check for null to tell a refusal from a success.
                    String  groupId = (response != null) && ("ok".equals(response.optString("status"))) ? response.optString("hx_group_id") : null;
                    callback.onSuccess(httpCode, groupId);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }

    /**
     * 获取行程的所有分享人
     */
    public static RequestHandle getPlanPartners(Context context, int plan_id, String auth_token, final ResultCallback<List<SimpleAvatarVO>> callback) {
        // The token is passed through the single-pair RequestParams constructor instead of a
        // separate put call.
        return getJson(context, "/plans/" + plan_id + "/partners.json", new RequestParams("auth_token", auth_token), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // partners is null for a missing body or a non-ok status, and onSuccess is
                    // still called; an ok reply is parsed from the partners array by
                    // JsonParser.parseSimpleAvatarList.
                    List<SimpleAvatarVO> partners = (response != null) && ("ok".equals(response.optString("status"))) ? JsonParser.parseSimpleAvatarList(response.optJSONArray("partners")) : null;
                    callback.onSuccess(httpCode, partners);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }

    /**
     * 驳回某个行程的分享人
     */
    public static RequestHandle rejectPartner(Context context, int plan_id, int partner_id, final ResultCallback<Boolean> callback) {
        // Unlike the other calls in this class, this one takes no token argument and reads the
        // logged-in user from ChufabaApplication.
        RequestParams params = new RequestParams();
        User user = ChufabaApplication.getCurrentUser();
        // With no current user, the request goes out without auth_token.
        if (user != null) {
            params.put("auth_token", user.auth_token);
        }
        return getJson(context, "/plans/" + plan_id + "/partners/" + partner_id + "/reject.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // The result is true only for a body whose status is "ok"; any other reply
                    // reaches onSuccess as false.
                    boolean result = (response != null) && ("ok".equals(response.optString("status")));
                    callback.onSuccess(httpCode, result);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }

    /**
     * 获取邀请对应的行程
     */
    public static RequestHandle getInvitation(Context context, String invition_id, String auth_token, final ResultCallback<ServerPlanVO> callback) {
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        // This call passes getJson a full address built around the invitation id, rather than a
        // path relative to the API base.
        return getJson(context, "https://travel.example/invitations/" + invition_id + ".json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // There is no status check: the whole body is handed to
                    // JsonParser.parseServerPlan.
                    callback.onSuccess(httpCode, JsonParser.parseServerPlan(response));
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }

            }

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
        });
    }

    /**
     * 通过邀请链接加入行程
     */
    public static RequestHandle joinInvitation(Context context, String invition_id, String auth_token, final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        return getJson(context, "/invitations/" + invition_id + "/join.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    // There is no status check either. A body without hx_group_id yields an empty
                    // string from optString, and only a null body yields null.
                    String groupId = response == null ? null : response.optString("hx_group_id");
                    callback.onSuccess(httpCode, groupId);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }

    /**
     * 退出行程
     */
    public static RequestHandle leavePlan(Context context, int plan_id, String auth_token, final ResultCallback<Boolean> callback) {
        RequestParams params = new RequestParams();
        params.put("auth_token", auth_token);
        // Leaving uses the plan's partners/leave path, and the user is identified by the token
        // alone.
        return getJson(context, "/plans/" + plan_id + "/partners/leave.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
                // Logs the raw body under the tag leavePlanPartner before interpreting it; a null
                // body is logged as the text null.
                LogUtils.error("leavePlanPartner", "" + response);
                if (callback != null) {
                    // Same rule as rejectPartner: the result is true only when status is "ok".
                    boolean result = (response != null) && ("ok".equals(response.optString("status")));
                    callback.onSuccess(httpCode, result);
                }
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(httpCode, throwable);
                }
            }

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
        });
    }
}
