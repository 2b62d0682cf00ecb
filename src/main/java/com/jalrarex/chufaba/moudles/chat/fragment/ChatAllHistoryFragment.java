/*
 * Shows the chat conversations held by the EaseMob chat manager in a pull-to-refresh list.
 * loadConversations reads all conversations, drops empty ones and groups without partners, and
 * makes sure a "kefu1" conversation exists. It then sorts them by latest message and fills the
 * list that ConversationAdapter was built over. reloadConversations refills that list on
 * pull-to-refresh and whenever the fragment becomes visible again. A tapped row opens ChatActivity
 * with extras taken from its last message, but a tapped "kefu1" row shows a copy-to-clipboard
 * dialog instead, and the long-press menu deletes a conversation. All views and lists are set only
 * in onActivityCreated, so the other methods rely on it having run.
 */
package com.jalrarex.chufaba.moudles.chat.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.FeedFragmentSwipeRefreshLayout;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.adapter.ConversationAdapter;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.chat.db.NewFriendsDao;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.chat.helper.DeviceUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ChatAllHistoryFragment extends Fragment {
    private ListView listView;
    private ConversationAdapter adapter;
    public RelativeLayout errorLayout;
    public TextView errorMessageView;
    private InputMethodManager inputMethodManager;
    /**
     * Same list object handed to the adapter; reloadConversations clears and refills it rather
     * than replacing the field, so the adapter's list and this one stay the same object.
     */
    private List<EMConversation> conversations;
    private List<EMGroup> groups;
    private FeedFragmentSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Mirrors the last value passed to onHiddenChanged.
     */
    private boolean hidden;

    public static ChatAllHistoryFragment newInstance() {
        return new ChatAllHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only when there is no saved state or its isConflict flag is false; otherwise
        // every field stays null, and only resetUnreadCounts guards against that.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isConflict", false)) {
            this.inputMethodManager = (InputMethodManager)this.getActivity().getSystemService("input_method");
            this.errorLayout = (RelativeLayout)this.getView().findViewById(R.id.rl_error_item);
            this.errorMessageView = (TextView)this.errorLayout.findViewById(R.id.tv_connect_errormsg);
            // Conversations are loaded before the adapter is created because the adapter is
            // constructed over this list.
            this.conversations = this.loadConversations();
            this.listView = (ListView)this.getView().findViewById(R.id.list);
            this.swipeRefreshLayout = (FeedFragmentSwipeRefreshLayout)this.getView().findViewById(R.id.swipe_refresh_layout);
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is switched on here and switched off at the end of
                    // reloadConversations, which runs synchronously in this call.
                    swipeRefreshLayout.setRefreshing(true);
                    reloadConversations();
                }
            });
            this.adapter = new ConversationAdapter(this.getActivity(), 1, this.conversations);
            this.listView.setAdapter(this.adapter);
            this.groups = EMGroupManager.getInstance().getAllGroups();
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView positions count header views, so they are shifted down; with one
                    // header, tapping position 3 reads adapter item 2.
                    int realPosition = position - listView.getHeaderViewsCount();
                    final EMConversation conversation = (EMConversation)adapter.getItem(realPosition);
                    String username = conversation.getUserName();
                    // Compares the conversation id with the current user's chat id; a match only
                    // shows a toast and opens nothing.
                    if(username.equals(ChatAccountIds.getHxUserIdFromUser(ChufabaApplication.getCurrentUser()))) {
                        Toast.makeText(getActivity(), "不能和自己聊天", Toast.LENGTH_SHORT).show();
                    } else if ("kefu1".equals(username)) {
                        final CommonDialog2 dialog = new CommonDialog2(getActivity());
                        dialog.show();
                        dialog.setShowTitle(false).setMessage(getActivity().getString(R.string.message_tips));
                        dialog.setConfirmText(getActivity().getString(R.string.copy_wechat_no)).setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                            @Override
                            public void onClick(Object obj) {
                                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData mClipData = ClipData.newPlainText(null, getActivity().getString(R.string.wechat_no));
                                cmb.setPrimaryClip(mClipData);
                                ToastUtils.showMessage("复制成功");
                                dialog.dismiss();
                            }
                        });
                    } else {
                        Intent intent = new Intent(ChatAllHistoryFragment.this.getActivity(), ChatActivity.class);
                        if(conversation.isGroup()) {
                            intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                            intent.putExtra("groupId", username);
                        } else {
                            String tn = "";
                            String ta = "";
                            String fn = "";
                            String fa = "";
                            // If reading an attribute throws, the exception is swallowed; values
                            // read before it are kept and the rest stay empty.
                            try {
                                if(conversation.getLastMessage() != null) {
                                    tn = conversation.getLastMessage().getStringAttribute("tn");
                                    ta = conversation.getLastMessage().getStringAttribute("ta");
                                    fn = conversation.getLastMessage().getStringAttribute("fn");
                                    fa = conversation.getLastMessage().getStringAttribute("fa");
                                }
                            } catch (EaseMobException e) {
                            }

                            intent.putExtra("to_user_id", username);
                            if ("kefu1".equals(username)) {
                                intent.putExtra("tn", "出发君");
                                intent.putExtra("ta", "http://assets.example/share/logo.png");
                                intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
                            } else if(ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(tn)) {
                                intent.putExtra("tn", fn);
                                intent.putExtra("ta", fa);
                            } else if(ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(fn)) {
                                intent.putExtra("tn", tn);
                                intent.putExtra("ta", ta);
                            }
                        }

                        // update convasation
                        if(conversation.getUnreadMsgCount() > 0) {
                            conversation.resetUnreadMsgCount();
                            hideUnreadBadge(realPosition);
                        }
                        // Started with request code 102.
                        startActivityForResult(intent, 102);
                    }
                }
            });
            // Enables long-press menus on rows; onContextItemSelected handles the delete item.
            registerForContextMenu(this.listView);
            this.listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch to the ListView, so scrolling and clicks
                    // still work after the keyboard is hidden.
                    hideKeyboard();
                    return false;
                }
            });
        }
    }

    void hideKeyboard() {
        // Hides the keyboard only when the window's soft input mode is not 2 and some view has
        // focus, since the window token comes from that focused view.
        if(this.getActivity().getWindow().getAttributes().softInputMode != 2) {
            if(this.getActivity().getCurrentFocus() != null) {
                this.inputMethodManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 2);
            }
        }
    }

    private void hideUnreadBadge(int index) {
        // Turns an adapter index into an index among the attached child rows. For example, index 5
        // with one header and first visible position 3 gives child 3. A row that is off screen
        // yields null and is skipped.
        int visibleIndex = index - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
        View view = listView.getChildAt(visibleIndex);
        if (view != null) {
            View unreadBadge = view.findViewById(R.id.unread_msg_number);
            if (unreadBadge != null) {
                unreadBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears every loaded conversation's unread count. The adapter is notified only if at least
     * one count was above zero, so no redraw happens when nothing changed.
     */
    public void resetUnreadCounts() {
        if(this.conversations != null) {
            boolean needUpdated = false;
            Iterator<EMConversation> iterator = this.conversations.iterator();

            while(iterator.hasNext()) {
                EMConversation c = iterator.next();
                if(c.getUnreadMsgCount() > 0) {
                    needUpdated = true;
                    c.resetUnreadMsgCount();
                }
            }

            if(needUpdated) {
                this.adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only defers to the superclass; this method adds no items of its own.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        if(item.getItemId() == R.id.delete_message) {
            try {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                // menuInfo.position includes header views, so it is shifted the same way as in the
                // click handler.
                EMConversation tobeDeleteCons = (EMConversation)this.adapter.getItem(menuInfo.position - this.listView.getHeaderViewsCount());
                // Removes the conversation from the chat SDK, then the NewFriendsDao rows with the
                // same username, then the adapter row. Any exception is only logged, and the
                // selection still reports as handled.
                EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
                NewFriendsDao dao = new NewFriendsDao(this.getActivity());
                dao.deleteByUsername(tobeDeleteCons.getUserName());
                this.adapter.remove(tobeDeleteCons);
                this.adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                LogUtils.error("delete_conversation", ex.toString());
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Refills the shared list in place, redraws, and stops the pull-to-refresh spinner. It needs
     * the fields set in onActivityCreated.
     */
    public void reloadConversations() {
        this.conversations.clear();
        this.conversations.addAll(this.loadConversations());
        this.adapter.notifyDataSetChanged();
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds a fresh list on every call; the caller decides whether it becomes the shared list or
     * is copied into it.
     */
    private List<EMConversation> loadConversations() {
        boolean hasKefu = false;
        ArrayList chats = new ArrayList();
        try {
            // Hashtable values come in no defined order; the final order comes only from
            // sortConversations.
            Hashtable<String, EMConversation> conversationHashtable = EMChatManager.getInstance().getAllConversations();
            Iterator<EMConversation> iterator = conversationHashtable.values().iterator();
            EMConversation kefuTip = null;

            while(iterator.hasNext()) {
                EMConversation eMConversation = iterator.next();
                // 添加客服
                if ("kefu1".equals(eMConversation.getUserName())) {
                    hasKefu = true;

                    List<EMMessage> msgs = eMConversation.getAllMessages();
                    if(msgs.size() > 0){
                        TextMessageBody txtBody = new TextMessageBody(getString(R.string.chufaba_welcome_wordV2));
                        msgs.get(0).addBody(txtBody);
                    }
                } else {
                    // Conversations without messages are dropped. Group conversations that
                    // ConversationNames reports as having no partners are also dropped, after
                    // their unread count is reset.
                    if(eMConversation.getAllMessages().size() != 0) {
                        // 群组没有成员时不显示
                        if (eMConversation.isGroup() && !ConversationNames.hasPartners(eMConversation.getUserName())) {
                            eMConversation.resetUnreadMsgCount();
                            continue;
                        }
                        chats.add(eMConversation);
                    }

                    // For any non-"kefu1" entry the local is set back to kefuTip, so the
                    // assignment below leaves kefuTip unchanged. kefuTip therefore ends as the
                    // "kefu1" conversation if one was seen, else null.
                    eMConversation = kefuTip;
                }
                kefuTip = eMConversation;
            }

            // 小助手
            if (!hasKefu && ChatManager.getInstance().isLoggedIn() && ChufabaApplication.getCurrentUser() != null) {
                // 缺少小助手，添加
                EMConversation conversation = EMChatManager.getInstance().getConversation("kefu1");
                // When no "kefu1" conversation exists and a user is logged in, one is created. A
                // received, unread text message from "kefu1" is built carrying the current user's
                // name, chat id and avatar, saved through the chat manager, and added to the
                // conversation fetched by that id. Later loads then take the hasKefu path.
                EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);

                message.setAttribute("fn", "出发君");
                message.setAttribute("fa", "http://assets.example/share/logo.png");
                message.setAttribute("tn", ChufabaApplication.getCurrentUser().getName());
                message.setAttribute("to_user_id", ChufabaApplication.getCurrentUser().getHxId());
                message.setAttribute("ta", ChufabaApplication.getCurrentUser().getAvatar());
                message.setUnread(true);
                message.setReceipt(ChatManager.getInstance().getHxId());
                message.addBody(new TextMessageBody(getActivity().getString(R.string.chufaba_welcome_word)));
                message.setFrom("kefu1");
                message.setMsgId(DeviceUtils.generatePacketId());
                EMChatManager.getInstance().saveMessage(message);
                conversation.addMessage(message);
                // Inserted at index 0, but the sort below still moves it by its message time like
                // any other conversation.
                chats.add(0, conversation);
            } else if (kefuTip != null) {
                chats.add(0, kefuTip);
            }

            this.sortConversations(chats);
        } catch (Exception ex) {
            // On any exception the entries collected so far are returned unsorted, possibly none.
            LogUtils.error("loadConversationsWithRecentChat", ex.toString());
        }

        return chats;
    }

    private void sortConversations(List<EMConversation> list) {
        // Orders conversations newest last message first: the comparator returns 1 when con2's
        // message is newer, so times 200 and 100 put the 200 one ahead. A conversation without a
        // last message goes after one that has one.
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation con1, EMConversation con2) {
                EMMessage con2LastMessage = con2.getLastMessage();
                EMMessage con1LastMessage = con1.getLastMessage();
                if(con2LastMessage != null && con1LastMessage != null) {
                    return con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()?0:(con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()?1:-1);
                } else {
                    return con2LastMessage == null?-1:1;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible triggers a reload, so returning to this fragment always shows
        // fresh data.
        this.hidden = hidden;
        if(!hidden) {
            this.reloadConversations();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume clears the unread counts of all loaded conversations.
        this.resetUnreadCounts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
