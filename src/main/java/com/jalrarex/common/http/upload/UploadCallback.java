/*
 * Callbacks for an upload starting, failing with an error code and finishing.
 */
package com.jalrarex.common.http.upload;

public interface UploadCallback {
    public void onStart();

    public void onError(int errorCode);

    public void onFinish();
}
