/*
 * Serializable route record with public string fields. The one-argument constructor sets only
 * route_name, leaving the other six fields null.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;

/**
 * @description:路线信息实体类
 */

public class RouteInfoBean implements Serializable {

  public String custom_route_type;
  public String route_id;
  public String route_name;
  public String designer_id;
  public String studio_id;
  public String star_shop_id;
  public String route_icon;

  /**
   * Needed explicitly because declaring the one-argument constructor removes Java's implicit
   * no-arg one.
   */
  public RouteInfoBean(){

  }

  public RouteInfoBean(String aRouteName){
    route_name = aRouteName;
  }
}
