/*
 * Persists a queued sync job in the sync_task table. Each job is keyed by uuidName, stored in the
 * "filename" column. The COL_NAME constants give queries the column names used by the field
 * annotations. status holds a Status ordinal, and attempts holds a retry counter. runAt is saved
 * at day precision. mSyncTaskHandler has no DatabaseField, so it exists only in memory and is lost
 * once the row is reloaded.
 */
package com.jalrarex.chufaba.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Date;

@DatabaseTable(tableName = "sync_task")
public class SyncTask extends BaseEntity {
    public static final String COL_NAME_UUID = "uuid";
    public static final String COL_NAME_FILENAME = "filename";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_STATUS = "status";
    public static final String COL_NAME_ATTEMPTS = "attempts";
    public static final String COL_NAME_UPLOAD = "upload";
    public static final String COL_NAME_RUN_AT = "run_at";

    /**
     * value() returns the ordinal, so INIT is stored as 0 and PROCESSING as 1. Reordering or
     * inserting constants would change the meaning of rows already stored.
     */
    public static enum Status {
        INIT, PROCESSING;

        public int value() {
            return ordinal();
        }
    }

    @DatabaseField(columnName = COL_NAME_FILENAME, id = true, canBeNull = false)
    public String uuidName;

    @DatabaseField(columnName = COL_NAME_TYPE, defaultValue = "0", canBeNull = false)
    public int type;

    @DatabaseField(columnName = COL_NAME_UUID)
    public String ownerUuid;

    @DatabaseField(columnName = COL_NAME_STATUS, canBeNull = false)
    public int status = Status.INIT.value(); // 状态

    @DatabaseField(columnName = COL_NAME_ATTEMPTS, canBeNull = false)
    public int attempts = 0; // 重试次数

    @DatabaseField(columnName = COL_NAME_UPLOAD, canBeNull = false)
    public boolean onlyWifi; // 只在Wifi下

    /**
     * The "yyyy-MM-dd" format keeps only the date, so the time of day set by new Date() is dropped
     * on storage.
     */
    @DatabaseField(columnName = COL_NAME_RUN_AT, dataType = DataType.DATE,format="yyyy-MM-dd")
    public Date runAt; // 开始运行时间

    public SyncHandler mSyncTaskHandler;

    public SyncTask() {
    }

    /**
     * Only this constructor turns onlyWifi on. The no-argument constructor, which ORMLite uses
     * when loading rows, leaves it false until the stored value is applied.
     */
    public SyncTask(String uuidName) {
        this.uuidName = uuidName;
        this.onlyWifi = true;
        this.status = Status.INIT.value();
        this.attempts = 0;
        this.runAt = new Date();
    }

    /**
     * Tasks are equal when their uuidName strings match. A task with a blank uuidName is equal to
     * nothing.
     */
    @Override
    public boolean equals(Object another) {
        if (another != null && another instanceof SyncTask) {
            if (!StringUtils2.isBlank(this.uuidName)) {
                SyncTask task = (SyncTask) another;
                return this.uuidName.equals(task.uuidName);
            }
        }else{
        	return false;
        }

        return false;
    }
}
