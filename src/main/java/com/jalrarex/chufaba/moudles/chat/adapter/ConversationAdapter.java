/*
 * Fills each row of the chat conversation list from an EMConversation: the avatar (a grid of
 * member avatars for a group, a single avatar otherwise), the title, an unread badge, a preview of
 * the last message and its time. Rows are recycled through a ViewHolder kept in the row's tag, so
 * every field is set on each bind, including the empty and hidden cases, or a reused row would
 * keep the previous conversation's data.
 */
package com.jalrarex.chufaba.moudles.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.chat.helper.ChatUtils;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.model.ConversationUser;
import com.jalrarex.chufaba.moudles.chat.view.ChatAvatarView;
import com.jalrarex.chufaba.util.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 会话列表：头像、标题、最后一条消息、时间和未读数。The list passed in is shared with the caller, which
 * refills it and calls notifyDataSetChanged.
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation> {

    private final LayoutInflater inflater;

    /**
     * textViewResourceId only goes to ArrayAdapter; the overridden getView inflates its own row
     * layout instead.
     */
    public ConversationAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is null when there is no row to recycle; then the layout is inflated and its
        // child views are looked up once and stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.conversation_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ChatAvatarView) convertView.findViewById(R.id.conversation_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.conversation_name);
            holder.message = (TextView) convertView.findViewById(R.id.conversation_message);
            holder.time = (TextView) convertView.findViewById(R.id.conversation_time);
            holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMConversation conversation = getItem(position);
        ConversationUser user = new ConversationUser(conversation);
        if (conversation.isGroup()) {
            holder.avatar.setAvatarList(user.getAvatarList());
        } else {
            holder.avatar.setAvatar(user.getAvatar());
        }
        String title = user.getName();
        // A blank title falls back to the SDK user name of the conversation.
        holder.name.setText(StringUtils2.isBlank(title) ? conversation.getUserName() : title);

        int unread = conversation.getUnreadMsgCount();
        // The badge text is capped: 5 shows "5", 120 shows "99+"; zero hides the badge with GONE
        // so the row reflows without it.
        if (unread > 0) {
            holder.unreadLabel.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.unreadLabel.setVisibility(View.VISIBLE);
        } else {
            holder.unreadLabel.setVisibility(View.GONE);
        }

        EMMessage lastMessage = conversation.getLastMessage();
        // With no last message both texts are cleared, or a recycled row would keep the old
        // preview and time.
        if (lastMessage != null) {
            // A shared resource shows its header (e.g. 分享行程【标题】) instead of the raw share text.
            String shared = ConversationNames.getResponseText(lastMessage);
            holder.message.setText(!StringUtils2.isBlank(shared) ? shared : ChatUtils.getMessageDigest(lastMessage, getContext()));
            holder.time.setText(formatTime(lastMessage.getMsgTime()));
        } else {
            holder.message.setText("");
            holder.time.setText("");
        }
        return convertView;
    }

    /**
     * Today's messages show the time of day, older ones the date.
     */
    private static String formatTime(long time) {
        // Both calendars use the default time zone, so "today" means the device's local day; the
        // year is compared along with the day of year so the same day in an earlier year does not
        // count.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        // Today gives the time as HH:mm, another day of this year month and day as MM-dd, any
        // other year the full yyyy-MM-dd.
        String pattern = today ? "HH:mm" : (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "MM-dd" : "yyyy-MM-dd");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Holds the row's child views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        ChatAvatarView avatar;
        TextView name;
        TextView message;
        TextView time;
        TextView unreadLabel;
    }
}
