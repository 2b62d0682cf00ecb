/*
 * Wraps a response: a code, a message and a list of areas. Each area holds a name and its
 * countries or regions, and each of those carries a city count kept as a string. The fields have
 * only plain getters and setters; loadHeadData is the one field meant to be set on the client.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可定制目的地: 按区域 (洲/国内) 分组, 每个区域下是国家或地区
 */
public class DestinationInfoListBean implements Serializable {

    private int code;
    private String msg;
    private List<DestinationInfoBean> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DestinationInfoBean> getData() {
        return data;
    }

    public void setData(List<DestinationInfoBean> data) {
        this.data = data;
    }

    /**
     * 一个区域: 名称和其下的国家/地区
     */
    public static class DestinationInfoBean implements Serializable {
        private String name;
        /**
         * area is an ArrayList, not a List, and stays null until set.
         */
        private ArrayList<DestItemBean> area;
        /**
         * Whether the city list of this area's page has been requested; set on the page, not by
         * the server.
         */
        public boolean loadHeadData;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<DestItemBean> getArea() {
            return area;
        }

        public void setArea(ArrayList<DestItemBean> area) {
            this.area = area;
        }
    }

    /**
     * 国家或地区, 带城市数量
     */
    public static class DestItemBean extends DestinationBean.DestinationItemBean {
        /**
         * The city count is text, so it must be parsed before any arithmetic. It is null until
         * set.
         */
        public String city_count;

        public String getCity_count() {
            return city_count;
        }

        public void setCity_count(String city_count) {
            this.city_count = city_count;
        }
    }
}
