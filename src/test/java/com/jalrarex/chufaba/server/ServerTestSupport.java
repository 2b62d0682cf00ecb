package com.jalrarex.chufaba.server;

import org.junit.rules.ExternalResource;

/**
 * Starts the server stand-in (stubs/server, StubServer) once per JVM for the tests that talk to
 * the server. As a rule it also resets what the server holds before each test:
 *
 * <pre>@Rule public ServerTestSupport server = new ServerTestSupport();</pre>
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
}
