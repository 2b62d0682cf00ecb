/*
 * Wraps the AMap LocationManagerProxy to get network-based positions, once or repeatedly, and
 * reports them through LocationChangeCallBack. Each request creates a listener that holds the
 * callback weakly. It copies each successful fix into a shared PositionVO read through getLocation
 * and gives the caller a fresh copy with the city name. One-shot requests stop after their first
 * result; periodic ones stop after repeated failures. The request methods carry @CheckPermission
 * for both location permissions, and getContext exposes the stored Context through
 * ContextProvider.
 */
package com.jalrarex.chufaba.app;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.sxu.permission.CheckPermission;
import com.sxu.permission.ContextProvider;

import java.lang.ref.WeakReference;

/**
 * 地图定位方法
 */
@SuppressWarnings("deprecation") public class MapLocationManager implements ContextProvider {

    /**
     * Interval passed to requestLocationData for periodic requests; one-shot requests pass -1
     * instead.
     */
    private static final int LOCATION_MIN_TIME = 1000;
    /**
     * Minimum distance passed with every request.
     */
    private static final int LOCATION_MIN_DISTANCE = 15;
    private Context context;
    private final PositionVO mCurPosition = new PositionVO();
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Failure count shared by all listeners of this manager; reset only when a new request starts.
     */
    private int mLocateCounter = 0;

    public MapLocationManager(Context context) {
        this.context = context;
        // Without a Context no proxy is created, and every request then does nothing.
        if (context != null && mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(context);
            /* false 表示纯网络定位，不使用 GPS */
            mLocationManagerProxy.setGpsEnable(false);
        }
    }

    public void requestLocationOnce(LocationChangeCallBack locationChangeCallBack) {
        // Uses the Context given to the constructor; a null callback starts nothing.
        requestLocationOnce(context, locationChangeCallBack);
    }

    /**
     * 只调用一次定位
     */
    @CheckPermission(permissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, permissionDesc = "没有定位权限不能获取当前位置", settingDesc = "快去设置中开启定位权限") public void requestLocationOnce(Context context, LocationChangeCallBack locationChangeCallBack) {
        if (locationChangeCallBack != null) {
            /* 参数 -1 表示只定位一次 */
            requestLocation(-1, locationChangeCallBack);
        }
    }

    @CheckPermission(permissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, permissionDesc = "没有定位权限不能获取当前位置", settingDesc = "快去设置中开启定位权限") public static void requestLocationOnce2(Context context, LocationChangeCallBack locationChangeCallBack) {
    }

    /**
     * 定时调用定位服务
     */
    @CheckPermission(permissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, permissionDesc = "没有定位权限不能获取当前位置", settingDesc = "快去设置中开启定位权限") public void requestLocationPeriod(LocationChangeCallBack locationChangeCallBack) {
        if (locationChangeCallBack != null) {
            /* 按 LOCATION_MIN_TIME 的间隔定时定位 */
            requestLocation(LOCATION_MIN_TIME, locationChangeCallBack);
        }
    }

    /**
     * @param time 小于0时只定位一次，定位结束后停止；大于等于0时按该间隔持续定位
     */
    private void requestLocation(int time, LocationChangeCallBack locationChangeCallBack) {
        if (mLocationManagerProxy != null) {
            mLocateCounter = 0;
            AMapLocationListenerWrapper aMapLocListener = new AMapLocationListenerWrapper(time, locationChangeCallBack);
            // Each call registers a new listener, so calling again before the previous one stops
            // leaves both running and sharing mLocateCounter.
            mLocationManagerProxy.requestLocationData("lbs", time, LOCATION_MIN_DISTANCE, aMapLocListener);
        }
    }

    /**
     * 获取最新的位置信息
     */
    public PositionVO getLocation() {
        // Returns the same object on each call; successful fixes overwrite its latitude and
        // longitude in place, and nothing here sets its city name.
        return mCurPosition;
    }

    @Override public Context getContext() {
        return context;
    }

    private class AMapLocationListenerWrapper implements AMapLocationListener {
        private final WeakReference<LocationChangeCallBack> mRef;
        private final int mTime;

        AMapLocationListenerWrapper(int time, LocationChangeCallBack locationChangeCallBack) {
            // Held weakly, so once nothing else refers to the callback the listener ignores
            // results but stays registered.
            mRef = new WeakReference<>(locationChangeCallBack);
            mTime = time;
        }

        @Override public void onLocationChanged(AMapLocation aMapLocation) {
            LocationChangeCallBack callBack = mRef.get();
            // For a one-shot request the reference is cleared on the first call, so later calls to
            // this listener find no callback and do nothing.
            if (mTime < 0) {
                mRef.clear();
            }
            if (callBack != null) {
                // A fix counts as successful only when an exception object is present and its
                // error code is 0; a null location or a missing exception takes the failure path.
                if (aMapLocation != null && aMapLocation.getAMapException() != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                    mCurPosition.latitude = aMapLocation.getLatitude();
                    mCurPosition.longitude = aMapLocation.getLongitude();
                    // The caller gets a separate copy that also carries the city, so changing it
                    // leaves mCurPosition untouched.
                    PositionVO curPoisition = new PositionVO();
                    curPoisition.latitude = mCurPosition.latitude;
                    curPoisition.longitude = mCurPosition.longitude;
                    curPoisition.cityName = aMapLocation.getCity();
                    callBack.onLocationChange(curPoisition);
                    if (mTime < 0 && mLocationManagerProxy != null) {
                        /* 不定时 定位成功就要销毁 */
                        mLocationManagerProxy.removeUpdates(this);
                    }
                } else {
                    mLocateCounter++;
                    /* 定位失败超过三次，或只定位一次时，回调失败并停止定位 */
                    if (mLocateCounter > 3 || mTime < 0) {
                        callBack.onLocateFail();
                        if (mLocationManagerProxy != null) {
                            mLocationManagerProxy.removeUpdates(this);
                        }
                    }
                }
            }
        }

        @Override public void onLocationChanged(Location location) {
            LocationChangeCallBack callBack = mRef.get();
            // Clearing here means any later AMap callback to this listener finds no callback and
            // does nothing.
            mRef.clear();
        }

        @Override public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override public void onProviderEnabled(String s) {

        }

        @Override public void onProviderDisabled(String s) {

        }
    }

    /**
     * Destroys the AMap proxy, ending location updates for this manager.
     */
    public void destory() {
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.destroy();
        }
    }

    /**
     * onLocationChange receives a new PositionVO for each fix; onLocateFail is called right before
     * the listener's updates are removed.
     */
    public interface LocationChangeCallBack {
        public void onLocationChange(PositionVO mPositionVO);

        public void onLocateFail();
    }

}
