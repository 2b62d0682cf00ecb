/*
 * Wraps a protocol reply whose data holds an order's id, hash and type, a service message and a
 * user mobile, all kept as strings.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class CustomRequirementBean extends BaseProtocolBean {
    public CustomRequireInfoBean data;

    public static class CustomRequireInfoBean extends BaseDataBean {
        public String order_hash;
        public String order_id;
        public String order_type;
        public String service_msg;
        public String user_mobile;
    }
}
