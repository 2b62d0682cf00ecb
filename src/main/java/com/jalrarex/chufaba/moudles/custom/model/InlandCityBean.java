/*
 * Response model whose data is a list of labeled groups, each InlandCityItemBean holding its label
 * and its CityItemBean entries.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class InlandCityBean extends BaseProtocolBean {
  public ArrayList<InlandCityItemBean> data;

  public static class InlandCityItemBean extends BaseDataBean {
    public String label;
    public ArrayList<CityItemBean> list;
  }

  public static class CityItemBean extends BaseDataBean {
    public String place_id;
    public String place_name;
    public String label;

    /**
     * Needed explicitly because declaring the three-argument constructor removes Java's implicit
     * no-arg one.
     */
    public CityItemBean() {
    }

    /**
     * Lets callers build entries in code; this label belongs to the city, apart from its group's
     * label.
     */
    public CityItemBean(String place_id, String place_name, String label) {
      this.place_id = place_id;
      this.place_name = place_name;
      this.label = label;
    }
  }
}
