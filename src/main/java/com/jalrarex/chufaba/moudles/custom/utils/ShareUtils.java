/*
 * Opens the share dialog for a topic, filling in the title, description, link and image, and
 * attaches a chat message built from the same data. The dialog is configured fully before show is
 * called. A completed share logs a "topic_share" analytics event.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareUtils {

    public static void onShare(final Context context, String title, String desc,
                               String url, String imageUrl) {
        final RepostDialog repostDialog = new RepostDialog(context, false, true);
        // Only completion is acted on. Errors and cancellations fall through empty handlers, so no
        // event is logged for them.
        repostDialog.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                MobclickAgent.onEvent(context, "topic_share");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        // The same url goes in as the link, the site and the site URL.
        repostDialog.setUrl(url);
        repostDialog.setSite(url);
        repostDialog.setSiteUrl(url);
        repostDialog.setTitle(title);
        repostDialog.setText(desc);

        repostDialog.setImageUrl(imageUrl);
        ChatMessage message = new ChatMessage();
        message.setTitle(title);
        // The chat message gets an empty subtitle rather than desc.
        message.setSubTitle("");
        message.setResourceType(ResourceType.TOPIC);
        message.setUrl(url);
        message.setImage(imageUrl);

        repostDialog.setChatMessage(message);
        repostDialog.show();
    }
}
