/*
 * Stand-in for LeanCloud's AVException (LeanCloud SDK, not served by Maven Central): an error
 * reported to a LeanCloud callback.
 */
package com.avos.avoscloud;

public class AVException extends Exception {

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
