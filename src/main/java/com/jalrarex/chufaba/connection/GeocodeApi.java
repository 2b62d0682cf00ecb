/*
 * Turns a latitude and longitude into a place name by calling the Google geocoding web service and
 * choosing one name from the first result's address components. The chosen name goes to the
 * callback's onSuccess, and a reply that cannot be used is reported as onSuccess with null.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeApi extends ApiBase {

    /**
     * Log tag, the simple class name "GeocodeApi".
     */
    private static final String tag = GeocodeApi.class.getSimpleName();

    /**
     * 根据经纬度获取到位置
     */
    public static RequestHandle decodeGeolocation(Context context, float lat, float lng, final ResultCallback<String> callback) {
        LogUtils.debug(tag, "decodeGeolocation: " + lat + "," + lng);
        RequestHandle handle = null;
        // With a null callback no request is made and the method returns a null handle.
        if (callback != null) {
            RequestParams requestParams = new RequestParams();
            // Float values are joined with a comma, for example lat 31.23f and lng 121.47f give
            // "31.23,121.47".
            requestParams.put("latlng", lat + "," + lng);
            requestParams.put("sensor", "true");
            requestParams.put("language", "zh_CN");

            // This calls the client directly with an absolute URL and no Context, so
            // ApiBase.cancel(Context) does not cancel it; only the returned handle can.
            handle = client.get("http://ditu.google.cn/maps/api/geocode/json", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.onFailure(statusCode, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    callback.onFailure(statusCode, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Any status other than "OK" is logged and falls through to onSuccess with
                    // null, not to onFailure.
                    if ("OK".equals(response.optString("status"))) {
                        JSONArray results = response.optJSONArray("results");
                        if (results != null && results.length() >= 1) {
                            // Only the first result is used; if that element is not a JSON object,
                            // optJSONObject returns null.
                            JSONObject resultObj = results.optJSONObject(0);
                            if (resultObj == null) {
                                LogUtils.error(tag, "decodeGeolocation | onSuccess: results array's size is 0");
                            } else {
                                JSONArray addressComponents = resultObj.optJSONArray("address_components");
                                if (addressComponents == null || addressComponents.length() < 1) {
                                    LogUtils.error(tag, "decodeGeolocation | onSuccess: no JsonObject address_components");
                                } else {
                                    String locality = null;
                                    String adminLevel1 = null;
                                    String adminLevel2 = null;
                                    int compCount = addressComponents.length();
                                    // Each component's "types" array is checked for three type
                                    // names, and the component's long_name is kept for each match.
                                    // A later component with the same type replaces an earlier
                                    // one.
                                    for (int i = 0; i < compCount; ++i) {
                                        JSONObject addressComponent = addressComponents.optJSONObject(i);
                                        if (addressComponent != null) {
                                            JSONArray types = addressComponent.optJSONArray("types");
                                            if (types != null) {
                                                // fastjson turns the types array into a List<String>
                                                // so that it can be looped over as plain strings.
                                                List<String> typeList = JSON.parseArray(types.toString(), String.class);
                                                if (typeList != null) {
                                                    for (String type : typeList) {
                                                        if (type.equals("locality")) {
                                                            locality = addressComponent.optString("long_name");
                                                        } else if (type.equals("administrative_area_level_1")) {
                                                            adminLevel1 = addressComponent.optString("long_name");
                                                        } else if (type.equals("administrative_area_level_2")) {
                                                            adminLevel2 = addressComponent.optString("long_name");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    LogUtils.debug(tag, "decodeGeolocation | onSuccess: locality = " + locality + ", adminLevel1 = " + adminLevel1 + ", adminLevel2 = " + adminLevel2);

                                    // A blank locality falls back to admin level 2, then to level
                                    // 1, then to the first result's formatted_address. For
                                    // example, with no locality, level 1 "Zhejiang" and level 2
                                    // "Hangzhou", the name is "Hangzhou".
                                    if (StringUtils2.isBlank(locality)) {
                                        if (!StringUtils2.isBlank(adminLevel2)) {
                                            locality = adminLevel2;
                                        } else if (!StringUtils2.isBlank(adminLevel1)) {
                                            locality = adminLevel1;
                                        } else {
                                            locality = response.optJSONArray("results").optJSONObject(0).optString("formatted_address");
                                        }
                                    }
                                    callback.onSuccess(statusCode, locality);
                                    // This return is needed so that the null onSuccess below,
                                    // which handles all the error paths, does not fire a second
                                    // time.
                                    return;
                                }
                            }
                        } else {
                            LogUtils.error(tag, "decodeGeolocation | onSuccess: no array: results");
                        }
                    } else {
                        LogUtils.error(tag, "decodeGeolocation | onSuccess: error status: " + response.optString("status"));
                    }
                    callback.onSuccess(statusCode, null);
                }
            });
        }
        return handle;
    }
}
