/*
 * Reads, adds and deletes comments, and reads comment counts, for a resource identified by a URL
 * prefix or a journal id. Each method builds request parameters, sends them through an ApiBase
 * helper and turns the handler callbacks into calls on a ResultCallback. None of the handlers
 * checks the callback for null, so every caller must pass a non-null callback. The list request
 * parses JSON into CommentVO objects, while the add, delete and count requests hand back the raw
 * response text.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentApi extends ApiBase {

    public static RequestHandle getComments(Context context, String prefix_url, int page, final ResultCallback<List<CommentVO>> callback) {
        // The prefix is joined unchanged to the path, so it must not end with "/" and must either
        // be a path on the API host or a full URL beginning with "http".
        String url = prefix_url + "/comments.json";
        RequestParams params = new RequestParams();
        // The page number is sent under the key "id", and desc=1 is always sent with it.
        params.put("id", page);
        params.put("desc", 1);

        return getJson(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                List<CommentVO> comments = JsonParser.parseCommentList(response);
                callback.onSuccess(statusCode, comments);
            }
        });
    }

    /**
     * 添加评论
     */
    public static RequestHandle postComment(Context context, String prefix_url, int toCid,
                                            String content, int toId, String auth_token, final ResultCallback<String> callback) {

        RequestParams params = new RequestParams();
        params.put("content", content);
        // A zero or negative id means that field is left out: with toCid 0 and toId 5, only
        // to_id=5 is sent.
        if (toCid > 0) {
            params.put("to_cid", toCid);
        }
        if (toId > 0) {
            params.put("to_id", String.valueOf(toId));
        }
        if (!StringUtils2.isBlank(auth_token)) {
            params.put("auth_token", String.valueOf(auth_token));
        }
        // The parameter r=id is sent on every post, whatever the other arguments are.
        params.put("r", "id");

        return postTextParams(context, prefix_url + "/comments/new.json", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(statusCode, responseString);
            }
        });
    }

    /**
     * The delete is sent as a GET with the comment id and token as query parameters. Both
     * callbacks report a status code of 0 instead of the HTTP status.
     */
    public static RequestHandle deleteComment(Context context, String url, int cid, String auth_token, final ResultCallback<String> callback) {
        RequestParams params = new RequestParams();
        params.put("id", cid);
        params.put("auth_token", auth_token);

        return getText(context, url + "/comments/destroy.json", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(0, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(0, responseString);
            }
        });
    }

    public static RequestHandle getJournalCommentCount(Context context, int journalId, final ResultCallback<String> callback) {
        // For journalId 42 the path is "/journals/42/comments_count.json"; the body is passed on
        // as raw text and the status is reported as 0.
        String url = "/journals/" + journalId + "/comments_count.json";

        return getText(context, url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                callback.onFailure(0, throwable);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                callback.onSuccess(0, s);
            }
        });
    }

    public static RequestHandle getCommentCountByUrl(Context context, String url, final ResultCallback<String> callback) {
        // Stripping that host turns a full journal URL into a relative path, which getText then
        // prefixes with ApiUrls.apiHost, so the site prefix becomes "/comments_count.json" on the
        // API host. Other full URLs are left as they are, and url must not be null.
        if (url.contains("http://travel-notes.example")) {
            url = url.replace("http://travel-notes.example", "");
        }

        return getText(context, url + "/comments_count.json", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                callback.onFailure(0, throwable);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                callback.onSuccess(0, s);
            }
        });
    }




}
