/*
 * Plain mutable holder for one chat item's title, content, count, priority and type.
 */
package com.jalrarex.chufaba.moudles.chat.domain;

public class ChatItem {
    public String title;
    public String content;
    public int count;
    public int priority;
    public int type;
}
