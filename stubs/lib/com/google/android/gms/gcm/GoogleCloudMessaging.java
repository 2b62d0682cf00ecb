/*
 * Stand-in for GCM's GoogleCloudMessaging (play-services-gcm, not served by Maven Central): only
 * the scope name the app passes when it asks for a token.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
