/*
 * Response model whose data is one VoucherItemBean rather than a list.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class VouchersMaxBean extends BaseProtocolBean {
    public VouchersBean.VoucherItemBean data;
}
