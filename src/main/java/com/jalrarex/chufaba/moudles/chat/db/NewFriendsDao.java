/*
 * Removes friend-request rows from the chat database, reaching it through the shared ChatDbHelper
 * singleton.
 */
package com.jalrarex.chufaba.moudles.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NewFriendsDao {

    private ChatDbHelper dbHelper;

    public NewFriendsDao(Context context) {
        dbHelper = ChatDbHelper.getInstance(context);
    }

    /**
     * Deletes every row whose username column equals the argument, which is bound as a ?
     * parameter; when the database is not open it does nothing.
     */
    public void deleteByUsername(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(ChatDbConstants.NewFriendsMsgs.TABLE_NAME, ChatDbConstants.NewFriendsMsgs.USERNAME + " = ?", new String[]{username});
        }
    }
}
