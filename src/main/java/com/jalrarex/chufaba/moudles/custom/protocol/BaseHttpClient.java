/*
 * One shared OkHttp client for the protocol layer, built once by the private constructor and
 * returned by getDefaultInstance. The constructor puts a CookieManager over the persistent cookie
 * store on this client and also makes it the process-wide default CookieHandler. It sets an SSL
 * socket factory that uses the default trust managers. It fixes a 5 s connect, 10 s read and 5 s
 * write timeout and turns off retry on connection failure.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class BaseHttpClient extends OkHttpClient {

    /**
     * Created eagerly when the class loads, so the process-wide CookieHandler is replaced the
     * first time any code touches this class.
     */
    private static BaseHttpClient defaultInstance = new BaseHttpClient();
    /**
     * Static, yet assigned by the constructor; this client's socket factory comes from the context
     * it holds.
     */
    static SSLContext sslContext = null;

    private BaseHttpClient() {
        CookieManager cookieManager = new CookieManager(PersistentCookieStore
                .getInstance(), CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        setCookieHandler(cookieManager);

        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Default trust managers, so server certificates are verified
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        setSslSocketFactory(sslContext.getSocketFactory());
        // Setting request connection timeout
        setConnectTimeout(5L, TimeUnit.SECONDS);
        // Setting request read timeout
        setReadTimeout(10L, TimeUnit.SECONDS);
        // Setting request write timeout
        setWriteTimeout(5L, TimeUnit.SECONDS);
        // Setting request does not retry on connection failure
        setRetryOnConnectionFailure(false);
    }

    public static BaseHttpClient getDefaultInstance() {
        return defaultInstance;
    }

}
