/*
 * Wraps a protocol reply whose data is a list of HomeDataBean.RecommendedArticlesBean items.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class HomeRecommendBean extends BaseProtocolBean{
    public ArrayList< HomeDataBean.RecommendedArticlesBean> data;
}
