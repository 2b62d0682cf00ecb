/*
 * Stand-in for the Easemob chat SDK's EMValueCallBack (not served by Maven Central): the outcome
 * of a chat request that returns a value.
 */
package com.easemob;

public interface EMValueCallBack<T> {

    void onSuccess(T value);

    void onError(int code, String message);
}
