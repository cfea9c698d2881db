package com.taltevik.positector.app;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

/**
 * Writes the chosen batches into an SQLite file with the app's own table layout, for a desktop
 * program: their rb rows, their b rows and their pic_annotation rows.
 */
public class desktopExport {

    public static void buildFile(String path, List<String> batch_uids) {
        new File(path).delete();
        SQLiteDatabase out = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        try {
            new dbHelper(MainActivity.context).onCreate(out);
            out.execSQL("ATTACH DATABASE ? AS app;", new Object[]{MainActivity.context.getDatabasePath(dbHelper.DATABASE_NAME).getPath()});
            for (String uid : batch_uids) {
                out.execSQL("INSERT INTO rb SELECT * FROM app.rb WHERE batch_uid=?;", new Object[]{uid});
                out.execSQL("INSERT INTO b SELECT * FROM app.b WHERE batch_uid=?;", new Object[]{uid});
                out.execSQL("INSERT INTO pic_annotation SELECT * FROM app.pic_annotation WHERE substr(pic_id,1,?)=?;",
                        new Object[]{uid.length() + 1, uid + "_"});
            }
            out.execSQL("DETACH DATABASE app;");
        } finally {
            out.close();
        }
    }
}
