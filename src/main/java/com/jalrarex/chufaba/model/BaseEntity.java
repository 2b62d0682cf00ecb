package com.jalrarex.chufaba.model;

import com.jalrarex.chufaba.db.DbHelper;

/**
 * Base of the entities stored in the local database.
 */
public class BaseEntity {

    /**
     * Writes this entity's current values to its row, found by its id. Returns the number of rows
     * updated, 0 when none was.
     */
    public int update() {
        return new DbHelper<BaseEntity>().update(this);
    }

    /**
     * For the entities that are Parcelable: none of them writes file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
