/*
 * Part of the Easemob chat stand-in (see EMChatManager): gives the intent a tap on a new-message
 * notification opens.
 */
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {

    Intent onNotificationClick(EMMessage message);
}
