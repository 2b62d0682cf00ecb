/*
 * One push channel: id selects the provider in PushServiceFactory, and name is matched against the
 * device brand in PushConfig.init.
 */
package com.jalrarex.pushservice.common;

public class PushChannel {

    public int id;

    public String appId;
    public String appKey;
    public String name;

    public PushChannel(int id, String name, String appId, String appKey) {
        this.id = id;
        this.appId = appId;
        this.appKey = appKey;
        this.name = name;
    }

    public PushChannel() {
    }
}
