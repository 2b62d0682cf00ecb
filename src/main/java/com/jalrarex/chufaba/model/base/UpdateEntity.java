/*
 * Plain holder for update-check results: url, version numbers, details and force or normal update
 * flags.
 */
package com.jalrarex.chufaba.model.base;

public class UpdateEntity {

    public String url;
    public int minVersion;
    public int serverVersion;
    public int nowVersion;
    public String details;
    public boolean needForceUpdate;
    public boolean needUpdate;
}
