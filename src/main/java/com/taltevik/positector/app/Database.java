/*
 * Stores and loads the app's SQLite data: a global key/value table, projects with their areas and
 * holes, batch rows in table rb with reading rows in table b, a probe table that remembers the
 * batch open on each device, picture annotation strokes, and the text messages built when syncing
 * batches and pictures. Most methods fetch a database from dbHelper, run one or a few statements,
 * copy the results into plain objects or collections and close the database before returning, so
 * no connection is held between calls. Flag-like columns hold the text "true" or "false", and
 * String.valueOf on insert turns null fields into the text "null", which the readers map back to
 * "". Sync state moves through net_sync and net_pic_sync: netSetWholeBatchSync writes them, and
 * netbuildBody and netPicStrings pick rows where they read 'true'. insertProbe and openBatch read
 * the static fields of connectedDevice, so they act on whatever device those fields describe when
 * called.
 */
package com.taltevik.positector.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Apart from query() inside a caller's transaction, the methods here that reach storage close
 * their database before returning, so callers need no open or close sequence of their own.
 */
public class Database {
    /**
     * Source of every SQLiteDatabase used below; a fresh one is fetched per call and never kept in
     * a field.
     */
    public dbHelper dbHelper;

    public Database(Context context) {
        dbHelper = new dbHelper(context);
    }
    /**
     * Copies every row of global into a new map of KEY to VALUE; if a KEY appears on more than one
     * row, the row read last wins.
     */
    public HashMap<String, String> getGlobalConfig() {
        final HashMap<String, String> g = new HashMap<>();

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM global;", null);
        try {
            while (cursor.moveToNext()) {
                g.put(cursor.getString(cursor.getColumnIndex("KEY")), cursor.getString(cursor.getColumnIndex("VALUE")));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return g;
    }

    /**
     * REPLACE inserts the pair and first removes any existing row that would clash with it on a
     * uniqueness constraint; key and value are spliced into the SQL text between single quotes.
     */
    public void updateConfig(String key, String value) {
        final String sql = "REPLACE INTO global (KEY,VALUE) VALUES ('" + key + "','" + value + "');";
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Runs any SELECT and returns the named column from the last row the cursor yields. The result
     * stays "0" when there are no rows or when anything throws, since the exception is caught and
     * only printed, so a stored "0" and a failed query look the same to the caller.
     */
    public String queryForString(String sql, String column) {
        String ret = "0";
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final Cursor cursor = db.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    ret = cursor.getString(cursor.getColumnIndex(column));
                }
            } finally {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The last row decides: only the exact text "true" or "1" gives true, so "TRUE", "yes" or "2"
     * give false, as does an empty result. Unlike queryForString, exceptions here reach the
     * caller.
     */
    public Boolean queryForBool(String sql, String column) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Boolean ret = false;
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                String temp = cursor.getString(cursor.getColumnIndex(column));
                ret = temp.equals("true") || temp.equals("1");
            }
        } finally {
            cursor.close();
        }
        db.close();
        return ret;
    }

