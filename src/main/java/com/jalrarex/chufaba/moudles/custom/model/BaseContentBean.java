/*
 * Data bean whose itemType is 0 unless a value is passed to the constructor.
 */
package com.jalrarex.chufaba.moudles.custom.model;

public class BaseContentBean extends BaseDataBean {
    public int itemType = 0;

    public BaseContentBean() {
    }

    public BaseContentBean(int itemType) {
        this.itemType = itemType;
    }

}
