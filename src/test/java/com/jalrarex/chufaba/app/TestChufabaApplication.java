package com.jalrarex.chufaba.app;

import com.facebook.soloader.SoLoader;

/**
 * The app as Robolectric starts it: Fresco's SoLoader finds no native library folder on the JVM,
 * so it is put in test mode before the app's own onCreate runs.
 */
public class TestChufabaApplication extends ChufabaApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
