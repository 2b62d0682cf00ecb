/*
 * Response model whose data carries one is_new_user string, so callers compare its text rather
 * than a boolean.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class TargetUserInfo extends BaseProtocolBean {

    public TargetUserInfoBean data;

    public static class TargetUserInfoBean extends BaseDataBean {
        public String is_new_user;
    }
}
