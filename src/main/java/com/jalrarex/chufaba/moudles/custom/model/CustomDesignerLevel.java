/*
 * Holds a response made of a code, a message and a Data payload. The payload lists designer levels
 * as DesignerType entries, each with its title, price, grade, score and icon strings, plus one Uri
 * and one int icon value. Data creates its list up front, so a fresh payload has an empty level
 * list rather than a null one. The envelope, Data and DesignerType implement Serializable.
 * ServiceItemBean is a separate title and description pair that no other type here refers to.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * code and msg are plain strings and nothing here interprets them, so callers decide what counts
 * as success before they read data.
 */
public class CustomDesignerLevel implements Serializable {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable{
        private List<DesignerType> designer_type;
        private String znm_about;

        /**
         * Starts with an empty ArrayList, so getDesigner_type returns a list that can be iterated
         * until setDesigner_type replaces it. Passing null to that setter brings back the null
         * case.
         */
        public Data() {
            designer_type = new ArrayList<>();
        }

        public List<DesignerType> getDesigner_type() {
            return designer_type;
        }

        public void setDesigner_type(List<DesignerType> designer_type) {
            this.designer_type = designer_type;
        }

        public String getZnm_about() {
            return znm_about;
        }

        public void setZnm_about(String znm_about) {
            this.znm_about = znm_about;
        }
    }

    /**
     * One designer level entry. Every payload value, including service_price, score and order_num,
     * stays a string, so any arithmetic or ordering needs the caller to parse it first.
     */
    public static class DesignerType implements Serializable {
        private String designer_type;
        private String designer_grade;
        private String designer_title;
        private String service_price;
        private String icon;
        private String is_support;
        private String order_num;
        private String score;
        private String icon1;
        private String icon2;
        private String icon2_n;

        /**
         * designer_level_icon is also public, so this getter, its setter and direct field access
         * all read and write the same Uri.
         */
        public Uri getDesigner_level_icon() {
            return designer_level_icon;
        }

        public void setDesigner_level_icon(Uri designer_level_icon) {
            this.designer_level_icon = designer_level_icon;
        }

        public Uri designer_level_icon;
        private String content;

        public DesignerType() {
        }

        /**
         * Fills only the seven given fields. designer_grade, icon, is_support, order_num, score
         * and designer_level_icon stay null, and home_designer_level_icon stays 0.
         */
        public DesignerType(String designer_type, String icon1, String icon2, String icon2_n, String designer_title, String service_price, String content) {
            this.designer_type = designer_type;
            this.icon1 = icon1;
            this.icon2 = icon2;
            this.icon2_n = icon2_n;
            this.designer_title = designer_title;
            this.service_price = service_price;
            this.content = content;
        }

        public String getDesigner_type() {
            return designer_type;
        }

        public void setDesigner_type(String designer_type) {
            this.designer_type = designer_type;
        }

        public String getDesigner_title() {
            return designer_title;
        }

        public void setDesigner_title(String designer_title) {
            this.designer_title = designer_title;
        }

        public String getDesigner_grade() {
            return designer_grade;
        }

        public void setDesigner_grade(String designer_grade) {
            this.designer_grade = designer_grade;
        }

        public String getService_price() {
            return service_price;
        }

        public void setService_price(String service_price) {
            this.service_price = service_price;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getIs_support() {
            return is_support;
        }

        public void setIs_support(String is_support) {
            this.is_support = is_support;
        }

        public String getOrder_num() {
            return order_num;
        }

        public void setOrder_num(String order_num) {
            this.order_num = order_num;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getIcon1() {
            return icon1;
        }

        public void setIcon1(String icon1) {
            this.icon1 = icon1;
        }

        public String getIcon2() {
            return icon2;
        }

        public void setIcon2(String icon2) {
            this.icon2 = icon2;
        }

        public String getIcon2_n() {
            return icon2_n;
        }

        public void setIcon2_n(String icon2_n) {
            this.icon2_n = icon2_n;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Unlike the string icon fields this is an int, and it reads 0 until
         * setHome_designer_level_icon is called.
         */
        public int getHome_designer_level_icon() {
            return home_designer_level_icon;
        }

        public void setHome_designer_level_icon(int home_designer_level_icon) {
            this.home_designer_level_icon = home_designer_level_icon;
        }

        private int home_designer_level_icon;

    }

    /**
     * Has public fields and no accessors, and unlike the other nested types it does not implement
     * Serializable.
     */
    public static class ServiceItemBean {
        public String title;
        public String desc;

        public ServiceItemBean(String title, String desc) {
            this.title = title;
            this.desc = desc;
        }
    }
}
