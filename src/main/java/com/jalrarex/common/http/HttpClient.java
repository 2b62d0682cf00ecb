package com.jalrarex.common.http;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the HTTP tasks that TaskQueue hands to it by method name (httpGet, httpPost, httpPut). The
 * request goes out on a worker thread; the task's params are sent as the query of a GET (or of a
 * task with appendParams set) and as a form body otherwise. The answer is read as the task's callbackClass (JSON mapped with Jackson,
 * or the text itself for String), or, without one, by the task's model: a JSONObject / JSONArray,
 * the text, or a Bitmap. The outcome reaches the task's listener through dispatchComplete on the
 * main thread.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static HttpClient instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void httpGet(HttpTask task) {
        execute(task, "GET");
    }

    public void httpPost(HttpTask task) {
        execute(task, "POST");
    }

    public void httpPut(HttpTask task) {
        execute(task, "PUT");
    }

    private void execute(final HttpTask task, final String method) {
        // The answer goes to the listener the task had when the request was made: a screen may
        // take this same task (HttpTask.obtain) for its next request inside onSuccess, and its
        // taskListener clears the task's listener once that onSuccess returns.
        final TaskListener listener = task.listener;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Exception error = null;
                try {
                    result = parse(task, request(task.url, method, encodeParams(task.params), task.appendParams));
                } catch (Exception e) {
                    LogUtils.warn(TAG, method + " " + task.url + ": " + e);
                    error = e;
                }
                final Object finalResult = result;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            task.listener = listener;
                            task.dispatchComplete(task, finalError, finalResult);
                        }
                    }
                });
            }
        });
    }

    private static String encodeParams(Map<Object, Object> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    private byte[] request(String url, String method, String params, boolean paramsInQuery) throws IOException {
        boolean hasBody = !"GET".equals(method) && !paramsInQuery;
        if (!hasBody && params.length() > 0) {
            if (url.indexOf('?') < 0) {
                url = url + "?" + params;
            } else if (url.endsWith("?") || url.endsWith("&")) {
                url = url + params;
            } else {
                url = url + "&" + params;
            }
        }
        LogUtils.debug(TAG, method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (hasBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
                return body.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Object parse(HttpTask task, byte[] body) throws Exception {
        if (task.model == BaseTask.HTTPMODEL.Bitmap && task.callbackClass == null) {
            return BitmapFactory.decodeByteArray(body, 0, body.length);
        }
        String text = new String(body, "UTF-8");
        if (task.callbackClass != null) {
            if (task.callbackClass == String.class) {
                return text;
            }
            return objectMapper.readValue(text, task.callbackClass);
        }
        switch (task.model) {
            case JSON:
                return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            case JSONArray:
                return new JSONArray(text);
            default:
                return text;
        }
    }
}
