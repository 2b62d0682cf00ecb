/*
 * Carries the status code and message of a response that has no payload, through plain getters and
 * setters.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;

/**
 * 只有 code 和 msg 的接口返回
 */
public class SimpleBean implements Serializable {

    private int code;
    private String msg;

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
}
