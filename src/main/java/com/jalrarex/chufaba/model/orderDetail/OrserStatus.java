/*
 * Integer codes for an order's lifecycle state (initial, cancelled, expired, paid), held as
 * interface constants.
 */
package com.jalrarex.chufaba.model.orderDetail;

public interface OrserStatus {

    // 初始状态
    public static final int INIT = 0;
    // 取消状态
    public static final int CANCEL = 1;
    // 过期状态
    public static final int EXPIRE = 2;
    // 支付完毕状态
    public static final int PAID = 3;

}
