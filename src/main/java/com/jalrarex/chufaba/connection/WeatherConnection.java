/*
 * Fetches weather for a list of city names and parses the reply into one WeatherVO per city,
 * holding its current condition and forecast. The request carries a token: the city names joined
 * by commas, then the string HttpSecret.getSecret2 builds from a filled HttpGetSecret, then the
 * current time in milliseconds, hashed with CommonUtils.md5 and lowercased. The same time is also
 * sent as the timestamp parameter. The reply is read as an object keyed by city name. No
 * RequestHandle is returned, so the call cannot be cancelled through this method.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.WeatherVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherConnection extends ApiBase {

    public static void getWeather(Context context, List<String> cityNames,
                                  final ResultCallback<List<WeatherVO>> callback) {
        LogUtils.debug("WeatherConnectionManager", "getWeather: " + cityNames);
        // A null or empty list returns before any request is made, and the callback is never
        // invoked.
        if (cityNames == null || cityNames.size() <= 0) {
            return;
        }

        // Joins the names with commas and then drops the trailing one, so ["A", "B"] gives "A,B".
        // The list is non-empty here, so there is always a comma to delete.
        StringBuilder verifyString = new StringBuilder();
        for (String city: cityNames) {
            verifyString.append(city);
            verifyString.append(",");
        }
        verifyString.deleteCharAt(verifyString.length() - 1);

        // All seventeen parts are set before getSecret2 reads them. Several come from string
        // resources loaded through the application context rather than through the context
        // argument.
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
        secret.setSecret12("SECRET_PART_12");
        secret.setSecret13(ChufabaApplication.getContext().getString(R.string.http_secret6));
        secret.setSecret14(ChufabaApplication.getContext().getString(R.string.http_secret7));
        secret.setSecret15(ChufabaApplication.getContext().getString(R.string.http_secret8));
        secret.setSecret16(ChufabaApplication.getContext().getString(R.string.http_secret9));
        secret.setSecret17(ChufabaApplication.getContext().getString(R.string.http_secret10));

        HttpSecret httpSecret = new HttpSecret();

        verifyString.append(httpSecret.getSecret2(secret));
        // One clock reading feeds both the token and the timestamp parameter, so the two always
        // agree. For the example above, the hashed text is "A,B", then the secret string, then the
        // milliseconds.
        long timestamp = System.currentTimeMillis();
        verifyString.append(timestamp);


        RequestParams params = new RequestParams();
        params.put("dests", cityNames);
        params.put("timestamp", String.valueOf(timestamp));
        // The digest from CommonUtils.md5 is lowercased with the default locale before it is sent.
        params.put("token", CommonUtils.md5(verifyString.toString()).toLowerCase(Locale.getDefault()));

        getJson(context, "/destination_lists/weather.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The base handler runs first. The callback then gets the status and throwable,
                // but not the error body.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A null body counts as a failure and, unlike the other failure paths, carries a
                // new Throwable describing it.
                if (response == null) {
                    if (callback != null) {
                        callback.onFailure(statusCode, new Throwable("null response"));
                    }
                    return;
                }

                // Each key is taken as a city name, and the result list follows the order in which
                // the iterator returns the keys.
                Iterator<String> cities = response.keys();
                if (cities != null) {
                    List<WeatherVO> list = new ArrayList<WeatherVO>();
                    while (cities.hasNext()) {
                        String city = cities.next();
                        // Blank keys, and keys whose value is not an object, are skipped without
                        // error.
                        if (StringUtils2.isBlank(city)) {
                            continue;
                        }

                        JSONObject root = response.optJSONObject(city);
                        if (root == null) {
                            continue;
                        }

                        WeatherVO weatherVO = new WeatherVO();
                        // A missing cache_time is stored as -1.
                        weatherVO.cacheTime = root.optLong("cache_time", -1);

                        JSONObject item = root.optJSONObject("item");
                        // Without an item object the city is dropped, even though cacheTime was
                        // already read into this WeatherVO.
                        if (item == null) {
                            continue;
                        }

                        weatherVO.city = city;

                        JSONObject condition = item.optJSONObject("condition");
                        if (condition != null) {
                            try {
                                // optString gives an empty string for a missing code, so parseInt
                                // throws. The caught exception leaves the condition name and image
                                // unset, because they sit in the same try block. The temperature
                                // is parsed in its own block, so one bad field does not block the
                                // other.
                                weatherVO.currentCode = Integer.parseInt(condition.optString("code"));
                                weatherVO.currentCondition = WeatherVO.getConditionNameByCode(weatherVO.currentCode);
                                weatherVO.currentConditionImageName = WeatherVO.getConditionImageNameByCode(weatherVO.currentCode);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            try {
                                weatherVO.currentTemp = Integer.parseInt(condition.optString("temp"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        JSONArray forecastArray = item.optJSONArray("forecast");
                        // A city with no forecast entries is dropped entirely, losing the current
                        // condition parsed above.
                        if (forecastArray == null || forecastArray.length() < 1) {
                            continue;
                        }
                        final int size = forecastArray.length();
                        weatherVO.forecast = new ArrayList<WeatherVO.WeatherItem>();
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = forecastArray.optJSONObject(i);
                            if (obj == null) {
                                // A non-object entry becomes a null element. This keeps forecast
                                // indexes aligned with the array, but readers must allow for
                                // nulls.
                                weatherVO.forecast.add(null);
                                continue;
                            }
                            WeatherVO.WeatherItem weatherItem = new WeatherVO.WeatherItem();
                            // Each number is parsed in its own try block. A missing or non-numeric
                            // field keeps its initial value, and the item is still added.
                            try {
                                weatherItem.code = Integer.parseInt(obj.optString("code"));
                                weatherItem.condition = WeatherVO.getConditionNameByCode(weatherItem.code);
                                weatherItem.conditionImageName = WeatherVO.getConditionImageNameByCode(weatherItem.code);
                            } catch (NumberFormatException e) {
                            }
                            try {
                                weatherItem.highestTemp = Integer.parseInt(obj.optString("high"));
                            } catch (NumberFormatException e) {
                            }
                            try {
                                weatherItem.lowestTemp = Integer.parseInt(obj.optString("low"));
                            } catch (NumberFormatException e) {
                            }
                            // A missing day reaches parseWeekday as an empty string.
                            weatherItem.weekday = WeatherVO.parseWeekday(obj.optString("day"));
                            weatherVO.forecast.add(weatherItem);
                        }
                        list.add(weatherVO);
                    }
                    // Success is reported even when every city was skipped, in which case the list
                    // is empty.
                    if (callback != null) {
                        callback.onSuccess(statusCode, list);
                    }
                } else {
                    // Only reached when keys() returns null; the throwable then describes the
                    // missing object.
                    if (callback != null) {
                        callback.onFailure(statusCode, new Throwable("null JSONObject"));
                    }
                }
            }
        });
    }
}
