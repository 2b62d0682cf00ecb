/*
 * Response listing groups of countries; each group has an id, a name and its country entries in
 * area.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class AbroadCountryBean extends BaseProtocolBean {
    public ArrayList<AbroadCountryItemBean> data;

    public static class AbroadCountryItemBean extends BaseDataBean {
        public String id;
        public String name;
        public ArrayList<CountryItemBean> area;
    }

    /**
     * Extends BaseDataBean, so entries are Serializable and can be carried in a Bundle or Intent.
     */
    public static class CountryItemBean extends BaseDataBean {
        public String place_id;
        public String place_name_cn;
        public String place_name_en;
        public String continent_name;

        public CountryItemBean() {
        }

        /**
         * Fills place_id, place_name_cn and continent_name; place_name_en stays null.
         */
        public CountryItemBean(String place_id, String place_name_cn, String continent_name) {
            this.place_id = place_id;
            this.place_name_cn = place_name_cn;
            this.continent_name = continent_name;
        }
    }
}
