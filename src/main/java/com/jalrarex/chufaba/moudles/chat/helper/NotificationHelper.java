/*
 * Posts a single system notification for incoming chat messages, keeping static counts of senders
 * and messages. showNotificationForId looks a message up by id and passes it to showNotification.
 * showNotification filters the message and builds the text from the fn attribute and the message
 * digest. It updates the counters through addSender, which switches the text to a summary once
 * more than one message has arrived. It then posts under a fixed notification id, so each new
 * message replaces the previous notification. The counters keep growing until reset is called.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.exceptions.EaseMobException;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.HashSet;

public class NotificationHelper {
    /**
     * A set, so a repeated sender name adds one to the message count but not to the sender count.
     */
    private static HashSet<String> sSenderNames = new HashSet();
    private static int sMessageCount = 0;

    /**
     * Two messages from "A" and one from "B" leave the message count at 3 and the sender count at
     * 2.
     */
    public static void addSender(String senderName) {
        sSenderNames.add(senderName);
        sMessageCount++;
    }

    public static void reset() {
        sMessageCount = 0;
        sSenderNames.clear();
    }

    public static int getMessageCount() {
        return sMessageCount;
    }

    public static int getSenderCount() {
        return sSenderNames.size();
    }

    public static void showNotification(Context context, EMMessage msg) {
        // Skips null messages and any message that ConversationNames says carries the notify
        // attribute.
        if (msg != null && !ConversationNames.hasNotifyAttribute(msg)) {
            // Group chat messages notify only when ConversationNames classes them as group plan
            // messages; single chats always pass.
            if (msg.getChatType() != EMMessage.ChatType.GroupChat || ConversationNames.isGroupPlanMessage(msg)) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);
                String sMsg = ChatUtils.getMessageDigest(msg, context);
                if (msg.getType() == EMMessage.Type.TXT) {
                    // In text messages, any bracketed token of two or three characters, such as
                    // "[abc]", is replaced by a fixed placeholder.
                    sMsg = sMsg.replaceAll("\\[.{2,3}\\]", "[表情]");
                }

                String textMessage = "";
                String name = "";
                String fn = "";
                String fa = "";
                String from = msg.getFrom();

                try {
                    fn = msg.getStringAttribute("fn");
                    fa = msg.getStringAttribute("fa");
                } catch (EaseMobException e) {
                }

                // If reading fn threw, fn stays empty and the label is just the full-width colon.
                name = fn + "：";

                // A non-blank response text from ConversationNames takes the place of the message
                // digest.
                String isSystemMessage = ConversationNames.getResponseText(msg);
                if (!StringUtils2.isBlank(isSystemMessage)) {
                    textMessage = name + isSystemMessage;
                } else {
                    textMessage = name + sMsg;
                }

                builder.setTicker(textMessage);
                builder.setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(textMessage);
                // The sender is counted before the blank-from check below, so counters grow even
                // when no notification is posted.
                addSender(fn);
                // From the second message on, the content text becomes a summary, for example 2
                // contacts and 3 messages.
                if (getMessageCount() > 1) {
                    builder.setContentText(getSenderCount() + "个联系人，发来了" + getMessageCount() + "条消息");
                } else {
                    builder.setContentText(textMessage);
                }

                // Without a sender id nothing is posted, although the counters have already been
                // updated.
                if (StringUtils2.isBlank(from)) {
                    return;
                }

                Intent intent = new Intent(context, ChatActivity.class);
                // Group chats open ChatActivity by group id taken from the message's recipient.
                // Single chats pass the sender id with fn and fa as tn and ta, and "kefu1" hides
                // the profile.
                if (msg.getChatType() == EMMessage.ChatType.GroupChat) {
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    String groupId = msg.getTo();
                    if (!StringUtils2.isBlank(groupId)) {
                        intent.putExtra("groupId", groupId);
                    }
                } else {
                    intent.putExtra("tn", fn);
                    intent.putExtra("to_user_id", from);
                    intent.putExtra("ta", fa);
                    if (from.equals("kefu1")) {
                        intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
                    }
                }

                // Request code 11 with FLAG_ONE_SHOT makes the pending intent usable once.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, intent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
                // Cancelling id 11 before notifying under the same id replaces any earlier
                // notification instead of stacking a new one.
                notificationManager.cancel(11);
                notificationManager.notify(11, notification);
                EMNotifier.getInstance(context).notifyOnNewMsg();
            }
        }
    }

    /**
     * Needs a context and a non-blank id. If the lookup finds no message, the null check in
     * showNotification ends the call.
     */
    public static void showNotificationForId(Context context, String msgId) {
        if (context != null && !StringUtils2.isBlank(msgId)) {
            EMMessage msg = EMChatManager.getInstance().getMessage(msgId);
            showNotification(context, msg);
        }
    }
}
