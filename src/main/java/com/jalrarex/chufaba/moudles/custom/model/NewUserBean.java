/*
 * Response model whose data carries one has_order string, so callers test its text.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class NewUserBean extends BaseProtocolBean {
    public NewUserItemBean data;

    public static class NewUserItemBean extends BaseDataBean {
        public String has_order;
    }
}
