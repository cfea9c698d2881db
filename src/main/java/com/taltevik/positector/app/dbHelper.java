/*
 * Creates and migrates the app's SQLite file posisoft.db through the Android SQLiteOpenHelper
 * callbacks. The framework calls onCreate for a new file, onUpgrade when the stored version is
 * below DATABASE_VERSION and onDowngrade when it is above. onDowngrade routes into the same switch
 * as onUpgrade. onCreate builds nine tables and then seeds five rows of the global key/value
 * table. Most columns default to 0 or '', and flags are stored as the text 'true' or 'false'
 * rather than as integers.
 */
package com.taltevik.positector.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class dbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion, so
     * each new version needs a matching case in onUpgrade.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "posisoft.db";

    public dbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // batch_uid is UNIQUE NOT NULL here, so a second rb row with the same uid is rejected,
        // while b and deleted refer to rows by that same text value.
        String batchTable = "CREATE TABLE IF NOT EXISTS rb (_id \t\tINTEGER PRIMARY KEY AUTOINCREMENT" +
                ",batch_uid \t" + "TEXT" + "\tUNIQUE NOT NULL" +
                ", batch_name \t" + "TEXT DEFAULT ''" +
                ", timestamp \t" + "TEXT DEFAULT ''" +
                ", coating \t\t" + "TEXT DEFAULT ''" +
                ", substrate \t" + "TEXT DEFAULT ''" +
                ", cal_name \t" + "TEXT DEFAULT ''" +
                ", gagesn \t\tINTEGER DEFAULT 0" +
                ", gage_type \t" + "TEXT DEFAULT ''" +
                ", probe_type \t" + "TEXT DEFAULT ''" +
                ", probe_sn \tINTEGER DEFAULT 0" +
                ", vpr \t\t\tINTEGER DEFAULT 0" +
                ", note_text \t" + "TEXT DEFAULT ''" +
                ", picture \t\t" + "TEXT DEFAULT ''" +
                ", batch_defn \t" + "TEXT DEFAULT ''" +
                ", ble_note   \t" + "TEXT DEFAULT ''" +
                ", ble_name    \t" + "TEXT DEFAULT ''" +
                ", net_sync       TEXT DEFAULT 'true'" +
                ", net_pic_sync  \tTEXT DEFAULT 'true'" +
                ", reading_count INTEGER DEFAULT 0" +
                ", next_seq_no \tINTEGER DEFAULT 0" +
                ", seq_no_block INTEGER DEFAULT 0" +
                ");";

        // The UNIQUE(batch_uid,seq_no,value_no) constraint lets one seq_no hold several values
        // told apart by value_no, but the same triple cannot be stored twice.
        String readingTable = "CREATE TABLE IF NOT EXISTS b (_id \t\tINTEGER PRIMARY KEY AUTOINCREMENT" +
                ",batch_uid \t" + "TEXT" + "\tNOT NULL" +
                ", b_id \t\tINTEGER DEFAULT 0" +
                ", seq_no \t\tINTEGER DEFAULT 0" +
                ", value\t\tREAL DEFAULT 0" +
                ", significant \tINTEGER DEFAULT 0" +
                ", units \t\t" + "TEXT DEFAULT ''" +
                ", timestamp\t" + "TEXT DEFAULT ''" +
                ", value_no \tINTEGER DEFAULT 0" +
                ", set_no \t\tINTEGER DEFAULT 0" +
                ", location \t" + "TEXT DEFAULT ''" +
                ",  picture \t\t" + "TEXT DEFAULT ''" +
                ", rpic1 \t\t" + "TEXT DEFAULT ''" +
                ", rpic2 \t\t" + "TEXT DEFAULT ''" +
                ", attr \t\t" + "TEXT DEFAULT ''" +
                ", note_text \t" + "TEXT DEFAULT ''" +
                ", ble_note   \t" + "TEXT DEFAULT ''" +
                ", ble_attr    \t" + "TEXT DEFAULT ''" +
                ", net_sync       TEXT DEFAULT 'true'" +
                ", net_pic_sync  \tTEXT DEFAULT 'true'" +
                ", cal_adjustment " + "TEXT DEFAULT ''" +
                ", ignored \t\t" + "TEXT DEFAULT ''" +
                ", UNIQUE(batch_uid,seq_no,value_no)" +
                ");";

        // Both key and value are text, so numbers such as chartSize are stored as strings like
        // '20' and must be parsed by readers.
        String globalTable = "CREATE TABLE IF NOT EXISTS global ( KEY\t\tTEXT\tPRIMARY KEY" +
                ",  VALUE\t\tTEXT\tNOT NULL" +
                ");";

        // gage_type is NOT NULL with no default, so every insert into probe must supply it or the
        // insert fails.
        String probeTable = "CREATE TABLE IF NOT EXISTS probe (_id \t\t    INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",gage_sn \t\tINTEGER DEFAULT 0" +
                ", probe_sn \t\tINTEGER DEFAULT 0" +
                ", key \t\t    INTEGER DEFAULT 0" +
                ", lock_key\t    INTEGER DEFAULT 0" +
                ", batch_uid \t\t" + "TEXT DEFAULT ''" +
                ", name           " + "TEXT DEFAULT ''" +
                ", cal_date       " + "TEXT DEFAULT ''" +
                ", gage_type  \tTEXT\tNOT NULL" +
                ");";

        // pic_id is text, and points is a single text column, so each stroke's point list is
        // stored as one encoded string.
        String annotationTable = "CREATE TABLE IF NOT EXISTS pic_annotation (_id \t\t    INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",pic_id \t\t" + "TEXT DEFAULT ''" +
                ", stroke_width   REAL DEFAULT 0" +
                ", stroke_color   INTEGER DEFAULT 0" +
                ", points \t\t" + "TEXT DEFAULT ''" +
                ");";

        // project_area.project_id and project_hole.area_id link these three tables through plain
        // integer columns with no declared foreign keys, so deleting a parent leaves its children
        // in place.
        String projectTable   = "CREATE TABLE IF NOT EXISTS project (_id \t\t    INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",set_point\t    INTEGER DEFAULT 0" +
                ", inspector      " + "TEXT DEFAULT ''" +
                ", title \t\t    " + "TEXT DEFAULT ''" +
                ", affiliation    " + "TEXT DEFAULT ''" +
                ", notes \t\t    " + "TEXT DEFAULT ''" +
                ", ambient_last_cal\t" + "TEXT DEFAULT ''" +
                ",  ambient_type   " + "TEXT DEFAULT ''" +
                ",  ambient_sn     " + "TEXT DEFAULT ''" +
                ",  ambient_lock   " + "TEXT DEFAULT ''" +
                ",  address        " + "TEXT DEFAULT ''" +
                ",  units          " + "TEXT DEFAULT ''" +
                ", last_area      INTEGER DEFAULT 0" +
                ", project_name  \t" + "TEXT DEFAULT ''" +
                ", depth          " + "TEXT DEFAULT ''" +
                ");";

        String projectAreaTable = "CREATE TABLE IF NOT EXISTS project_area (_id \t\t    INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",project_id \tINTEGER DEFAULT 0" +
                ", picture \t\t" + "TEXT DEFAULT ''" +
                ", area_name  \t" + "TEXT DEFAULT ''" +
                ",width        \tINTEGER DEFAULT 0" +
                ", height       \tINTEGER DEFAULT 0" +
                ");";

        String projectHoleTable = "CREATE TABLE IF NOT EXISTS project_hole (_id \t\t    INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",x          \tINTEGER DEFAULT 0" +
                ", y         \t\tINTEGER DEFAULT 0" +
                ", area_id\t\tINTEGER DEFAULT 0" +
                ", location\t\t" + "TEXT DEFAULT ''" +
                ",  depth  \t\t" + "TEXT DEFAULT ''" +
                ",  time_drilled\t" + "TEXT DEFAULT ''" +
                ",  time_probed\t" + "TEXT DEFAULT ''" +
                ",  time_measured\t" + "TEXT DEFAULT ''" +
                ",  probe_rh\t\t" + "TEXT DEFAULT ''" +
                ",  probe_ta\t\t" + "TEXT DEFAULT ''" +
                ",  probe_last_cal\t" + "TEXT DEFAULT ''" +
                ",  ambient_rh\t\t" + "TEXT DEFAULT ''" +
                ",  ambient_ta\t\t" + "TEXT DEFAULT ''" +
                ",  hole_notes\t\t" + "TEXT DEFAULT ''" +
                ",  probe_sn \t\tINTEGER DEFAULT 0" +
                ", probe_type\t\tINTEGER DEFAULT 0" +
                ");";


        // Holds only a batch_uid and a seq_no, recording which reading sequences were removed.
        String deletedTable   = "CREATE TABLE deleted (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",batch_uid \t" + "TEXT" + "\tNOT NULL" +
                ", seq_no INTEGER" +
                ");";

        // No table declares a foreign key, so the order of these statements does not affect
        // whether they succeed.
        db.execSQL(batchTable);
        db.execSQL(readingTable);
        db.execSQL(globalTable);
        db.execSQL(probeTable);
        db.execSQL(annotationTable);
        db.execSQL(projectTable);
        db.execSQL(projectAreaTable);
        db.execSQL(projectHoleTable);
        db.execSQL(deletedTable);


        // Seeds the defaults for a new file; the KEY column is the primary key, so each key may
        // appear only once.
        String globalVars = "INSERT INTO global VALUES ('sectionPageBreak','false')," +
                "('chartSize','20')," +
                "('calLock','false')," +
                "('pageHMargin','10')," +
                "('pageVMargin','10')";

        db.execSQL(globalVars);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 has an incremental path; any other stored version, including one above 2
        // arriving through onDowngrade, runs onCreate instead.
        switch(oldVersion){
            case 1:
                // Adds the width, height and depth columns that onCreate also defines, so an
                // upgraded version 1 file ends with the same columns as a newly created one.
                db.execSQL("ALTER TABLE project_area ADD COLUMN width INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE project_area ADD COLUMN height INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE project ADD COLUMN depth TEXT DEFAULT '';");
                // Without this break the version 1 path would fall through into onCreate as well.
                break;
            default:
                onCreate(db);
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Reuses the upgrade switch, so a downgrade from version 1 runs the ALTER statements and
        // any other version reruns onCreate.
        onUpgrade(db,oldVersion,newVersion);
    }

}
