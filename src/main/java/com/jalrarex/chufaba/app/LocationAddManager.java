/*
 * Holds the locations a user has checked in add mode, in one lazily created instance shared
 * through getInstance. addLocation and removeLocation change the list and dispatch
 * LOCATION_ADD_CHANGED with the time offset and a checked flag. Both then switch add mode on. The
 * add overloads, resetLocationList and clearAll change the list without events, and closeAddMode
 * turns the mode off and empties the list.
 */
package com.jalrarex.chufaba.app;

import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理添加模式下被选中的地点
 */
public class LocationAddManager {

    private static LocationAddManager instance = null;

    /**
     * Static, so the mode flag is shared by every caller.
     */
    private static boolean isLocationAddMode = false;

    private LocationAddManager() {

    }

    public static LocationAddManager getInstance() {
        if (instance == null) {
            instance = new LocationAddManager();
        }
        return instance;
    }

    public boolean getLocationAddMode() {
        return isLocationAddMode;
    }

    public void changeLocation(Location mLocation, int mTimeOffset, boolean isChecked) {
        if (isChecked) {
            addLocation(mLocation, mTimeOffset);
        } else {
            removeLocation(mLocation, mTimeOffset);
        }
    }

    private ArrayList<Location> mCheckedList = new ArrayList<Location>();

    public void addLocation(Location mLocation) {
        // Passes -2 as the time offset carried by the dispatched event.
        addLocation(mLocation, -2);
    }
    public void add(LocationTransport mTransport){
        if (mTransport != null) {
            Location mLocation = LocationUtil.toLocation(mTransport);
            // Appends the converted location without the duplicate check or event that addLocation
            // applies, and leaves add mode unchanged.
            mCheckedList.add(mLocation);
        }
    }

    public void add(LocationMemo mMemo){
        if (mMemo != null) {
            Location mLocation= LocationUtil.toLocation(mMemo);
            mCheckedList.add(mLocation);
        }
    }

    public void addLocation(Location mLocation, int mTimeOffset) {
        // Duplicates are skipped with no event, yet add mode is still switched on below.
        if (mLocation != null && !isLocationChecked(mLocation)) {
            mCheckedList.add(mLocation);
            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.LOCATION_ADD_CHANGED, mLocation, mTimeOffset, true);
        }
        openAddMode();
    }

    public void removeLocation(Location mLocation) {
        removeLocation(mLocation, -2);
    }

    public void removeLocation(Location mLocation, int mTimeOffset) {
        if (mLocation != null && mCheckedList != null) {
            mCheckedList.remove(mLocation);
            // Fires with false whether or not the location was in the list, since the result of
            // remove is not checked.
            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.LOCATION_ADD_CHANGED, mLocation, mTimeOffset, false);
        }
        openAddMode();
    }
    public void resetLocationList(List<Location> mDayEventList) {
        if (mDayEventList != null) {
            // Replaces the whole selection without events; a null list leaves it as it was.
            mCheckedList.clear();
            mCheckedList.addAll(mDayEventList);
        }
    }

    public ArrayList<Location> getCheckedList() {
        // Returns the live list, so changes made by the caller alter the manager's state.
        return mCheckedList;
    }

    public void clearAll() {
        if (mCheckedList != null) {
            mCheckedList.clear();
        }
    }

    public boolean isLocationChecked(Location mLocation) {
        return mCheckedList != null && mCheckedList.contains(mLocation);
    }

    public void openAddMode() {
        if (!isLocationAddMode) {
            isLocationAddMode = true;
        }
    }

    public void closeAddMode() {
        if (isLocationAddMode) {
            isLocationAddMode = false;
        }
        clearAll();
    }
}
