package com.jalrarex.chufaba.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in (stubs/server, StubServer) once per JVM for the tests that talk to
 * the server. As a rule it also resets what the server holds before each test:
 *
 * <pre>@Rule public ServerTestSupport server = new ServerTestSupport();</pre>
 *
 * It also holds what every part's tests use: a request of the test's own straight to the server,
 * and a wait that runs the main looper while the app's requests are answered.
 */
public class ServerTestSupport extends ExternalResource {

    @Override
    protected void before() {
        start();
        StubServer.reset();
    }

    /** Starts the server if no test started it yet. */
    public static void start() {
        StubServer.start();
    }

    /** The verification code the server last "sent" by SMS to the phone. */
    public static String smsCode(String phone) {
        return StubServer.smsCode(phone);
    }

    /** A request of the test's own straight to the server (the other side of the app). */
    public static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + path
                + ("GET".equals(method) && form != null ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (!"GET".equals(method) && form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("body", text);
    }

    /** Runs the main looper, waiting for the server's answers, until the condition holds (or 10 s pass). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 10_000);
    }

    /** The same wait, giving up after the given milliseconds. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
