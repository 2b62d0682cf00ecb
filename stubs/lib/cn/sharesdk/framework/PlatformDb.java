/*
 * Stand-in for ShareSDK's PlatformDb (not served by Maven Central): the signed-in account a
 * platform holds. In this stand-in no account is ever signed in, so every value is empty until
 * the platform stores one.
 */
package cn.sharesdk.framework;

public class PlatformDb {

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userIcon = "";
    private long expiresTime;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    void clear() {
        token = "";
        userId = "";
        userName = "";
        userIcon = "";
        expiresTime = 0L;
    }
}
