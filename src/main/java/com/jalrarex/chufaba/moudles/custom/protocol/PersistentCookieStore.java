/*
 * Implements java.net.CookieStore with an in-memory map from host to cookie name to cookie. The
 * map is mirrored into a private SharedPreferences file with one entry per cookie, keyed
 * "host|name" with a JSON value. Callers use the single instance from getInstance. Every public
 * method is synchronized and calls load first, which reads the saved entries once the application
 * context is available. add and remove write through to the preferences at once with apply, get
 * and getCookies leave out expired cookies, and removeAll clears both the map and the whole file.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrarex.chufaba.app.ChufabaApplication;

import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie store shared by the http client and the web pages. Cookies are kept by host and saved in
 * the application's preferences, so a login survives a restart.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "custom_cookie_prefs";

    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static PersistentCookieStore instance;

    /**
     * host -> (cookie name -> cookie)
     */
    private final Map<String, Map<String, HttpCookie>> cookies = new HashMap<>();
    /**
     * Set only after a successful read. Calls made before the application context exists keep
     * cookies in memory only and try loading again on the next call.
     */
    private boolean loaded;

    private PersistentCookieStore() {
    }

    public static synchronized PersistentCookieStore getInstance() {
        if (instance == null) {
            instance = new PersistentCookieStore();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        Context context = ChufabaApplication.getContext();
        // Null before the application context exists; callers then skip the preferences work.
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Reads the saved cookies once the application context exists.
     */
    private void load() {
        if (loaded) {
            return;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        loaded = true;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Keys are split at the first '|', so "a.com|sid" gives host "a.com". Keys with no
            // host part, such as "|sid" or keys without '|', and non-string values are skipped.
            int split = key.indexOf('|');
            if (split <= 0 || !(entry.getValue() instanceof String)) {
                continue;
            }
            HttpCookie cookie = decode((String) entry.getValue());
            // Values that cannot be decoded, and cookies that ran out while the app was closed,
            // are not put back in the map.
            if (cookie != null && !cookie.hasExpired()) {
                hostCookies(key.substring(0, split)).put(cookie.getName(), cookie);
            }
        }
    }

    private Map<String, HttpCookie> hostCookies(String host) {
        Map<String, HttpCookie> map = cookies.get(host);
        if (map == null) {
            // LinkedHashMap keeps a host's cookies in insertion order, so get returns them in that
            // order.
            map = new LinkedHashMap<>();
            cookies.put(host, map);
        }
        return map;
    }

    private static String hostOf(URI uri, HttpCookie cookie) {
        if (cookie != null && !TextUtils.isEmpty(cookie.getDomain())) {
            String domain = cookie.getDomain();
            // A leading dot of the domain is dropped, so ".a.com" and "a.com" share one map.
            // Without a domain the request host is used, and "" when there is neither.
            return domain.startsWith(".") ? domain.substring(1) : domain;
        }
        return uri != null && uri.getHost() != null ? uri.getHost() : "";
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            return;
        }
        load();
        // The key is only host and name, so a cookie with the same name and host but another path
        // replaces the earlier one.
        String host = hostOf(uri, cookie);
        SharedPreferences prefs = getPrefs();
        // An expired cookie, such as one sent with Max-Age 0 to delete it, removes the stored
        // cookie of that name instead of being saved.
        if (cookie.hasExpired()) {
            hostCookies(host).remove(cookie.getName());
            if (prefs != null) {
                prefs.edit().remove(host + "|" + cookie.getName()).apply();
            }
        } else {
            hostCookies(host).put(cookie.getName(), cookie);
            if (prefs != null) {
                prefs.edit().putString(host + "|" + cookie.getName(), encode(cookie)).apply();
            }
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        load();
        List<HttpCookie> result = new ArrayList<>();
        String host = uri != null && uri.getHost() != null ? uri.getHost() : "";
        for (Map.Entry<String, Map<String, HttpCookie>> entry : cookies.entrySet()) {
            String cookieHost = entry.getKey();
            // A host matches its own entry and the entries of its parent domains. "api.a.com" gets
            // the cookies of "api.a.com" and "a.com", but "a.com" does not get those of
            // "api.a.com".
            if (host.equals(cookieHost) || host.endsWith("." + cookieHost)) {
                for (HttpCookie cookie : entry.getValue().values()) {
                    if (!cookie.hasExpired()) {
                        result.add(cookie);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        load();
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> map : cookies.values()) {
            for (HttpCookie cookie : map.values()) {
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        load();
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            try {
                // Each host becomes an http URI with path "/"; a host the URI constructor rejects
                // is printed and left out.
                result.add(new URI("http", host, "/", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        load();
        if (cookie == null) {
            return false;
        }
        String host = hostOf(uri, cookie);
        Map<String, HttpCookie> map = cookies.get(host);
        // Removal goes by host and name only. The result is false when nothing was stored under
        // them, and then the preferences are not touched.
        boolean removed = map != null && map.remove(cookie.getName()) != null;
        SharedPreferences prefs = getPrefs();
        if (removed && prefs != null) {
            prefs.edit().remove(host + "|" + cookie.getName()).apply();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        load();
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // clear() empties the whole file, which this class uses only for cookies.
            prefs.edit().clear().apply();
        }
        return hadCookies;
    }

    private static String encode(HttpCookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            // The expiry is kept as a point in time, so the remaining age is right after a restart.
            long maxAge = cookie.getMaxAge();
            // For a maxAge of 3600 saved at time T, T + 3,600,000 is stored. -1 marks a session
            // cookie with no expiry; it is still saved, and so it outlives a restart.
            json.put("expires", maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000);
            return json.toString();
        } catch (Exception e) {
            // A failed encoding saves a value that decode cannot parse, so load skips that entry
            // later.
            return "";
        }
    }

    private static HttpCookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // name is required: JSON without it throws, and decode returns null. The other fields
            // fall back to defaults when absent.
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
            if (json.has("domain") && !json.isNull("domain")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (json.has("path") && !json.isNull("path")) {
                cookie.setPath(json.getString("path"));
            }
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            long expires = json.optLong("expires", -1);
            // Loading the example above 1800 seconds after T gives a maxAge of 1800. Past the
            // expiry the age clamps to 0, which HttpCookie treats as expired, so load drops the
            // cookie. A session cookie keeps HttpCookie's default maxAge of -1.
            if (expires >= 0) {
                cookie.setMaxAge(Math.max(0, (expires - System.currentTimeMillis()) / 1000));
            }
            return cookie;
        } catch (Exception e) {
            // Any parse error gives null, which load skips.
            return null;
        }
    }
}
