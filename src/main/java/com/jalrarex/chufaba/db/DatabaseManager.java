package com.jalrarex.chufaba.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalrarex.chufaba.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseManager {
    private final int bufferSize = 400000;
    private SQLiteDatabase database;
    private Context context;


    public DatabaseManager(Context context) {
        this.context = context;
    }

    public void open() {
        database = openDatabase("chufaba.db", 11);
    }

    /**
     * 打开数据库
     */
    private SQLiteDatabase openDatabase(String name, int version) {
        SQLiteDatabase db = null;

        File f = context.getDatabasePath(name);
        boolean isNew = !f.exists();

        // The parent directory must exist before FileOutputStream can create the file inside it.
        if (isNew) {
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // Only a new file gets the raw copy, so an existing file keeps the user's data.
            copyRawDatabase(f.getAbsolutePath());
        }
        db = SQLiteDatabase.openOrCreateDatabase(f.getAbsolutePath(), null);
        // A new copy gets the same version 11 as ChufabaDatabaseHelper, so the helper finds
        // nothing to upgrade. An existing file keeps its version for the helper's upgrade.
        if (isNew) {
            db.setVersion(version);
        }
        UuidHelper.generateUuids();

        return db;
    }

    public void close() {
        database.close();
    }

    /**
     * 拷贝RAW中的数据库
     */
    private void copyRawDatabase(String name) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getResources().openRawResource(R.raw.chufaba);//打开raw数据库文件
            fos = new FileOutputStream(name);
            byte[] bytes = new byte[bufferSize];
            int i = is.read(bytes);
            // read returns -1 at end of stream, so the loop stops on any non-positive count.
            while (i > 0) {
                fos.write(bytes, 0, i);
                i = is.read(bytes);
            }
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
