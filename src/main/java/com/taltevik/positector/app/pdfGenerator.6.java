package com.taltevik.positector.app;

import android.content.Context;
import java.util.HashMap;
import java.util.List;

// This file is an excerpt of the pdfGenerator class. It holds the method that writes the
// column headings and unit rows of a batch's readings table, choosing the layout by report type.
// Members used here, declared elsewhere in the class:
//   private boolean spaceNeeded(int i)
//   private void printStringWidthLeftAlign(String s, int i)
//   private void printStringWidthRightAlign(String s, int i)
//   private void resetStringWidth()
//   private void printStringSectionTitle(String s)
//   public String batchName(String s)
//   private boolean getBooleanConfig(String s)
public class pdfGenerator {

    /**
     * Maps column keys to widths. A missing key throws NullPointerException when the width is
     * unboxed to int.
     */
    HashMap<String, Integer> columnDict;
    Context context;
    int fontSize;
    int fontSizeSections;
    int padding;
    int x;
    int y;

    /**
     * Writes the section title, a heading row and a units row for the batch's readings table,
     * choosing the layout by batchType. Each row ends with resetStringWidth before the next one
     * starts. readings must hold every index a branch reads; an empty list throws
     * IndexOutOfBoundsException at the first units cell.
     */
    public void batchReadingsHeader(batch batch, String cal_settings, String batchType, List<reading> readings) {
        // Asks for room for the title, two paddings and three text rows. That covers ata's three
        // rows; the other types print two.
        spaceNeeded(fontSizeSections + (padding * 2) + (fontSize * 3));
        printStringSectionTitle(batchName(batch.batch_name + " ") + cal_settings + context.getString(R.string.readings));
        if (batchType.equals("shd")) {
            printStringWidthRightAlign("#", columnDict.get("shdColumn1"));
            // Probe type 59 gets the HA heading; every other probe type gets HD.
            if(Integer.valueOf(batch.probe_type)==59)
                printStringWidthRightAlign("HA", columnDict.get("shdColumn2"));
            else
                printStringWidthRightAlign("HD", columnDict.get("shdColumn2"));
            printStringWidthRightAlign(context.getString(R.string.duration), columnDict.get("shdColumn3"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("shdColumn4"));
            }
            resetStringWidth();
            // batchType is "shd" here, so these keys equal shdColumn1 to shdColumn3.
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column3"));
            resetStringWidth();
        } else if (batchType.equals("sst")) {
            // sst borrows the shd widths, so changing the shd column widths also moves the sst
            // table.
            printStringWidthRightAlign("#", columnDict.get("shdColumn1"));
            printStringWidthRightAlign("\u03B3", columnDict.get("shdColumn2"));
            printStringWidthRightAlign("T", columnDict.get("shdColumn3"));
            // Unlike the other types, sst prints the Time heading without checking the Time
            // setting.
            printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("shdColumn4"));
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("shdColumn1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("shdColumn2"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get("shdColumn3"));
            resetStringWidth();
        } else if (batchType.equals("sst8")) {
            printStringWidthRightAlign("#", columnDict.get("sstColumn1"));
            printStringWidthRightAlign("\u03B3\u2081", columnDict.get("sstColumn2"));
            printStringWidthRightAlign("\u03B3\u2082", columnDict.get("sstColumn3"));
            printStringWidthRightAlign("\u0394\u03B3", columnDict.get("sstColumn4"));
            printStringWidthRightAlign("\u03C1A", columnDict.get("sstColumn5"));
            printStringWidthRightAlign(context.getString(R.string.duration), columnDict.get("sstColumn6"));
            printStringWidthRightAlign("T\u2081", columnDict.get("sstColumn7"));
            printStringWidthRightAlign("T\u2082", columnDict.get("sstColumn8"));
            printStringWidthRightAlign(context.getString(R.string.volume), columnDict.get("sstColumn9"));
            printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("sstColumn10"));
            resetStringWidth();
            // The units row uses readings 2, 6, 1, 3 and 7, so readings needs at least eight
            // entries. The blank cells keep each unit under its heading.
            printStringWidthRightAlign("", columnDict.get("sstColumn1"));
            printStringWidthRightAlign("", columnDict.get("sstColumn2"));
            printStringWidthRightAlign("(" + readings.get(2).units() + ")", columnDict.get("sstColumn3"));
            printStringWidthRightAlign("", columnDict.get("sstColumn4"));
            // This is the only left-aligned cell in the method.
            printStringWidthLeftAlign("(" + readings.get(6).units() + ")", columnDict.get("sstColumn5"));
            printStringWidthRightAlign("", columnDict.get("sstColumn6"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get("sstColumn7"));
            printStringWidthRightAlign("(" + readings.get(3).units() + ")", columnDict.get("sstColumn8"));
            printStringWidthRightAlign("(" + readings.get(7).units() + ")", columnDict.get("sstColumn9"));
            resetStringWidth();
        } else if (batchType.equals("duplex")) {
            printStringWidthRightAlign("#", columnDict.get("rtrColumn1"));
            // With vpr 2, N and Zn fill the second and third slots, and Zn takes the rtrColumn4
            // width.
            if (batch.vpr == 2) {
                printStringWidthRightAlign("N", columnDict.get("rtrColumn2"));
                printStringWidthRightAlign("Zn", columnDict.get("rtrColumn4"));
            } else {
                printStringWidthRightAlign("Thickness", columnDict.get("rtrColumn2"));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("rtrColumn5"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("rtrColumn1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("rtrColumn2"));
            if (batch.vpr == 2) {
                printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get("rtrColumn4"));
            }
            resetStringWidth();
        } else if (batchType.equals("rtr")) {
            if (batch.vpr == 1) {
                printStringWidthRightAlign("#", columnDict.get("rtrColumn1"));
                // The heading is the part after the first "/" in reading 0's attr once CR and LF
                // are removed, e.g. "A/B\r\n" gives "B". An attr without "/" throws
                // ArrayIndexOutOfBoundsException.
                printStringWidthRightAlign(readings.get(0).attr.replace("\r", "").replace("\n", "").split("/")[1], columnDict.get("rtrColumn2"));
                printStringWidthRightAlign("Attr", columnDict.get("rtrColumn3"));
                if (getBooleanConfig(batchType + "Time")) {
                    printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("rtrColumn5"));
                }
                resetStringWidth();
                printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
                printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
                resetStringWidth();
            } else {
                printStringWidthRightAlign("#", columnDict.get("rtrColumn1"));
                printStringWidthRightAlign(readings.get(0).attr.replace("\r", "").replace("\n", "").split("/")[1], columnDict.get("rtrColumn2"));
                // Cells are placed left to right in call order, and the column key only sets the
                // width. Pd is printed before Attr so it lands third, matching the units row,
                // where reading 1 goes in the rtrColumn4 width.
                printStringWidthRightAlign("Pd", columnDict.get("rtrColumn4"));
                printStringWidthRightAlign("Attr", columnDict.get("rtrColumn3"));
                if (getBooleanConfig(batchType + "Time")) {
                    printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("rtrColumn5"));
                }
                resetStringWidth();
                printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
                printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
                printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column4"));
                resetStringWidth();
            }
        } else if (batchType.equals("v2")) {
            // vpr picks the calc width set, e.g. vpr 3 uses calc3Index, calc3Reading and
            // calc3Time. readings needs at least as many entries as v2labels returns.
            int count = batch.vpr;
            String[] label = batch.v2labels();
            printStringWidthRightAlign("#", columnDict.get("calc" + count + "Index"));
            for (int i = 0; i < label.length; i++) {
                printStringWidthRightAlign(label[i], columnDict.get("calc" + count + "Reading"));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("calc" + count + "Time"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("calc" + count + "Index"));
            for (int i = 0; i < label.length; i++) {
                if (readings.get(i).units().equals("")) {
                    // A reading with empty units moves x by the column width without printing
                    // anything, so later units stay under their own headings instead of shifting
                    // left into this slot.
                    x += columnDict.get("calc" + count + "Reading");
                } else {
                    printStringWidthRightAlign("(" + readings.get(i).units() + ")", columnDict.get("calc" + count + "Reading"));
                }
            }
            resetStringWidth();
        } else if (batchType.equals("rtr3d")) {
            // count is the number of enabled values and picks the width set, e.g. 3 enabled values
            // use calc3Index, calc3Reading and calc3Time.
            int count = batch.valueOnCount();
            String[] label = util.rtrValueNames(batch, readings);
            printStringWidthRightAlign("#", columnDict.get("calc" + count + "Index"));
            for (int i = 0; i < label.length; i++) {
                if (batch.valueOnRTR3D(label[i])) {
                    printStringWidthRightAlign(label[i], columnDict.get("calc" + count + "Reading"));
                }
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("calc" + count + "Time"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("calc" + count + "Index"));
            // The reading index follows the label index, not the printed position, so a hidden
            // label still uses up its reading and each shown unit stays paired with its value.
            for (int i = 0; i < label.length; i++) {
                if (batch.valueOnRTR3D(label[i])) {
                    printStringWidthRightAlign("(" + readings.get(i).unitsRTR3D() + ")", columnDict.get("calc" + count + "Reading"));
                }
            }
            resetStringWidth();
        } else if (batchType.equals("dpm")) {
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("RH", columnDict.get("dpmColumn2"));
            printStringWidthRightAlign("Ta", columnDict.get("dpmColumn3"));
            printStringWidthRightAlign("Ts", columnDict.get("dpmColumn4"));
            printStringWidthRightAlign("Td", columnDict.get("dpmColumn5"));
            printStringWidthRightAlign("Ts-Td", columnDict.get("dpmColumn6"));
            if (batch.vpr == 6) {
                printStringWidthRightAlign("Tw", columnDict.get("dpmColumn7"));
            } else {
                // A blank cell holds the Tw slot when vpr is not 6, so the Time heading still
                // falls in the eighth position.
                printStringWidthRightAlign("", columnDict.get("dpmColumn7"));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("dpmColumn8"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            // Readings are not in column order: RH takes reading 2, Ta 0, Ts 1, Td 3 and Ts-Td 4.
            // readings needs at least five entries, or six when vpr is 6.
            printStringWidthRightAlign("(" + readings.get(2).units() + ")", columnDict.get(batchType + "Column2"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column3"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column4"));
            printStringWidthRightAlign("(" + readings.get(3).units() + ")", columnDict.get(batchType + "Column5"));
            printStringWidthRightAlign("(" + readings.get(4).units() + ")", columnDict.get(batchType + "Column6"));
            if (batch.vpr == 6) {
                printStringWidthRightAlign("(" + readings.get(5).units() + ")", columnDict.get("dpmColumn7"));
            }
            resetStringWidth();
        } else if (batchType.equals("dpma")) {
            int count = batch.valueOnCount();
            printStringWidthRightAlign("#", columnDict.get("calc" + count + "Index"));
            if (batch.valueOn("RH")) {
                printStringWidthRightAlign("RH", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ta")) {
                printStringWidthRightAlign("Ta", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ts")) {
                printStringWidthRightAlign("Ts", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Td")) {
                printStringWidthRightAlign("Td", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ts-Td")) {
                printStringWidthRightAlign("Ts-Td", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Tw")) {
                printStringWidthRightAlign("Tw", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("v")) {
                printStringWidthRightAlign("v", columnDict.get("calc" + count + "Reading"));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("calc" + count + "Time"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("calc" + count + "Index"));
            // Uses the same reading mapping as dpm, with Tw at 5 and v at 6. Each units cell is
            // printed only when its heading was, which keeps the two rows aligned.
            if (batch.valueOn("RH")) {
                printStringWidthRightAlign("(" + readings.get(2).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ta")) {
                printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ts")) {
                printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Td")) {
                printStringWidthRightAlign("(" + readings.get(3).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Ts-Td")) {
                printStringWidthRightAlign("(" + readings.get(4).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("Tw")) {
                printStringWidthRightAlign("(" + readings.get(5).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            if (batch.valueOn("v")) {
                printStringWidthRightAlign("(" + readings.get(6).units() + ")", columnDict.get("calc" + count + "Reading"));
            }
            resetStringWidth();
        } else if (batchType.equals("ata")) {
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign(context.getString(R.string.pressure), columnDict.get("ataColumn2"));
            printStringWidthRightAlign(context.getString(R.string.duration), columnDict.get("ataColumn3"));
            printStringWidthRightAlign(context.getString(R.string.dollySize), columnDict.get("ataColumn4"));
            printStringWidthRightAlign(context.getString(R.string.rate), columnDict.get("ataColumn5"));
            printStringWidthRightAlign(context.getString(R.string.pullResult), columnDict.get("ataColumn6"));
            printStringWidthRightAlign(context.getString(R.string.passFail), columnDict.get("ataColumn7"));
            resetStringWidth();
            // ata has a second heading row: Limit and Hold sit under Pressure and Duration, and
            // the Time heading goes under Pass/Fail in ataColumn7.
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign(context.getString(R.string.limit), columnDict.get("ataColumn2"));
            printStringWidthRightAlign(context.getString(R.string.hold), columnDict.get("ataColumn3"));
            printStringWidthRightAlign("", columnDict.get("ataColumn4"));
            printStringWidthRightAlign("", columnDict.get("ataColumn5"));
            printStringWidthRightAlign("", columnDict.get("ataColumn6"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("ataColumn7"));
            }
            resetStringWidth();
            // Units for pressure, duration, dolly size and rate come from readings 0, 1, 6 and 7,
            // so readings needs at least eight entries.
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column3"));
            printStringWidthRightAlign("(" + readings.get(6).units() + ")", columnDict.get(batchType + "Column4"));
            printStringWidthRightAlign("(" + readings.get(7).units() + ")", columnDict.get(batchType + "Column5"));
            resetStringWidth();
        } else if (batchType.equals("200")) {
            xmlParser parser = new xmlParser(batch.batch_defn);
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            // Layer i+1's name uses column key 200Column(i+2), so layer 1 takes 200Column2. vpr
            // layers need keys up to 200Column(vpr+1).
            for (int i = 0; i < batch.vpr; i++) {
                printStringWidthRightAlign(parser.getString("Layer" + (i + 1) + "Name"), columnDict.get("200Column" + (i + 2)));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("200Column5"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            for (int i = 0; i < batch.vpr; i++) {
                // Every layer shows the units of reading 0.
                printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column" + (i + 2)));
            }
            resetStringWidth();
        } else if (batchType.equals("spg")) {
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign(context.getString(R.string.surfaceProfile), columnDict.get(batchType + "Column2"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get(batchType + "Column3"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            resetStringWidth();
        } else if (batchType.equals("6000stat")) {
            // The statistics layout always uses the calc5 widths for its five value columns.
            printStringWidthRightAlign("#", columnDict.get("calc5Index"));
            printStringWidthRightAlign("x", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u03C3", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u2193", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u2191", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("n", columnDict.get("calc5Reading"));
            // Time is toggled by the "6000Time" setting, not by a key built from batchType.
            if (getBooleanConfig("6000Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("calc5Time"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("calc5Index"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            // Only the third statistic column gets a units cell; the blanks before it keep it
            // aligned.
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            resetStringWidth();
        } else if (batchType.equals("6000") || batchType.equals("utg")) {
            // 6000 and utg share the 6000Column widths, but each reads its own Time setting.
            printStringWidthRightAlign("#", columnDict.get("6000Column1"));
            printStringWidthRightAlign(context.getString(R.string.thickness), columnDict.get("6000Column2"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("6000Column3"));
            }
            // The cal settings heading appears only when that setting is on and the gage type is
            // exactly "WiEx".
            if (getBooleanConfig("calSetting") && batch.gage_type.equals("WiEx")) {
                printStringWidthRightAlign(context.getString(R.string.calsettings), columnDict.get("6000Column4"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("6000Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("6000Column2"));
            resetStringWidth();
        } else {
            // Any other type must have <type>Column1 to <type>Column3 in columnDict. A missing key
            // unboxes null and throws NullPointerException.
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign(context.getString(R.string.thickness), columnDict.get(batchType + "Column2"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get(batchType + "Column3"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            resetStringWidth();
        }
        // Leaves one padding of space below the units row.
        y += padding;
    }

}
