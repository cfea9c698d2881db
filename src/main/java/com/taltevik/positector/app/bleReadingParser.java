/*
 * Turns comma-separated lines received over BLE into writes on the app database. The three header
 * parsers record, by column name, where each field sits, and the matching row parser refuses to
 * run (toast, false) until its header has supplied a batch_uid position. Batch and reading rows
 * are upserted: the key row is inserted if missing, then one UPDATE sets every header column by
 * its quoted header name, skipping columns whose stored ble_note or ble_attr flag reads true. Each
 * write marks the row net_sync, calls autoSync and refreshes the open batch view if it shows that
 * batch. Delete rows remove readings and queue the key in the deleted table.
 */
package com.taltevik.positector.app;

import android.widget.Toast;

public class bleReadingParser {

    /**
     * Raw header names from the last header of each kind; their order matches the value order of
     * later rows, and they double as SQL column names.
     */
    String[] rbColumns, delColumns, bColumns;
    /**
     * Key of the last value_no "0" reading, reused by the following rows of the same reading.
     */
    String buidReading, timeReading, seqnoReading;

    /**
     * Column positions found in the batch header; -1 means the name was absent.
     */
    Integer buidIndexBatch = -1;
    Integer noteIndexBatch = -1;
    Integer probeIndexBatch = -1;
    Integer timeIndexBatch = -1;
    Integer nameIndexBatch = -1;

    /**
     * Column positions found in the reading header; -1 means the name was absent.
     */
    Integer seqnoIndexReading = -1;
    Integer valuenoIndexReading = -1;
    Integer buidIndexReading = -1;
    Integer noteIndexReading = -1;
    Integer timeIndexReading = -1;
    Integer unitsIndexReading = -1;
    Integer attrIndexReading = -1;
    Integer ignoreIndexReading = -1;

    /**
     * Column positions found in the delete header; -1 means the name was absent.
     */
    Integer buidIndexDelete = -1;
    Integer seqnoIndexDelete = -1;

    /**
     * Matching is exact and case-sensitive, so a header cell with surrounding spaces leaves its
     * index at -1.
     */
    public void rbheadParse(String str){
        buidIndexBatch = -1;
        noteIndexBatch = -1;
        probeIndexBatch = -1;
        timeIndexBatch = -1;

        rbColumns = str.split(",");
        for (int i = 0; i < rbColumns.length; i++){
            if (rbColumns[i].equals("timestamp"))
                timeIndexBatch = i;
            if (rbColumns[i].equals("batch_uid"))
                buidIndexBatch = i;
            if (rbColumns[i].equals("note_text"))
                noteIndexBatch = i;
            if (rbColumns[i].equals("probe_type"))
                probeIndexBatch = i;
            if (rbColumns[i].equals("batch_name"))
                nameIndexBatch = i;
        }
    }

    public void bheadParse(String str){
        seqnoIndexReading = -1;
        valuenoIndexReading = -1;
        buidIndexReading = -1;
        noteIndexReading = -1;
        timeIndexReading = -1;
        unitsIndexReading = -1;
        attrIndexReading = -1;

        bColumns = str.split(",");
        for (int i = 0; i < bColumns.length; i++){
            if (bColumns[i].equals("timestamp"))
                timeIndexReading = i;
            if (bColumns[i].equals("batch_uid"))
                buidIndexReading = i;
            if (bColumns[i].equals("seq_no"))
                seqnoIndexReading = i;
            if (bColumns[i].equals("value_no"))
                valuenoIndexReading = i;
            if (bColumns[i].equals("note_text"))
                noteIndexReading = i;
            if (bColumns[i].equals("units"))
                unitsIndexReading = i;
            if (bColumns[i].equals("attr"))
                attrIndexReading = i;
            if (bColumns[i].equals("ignored"))
                ignoreIndexReading = i;
        }
    }

    public void delheadParse(String str) {
        buidIndexDelete = -1;
        seqnoIndexDelete = -1;

        delColumns = str.split(",");
        for (int i = 0; i < delColumns.length; i++){
            if (delColumns[i].equals("batch_uid"))
                buidIndexDelete = i;
            if (delColumns[i].equals("seq_no"))
                seqnoIndexDelete = i;
        }
    }

