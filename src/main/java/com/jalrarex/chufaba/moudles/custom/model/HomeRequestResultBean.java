/*
 * Wraps a protocol reply whose data is a ResultBean carrying an order's id, hash and service
 * message as strings.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

public class HomeRequestResultBean extends BaseProtocolBean{
    public ResultBean data;

    public static class ResultBean extends BaseDataBean{
        public String order_id;
        public String order_hash;
        public String service_msg;

        /**
         * The only constructor ResultBean declares, so building one requires all three values;
         * serviceMsg is stored in service_msg.
         */
        public ResultBean(String order_id,String order_hash,String serviceMsg){
            this.order_id = order_id;
            this.order_hash = order_hash;
            this.service_msg = serviceMsg;
        }
    }
}
