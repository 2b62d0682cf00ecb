/*
 * Models a reply whose data is a list of titled groups. Each group holds a description and an area
 * list of DestinationBean.DestinationItemBean places, so hot groups and destination selection
 * share one place type.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DestinationHotBean implements Serializable {
    public int code;
    public String msg;

    public ArrayList<DestinationHotInfoBean> data;


    public static class DestinationHotInfoBean implements Serializable {
        /**
         * title : 热门目的地
         * desc : 出国旅行热门目的地
         * area : [{"place_id":"xgkk","place_name_cn":"西欧","place_img":""},{"place_id":"nmly","place_name_cn":"南美","place_img":""},{"place_id":"eth","place_name_cn":"俄罗斯","place_img":""},{"place_id":"sjl","place_name_cn":"地中海","place_img":""},{"place_id":"am","place_name_cn":"澳门","place_img":""},{"place_id":"zy","place_name_cn":"中亚","place_img":""},{"place_id":"oz","place_name_cn":"澳洲","place_img":""},{"place_id":"aohzd","place_name_cn":"奥陆群岛","place_img":""},{"place_id":"mzld","place_name_cn":"马尔代夫","place_img":""}]
         */

        public String title;
        public String desc;
        /**
         * Per the sample above, each area entry carries only place_id, place_name_cn and
         * place_img. The other item fields keep their constructor defaults, including LayoutType 2
         * and isSelected false.
         */
        public ArrayList<DestinationBean.DestinationItemBean> area;

    }
}
