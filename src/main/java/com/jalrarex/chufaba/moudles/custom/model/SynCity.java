/*
 * Carries a list of cities from a response together with its code and message. Here code is a
 * String, unlike the int in SimpleBean. All fields are public as well as having getters and
 * setters.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 行程/目的地对应的定制城市列表; 由目的地选择页预先选中
 */
public class SynCity implements Serializable {

    public String code;
    public String msg;
    /**
     * Null until set.
     */
    public ArrayList<DestinationBean.DestinationItemBean> data;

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

    public ArrayList<DestinationBean.DestinationItemBean> getData() {
        return data;
    }

    public void setData(ArrayList<DestinationBean.DestinationItemBean> data) {
        this.data = data;
    }
}
