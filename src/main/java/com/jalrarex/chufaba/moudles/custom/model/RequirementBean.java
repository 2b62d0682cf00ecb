/*
 * Response model for a requirement's detail. Its data holds base, scheduling and destine lists of
 * key/val ItemBean pairs, along with a count, a status, a conf array and a list of
 * ModifyRecordBean change entries. RequirementInfoBean reuses ModifyRecordBean for its own change
 * list.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

import java.util.ArrayList;

/**
 * @description:需求详情中修改记录实体类
 */

public class RequirementBean extends BaseProtocolBean {
    public RequirementItemBean data;

    public static class RequirementItemBean extends BaseDataBean {
        public String url;
        public String day_num;
        public int count;
        public RequirementDetailBean detail;
        /**
         * An array here, while RequirementInfoBean keeps a field of the same name as an ArrayList
         * of String.
         */
        public String[] conf;
        /**
         * An int, so it reads as 0 when unset.
         */
        public int status;
        //修改记录
        public ArrayList<ModifyRecordBean> list;

    }

    public static class RequirementDetailBean extends BaseDataBean {
        public ArrayList<ItemBean> base;
        public ArrayList<ItemBean> scheduling;
        public ArrayList<ItemBean> destine;

    }

    public static class ItemBean extends BaseDataBean {
        public String key;
        public String val;
    }

    public static class ModifyRecordBean extends BaseDataBean {
        public int is_designer;
        public String name;
        public String type;
        public String title;
        public String content;
        public String status;
        public String uid;
        public String time;
        
        /**
         * The only constructor, so no no-arg constructor exists. It sets four fields and leaves
         * is_designer at 0 and type, status and uid null.
         */
        public ModifyRecordBean(String aName, String aTitle, String aContent, String aTime) {
            name = aName;
            title = aTitle;
            content = aContent;
            time = aTime;
        }
    }
}
