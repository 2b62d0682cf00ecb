/*
 * Parcelable read-only view of a place with its category and numeric rating.
 */
package com.jalrarex.chufaba.model.service;

import android.os.Parcelable;

public interface ILocation extends Parcelable {
    String getName();

    String getCategory();

    double rating();
}
