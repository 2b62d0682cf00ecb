/*
 * Binds a list of Notification records to list rows and sends taps on a row's avatar or thumbnail
 * area to other screens. getView inflates a row once, caches its child views in a ViewHolder kept
 * in the row's tag, and reuses that holder for recycled rows. It fills the unread marker, the
 * image or intro block, the message, the time and the avatar, and stores the row position as the
 * tag on the avatar and the image frame. The two shared click listeners read that tag back and
 * look the notification up in the same list, so the list must still match what is on screen when a
 * tap arrives.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.model.VO.FindItemVO;
import com.jalrarex.chufaba.model.enumType.NotificationSubType;
import com.jalrarex.chufaba.model.enumType.NotificationType;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. getCount, getItem and both click listeners read this same
     * list, so changes to it show only after the adapter is notified.
     */
    private List<Notification> notifications;
    private Context context;

    public NotificationAdapter(Context context, List<Notification> notifications) {
        this.notifications = notifications;
        this.context = context;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot and not the notification when
        // the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row has its children looked up once and stored in a holder through setTag. A
        // recycled row gets its holder back from the tag, which avoids findViewById on every bind.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.notification_page_activity_item, null);
            vh.unreadIndicator = (ImageView) convertView.findViewById(R.id.notification_item_unread_msg_indicator);
            vh.image = (BaseSimpleDraweeView) convertView.findViewById(R.id.notification_item_image);
            vh.avatarImage = (BaseSimpleDraweeView) convertView.findViewById(R.id.notification_item_avatar);
            vh.timeText = (TextView) convertView.findViewById(R.id.notification_item_time);
            vh.imageLayout = (FrameLayout) convertView.findViewById(R.id.notification_item_image_layout);
            vh.introText = (TextView) convertView.findViewById(R.id.notification_item_intro);
            vh.stroke = convertView.findViewById(R.id.notification_item_stroke);
            vh.messageText = (TextView) convertView.findViewById(R.id.notification_item_msg);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Notification notification = notifications.get(position);
        // A hasread value of 0 marks an unread notification. INVISIBLE rather than GONE keeps the
        // indicator's space, so the row layout does not shift between read and unread rows.
        if (notification.hasread == 0) {
            vh.unreadIndicator.setVisibility(View.VISIBLE);
        } else {
            vh.unreadIndicator.setVisibility(View.INVISIBLE);
        }

        // There are three cases for the right-hand block. An image thumbnail wins first. Otherwise
        // a LIKE with reference text shows that text in the same frame. Otherwise the frame,
        // stroke and intro are all hidden. Every branch sets all three views, because a recycled
        // row keeps the visibility of whatever it showed before.
        if (!StringUtils2.isBlank(notification.image)) {
            vh.imageLayout.setVisibility(View.VISIBLE);
            vh.stroke.setVisibility(View.VISIBLE);
            vh.introText.setVisibility(View.INVISIBLE);
            ImageUtils.displayImage(notification.image, vh.image);
        } else if (notification.category == NotificationType.LIKE.value() && !StringUtils2.isBlank(notification.reference)) {
            vh.imageLayout.setVisibility(View.VISIBLE);
            vh.introText.setVisibility(View.VISIBLE);
            vh.stroke.setVisibility(View.INVISIBLE);
            vh.introText.setText(notification.reference);
        } else {
            vh.stroke.setVisibility(View.GONE);
            vh.introText.setVisibility(View.GONE);
            vh.imageLayout.setVisibility(View.GONE);
        }

        // Journal comments and replies that have a reference get it appended as quoted text in a
        // coloured font through HTML. For example, message "A replied" with reference "nice"
        // renders as A replied “nice”, with the quote coloured. Because the message also goes
        // through Html.fromHtml, any markup in it is rendered too.
        if ((notification.category == NotificationType.COMMENT_JOURNAL.value() || notification.category == NotificationType.REPLY_COMMENT.value()) && !StringUtils2.isBlank(notification.reference)) {
            String content = "<font color='#cccccc'>" + "“" + notification.reference + "”" + "</font>";
            if (!StringUtils2.isBlank(notification.message)) {
                vh.messageText.setText(Html.fromHtml(notification.message + " " + content));
            } else {
                vh.messageText.setText(Html.fromHtml(content));
            }
        } else {
            if (!StringUtils2.isBlank(notification.message)) {
                vh.messageText.setText(String.valueOf(notification.message));
            } else {
                // Clearing the text explicitly stops a recycled row from showing the previous
                // row's message. The time and avatar branches below do the same.
                vh.messageText.setText("");
            }
        }


        if (!StringUtils2.isBlank(notification.time)) {
            vh.timeText.setText(StringUtils2.formatDateString(notification.time));
        } else {
            vh.timeText.setText("");
        }

        if (!StringUtils2.isBlank(notification.avatar)) {
            ImageUtils.displayAvatar(notification.avatar, vh.avatarImage);
        } else {
            // The null URI clears the drawee, so a recycled row does not keep another user's
            // avatar.
            vh.avatarImage.setImageURI((Uri) null);
        }

        // The tags are rewritten on every bind, because a recycled view's old tag would point at
        // the position it showed before.
        vh.avatarImage.setTag(position);
        vh.avatarImage.setOnClickListener(avatarClickListener);

        vh.imageLayout.setTag(position);
        vh.imageLayout.setOnClickListener(contentClickListener);

        return convertView;
    }

    /**
     * Opens the sender's profile. OFFICIAL notifications and items with from_user_id 0 do nothing.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds the Integer position set in getView, read back through its string
            // form.
            int position = Integer.valueOf(v.getTag().toString());
            Notification item = notifications.get(position);
            if (item == null) {
                return;
            }
            if (item.category == NotificationType.OFFICIAL.value()) {
                return;
            }
            if (item.from_user_id != 0) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, item.from_user_id);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Acts only on relative links that start with "/", and only when the row had an image or a
     * reference to show. Items that match no branch below do nothing.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = Integer.valueOf(v.getTag().toString());
            Notification item = notifications.get(position);
            if (item == null) return;
            if (StringUtils2.isBlank(item.link)) return;
            if (!item.link.startsWith("/")) return;
            if (StringUtils2.isBlank(item.image) && StringUtils2.isBlank(item.reference)) {
                return;
            }
            // The order of checks decides the target. A JOURNAL sub-category or a JOURNAL_LIKE
            // category is tested first. A LIKE category reaches the impression screen only if its
            // sub-category matched none of the ROUTE, THEME or EVENT branches.
            if (item.sub_category == NotificationSubType.JOURNAL.value() || item.category == NotificationType.JOURNAL_LIKE.value()) {
                Intent intent = new Intent(context, JournalDetailActivity.class);
                intent.putExtra("journal_url", item.link);
                context.startActivity(intent);
            } else if (item.sub_category == NotificationSubType.ROUTE.value()) {
                Intent intent = new Intent(context, RoutesDetailActivity.class);
                // The route and theme screens receive the link wrapped in a FindItemVO under
                // "find_item". The journal, event and impression screens receive the raw link
                // string under their own keys.
                FindItemVO findItemVO = new FindItemVO();
                findItemVO.url = item.link;
                intent.putExtra("find_item", findItemVO);
                context.startActivity(intent);
            } else if (item.sub_category == NotificationSubType.THEME.value()) {
                Intent intent = new Intent(context, ThemesDetailActivity.class);
                FindItemVO findItemVO = new FindItemVO();
                findItemVO.url = item.link;
                intent.putExtra("find_item", findItemVO);
                context.startActivity(intent);
            } else if (item.sub_category == NotificationSubType.EVENT.value()) {
                Intent intent = new Intent(context, FindEventCommentActivity.class);
                intent.putExtra("find_event_url", item.link);
                context.startActivity(intent);
            } else if (item.sub_category == NotificationSubType.POI_COMMENT.value() || item.category == NotificationType.LIKE.value()) {
                Intent intent = new Intent(context, ImpressionDetailActivity.class);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, item.link);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Child views of one row, created in getView and stored in that row's tag.
     */
    class ViewHolder {
        ImageView unreadIndicator;
        BaseSimpleDraweeView image;
        BaseSimpleDraweeView avatarImage;
        TextView timeText;
        FrameLayout imageLayout;
        TextView introText;
        TextView messageText;
        View stroke;
    }

}
