/*
 * Response model whose data carries one UserInfoBean with account identity, tokens, profile text,
 * level fields and several int status flags. The int flags read as 0 when unset, while the strings
 * read as null. toString prints only part of the object.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class LoginRegBean extends BaseProtocolBean {

    public UserInfoBean data;

    public static class UserInfoBean extends BaseDataBean {
        public String uid;
        public String smscode;
        public String mobile;
        public String token;
        public String ry_token;
        public String nickname;
        public String realname;
        public String icon;
        public String icon_small;
        public String email;
        /**
         * This flag and the three below are ints, so an unset value reads as 0 rather than null.
         */
        public int login_code;
        public int is_designer;
        public int has_password;
        public int has_nickname;
        public String designer_flag;
        public String trip_fund;
        public String voucher_num;

        public String lv_name;
        public String lv_discount;
        public String lv_id;
        public String lv_end;
        public String lv_adviser;

        public int finish_status;

        @Override
        public String toString() {
            // Prints uid through has_nickname only, leaving out designer_flag, trip_fund,
            // voucher_num, the lv_ fields and finish_status. A null string prints inside its
            // quotes, so uid null gives uid='null'.
            return "UserInfoBean{" +
                    "uid='" + uid + '\'' +
                    ", smscode='" + smscode + '\'' +
                    ", mobile='" + mobile + '\'' +
                    ", token='" + token + '\'' +
                    ", ry_token='" + ry_token + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", realname='" + realname + '\'' +
                    ", icon='" + icon + '\'' +
                    ", icon_small='" + icon_small + '\'' +
                    ", email='" + email + '\'' +
                    ", login_code=" + login_code +
                    ", is_designer=" + is_designer +
                    ", has_password=" + has_password +
                    ", has_nickname=" + has_nickname +
                    '}';
        }
    }
}
