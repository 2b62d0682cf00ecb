/*
 * Shared customer-service actions for product screens. showContactDialog lists three contact
 * channels in a slide-up dialog and passes the tapped index to handleServiceAction. There, 0 opens
 * an in-app chat with "kefu1", 1 offers to dial the service number and 2 shows how to reach the
 * WeChat account. Before a signed-in user's chat opens, ensureOfficialConversation makes sure the
 * local chat store holds a "kefu1" conversation carrying the welcome text.
 */
package com.jalrarex.chufaba.moudles.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class ServiceActions {

    /**
     * The which value is the index tapped in the contact list, so the case order must match the
     * item order in showContactDialog; other values do nothing. product may be null, and then the
     * chat opens without product_id and product_name.
     */
    public static void handleServiceAction(final int which, final Context context, final Product product) {
        switch (which) {
            case 0:
                // For signed-in users, the conversation is prepared and the chat opened at once.
                if (ChufabaApplication.getCurrentUser() != null) {
                    ensureOfficialConversation(context);
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("tn", "小助手");
                    intent.putExtra("to_user_id", "kefu1");
                    intent.putExtra("ta", "http://assets.appmain.example/share/logo.png");
                    intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
                    intent.putExtra("SERVICE", true);
                    if (product != null) {
                        intent.putExtra("product_id", product.getProductId());
                        intent.putExtra("product_name", product.getTitle());
                    }
                    context.startActivity(intent);
                } else {
                    // Users who are not signed in see the login dialog first, and the chat opens
                    // only after it reports success; cancel and start do nothing.
                    LoginDialog.createWithCallback(context, null, new LoginDialog.LoginCallback() {
                        @Override
                        public void success(Object param) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("tn", "小助手");
                            intent.putExtra("to_user_id", "kefu1");
                            intent.putExtra("ta", "http://assets.appmain.example/share/logo.png");
                            intent.putExtra(ChatActivity.EXTRA_SHOW_PROFILE, false);
                            intent.putExtra("SERVICE", true);
                            if (product != null) {
                                intent.putExtra("product_id", product.getProductId());
                                intent.putExtra("product_name", product.getTitle());
                            }
                            context.startActivity(intent);
                        }

                        @Override
                        public void cancel(Object param) {

                        }

                        @Override
                        public void start(Object param) {

                        }
                    });
                }
                break;
            case 1:
                // A two-button dialog in which cancel only dismisses it.
                final CommonDialog2 dialog = new CommonDialog2(context);
                dialog.setShowTitle(false);
                dialog.setMessage(" 拨打客服电话？\n400-000-0000");
                dialog.setCancelText("取消");
                dialog.setCancelListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object params) {
                        dialog.dismiss();
                    }
                });

                dialog.setConfirmText("拨打");
                dialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object params) {
                        // 起拨打电话
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call itself.
                        Uri data = Uri.parse("tel:400-000-0000");
                        intent.setData(data);
                        context.startActivity(intent);

                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case 2:
                // A single-button notice: the cancel button is hidden and confirm only dismisses
                // it.
                final CommonDialog2 dialog2 = new CommonDialog2(context);
                dialog2.setShowTitle(false);
                dialog2.setMessage("打开微信搜索 示例应用\n关注公众号客服");
                dialog2.setConfirmText("我知道了");
                dialog2.setShowCancelButton(false);
                dialog2.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object params) {
                        dialog2.dismiss();
                    }
                });
                dialog2.show();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the chat SDK isn't ready. It scans every stored conversation for "kefu1":
     * a match that has messages gets the welcome body on its first message, and any match counts
     * as found. If none is found, a received, unread "kefu1" text message with the welcome text
     * and the fn and fa attributes is saved and added to a new conversation. Any exception is
     * logged and swallowed, so the caller still opens the chat.
     */
    private static void ensureOfficialConversation(Context context) {

        try {
            boolean isOfficialConv = false;

            if (!ChatManager.getInstance().isReady()) {
                return;
            }

            for (EMConversation conv : EMChatManager.getInstance().getAllConversations().values()) {
                if ("kefu1".equals(conv.getUserName())) {
                    List<EMMessage> emMsgs = conv.getAllMessages();
                    // An existing conversation gets the welcome text as the body of its first
                    // message, which addBody replaces, not as a new message.
                    if (emMsgs.size() > 0) { // 更新第一条消息
                        TextMessageBody textBody = new TextMessageBody(context.getString(R.string.chufaba_welcome_wordV2));
                        emMsgs.get(0).addBody(textBody);
                    }
                    isOfficialConv = true;
                }
            }

            if (!isOfficialConv) { // add new
                EMConversation conv = EMChatManager.getInstance().getConversation("kefu1");
                EMMessage emMsg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                emMsg.setAttribute("fn", "小助手");
                emMsg.setAttribute("fa", "http://assets.appmain.example/share/logo.png");
                emMsg.setUnread(true);
                emMsg.setReceipt(ChatManager.getInstance().getHxId());
                TextMessageBody body = new TextMessageBody(context.getString(R.string.chufaba_welcome_wordV2));
                emMsg.addBody(body);
                emMsg.setFrom("kefu1");
                // The message id joins Packet.nextID() with the hex form of the current time,
                // minus its first six hex digits.
                emMsg.setMsgId(Packet.nextID() + "-" + Long.toHexString(System.currentTimeMillis()).substring(6));
                EMChatManager.getInstance().saveMessage(emMsg);
                conv.addMessage(emMsg);
            }

        } catch (Exception e) {
            LogUtils.error("checkOfficialConversations", e.toString());
        }
    }

    /**
     * A non-null dialog is reused and a null one is replaced by a new one, so callers should keep
     * the returned instance and pass it back next time. Its title and three items are reset on
     * every call.
     */
    public static SlideUpListDialog showContactDialog(SlideUpListDialog dialog, final Context context, final Product product) {
        if (dialog == null) {
            dialog = new SlideUpListDialog(context);
        }
        dialog.setTitle("联系客服");

        final List<String> items = new ArrayList<>();
        items.add("在线客服");
        items.add("电话客服：400-000-0000");
        items.add("微信客服：示例应用");
        dialog.setItems(items);
        dialog.show();
        // The click listener is set after show and forwards the item index to handleServiceAction,
        // so the item order here fixes the case numbers there.
        dialog.setItemClickListener(new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int id) {
                handleServiceAction(id, context, product);
            }
        });
        return dialog;
    }

}
