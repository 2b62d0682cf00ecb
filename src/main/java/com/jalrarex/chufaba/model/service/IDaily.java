/*
 * Parcelable read-only view of one day of a plan, exposing its display values.
 */
package com.jalrarex.chufaba.model.service;

import android.os.Parcelable;

public interface IDaily extends Parcelable {
    String getDate();

    String getWeekDay();

    int getLocationCount();

    String getDesc();

    String getDestinations();

    int getDay();
}