    /**
     * Returns the named column of the last row as an int, or 0 when the query yields no rows;
     * getBatchSetCount and getBatchMaxSet are built on it.
     */
    public int queryForInt(String sql, String column) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        int ret = 0;
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                ret = cursor.getInt(cursor.getColumnIndex(column));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return ret;
    }

    /**
     * Same as queryForInt but reads the column as a float, with 0 when there are no rows.
     */
    public float queryForFloat(String sql, String column) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        float ret = 0;
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                ret = cursor.getFloat(cursor.getColumnIndex(column));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return ret;
    }

    /**
     * Runs a statement that returns no rows and logs its SQL text to standard output before
     * executing it.
     */
    public void query(String sql) {
        System.out.println("sql:[" + sql + "]");
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL(sql);
        // Inside a caller's transaction the database stays open until the caller ends it.
        if (!db.inTransaction()) db.close();
    }

    /**
     * Creates a project with a first area called "Area 1" and returns that area's id rather than
     * the project's id, which matches getProjectList keying projects by last_area. The new project
     * copies inspector, title and affiliation from the project with the highest _id, or gets empty
     * strings when the table is empty.
     */
    public int insertNewProject() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        int l = 1;
        final Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM project;", null);
        try {
            while (cursor.moveToNext()) {
                // COUNT(*) always yields exactly one row, so the name follows the row count rather
                // than any _id: with 3 projects stored the new one is named "Project 4".
                l = cursor.getInt(cursor.getColumnIndex("COUNT(*)")) + 1;
            }
        } finally {
            cursor.close();
        }
        int id = 0;
        int last_area = 0;
        String inspector = "";
        String title = "";
        String affiliation = "";
        // Read before the insert so the copied fields come from the previous newest project and
        // not from the row about to be created.
        final Cursor cursor2 = db.rawQuery("SELECT inspector,title,affiliation FROM project ORDER BY _id DESC LIMIT 1;", null);
        try {
            while (cursor2.moveToNext()) {
                inspector = cursor2.getString(cursor2.getColumnIndex("inspector"));
                title = cursor2.getString(cursor2.getColumnIndex("title"));
                affiliation = cursor2.getString(cursor2.getColumnIndex("affiliation"));
            }
        } finally {
            cursor2.close();
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("set_point", "0");
        contentValues.put("project_name", "Project " + l);
        // SQLiteDatabase.insert returns the new rowid, or -1 when the row could not be inserted;
        // the value is narrowed to int and passed on to insertNewArea either way.
        id = (int) db.insert("project", "", contentValues);
        // Closed here because insertNewArea opens and closes its own database; db2 reopens
        // afterwards for the final update.
        db.close();
        last_area = insertNewArea(id, "Area 1");
        final SQLiteDatabase db2 = dbHelper.getReadableDatabase();
        // Runs only after the area row exists so last_area can point at it; values are bound as
        // parameters rather than spliced into the SQL.
        db2.execSQL("UPDATE project SET last_area=?,inspector=?,title=?,affiliation=? WHERE _id=?", new Object[]{last_area, inspector, title, affiliation, id});
        db2.close();
        return last_area;
    }

    /**
     * Adds one area row for the given project and returns its new rowid, or -1 if
     * SQLiteDatabase.insert fails; project_id is stored as text built with "" + project_id.
     */
    public int insertNewArea(int project_id, String areaname) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("project_id", "" + project_id);
        contentValues.put("area_name", areaname);
        int id = (int) db.insert("project_area", "", contentValues);
        db.close();
        return id;
    }

    /**
     * Adds a hole row holding only area_id, leaving every other column to the table's defaults,
     * and returns its new rowid.
     */
    public int insertNewAreaHole(int area_id) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("area_id", "" + area_id);
        int id = (int) db.insert("project_hole", "", contentValues);
        db.close();
        return id;
    }

    /**
     * Looks up the calibration text for a serial number: first from the newest hole (highest _id)
     * measured with that probe, then from the newest project whose ambient_sn matches; returns ""
     * when neither table has it.
     */
    public String getProbeLastCal(int probe_sn) {
        String lastcal = "";
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT probe_last_cal FROM project_hole WHERE probe_sn=" + probe_sn + " ORDER BY _id DESC LIMIT 1;", null);
        try {
            while (cursor.moveToNext()) {
                lastcal = cursor.getString(cursor.getColumnIndex("probe_last_cal"));
            }
        } finally {
            cursor.close();
        }
        // The project lookup also runs when a matching hole exists but stores an empty string, not
        // only when no hole matches.
        if (lastcal.equals("")) {
            final Cursor cursor2 = db.rawQuery("SELECT ambient_last_cal FROM project WHERE ambient_sn=" + probe_sn + " ORDER BY _id DESC LIMIT 1;", null);
            try {
                while (cursor2.moveToNext()) {
                    lastcal = cursor2.getString(cursor2.getColumnIndex("ambient_last_cal"));
                }
            } finally {
                cursor2.close();
            }
        }
        db.close();
        return lastcal;
    }

    /**
     * The sixteen values are bound in the same order as the column list, so both must change
     * together. String.valueOf turns a null field into the text "null", which is why the readers
     * compare picture against "null"; gagesn, probe_sn and vpr are bound unconverted.
     */
    public void insertBatch(batch b) {
        final String sql = "INSERT INTO rb (batch_uid,batch_defn,batch_name,cal_name,coating,gage_type,gagesn,note_text,picture,probe_sn,probe_type,substrate,timestamp,vpr,net_sync,net_pic_sync) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        final Object[] args = new Object[]{String.valueOf(b.batch_uid), String.valueOf(b.batch_defn), String.valueOf(b.batch_name), String.valueOf(b.cal_name), String.valueOf(b.coating), String.valueOf(b.gage_type), b.gagesn, String.valueOf(b.note_text), String.valueOf(b.picture), b.probe_sn, String.valueOf(b.probe_type), String.valueOf(b.substrate), String.valueOf(b.timestamp), b.vpr, String.valueOf(b.sync), String.valueOf(b.pic_sync)};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    /**
     * Loads a full batch by uid; the LEFT JOIN adds the highest seq_no among that batch's value_no
     * 0 rows. When no rb row matches, the returned batch keeps its default field values and
     * parseBatchDefn is not called.
     */
    public batch getBatch(String batch_uid) {
        final batch b = new batch();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT batch_defn,batch_name,cal_name,coating,gage_type,gagesn,note_text,picture,probe_sn,probe_type,substrate,timestamp,vpr,reading_count,net_sync,net_pic_sync,nextSeqNo FROM rb left join (select max(seq_no) nextSeqNo,batch_uid from b where value_no=0 group by batch_uid) rc on rc.batch_uid=rb.batch_uid WHERE rb.batch_uid=?;", new String[]{String.valueOf(batch_uid)});
        try {
            while (cursor.moveToNext()) {
                b.batch_uid = batch_uid;
                b.batch_defn = cursor.getString(cursor.getColumnIndex("batch_defn"));
                b.batch_name = cursor.getString(cursor.getColumnIndex("batch_name"));
                b.cal_name = cursor.getString(cursor.getColumnIndex("cal_name"));
                b.coating = cursor.getString(cursor.getColumnIndex("coating"));
                b.gage_type = cursor.getString(cursor.getColumnIndex("gage_type"));
                b.gagesn = cursor.getInt(cursor.getColumnIndex("gagesn"));
                b.note_text = cursor.getString(cursor.getColumnIndex("note_text")).replace("\r", "");
                b.picture = cursor.getString(cursor.getColumnIndex("picture"));
                b.probe_sn = cursor.getInt(cursor.getColumnIndex("probe_sn"));
                b.probe_type = cursor.getString(cursor.getColumnIndex("probe_type"));
                b.substrate = cursor.getString(cursor.getColumnIndex("substrate"));
                b.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                b.vpr = cursor.getInt(cursor.getColumnIndex("vpr"));
                b.sync = cursor.getString(cursor.getColumnIndex("net_sync"));
                b.pic_sync = cursor.getString(cursor.getColumnIndex("net_pic_sync"));
                // The next sequence number is the highest stored seq_no plus one: a highest seq_no
                // of 4 gives 5, and a batch without readings gets NULL from the join, read by
                // getInt as 0, giving 1.
                b.nextSeqNo = cursor.getInt(cursor.getColumnIndex("nextSeqNo")) + 1;
                // For probe types whose text contains "200", an empty definition is first replaced
                // with a one-layer default, then the colour and name sections are merged into one
                // LayerColours element.
                if (b.probe_type.contains("200")) {
                    String defn = b.batch_defn;
                    if (defn.equals("")) {
                        defn = "<LayerColours><Layer1Colour>red</Layer1Colour></LayerColours><LayerNames><Layer1Name>Thickness</Layer1Name></LayerNames>";
                    }
                    // Traced on the default: removing "</LayerColours><LayerNames>" gives
                    // "<LayerColours><Layer1Colour>red</Layer1Colour><Layer1Name>Thickness</Layer1Name></LayerNames>",
                    // and turning "</LayerNames>" into "</LayerColours>" closes the merged
                    // element.
                    b.batch_defn = defn.replace("</LayerColours><LayerNames>", "").replace("</LayerNames>", "</LayerColours>");
                }
                // Parsed after the rewrite so parseBatchDefn always sees the merged form for these
                // probe types.
                b.parseBatchDefn();
            }
        } finally {
            cursor.close();
        }
        db.close();
        return b;
    }

    /**
     * Lighter variant of getBatch that copies only the name, gage and probe identity, timestamp,
     * vpr and batch_defn; every other field keeps its default and nextSeqNo is not computed.
     */
    public batch getBatchSmall(String batch_uid) {
        final batch b = new batch();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT batch_defn,batch_name,cal_name,coating,gage_type,gagesn,probe_sn,probe_type,substrate,timestamp,vpr,reading_count,count FROM rb left join (select count(*) count,batch_uid from b where value_no=0 group by batch_uid) rc on rc.batch_uid=rb.batch_uid WHERE rb.batch_uid=?;", new String[]{String.valueOf(batch_uid)});
        try {
            while (cursor.moveToNext()) {
                b.batch_uid = batch_uid;
                b.batch_name = cursor.getString(cursor.getColumnIndex("batch_name"));
                b.gage_type = cursor.getString(cursor.getColumnIndex("gage_type"));
                b.gagesn = cursor.getInt(cursor.getColumnIndex("gagesn"));
                b.probe_sn = cursor.getInt(cursor.getColumnIndex("probe_sn"));
                b.probe_type = cursor.getString(cursor.getColumnIndex("probe_type"));
                b.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                b.vpr = cursor.getInt(cursor.getColumnIndex("vpr"));
                b.batch_defn = cursor.getString(cursor.getColumnIndex("batch_defn"));
                b.parseBatchDefn();
            }
        } finally {
            cursor.close();
        }
        db.close();
        return b;
    }

    /**
     * Returns the uid of every batch recorded for this gage and probe pair, or an empty list when
     * there is none; the query gives no ORDER BY, so the order is whatever SQLite returns.
     */
    public List<String> getProbeBatches(int gage_sn, int probe_sn) {
        List<String> batches = new ArrayList();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT batch_uid from rb where gagesn=" + gage_sn + " and probe_sn=" + probe_sn + ";", null);
        try {
            while (cursor.moveToNext()) {
                batches.add(cursor.getString(cursor.getColumnIndex("batch_uid")));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return batches;
    }

    /**
     * The calibration number is stored as text with a prefix, so cal 3 is written as "Cal 3"; only
     * rows with the given batch_uid change.
     */
    public void updateBatchReading(int cal, String coating, String batch_uid) {
        final String sql = "UPDATE rb SET cal_name = ?,substrate=?,coating=? WHERE batch_uid=?;";
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL(sql, new Object[]{"Cal " + cal, String.valueOf(coating), String.valueOf(coating), String.valueOf(batch_uid)});
        db.close();
    }

    /**
     * Returns every value of every reading in the batch, sorted by set, then sequence, then value
     * number, so the values of one reading sit next to each other.
     */
    public List<reading> getReadings(String batch_uid) {
        List<reading> readings = new ArrayList();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,rpic1,rpic2,location,attr,ignored,cal_adjustment,net_sync,net_pic_sync FROM b WHERE batch_uid=? ORDER BY set_no ASC,seq_no ASC,value_no ASC;", new String[]{String.valueOf(batch_uid)});
        // One cache per cursor: each column index is looked up on the first row and reused for all
        // later rows of this query.
        ColumnIndexCache cacheWrapper = new ColumnIndexCache();

        try {
            while (cursor.moveToNext()) {
                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "seq_no"));
                r.significant = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "significant"));
                // An empty stored value stays empty; otherwise the float is rendered with
                // significant decimals, so significant 2 and a stored 3.14159 give "3.14", and
                // Locale.US keeps a dot as the separator whatever the device locale.
                if (!cursor.getString(cacheWrapper.getColumnIndex(cursor, "value")).equals("")) {
                    r.value = String.format(Locale.US, "%." + r.significant + "f", cursor.getFloat(cacheWrapper.getColumnIndex(cursor, "value")));
                } else {
                    r.value = "";
                }
                r.units = cursor.getString(cacheWrapper.getColumnIndex(cursor, "units"));
                r.timestamp = cursor.getString(cacheWrapper.getColumnIndex(cursor, "timestamp"));
                r.value_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "value_no"));
                r.set_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "set_no"));
                r.note_text = cursor.getString(cacheWrapper.getColumnIndex(cursor, "note_text")).replace("\r", "");
                r.picture = cursor.getString(cacheWrapper.getColumnIndex(cursor, "picture"));
                // Maps the text "null", produced when a null picture went through String.valueOf
                // on insert, back to "".
                if (r.picture.equals("null")) {
                    r.picture = "";
                }
                r.rpic1 = cursor.getString(cacheWrapper.getColumnIndex(cursor, "rpic1"));
                r.rpic2 = cursor.getString(cacheWrapper.getColumnIndex(cursor, "rpic2"));
                r.location = cursor.getString(cacheWrapper.getColumnIndex(cursor, "location"));
                r.attr = cursor.getString(cacheWrapper.getColumnIndex(cursor, "attr"));
                r.ignored = cursor.getString(cacheWrapper.getColumnIndex(cursor, "ignored"));
                r.cal_adjustment = cursor.getString(cacheWrapper.getColumnIndex(cursor, "cal_adjustment"));
                r.sync = cursor.getString(cacheWrapper.getColumnIndex(cursor, "net_sync"));
                r.pic_sync = cursor.getString(cacheWrapper.getColumnIndex(cursor, "net_pic_sync"));
                readings.add(r);
            }
        } finally {
            cursor.close();
        }
        db.close();
        return readings;
    }

    /**
     * Same query and conversions as getReadings but with fewer columns; rpic1, rpic2, location,
     * attr, cal_adjustment, sync and pic_sync keep their defaults on each reading.
     */
    public List<reading> getReadingsFast(String batch_uid) {
        List<reading> readings = new ArrayList();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,ignored FROM b WHERE batch_uid=? ORDER BY set_no ASC,seq_no ASC,value_no ASC;", new String[]{String.valueOf(batch_uid)});
        ColumnIndexCache cacheWrapper = new ColumnIndexCache();
        try {
            while (cursor.moveToNext()) {
                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "seq_no"));
                r.significant = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "significant"));
                if (!cursor.getString(cacheWrapper.getColumnIndex(cursor, "value")).equals("")) {
                    r.value = String.format(Locale.US, "%." + r.significant + "f", cursor.getFloat(cacheWrapper.getColumnIndex(cursor, "value")));
                } else {
                    r.value = "";
                }
                r.units = cursor.getString(cacheWrapper.getColumnIndex(cursor, "units"));
                r.timestamp = cursor.getString(cacheWrapper.getColumnIndex(cursor, "timestamp"));
                r.value_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "value_no"));
                r.set_no = cursor.getInt(cacheWrapper.getColumnIndex(cursor, "set_no"));
                r.note_text = cursor.getString(cacheWrapper.getColumnIndex(cursor, "note_text")).replace("\r", "");
                r.picture = cursor.getString(cacheWrapper.getColumnIndex(cursor, "picture"));
                if (r.picture.equals("null")) {
                    r.picture = "";
                }
                r.ignored = cursor.getString(cacheWrapper.getColumnIndex(cursor, "ignored"));
                readings.add(r);
            }
        } finally {
            cursor.close();
        }
        db.close();
        return readings;
    }

    /**
     * Returns the values of one reading (one seq_no) as a nine-slot array indexed by value_no, so
     * every stored value_no must lie in 0 to 8, otherwise the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public reading[] getReading(String batch_uid, String seq_no) {
        // Pre-filled so every slot holds an object even when no row carries that value_no; such
        // slots keep their default fields.
        final reading[] rs = new reading[9];
        for (int z = 0; z < 9; z++) {
            rs[z] = new reading();
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM b WHERE batch_uid=? AND seq_no=? ORDER BY seq_no ASC,value_no ASC;", new String[]{String.valueOf(batch_uid), String.valueOf(seq_no)});
        try {
            while (cursor.moveToNext()) {
                int valno = cursor.getInt(cursor.getColumnIndex("value_no"));
                rs[valno].batch_uid = batch_uid;
                rs[valno].seq_no = cursor.getInt(cursor.getColumnIndex("seq_no"));
                if (!cursor.getString(cursor.getColumnIndex("value")).equals("")) {
                    // Same formatting rule as getReadings, with the decimal count read straight
                    // from the cursor instead of from a field set earlier.
                    rs[valno].value = String.format(Locale.US, "%." + cursor.getInt(cursor.getColumnIndex("significant")) + "f", cursor.getFloat(cursor.getColumnIndex("value")));
                } else {
                    rs[valno].value = "";
                }
                rs[valno].significant = cursor.getInt(cursor.getColumnIndex("significant"));
                rs[valno].units = cursor.getString(cursor.getColumnIndex("units"));
                rs[valno].timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                rs[valno].value_no = cursor.getInt(cursor.getColumnIndex("value_no"));
                rs[valno].set_no = cursor.getInt(cursor.getColumnIndex("set_no"));
                rs[valno].note_text = cursor.getString(cursor.getColumnIndex("note_text")).replace("\r", "");
                rs[valno].picture = cursor.getString(cursor.getColumnIndex("picture"));
                if (rs[valno].picture.equals("null")) {
                    rs[valno].picture = "";
                }
                rs[valno].rpic1 = cursor.getString(cursor.getColumnIndex("rpic1"));
                rs[valno].rpic2 = cursor.getString(cursor.getColumnIndex("rpic2"));
                rs[valno].location = cursor.getString(cursor.getColumnIndex("location"));
                rs[valno].attr = cursor.getString(cursor.getColumnIndex("attr"));
                rs[valno].ignored = cursor.getString(cursor.getColumnIndex("ignored"));
                rs[valno].cal_adjustment = cursor.getString(cursor.getColumnIndex("cal_adjustment"));
                rs[valno].sync = cursor.getString(cursor.getColumnIndex("net_sync"));
                rs[valno].pic_sync = cursor.getString(cursor.getColumnIndex("net_pic_sync"));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return rs;
    }


    /**
     * Builds menu entries for all batches grouped by gage and probe pair. The outer query yields
     * one key per pair in the form gagesn_probesn, newest pair first, and for each key an inner
     * query lists that pair's batches newest first, all appended to one flat list.
     */
    public List<MenuActivity.menuBatch> getBatchList() {
        List<MenuActivity.menuBatch> batches = new ArrayList();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // With max() as the only aggregate, SQLite takes the bare timestamp from the row holding
        // the maximum, so ordering by timestamp sorts the pairs by their latest batch.
        final Cursor cursor = db.rawQuery("SELECT max(timestamp),gagesn || '_' || probe_sn s from rb group by s order by timestamp desc;", null);
        System.out.println("gage probe combos:" + cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                // The two LEFT JOINs add the number of value_no 0 rows and the number of distinct
                // sets per batch, and the probe join adds the probe's name; the pair key from the
                // outer row is spliced in between quotes.
                String sql = "SELECT rb.batch_uid,batch_name,name, rb.gagesn, rb.probe_sn,probe_type,rb.gage_type,rb.gagesn || '_' || rb.probe_sn s,count,set_count  FROM rb left join (select count(*) count,batch_uid from b where value_no=0 group by batch_uid) rc on rc.batch_uid=rb.batch_uid left join (select count(distinct set_no) set_count,batch_uid from b where value_no=0 group by batch_uid) sc on sc.batch_uid=rb.batch_uid left join probe on probe.gage_sn=rb.gagesn and probe.probe_sn=rb.probe_sn where s = '" + cursor.getString(cursor.getColumnIndex("s")) + "' ORDER BY timestamp DESC;";
                final Cursor cursor2 = db.rawQuery(sql, null);
                System.out.println("batches:" + cursor2.getCount());
                try {
                    while (cursor2.moveToNext()) {
                        String countstring = cursor2.getString(cursor2.getColumnIndex("count"));
                        // A batch without readings gets NULL from the LEFT JOIN, shown as 0 so the
                        // entry reads "n=0".
                        if (countstring == null) {
                            countstring = "0";
                        }
                        String setcountstring = cursor2.getString(cursor2.getColumnIndex("set_count"));
                        if (setcountstring == null) {
                            setcountstring = "0";
                        }
                        MenuActivity.menuBatch b = new MenuActivity.menuBatch();

                        b.set_count = Integer.valueOf(setcountstring);
                        b.batch_uid = cursor2.getString(cursor2.getColumnIndex("batch_uid"));
                        // For example a batch named "Run A" with 12 value_no 0 rows is labelled
                        // "Run A n=12".
                        b.text = cursor2.getString(cursor2.getColumnIndex("batch_name")) + " n=" + countstring;
                        String s = cursor2.getString(cursor2.getColumnIndex("name"));
                        // A probe name is used only when it is present, non-empty and not "0";
                        // otherwise the label falls back to the probe type and serial number.
                        if (s != null && !s.equals("") && !s.equals("0")) {
                            b.device = connectedDevice.gageDisplayName(cursor2.getString(cursor2.getColumnIndex("gage_type"))) + " " + cursor2.getInt(cursor2.getColumnIndex("gagesn")) + " - " + s;
                        } else {
                            b.device = connectedDevice.gageDisplayName(cursor2.getString(cursor2.getColumnIndex("gage_type"))) + " " + cursor2.getInt(cursor2.getColumnIndex("gagesn")) + " - " + cursor2.getString(cursor2.getColumnIndex("probe_type")) + " " + cursor2.getInt(cursor2.getColumnIndex("probe_sn"));
                        }
                        b.probe_sn = cursor2.getInt(cursor2.getColumnIndex("probe_sn"));
                        b.gage_sn = cursor2.getInt(cursor2.getColumnIndex("gagesn"));
                        batches.add(b);
                    }
                } finally {
                    cursor2.close();
                }
            }
        } finally {
            cursor.close();
        }
        db.close();
        return batches;
    }

    /**
     * Returns one entry per set in the batch. set_count carries the zero-based set_no while the
     * label counts from one, so batch "Run A" with 5 readings in set_no 0 gives "Run A.s1 n=5".
     */
    public List<MenuActivity.menuBatch> getSetList(String batch_uid) {
        final List<MenuActivity.menuBatch> batches = new ArrayList();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String sql = "SELECT count(*) count,set_no,(SELECT batch_name FROM rb where batch_uid='" + batch_uid + "') name FROM b WHERE batch_uid='" + batch_uid + "' AND value_no=0 GROUP BY set_no;";
        Cursor cursor = db.rawQuery(sql, null);
        System.out.println("batches:" + cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                MenuActivity.menuBatch b = new MenuActivity.menuBatch();
                b.set_count = cursor.getInt(cursor.getColumnIndex("set_no"));
                b.batch_uid = batch_uid;
                b.text = cursor.getString(cursor.getColumnIndex("name")) + ".s" + (b.set_count + 1) + " n=" + cursor.getString(cursor.getColumnIndex("count"));
                batches.add(b);
            }
        } finally {
            cursor.close();
        }
        db.close();
        return batches;
    }

    /**
     * Returns the distinct positive gage serials of the probe table as one comma-separated string,
     * leaving out 'CMMIS' gages; a NULL gage_type is also left out because NOT applied to a NULL
     * comparison is NULL.
     */
    public String getNetGageList() {
        String ans = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String sql = "SELECT DISTINCT(gage_sn) d from probe where gage_sn>0 and NOT gage_type='CMMIS';";
        final Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                ans += cursor.getString(cursor.getColumnIndex("d")) + ",";
            }
        } finally {
            cursor.close();
        }
        db.close();
        // Trims the trailing comma, so "12,34," becomes "12,34"; with no rows the result stays "".
        if (ans.length() > 0) {
            ans = ans.substring(0, ans.length() - 1);
        }
        return ans;
    }

    /**
     * Eighteen placeholders whose order must match the array built by readingArgs.
     */
    private static final String INSERT_READING_SQL = "INSERT INTO b (batch_uid,seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,rpic1,rpic2,location,attr,ignored,net_sync,net_pic_sync,cal_adjustment) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Builds the bound values in column order; String.valueOf turns null fields into the text
     * "null", seq_no is sent as text, and significant, value_no and set_no are bound unconverted.
     */
    private Object[] readingArgs(reading r) {
        return new Object[]{String.valueOf(r.batch_uid), String.valueOf(r.seq_no), String.valueOf(r.value), r.significant, String.valueOf(r.units), String.valueOf(r.timestamp), r.value_no, r.set_no, String.valueOf(r.note_text), String.valueOf(r.picture), String.valueOf(r.rpic1), String.valueOf(r.rpic2), String.valueOf(r.location), String.valueOf(r.attr), String.valueOf(r.ignored), String.valueOf(r.sync), String.valueOf(r.pic_sync), String.valueOf(r.cal_adjustment)};
    }

    /**
     * Inserts one reading on its own connection; for many readings insertReadings does the same
     * inside a single transaction.
     */
    public void insertReading(reading r) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL(INSERT_READING_SQL, readingArgs(r));
        db.close();
    }

    /**
     * All inserts share one transaction: if any execSQL throws, setTransactionSuccessful is
     * skipped and endTransaction rolls the whole list back, so either every reading is stored or
     * none is.
     */
    public void insertReadings(List<reading> readings) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {
            for (reading r : readings) {
                db.execSQL(INSERT_READING_SQL, readingArgs(r));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Registers the connected device in the probe table and returns the batch uid to resume, or
     * null when there is none. WiEx gages are matched by gage and probe serial, all other gage
     * types by gage serial alone.
     */
    public String insertProbe() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String probeCheckSql = "SELECT batch_uid FROM probe WHERE gage_sn=" + connectedDevice.gage_sn + " AND probe_sn=" + connectedDevice.probe_sn + ";";
        final String gageCheckSql = "SELECT batch_uid FROM probe WHERE gage_sn=" + connectedDevice.gage_sn + ";";
        final String sql = connectedDevice.gage_type.equals("WiEx") ? probeCheckSql : gageCheckSql;

        String batch_uid = null;
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                // When several rows match, the uid of the last row read is kept.
                batch_uid = cursor.getString(cursor.getColumnIndex("batch_uid"));
            }
        } finally {
            cursor.close();
        }
        // No probe row yet: a row is added with an empty batch_uid and lock_key 0, and the method
        // returns null after seeding defaults.
        if (batch_uid == null) {
            db.execSQL("INSERT INTO probe (gage_sn,probe_sn,key,lock_key,batch_uid,gage_type) VALUES (" + connectedDevice.gage_sn + "," + connectedDevice.probe_sn + "," + connectedDevice.key + ",0,'','" + connectedDevice.gage_type + "');");
            boolean foundHilo = false;
            // Only checks whether a modeHilo key exists for this probe; its value is not read.
            Cursor cursor2 = db.rawQuery("SELECT VALUE FROM global WHERE KEY='modeHilo:" + connectedDevice.probe_sn + "';", null);
            try {
                while (cursor2.moveToNext()) {
                    foundHilo = true;
                }
            } finally {
                cursor2.close();
            }
            // Seeds modeHilo and modeStats as "false" in both the global table and
            // MainActivity.configDict, only when no modeHilo key exists, so settings already
            // stored stay untouched.
            if (!foundHilo) {
                db.execSQL("INSERT INTO global VALUES ('modeHilo:" + connectedDevice.probe_sn + "','false');");
                db.execSQL("INSERT INTO global VALUES ('modeStats:" + connectedDevice.probe_sn + "','false');");
                MainActivity.configDict.put("modeHilo:" + connectedDevice.probe_sn, "false");
                MainActivity.configDict.put("modeStats:" + connectedDevice.probe_sn, "false");
            }
            db.close();
            return null;
        }
        db.close();
        // A stored "" or "null" means no batch is open, reported as null just like a newly
        // registered device.
        if (batch_uid.equals("") || batch_uid.equals("null")) {
            return null;
        }
        return batch_uid;
    }

    public List<String> getTableColumns(String table) {
        List<String> columns = new ArrayList();

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ");", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
                System.out.println(table + "::" + cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return columns;
    }

    /**
     * Returns the stored point strings of every stroke for a picture id, or an empty list when it
     * has none.
     */
    public List<String> getPicAnnotationStrings(String picId) {
        List<String> points = new ArrayList<>();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(String.format("SELECT * FROM pic_annotation WHERE pic_id = '%s'", picId), null);
        try {
            while (cursor.moveToNext()) {
                points.add(cursor.getString(cursor.getColumnIndex("points")));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return points;
    }

    /**
     * Reads the stroke colours of the same rows; neither query sorts, so the two lists line up by
     * position only while both scans return the rows in the same order.
     */
    public List<Integer> getPicAnnotationColors(String picId) {
        List<Integer> colors = new ArrayList<>();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(String.format("SELECT * FROM pic_annotation WHERE pic_id = '%s'", picId), null);
        try {
            while (cursor.moveToNext()) {
                colors.add(cursor.getInt(cursor.getColumnIndex("stroke_color")));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return colors;
    }

    /**
     * Adds one stroke through query(), so it joins a transaction the caller already has open.
     */
    public void addPicAnnotationString(String id, String s, int col, int width) {
        query("INSERT INTO pic_annotation (pic_id,points,stroke_width,stroke_color) VALUES ('" + id + "','" + s + "'," + width + "," + col + ");");
    }

    /**
     * Deletes the newest stroke (highest _id) for the picture, so repeated calls remove strokes
     * newest first; when none remain MAX yields NULL and nothing is deleted.
     */
    public void undoPicAnnotation(String id) {
        query("DELETE FROM pic_annotation WHERE _id=(SELECT MAX(_id) FROM pic_annotation WHERE pic_id='" + id + "');");
    }

    /**
     * True as soon as the first matching row exists; no column is read.
     */
    public boolean batchExists(String batch_uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean r = false;
        final String sql = "SELECT batch_uid FROM rb WHERE batch_uid = '" + batch_uid + "';";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToNext()) {
                r = true;
            }
        } finally {
            cursor.close();
        }
        db.close();
        return r;
    }

    /**
     * True when any row matches the batch, sequence and value number, all compared as quoted text.
     */
    public boolean readingExists(String batch_uid, String seq_no, String value_no) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean r = false;

        final String sql = "SELECT batch_uid FROM b WHERE batch_uid = '" + batch_uid + "' AND seq_no='" + seq_no + "' AND value_no='" + value_no + "';";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToNext()) {
                r = true;
            }
        } finally {
            cursor.close();
        }
        db.close();
        return r;
    }

    /**
     * Points the device's probe row at the batch so insertProbe returns it on the next connection;
     * for gage types other than WiEx every row with that gage serial is updated. Always returns 0.
     */
    public int openBatch(String batch_uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String probeSql = "UPDATE probe SET batch_uid='" + batch_uid + "' WHERE gage_sn=" + connectedDevice.gage_sn + " AND probe_sn=" + connectedDevice.probe_sn + ";";
        final String gageSql = "UPDATE probe SET batch_uid='" + batch_uid + "' WHERE gage_sn=" + connectedDevice.gage_sn + ";";
        final String sql = connectedDevice.gage_type.equals("WiEx") ? probeSql : gageSql;
        db.execSQL(sql);
        db.close();
        return 0;
    }

    /**
     * Builds the sync messages for all batches except StatsModeBatch, or for one batch when
     * batchSpecifier is non-empty. Each message is an envelope starting "<gage>\nremote:app\n" and
     * ending "</gage>\n", holding per batch an optional header, the readings flagged net_sync
     * 'true' and the deleted entries.
     */
    public List<String> netbuildBody(String batchSpecifier) {
        List<String> messages = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer gage = new StringBuffer();
        gage.append("<gage>\nremote:app\n");
        String addendum = "";
        // A non-empty specifier narrows only the rb query; the readings and deleted queries are
        // already tied to each batch's uid.
        if (!batchSpecifier.equals("")) {
            addendum = "AND batch_uid='" + batchSpecifier + "'";
        }
        try {
            Cursor c = db.rawQuery("SELECT * FROM rb WHERE NOT batch_name='StatsModeBatch' " + addendum, null);
            if (c.moveToFirst()) {
                //reading batches
                do {
                    // With a specific batch, a reset_sync_flags block naming it comes before its
                    // data.
                    if (!batchSpecifier.equals("")) {
                        gage.append("<reset_sync_flags>\nbatch_uid:" + batchSpecifier + "\n</reset_sync_flags>\n");
                    }

                    String buid = c.getString(c.getColumnIndex("batch_uid"));
                    boolean batch = false;
                    // Boolean.valueOf is true only for "true" in any letter case, so the header is
                    // sent only when the batch row itself is flagged.
                    if (Boolean.valueOf(c.getString(c.getColumnIndex("net_sync")))) {
                        batch = true;
                        gage.append("<batch>\n");
                        gage.append("<batch_header>\ngagesn,batch_uid,batch_name,timestamp,probe_type,probe_sn,vpr,coating,substrate,cal_name,batch_defn,note_text\n");
                        gage.append(c.getString(c.getColumnIndex("gagesn")) + ",");
                        gage.append(buid + ",");
                        gage.append(c.getString(c.getColumnIndex("batch_name")) + ",");
                        gage.append(c.getString(c.getColumnIndex("timestamp")) + ",");
                        gage.append(c.getString(c.getColumnIndex("probe_type")) + ",");
                        gage.append(c.getString(c.getColumnIndex("probe_sn")) + ",");
                        gage.append(c.getInt(c.getColumnIndex("vpr")) + ",");
                        gage.append(c.getString(c.getColumnIndex("coating")) + ",");
                        gage.append(c.getString(c.getColumnIndex("substrate")) + ",");
                        gage.append(c.getString(c.getColumnIndex("cal_name")) + ",");
                        gage.append(c.getString(c.getColumnIndex("batch_defn")) + ",");
                        // Newlines in the note become "<br>" so every record stays on a single
                        // line of the comma-separated body.
                        gage.append(c.getString(c.getColumnIndex("note_text")).replace("\n", "<br>") + "\n");
                        gage.append("</batch_header>\n");
                    }
                    boolean readings = false;
                    Cursor r = db.rawQuery("SELECT * FROM b WHERE batch_uid='" + buid + "' AND net_sync='true'", null);
                    if (r.moveToFirst()) {
                        do {
                            // The batch element is opened lazily, either by the header or by the
                            // first flagged reading, so a batch with neither emits no batch
                            // element at all.
                            if (!batch) {
                                batch = true;
                                gage.append("<batch>\n");
                            }
                            if (!readings) {
                                readings = true;
                                gage.append("<readings>\nbatch_uid,seq_no,value_no,set_no,value,significant,units,timestamp,attr,cal_adjustment,ignored,note_text\n");
                            }
                            gage.append(r.getString(r.getColumnIndex("batch_uid")) + ",");
                            gage.append(r.getInt(r.getColumnIndex("seq_no")) + ",");
                            gage.append(r.getString(r.getColumnIndex("value_no")) + ",");
                            gage.append(r.getInt(r.getColumnIndex("set_no")) + ",");
                            // %f always gives six decimals in Locale.US, so 3.14 is sent as
                            // "3.140000", whatever significant holds; significant goes out as its
                            // own field.
                            gage.append(String.format(Locale.US, "%f", r.getFloat(r.getColumnIndex("value"))) + ",");
                            gage.append(r.getInt(r.getColumnIndex("significant")) + ",");
                            gage.append(r.getString(r.getColumnIndex("units")) + ",");
                            gage.append(r.getString(r.getColumnIndex("timestamp")) + ",");
                            gage.append(r.getString(r.getColumnIndex("attr")) + ",");
                            gage.append(r.getString(r.getColumnIndex("cal_adjustment")) + ",");
                            String ign = r.getString(r.getColumnIndex("ignored"));
                            // ignored is stored as text; exactly "true" is sent as 1 and anything
                            // else as 0.
                            if (ign.equals(String.valueOf(true))) {
                                gage.append("1,");
                            } else {
                                gage.append("0,");
                            }
                            gage.append(r.getString(r.getColumnIndex("note_text")).replace("\n", "<br>") + "\n");
                        } while (r.moveToNext());
                        if (readings) {
                            gage.append("</readings>\n");
                        }
                    }
                    r.close();
                    if (batch) {
                        gage.append("</batch>\n");
                    }

                    boolean deleted = false;
                    // Deleted entries are listed whatever the sync flags say, after the batch
                    // element has closed.
                    Cursor d = db.rawQuery("SELECT * FROM deleted WHERE batch_uid='" + buid + "'", null);
                    if (d.moveToFirst()) {
                        do {
                            if (!deleted) {
                                deleted = true;
                                gage.append("<deleted_readings>\nbatch_uid,seq_no\n");
                            }
                            gage.append(d.getString(d.getColumnIndex("batch_uid")) + "," + d.getInt(d.getColumnIndex("seq_no")) + "\n");
                        } while (d.moveToNext());
                    }
                    d.close();

                    if (deleted) {
                        gage.append("</deleted_readings>\n");
                    }


                    // The size is checked only after a whole batch, so a message can exceed 75000
                    // characters by up to one batch's text before a fresh envelope starts.
                    if (gage.length() > 75000) {
                        gage.append("</gage>\n");
                        messages.add(gage.toString());
                        gage = new StringBuffer();
                        gage.append("<gage>\nremote:app\n");
                    }

                } while (c.moveToNext());
            }
            c.close();
        } finally {
            db.close();
        }
        gage.append("</gage>\n");
        System.out.println("[" + gage + "]");
        // An envelope with nothing between its opening and closing lines is dropped, so when
        // nothing needs sending the list is empty.
        if (!gage.toString().equals("<gage>\nremote:app\n</gage>\n")) {
            messages.add(gage.toString());
        }
        return messages;
    }

    /**
     * Builds one message per picture to sync, batch pictures first and then reading pictures, each
     * with its own envelope; pictures with no data are collected and sent together in one last
     * message with empty payloads.
     */
    public List<String> netPicStrings(String batchSpecifier) {

        List<String> messages = new ArrayList<>();
        StringBuffer gage = new StringBuffer();
        String missingPics = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String addendum = "";
        if (!batchSpecifier.equals("")) {
            addendum = "AND batch_uid='" + batchSpecifier + "'";
        }
        try {
            // Only batches whose net_pic_sync reads 'true' are visited, narrowed to one batch when
            // batchSpecifier is non-empty.
            Cursor c = db.rawQuery("SELECT batch_uid,picture FROM rb WHERE NOT batch_name='StatsModeBatch' " + addendum + " AND net_pic_sync = 'true';", null);
            if (c.moveToFirst()) {
                do {
                    String buid = c.getString(c.getColumnIndex("batch_uid"));
                    String picstr = c.getString(c.getColumnIndex("picture"));
                    // A null, empty or "null" picture counts as absent and is listed with an empty
                    // payload instead of being decoded.
                    if (picstr != null && !picstr.equals("") && !picstr.equals("null")) {
                        byte[] decodedString = Base64.decode(picstr, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        AnnotatedImage annotatedImage = new AnnotatedImage();
                        // Annotation key for a batch picture is the uid followed by "_-1"; reading
                        // pictures use the uid, "_" and the seq_no.
                        Bitmap pic = annotatedImage.getImageWithAnnotations(buid + "_-1", decodedByte);
                        // Scales so the longer side is at most 480 pixels: 1920x1080 gives scale 4
                        // and a 480x270 result, while 400x300 gives about 0.83 and is sent
                        // unchanged.
                        float scale = (Math.max(pic.getWidth(), pic.getHeight()) / 480f);
                        if (scale > 1) {
                            pic = Bitmap.createScaledBitmap(pic, Math.round(pic.getWidth() / scale), Math.round(pic.getHeight() / scale), false);
                        }
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        // JPEG at quality 100, then Base64 with NO_WRAP so the whole image stays
                        // on the single "name:data" line.
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
                        gage = new StringBuffer();
                        gage.append("<gage>\nremote:app\n<pictures>\n" + buid + ".picture:" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\n</pictures>\n</gage>");
                        messages.add(gage.toString());
                    } else {
                        missingPics += buid + ".picture:\n";
                    }
                } while (c.moveToNext());
            }
            c.close();

            // The first pass's database is closed and a new one fetched for the second pass; the
            // finally block closes whichever is still open.
            if (db.isOpen()) {
                db.close();
            }

            db = dbHelper.getReadableDatabase();
            // Only value_no 0 rows are read, giving one picture per reading, named by batch uid
            // and seq_no.
            c = db.rawQuery("SELECT batch_uid,seq_no,picture,net_pic_sync FROM b WHERE value_no='0' " + addendum + " AND net_pic_sync = 'true';", null);
            if (c.moveToFirst()) {
                do {
                    String buid = c.getString(c.getColumnIndex("batch_uid"));
                    String seqno = c.getString(c.getColumnIndex("seq_no"));
                    String picstr = c.getString(c.getColumnIndex("picture"));
                    if (picstr != null && !picstr.equals("") && !picstr.equals("null")) {
                        byte[] decodedString = Base64.decode(picstr, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        AnnotatedImage annotatedImage = new AnnotatedImage();
                        Bitmap pic = annotatedImage.getImageWithAnnotations(buid + "_" + seqno, decodedByte);

                        float scale = (Math.max(pic.getWidth(), pic.getHeight()) / 480f);
                        if (scale > 1) {
                            pic = Bitmap.createScaledBitmap(pic, Math.round(pic.getWidth() / scale), Math.round(pic.getHeight() / scale), false);
                        }
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
                        gage = new StringBuffer();
                        gage.append("<gage>\nremote:app\n<pictures>\n" + buid + "." + seqno + ".picture:" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\n</pictures>\n</gage>");
                        messages.add(gage.toString());
                    } else {
                        missingPics += buid + "." + seqno + ".picture:\n";
                    }
                } while (c.moveToNext());
            }
            c.close();
        } finally {
            //Make sure to close the database
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // Absent pictures go out in one extra message with empty payloads, such as "U1.picture:"
        // for a batch and "U1.7.picture:" for a reading.
        if (missingPics.length() > 0) {
            gage = new StringBuffer();
            gage.append("<gage>\nremote:app\n<pictures>\n" + missingPics + "</pictures>\n</gage>");
            messages.add(gage.toString());
        }

        return messages;
    }

    /**
     * For one gage, wraps each batch whose ble_name is 'new' as a small header and row string, for
     * example "<rbhead>batch_uid,batch_name</rbhead><rb>U1,Run A</rb>".
     */
    public List<String> updatedBatchNames(Integer gage_sn) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor c = db.rawQuery("SELECT batch_name,batch_uid FROM rb WHERE gagesn = " + gage_sn + " AND ble_name='new'", null);
            if (c.moveToFirst()) {
                do {
                    String batch_name = c.getString(c.getColumnIndex("batch_name"));
                    names.add("<rbhead>batch_uid,batch_name</rbhead><rb>" + c.getString(c.getColumnIndex("batch_uid")) + "," + batch_name + "</rb>");
                } while (c.moveToNext());
            }
            c.close();
            db.close();

        } finally {
            db.close();
        }

        return names;
    }

    /**
     * Doubles each double quote so the text can sit inside a double-quoted SQL value: He said "hi"
     * becomes He said ""hi"". null becomes "" so a null field is written as empty text rather than
     * "null".
     */
    private String escapeQuotes(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("\"", "\"\"");
    }

    /**
     * REPLACE with positional VALUES depends on the project table's column order matching this
     * list exactly, ending with the hole depth that getProject reads back from the "depth" column.
     * ambient_lock is written as the text "true" or "false", which getProject turns back into a
     * boolean.
     */
    public void updateProject(project p) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String s = "REPLACE INTO project VALUES (" + p.id + "," + p.set_point + ",\"" + escapeQuotes(p.inspector) + "\",\"" + escapeQuotes(p.title) + "\",\"" + escapeQuotes(p.affiliation) + "\",\"" + escapeQuotes(p.notes) + "\",\"" + escapeQuotes(p.ambient_last_cal) + "\",\"" + escapeQuotes(p.ambient_type) + "\",\"" + escapeQuotes(p.ambient_sn) + "\",\"" + p.ambient_lock + "\",\"" + escapeQuotes(p.address) + "\",\"" + p.units + "\"," + p.last_area + ",\"" + escapeQuotes(p.project_name) + "\",\"" + escapeQuotes(p.hole_depth) + "\")";

        db.execSQL(s);
        db.close();
    }

    /**
     * Rewrites an area and all of its holes: the area row is replaced positionally as _id,
     * project_id, picture, area_name, width, height, every hole with this area_id is deleted, and
     * the holes in a.holes are written back, so a hole left out of the list is gone afterwards.
     */
    public void updateArea(project.area a) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("REPLACE INTO project_area VALUES (" + a.id + "," + a.project_id + ",\"" + a.picture + "\",\"" + escapeQuotes(a.area_name) + "\"," + a.width + "," + a.height + ");");
        db.execSQL("DELETE FROM project_hole WHERE area_id=" + a.id + ";");
        for (project.hole h : a.holes) {
            // Holes with a positive id keep it through REPLACE; all others get a new rowid from
            // INSERT. Each hole is written with its own area_id field, not with a.id.
            if (h.id > 0) {
                db.execSQL("REPLACE INTO project_hole (_id,x,y,area_id,location,depth,time_drilled,time_probed,time_measured,probe_rh,probe_ta,probe_last_cal,ambient_rh,ambient_ta,probe_sn,probe_type,hole_notes) VALUES (" + h.id + "," + h.x + "," + h.y + "," + h.area_id + ",\"" + escapeQuotes(h.location) + "\",\"" + escapeQuotes(h.depth) + "\",\"" + h.time_drilled + "\",\"" + h.time_probed + "\",\"" + h.time_measured + "\",\"" + h.probe_rh + "\",\"" + h.probe_ta + "\",\"" + h.probe_last_cal + "\",\"" + escapeQuotes(h.ambient_rh) + "\",\"" + escapeQuotes(h.ambient_ta) + "\"," + h.probe_sn + "," + h.probe_type + ",\"" + escapeQuotes(h.note) + "\")");
            } else {
                db.execSQL("INSERT INTO project_hole (x,y,area_id,location,depth,time_drilled,time_probed,time_measured,probe_rh,probe_ta,probe_last_cal,ambient_rh,ambient_ta,probe_sn,probe_type,hole_notes) VALUES (" + h.x + "," + h.y + "," + h.area_id + ",\"" + escapeQuotes(h.location) + "\",\"" + escapeQuotes(h.depth) + "\",\"" + h.time_drilled + "\",\"" + h.time_probed + "\",\"" + h.time_measured + "\",\"" + h.probe_rh + "\",\"" + h.probe_ta + "\",\"" + h.probe_last_cal + "\",\"" + escapeQuotes(h.ambient_rh) + "\",\"" + escapeQuotes(h.ambient_ta) + "\"," + h.probe_sn + "," + h.probe_type + ",\"" + escapeQuotes(h.note) + "\")");
            }
        }
        db.close();
    }

    /**
     * Writes one hole by _id, replacing any stored row with that _id or adding it when none
     * exists.
     */
    public void updateHole(project.hole h) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("REPLACE INTO project_hole (_id,x,y,area_id,location,depth,time_drilled,time_probed,time_measured,probe_rh,probe_ta,probe_last_cal,ambient_rh,ambient_ta,probe_sn,probe_type,hole_notes) VALUES (" + h.id + "," + h.x + "," + h.y + "," + h.area_id + ",\"" + escapeQuotes(h.location) + "\",\"" + escapeQuotes(h.depth) + "\",\"" + h.time_drilled + "\",\"" + h.time_probed + "\",\"" + h.time_measured + "\",\"" + escapeQuotes(h.probe_rh) + "\",\"" + escapeQuotes(h.probe_ta) + "\",\"" + escapeQuotes(h.probe_last_cal) + "\",\"" + escapeQuotes(h.ambient_rh) + "\",\"" + escapeQuotes(h.ambient_ta) + "\"," + h.probe_sn + "," + h.probe_type + ",\"" + escapeQuotes(h.note) + "\")");
        db.close();
    }

    /**
     * Loads a project by id; when no row matches, the returned project keeps its default field
     * values.
     */
    public project getProject(Integer id) {
        project p = new project();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            String s = "SELECT * FROM project WHERE _id=" + id;
            Cursor c = db.rawQuery(s, null);
            if (c.moveToFirst()) {
                do {
                    p.id = c.getInt(c.getColumnIndex("_id"));
                    p.set_point = c.getInt(c.getColumnIndex("set_point"));
                    p.inspector = c.getString(c.getColumnIndex("inspector"));
                    p.title = c.getString(c.getColumnIndex("title"));
                    p.affiliation = c.getString(c.getColumnIndex("affiliation"));
                    p.notes = c.getString(c.getColumnIndex("notes"));
                    p.ambient_last_cal = c.getString(c.getColumnIndex("ambient_last_cal"));
                    p.ambient_type = c.getString(c.getColumnIndex("ambient_type"));
                    p.ambient_sn = c.getString(c.getColumnIndex("ambient_sn"));
                    p.address = c.getString(c.getColumnIndex("address"));
                    p.project_name = c.getString(c.getColumnIndex("project_name"));
                    // Boolean.valueOf gives true only for the text "true" in any letter case,
                    // matching what updateProject writes.
                    p.ambient_lock = Boolean.valueOf(c.getString(c.getColumnIndex("ambient_lock")));
                    p.units = c.getString(c.getColumnIndex("units"));
                    p.last_area = c.getInt(c.getColumnIndex("last_area"));
                    p.hole_depth = c.getString(c.getColumnIndex("depth"));
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        } finally {
            db.close();
        }
        return p;
    }

    /**
     * Maps each area name of a project to its id. Rows arrive newest first, so with duplicate
     * names the older area, read later, wins: areas 5 and 2 both named "Roof" leave "Roof" mapped
     * to 2.
     */
    public HashMap<String, Integer> getProjectAreas(Integer id) {
        HashMap<String, Integer> areas = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor c = db.rawQuery("SELECT area_name,_id FROM project_area WHERE project_id=" + id + " ORDER BY _id DESC", null);
            if (c.moveToFirst()) {
                do {
                    areas.put(c.getString(c.getColumnIndex("area_name")), c.getInt(c.getColumnIndex("_id")));
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        } finally {
            db.close();
        }
        return areas;
    }

    /**
     * Loads an area and its holes; a null picture becomes "". When no area row matches, the area
     * keeps its defaults, but the holes query still runs on the given id.
     */
    public project.area getArea(Integer id) {
        project.area area = new project.area();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT * FROM project_area WHERE _id=" + id, null);
            if (c.moveToFirst()) {
                do {
                    area.id = c.getInt(c.getColumnIndex("_id"));
                    area.width = c.getInt(c.getColumnIndex("width"));
                    area.height = c.getInt(c.getColumnIndex("height"));
                    area.project_id = c.getInt(c.getColumnIndex("project_id"));
                    area.picture = c.getString(c.getColumnIndex("picture"));
                    if (area.picture == null) {
                        area.picture = "";
                    }
                    area.area_name = c.getString(c.getColumnIndex("area_name"));
                } while (c.moveToNext());
            }
            c.close();

            area.holes = new ArrayList<>();
            Cursor c2 = db.rawQuery("SELECT * FROM project_hole WHERE area_id=" + id, null);
            if (c2.moveToFirst()) {
                do {
                    project.hole h = new project.hole();
                    h.id = c2.getInt(c2.getColumnIndex("_id"));
                    h.x = c2.getInt(c2.getColumnIndex("x"));
                    h.y = c2.getInt(c2.getColumnIndex("y"));
                    h.area_id = c2.getInt(c2.getColumnIndex("area_id"));
                    h.location = c2.getString(c2.getColumnIndex("location"));
                    h.depth = c2.getString(c2.getColumnIndex("depth"));
                    h.time_drilled = c2.getString(c2.getColumnIndex("time_drilled"));
                    h.time_probed = c2.getString(c2.getColumnIndex("time_probed"));
                    h.time_measured = c2.getString(c2.getColumnIndex("time_measured"));
                    h.probe_rh = c2.getString(c2.getColumnIndex("probe_rh"));
                    h.probe_ta = c2.getString(c2.getColumnIndex("probe_ta"));
                    h.probe_last_cal = c2.getString(c2.getColumnIndex("probe_last_cal"));
                    h.ambient_rh = c2.getString(c2.getColumnIndex("ambient_rh"));
                    h.ambient_ta = c2.getString(c2.getColumnIndex("ambient_ta"));
                    h.note = c2.getString(c2.getColumnIndex("hole_notes"));
                    h.probe_sn = c2.getInt(c2.getColumnIndex("probe_sn"));
                    h.probe_type = c2.getInt(c2.getColumnIndex("probe_type"));


                    area.holes.add(h);
                } while (c2.moveToNext());
            }
            c2.close();
            db.close();
        } finally {
            db.close();
        }
        return area;
    }

    public ArrayList<project.hole> getProjectHoles(Integer id) {
        ArrayList<project.hole> holes = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // Collects the holes of every area in the project through the join; a hole whose area
            // row does not exist gets a NULL project_id and is not returned.
            Cursor c2 = db.rawQuery("SELECT project_hole.* FROM project_hole left join project_area on area_id=project_area._id where project_id=" + id, null);
            if (c2.moveToFirst()) {
                do {
                    project.hole h = new project.hole();
                    h.id = c2.getInt(c2.getColumnIndex("_id"));
                    h.x = c2.getInt(c2.getColumnIndex("x"));
                    h.y = c2.getInt(c2.getColumnIndex("y"));
                    h.area_id = c2.getInt(c2.getColumnIndex("area_id"));
                    h.location = c2.getString(c2.getColumnIndex("location"));
                    h.depth = c2.getString(c2.getColumnIndex("depth"));
                    h.time_drilled = c2.getString(c2.getColumnIndex("time_drilled"));
                    h.time_probed = c2.getString(c2.getColumnIndex("time_probed"));
                    h.time_measured = c2.getString(c2.getColumnIndex("time_measured"));
                    h.probe_rh = c2.getString(c2.getColumnIndex("probe_rh"));
                    h.probe_ta = c2.getString(c2.getColumnIndex("probe_ta"));
                    h.probe_last_cal = c2.getString(c2.getColumnIndex("probe_last_cal"));
                    h.ambient_rh = c2.getString(c2.getColumnIndex("ambient_rh"));
                    h.ambient_ta = c2.getString(c2.getColumnIndex("ambient_ta"));
                    h.note = c2.getString(c2.getColumnIndex("hole_notes"));
                    h.probe_sn = c2.getInt(c2.getColumnIndex("probe_sn"));
                    h.probe_type = c2.getInt(c2.getColumnIndex("probe_type"));

                    holes.add(h);
                } while (c2.moveToNext());
            }
            c2.close();
            db.close();
        } finally {
            db.close();
        }
        return holes;
    }

    /**
     * Maps each project's last_area to its name, which is how insertNewProject's return value
     * identifies a project; if two projects share a last_area, the older one, read later,
     * overwrites the entry.
     */
    public HashMap<Integer, String> getProjectList() {
        HashMap<Integer, String> names = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor c = db.rawQuery("SELECT project_name,last_area FROM project order by _id desc;", null);
            if (c.moveToFirst()) {
                do {
                    names.put(c.getInt(c.getColumnIndex("last_area")), c.getString(c.getColumnIndex("project_name")));
                } while (c.moveToNext());
            }
            c.close();
            db.close();

        } finally {
            db.close();
        }

        return names;
    }

    /**
     * Returns a one-element list whose reading has only attr set, taken from the batch's first
     * value by seq_no and then value_no; a batch without readings yields "0", the default of
     * queryForString.
     */
    public List<reading> getRTRFirstReadingLinearize(String batch_uid) {
        List<reading> readings = new ArrayList();
        reading r = new reading();
        r.attr = queryForString("SELECT attr from b WHERE batch_uid='" + batch_uid + "' ORDER BY seq_no ASC, value_no ASC LIMIT 1;", "attr");
        readings.add(r);
        return readings;
    }

    //sets the whole batch to the value sync, including batch and all readings
    public void netSetWholeBatchSync(boolean sync, String buid) {
        // The boolean is concatenated as the text 'true' or 'false', matching the net_sync='true'
        // and net_pic_sync = 'true' filters used when building sync messages; both statements go
        // through query(), so inside a caller's transaction they commit or roll back together.
        query("UPDATE rb SET net_sync = '" + sync + "',net_pic_sync = '" + sync + "' WHERE batch_uid = '" + buid + "'");
        query("UPDATE b SET net_sync = '" + sync + "',net_pic_sync = '" + sync + "' WHERE batch_uid = '" + buid + "'");
    }

    /**
     * Counts distinct set_no values over all of the batch's rows, not only value_no 0; sets 0, 1
     * and 3 give 3.
     */
    public int getBatchSetCount(String batch_uid) {
        return queryForInt("SELECT COUNT(DISTINCT set_no) c FROM b WHERE batch_uid='" + batch_uid + "';", "c");
    }

    /**
     * Highest set_no plus one, so sets 0, 1 and 3 give 4 while getBatchSetCount gives 3; an empty
     * batch makes MAX NULL, read by getInt as 0, giving 1.
     */
    public int getBatchMaxSet(String batch_uid) {
        return queryForInt("SELECT MAX(set_no) m FROM b WHERE batch_uid='" + batch_uid + "';", "m") + 1;
    }

    /**
     * Remembers column indexes by name for one cursor; being an inner class, an instance can only
     * be created through a Database.
     */
    public class ColumnIndexCache {

        /**
         * ArrayMap keeps the few column names per query compactly in memory.
         */
        private ArrayMap<String, Integer> mMap = new ArrayMap<>();

        /**
         * The first call for a name asks the cursor and stores the answer, including -1 for a
         * column the cursor lacks; later calls skip the cursor, so the cached indexes fit only
         * cursors with the same column list.
         */
        public int getColumnIndex(Cursor cursor, String columnName) {
            if (!mMap.containsKey(columnName))
                mMap.put(columnName, cursor.getColumnIndex(columnName));
            return mMap.get(columnName);
        }

        /**
         * Empties the cache so the same instance can serve a cursor with a different column list.
         */
        public void clear() {
            mMap.clear();
        }

    }
}
