/*
 * Part of the stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm and
 * the instance ID API, which Maven Central does not serve). Push can't be had here: the
 * stand-in classes record every call in this in-memory list and do nothing else.
 */
package com.google.android.gms.gcm;

import java.util.ArrayList;
import java.util.List;

public final class PushRecord {

    private static final List<String> calls = new ArrayList<String>();

    private PushRecord() {
    }

    public static synchronized void record(String call) {
        calls.add(call);
    }

    public static synchronized List<String> getRecordedCalls() {
        return new ArrayList<String>(calls);
    }
}
