/*
 * Part of the stand-in for AMap's old location API (not served by Maven Central): the error
 * record of an AMapLocation; code 0 means no error.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {

    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
