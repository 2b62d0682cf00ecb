/*
 * Runs one chat screen on the Easemob SDK. onCreate reads the peer or group id and display names
 * from the Intent, opens the conversation, fills the list, and then registers a high-priority
 * receiver for new-message broadcasts. The messages list is a copy of the conversation's messages.
 * refreshMessages rebuilds it, and MessageAdapter reads only this copy, drawing each row as a sent
 * or received bubble with an optional time label and a text or image body. Sending appends the
 * message to the conversation and refreshes at once; the send callback refreshes again so the
 * failed mark can appear.
 */
package com.jalrarex.chufaba.moudles.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.DeviceUtils;
import com.jalrarex.chufaba.moudles.chat.helper.ImagePaths;
import com.jalrarex.chufaba.moudles.chat.image.BigImageLoadTask;
import com.jalrarex.chufaba.moudles.partner.PartnerChatSettingActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 聊天界面：one conversation, single ("to_user_id", chatType 1) or group ("groupId", chatType 2).
 * "tn"/"ta" name the other side, "fn"/"fa" this user (taken from the signed-in user when absent).
 * Sent messages carry these four as attributes, the way every other sender in the app does.
 */
public class ChatActivity extends BaseActivity {

    /**
     * Log tag for send failures.
     */
    private static final String TAG = ChatActivity.class.getName();

    /**
     * False hides the strip with the other side's avatar and name (used for the service account).
     */
    public static final String EXTRA_SHOW_PROFILE = ChatActivity.class.getName() + "_show_profile";

    /**
     * Value of the "chatType" extra; any value other than 2 is handled as a single chat by most
     * branches.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;

    /**
     * Menu item id, checked in onOptionsItemSelected.
     */
    private static final int MENU_PARTNER_SETTING = 1;
    /**
     * A time label is shown above a message sent more than this long after the one before it.
     */
    private static final long TIME_LABEL_GAP = 5 * 60 * 1000;

    /**
     * The conversation key: the group id in a group chat, the peer's user id in a single chat.
     */
    private String toChatUsername;
    private int chatType;
    /**
     * In a group chat, onCreate replaces this with the conversation title, so the "tn" extra only
     * names single-chat peers.
     */
    private String toName;
    private String toAvatar;
    /**
     * Sent with every message as the "fn"/"fa" attributes; also used as the avatar on this user's
     * own bubbles.
     */
    private String fromName;
    private String fromAvatar;

