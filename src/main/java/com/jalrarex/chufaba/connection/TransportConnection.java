/*
 * Looks up a flight by number and date, or a train by number, through the inherited getJson call,
 * and turns each JSON reply into a typed ResultCallback result. Each method fills RequestParams,
 * hands getJson an anonymous JsonHttpResponseHandler and returns the RequestHandle it gets back.
 * The handlers check the reply envelope before parsing its data part: a numeric code of 1 for
 * flights, a status of "ok" for trains. Every other reply, and every transport failure, ends in
 * callback.onFailure. When the callback is null, every handler does nothing.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.location.TrainRouteVO;
import com.jalrarex.chufaba.model.impl.FlightBean;
import com.jalrarex.chufaba.util.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class TransportConnection extends ApiBase {

    /**
     * Reports a FlightBean that Gson builds from the reply's data field. When the envelope itself
     * is rejected, the throwable passed to onFailure is null.
     */
    public static RequestHandle getFlightInfo(Context context, String flightNo, String flightDate,
                                              final ResultCallback<FlightBean> callback) {
        RequestParams params = new RequestParams();
        // String.valueOf turns a null argument into the text "null", so a null flight number is
        // still sent as a parameter rather than left out.
        params.put("flightNo", String.valueOf(flightNo));
        params.put("flightDate", String.valueOf(flightDate));
        return getJson(context, "https://api.travelguide.example/v3/common/airLineInfo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    if (response != null) {
                        // optInt yields 0 for a missing or non-numeric code, so such replies count
                        // as failures.
                        int code = response.optInt("code");
                        if (code == 1) {
                            String data = response.optString("data");
                            Gson gson = new GsonBuilder().create();
                            FlightBean flightBean;
                            try {
                                flightBean = gson.fromJson(data, FlightBean.class);
                            } catch (Exception e) {
                                // A Gson parse error is reported with status 0, not the HTTP
                                // status, together with the exception.
                                callback.onFailure(0, e);
                                return;
                            }
                            // Gson gives null for an empty "data"; that falls through to onFailure.
                            if (flightBean != null) {
                                callback.onSuccess(statusCode, flightBean);
                                return;
                            }
                        }
                    }
                    // Reached for a null reply, a code other than 1 or a null bean; the real
                    // status code is passed but the throwable is null.
                    callback.onFailure(statusCode, null);
                }
            }

            // Called when the error body parses as JSON; the body itself is dropped and only the
            // status and throwable are forwarded.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            // Called when the error body is plain text; it is forwarded the same way as the JSON
            // case.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * Reports the TrainRouteVO that JsonParser.parseTrainRoute returns for the data object of a
     * reply whose status is "ok".
     */
    public static RequestHandle getTrainInfo(Context context, String trainNo,
                                             final ResultCallback<TrainRouteVO> callback) {
        RequestParams params = new RequestParams();
        params.put("train_no", String.valueOf(trainNo));
        return getJson(context, "/transports/search_train.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    if (response != null) {
                        // optString gives an empty string for a missing status, which fails the
                        // "ok" test and leads to onFailure with a null throwable.
                        String code = response.optString("status");
                        if ("ok".equals(code)) {
                            // optJSONObject yields null when data is missing or is not an object.
                            // That null goes to parseTrainRoute unchecked, and whatever it returns
                            // is reported as success.
                            JSONObject data = response.optJSONObject("data");
                            callback.onSuccess(statusCode, JsonParser.parseTrainRoute(data));
                            return;
                        }
                    }
                    callback.onFailure(statusCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(statusCode, throwable);
                }
            }
        });
    }
}
