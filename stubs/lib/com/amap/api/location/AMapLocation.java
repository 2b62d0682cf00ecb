/*
 * Stand-in for AMap's old location API (com.amap.api.location.AMapLocation, from the AMap
 * location SDK of the LocationManagerProxy era, which Maven Central does not serve): a location
 * fix with its city and an error record (error code 0 means the fix is good).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private String city;
    private AMapLocException exception = new AMapLocException(0, "success");

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public void setAMapException(AMapLocException exception) {
        this.exception = exception;
    }
}
