/*
 * Receives one parsed response with its status code, or a failure whose throwable may be null.
 */
package com.jalrarex.chufaba.connection.callback;

public interface ResultCallback<Response> {

    void onSuccess(int statusCode, Response response);

    void onFailure(int statusCode, Throwable throwable);
}
