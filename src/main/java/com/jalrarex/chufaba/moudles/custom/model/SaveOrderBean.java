/*
 * Serializable response model with code, msg and one CustomRequireInfoBean. These are exposed both
 * as public fields and through getter/setter pairs that read and write the same fields. It does
 * not extend BaseProtocolBean, so it declares code and msg itself.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;

/**
 * @description:在价格明细页面提交的订单信息实体类
 */

public class SaveOrderBean implements Serializable {

  /**
   * An int, so it reads as 0 when unset.
   */
  public int code;
  public String msg;
  public CustomRequireInfoBean data;

  public int getCode() {
    return code;
  }

  public void setCode(int anCode) {
    code = anCode;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String aMsg) {
    msg = aMsg;
  }

  public CustomRequireInfoBean getData() {
    return data;
  }

  public void setData(CustomRequireInfoBean aData) {
    data = aData;
  }

  /**
   * Must also implement Serializable. Java serialization writes the data field with the outer
   * object and throws NotSerializableException for a field whose type isn't serializable.
   */
  public static class CustomRequireInfoBean implements Serializable {

    public String service_msg;
    public String order_id;
    public String order_hash;

    public String getOrder_id() {
      return order_id;
    }

    public void setOrder_id(String aOrderId) {
      order_id = aOrderId;
    }

    public String getOrder_hash() {
      return order_hash;
    }

    public void setOrder_hash(String aOrderHash) {
      order_hash = aOrderHash;
    }

    public String getService_msg() {
      return service_msg;
    }

    public void setService_msg(String aServiceMsg) {
      service_msg = aServiceMsg;
    }
  }
}
