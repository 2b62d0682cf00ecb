/*
 * Response model whose data is a list of packages. Each DataBean holds flags, a price string, a
 * ProviderBean and a list of service groups. Each group lists ItemsBean entries with their own
 * enable flag, so the nesting runs from package to groups to items.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;
import java.util.List;

public class PackageBean extends BaseProtocolBean {
    public ArrayList<DataBean> data;

    @SuppressWarnings("ALL")
    public static class DataBean extends BaseDataBean {
        public String name;
        public String id;
        public boolean recommended;
        public String remark;
        /**
         * Both this flag and visible are primitive booleans, so they read as false when unset.
         */
        public boolean enable;
        public boolean visible;
        public List<ServiceGroupsBean> service_groups;
        /**
         * A String, so any arithmetic on the daily price needs parsing by the caller.
         */
        public String day_price;
        public ProviderBean provider;
    }

    @SuppressWarnings("ALL")
    public static class ProviderBean extends BaseDataBean {
        public String auth_type;
        public String desc;
    }

    @SuppressWarnings("ALL")
    public static class ServiceGroupsBean extends BaseDataBean {
        public String name;
        public String icon;
        public List<ItemsBean> items;
    }

    @SuppressWarnings("ALL")
    public static class ItemsBean extends BaseDataBean {
        /**
         * Separate from the package-level enable, so a package and its items can differ.
         */
        public boolean enable;
        public String type;
        public String value;
        public String name;
    }
}
