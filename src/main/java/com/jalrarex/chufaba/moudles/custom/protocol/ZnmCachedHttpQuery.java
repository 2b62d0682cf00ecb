/*
 * Signs each GET or POST query URL, then answers it either from a shared ACache store or from the
 * network. A cache key is the MD5 of the URL after replaceUrl strips the network, carrier, sign,
 * sysver and appver parameters, so requests differing only in those parameters share one entry.
 * doGetQuery serves cached text when offline or for certain place paths; otherwise it calls
 * asyncGet with MyCallBack. That callback stores successful bodies with a path-dependent lifetime
 * and falls back to the cache on failure. The callback reads the outer urlString when it runs, so
 * each instance tracks only its most recent query URL.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.utils.ACache;
import com.jalrarex.chufaba.moudles.custom.utils.MD5Util;
import com.jalrarex.common.utils.NetUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 增加了拼装签名串，并且使用一个ACACHE对象来进行缓存
 */
public class ZnmCachedHttpQuery<T extends BaseBean> extends ZnmHttpQuery<T> {
    /**
     * Results are posted to the main looper, so notifyQueryFinish and the listener run on the UI
     * thread even though MyCallBack is invoked from the HTTP client.
     */
    protected Handler mainHandler;
    /**
     * Built from the application context rather than the constructor's context, so every instance
     * reads and writes the same store.
     */
    private ACache mCache;
    /**
     * Signed URL of the latest doGetQuery call. Every cache key in this class, including the ones
     * the callbacks compute later, is derived from this value.
     */
    private String urlString;
    private String cacheKey;
    private Context context;

    public ZnmCachedHttpQuery(Context context, Class<T> clazz, BaseHttpQuery.OnQueryFinishListener<T> listener) {
        super(context, clazz, listener);
        this.mainHandler = new Handler(context.getMainLooper());
        this.mCache = ACache.get(ChufabaApplication.getContext());
        this.context = context;
    }

    /**
     * Returns true only when the signed and normalized URL contains "custom/TripPlaceCity". It
     * never reads mCache, so the result depends on the path alone.
     */
    public boolean isCacheExist(String url) {
        if (replaceUrl(url + "&sign=" + doGetSecret(url, null)).contains("custom/TripPlaceCity")) {
            return true;
        }
        return false;
    }

