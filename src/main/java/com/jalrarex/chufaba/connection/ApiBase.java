/*
 * Sends every HTTP request for the connection classes through one shared asynchronous client,
 * whose thread pool, timeout and user agent are set once in a static block when the class loads.
 * The get and post helpers turn relative paths into full URLs on ApiUrls.apiHost, log the request
 * and hand the response to the caller's handler. Subclasses call these helpers and adapt the
 * handler callbacks into their own result callbacks. Requests are cancelled either all at once for
 * a Context or one at a time through the RequestHandle each helper returns.
 */
package com.jalrarex.chufaba.connection;

import android.content.Context;

import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.UserAgentUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class ApiBase {
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * One client instance is shared by all subclasses and all threads, so the settings made in the
     * static block apply to every request.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // The queue is bounded at 50, so a burst of requests beyond it grows the pool past its
        // three core threads.
        BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(50);
        // The same factory names the pool threads and the threads started for rejected tasks, so
        // thread numbers run on across both.
        final ThreadFactory mThreadFactory = new HttpThreadFactory();
        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                mThreadFactory.newThread(r).start();
            }
        };
        // Three core threads, at most ten; extra threads die after 5 seconds idle. Threads beyond
        // three start only once the 50-slot queue is full. With ten busy and fifty queued, the
        // handler above runs the request on a thread of its own, so its callbacks still run.
        ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(3,10, 5, keepAliveUnit, sPoolWorkQueue, mThreadFactory, handler);
        client.setThreadPool(mThreadPoolExecutor);

        // Timeout in milliseconds, so 10000 is ten seconds.
        client.setTimeout(10000);
        client.setUserAgent(UserAgentUtils.getUserAgent());
    }

    /**
     * Posts a raw JSON string as the request body to the URL exactly as given; unlike the helpers
     * below, it adds no host prefix.
     */
    public static RequestHandle postJson(Context context, String url, String jsonEntity, JsonHttpResponseHandler responseHandler) {
        LogUtils.debug("Post_request_url", url);
        LogUtils.debug("jsonEntity", jsonEntity);
        StringEntity se = null;
        try {
            // If UTF-8 were not supported, the exception is printed and se stays null, and that
            // null is what gets passed to post.
            se = new StringEntity(jsonEntity, HTTP.UTF_8);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        return client.post(context, url, se, "application/json", responseHandler);
    }

    public static RequestHandle postJsonParams(Context context, String url, RequestParams requestParams, JsonHttpResponseHandler responseHandler) {
        LogUtils.debug("Post_request_url", ApiUrls.apiHost + url);
        // A URL that does not begin with "http" is taken as a path on the API host:
        // "/pois/submit_request" becomes apiHost + "/pois/submit_request", while a URL beginning
        // with "http" or "https" is used unchanged.
        return client.post(context, !url.startsWith("http") ? ApiUrls.apiHost + url : url, requestParams, responseHandler);
    }

    public static RequestHandle postTextParams(Context context, String url, RequestParams requestParams, TextHttpResponseHandler responseHandler) {
        LogUtils.debug("Post_request_url", ApiUrls.apiHost + url);
        return client.post(context, !url.startsWith("http") ? ApiUrls.apiHost + url : url, requestParams, responseHandler);
    }

    public static RequestHandle getJson(Context context, String url, RequestParams requestParams, JsonHttpResponseHandler responseHandler) {
        LogUtils.debug("Get_request", "url:" + ApiUrls.apiHost + url);
        return client.get(context, !url.startsWith("http") ? ApiUrls.apiHost + url : url, requestParams, responseHandler);
    }

    public static RequestHandle getText(Context context, String url, RequestParams requestParams, TextHttpResponseHandler responseHandler) {
        LogUtils.debug("Get_request", "url:" + ApiUrls.apiHost + url);
        return client.get(context, !url.startsWith("http") ? ApiUrls.apiHost + url : url, requestParams, responseHandler);
    }

    public static void cancel(Context context) {
        // Cancels every request started with this Context; passing true lets the library interrupt
        // requests that are already running.
        client.cancelRequests(context, true);
    }

    /**
     * A null handle is ignored; otherwise the cancel runs on a new thread, not on the caller's
     * thread.
     */
    public static void cancel(RequestHandle handle) {
        if (handle != null) {
            new CancelThread(handle).start();
        }
    }

    private static class CancelThread extends Thread {
        private final RequestHandle handle;
        private CancelThread(RequestHandle handle) {
            this.handle = handle;
        }
        @Override
        public void run() {
            if (handle != null) {
                handle.cancel(true);
            }
        }
    }

    /**
     * Gives threads the names "Http Thread #1", "#2" and so on; the AtomicInteger keeps the
     * numbers distinct when threads are created concurrently.
     */
    private static class HttpThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Http Thread #"+threadCounter.getAndIncrement());
        }
    }
}
