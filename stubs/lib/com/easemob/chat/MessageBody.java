/*
 * Part of the Easemob chat stand-in (see EMChatManager): the content of a message.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
