/*
 * Holds only a checked flag for a hotel entry, set by setIsCheck and read by isCheck.
 */
package com.jalrarex.chufaba.model;

/**
 * 酒店数据model
 */
public class LocationHotel {
    private boolean isCheck;

    public  LocationHotel(){

    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
