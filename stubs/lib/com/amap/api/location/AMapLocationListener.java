/*
 * Stand-in for AMap's old location listener (com.amap.api.location.AMapLocationListener, not
 * served by Maven Central): a platform LocationListener that also receives AMap fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
