/*
 * Mutable holder for the last token code and value, filled by PushConfig.setTOKEN.
 */
package com.jalrarex.pushservice.common;

public class PushToken {

    public int code;
    public String value;

}
