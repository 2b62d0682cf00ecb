/*
 * Response model whose data is a list of service levels. Each item holds text fields, icon
 * strings, an android.net.Uri icon, an int icon and a type_note array. Items can also be built in
 * code with the seven-argument constructor.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import android.net.Uri;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class ServiceLevelBean extends BaseProtocolBean {
  public ArrayList<ServiceLevelItemBean> data;

  public static class ServiceLevelItemBean extends BaseDataBean {
    /**
     * Typed as android.net.Uri, unlike the string icon fields, and the constructor leaves it null.
     */
    public Uri designer_level_icon;
    public String designer_type;
    public String designer_title;
    public String service_price;
    public String content;
    public String icon1;
    public String icon2;
    public String icon2_n;  //不可用icon
    /**
     * An int that the constructor doesn't set, so it reads as 0 unless assigned.
     */
    public int home_designer_level_icon;

    public String designer_grade;// 设计师级别

    public String is_support;

    public String order_num;
    public String score;
    public String icon;

    public String[] type_note;

    /**
     * The only constructor, so no no-arg constructor exists. It sets seven fields; designer_grade,
     * is_support, order_num, score, icon, type_note and both level icons keep their null or 0
     * defaults.
     */
    public ServiceLevelItemBean(String aType, String aIcon1, String aIcon2, String aIcon2_n, String aTitle, String aPrice, String aContent) {
      designer_type = aType;
      icon1 = aIcon1;
      icon2 = aIcon2;
      icon2_n = aIcon2_n;
      designer_title = aTitle;
      service_price = aPrice;
      content = aContent;
    }
  }
}
