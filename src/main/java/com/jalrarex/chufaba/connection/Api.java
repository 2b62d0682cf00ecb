package com.jalrarex.chufaba.connection;

/**
 * Groups the host settings of the API; {@link ApiUrls} is {@code connection.callback.ApiUrls}.
 */
public class Api {

    public static class ApiUrls extends com.jalrarex.chufaba.connection.callback.ApiUrls {
    }
}
