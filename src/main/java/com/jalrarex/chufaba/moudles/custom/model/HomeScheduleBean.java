/*
 * Wraps a protocol reply whose data is a list of HomeDataBean.RecommendedRoutesBean items.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

public class HomeScheduleBean extends BaseProtocolBean{
    public ArrayList<HomeDataBean.RecommendedRoutesBean> data;

}
