/*
 * Response model whose data is one city match with country and place ids and names. Both classes
 * implement Serializable for use with Java serialization.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.io.Serializable;

/**
 * @description:按城市名查询出的城市信息实体类
 */

public class SearchCityBean extends BaseProtocolBean implements Serializable {

    public SearchCityItemBean data;

    public static class SearchCityItemBean extends BaseDataBean implements Serializable {

        public String country_id;
        public String country_name;
        public String place_id;
        public String place_name;
    }
}
