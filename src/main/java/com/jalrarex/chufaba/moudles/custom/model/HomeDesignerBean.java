/*
 * Wraps a protocol reply whose data is a list of HomeDataBean.RecommendedDesignersBean items.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class HomeDesignerBean extends BaseProtocolBean{
    public ArrayList<HomeDataBean.RecommendedDesignersBean> data;
}
