/*
 * Manages schema versions of the local chufaba.db database through OrmLite, currently at version
 * 11. onCreate only logs and builds no tables, so the schema must already be in the file, which
 * DatabaseManager supplies by copying a prebuilt database. onUpgrade walks an ordered chain of
 * steps, one per version, each guarded by oldVersion and each run in its own transactions. One
 * call therefore brings any older file up to version 11.
 */
package com.jalrarex.chufaba.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.util.LogUtils;

public class ChufabaDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static String TAG = ChufabaDatabaseHelper.class.getName();

    public ChufabaDatabaseHelper(Context context) {
        // Raising this number is what triggers onUpgrade on existing files, and each new step
        // needs a matching oldVersion < n block below.
        super(context, "chufaba.db", null, 11);
    }

    public ChufabaDatabaseHelper() {
        // Pulls the context from ChufabaApplication so callers need none.
        this(ChufabaApplication.getContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Creates no tables, so a file first opened here at version 0 is only stamped with the new
        // version and gets no schema from this helper.
        LogUtils.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogUtils.debug(TAG, "onUpgrade");
        LogUtils.debug(TAG, "oldVersion=" + oldVersion + ",newVersion=" + newVersion);

        // Steps are cumulative and run in ascending order: with oldVersion 8 and newVersion 11,
        // only the blocks for 9, 10 and 11 run, and with oldVersion 1 all ten run.
        if (oldVersion < 2) {
            try {
                // If execSQL throws, setTransactionSuccessful is skipped and endTransaction in
                // finally rolls the step back; the exception is swallowed and later steps still
                // run.
                db.beginTransaction();
                // DEFAULT null makes explicit what other ALTERs leave implicit: existing location
                // rows read alarm_time as null.
                db.execSQL("ALTER TABLE location ADD COLUMN alarm_time DATETIME DEFAULT null");
                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }
        }

        // Later steps depend on what this block creates, so it must stay ahead of them; step 4
        // alters journal and step 6 alters poi_comment, both created here.
        if (oldVersion < 3) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE 'sync_task' ADD COLUMN 'type' INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE 'sync_task' ADD COLUMN 'uuid' VARCHAR");
                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }

            // Each table gets a separate transaction: if creating poi_comment fails, journal is
            // still attempted, and the sync_task columns above stay committed.
            try {
                db.beginTransaction();
                db.execSQL("CREATE TABLE 'poi_comment' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'user_id' INTEGER, 'uuid' VARCHAR, " +
                        "'plan_uuid' VARCHAR,  'location_uuid' VARCHAR, " +
                        "'status' INTEGER, 'rating' INTEGER, " +
                        "'desc' TEXT, 'images' TEXT, " +
                        " 'created_at' DATETIME, 'updated_at' DATETIME, 'poi_id' INTEGER, 'poi_name' VARCHAR, 'custom_poi_uuid' VARCHAR," +
                        "'poi_category' VARCHAR, 'revision' INTEGER NOT NULL DEFAULT 0)");
                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }

            try {
                db.beginTransaction();
                db.execSQL("CREATE TABLE 'journal' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'user_id' INTEGER NOT NULL, 'plan_uuid' NOT NULL, " +
                        "'status' INTEGER, 'summary' TEXT, 'revision' INTEGER NOT NULL DEFAULT 0)");
                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 4) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE location ADD COLUMN custom_poi_uuid VARCHAR");
                db.execSQL("ALTER TABLE user ADD COLUMN gender INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE user ADD COLUMN intro VARCHAR");
                db.execSQL("ALTER TABLE journal ADD COLUMN intro VARCHAR");
                db.execSQL("CREATE  TABLE 'daily' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'day' INTEGER, " +
                        "'uuid' VARCHAR, 'plan_uuid' VARCHAR, 'desc' TEXT, 'revision' INTEGER NOT NULL DEFAULT 0 )");
                db.execSQL("ALTER TABLE favourite ADD COLUMN created_at DATETIME");
                // Dropping and recreating notification discards every stored notification row.
                db.execSQL("DROP TABLE notification");
                db.execSQL("CREATE TABLE 'notification' ('id' INTEGER PRIMARY KEY, 'message' VARCHAR, 'category' INTEGER, 'user_id' INTEGER, 'from_user_id' INTEGER, " +
                        " 'avatar' VARCHAR, 'time' DATETIME, 'link' VARCHAR, 'reference' VARCHAR," +
                        "'image' VARCHAR, 'hasread' BOOL)");
                db.execSQL("ALTER TABLE user ADD COLUMN email VARCHAR");

                db.setTransactionSuccessful();

                // Runs after the transaction is marked successful, so even if it throws
                // SQLException the schema changes above still commit in endTransaction.
                new LocationService().checkAllLocationCustomPoiUUID();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }
        }


        if (oldVersion < 5) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE notification ADD COLUMN sub_category INTEGER");
                db.execSQL("ALTER TABLE notification ADD COLUMN from_user_name VARCHAR");

                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 6) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN topic VARCHAR");
                db.execSQL("ALTER TABLE user ADD COLUMN vip_intro TEXT");
                db.execSQL("ALTER TABLE user ADD COLUMN vip BOOL");
                db.execSQL("ALTER TABLE journal ADD COLUMN hot INTEGER");

                db.setTransactionSuccessful();
            } catch (SQLException exception) {

            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 7) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE plan ADD COLUMN max_revision INTEGER");
                db.execSQL("ALTER TABLE plan ADD COLUMN partner_count INTEGER");
                db.execSQL("ALTER TABLE plan ADD COLUMN hx_group_id VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN group_avatar VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN owner VARCHAR");
                db.execSQL("CREATE TABLE 'partner' ( 'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'plan_id' INTEGER, 'user_id' INTEGER, 'subscribed_status' INTEGER )");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // From this step on, failures are printed rather than dropped, while rollback and
                // continuation stay the same.
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 8) {
            try {
                db.beginTransaction();

                // DEFAULT 0 fills node_type on every existing location row instead of leaving it
                // null.
                db.execSQL("ALTER TABLE location ADD COLUMN node_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN topics VARCHAR");

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 9) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE plan ADD COLUMN departure_time VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN compact_degree VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN capita_spending VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN with_whom VARCHAR");
                db.execSQL("ALTER TABLE plan ADD COLUMN plan_label VARCHAR");

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }

        if (oldVersion < 10) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN pintu BOOL");

                db.execSQL("ALTER TABLE poi_comment ADD COLUMN travel_date VARCHAR");
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN extra_info VARCHAR");
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN city VARCHAR");
                db.execSQL("ALTER TABLE poi_comment ADD COLUMN country VARCHAR");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // This is the newest step; keep it matched to the version 11 passed to the constructor.
        if (oldVersion < 11) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE user ADD COLUMN bind_phone VARCHAR");
                db.execSQL("ALTER TABLE location ADD COLUMN dianping VARCHAR");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

    }
}
