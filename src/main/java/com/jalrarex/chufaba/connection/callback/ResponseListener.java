/*
 * Receives a result as both a list value and an object value, or an error with its status code.
 */
package com.jalrarex.chufaba.connection.callback;

public interface ResponseListener<T, T1> {
    void onResult(int statusCode, T resultList, T1 resultObject);
    void onError(int statusCode, Throwable error);
}
