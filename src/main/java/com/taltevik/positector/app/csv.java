/*
 * Writes the readings of a list of batches to one comma-separated text file, grouped into sections
 * by the report type that probe.reportType gives each batch. generate makes one pass over
 * batch_uids for each section, in a fixed order, loading each batch and its readings from
 * MainActivity.database and skipping batches of other types, so every section reads the batches
 * again. In each section a list of column names is printed once as the header and is then passed
 * to buildCSVrow along with the start index of each group of readings. buildCSVrow maps each name
 * to a batch field or to a reading at a fixed offset from that start. A section with no matching
 * batch prints nothing, so an empty or unmatched batch list leaves an empty file.
 */
package com.taltevik.positector.app;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only static methods; the only data the two methods share is the database
 * reached through MainActivity.
 */
public class csv
{
    /**
     * Exports every batch named in batch_uids to filename. Each section below has the same shape:
     * build the column list, join it into a header with a comma after each name, print that header
     * before the first matching batch only, then print one row per group of readings. Any
     * exception, including an index past the end of a reading list inside buildCSVrow, is caught
     * at the end and printed. It stops the export, and the rows already printed stay in the file.
     */
    public static void generate(List<String> batch_uids, String filename)
    {
        // The file is created, or truncated if it already exists, before any batch is read. It is
        // closed however the export ends.
        try (PrintWriter writer = new PrintWriter(filename)) {

            // v2
            for (int b=0; b<batch_uids.size(); b++) {
                // The batch is loaded from the database again in every section; nothing is kept
                // from one section to the next.
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // v2 batches get a header of their own for each batch, not one per section,
                // because their value columns are labelled from that batch's own v2labels.
                if (probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("v2")) {

                    // Rebuilt for each v2 batch because the number of r columns depends on that
                    // batch's vpr.
                    List<String> columns = new ArrayList<>();
                    columns.add("Reading_No");
                    columns.add("Batch_Name");
                    columns.add("Probe_Type");
                    columns.add("Batch_Notes");
                    columns.add("Batch_Date/Time");
                    // One placeholder per value in a group, so vpr 3 adds r0, r1 and r2, which
                    // buildCSVrow fills from offsets 0, 1 and 2. In buildCSVrow, r0 to r7 print
                    // values and r8 prints pass/fail text; any later placeholder has no case there
                    // and gives an empty cell.
                    for (int r=0; r<batch.vpr; r++) {
                        columns.add("r" + r);
                    }
                    columns.add("Units");
                    columns.add("Reading_Date/Time");
                    columns.add("Reading_Ignore");
                    columns.add("Reading_Notes");
                    columns.add("Gage_SN");
                    columns.add("Probe_SN");

                    String row = "";
                    for (int c=0; c<columns.size(); c++) {
                        String column = columns.get(c);
                        // The fixed names all begin with an upper-case letter and startsWith is
                        // case-sensitive, so only the r placeholders match. The digits after the r
                        // index v2labels, which must hold at least vpr entries or the lookup
                        // throws and the export stops.
                        if (column.startsWith("r")) {
                            column = batch.v2labels()[Integer.valueOf(column.substring(1))];
                        }
                        // Only the header text gets the label; the columns list keeps the
                        // placeholder names, which are what buildCSVrow switches on.
                        row += column + ",";
                    }
                    if (!"".equals(row)) {
                        writer.println(row);
                    }

                    // Consecutive readings in this list make up one row, so their order decides
                    // which value lands in which column.
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // Steps one group of vpr readings at a time and stops before a group that
                    // would be incomplete. With 10 readings and vpr 3 the bound is 10 - 2 = 8, so
                    // rows start at 0, 3 and 6 and the tenth reading is not written. The same
                    // bound appears in the sections below.
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r+=batch.vpr) {
                        // buildCSVrow gets the index of the group's first reading and reads the
                        // rest of the group from fixed offsets after it.
                        writer.println(buildCSVrow(batch,readings,r,columns));
                    }
                }
            }

            // points
            List<String> columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // Spot_No and Reading are the only value columns here, because each reading fills a
            // row of its own.
            columns.add("Spot_No");
            columns.add("Reading");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            // Like every header in this method, the joined text ends with a comma, matching the
            // comma that buildCSVrow adds after the last cell of each row.
            String row = "";
            for (int c=0; c<columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            // Cleared after the first matching batch, so batches of all four types share one
            // header.
            Boolean pointsCSVheaderNeeded = true;
            for (int b=0; b<batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // Takes batches of types 6000, spg, rtr and utg that have one value per reading.
                // An rtr batch with vpr 2 fails the vpr test here and is written by the rtr
                // section instead.
                if (probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("6000") ||
                        probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("spg") ||
                        probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("rtr") ||
                        probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("utg")) {
                    if (batch.vpr == 1) {
                        if (pointsCSVheaderNeeded) {
                            writer.println(row);
                            pointsCSVheaderNeeded = false;
                        }
                        List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                        // No grouping here: every reading is a row, so Reading_No comes out as x/1
                        // + 1, the position in the list counted from 1.
                        for (int r = 0; r < readings.size(); r ++) {
                            writer.println(buildCSVrow(batch,readings,r,columns));
                        }
                    }
                }
            }

            // points stat
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            columns.add("Spot_No");
            columns.add("Reading");
            columns.add("StdDev");
            columns.add("Min");
            columns.add("Max");
            columns.add("Count");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            // row still holds the previous section's header and must be cleared before the next
            // one is joined.
            row = "";
            for (int c=0; c<columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            // Gives the stat section its own header, separate from the plain points header above.
            Boolean pointsCSVstatheaderNeeded = true;
            for (int b=0; b<batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // Stat batches hold five values a reading (vpr 5, which makes them "6000stat"), so
                // each reading starts its own row. StdDev, Min, Max and Count are then read from the
                // four values that follow it.
                if (probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("6000stat")) {
                    if (batch.vpr == 5) {
                        if (pointsCSVstatheaderNeeded) {
                            writer.println(row);
                            pointsCSVstatheaderNeeded = false;
                        }
                        List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                        // The bound is size - 4 with vpr 5. For 12 readings, rows start at 0 and
                        // 5, and readings 10 and 11 are dropped as an incomplete group.
                        for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                            writer.println(buildCSVrow(batch,readings,r,columns));
                        }
                    }
                }
            }

            // Hardness
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // Hardness is the first reading of each group and Duration the second, since
            // buildCSVrow takes x+1 for Duration for every type except sst8. A shd batch therefore
            // needs at least two readings per group.
            columns.add("Hardness");
            columns.add("Duration");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c=0; c<columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean shdCSVheaderNeeded = true;
            for (int b=0; b<batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // No vpr test is made here; the row step is the batch's own vpr.
                if (probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("shd")) {
                    if (shdCSVheaderNeeded) {
                        writer.println(row);
                        shdCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // For vpr 2 with 6 readings, the bound is 5, so rows start at 0, 2 and 4.
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r+=batch.vpr) {
                        writer.println(buildCSVrow(batch,readings,r,columns));
                    }
                }
            }

            // Duplex
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // N and Zn are taken from the first and second reading of each group.
            columns.add("N");
            columns.add("Zn");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean duplexCSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("duplex")) {
                    if (duplexCSVheaderNeeded) {
                        writer.println(row);
                        duplexCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // rtr
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // H and Pd are read from offsets 0 and 1 of each pair.
            columns.add("H");
            columns.add("Pd");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean rtrCSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // Takes only two-value rtr batches; rtr batches with one value per reading were
                // already written as points.
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("rtr")
                        && batch.vpr==2) {
                    if (rtrCSVheaderNeeded) {
                        writer.println(row);
                        rtrCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // The fixed step of 2 matches the vpr test above, and the bound size-1 drops
                    // an unpaired last reading. With 5 readings, rows start at 0 and 2.
                    for (int r = 0; r < readings.size()-1; r += 2) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // DPM5
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // The column order is not the storage order: within each group of five, Ta is offset
            // 0, Ts 1, RH 2, Td 3 and Ts-Td 4.
            columns.add("RH");
            columns.add("Ta");
            columns.add("Ts");
            columns.add("Td");
            columns.add("Ts-Td");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean dpm5CSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // dpm batches are split by vpr. Five-value batches come here and six-value batches
                // go to the next section, each with its own header.
                if (batch.vpr==5 && probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("dpm")) {
                    if (dpm5CSVheaderNeeded) {
                        writer.println(row);
                        dpm5CSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // A fixed step of 5 with the bound size-4 is the general bound with vpr 5,
                    // which the test above guarantees.
                    for (int r = 0; r < readings.size() - 4; r += 5) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // DPM6
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            columns.add("RH");
            columns.add("Ta");
            columns.add("Ts");
            columns.add("Td");
            columns.add("Ts-Td");
            // Tw adds offset 5; the other columns keep their positions from the five-value layout.
            columns.add("Tw");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean dpm6CSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (batch.vpr==6 && probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("dpm")) {
                    if (dpm6CSVheaderNeeded) {
                        writer.println(row);
                        dpm6CSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // With 13 readings the bound is 8, so rows start at 0 and 6 and the last
                    // reading is dropped.
                    for (int r = 0; r < readings.size() - 5; r += 6) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // DPMA
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            columns.add("RH");
            columns.add("Ta");
            columns.add("Ts");
            columns.add("Td");
            columns.add("Ts-Td");
            columns.add("Tw");
            // v is offset 6, which makes seven readings per row.
            columns.add("v");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean dpmaCSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // No vpr test is made for dpma; the step is fixed at 7 whatever the batch's vpr
                // holds.
                if (probe.reportType(batch.probe_type,batch.vpr,batch.batch_defn).equals("dpma")) {
                    if (dpmaCSVheaderNeeded) {
                        writer.println(row);
                        dpmaCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    for (int r = 0; r < readings.size() - 6; r += 7) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // rtr3d
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // H is offset 0, and the thirteen columns from Spd to Rpc take offsets 1 to 13 in
            // order, so each row uses fourteen readings.
            columns.add("H");
            columns.add("Spd");
            columns.add("Sa");
            columns.add("Sq");
            columns.add("Sz");
            columns.add("Sp");
            columns.add("Sv");
            columns.add("Ra");
            columns.add("Rq");
            columns.add("Rz");
            columns.add("Rp");
            columns.add("Rv");
            columns.add("Rt");
            columns.add("Rpc");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean rtr3dCSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("rtr3d")) {
                    if (rtr3dCSVheaderNeeded) {
                        writer.println(row);
                        rtr3dCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // The step is fixed at 14 and does not depend on the batch's vpr.
                    for (int r = 0; r < readings.size() - 13; r += 14) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // Layers (200)
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // buildCSVrow leaves Layer 2 empty when vpr is below 2 and Layer 3 empty when it is
            // below 3, so batches with one, two or three layers share this header.
            columns.add("Layer 1");
            columns.add("Layer 2");
            columns.add("Layer 3");
            columns.add("Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean csvCoatSPGheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("200")) {
                    if (csvCoatSPGheaderNeeded) {
                        writer.println(row);
                        csvCoatSPGheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // For vpr 2 with 7 readings the bound is 6, so rows start at 0, 2 and 4, Layer
                    // 3 stays empty, and the seventh reading is dropped.
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // ATA
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // Each row uses nine readings of its group: pressure at 0, duration 1, hold 2 and 5,
            // status 3, limit 4, dolly 6, rate 7 and pass/fail 8.
            columns.add("Pressure");
            columns.add("Duration");
            columns.add("Limit");
            columns.add("Dolly");
            columns.add("Rate");
            columns.add("Hold");
            columns.add("Status");
            columns.add("Pass/Fail");
            columns.add("Pressure Units");
            columns.add("Duration Units");
            columns.add("Limit Units");
            columns.add("Dolly Units");
            columns.add("Rate Units");
            columns.add("Hold Units");
            // Layer Data comes from the group's first reading. Unlike most sections, this layout
            // has no Units or Probe_SN column.
            columns.add("Layer Data");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean ataCSVheaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("ata")) {
                    if (ataCSVheaderNeeded) {
                        writer.println(row);
                        ataCSVheaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    // The buildCSVrow offsets for ata go up to x+8, so they assume vpr is at least
                    // 9. A smaller group reaches into the next group, or past the end of the list,
                    // where get throws and the export stops.
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // Old AT
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            columns.add("Pressure");
            columns.add("Pressure Units");
            // Attr is written with its commas turned into colons so that it stays one cell. This
            // layout has no reading timestamp, Units or Probe_SN column.
            columns.add("Attr");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean ata1csvHeaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("oldAT")) {
                    if (ata1csvHeaderNeeded) {
                        writer.println(row);
                        ata1csvHeaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // SST8 Batch Headers
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // The sst8 header layout reads offsets 0 to 7: conductivity and temperature pairs at
            // 0-1 and 2-3, duration at 4, C2-C1 at 5, surface density at 6 and volume at 7. Each
            // unit column reads from the same offset as its value.
            columns.add("Conductivity1");
            columns.add("Temperature1");
            columns.add("Conductivity2");
            columns.add("Temperature2");
            columns.add("Duration");
            columns.add("C2-C1");
            columns.add("Surface Density");
            columns.add("Volume");
            columns.add("Conductivity Units");
            columns.add("Temperature Units");
            columns.add("Duration Units");
            columns.add("Density Units");
            columns.add("Volume Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean sst8BatchHdrHeaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // Selects the same sst8 batches, with the same grouping, as the readings section
                // below. Every sst8 batch is therefore written twice, once in each layout.
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("sst8")) {
                    if (sst8BatchHdrHeaderNeeded) {
                        writer.println(row);
                        sst8BatchHdrHeaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            // SST8 Readings
            columns = new ArrayList<>();
            columns.add("Reading_No");
            columns.add("Batch_Name");
            columns.add("Probe_Type");
            columns.add("Batch_Notes");
            columns.add("Batch_Date/Time");
            // Only offsets 0 and 1 of each group are used in this layout; the rest of the group is
            // skipped.
            columns.add("Conductivity");
            columns.add("Temperature");
            columns.add("Conductivity Units");
            columns.add("Temperature Units");
            columns.add("Reading_Date/Time");
            columns.add("Reading_Ignore");
            columns.add("Reading_Notes");
            columns.add("Gage_SN");
            columns.add("Probe_SN");
            row = "";
            for (int c = 0; c < columns.size(); c++) {
                row += columns.get(c) + ",";
            }
            Boolean sst8ReadingsHeaderNeeded = true;
            for (int b = 0; b < batch_uids.size(); b++) {
                batch batch = MainActivity.database.getBatch(batch_uids.get(b));
                // A separate flag gives this second sst8 section its own header, even though the
                // same batches already appeared above.
                if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("sst8")) {
                    if (sst8ReadingsHeaderNeeded) {
                        writer.println(row);
                        sst8ReadingsHeaderNeeded = false;
                    }
                    List<reading> readings = MainActivity.database.getReadings(batch.batch_uid);
                    for (int r = 0; r < readings.size() - (batch.vpr - 1); r += batch.vpr) {
                        writer.println(buildCSVrow(batch, readings, r, columns));
                    }
                }
            }

            writer.close();
        } catch (Exception e) {
            // The exception is only printed; it is not rethrown, so the caller cannot tell that
            // the export stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Builds one data line for the group of readings that starts at index x. It writes a cell for
     * each entry of columns, in order, and puts a comma after every cell. A name picks either a
     * batch field, which is the same on every row of that batch, or a reading at a fixed offset
     * from x. A name keeps the same offset in every section, except Duration and Duration Units,
     * which depend on the report type. A name with no case gives an empty cell.
     */
    private static String buildCSVrow(batch batch, List<reading> readings, int x, List<String> columns) {
        // The group's first reading; units, timestamp, notes and the ignore flag always come from
        // it, even when a row spans several readings.
        reading reading = readings.get(x);
        String row = "";
        for (int c=0; c<columns.size(); c++) {
            switch (columns.get(c)) {
                // The group number, counted from 1, using integer division: with vpr 5, x = 10
                // gives 10/5 + 1 = 3.
                case "Reading_No": row += x/batch.vpr + 1; break;
                // Commas become spaces so that the name cannot split into extra cells; no quoting
                // is used anywhere in the file.
                case "Batch_Name": row += batch.batch_name.replace(",", " "); break;
                case "Probe_Type": row += batch.probe_type; break;
                // Line breaks and commas in the notes become spaces, which keeps the row on one
                // line and the number of cells fixed.
                case "Batch_Notes": row += batch.note_text.replace("\n"," ").replace("\r"," ").replace(",", " "); break;
                case "Batch_Date/Time": row += batch.timestamp(); break;
                // set_no is written counted from 1.
                case "Spot_No": row += reading.set_no + 1; break;
                case "Reading": row += reading.valueNoLocale(); break;
                // r0 to r7 take the value at their own offset; only the v2 section uses these
                // names.
                case "r0": row += reading.valueNoLocale(); break;
                case "r1": row += readings.get(x + 1).valueNoLocale(); break;
                case "r2": row += readings.get(x + 2).valueNoLocale(); break;
                case "r3": row += readings.get(x + 3).valueNoLocale(); break;
                case "r4": row += readings.get(x + 4).valueNoLocale(); break;
                case "r5": row += readings.get(x + 5).valueNoLocale(); break;
                case "r6": row += readings.get(x + 6).valueNoLocale(); break;
                case "r7": row += readings.get(x + 7).valueNoLocale(); break;
                // r8 gives the pass/fail text of that reading, not its value.
                case "r8": row += readings.get(x + 8).ataPassFail(); break;
                case "Units": row += reading.units; break;
                case "Reading_Date/Time": row += reading.timestamp(); break;
                case "Reading_Ignore": row += reading.ignoredOneZero(); break;
                case "Reading_Notes": row += reading.note_text.replace("\n"," ").replace("\r"," ").replace(",", " "); break;
                case "Gage_SN": row += batch.gagesn; break;
                case "Probe_SN": row += batch.probe_sn; break;

                // H, Ta, Layer 1, Hardness, Pressure, N, Conductivity and Conductivity1 all read
                // the group's first reading; only the header name differs.
                case "H": row += reading.valueNoLocale(); break;        // rtr
                case "Pd": row += readings.get(x + 1).valueNoLocale(); break;

                // In dpm groups RH is the third reading, after Ta and Ts.
                case "RH": row += readings.get(x + 2).valueNoLocale(); break;   // dpm
                case "Ta": row += reading.valueNoLocale(); break;
                case "Ts": row += readings.get(x + 1).valueNoLocale(); break;
                case "Td": row += readings.get(x + 3).valueNoLocale(); break;
                case "Ts-Td": row += readings.get(x + 4).valueNoLocale(); break;
                case "Tw": row += readings.get(x + 5).valueNoLocale(); break;
                case "v": row += readings.get(x + 6).valueNoLocale(); break;

                // For rtr3d, Spd to Rpc take consecutive offsets from 1 to 13.
                case "Spd": row += readings.get(x + 1).valueNoLocale(); break;  // rtr3d
                case "Sa": row += readings.get(x + 2).valueNoLocale(); break;
                case "Sq": row += readings.get(x + 3).valueNoLocale(); break;
                case "Sz": row += readings.get(x + 4).valueNoLocale(); break;
                case "Sp": row += readings.get(x + 5).valueNoLocale(); break;
                case "Sv": row += readings.get(x + 6).valueNoLocale(); break;
                case "Ra": row += readings.get(x + 7).valueNoLocale(); break;
                case "Rq": row += readings.get(x + 8).valueNoLocale(); break;
                case "Rz": row += readings.get(x + 9).valueNoLocale(); break;
                case "Rp": row += readings.get(x + 10).valueNoLocale(); break;
                case "Rv": row += readings.get(x + 11).valueNoLocale(); break;
                case "Rt": row += readings.get(x + 12).valueNoLocale(); break;
                case "Rpc": row += readings.get(x + 13).valueNoLocale(); break;

                case "Layer 1": row += reading.valueNoLocale(); break;          // 200 layers
                // Left empty when the group holds a single reading, so x+1 is not read.
                case "Layer 2": {
                    if (batch.vpr >1) {
                        row += readings.get(x + 1).valueNoLocale();
                    }
                }break;
                // Left empty unless the group holds at least three readings, so x+2 is read only
                // when it falls inside the group.
                case "Layer 3": {
                    if (batch.vpr >2) {
                        row += readings.get(x + 2).valueNoLocale();
                    }
                }break;

                case "Hardness": row += readings.get(x + 0).valueNoLocale(); break;          // SHD
                case "Pressure": row += readings.get(x + 0).valueNoLocale(); break;          // ata
                // sst8 keeps its duration as the fifth reading of a group; for every other type
                // the second reading is used.
                case "Duration": {
                    if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("sst8")) {
                        row += readings.get(x+4).valueNoLocale();                            // sst8 header
                    } else {
                        row += readings.get(x + 1).valueNoLocale();                          // ata
                    }
                }break;
                case "Limit": row += readings.get(x + 4).valueNoLocale(); break;          // ata
                case "Dolly": row += readings.get(x + 6).valueNoLocale(); break;          // ata
                case "Rate": {
                    row += readings.get(x + 7).valueNoLocale();                   // ata
                } break;
                // Two readings, at offsets 2 and 5, are joined with a slash in a single cell.
                case "Hold": row += readings.get(x + 2).valueNoLocale() + "/"     // ata
                        + readings.get(x + 5).valueNoLocale(); break;

                // ataStatus gives the fourth reading as status text rather than as a number.
                case "Status": row += readings.get(x + 3).ataStatus(); break;    // ata
                case "Pass/Fail": {
                    row += readings.get(x + 8).ataPassFail();                     // ata
                } break;

                // Taken from the group's first reading, which holds the pressure.
                case "Pressure Units": row += reading.units; break;
                // Uses the same choice as Duration, so the unit comes from the reading that
                // supplied the value.
                case "Duration Units": {
                    if (probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("sst8")) {
                        row += readings.get(x + 4).units;                         // sst8 header
                    } else {
                        row += readings.get(x + 1).units;                         // ata
                    }
                } break;
                case "Limit Units": row += readings.get(x + 4).units; break;          // ata
                case "Dolly Units": row += readings.get(x + 6).units; break;          // ata
                case "Rate Units": row += readings.get(x + 7).units; break;          // ata
                case "Hold Units": row += readings.get(x + 5).units; break;          // ata
                // The text from ataLayersCSV is inserted as it is; unlike notes and Attr, no
                // commas are replaced here.
                case "Layer Data": row += reading.ataLayersCSV(); break;
                // Commas become colons so that the attribute text stays in one cell.
                case "Attr": row += reading.attr.replace(",",":"); break;

                case "N": row += readings.get(x + 0).valueNoLocale(); break;          // duplex
                case "Zn": row += readings.get(x + 1).valueNoLocale(); break;

                case "Conductivity": row += readings.get(x + 0).valueNoLocale(); break;   // sst8 readings
                case "Temperature": row += readings.get(x + 1).valueNoLocale(); break;
                // C2-C1 is read from the reading at offset 5, not calculated from the two
                // conductivities.
                case "Conductivity1": row += readings.get(x + 0).valueNoLocale(); break;  // sst8 batch hdrs
                case "Temperature1": row += readings.get(x + 1).valueNoLocale(); break;
                case "Conductivity2": row += readings.get(x + 2).valueNoLocale(); break;
                case "Temperature2": row += readings.get(x + 3).valueNoLocale(); break;
                case "C2-C1": row += readings.get(x + 5).valueNoLocale(); break;
                case "Surface Density": row += readings.get(x + 6).valueNoLocale(); break;
                case "Volume": row += readings.get(x + 7).valueNoLocale(); break;
                case "Conductivity Units": row += readings.get(x + 0).units; break;
                case "Temperature Units": row += readings.get(x + 1).units; break;
                case "Volume Units": row += readings.get(x + 7).units; break;
                case "Density Units": row += readings.get(x + 6).units; break;

                case "StdDev": row += readings.get(x + 1).valueNoLocale(); break;
                case "Min": row += readings.get(x + 2).valueNoLocale(); break;
                case "Max": row += readings.get(x + 3).valueNoLocale(); break;
                case "Count": row += readings.get(x + 4).valueNoLocale(); break;
            }
            // Added after every cell, empty ones and the last included, so every row ends with a
            // comma, just as its header does.
            row += ",";
        }
        return row;
    }
}
