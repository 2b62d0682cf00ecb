/*
 * Builds GET requests for point-of-interest searches and lookups and turns their JSON replies into
 * location objects for the caller. Four methods sign their requests (searchPois,
 * searchPoisByKeyword, searchNearby, searchNearbyMore), and searchNearbyWithCategory reaches one
 * of them: a millisecond timestamp and query values are joined with '+', a value from HttpSecret,
 * fed by an HttpGetSecret filled from literals and string resources, is appended, and the
 * lower-case MD5 of that string is sent as "token" beside the same timestamp. Search replies are
 * read by parseLocations from hits.hits, one LocationVO per hit, with distance taken from the
 * hit's sort array. The remaining methods send unsigned requests and pass results or failures
 * straight to their callbacks.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;
import android.util.Log;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ResponseListener;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.CreatePoiHeaderVO;
import com.jalrarex.chufaba.model.VO.LocationListVO;
import com.jalrarex.chufaba.model.VO.LocationNearVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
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

/**
 * Every method is static and builds its own params, secret holder and handler per call, so calls
 * share no state of this class.
 */
public class PoiRequests extends ApiBase
{
    /**
     * Searches POIs of a category within the given destinations; destination must be non-null
     * because its destinations string is read for both the token and the parameters, while
     * position may be null, which drops the location from both.
     */
    public static RequestHandle searchPois(Context context, String poi, PlanDestination destination, final PositionVO position, final boolean largeDistance, final ResultCallback<List<LocationVO>> resultCallback)
    {
        String url = "/pois/search";
        // The clock is read once and the value is used in both the token and the "timestamp"
        // parameter, so the two agree; reading it twice could make them differ.
        long timestamp = new Date().getTime();

        // Holds only lat and lon; with no position it stays empty and serialises as "{}".
        JSONObject json = new JSONObject();
        if (position != null)
        {
            try
            {
                json.put("lat", position.latitude);
                json.put("lon", position.longitude);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        String tempToken = "";
        // The first ten values are set the same way in every signing method here and only
        // setSecret11 varies per endpoint, with searchNearby and searchNearbyMore using the same
        // one. setSecret8 and setSecret9 are filled from resources with other numbers than their
        // own index, so keep the mapping as written when editing.
        HttpGetSecret httpGetSecret = new HttpGetSecret();
        httpGetSecret.setSecret1("YOUR_SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("YOUR_SECRET_3");
        httpGetSecret.setSecret4("YOUR_SECRET_4");
        httpGetSecret.setSecret5("YOUR_SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("YOUR_SECRET_10");
        httpGetSecret.setSecret11("YOUR_SECRET_11_SEARCH");
        // Encodes largeDistance as 0 or 1 for the token; the "distance" parameter below carries
        // the same digit.
        int largeDis = largeDistance ? 1 : 0;
        // The token is the MD5 of the query parts joined with '+' followed by the shared secret
        try
        {
            if (position != null)
            {
                // Example: poi "cafe", largeDistance false, timestamp 1000 gives
                // "cafe+0+1000+<encoded destinations>+<encoded location JSON>" with the HttpSecret
                // value appended directly, with no '+' before it; each part is URL-encoded here
                // while the parameters hold the unencoded values.
                tempToken = URLEncoder.encode(poi, "utf-8") + "+" + largeDis + "+" + timestamp + "+" +
                        URLEncoder.encode(destination.destinations, "utf-8") + "+" +
                        URLEncoder.encode(json.toString(), "utf-8") + new HttpSecret().getSecret(httpGetSecret);
            }
            else
            {
                // Without a position the location part and its '+' are left out, and fixed
                // literals are appended in place of the HttpSecret value, so the signed string has
                // a different shape from the positioned case.
                tempToken = URLEncoder.encode(poi, "utf-8") + "+" + largeDis + "+" + timestamp + "+" +
                        URLEncoder.encode(destination.destinations, "utf-8") + "YOUR_SECRET_5YOUR_SECRET_1YOUR_SECRET_4" + "YOUR_SECRET_SUFFIX";
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("category", poi);
        if (largeDistance)
        {
            params.put("distance", String.valueOf(1));
        }
        else
        {
            params.put("distance", String.valueOf(0));
        }
        if (position != null)
        {
            // Sent only when the token included the location, keeping the parameters and the
            // signed string in step.
            params.put("location", json.toString());
        }
        // The token uses the URL-encoded form of this value, while the parameter holds it
        // unencoded.
        params.put("destinations", destination.destinations);
        params.put("timestamp", String.valueOf(timestamp));
        // The MD5 hex digest is lower-cased, so the sent token is lower case whatever case
        // CommonUtils.md5 returns.
        params.put("token", CommonUtils.md5(tempToken).toLowerCase(Locale.getDefault()));

        // The reply handler closes over position and largeDistance, which is why both parameters
        // are final.
        return getJson(context, url, params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                // largeDistance is passed on so parseLocations reads each distance from the first
                // sort value instead of the last.
                List<LocationVO> locations = parseLocations(position, response, largeDistance);
                resultCallback.onSuccess(statusCode, locations);
            }

            // Both failure overloads forward only the status code and throwable; the text or JSON
            // error body is not passed on.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Keyword search on the same endpoint as searchPois; destination and position may each be
     * null.
     */
    public static RequestHandle searchPoisByKeyword(Context context, PlanDestination destination, final PositionVO position, String keyword, final ResultCallback<LocationListVO> resultCallback)
    {
        String url = "/pois/search";
        // Kept so the reply handler can put the keyword into the LocationListVO, letting the
        // caller match results to the keyword sent.
        final String searchKey = keyword;
        long timestamp = new Date().getTime();

        RequestParams requestParams = new RequestParams();
        // A null destination leaves out the "destinations" parameter, and the token below signs
        // an empty value in its place.
        String destinations = destination != null ? destination.destinations : "";
        if (destination != null)
        {
            requestParams.put("destinations", destination.destinations);
        }
        requestParams.put("keyword", keyword);
        requestParams.put("timestamp", String.valueOf(timestamp));

        JSONObject json = new JSONObject();
        if (position != null)
        {
            try
            {
                json.put("lat", position.latitude);
                json.put("lon", position.longitude);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Unlike searchPois, location is sent even without a position, as "{}".
        requestParams.put("location", json.toString());

        HttpGetSecret httpGetSecret = new HttpGetSecret();
        httpGetSecret.setSecret1("YOUR_SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("YOUR_SECRET_3");
        httpGetSecret.setSecret4("YOUR_SECRET_4");
        httpGetSecret.setSecret5("YOUR_SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("YOUR_SECRET_10");
        httpGetSecret.setSecret11("YOUR_SECRET_11_KEYWORD");
        String tempToken = "";
        try
        {
            if (position != null)
            {
                // Same layout as searchPois minus the distance digit: keyword, timestamp,
                // destinations and location joined with '+', then the HttpSecret value.
                tempToken = URLEncoder.encode(keyword, "utf-8") + "+" + timestamp + "+" +
                        URLEncoder.encode(destinations, "utf-8") + "+" +
                        URLEncoder.encode(json.toString(), "utf-8") + new HttpSecret().getSecret(httpGetSecret);
            }
            else
            {
                tempToken = URLEncoder.encode(keyword, "utf-8") + "+" + timestamp + "+" +
                        URLEncoder.encode(destinations, "utf-8") + "YOUR_SECRET_5YOUR_SECRET_1YOUR_SECRET_4" + "YOUR_SECRET_SUFFIX";
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        requestParams.put("token", CommonUtils.md5(tempToken).toLowerCase(Locale.getDefault()));

        return getJson(context, url, requestParams, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                // Keyword results always take the last sort value as distance.
                List<LocationVO> locations = parseLocations(position, response, false);
                LocationListVO locationListVO = new LocationListVO();
                locationListVO.searchKey = searchKey;
                locationListVO.locationVOList = locations;
                resultCallback.onSuccess(statusCode, locationListVO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Searches around a position; distance travels as the "id" parameter and is not part of the
     * token.
     */
    public static RequestHandle searchNearby(Context context, final PositionVO position, int distance, final ResultCallback<LocationNearVO> resultCallback)
    {
        String url = "/pois/search_nearby";
        long timestamp = new Date().getTime();

        RequestParams requestParams = new RequestParams();
        requestParams.put("id", String.valueOf(distance));

        JSONObject json = new JSONObject();
        if (position != null)
        {
            try
            {
                json.put("lat", position.latitude);
                json.put("lon", position.longitude);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        HttpGetSecret httpGetSecret = new HttpGetSecret();
        httpGetSecret.setSecret1("YOUR_SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("YOUR_SECRET_3");
        httpGetSecret.setSecret4("YOUR_SECRET_4");
        httpGetSecret.setSecret5("YOUR_SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("YOUR_SECRET_10");
        httpGetSecret.setSecret11("YOUR_SECRET_11_NEARBY");
        String tempToken = "";
        try
        {
            // Only timestamp and location are signed, e.g. "1000+" followed by the encoded
            // location JSON and the HttpSecret value; with a null position the JSON is "{}" and is
            // still signed and sent.
            tempToken = timestamp + "+" +
                    URLEncoder.encode(json.toString(), "utf-8") + new HttpSecret().getSecret(httpGetSecret);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        requestParams.put("location", json.toString());
        requestParams.put("token", CommonUtils.md5(tempToken).toLowerCase(Locale.getDefault()));
        requestParams.put("timestamp", String.valueOf(timestamp));

        return getJson(context, url, requestParams, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                List<LocationVO> locations = parseLocations(position, response, false);
                LocationNearVO locationNearVO = new LocationNearVO();
                locationNearVO.locationVOList = locations;
                // total comes from hits.total and stays at LocationNearVO's default when the reply
                // has no hits object.
                if (response != null)
                {
                    JSONObject object = response.optJSONObject("hits");
                    if (object != null)
                    {
                        locationNearVO.total = object.optInt("total");
                    }
                }
                resultCallback.onSuccess(statusCode, locationNearVO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * A size of 0 makes searchNearbyMore leave out the "size" parameter, so no page size is sent.
     */
    public static RequestHandle searchNearbyWithCategory(Context context, final PositionVO position, int distance, int offset, String category, final ResultCallback<List<LocationVO>> resultCallback)
    {
        return searchNearbyMore(context, position, distance, offset, 0, category, resultCallback);
    }

    /**
     * Paged nearby search; offset is always sent, size only when above 0, category only when not
     * blank, and none of these three enter the token.
     */
    public static RequestHandle searchNearbyMore(Context context, final PositionVO position, int distance, int offset, int size, String category, final ResultCallback<List<LocationVO>> resultCallback)
    {
        String url = "/pois/search_nearby_more";
        long timestamp = new Date().getTime();

        RequestParams requestParams = new RequestParams();
        requestParams.put("id", String.valueOf(distance));

        JSONObject json = new JSONObject();
        if (position != null)
        {
            try
            {
                json.put("lat", position.latitude);
                json.put("lon", position.longitude);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (size > 0)
        {
            // size goes in as an int, the only value here not turned into a String first.
            requestParams.put("size", size);
        }

        HttpGetSecret httpGetSecret = new HttpGetSecret();
        httpGetSecret.setSecret1("YOUR_SECRET_1");
        httpGetSecret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
        httpGetSecret.setSecret3("YOUR_SECRET_3");
        httpGetSecret.setSecret4("YOUR_SECRET_4");
        httpGetSecret.setSecret5("YOUR_SECRET_5");
        httpGetSecret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
        httpGetSecret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
        httpGetSecret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
        httpGetSecret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
        httpGetSecret.setSecret10("YOUR_SECRET_10");
        httpGetSecret.setSecret11("YOUR_SECRET_11_NEARBY");
        String tempToken = "";
        try
        {
            tempToken = timestamp + "+" +
                    URLEncoder.encode(json.toString(), "utf-8") + new HttpSecret().getSecret(httpGetSecret);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        requestParams.put("location", json.toString());
        requestParams.put("token", CommonUtils.md5(tempToken).toLowerCase(Locale.getDefault()));
        requestParams.put("timestamp", String.valueOf(timestamp));
        // offset is sent on every call, 0 included.
        requestParams.put("offset", String.valueOf(offset));
        if (!StringUtils2.isBlank(category))
        {
            requestParams.put("category", String.valueOf(category));
        }
        return getJson(context, url, requestParams, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                // Passing true makes each distance the first sort value of its hit, whereas
                // searchNearby reads the last.
                List<LocationVO> locations = parseLocations(position, response, true);
                resultCallback.onSuccess(statusCode, locations);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Searches around the user's position and, when an image position is set, around that too;
     * position must be non-null since its fields are read directly, and no token is sent.
     */
    public static RequestHandle searchPcPois(Context context, final PositionVO position, int userOffset, int imgOffset, final ResponseListener<List<LocationVO>, CreatePoiHeaderVO> resultCallback)
    {
        String url = "/v2/search/pc_poi";
        RequestParams requestParams = new RequestParams();
        // Coordinates are sent as separate parameters rather than as the JSON location object the
        // signed searches use.
        requestParams.put("user_lat", position.latitude);
        requestParams.put("user_lon", position.longitude);
        requestParams.put("user_offset", String.valueOf(userOffset));
        // Both image coordinates must be above zero for the image part to be sent; a zero or
        // negative latitude or longitude makes the request user-only.
        if (position.img_longitude > 0 && position.img_latitude > 0)
        {
            requestParams.put("img_lat", position.img_latitude);
            requestParams.put("img_lon", position.img_longitude);
            requestParams.put("img_offset", String.valueOf(imgOffset));
        }
        return getJson(context, url, requestParams, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                CreatePoiHeaderVO createPoiHeaderVO = null;
                // img_coor is read only when present; then the header carries hits.total and the
                // parsed image-side locations, otherwise it stays null for the listener.
                if (response.has("img_coor"))
                {
                    createPoiHeaderVO = new CreatePoiHeaderVO();
                    JSONObject jsonObject = response.optJSONObject("img_coor");
                    createPoiHeaderVO.setTotal(jsonObject.optJSONObject("hits").optInt("total"));
                    // The image side is parsed with the same position, so its distances also come
                    // from the last sort value.
                    createPoiHeaderVO.setLocationVOs(parseLocations(position, jsonObject, false));
                }
                // user_coor is always parsed; when it is missing parseLocations gets null and
                // returns an empty list, so the listener still gets a list.
                resultCallback.onResult(statusCode, parseLocations(position, response.optJSONObject("user_coor"), false), createPoiHeaderVO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                // ResponseListener reports failures through onError, and the error body is
                // dropped.
                resultCallback.onError(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onError(statusCode, throwable);
            }
        });
    }

    /**
     * Reads hits.hits and makes one LocationVO per element, in reply order; a null response or a
     * missing outer hits object yields an empty list rather than null.
     */
    private static List<LocationVO> parseLocations(final PositionVO position, JSONObject response, boolean largeDistance)
    {
        List<LocationVO> locations = new ArrayList<LocationVO>();
        JSONObject jsonObject = response != null ? response.optJSONObject("hits") : null;
        JSONArray jsonArray = jsonObject != null ? (JSONArray) jsonObject.opt("hits") : null;
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                // A hit without _source still adds a LocationVO with location left unset, so the
                // list length matches the hit count.
                LocationVO locationVO = new LocationVO();

                JSONObject object = null;
                try
                {
                    object = jsonArray.getJSONObject(i);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                JSONObject locationObj = object.optJSONObject("_source");
                if (locationObj != null)
                {
                    Location location = JsonParser.parseLocationDetail(locationObj);
                    locationVO.location = location;
                }

                // Without a position the distance field stays at its default.
                if (position != null)
                {
                    // The distance is the last "sort" value, or the first one for large-distance searches
                    try
                    {
                        JSONArray distances = object.optJSONArray("sort");
                        if (!largeDistance)
                        {
                            // Example: sort [2.0, 350.5] gives 350.5 here and 2.0 in the
                            // large-distance branch; each value goes through toString and
                            // Double.valueOf, so a numeric string parses as well.
                            locationVO.distance = Double.valueOf(distances.get(distances.length() - 1).toString());
                        }
                        else
                        {
                            locationVO.distance = Double.valueOf(distances.get(0).toString());
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                locations.add(locationVO);
            }
        }

        return locations;
    }

    /**
     * Unsigned search that passes the raw JSON reply straight to the callback; dest and keyword
     * are sent as given and resultCallback may be null.
     */
    public static RequestHandle searchCustomPois(Context context, String dest, String keywords, final ResultCallback<JSONObject> resultCallback)
    {
        RequestParams params = new RequestParams();
        params.put("dest", dest);
        params.put("keyword", keywords);
        String url = "/custom_pois/search.json";
        return getJson(context, url, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if (resultCallback != null)
                {
                    // These handlers make no super call, and a null callback turns every reply
                    // into a no-op.
                    resultCallback.onSuccess(statusCode, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * Fetches one POI and parses the whole reply as a location.
     */
    public static RequestHandle getPoi(Context context, int id, final ResultCallback<Location> resultCallback)
    {
        // id goes into the path as a decimal number, e.g. 42 gives "/pois/42.json"; no parameters
        // are sent.
        String url = "/pois/" + id + ".json";
        return getJson(context, url, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if (resultCallback != null)
                {
                    // A null JSON reply on success calls neither onSuccess nor onFailure, so the
                    // caller hears nothing back.
                    if (response != null)
                    {
                        Location location = JsonParser.parseLocationDetail(response);
                        resultCallback.onSuccess(statusCode, location);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }
        });
    }

    /**
     * Like getPoi but keyed by a string id, and it treats near-empty replies as failures.
     */
    public static RequestHandle getLocation(Context context, String locationId, final ResultCallback<Location> resultCallback)
    {
        // locationId goes into the path unencoded, so it must already be URL-safe.
        String url = "/locations/" + locationId + ".json";
        return getJson(context, url, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject locationObj)
            {
                // Logs every successful reply at warning level, including its full JSON.
                Log.w("getLocationInfo >", locationObj + " ");
                // A serialised reply shorter than 5 characters counts as empty: "{}" has length 2,
                // so onFailure is called with a null throwable, which callers must accept.
                if (locationObj != null && locationObj.toString().length() >= 5)
                {
                    if (resultCallback != null)
                    {
                        if (locationObj != null)
                        {
                            Location location = JsonParser.parseLocationDetail(locationObj);
                            resultCallback.onSuccess(statusCode, location);
                        }
                    }
                }
                else if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if (resultCallback != null)
                {
                    resultCallback.onFailure(statusCode, throwable);
                }
            }
        });
    }

}
