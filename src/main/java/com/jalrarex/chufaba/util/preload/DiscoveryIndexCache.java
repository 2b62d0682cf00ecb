/*
 * All state is static under the class lock: preload starts one request for page 0, finish hands
 * its answer to a waiting request or stores it, and request takes what is stored, leaving the
 * store empty.
 */
package com.jalrarex.chufaba.util.preload;

import android.content.Context;

import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVOV2;

/**
 * Holds the first page of the discovery index, requested ahead (during the splash screen) so the
 * discovery screen can show it at once. The page is handed out once; a request that comes while
 * the preload is still running gets it when it arrives.
 */
public class DiscoveryIndexCache {

    public interface DiscoveryCallback extends ResultCallback<DiscoveryIndexVOV2> {
    }

    /**
     * Set from preload until finish; meanwhile preload does nothing and request parks its callback
     * in waiting.
     */
    private static boolean loading = false;
    private static boolean loaded = false;
    private static int status;
    private static DiscoveryIndexVOV2 index;
    private static Throwable error;
    /**
     * Only one waiter is kept; a second request during the same preload replaces the first.
     */
    private static DiscoveryCallback waiting;

    public static synchronized void preload(Context context) {
        if (loading) {
            return;
        }
        loading = true;
        loaded = false;
        index = null;
        error = null;
        ChufabaApi.getDiscoveryIndexV2(context, 0, new ResultCallback<DiscoveryIndexVOV2>() {
            @Override
            public void onSuccess(int statusCode, DiscoveryIndexVOV2 result) {
                finish(statusCode, result, null);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // deliver picks onFailure only for a non-null throwable, so a failure without one
                // is given an exception carrying the status.
                finish(statusCode, null, throwable == null ? new Exception("discovery index: " + statusCode) : throwable);
            }
        });
    }

    private static void finish(int statusCode, DiscoveryIndexVOV2 result, Throwable throwable) {
        DiscoveryCallback callback;
        synchronized (DiscoveryIndexCache.class) {
            loading = false;
            callback = waiting;
            waiting = null;
            // An answer handed to a waiter is not stored, so the next request gets onSuccess(0,
            // null).
            if (callback == null) {
                loaded = true;
                status = statusCode;
                index = result;
                error = throwable;
            }
        }
        // Called outside the synchronized block, so the callback's work does not hold the class
        // lock.
        if (callback != null) {
            deliver(callback, statusCode, result, throwable);
        }
    }

    /**
     * Hands the preloaded page to the callback; with nothing preloaded the callback gets a null
     * page.
     */
    public static void request(DiscoveryCallback callback) {
        int statusCode;
        DiscoveryIndexVOV2 result;
        Throwable throwable;
        synchronized (DiscoveryIndexCache.class) {
            if (loading) {
                waiting = callback;
                return;
            }
            // With nothing stored this yields status 0, a null page and no error, which deliver
            // turns into onSuccess(0, null).
            statusCode = loaded ? status : 0;
            result = index;
            throwable = loaded ? error : null;
            loaded = false;
            index = null;
            error = null;
        }
        deliver(callback, statusCode, result, throwable);
    }

    private static void deliver(DiscoveryCallback callback, int statusCode, DiscoveryIndexVOV2 result, Throwable throwable) {
        if (throwable != null) {
            callback.onFailure(statusCode, throwable);
        } else {
            callback.onSuccess(statusCode, result);
        }
    }

    /**
     * loading is left unchanged, so a preload in flight still stores its answer when it arrives.
     */
    public static synchronized void clear() {
        loaded = false;
        index = null;
        error = null;
        waiting = null;
    }
}
