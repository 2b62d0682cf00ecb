/*
 * Fetches the likes of one journal together with whether the current user liked it, its comment
 * count and its newest comments, all combined into a single FindLikeAndCommentVO. It sends the
 * optional token through ApiBase.getJson and maps the JSON object reply by hand, using JsonParser
 * only for the comment list. The callback is called without a null check, so callers must pass
 * one.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.FindLikeAndCommentVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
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

public class JournalLikeApi extends ApiBase{

    public static RequestHandle getJournalLikes(Context context, int jid, String authToken, final ResultCallback<FindLikeAndCommentVO> callback) {
        RequestParams params = new RequestParams();
        if (!StringUtils2.isBlank(authToken)) {
            params.put("auth_token", String.valueOf(authToken));
        }

        // For jid 12 the path is "/journals/12/likes.json".
        return getJson(context, "/journals/" + jid + "/likes.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FindLikeAndCommentVO result = new FindLikeAndCommentVO();
                // A null response still produces onSuccess, with an empty result object.
                if (response != null) {
                    if (response.has("likes")) {
                        List<SimpleAvatarVO> likes = new ArrayList<SimpleAvatarVO>();
                        JSONArray likeJsonArr = response.optJSONArray("likes");
                        // Each like becomes one SimpleAvatarVO; the opt getters give 0, "" or
                        // false when a key is missing.
                        for (int i = 0; i < likeJsonArr.length(); i++) {
                            SimpleAvatarVO avatarVO = new SimpleAvatarVO();
                            JSONObject jsonObject = likeJsonArr.optJSONObject(i);
                            avatarVO.id = jsonObject.optInt("id");
                            avatarVO.avatar = jsonObject.optString("avatar");
                            avatarVO.vipUser = jsonObject.optBoolean("vip");

                            likes.add(avatarVO);
                        }
                        result.likes = likes;
                    }

                    // Without these keys liked reads false and comments reads 0; likes and newest
                    // keep the object's own defaults when their keys are absent.
                    result.liked = response.optBoolean("liked");
                    result.comments = response.optInt("comments");

                    if (response.has("newest")) {
                        // Newest comments are parsed by the same JsonParser.parseCommentList used
                        // for the full comment list.
                        result.newest = JsonParser.parseCommentList(response.optJSONArray("newest"));
                    }
                }
                callback.onSuccess(statusCode, result);
            }
        });
    }





}
