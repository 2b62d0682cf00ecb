/*
 * Binds the version details inside an update check response. All four values are kept as plain
 * strings, including both version fields, and this class does no parsing or comparison of them.
 * Unknown keys are ignored.
 */
package com.jalrarex.chufaba.model.updateInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The latest app version and the oldest one still allowed, both as "x.y.z".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "version_code",
        "min_version",
        "download_url",
        "details"
})
public class Data {

    // A string, not a number; any ordering of versions has to parse it first.
    @JsonProperty("version_code")
    private String versionCode;
    @JsonProperty("min_version")
    private String minVersion;
    // Passed through as-is; nothing here checks that it is a well-formed URL.
    @JsonProperty("download_url")
    private String downloadUrl;
    @JsonProperty("details")
    private String details;

    public Data() {
    }

    @JsonProperty("version_code")
    public String getVersionCode() {
        return versionCode;
    }

    @JsonProperty("min_version")
    public String getMinVersion() {
        return minVersion;
    }

    @JsonProperty("download_url")
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @JsonProperty("details")
    public String getDetails() {
        return details;
    }
}
