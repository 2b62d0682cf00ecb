/*
 * Holds one selectable customization entry. The three-argument constructor leaves content null,
 * and the four-argument one calls it before setting content.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;

/**
 * 定制主题/服务项: 类型编号, 图标资源, 标题和说明
 */
public class CustomizeTitleBean implements Serializable {

    public int type;
    public int icon;
    public String title;
    public String content;

    public CustomizeTitleBean(int type, int icon, String title) {
        this.type = type;
        this.icon = icon;
        this.title = title;
    }

    public CustomizeTitleBean(int type, int icon, String title, String content) {
        this(type, icon, title);
        this.content = content;
    }
}
