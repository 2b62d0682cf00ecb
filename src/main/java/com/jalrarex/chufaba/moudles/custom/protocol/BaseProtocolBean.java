/*
 * Common response envelope with a numeric code and a message, serialized to JSON through BaseBean.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import java.io.Serializable;

public class BaseProtocolBean extends BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int code;
    public String msg;

}
