/*
 * Searches, creates and pages through topics with GET requests, each returning the RequestHandle.
 * A successful reply is acted on only when its "status" field equals "ok". Then the topic array is
 * parsed through JsonParser, or, for creation, the literal "ok" is passed on. Any other status, or
 * a null response, calls neither onSuccess nor onFailure. Failures with a JSON object or
 * plain-text body go to onFailure, and every handler allows a null callback.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicApi extends ApiBase {

    /**
     * Sends the given name as the "name" parameter and reads matches from the "topics" array with
     * parseTopicNameList.
     */
    public static RequestHandle searchTopics(Context context, String topicFirstName , final ResultCallback<List<TopicVO>> callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("name",topicFirstName);
        return getJson(context ,"/topic/search",requestParams,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                if (callback != null && response != null) {
                    String status = response.optString("status");
                    // A missing status still compares cleanly, since optString returns an empty
                    // string and "ok".equals is false.
                    if ("ok".equals(status)) {
                        JSONArray topicList = response.optJSONArray("topics");
                        List<TopicVO> topicVOList = JsonParser.parseTopicNameList(topicList);
                        callback.onSuccess(statusCode,topicVOList);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode,Header[] headers,Throwable throwable,JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode,throwable);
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
     * Sends the topic name and auth token as query parameters on /topic/create.
     */
    public static RequestHandle createTopic(Context context, String topicName, String authToken, final ResultCallback<String> callback) {
        RequestParams requestparams = new RequestParams();
        requestparams.put("name",topicName);
        requestparams.put("auth_token",authToken);
        return getJson(context,"/topic/create",requestparams,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode,Header[] headers,JSONObject response){
                if(callback != null && response != null){
                    String json = response.optString("status");
                    if("ok".equals(json)){
                        // The callback receives the constant "ok", not any data from the reply.
                        callback.onSuccess(statusCode,"ok");
                    }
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
     * The page number is part of the path: page 2 requests "/topic/list/2.json".
     */
    public static RequestHandle listTopics(Context context, int page, final ResultCallback<List<TopicVO>> callback) {
        return getJson(context, "/topic/list/" + page + ".json",null, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                if (callback != null && response != null) {
                    String status = response.optString("status");
                    if ("ok".equals(status)) {
                        // Unlike searchTopics, topics come from "data" and go through
                        // parseTopicList.
                        JSONArray topicList = response.optJSONArray("data");
                        List<TopicVO> topicVOList = JsonParser.parseTopicList(topicList);
                        callback.onSuccess(statusCode, topicVOList);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(statusCode,throwable);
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
}
