/*
 * Lists targets to which a ChatMessage taken from the intent can be shared, in one of three modes
 * chosen by extras. With no mode extra it shows local conversations, plus a header that opens the
 * friend and group modes. Friend mode pages the user's friends from the server, and group mode
 * lists chat groups. onCreate restores the mode and message, then builds the title, header and
 * list before any data is loaded into the shared friends list the adapter shows. Tapping a row
 * asks for confirmation, then sends the message through EMChatManager and opens ChatActivity for
 * that target.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.DeviceUtils;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.chat.model.ConversationUser;
import com.jalrarex.chufaba.moudles.chat.model.GroupChatUser;
import com.jalrarex.chufaba.moudles.user.adapter.UserFriendListAdapter;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserFriendChatActvity extends BaseActivity {

    /**
     * Each key is prefixed with the class name and also serves as a saved-state key in
     * onSaveInstanceState.
     */
    public static final String EXTRA_CHAT_MESSAGE = UserFriendChatActvity.class.getName() + "_extra_chat_message";
    public static final String EXTRA_CHAT_IS_GROUP = UserFriendChatActvity.class.getName() + "_extra_chat_is_group";
    public static final String EXTRA_CHAT_IS_USER = UserFriendChatActvity.class.getName() + "_extra_chat_is_user";
    public static final String TAG = UserFriendChatActvity.class.getName();

    private BaseRecyclerView recyclerView;
    private UserFriendListAdapter adapter;
    /**
     * One list backs the adapter in every mode; loaders append to it and then call
     * notifyDataSetChanged, so it must stay the same instance.
     */
    private List<IUser> friends = new ArrayList<IUser>();
    private LinearLayoutManager layoutManager;

    private ChatMessage chatMessage;

    private RequestHandle requestHandle;

    private boolean loadingMore;

    private View headerView;
    private View myFriendLayout;
    private View myFollowLayout;
    private View titleLayout;
    private CommonDialog2 confirmDialog;

    /**
     * isGroup and isUser are set only in onCreate; when both are false the screen is in
     * conversation mode and gets the header.
     */
    private boolean isGroup = false;
    private boolean isUser = false;

    private BaseRecyclerView.LoadMoreListener loadMoreCallback = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // A full page of 10 means more friends may still be available
            if (isUser && friends.size() % 10 == 0) {
                // For example, 20 loaded friends gives 20 % 10 == 0 and fetches the next page,
                // while 23 disables load-more; an empty list also passes the check. In group and
                // conversation modes load-more is switched off the first time it fires.
                loadFriendsFromServer();
            } else {
                recyclerView.setLoadMoreEnabled(false);
            }
        }
    };

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each header entry starts a new instance of this activity in friend or group mode and
            // forwards the same chatMessage, so the share can finish from there.
            switch (v.getId()) {
                case R.id.user_my_friend_layout:
                    Intent intent = new Intent(UserFriendChatActvity.this, UserFriendChatActvity.class);
                    intent.putExtra(EXTRA_CHAT_IS_USER, true);
                    intent.putExtra(EXTRA_CHAT_MESSAGE, chatMessage);
                    startActivity(intent);
                    break;
                case R.id.user_my_follow_layout:
                    intent = new Intent(UserFriendChatActvity.this, UserFriendChatActvity.class);
                    intent.putExtra(EXTRA_CHAT_IS_GROUP, true);
                    intent.putExtra(EXTRA_CHAT_MESSAGE, chatMessage);
                    startActivity(intent);
                    break;
            }
        }
    };

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Positions outside the list are ignored, so a stale click after the list changes does
            // nothing.
            if (position >= 0 && position < friends.size()) {
                IUser iUser = friends.get(position);
                if (iUser != null) {
                    // The dialog is created once and reused; its text and listener are set again
                    // on every click so it always names the tapped target.
                    if (confirmDialog == null) {
                        confirmDialog = new CommonDialog2(UserFriendChatActvity.this);
                    }
                    confirmDialog.setShowTitle(false);
                    confirmDialog.setConfirmListener(confirmListener);
                    confirmDialog.setMessage(String.format(getString(R.string.user_friend_send_message), iUser.getName()));
                    confirmDialog.setShowCancelButton(true);
                    confirmDialog.setConfirmText(getString(R.string.common_confirm));
                    // The clicked IUser goes in as the dialog argument; confirmListener receives
                    // it as obj and checks its type before casting.
                    confirmDialog.showWithArgument(iUser);
                }
            }
        }
    };

    private CommonDialog2.OnDialogButtonClickListener confirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object obj) {
            // Nothing is sent unless a user is logged in and a message is present, because both
            // supply fields of the outgoing message.
            if (obj != null && (obj instanceof IUser) && ChufabaApplication.getCurrentUser() != null && chatMessage!=null) {
                IUser iUser = (IUser) obj;
                EMConversation conversation = EMChatManager.getInstance().getConversation(iUser.getHxId());
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                // The attributes "tn" and "ta" take the target's name and avatar, and "fa" and
                // "fn" take the current user's avatar and name; the same keys are reused as extras
                // for ChatActivity below.
                message.setAttribute("tn", iUser.getName());
                // The target's isGroup decides between group and single chat, both for this
                // message and for the ChatActivity extras.
                if (iUser.isGroup()) {
                    message.setChatType(EMMessage.ChatType.GroupChat);
                } else {
                    message.setChatType(EMMessage.ChatType.Chat);
                }
                // The full ChatMessage travels as JSON under ChatMessage.resourceKey, while the
                // text body carries only its share text.
                message.setAttribute(ChatMessage.resourceKey, chatMessage.toJson());
                message.setAttribute("ta", iUser.getAvatar());
                message.setAttribute("fa", ChufabaApplication.getCurrentUser().getAvatar());
                message.setAttribute("fn", ChufabaApplication.getCurrentUser().getName());
                message.setReceipt(iUser.getHxId());
                message.addBody(new TextMessageBody(chatMessage.getShareText()));
                message.setFrom(ChatAccountIds.getHxUserIdFromUser(ChufabaApplication.getCurrentUser()));
                message.setMsgId(DeviceUtils.generatePacketId());
                // The message is put in the local conversation before sending, so it is stored
                // there whether or not the send succeeds.
                conversation.addMessage(message);
                // All three send callbacks are empty, so ChatActivity opens straight away whatever
                // the outcome of the send.
                EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });

                // Groups are opened with CHATTYPE_GROUP and groupId, and single chats with
                // to_user_id, both set to the target's hx id.
                final Intent intent = new Intent(UserFriendChatActvity.this, ChatActivity.class);
                intent.putExtra("tn", iUser.getName());
                if (iUser.isGroup()) {
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    intent.putExtra("groupId", iUser.getHxId());
                } else {
                    intent.putExtra("to_user_id", iUser.getHxId());
                }
                intent.putExtra("ta", iUser.getAvatar());
                intent.putExtra("fa", ChufabaApplication.getCurrentUser().getAvatar());
                intent.putExtra("fn", ChufabaApplication.getCurrentUser().getName());
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_friend_chat_last_activity);
        // Intent extras take precedence; saved state is read only when the intent gives null or
        // false, which covers recreation after the process is killed.
        chatMessage = getIntent().getParcelableExtra(EXTRA_CHAT_MESSAGE);
        if (chatMessage == null && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CHAT_MESSAGE)) {
            chatMessage = savedInstanceState.getParcelable(EXTRA_CHAT_MESSAGE);
        }
        isGroup = getIntent().getBooleanExtra(EXTRA_CHAT_IS_GROUP, false);
        if (!isGroup && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CHAT_IS_GROUP)) {
            isGroup = savedInstanceState.getBoolean(EXTRA_CHAT_IS_GROUP, false);
        }
        isUser = getIntent().getBooleanExtra(EXTRA_CHAT_IS_USER, false);
        if (!isUser && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CHAT_IS_USER)) {
            isUser = savedInstanceState.getBoolean(EXTRA_CHAT_IS_USER);
        }
        // The order matters: the title and header depend on the mode flags, initRecyclerView
        // attaches the header and reads titleLayout, and loadChats needs the adapter to exist.
        initTitle();
        initHeaderView();
        initRecyclerView();
        loadChats();
    }

    private void initRecyclerView() {
        recyclerView = (BaseRecyclerView) findViewById(R.id.user_friend_chat_last_list_recycler_view);
        // Load-more starts enabled in every mode; loadMoreCallback turns it off outside friend
        // mode.
        recyclerView.setLoadMoreEnabled(true);
        recyclerView.setLoadMoreCallback(loadMoreCallback);
        if (titleLayout != null) {
            // On first creation friends is still empty, so the title row starts hidden until
            // loadLocalChats finds conversations.
            if (friends.size() > 0) {
                titleLayout.setVisibility(View.VISIBLE);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }
        adapter = new UserFriendListAdapter(friends);
        adapter.setItemClickListener(itemClickListener);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        if (headerView != null) {
            recyclerView.addHeaderView(headerView);
        }
    }

    private void initHeaderView() {
        // The header exists only in conversation mode; in the other modes headerView and
        // titleLayout stay null, which the later null checks rely on.
        if (!isGroup && !isUser) {
            headerView = LayoutInflater.from(this).inflate(R.layout.user_friend_chat_last_activity_header, null);
            myFriendLayout = headerView.findViewById(R.id.user_my_friend_layout);
            myFollowLayout = headerView.findViewById(R.id.user_my_follow_layout);
            titleLayout = headerView.findViewById(R.id.user_my_chat_last_title_layout);
            myFriendLayout.setOnClickListener(headerClickListener);
            myFollowLayout.setOnClickListener(headerClickListener);
        }
    }

    private void initTitle() {
        if (isGroup) {
            setTitle(R.string.user_my_follow);
        } else if (isUser) {
            setTitle(R.string.user_my_friend);
        } else {
            setTitle(R.string.user_friend_chat_last_title);
        }
    }

    private void loadChats() {
        loadLocalChats();
    }

    private void loadLocalChats() {
        if (isGroup) {
            List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
            // The server is queried whenever the network is connected or no groups are cached;
            // cached groups are shown only when offline with a non-empty cache. Unlike the server
            // path, the cached path adds every group without the hasPartners filter.
            if (groups == null || (groups != null && groups.size() == 0) || NetworkUtils.isNetworkConnected()) {
                loadGroupsFromServer();
            } else {
                if (groups != null && friends != null) {
                    for (EMGroup group : groups) {
                        if (group != null) {
                            friends.add(new GroupChatUser(group));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (isUser) {
            loadFriendsFromServer();
        } else {
            try {
                // Any exception here is only logged, and the list keeps whatever was added before
                // it.
                Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
                if (conversations != null) {
                    for (EMConversation conversation : conversations.values()) {
                        // Conversations named "kefu1" are skipped. Group conversations are listed
                        // only when hasPartners returns true for their name, while single chats
                        // are always listed.
                        if (conversation != null && !"kefu1".equals(conversation.getUserName())) {
                            if (!conversation.isGroup() || ConversationNames.hasPartners(conversation.getUserName()))
                                friends.add(new ConversationUser(conversation));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (titleLayout != null && friends.size() > 0) {
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                LogUtils.error(TAG, ex.toString());
            }
        }
    }

    private void loadFriendsFromServer() {
        loadingMore = true;
        User user = ChufabaApplication.getCurrentUser();
        // The first page shows the full loading bar, and later pages show the list's load-more
        // indicator instead.
        if (friends.size() == 0) {
            showLoadingBar();
        } else {
            recyclerView.setLoadingMore(true);
        }
        // A logged-out user sends a null token. The returned handle is kept so onDestroy can
        // cancel the request and handleFriends can tell whether it is still current.
        requestHandle = UserApi.getFriends(this, user == null ? null : user.auth_token, friends.size(), 0, new ApiCallbacks.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                handleFriends(statusCode, (List<UserVO>) response);
            }

            @Override
            public void onFailure(int reason, Throwable error) {
                // Failure resets the loading state so a later load-more can try again; no error is
                // shown.
                requestHandle = null;
                loadingMore = false;
                hideLoadingBar();
                recyclerView.setLoadingMore(false);
            }

            public void handleFriends(int statusCode, List<UserVO> allFriends) {
                // A result is dropped when requestHandle is null or cancelled, as after onDestroy,
                // so a finished screen's list is not touched.
                if (!(requestHandle == null || requestHandle.isCancelled())) {
                    requestHandle = null;
                    hideLoadingBar();
                    loadingMore = false;
                    recyclerView.setLoadingMore(false);
                    if (allFriends != null && friends != null) {
                        // Each page is appended after the friends already loaded, and the new
                        // count drives the next onLoadMore check.
                        friends.addAll(allFriends);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void loadGroupsFromServer() {
        try {
            // The callback may arrive off the main thread, so handleGroups does not touch the list
            // directly.
            EMGroupManager.getInstance().asyncGetGroupsFromServer(new EMValueCallBack() {
                @Override
                public void onSuccess(Object object) {
                    handleGroups((List<EMGroup>) object);
                }

                @Override
                public void onError(int i, String s) {
                    LogUtils.error("error_get_remote_groups", s);
                }

                public void handleGroups(final List<EMGroup> receiveGroups) {
                    // Posting to the main looper makes the changes to friends and the adapter
                    // happen on the UI thread, where the RecyclerView reads them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (receiveGroups != null && friends != null) {
                                for (EMGroup group : receiveGroups) {
                                    // Only groups with a non-blank id for which hasPartners
                                    // returns true are listed.
                                    if (group != null && !StringUtils2.isBlank(group.getGroupId()) && ConversationNames.hasPartners(group.getGroupId())) {
                                        friends.add(new GroupChatUser(group));
                                    }
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            LogUtils.error("error_get_remote_groups", ex.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are saved under the same keys onCreate checks, so the mode and message survive
        // recreation.
        outState.putParcelable(EXTRA_CHAT_MESSAGE, chatMessage);
        outState.putBoolean(EXTRA_CHAT_IS_GROUP, isGroup);
        outState.putBoolean(EXTRA_CHAT_IS_USER, isUser);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestHandle != null) {
            // Cancelling marks the handle, so handleFriends ignores a response that arrives after
            // the activity is gone.
            requestHandle.cancel(true);
        }
    }
}
