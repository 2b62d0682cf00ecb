/*
 * Works out display text for chat conversations and classifies chat messages. One-to-one names
 * come from the tn, ta, fn and fa attributes on a conversation's last message, compared with the
 * logged-in user's name. Group titles fall back from the SDK's local group, to the title of the
 * plan linked to the group id, to a server lookup, and finally to a fixed default label. The
 * notify checks read a notify JSON attribute whose type and f_id fields, compared with the current
 * user's main_account, decide how a text or command message is treated; convertCmdToText uses
 * isCmdNotify to turn such command messages into saved text messages.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import org.json.JSONObject;

public class ConversationNames {
    public static String TAG = ConversationNames.class.getName();
    /**
     * For a one-to-one conversation, returns fa when the user's name matches tn and ta when it
     * matches fn, else ""; groups and null also give "". Example: name li, tn li, fa Wang gives
     * Wang.
     */
    public static String getPeerNickname(EMConversation conversation) {

        if (conversation == null || conversation.isGroup()) {
            return "";
        }

        String tn = "";
        String ta = "";
        String fn = "";
        String fa = "";

        // If one attribute read throws, the reads after it are skipped and those keys keep their
        // empty defaults.
        try {
            EMMessage msg = conversation.getLastMessage();
            if (msg != null) {
                tn = msg.getStringAttribute("tn");
                ta = msg.getStringAttribute("ta");
                fn = msg.getStringAttribute("fn");
                fa = msg.getStringAttribute("fa");
            }
        }
        catch (EaseMobException ex) {
        }

        // The name is compared with tn first, so when tn and fn are equal the fa value wins.
        if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(tn)) {
            return fa;
        }
        else if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(fn)) {
            return ta;
        }
        else {
            return "";
        }
    }

    /**
     * One-to-one titles use the same tn and fn match as getPeerNickname but return fn or tn;
     * groups use the SDK's local group name or else fetchGroupTitle, and a group with a blank id
     * gets "".
     */
    public static String getConversationTitle(EMConversation conversation) {

        if (conversation == null) {
            return "";
        }

        if (!conversation.isGroup()) {
            String tn = "";
            String fn = "";

            try {
                if (conversation.getLastMessage() != null) {
                    tn = conversation.getLastMessage().getStringAttribute("tn");
                    fn = conversation.getLastMessage().getStringAttribute("fn");
                }
            }
            catch (EaseMobException ex) {
            }

            // Example: current name A, tn A, fn B gives B; tn B, fn A gives B; neither matching
            // gives "".
            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(tn)) {
                return fn;
            }
            else if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().name.equals(fn)) {
                return tn;
            }
            else {
                return "";
            }
        }
        else if (conversation.isGroup()) {

            String conversationId = conversation.getUserName();

            if (!StringUtils2.isBlank(conversationId)) {

                // A local group object is returned with its name as is, even when that name is
                // blank; only a missing group triggers the plan and server lookups.
                EMGroup emGroup = EMGroupManager.getInstance().getGroup(conversationId);

                if (emGroup != null) {

                    return emGroup.getGroupName();

                } else {
                    return fetchGroupTitle(conversationId);
                }
            }
        }

        return "";
    }

    /**
     * Unlike getConversationTitle, a blank local name also falls through to fetchGroupTitle; a
     * null group passes "", which returns the default label at once.
     */
    public static String getGroupTitle(EMGroup emGroup) {

        if (emGroup != null && !StringUtils2.isBlank(emGroup.getGroupName())) {
            return emGroup.getGroupName();
        } else {
            String conversationId = (emGroup == null) ? "" : emGroup.getGroupId();

            return fetchGroupTitle(conversationId);
        }
    }

    /**
     * Tries the local plan title first, then fetches the group from the server and stores it
     * locally through createOrUpdateLocalGroup, returning its name when non-blank.
     * getGroupFromServer returns its result directly, so the caller waits for it. A blank id, a
     * server error or a blank name all yield the default label.
     */
    private static String fetchGroupTitle(String conversationId) {
        String emGroupName = "群聊";

        if (!StringUtils2.isBlank(conversationId)) {

            PlanService planService = new PlanService();
            Plan plan = planService.getPlanByGroupId(conversationId);

            if (plan != null && !StringUtils2.isBlank(plan.title)) {
                return plan.title;
            }

            EMGroup emGroup = null;

            try {

                emGroup = EMGroupManager.getInstance().getGroupFromServer(conversationId);

                if (emGroup != null) {
                    EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                }

            } catch (EaseMobException ex) {
                LogUtils.error("get_group_name_error", (ex == null) ? "get_group_name_from_remote_error" : ex.toString());
            }

            if (emGroup != null && !StringUtils2.isBlank(emGroup.getGroupName())) {
                return emGroup.getGroupName();
            }
        }

        return emGroupName;
    }

    /**
     * True only for a text message whose notify attribute is a JSON object with at least one key;
     * any exception while reading gives false.
     */
    public static boolean hasNotifyAttribute(EMMessage message) {

        if (message == null || message.getType() != EMMessage.Type.TXT) {
            return false;
        }

        try {
            JSONObject notifyAttribute = message.getJSONObjectAttribute("notify");

            if (notifyAttribute != null && notifyAttribute.keys().hasNext()) {
                return true;
            }

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Type and f_id default to 0 when notify is empty or lacks them. Returns true when type is
     * neither 1 nor 4, or when it is 1 or 4 and f_id equals the current user's main_account; false
     * otherwise or on an exception. Example: type 4 with f_id 7 is true for account 7 and false
     * for account 8; type 2 is true for anyone.
     */
    public static boolean isNotifyForOthers(EMMessage message) {

        if (message == null || message.getType() != EMMessage.Type.TXT) {
            return false;
        }

        try {
            JSONObject notifyAttribute = message.getJSONObjectAttribute("notify");

            int type = 0;
            int f_id = 0;

            if (notifyAttribute != null && notifyAttribute.keys().hasNext()) {

                type = notifyAttribute.optInt("type");
                f_id = notifyAttribute.optInt("f_id");
            }

            if (!(type == 1 || type == 4)) {

                return true;
            }

            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == f_id) {

                return true;
            }

        } catch (Exception ex) {
        }

        return false;
    }


    /**
     * Reads the res JSON attribute; when it has keys, builds a ChatMessage from it and returns its
     * share header. Otherwise, or when reading fails with EaseMobException, returns "".
     */
    public static String getResponseText(EMMessage message) {

        if (message == null) {

            return "";
        }

        try {
            JSONObject json = message.getJSONObjectAttribute("res");

            if (json != null && json.keys().hasNext()) {

                ChatMessage chatMessage = ChatMessage.fromJson(json);

                if (chatMessage != null) {

                    return chatMessage.getShareHeader();
                }
            }

        } catch (EaseMobException e) {
            LogUtils.error(TAG, e.toString());
        }

        return "";
    }

    /**
     * For text messages read without error this is the inverse of isNotifyForOthers: true only
     * when type is 1 or 4 and f_id differs from the current user's account, or no user is logged
     * in. Example: type 1 with f_id 7 is true for account 8 and false for account 7.
     */
    public static boolean isFriendNotify(EMMessage message) {

        if (message == null || message.getType() != EMMessage.Type.TXT) {
            return false;
        }

        try {
            JSONObject notifyAttribute = message.getJSONObjectAttribute("notify");

            int type = 0;
            int f_id = 0;

            if (notifyAttribute != null && notifyAttribute.keys().hasNext()) {

                type = notifyAttribute.optInt("type");
                f_id = notifyAttribute.optInt("f_id");
            }

            if (!(type == 1 || type == 4)) {

                return false;
            }

            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == f_id) {

                return false;
            }

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * 该群对应的行程是否已有同行人
     */
    public static boolean hasPartners(String conversationId) {

        // A blank id, a group with no local plan, or a partner_count of 0 all give false.
        if (!StringUtils2.isBlank(conversationId)) {

            PlanService planService = new PlanService();
            Plan plan = planService.getPlanByGroupId(conversationId);

            if (plan != null && plan.partner_count > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * For group messages the recipient from getTo is the group id; the message counts when
     * PlanService has a plan for that id.
     */
    public static boolean isGroupPlanMessage(EMMessage message) {

        if (message != null && message.getChatType() == EMMessage.ChatType.GroupChat) {

            String groupId = message.getTo();

            if (!StringUtils2.isBlank(groupId)) {

                PlanService planService = new PlanService();
                Plan plan = planService.getPlanByGroupId(groupId);

                if (plan != null) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Makes the same decision as isNotifyForOthers, applied to command messages instead of text
     * messages.
     */
    public static boolean isCmdNotify(EMMessage emMessage) {

        if (emMessage == null || emMessage.getType() != EMMessage.Type.CMD) {
            return false;
        }

        try {
            JSONObject notifyAttribute = emMessage.getJSONObjectAttribute("notify");

            int type = 0;
            int f_id = 0;

            if (notifyAttribute != null && notifyAttribute.keys().hasNext()) {

                type = notifyAttribute.optInt("type");
                f_id = notifyAttribute.optInt("f_id");
            }

            if (!(type == 1 || type == 4)) {

                return true;
            }

            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == f_id) {

                return true;
            }

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Rewrites a qualifying command message in place: switches its type to text, adds a text body
     * holding the command's action string, and saves it through the chat manager. Messages that
     * fail isCmdNotify are left untouched, and errors are only logged.
     */
    public static void convertCmdToText(EMMessage emMessage) {

        if (emMessage == null || emMessage.getType() != EMMessage.Type.CMD || !isCmdNotify(emMessage)) {
            return;
        }

        try {
            emMessage.setType(EMMessage.Type.TXT);

            MessageBody messageBody = emMessage.getBody();

            if (messageBody != null && messageBody instanceof CmdMessageBody) {

                String action = ((CmdMessageBody) messageBody).action;

                TextMessageBody textMessageBody = new TextMessageBody(action);

                emMessage.addBody(textMessageBody);
            }

            EMChatManager.getInstance().saveMessage(emMessage);

        } catch (Exception ex) {
            LogUtils.error(ConversationNames.class.getName(), ex.toString());
        }
    }

}
