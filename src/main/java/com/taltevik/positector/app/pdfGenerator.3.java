package com.taltevik.positector.app;

import android.content.Context;
import java.util.HashMap;
import java.util.List;

/**
 * Class for exporting report as a PDF
 */
public class pdfGenerator {
    Context context;
    Database database;
    HashMap<String, Integer> columnDict;

    int y;                                  //Current y position on the Canvas
    int fontSize;                           //Font height in pixels
    int padding;                            //Distance between blocks in pixels
    int fontSizeSections;                   //Font height of section headers in pixels

    /**
     * Prints the summary statistics of a batch, preceded by its PA2, PSPC or SmartBatch parameters if it has any
     * @param batch         Batch to summarise
     */
    public void batchStatistics(batch batch) {
        final String reportType = probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn);
        // The summary can be switched off per report type through a setting named after it, such
        // as "v2Summary".
        if(!this.getBooleanConfig(reportType + "Summary"))
            return;

        List<reading> readings = database.getReadings(batch.batch_uid);
        // A batch without readings prints no summary. This check also guarantees that
        // readings.get(0) below exists.
        if(readings.size() < 1)
            return;

        // The parser is built before the switch because the "200" labels and every parameter
        // section read from it.
        xmlParser parser = new xmlParser(batch.batch_defn);

        //get names for each value
        String[] valueNames;
        switch(reportType) {
            case "v2":
                valueNames = batch.v2labels();
                for(int i = 0; i < valueNames.length; i++) {
                    // A v2 value without units, or one named Duration, gets an empty label and is
                    // hidden.
                    if(readings.get(i).units().equals("") || valueNames[i].equals("Duration")) {
                        valueNames[i] = "";
                    } else {
                        valueNames[i] += " (" + readings.get(i).units() + ")";
                    }
                }
                break;
            case "6000stat":
                valueNames = new String[] {
                    context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")",
                    "",
                    "",
                    "",
                    "",
                };
                break;
            case "200":
                // Labels come from the Layer1Name, Layer2Name, and following entries of the batch
                // definition, numbered from 1.
                valueNames = new String[batch.vpr.intValue()];
                for(int i = 0; i < batch.vpr.intValue(); i++)
                    valueNames[i] = parser.getString("Layer" + (i+1) + "Name");
                break;
            case "sst":
                // Only the first slot is labelled, so the second row is hidden.
                valueNames = new String[] {context.getString(R.string.conductivity) + " \u03B3 (" + readings.get(0).units() + ")", ""};
                break;
            case "sst8":
                // Only slots 5 and 6 are labelled, so the readings list must hold at least seven
                // entries.
                valueNames = new String[] {"",
                                           "",
                                           "",
                                           "",
                                           "",
                                           context.getString(R.string.conductivity) + " \u0394\u03B3 (" + readings.get(5).units() + ")",
                                           context.getString(R.string.surfaceDensity) + " \u03C1A (" + readings.get(6).units() + ")",
                                           ""
                };
                break;
            case "shd":
                valueNames = new String[2];

                // probe_type is parsed from text. Type 59 is labelled HA, all others HD.
                if(Integer.valueOf(batch.probe_type).intValue() == 59)
                    valueNames[0] = "HA (" + readings.get(0).units() + ")";
                else
                    valueNames[0] = "HD (" + readings.get(0).units() + ")";

                valueNames[1] = "";
                break;
            case "ata":
                // No summary is printed for this report type.
                return;
            case "dpm":
                valueNames = new String[6];
                valueNames[0] = "Ta (" + readings.get(0).units() + ")";
                valueNames[1] = "Ts (" + readings.get(1).units() + ")";
                valueNames[2] = "RH (" + readings.get(2).units() + ")";
                valueNames[3] = "Td (" + readings.get(3).units() + ")";
                valueNames[4] = "Ts-Td (" + readings.get(4).units() + ")";
                // Tw is labelled only when vpr exceeds 5. Otherwise slot 5 stays null, but the row
                // loop only reaches index vpr - 1.
                if(batch.vpr > 5)
                    valueNames[5] = "Tw (" + readings.get(5).units() + ")";
                break;
            case "dpma":
                valueNames = new String[7];
                valueNames[0] = batch.valueOn("Ta") ? "Ta (" + readings.get(0).units() + ")" : "";
                valueNames[1] = batch.valueOn("Ts") ? "Ts (" + readings.get(1).units() + ")" : "";
                valueNames[2] = batch.valueOn("RH") ? "RH (" + readings.get(2).units() + ")" : "";
                valueNames[3] = batch.valueOn("Td") ? "Td (" + readings.get(3).units() + ")" : "";
                valueNames[4] = batch.valueOn("Ts-Td") ? "Ts-Td (" + readings.get(4).units() + ")" : "";
                valueNames[5] = batch.valueOn("Tw") ? "Tw (" + readings.get(5).units() + ")" : "";
                valueNames[6] = batch.valueOn("v") ? "v (" + readings.get(6).units() + ")" : "";
                break;
            case "rtr3d":
                valueNames = util.rtrValueNames(batch, readings);
                for(int i = 0; i < valueNames.length; i++) {
                    valueNames[i] = batch.valueOnRTR3D(valueNames[i]) ? valueNames[i] + " (" + readings.get(i).unitsRTR3D() + ")" : "";
                }
                break;
            case "rtr":
                valueNames = new String[2];
                // The label is the part after the first '/' of the first reading's attr, with line
                // breaks removed, so attr must contain a '/'.
                valueNames[0] = readings.get(0).attr.replace("\r", "").replace("\n", "").split("/")[1] + " (" + readings.get(0).units() + ")";
                // The Pd label is set only when a second reading exists.
                if(readings.size() > 1)
                    valueNames[1] = "Pd (" + readings.get(1).units() + ")";
                break;
            case "spg":
                valueNames = new String[] {context.getString(R.string.surfaceProfile) + " (" + readings.get(0).units() + ")"};
                break;
            case "duplex":
                valueNames = new String[2];

                // With at most one value per reading, only the thickness label is set.
                if(batch.vpr <= 1)
                    valueNames[0] = context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")";
                else {
                    valueNames[0] = "N (" + readings.get(0).units() + ")";
                    valueNames[1] = "Zn (" + readings.get(1).units() + ")";
                }
                break;
            default:
                valueNames = new String[] {context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")"};
        }

