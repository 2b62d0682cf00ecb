/*
 * Response model whose data is a list of vouchers. The three status constants are ints matching
 * each item's int status field, while state, the other status-like field, is a String. Each item
 * also has three booleans that start false.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class VouchersBean extends BaseProtocolBean {

    // 优惠券状态
    public static final int VOUCHER_STATUS_ENABLED = 1; //可用
    public static final int VOUCHER_STATUS_TEMP_DISABLED = 2; //暂时不可用
    public static final int VOUCHER_STATUS_DISABLED = 3; //不可用

    public ArrayList<VoucherItemBean> data;

    public static class VoucherItemBean extends BaseDataBean {
        /**
         * Reads as 0 when unset, which matches none of the status constants 1, 2 or 3.
         */
        public int status;
        /**
         * This flag and the next two start false until assigned.
         */
        public boolean isOpened;
        public boolean isSelected;
        public boolean isEnable;
        public String voucher_id;
        public String voucher_value;
        public String order_type;
        public String min_total_price;
        public String start_date;
        public String end_date;
        public String value;
        public String state; //"0.未使用 1.已使用"
        public String title;
        public String sub_title;
        public String desc;
        public String voucher_num;
    }
}
