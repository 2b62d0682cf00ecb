/*
 * Stand-in for AMap's old location API entry point (com.amap.api.location.LocationManagerProxy,
 * not served by Maven Central). No positioning service is reached: the location handed to the
 * listener comes from a setting.
 *
 * Setting: the system property "chufaba.location" as "latitude,longitude,city", default
 * "39.9042,116.4074,北京市". A value that can't be read gives the listener a failed fix (error
 * code 1) instead.
 *
 * requestLocationData posts a fix to the listener on the main thread; with a minTime of 0 or
 * more it repeats every minTime ms (at least 1 s) until removeUpdates or destroy. The provider
 * name, the distance and the GPS switch are recorded only.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

    public static final String SETTING = "chufaba.location";
    public static final String DEFAULT_LOCATION = "39.9042,116.4074,北京市";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();
    private boolean gpsEnable = true;

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void setGpsEnable(boolean enable) {
        this.gpsEnable = enable;
    }

    public void requestLocationData(String provider, final long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        if (listener == null) {
            return;
        }
        removeUpdates(listener);
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (requests.get(listener) != this) {
                    return;
                }
                if (minTime < 0) {
                    requests.remove(listener);
                } else {
                    handler.postDelayed(this, Math.max(1000L, minTime));
                }
                listener.onLocationChanged(currentLocation());
            }
        };
        requests.put(listener, delivery);
        handler.post(delivery);
    }

    public void removeUpdates(AMapLocationListener listener) {
        Runnable delivery = requests.remove(listener);
        if (delivery != null) {
            handler.removeCallbacks(delivery);
        }
    }

    public void destroy() {
        for (Runnable delivery : requests.values()) {
            handler.removeCallbacks(delivery);
        }
        requests.clear();
    }

    static AMapLocation currentLocation() {
        AMapLocation location = new AMapLocation("lbs");
        String value = System.getProperty(SETTING, DEFAULT_LOCATION);
        String[] parts = value.split(",", 3);
        try {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setCity(parts.length > 2 ? parts[2].trim() : "");
            location.setTime(System.currentTimeMillis());
        } catch (RuntimeException e) {
            location.setAMapException(new AMapLocException(1, "no location in " + SETTING + ": " + value));
        }
        return location;
    }
}
