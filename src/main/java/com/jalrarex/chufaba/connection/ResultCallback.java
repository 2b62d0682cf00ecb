package com.jalrarex.chufaba.connection;

/**
 * The request result callback under its older name; the API classes take
 * {@link com.jalrarex.chufaba.connection.callback.ResultCallback}, which this one is.
 */
public interface ResultCallback<Response> extends com.jalrarex.chufaba.connection.callback.ResultCallback<Response> {
}