    /**
     * The limit -1 on split keeps trailing empty fields, so a row ending in commas still has one
     * cell per header column. An empty batch uid only prints a message and still returns true.
     */
    public boolean rbParse(String str){
        if(buidIndexBatch == -1){
            Toast.makeText(MainActivity.context, "BLE Error: Missing Batch Header Information", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!str.split(",", -1)[buidIndexBatch].equals("")) {
            String columns[] = str.split(",", -1);
            for (int i = 0; i < columns.length; i++) {
                if (i == probeIndexBatch) columns[i] = postProcess(columns[i], "probe");
                else if (i == noteIndexBatch) columns[i] = postProcess(columns[i], "note");
                else if (i == timeIndexBatch) columns[i] = postProcess(columns[i], "time");
            }
            // Only batch_uid and the connected gauge's serial and type go into the insert; every
            // other field arrives through the UPDATE below.
            if (!MainActivity.database.batchExists(columns[buidIndexBatch])) {
                String sql = "INSERT INTO rb (batch_uid,gagesn,gage_type) VALUES " + "(" + sqlText(columns[buidIndexBatch]) + "," + sqlText(connectedDevice.gage_sn) + "," + sqlText(connectedDevice.gage_type) + ")";
                MainActivity.database.query(sql);
            }
            String sql = "SELECT ble_note FROM rb WHERE batch_uid=" + sqlText(columns[buidIndexBatch]);
            // When the stored ble_note is true, the note column is left out of the update, so the
            // stored note is not replaced by the incoming one.
            boolean noteChecked = MainActivity.database.queryForBool(sql, "ble_note");
            sql = "UPDATE rb SET ";
            for (int j = 0; j < rbColumns.length; j++) {
                if (j == buidIndexBatch)
                    continue;
                if (noteChecked && j == noteIndexBatch)
                    continue;
                sql += (sqlName(rbColumns[j]) + "=" + sqlText(columns[j]) + ",");
            }
            // Drops the comma left after the last assignment.
            String fin = sql.substring(0, sql.length() - 1);
            fin += (" WHERE batch_uid=" + sqlText(columns[buidIndexBatch]) + ";");
            runSQL(fin);

            String query = "UPDATE rb SET net_sync=\"true\" WHERE batch_uid=" + sqlText(columns[buidIndexBatch]);
            MainActivity.database.query(query);
            MainActivity.autoSync();
            batchViewUpdate(columns[buidIndexBatch]);
        } else
            System.out.println("ERROR: Batch UID was null");
        return true;
    }

    /**
     * Rows of one reading share a key: the row with value_no "0" stores batch uid, time and
     * seq_no, and later rows overwrite those cells with the stored values. For example,
     * "abc,7,0,…" followed by ",,1,…" writes both values under batch abc, seq 7, so a reading's
     * value_no "0" row must come first.
     */
    public boolean bParse(String str){
        if(buidIndexReading == -1){
            Toast.makeText(MainActivity.context, "BLE Error: Missing Reading Header Information", Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean attrChecked ;
        boolean noteChecked ;
        String sql;
        String[] columns = str.split(",", -1);
        // A row whose value_no is not "0" before any "0" row copies nulls, which sqlText writes as
        // the text 'null'.
        if (columns[valuenoIndexReading].equals("0")){
            buidReading = columns[buidIndexReading];
            timeReading = columns[timeIndexReading];
            seqnoReading = columns[seqnoIndexReading];
        }else {
            columns[buidIndexReading] = buidReading;
            columns[timeIndexReading] = timeReading;
            columns[seqnoIndexReading] = seqnoReading;
        }

        for (int i = 0; i < columns.length; i++) {
            // Only the "note" tag changes a value in postProcess; the units, time and ignoredBLE
            // tags come back unchanged.
            if (i == unitsIndexReading) columns[i] = postProcess(columns[i], "units");
            else if (i == noteIndexReading) columns[i] = postProcess(columns[i], "note");
            else if (i == timeIndexReading) columns[i] = postProcess(columns[i], "time");
            else if (i == ignoreIndexReading) columns[i] = postProcess(columns[i], "ignoredBLE");
        }

        // A reading is keyed by batch uid, seq_no and value_no together, so one seq_no can hold
        // several values.
        if (!MainActivity.database.readingExists(columns[buidIndexReading], columns[seqnoIndexReading], columns[valuenoIndexReading])) {
            sql = "INSERT INTO b (batch_uid,value_no,seq_no) VALUES " + "(" + sqlText(columns[buidIndexReading]) + "," + sqlText(columns[valuenoIndexReading]) + "," + sqlText(columns[seqnoIndexReading]) + ");";
            MainActivity.database.query(sql);
        }
        sql = "SELECT ble_note FROM b WHERE batch_uid=" + sqlText(columns[buidIndexReading]) + " AND value_no=" + sqlText(columns[valuenoIndexReading]) + " AND seq_no=" + sqlText(columns[seqnoIndexReading]) + ";";
        noteChecked = MainActivity.database.queryForBool(sql, "ble_note");
        sql = "SELECT ble_attr FROM b WHERE batch_uid=" + sqlText(columns[buidIndexReading]) + " AND value_no=" + sqlText(columns[valuenoIndexReading]) + " AND seq_no=" + sqlText(columns[seqnoIndexReading]) + ";";
        attrChecked = MainActivity.database.queryForBool(sql, "ble_attr");
        sql = "UPDATE b SET ";
        for (int j = 0; j < bColumns.length; j++) {
            if (j == buidIndexReading)
                continue;
            if (noteChecked && j == noteIndexReading)
                continue;
            if (attrChecked && j == attrIndexReading)
                continue;
            sql += (sqlName(bColumns[j]) + "=" + sqlText(columns[j]) + ",");
        }
        String fin = sql.substring(0, sql.length() - 1);
        fin += (" WHERE batch_uid=" + sqlText(columns[buidIndexReading]) + " AND seq_no=" + sqlText(columns[seqnoIndexReading]) + " AND value_no=" + sqlText(columns[valuenoIndexReading]) + ";");
        runSQL(fin);
        // This flag is set for every value_no of the seq_no, not only the row just written.
        sql = "UPDATE b SET net_sync=\"true\" WHERE batch_uid=" + sqlText(columns[buidIndexReading]) + " AND seq_no=" + sqlText(columns[seqnoIndexReading]) + ";";
        MainActivity.database.query(sql);
        MainActivity.autoSync();
        batchViewUpdate(columns[buidIndexReading]);
        return true;
    }

    /**
     * Each header column becomes an equality test, joined with AND, so every delete column must
     * match for a row to go.
     */
    public boolean delParse(String delete_line){
        if(buidIndexDelete == -1){
            Toast.makeText(MainActivity.context, "BLE Error: Missing Delete Header Information", Toast.LENGTH_SHORT).show();
            return false;
        }
        String[] columns = delete_line.split(",", -1);
        if((!columns[buidIndexDelete].equals(""))){
            String sql = "DELETE FROM b WHERE ";
            for(int j = 0; j < delColumns.length; j++ ){
                sql += (sqlName(delColumns[j]) + "=" + sqlText(columns[j]) + " AND ");
            }
            // Removes the trailing " AND " (five characters).
            String fin = sql.substring(0, sql.length() - 5);
            fin += ";";
            runSQL(fin);
            batchViewUpdate(columns[buidIndexDelete]);
            //send to server as a delete
            String deleted = "INSERT INTO deleted (batch_uid,seq_no) VALUES (" + sqlText(columns[buidIndexDelete]) + "," + sqlText(columns[seqnoIndexDelete]) + ");";
            MainActivity.database.query(deleted);
            MainActivity.autoSync();
        }
        return true;
    }

    private void runSQL(String sql){
        MainActivity.database.query(sql);
    }

    /**
     * Wraps the value in single quotes and doubles inner ones, so O'Neil becomes 'O''Neil'; a null
     * value becomes 'null'.
     */
    private static String sqlText(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Quotes an identifier with double quotes, doubling inner ones, so a header name is always
     * used as a column name.
     */
    private static String sqlName(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    public static String postProcess(String string, String column) {
        switch (column) {
            case "note":
                return string.replace("<br>", "\n");
            default:
                return string;
        }
    }

    /**
     * Refreshes only when the changed batch is the one on screen; failures during refresh are
     * printed and swallowed.
     */
    private void batchViewUpdate(String batch_uid) {
        if (MainActivity.currentBatch != null) {
            if (MainActivity.currentBatch.batch_uid.equals(batch_uid)) {
                try {
                    ((MainActivity) MainActivity.context).bleRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
