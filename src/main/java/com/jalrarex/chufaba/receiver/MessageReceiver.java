/*
 * Turns push-message broadcasts into notifications that open a screen when tapped. onReceive
 * stores the context, and handleMessage parses the JSON "message" extra. Its top-level title
 * becomes the notification text, its psid is kept in pushId, and the type and sub fields of its
 * nested data object pick an open* helper that builds the target Intent. Each helper hands that
 * Intent to showNotification. showNotification stamps it with the push id, takes a new
 * notification id from a counter in app storage, and chooses a direct or back-stacked pending
 * intent depending on whether the app is on top. The context and pushId fields must be set before
 * any helper runs.
 */
package com.jalrarex.chufaba.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.VO.FindItemVO;
import com.jalrarex.chufaba.model.enumType.NotificationSubType;
import com.jalrarex.chufaba.model.enumType.NotificationType;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive before handleMessage; every helper and showNotification read it to build
     * intents and get system services.
     */
    private Context context;
    /**
     * psid of the payload being handled, or 0 when the key is missing, since optInt falls back to
     * 0; showNotification sends it on as a string.
     */
    int pushId ;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            this.context = context;
            handleMessage(bundle);
        }
    }

    private void handleMessage(Bundle bundle) {

        LogUtils.error("GeTuiReceiver", "onGetMsgData");
        String payload = bundle.getString("message");


        // A missing or blank payload ends quietly with no notification.
        if (StringUtils2.isBlank(payload)) {
            return;
        }

        // A payload that is not valid JSON lands in the empty catch, so it is dropped with no
        // notification and no log.
        try {
            JSONObject jsonPayload = new JSONObject(payload);
            LogUtils.error("GeTuiReceiver", "" + jsonPayload);
            String msg = jsonPayload.optString("title");
            JSONObject json = jsonPayload.optJSONObject("data");
             pushId = jsonPayload.optInt("psid");
            // Without a data object nothing is shown, even when a title is present.
            if (json != null) {
                String url = json.optString("url");
                // optInt returns 0 for missing keys, so a payload without type or sub matches only
                // an enum constant whose value is 0, if there is one.
                int type = json.optInt("type");
                int id = json.optInt("id");
                json.optInt("from_user_id");
                int sub = json.optInt("sub");
                // Official notices open their own detail page; most social activity types share
                // the notification list; a type that matches no branch posts nothing.
                if (NotificationType.OFFICIAL.value() == type) {
                    openNotificationDetail(url, id, msg);
                } else if (NotificationType.FOLLOW.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.RECOMMEND.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.LIKE.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.COMMENT_JOURNAL.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.REPLY_COMMENT.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.COLLECT_JOURNAL.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.COMMENT_EVENT.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.RECOMMEND_JOURNAL.value() == type) {
                    // Recommendations dispatch again on sub, and the url field is passed on as the
                    // content address; an unknown sub posts nothing.
                    if (sub == NotificationSubType.JOURNAL.value()) {
                        openJournalDetail(url, msg);
                    } else if (sub == NotificationSubType.ROUTE.value()) {
                        openRouteDetail(url, msg);
                    } else if (sub == NotificationSubType.THEME.value()) {
                        openThemeDetail(url, msg);
                    } else if (sub == NotificationSubType.EVENT.value()) {
                        openFindEventComment(url, msg);
                    } else if (sub == NotificationSubType.POI_COMMENT.value()) {
                        openImpressionDetail(url, msg);
                    } else if (sub == NotificationSubType.ALBUM.value()) {
                        openFindEvent(url, msg);
                    } else if (sub == NotificationSubType.TOPIC.value()) {
                        openTopicDetail(url,msg);
                    } else if (sub == NotificationSubType.PRODUCT.value()) {
                        openProductDetail(url, msg);
                    }
                } else if (NotificationType.JOURNAL_LIKE.value() == type) {
                    openNotificationList(msg);
                } else if (NotificationType.INVITATION.value() == type) {
                    openPlanDetail(url, msg);
                }


            }
        } catch (JSONException e) {
        }
    }

    private boolean isAppInForeground(Context context) {

        // Get the Activity Manager
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        // The same top-task test as the alarm receiver; an empty task list counts as background.
        return !CommonUtils.isCollectionEmpty(tasks) && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());

    }

    /**
     * The detail screen gets the url, the notice id and the title, and the title is also the
     * notification text.
     */
    private void openNotificationDetail(String url, int id, String msg) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra("notification_url", url);
        intent.putExtra("notification_id", id);
        intent.putExtra("notification_title", msg);
        showNotification(msg, intent);
    }

    /**
     * The list screen gets no extras apart from the push id that showNotification adds.
     */
    private void openNotificationList(String msg) {
        Intent intent = new Intent(context, NotificationActivity.class);
        showNotification(msg, intent);
    }

    private void openProductDetail(String url, String msg) {
        Intent intent = new Intent(context, ProductDetailAcrivity.class);
        try {
            // For products the url field holds a JSON object with vendor and product_id. If it
            // does not parse, the stack trace is printed and the notification still goes out
            // without those extras.
            JSONObject json = new JSONObject(url);
            String vendor = json.optString("vendor");
            String productId = json.optString("product_id");
            intent.putExtra("vendor", vendor);
            intent.putExtra("product_id", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showNotification(msg, intent);
        LogUtils.warn("gotoProductDetail >", "gotoProductDetail :" + url + "   msg :" + msg);
    }

    private void openJournalDetail(String url, String msg) {
        Intent intent = new Intent(context, JournalDetailActivity.class);
        intent.putExtra("journal_url", url);
        showNotification(msg, intent);
    }

    private void openRouteDetail(String url, String msg) {
        Intent intent = new Intent(context, RoutesDetailActivity.class);
        // Route and theme screens receive a FindItemVO that carries only the url.
        FindItemVO item = new FindItemVO();
        item.url = url;
        intent.putExtra("find_item", item);
        showNotification(msg, intent);
    }

    private void openThemeDetail(String url, String msg) {
        Intent intent = new Intent(context, ThemesDetailActivity.class);
        FindItemVO item = new FindItemVO();
        item.url = url;
        intent.putExtra("find_item", item);
        showNotification(msg, intent);
    }

    private void openFindEventComment(String url, String msg) {
        Intent intent = new Intent(context, FindEventCommentActivity.class);
        intent.putExtra("find_event_url", url);
        showNotification(msg, intent);
    }

    private void openImpressionDetail(String url, String msg) {
        Intent intent = new Intent(context, ImpressionDetailActivity.class);
        intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, url);
        showNotification(msg, intent);
    }

    private void openFindEvent(String url, String msg) {
        Intent intent = new Intent(context, FindEventActivity.class);
        intent.putExtra(FindEventActivity.EXTRA_URL, url);
        showNotification(msg, intent);
    }

    private void openTopicDetail(String url,String title) {
        Intent intent = new Intent(context,TopicDetailActivity.class);
        intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_URL,url);
        // The push title serves both as the topic name extra and as the notification text.
        intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, title);
        showNotification(title,intent);
    }

    private void openPlanDetail(String url, String msg) {
        Intent intent = new Intent(context, PlanDetailActivity.class);
        // The invitation id is the text after the last slash: for "plans/123", lastIndex is 5 and
        // length 9, which gives "123". For "plans/" or a url with no slash, nothing is posted.
        int lastIndex = url.lastIndexOf('/');
        if (lastIndex >= 0 && (lastIndex < url.length() - 1)) {
            String id = url.substring(lastIndex + 1);
            intent.putExtra(PlanDetailActivity.PLAN_INVITATION_ID_EXTRA, id);
            showNotification(msg, intent);
        }
    }

    private void showNotification(String msg, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setTicker(msg);

        // Added to every target Intent here, so each helper does not have to set it.
        intent.putExtra("notify",""+pushId);
        int notificationId = nextMessageId();
        if (isAppInForeground(context)) {
            // Each message gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
            // the extras of a pending intent from another message.
            PendingIntent pt = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pt);
        } else {
            // Adds the back stack for the Intent (but not the Intent itself)
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addParentStack(NotificationDetailActivity.class);
            stackBuilder.addNextIntent(intent);

            PendingIntent pt = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pt);
        }
        builder.setAutoCancel(true);
        // Only the default notification sound is set here; no vibration is requested.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Reads the stored counter (default 1), saves it plus one, and reads it back with the old
     * value as fallback. When the save is visible to the read, the first call returns 2 and later
     * calls return 3, 4 and so on.
     */
    private int nextMessageId() {
        int msgId = ChufabaApplication.getInt("com.chufaba.push.msgID", 1);
        ChufabaApplication.save("com.chufaba.push.msgID", msgId + 1);
        msgId = ChufabaApplication.getInt("com.chufaba.push.msgID", msgId);
        return msgId;
    }
}