    @Override
    public void doGetQuery(String protocol) {
        // The sign is appended before any key is built, and replaceUrl later removes "&sign=" and
        // everything after it, so the signature never reaches the cache key. The protocol string
        // must already contain a "?" query, because the sign is appended with "&".
        protocol += "&sign=" + doGetSecret(protocol, null);
        setQueryUrl(protocol);
        urlString = protocol;
        // When offline with non-empty cached text, the cached answer is delivered without a
        // request. When offline with nothing cached, control falls through to the network path,
        // and MyCallBack.onFailure reports the error.
        if (!NetUtil.detect(ChufabaApplication.getContext()) && !TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                }
            });
        } else {
            // Cache-first paths: even when online, these place and city queries return cached text
            // if present and skip the network. Entries for recommendplace and TripPlaceCity are
            // stored for only one day, which limits how stale they can be.
            if (replaceUrl(urlString).contains("tripplace?") ||
                    replaceUrl(urlString).contains("TripPlaceCity?") || replaceUrl(protocol).contains("custom/recommendplace") || replaceUrl(protocol).contains("custom/TripPlace?user_id")) {
                if (!TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                        }
                    });
                    // Without this return, a network request would still be made and the listener
                    // would be notified twice.
                    return;
                }
            }
            asyncGet(protocol, null, new MyCallBack());
        }
    }

    @Override
    public void doGetQuery(String path, boolean isPost) {
        path += "&sign=" + doGetSecret(path, null);
        setQueryUrl(path);
        urlString = path;
        if (!NetUtil.detect(ChufabaApplication.getContext()) && !TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                }
            });
        } else {
            if (replaceUrl(urlString).contains("tripplace?") ||
                    replaceUrl(urlString).contains("custom/TripPlaceCity") || replaceUrl(path).contains("custom/recommendplace")) {
                if (!TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                        }
                    });
                    return;
                }
            }
            asyncGet(path, null, isPost, new MyCallBack());
        }
    }

    /**
     * Example: "a?x=1&network=wifi&carrier=c&id=5&sign=abc" becomes
     * "a?x=1&carrier=c&id=5&sign=abc", then "a?x=1&id=5&sign=abc", then "a?x=1&id=5&". The sysver
     * and appver patterns are greedy, so each removes everything from its parameter up to the last
     * "&".
     */
    public String replaceUrl(String url) {
        url.replaceAll("&network=.*?&", "&")
                .replaceAll("&carrier=.*?&", "&")
                .replaceAll("&sign=.*", "&")
                .replaceAll("&sysver=.*&", "&")
                .replaceAll("&appver=.*&", "&");
        return url.replaceAll("&network=.*?&", "&")
                .replaceAll("&carrier=.*?&", "&")
                .replaceAll("&sign=.*", "&")
                .replaceAll("&sysver=.*&", "&")
                .replaceAll("&appver=.*&", "&");
    }

    /**
     * Same normalization plus a greedy order_id rewrite. "…&order_id=42&k=1&" becomes
     * "…&order_id=0&", so route responses for any order id also land under one shared key.
     */
    String replaceOrderID(String url) {
        return url.replaceAll("&network=.*?&", "&")
                .replaceAll("&carrier=.*?&", "&")
                .replaceAll("&sign=.*", "&")
                .replaceAll("&sysver=.*&", "&")
                .replaceAll("&appver=.*&", "&")
                .replaceAll("&order_id=.*&", "&order_id=0&");
    }

    private class MyCallBack extends BaseHttpQuery.MyCallBack {
        @Override
        public void onFailure(Request call, final IOException exception) {
            // Setting isCompleted inside the lock marks the query as answered before any result is
            // posted.
            synchronized (this) {
                isCompleted = true;
                // On network failure, cached text takes priority. The listener gets onError(1234,
                // message) only when the cache is empty.
                if (!TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_queryFinishListener != null) {
                                _queryFinishListener.onError(1234, exception.getMessage());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onResponse(Response response) throws IOException {
            synchronized (this) {
                isCompleted = true;
                // A body is used only when the HTTP status is successful and isTimeout is not set.
                // Every other case goes to the cache-or-error branch.
                if (response.isSuccessful() && !isTimeout) {
                    final String body = response.body().string();
                    // A body containing "Parse error" is ignored in favour of existing cached text
                    // and is not stored. If nothing is cached, that body is stored and delivered
                    // like any other.
                    if (body.contains("Parse error") && !TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                            }
                        });
                    } else {
                        if (replaceUrl(urlString).contains("route?route_hash") || replaceUrl(urlString).contains("daliysByRoute")) {
                            // 365 × 86400 = 31,536,000 seconds. Route bodies are stored under both
                            // the normalized key and the order_id=0 key, so later lookups through
                            // either form find them.
                            mCache.put(MD5Util.toMD5(replaceUrl(urlString)), body, 365 * 60 * 60 * 24);
                            mCache.put(MD5Util.toMD5(replaceOrderID(urlString)), body, 365 * 60 * 60 * 24);
                        } else {
                            if (replaceUrl(urlString).contains("tripapi/downloadRoute")) {
                                // The downloadRoute body is filed under the key of the matching
                                // "route" URL, so a later route request can be answered from it.
                                mCache.put(MD5Util.toMD5(replaceUrl(urlString).replace("downloadRoute", "route")), body, 365 * 60 * 60 * 24);
                            } else {
                                if (replaceUrl(urlString).contains("custom/recommendplace") || replaceUrl(urlString).contains("custom/TripPlaceCity")) {
                                    // 86400 seconds, one day, which keeps the cache-first place
                                    // lists short-lived.
                                    mCache.put(MD5Util.toMD5(replaceUrl(urlString)), body, 60 * 60 * 24);
                                } else {
                                    // 365 × 2 × 86400 = 63,072,000 seconds, two years, the default
                                    // lifetime for other paths.
                                    mCache.put(MD5Util.toMD5(replaceUrl(urlString)), body, 365 * 2 * 60 * 60 * 24);
                                }
                            }
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyQueryFinish(body);
                            }
                        });
                    }
                } else {
                    // The unread body is closed to release the connection before falling back to
                    // cache or error.
                    response.body().close();
                    if (!TextUtils.isEmpty(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))))) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyQueryFinish(mCache.getAsString(MD5Util.toMD5(replaceUrl(urlString))));
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_queryFinishListener != null) {
                                    _queryFinishListener.onError(1234, "request failure or timeout, and cache is null");
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
