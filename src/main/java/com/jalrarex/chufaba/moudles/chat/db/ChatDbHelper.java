/*
 * Opens one SQLite database per chat account, naming the file after the chat id that ChatManager
 * reports, and creates the users and new-friends-message tables when the file is first made. The
 * helper is a lazily built singleton: getInstance builds it once and hands the same object to
 * every DAO. closeDatabase closes the connection and drops the instance, so the next getInstance
 * builds a new helper and reads the file name again.
 */
package com.jalrarex.chufaba.moudles.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrarex.chufaba.moudles.chat.sdk.helper.ChatManager;

public class ChatDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at a lower version.
     */
    private static final int DATABASE_VERSION = 1;
    private static ChatDbHelper instance;

    private ChatDbHelper(Context context) {
        super(context, getDbName(), null, DATABASE_VERSION);
    }

    /**
     * Only the first call's context is used, and only its application context, so the helper does
     * not hold an activity; later calls ignore the argument.
     */
    public static ChatDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read once, when the helper is constructed, so the file name follows whichever chat id
     * ChatManager reports at that moment; an id of abc gives abc_demo.db.
     */
    private static String getDbName() {
        return ChatManager.getInstance().getHxId() + "_demo.db";
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, so tables added
     * here are not created in a file that is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // uesrs table
        db.execSQL("CREATE TABLE " + ChatDbConstants.Users.TABLE_NAME + " (" +
                ChatDbConstants.Users.NICKNAME + " TEXT, " +
                ChatDbConstants.Users.USERNAME + " TEXT PRIMARY KEY);");
        // NewFriendsMsg table
        db.execSQL("CREATE TABLE " + ChatDbConstants.NewFriendsMsgs.TABLE_NAME + " (" +
                ChatDbConstants.NewFriendsMsgs.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ChatDbConstants.NewFriendsMsgs.USERNAME + " TEXT, " +
                ChatDbConstants.NewFriendsMsgs.GROUP_ID + " TEXT, " +
                ChatDbConstants.NewFriendsMsgs.GROUP_NAME + " TEXT, " +
                ChatDbConstants.NewFriendsMsgs.REASON + " TEXT, " +
                ChatDbConstants.NewFriendsMsgs.STATUS + " INTEGER, " +
                ChatDbConstants.NewFriendsMsgs.IS_INVITED_FROM_ME + " INTEGER, " +
                ChatDbConstants.NewFriendsMsgs.TIME + " TEXT" + "); ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opening the writable database first means a closed helper is opened just to be closed; any
     * failure is printed and the instance is still cleared.
     */
    public void closeDatabase() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            instance = null;
        }
    }
}
