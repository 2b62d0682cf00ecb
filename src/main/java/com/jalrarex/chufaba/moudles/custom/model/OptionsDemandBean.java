/*
 * Response model whose data groups three option lists: budget ranges, booking choices and custom
 * types, each a name with a value. Unlike most beans here, the nested classes don't extend
 * BaseDataBean.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.List;

/**
 * @description:定制行程信息填写页，下拉数据的实体类
 */

public class OptionsDemandBean extends BaseProtocolBean {
  public OptionsDemandInfoBean data;

  public static class OptionsDemandInfoBean {
    public List<BudgetRangeBean> budget_range;
    public List<BookingBean> booking;
    public List<CustomTypeBean> custom_type;

    public static class CustomTypeBean {
      /**
       * 有无定制经验  0.无  1.有
       **/
      public int value;
      public String name;
    }

    public static class BudgetRangeBean {
      public String name;
      public String value;
    }

    public static class BookingBean {
      public String value;
      public String name;

      /**
       * 该参数用于界面上默认勾选项，表示显示
       **/
      public boolean selected;
    }

  }

}
