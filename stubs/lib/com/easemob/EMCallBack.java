/*
 * Stand-in for the Easemob chat SDK's EMCallBack (com.easemob, the Easemob IM SDK, which Maven
 * Central does not serve): the outcome of a chat request such as login or sending a message.
 */
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