    /**
     * Stays null when onCreate finishes early; onDestroy uses that to tell whether the receiver
     * was registered.
     */
    private EMConversation conversation;
    /**
     * Rebuilt in full from the conversation by refreshMessages; the adapter never reads the
     * conversation directly.
     */
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    private ListView listView;
    private EditText inputView;
    private MessageAdapter adapter;

    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SDK broadcast carries only the message id; the message itself is loaded from the
            // chat manager.
            String msgId = intent.getStringExtra("msgid");
            if (StringUtils2.isBlank(msgId)) {
                return;
            }
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);
            if (message == null) {
                return;
            }
            // A group message matches by its target group id, and a single-chat message by its
            // sender. Example: while chatting one to one with user X, a group message sent by X
            // has type GroupChat, so it is not taken here.
            boolean forThisChat = chatType == CHATTYPE_GROUP
                    ? toChatUsername.equals(message.getTo())
                    : message.getChatType() == EMMessage.ChatType.Chat && toChatUsername.equals(message.getFrom());
            if (!forThisChat) {
                return;
            }
            // The message is on screen, so the home screen's receiver (lower priority) does not
            // post a notification for it.
            if (isOrderedBroadcast()) {
                // abortBroadcast is only valid on ordered broadcasts, hence the guard.
                abortBroadcast();
            }
            // The user is looking at the message, so it is not left counted as unread.
            conversation.resetUnreadMsgCount();
            refreshMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        Intent intent = getIntent();
        chatType = intent.getIntExtra("chatType", CHATTYPE_SINGLE);
        // The chat type decides which extra holds the id; a group chat opened with only
        // "to_user_id" ends up with a blank id.
        toChatUsername = chatType == CHATTYPE_GROUP ? intent.getStringExtra("groupId") : intent.getStringExtra("to_user_id");
        if (StringUtils2.isBlank(toChatUsername)) {
            // Returning before the conversation is set and the receiver is registered keeps
            // onDestroy from unregistering a receiver that was never added.
            finish();
            return;
        }
        toName = intent.getStringExtra("tn");
        toAvatar = intent.getStringExtra("ta");
        fromName = intent.getStringExtra("fn");
        fromAvatar = intent.getStringExtra("fa");
        // Only blank sender fields are filled from the signed-in user; explicit "fn"/"fa" extras
        // win.
        User user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            if (StringUtils2.isBlank(fromName)) {
                fromName = user.getName();
            }
            if (StringUtils2.isBlank(fromAvatar)) {
                fromAvatar = user.getAvatar();
            }
        }

        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        // Opening the chat clears its unread count.
        conversation.resetUnreadMsgCount();
        if (chatType == CHATTYPE_GROUP) {
            toName = ConversationNames.getConversationTitle(conversation);
        }
        // Falls back to the raw id when no name is known.
        setTitle(StringUtils2.isBlank(toName) ? toChatUsername : toName);

        // Must run before refreshMessages, which uses listView and adapter.
        initViews(intent);
        refreshMessages();

        IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // Above the home screen's receiver (priority 3), so this screen sees the message first.
        filter.setPriority(5);
        // Apps targeting API 34 must say whether a runtime receiver is exported; the chat
        // broadcasts come from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered last, after the conversation and adapter exist, because
            // onReceive uses both.
            registerReceiver(newMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newMessageReceiver, filter);
        }
    }

    private void initViews(Intent intent) {
        listView = (ListView) findViewById(R.id.chat_message_list);
        inputView = (EditText) findViewById(R.id.chat_input);
        View sendButton = findViewById(R.id.chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is dropped inside sendText, so the box is only cleared after a real
                // send.
                sendText(inputView.getText().toString());
            }
        });

        View profileLayout = findViewById(R.id.chat_profile_layout);
        // Defaults to showing the strip; group chats never show it, whatever the extra says.
        boolean showProfile = intent.getBooleanExtra(EXTRA_SHOW_PROFILE, true);
        if (showProfile && chatType == CHATTYPE_SINGLE) {
            profileLayout.setVisibility(View.VISIBLE);
            ImageUtils.displayAvatar(toAvatar, (BaseSimpleDraweeView) findViewById(R.id.chat_profile_avatar));
            ((TextView) findViewById(R.id.chat_profile_name)).setText(toName);
        } else {
            profileLayout.setVisibility(View.GONE);
        }

        // A consultation about a product starts with its name in the input box.
        String productName = intent.getStringExtra("product_name");
        // The prefill needs both the SERVICE flag and a non-blank product name.
        if (intent.getBooleanExtra("SERVICE", false) && !StringUtils2.isBlank(productName)) {
            inputView.setText("我想咨询：" + productName);
            // Puts the cursor after the prefilled text so the user can keep typing.
            inputView.setSelection(inputView.getText().length());
        }

        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshMessages() {
        // Clearing and copying again keeps the list in step with the conversation, including
        // messages added by sendText or received by the SDK.
        messages.clear();
        List<EMMessage> all = conversation.getAllMessages();
        if (all != null) {
            messages.addAll(all);
        }
        adapter.notifyDataSetChanged();
        if (messages.size() > 0) {
            // Scrolls to the newest message; skipped on an empty list, where index -1 would be
            // invalid.
            listView.setSelection(messages.size() - 1);
        }
    }

    private void sendText(String text) {
        if (StringUtils2.isBlank(text)) {
            return;
        }
        User user = ChufabaApplication.getCurrentUser();
        // Not signed in: a toast is shown, nothing is sent, and the typed text stays in the box.
        if (user == null) {
            ToastUtils.showMessage("请先登录");
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else {
            message.setChatType(EMMessage.ChatType.Chat);
        }
        // Null names become empty strings; other screens read these attributes back, and
        // getAttribute here also treats "" as absent.
        message.setAttribute("tn", toName == null ? "" : toName);
        message.setAttribute("ta", toAvatar == null ? "" : toAvatar);
        message.setAttribute("fn", fromName == null ? "" : fromName);
        message.setAttribute("fa", fromAvatar == null ? "" : fromAvatar);
        // Sets the recipient, which is the group id or peer id.
        message.setReceipt(toChatUsername);
        message.addBody(new TextMessageBody(text));
        message.setFrom(ChatAccountIds.getHxUserIdFromUser(user));
        // The message id is generated locally before sending.
        message.setMsgId(DeviceUtils.generatePacketId());
        // Added to the conversation before sending, so it shows at once with a sending status.
        conversation.addMessage(message);
        inputView.setText("");
        refreshMessages();

        // Both outcomes only redraw rows; on failure the message's FAIL status makes getView show
        // the failed mark.
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Posted to the UI thread because adapter views may only be touched there.
                refreshOnUiThread();
            }

            @Override
            public void onError(int code, String error) {
                LogUtils.error(TAG, "send failed: " + code + " " + error);
                refreshOnUiThread();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips redrawing once the screen is closing.
                if (!isFinishing()) {
                    // The list already holds the same message object, so redrawing is enough to
                    // show its new status; no rebuild is needed.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings item exists only for group chats.
        if (chatType == CHATTYPE_GROUP) {
            MenuItem item = menu.add(Menu.NONE, MENU_PARTNER_SETTING, Menu.NONE, "同行设置");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PARTNER_SETTING) {
            // The group belongs to a plan; its settings screen is keyed by the plan's server id.
            Plan plan = new PlanService().getPlanByGroupId(toChatUsername);
            if (plan != null) {
                Intent intent = new Intent(this, PartnerChatSettingActivity.class);
                intent.putExtra(PartnerChatSettingActivity.PLAN_ID_EXTRA, plan.server_id);
                startActivity(intent);
            } else {
                ToastUtils.showMessage("找不到对应的行程");
            }
            // Returns true whether or not a plan was found, so the item is consumed either way.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws, so the early-finish case is
        // skipped.
        if (conversation != null) {
            unregisterReceiver(newMessageReceiver);
        }
        super.onDestroy();
    }

    /**
     * A missing attribute throws in the SDK; it is turned into "" so callers can treat it as
     * blank.
     */
    private static String getAttribute(EMMessage message, String name) {
        try {
            return message.getStringAttribute(name);
        } catch (EaseMobException e) {
            return "";
        }
    }

    private class MessageAdapter extends BaseAdapter {

        /**
         * One formatter per adapter, used only on the UI thread; a message at 9:05 pm on 3 March
         * shows as "03-03 21:05".
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches view lookups only for new rows; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_message_item, parent, false);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.chat_message_time);
                holder.receivedLayout = convertView.findViewById(R.id.chat_message_received_layout);
                holder.receivedAvatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.chat_message_received_avatar);
                holder.receivedName = (TextView) convertView.findViewById(R.id.chat_message_received_name);
                holder.receivedText = (TextView) convertView.findViewById(R.id.chat_message_received_text);
                holder.receivedImage = (ImageView) convertView.findViewById(R.id.chat_message_received_image);
                holder.sentLayout = convertView.findViewById(R.id.chat_message_sent_layout);
                holder.sentAvatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.chat_message_sent_avatar);
                holder.sentText = (TextView) convertView.findViewById(R.id.chat_message_sent_text);
                holder.sentImage = (ImageView) convertView.findViewById(R.id.chat_message_sent_image);
                holder.sentStatus = (TextView) convertView.findViewById(R.id.chat_message_sent_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EMMessage message = messages.get(position);
            // Row 0 has no previous message; it gets 0 here, and the position test below shows its
            // label anyway.
            long previousTime = position > 0 ? messages.get(position - 1).getMsgTime() : 0;
            // With a 300000 ms gap: previous 10:00:00, this 10:06:00 gives 360000 > 300000, so the
            // label shows; at 10:04:00 it stays hidden.
            if (position == 0 || message.getMsgTime() - previousTime > TIME_LABEL_GAP) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(timeFormat.format(new Date(message.getMsgTime())));
            } else {
                holder.time.setVisibility(View.GONE);
            }

            // Direction decides which half of the row layout is shown; the other half is hidden so
            // recycled rows do not show both.
            boolean sent = message.direct == EMMessage.Direct.SEND;
            holder.sentLayout.setVisibility(sent ? View.VISIBLE : View.GONE);
            holder.receivedLayout.setVisibility(sent ? View.GONE : View.VISIBLE);
            if (sent) {
                ImageUtils.displayAvatar(fromAvatar, holder.sentAvatar);
                // The failed mark shows only for FAIL; sending and success both hide it.
                holder.sentStatus.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
                bindBody(message, holder.sentText, holder.sentImage);
            } else {
                // In a group the sender's own name and avatar travel with each message.
                String avatar = getAttribute(message, "fa");
                // Falls back to the peer avatar from the Intent when the message has no "fa"
                // attribute.
                ImageUtils.displayAvatar(StringUtils2.isBlank(avatar) ? toAvatar : avatar, holder.receivedAvatar);
                // Names are shown only in groups, where senders differ; in a single chat the title
                // already names the peer.
                if (chatType == CHATTYPE_GROUP) {
                    holder.receivedName.setVisibility(View.VISIBLE);
                    holder.receivedName.setText(getAttribute(message, "fn"));
                } else {
                    holder.receivedName.setVisibility(View.GONE);
                }
                bindBody(message, holder.receivedText, holder.receivedImage);
            }
            return convertView;
        }

        private void bindBody(EMMessage message, TextView textView, ImageView imageView) {
            // Both type and body class are checked before the cast, so an image-typed message with
            // another body falls through to the text branch.
            if (message.getType() == EMMessage.Type.IMAGE && message.getBody() instanceof ImageMessageBody) {
                ImageMessageBody body = (ImageMessageBody) message.getBody();
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Resets the recycled ImageView to a placeholder so it does not show the previous
                // row's picture while loading.
                imageView.setImageResource(R.drawable.signin_local_gallry);
                String localUrl = body.getLocalUrl();
                String remoteUrl = body.getRemoteUrl();
                String thumbnailPath;
                // Own images use the local file. Received ones use the thumbnail file path when a
                // thumbnail URL exists, otherwise the local file.
                if (message.direct == EMMessage.Direct.SEND) {
                    thumbnailPath = localUrl;
                } else {
                    thumbnailPath = StringUtils2.isBlank(body.getThumbnailUrl()) ? localUrl : ImagePaths.getThumbnailFilePath(body.getThumbnailUrl());
                }
                // No path means no load task, so only the placeholder shows.
                if (!StringUtils2.isBlank(thumbnailPath)) {
                    // The local path is passed as "" rather than null; the remote URL is passed as
                    // given.
                    new BigImageLoadTask().execute(thumbnailPath, localUrl == null ? "" : localUrl, remoteUrl,
                            message.getChatType(), imageView, ChatActivity.this, message);
                }
            } else {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                // Text bodies show their text; any other body type gets a fallback text from
                // ConversationNames.
                if (message.getBody() instanceof TextMessageBody) {
                    textView.setText(((TextMessageBody) message.getBody()).getMessage());
                } else {
                    textView.setText(ConversationNames.getResponseText(message));
                }
            }
        }
    }

    /**
     * Holds the row's views so getView does not look them up again for recycled rows; each field
     * is set once when the row is inflated.
     */
    private static class ViewHolder {
        TextView time;
        View receivedLayout;
        BaseSimpleDraweeView receivedAvatar;
        TextView receivedName;
        TextView receivedText;
        ImageView receivedImage;
        View sentLayout;
        BaseSimpleDraweeView sentAvatar;
        TextView sentText;
        ImageView sentImage;
        TextView sentStatus;
    }
}
