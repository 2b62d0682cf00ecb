package com.jalrarex.pushservice.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.jalrarex.pushservice.common.PushConfig;

import org.json.JSONObject;

public class GcmService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Any failure, such as a missing "data" extra, invalid JSON or an unset callback, is
        // printed and the message is dropped.
        try {
            logMessage("Received GCM Message: " + data.getString("data"));
            String text = data.getString("data");

            // The "data" extra must hold a JSON object string, not an array.
            final JSONObject dataJson = new JSONObject(text);

            // The callback receives {"data":{...},"psid":...,"title":...}.
            JSONObject newBody = new JSONObject();

            newBody.put("data", dataJson);

            newBody.put("psid", data.getString("psid"));
            newBody.put("title", data.getString("title"));


            // pushCallBack is set by PushConfig.init and must be set before messages arrive.
            PushConfig.pushCallBack.onRecivedMessage(this, newBody.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called if GCM server deletes the pending messages. Can happen if:
     * - too many messages are stored on the server.
     * - the device hasn't connection for a long time.
     */
    @Override
    public void onDeletedMessages() {
        logMessage("Deleted messages on server");
    }

    /**
     * Called when the GCM server confirms receipt of an upstream message.
     */
    @Override
    public void onMessageSent(String msgId) {
        logMessage("Upstream message sent. Id=" + msgId);
    }

    /**
     * Called if there was an error sending an upstream message.
     */
    @Override
    public void onSendError(String msgId, String error) {
        logMessage("Upstream message send error. Id=" + msgId + ", error" + error);

    }

    private void logMessage(String msg) {

    }


}