        //get stats for each value & each spot
        stats[] valueStats = new stats[batch.vpr];

        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            // With more than one set, each slot holds one spot instead of one value, so the array
            // is sized by the set count rather than by vpr.
            valueStats = new stats[database.getBatchSetCount(batch.batch_uid)];
        }

        for(int i = 0; i < valueStats.length; i++) {
            valueStats[i] = new stats();
        }
        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            for(int i = 0; i < readings.size(); i++) {
                // Per spot, only the first value of each reading is gathered, indexed by set_no,
                // so set_no must stay below the set count.
                if(readings.get(i).value_no == 0) {
                    valueStats[readings.get(i).set_no].addReading(readings.get(i));
                }
            }
        } else {
            for(int i = 0; i < readings.size(); i++) {
                // Without sets, readings are stored interleaved with vpr values each, so the index
                // modulo vpr picks the value slot. With vpr 2, readings 0, 1, 2, 3 go to slots 0,
                // 1, 0, 1.
                valueStats[i % batch.vpr].addReading(readings.get(i));
            }
        }

        newPageCheck();

        //print thresholds
        if(batch.batch_defn != null && !batch.batch_defn.equals("")) {
            if(!parser.getString("PA2MIN").equals("")) {
                // The requested height covers the title plus the six parameter rows below, so
                // change it together with the rows.
                spaceNeeded(fontSizeSections + (fontSize * 6));
                //PA2 parameters
                printStringSectionTitle(batchName(batch.batch_name + " ") + "PA2 Parameters");
                printStringWidthLeftAlign("PA2 Min:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2MIN"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("PA2 Max:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2MAX"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Readings/Spot:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2READ"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("# Spots:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2SPOTS"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("PA2 % Min:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2PMIN"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("PA2 % Max:", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PA2PMAX"), columnDict.get("statsColumn2"));
                resetStringWidth();
            }
            else if(!parser.getString("SETPOINT").equals("")) {
                float setpoint = parser.getFloat("SETPOINT");
                int readingsGood = 0;
                int readingsTotal = 0;
                for (int i = 0; i < readings.size(); i++) {
                    // ignored is held as text, and only "true" in any letter case excludes a
                    // reading.
                    if (!Boolean.valueOf(readings.get(i).ignored)) {
                        float val = Float.valueOf(readings.get(i).value);
                        readingsTotal += 1;
                        // A reading counts as good when it is at or above the setpoint. Ignored
                        // readings are left out of both counts.
                        if (val == setpoint)
                            readingsGood += 1;
                        else if (val > setpoint) {
                            readingsGood += 1;
                        }
                    }
                }

                spaceNeeded(fontSizeSections + (fontSize * 4));
                //PSPC parameters
                printStringSectionTitle(batchName(batch.batch_name + " ") + "PSPC Parameters");
                printStringWidthLeftAlign("NDFT: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SETPOINT"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("% >= NDFT: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PCTUPPER"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Min. (% NDFT): ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("PCTNLOWER"), columnDict.get("statsColumn2"));
                resetStringWidth();

                //PSPC Status
                y += padding;
                // The requested height covers the title plus the two test rows.
                spaceNeeded(fontSizeSections + (fontSize * 2));
                printStringSectionTitle(batchName(batch.batch_name + " ") + "PSPC Status");
                printStringWidthLeftAlign("Test 1 (% >= NDFT):", columnDict.get("statsColumn1"));
                // readingsGood is cast before dividing, so the division is done in float: 2 good
                // of 3 counted gives 66.7. If every reading is ignored, readingsTotal is 0 and the
                // result is NaN, so "NaN" is printed and the pass comparison below is false.
                float percentGood = (float) readingsGood / readingsTotal * 100;
                printStringWidthRightAlign(String.format("%.1f", percentGood), columnDict.get("statsColumn2"));
                if (percentGood >= parser.getFloat("PCTUPPER"))
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                else
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                resetStringWidth();

                // The Test 2 threshold is SETPOINT scaled by PCTNLOWER percent, truncated to an
                // int. SETPOINT 127 and PCTNLOWER 80 give 101.6, which is printed and compared as
                // 101.
                Integer test2result = (int) ((parser.getFloat("SETPOINT") / 100) * parser.getFloat("PCTNLOWER"));
                printStringWidthLeftAlign("Test 2 (Min >= " + test2result + "): ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(valueStats[0].getMin(), columnDict.get("statsColumn2"));
                // Test 2 checks only the minimum of the first slot.
                if (valueStats[0].getMinVal() >= test2result)
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                else
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                resetStringWidth();
            }
            else if(!parser.getString("READ_PER_SPT").equals("")) {
                //SmartBatch parameters
                spaceNeeded(fontSizeSections + (fontSize * 8));
                printStringSectionTitle(batchName(batch.batch_name + " ") + "Smart Batch Parameters");
                printStringWidthLeftAlign("#/Spot: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("READ_PER_SPT"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Low Ignore: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SPT_LO_IGNORE"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("High Ignore: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SPT_HI_IGNORE"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Spot Min: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SPT_MIN"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Spot Max: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SPT_MAX"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Spot / Batch: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("SPT_PER_BCH"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Batch Min: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("B_MIN"), columnDict.get("statsColumn2"));
                resetStringWidth();
                printStringWidthLeftAlign("Batch Max: ", columnDict.get("statsColumn1"));
                printStringWidthRightAlign(parser.getString("B_MAX"), columnDict.get("statsColumn2"));
                resetStringWidth();
            }
            y += padding;
        }

        //print title at top of next page
        spaceNeeded(fontSizeSections + (padding * 2) + fontSize * (batch.vpr + 1) * database.getBatchMaxSet(batch.batch_uid));

        printStringSectionTitle(batchName(batch.batch_name + " ") + context.getString(R.string.summary));
        printStringWidthRightAlign("", columnDict.get("statsColumn1"));
        printStringWidthRightAlign("#", columnDict.get("statsColumn2"));
        printStringWidthRightAlign("x", columnDict.get("statsColumn3"));
        printStringWidthRightAlign("\u03C3", columnDict.get("statsColumn4"));
        printImageWidth("min.png", columnDict.get("statsColumn5"));
        printImageWidth("max.png", columnDict.get("statsColumn6"));
        // The seventh column header follows the same precedence as the checks: PA2 first, then
        // SmartBatch. PSPC gets no header here.
        if(!parser.getString("PA2MIN").equals("")) {
            printStringWidthRightAlign("PA2", columnDict.get("statsColumn7"));
        }
        else if(!parser.getString("READ_PER_SPT").equals("")) {
            printStringWidthRightAlign("SB", columnDict.get("statsColumn7"));
        }
        resetStringWidth();
        y += padding;

        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            int spotCount = valueStats.length;
            stats batchStats = new stats();
            for(int i = 0; i < spotCount; i++) {
                // Empty spots are skipped so they add no zero mean to the batch statistics.
                if(valueStats[i].count > 0) {
                    // Batch statistics are built from spot means, not raw readings. The batch
                    // count is therefore the number of non-empty spots, and its min and max are
                    // the lowest and highest spot means.
                    batchStats.addReading(valueStats[i].getMeanVal().floatValue(), valueStats[i].getMeanSig());
                }
            }

            printStringWidthLeftAlign(batch.batch_name, columnDict.get("statsColumn1"));
            printStringWidthRightAlign("" + batchStats.getCount(), columnDict.get("statsColumn2"));
            printStringWidthRightAlign(batchStats.getMean(), columnDict.get("statsColumn3"));
            printStringWidthRightAlign(batchStats.getStdev(), columnDict.get("statsColumn4"));
            printStringWidthRightAlign("" + batchStats.getMin(), columnDict.get("statsColumn5"));
            printStringWidthRightAlign("" + batchStats.getMax(), columnDict.get("statsColumn6"));
            if(!parser.getString("PA2MIN").equals("")) {
                Boolean pa2result = true;
                if(batchStats.getMeanVal() < parser.getFloat("PA2MIN")) {
                    pa2result = false;
                } else if(parser.getFloat("PA2MAX") != 0 && batchStats.getMeanVal() > parser.getFloat("PA2MAX")) {
                    pa2result = false;
                } else if(database.getBatchSetCount(batch.batch_uid) < parser.getFloat("PA2SPOTS")) {
                    pa2result = false;
                }
                // Per-spot checks run only when the batch-level checks passed. Any failing spot
                // fails the batch.
                if(pa2result) {
                    for(int i = 0; i < database.getBatchMaxSet(batch.batch_uid); i++) {
                        if(valueStats[i].count > 0) {
                            if(valueStats[i].getCountVal().intValue() < parser.getFloat("PA2READ")) {
                                pa2result = false;
                            } else if(valueStats[i].getMeanVal() < (parser.getFloat("PA2MIN")/100) * parser.getFloat("PA2PMIN")) {
                                pa2result = false;
                            } else if(parser.getFloat("PA2MAX") != 0 && valueStats[i].getMeanVal() > (parser.getFloat("PA2MAX")/100) * parser.getFloat("PA2PMAX")) {
                                pa2result = false;
                            }
                        }
                    }
                }

                if(pa2result) {
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                } else {
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                }
            } else if(!parser.getString("READ_PER_SPT").equals("")) {
                Boolean pa2result = true;
                // The batch count here is the number of non-empty spots, and it must reach
                // SPT_PER_BCH.
                if(batchStats.getCountVal() < parser.getFloat("SPT_PER_BCH")) {
                    pa2result = false;
                } else if(batchStats.getMeanVal() < parser.getFloat("B_MIN")) {
                    pa2result = false;
                } else if(parser.getFloat("B_MAX") != 0 && batchStats.getMeanVal() > parser.getFloat("B_MAX")) {
                    pa2result = false;
                } else {
                    // The loop stops at the first failing spot, which gives the same result as
                    // checking every spot.
                    for(int i = 0; i < database.getBatchMaxSet(batch.batch_uid); i++) {
                        if(valueStats[i].count > 0) {
                            // A spot needs READ_PER_SPT minus both ignore counts in readings.
                            // READ_PER_SPT 5 with one low and one high ignored requires 3.
                            if(valueStats[i].getCountVal().intValue() < (parser.getFloat("READ_PER_SPT") - parser.getFloat("SPT_LO_IGNORE") - parser.getFloat("SPT_HI_IGNORE"))) {
                                pa2result = false;
                                break;
                            } else if(valueStats[i].getMeanVal() < parser.getFloat("SPT_MIN")) {
                                pa2result = false;
                                break;
                            } else if(parser.getFloat("SPT_MAX") != 0 && valueStats[i].getMeanVal() > parser.getFloat("SPT_MAX")) {
                                pa2result = false;
                                break;
                            }
                        }
                    }
                }

                if(pa2result) {
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                } else {
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                }
            }

            resetStringWidth();
            y += padding;

            Boolean isColoured = false;
            for(int i = 0; i < database.getBatchMaxSet(batch.batch_uid); i++) {
                if(valueStats[i].count > 0) {
                    spaceNeeded(fontSize);
                    // Every second printed row gets a grey box, starting with the second. The
                    // toggle moves only for printed rows, so shading still alternates when empty
                    // spots are skipped.
                    if(isColoured) {
                        readingGreyBox(fontSize);
                    }
                    isColoured = !isColoured;

                    // Spot labels are numbered from 1.
                    printStringWidthLeftAlign("s" + (i + 1), columnDict.get("statsColumn1"));
                    printStringWidthRightAlign("" + valueStats[i].getCount(), columnDict.get("statsColumn2"));
                    printStringWidthRightAlign(valueStats[i].getMean(), columnDict.get("statsColumn3"));
                    printStringWidthRightAlign(valueStats[i].getStdev(), columnDict.get("statsColumn4"));
                    printStringWidthRightAlign("" + valueStats[i].getMin(), columnDict.get("statsColumn5"));
                    printStringWidthRightAlign("" + valueStats[i].getMax(), columnDict.get("statsColumn6"));
                    if (!parser.getString("PA2MIN").equals("")) {
                        Boolean pa2result = true;
                        // Each spot row repeats the per-spot PA2 checks from the batch row, so
                        // both places must change together.
                        if (valueStats[i].getCountVal().intValue() < parser.getFloat("PA2READ")) {
                            pa2result = false;
                        } else if (valueStats[i].getMeanVal() < (parser.getFloat("PA2MIN") / 100) * parser.getFloat("PA2PMIN")) {
                            pa2result = false;
                        } else if (parser.getFloat("PA2MAX") != 0 && valueStats[i].getMeanVal() > (parser.getFloat("PA2MAX") / 100) * parser.getFloat("PA2PMAX")) {
                            pa2result = false;
                        }

                        if (pa2result) {
                            printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                        } else {
                            printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                        }
                    } else if (!parser.getString("READ_PER_SPT").equals("")) {
                        // Each spot row repeats the per-spot SmartBatch checks from the batch row,
                        // so both places must change together.
                        Boolean pa2result = true;
                        if (valueStats[i].getCountVal().intValue() < (parser.getFloat("READ_PER_SPT") - parser.getFloat("SPT_LO_IGNORE") - parser.getFloat("SPT_HI_IGNORE")))
                            pa2result = false;
                        else if (valueStats[i].getMeanVal() < parser.getFloat("SPT_MIN"))
                            pa2result = false;
                        else if (parser.getFloat("SPT_MAX") != 0 && valueStats[i].getMeanVal() > parser.getFloat("SPT_MAX"))
                            pa2result = false;

                        if (pa2result) {
                            printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                        } else {
                            printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                        }
                    }
                    resetStringWidth();
                }
            }
        } else {
            Boolean isColoured = false;
            for(int i = 0; i < batch.vpr; i++) {
                //re-order dpm values: RH first, then Ta, then Ts
                int index = i;
                // For dpm, rows 0 to 2 print RH, Ta, Ts (slots 2, 0, 1). Later slots keep their
                // order.
                if (reportType.equals("dpm")) {
                    if (i == 0)
                        index = 2;
                    if (i == 1)
                        index = 0;
                    if (i == 2)
                        index = 1;
                }

                // An empty label hides the row. This is how unitless or Duration v2 values,
                // disabled dpma and rtr3d values, and the unlabelled slots of other types stay out
                // of the summary.
                if (!valueNames[index].equals("")) {
                    // As for spots, shading alternates only among rows that are actually printed.
                    if (isColoured) {
                        readingGreyBox(fontSize);
                    }
                    isColoured = !isColoured;

                    printStringWidthLeftAlign(valueNames[index], columnDict.get("statsColumn1"));
                    printStringWidthRightAlign("" + valueStats[index].getCount(), columnDict.get("statsColumn2"));
                    printStringWidthRightAlign(valueStats[index].getMean(), columnDict.get("statsColumn3"));
                    printStringWidthRightAlign(valueStats[index].getStdev(), columnDict.get("statsColumn4"));
                    printStringWidthRightAlign(valueStats[index].getMin(), columnDict.get("statsColumn5"));
                    printStringWidthRightAlign(valueStats[index].getMax(), columnDict.get("statsColumn6"));
                    resetStringWidth();
                }
            }
        }
    }
}
