package com.taltevik.positector.app;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a PDF report. columnDict maps layout keys such as "6000Column2" or "calc3Reading" to
 * horizontal measures for the table columns. y is lowered by fontSize to step past a line of
 * calibration text.
 */
public class pdfGenerator {

    /**
     * Right edge of the page. The left edge of a column that ends at the margin is this minus its
     * columnDict measure.
     */
    int pageRight;
    String currentDate = "";

    int y;
    int fontSize;
    /**
     * Values are looked up by key for every cell. A key missing from the map yields null, which
     * throws where it is unboxed to an int, as in the subtraction from pageRight.
     */
    HashMap<String, Integer> columnDict;
    Database database;

    /**
     * Draws the readings table of one batch, with a layout chosen by report type. In most layouts
     * each row holds vpr readings. Every printed row ends with a width reset and the note of its
     * first reading.
     */
    public void batchReadings(batch currentBatch){
        // reportType picks the table layout in the switch below. Any value not listed falls into
        // the one-reading-per-row branch shared with "6000" and "utg".
        String reportType = probe.reportType(currentBatch.probe_type, currentBatch.vpr, currentBatch.batch_defn);
        // Prefix for setting keys: "Readings", "Ignored" and "Time" are appended to it. Several
        // branches read fixed keys such as "shdIgnored", "sstIgnored" or "dpmIgnored" instead.
        String defaultPrefConfig = probe.prefType(currentBatch.probe_type, currentBatch.vpr);

        List<reading> readings = database.getReadings(currentBatch.batch_uid);
        Boolean greyBox = false;
        int r = 0;
        int s;

        // currentDate is instance state that lives across calls. It is cleared before the first
        // row of every batch, so no value from an earlier table is present when this batch's rows
        // are drawn.
        currentDate = "";

        // The readings table is drawn only when the prefix + "Readings" setting is on and the
        // batch has at least one reading. Otherwise nothing is drawn and no page check is made.
        if(getBooleanConfig(defaultPrefConfig + "Readings") && readings.size() > 0) {
            switch (reportType) {
                case "v2":
                    // readingsPerRow selects the layout keys below: with vpr 3 they are
                    // "calc3Index", "calc3Reading" and "calc3Time".
                    int readingsPerRow = currentBatch.vpr;

                    //check if new page exists and create if needed
                    newPageCheck();

                    // A batch with fewer than two sets gets one table numbered by position.
                    // Otherwise each set gets its own table with its own header and numbering.
                    if (database.getBatchSetCount(currentBatch.batch_uid) < 2) {

                        //create table header
                        batchReadingsHeader(currentBatch, "", reportType, readings);


                        //for each reading
                        for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                            // Only complete groups of vpr readings are printed. The bound size -
                            // (vpr - 1) keeps r + vpr - 1 in range. With 10 readings and vpr 3, r
                            // takes 0, 3 and 6, and reading 9 is left out.
                            reading reading = readings.get(r);

                            // The first reading of a group stands for the whole row: its ignored
                            // flag, timestamp and note are used, and the other readings' flags are
                            // not checked. An ignored row is hidden only when the prefix +
                            // "Ignored" setting is on. Otherwise it is drawn inside the ignored
                            // box.
                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                // Shading flips once per printed row, ignored rows included, so
                                // grey rows keep alternating by position. Hidden rows do not flip
                                // it.
                                greyBox = !greyBox;

                                // The row number counts groups, not readings: r = 6 with vpr 3
                                // prints 3. Hidden ignored groups still use up a number, so the
                                // numbering can skip.
                                printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc" + readingsPerRow + "Index"));

                                // All readings of the group go to the same "calcN" reading key.
                                // With vpr 4 the key is "calc4Reading", and that layout must exist
                                // in columnDict.
                                for (int i = 0; i < readingsPerRow; i++)
                                    printStringWidthRightAlign(readings.get(r + i).value, columnDict.get("calc" + readingsPerRow + "Reading"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc" + readingsPerRow + "Time"));

                                resetStringWidth();
                                // The note comes from the row's first reading and is printed after
                                // the row's cells and the width reset.
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    } else {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //for each batch set
                        for(s = 0; s < database.getBatchMaxSet(currentBatch.batch_uid); s++){

                            //create table header
                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);

                            //create setReadingCounter
                            int setReadingCount = 0;


                            //for each reading
                            for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                                // Each set rescans the whole reading list and keeps only groups
                                // whose first reading has set_no equal to s. The work therefore
                                // grows with sets times readings. Sets are numbered from 0 here
                                // but labelled from 1 in the header: s = 0 gives "s1 ".
                                reading reading = readings.get(r);

                                //for current set
                                if(reading.set_no == s){
                                    //increment setReadingCount
                                    setReadingCount += 1;

                                    if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                        //check if page needs a break
                                        if (spaceNeeded(batchReadingsHeight(reading, reportType)))
                                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);


                                        //if reading is ignored, draw box
                                        if (Boolean.valueOf(reading.ignored))
                                            readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        else if (greyBox)
                                            readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        greyBox = !greyBox;

                                        // The set counter is raised before the ignored filter. A
                                        // hidden ignored group still takes a number within its
                                        // set, just as the position-based number does in the
                                        // single-set table.
                                        printStringWidthRightAlign(setReadingCount + "", columnDict.get("calc" + readingsPerRow + "Index"));

                                        for (int i = 0; i < readingsPerRow; i++)
                                            printStringWidthRightAlign(readings.get(r + i).value, columnDict.get("calc" + readingsPerRow + "Reading"));

                                        if (getBooleanConfig(defaultPrefConfig + "Time"))
                                            printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc" + readingsPerRow + "Time"));

                                        resetStringWidth();
                                        batchReadingsNote(reading, reportType, defaultPrefConfig);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "shd":

                    if (database.getBatchSetCount(currentBatch.batch_uid) < 2) {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //create table header
                        batchReadingsHeader(currentBatch, "", reportType, readings);


                        //for each reading
                        for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                            reading reading = readings.get(r);

                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("shdIgnored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                greyBox = !greyBox;

                                // Two readings per row, r and r + 1. The loop bound keeps r + 1 in
                                // range only when vpr is at least 2.
                                printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get(reportType + "Column1"));
                                printStringWidthRightAlign(readings.get(r).value, columnDict.get(reportType + "Column2"));
                                printStringWidthRightAlign(readings.get(r + 1).value, columnDict.get(reportType + "Column3"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column4"));

                                resetStringWidth();
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    } else {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //for each batch set
                        for(s = 0; s < database.getBatchMaxSet(currentBatch.batch_uid); s++){

                            //create table header
                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);

                            //create setReadingCounter
                            int setReadingCount = 0;


                            //for each reading
                            for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                                reading reading = readings.get(r);

                                //for current set
                                if(reading.set_no == s){
                                    //increment setReadingCount
                                    setReadingCount += 1;

                                    if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                        //check if page needs a break
                                        if (spaceNeeded(batchReadingsHeight(reading, reportType)))
                                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);


                                        //if reading is ignored, draw box
                                        if (Boolean.valueOf(reading.ignored))
                                            readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        else if (greyBox)
                                            readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        greyBox = !greyBox;

                                        printStringWidthRightAlign(setReadingCount + "", columnDict.get(reportType + "Column1"));
                                        printStringWidthRightAlign(readings.get(r).value + "", columnDict.get(reportType + "Column2"));
                                        printStringWidthRightAlign(readings.get(r + 1).value, columnDict.get(reportType + "Column3"));

                                        if (getBooleanConfig(defaultPrefConfig + "Time"))
                                            printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column4"));

                                        resetStringWidth();
                                        batchReadingsNote(reading, reportType, defaultPrefConfig);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "6000stat":

                    if (database.getBatchSetCount(currentBatch.batch_uid) < 2) {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //create table header
                        batchReadingsHeader(currentBatch, "", reportType, readings);


                        //for each reading
                        for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                            reading reading = readings.get(r);

                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("6000Ignored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                greyBox = !greyBox;

                                // Five values per row at the fixed keys "calc5Index",
                                // "calc5Reading" and "calc5Time". The loop steps by vpr but reads
                                // up to r + 4, so vpr must be at least 5 for the last group to
                                // stay in range.
                                printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc5Index"));
                                printStringWidthRightAlign(readings.get(r).value, columnDict.get("calc5Reading"));
                                printStringWidthRightAlign(readings.get(r + 1).value, columnDict.get("calc5Reading"));
                                printStringWidthRightAlign(readings.get(r + 2).value, columnDict.get("calc5Reading"));
                                printStringWidthRightAlign(readings.get(r + 3).value, columnDict.get("calc5Reading"));
                                printStringWidthRightAlign(readings.get(r + 4).value, columnDict.get("calc5Reading"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc5Time"));

                                resetStringWidth();
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    } else {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //for each batch set
                        for(s = 0; s < database.getBatchMaxSet(currentBatch.batch_uid); s++){

                            //create table header
                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);

                            //create setReadingCounter
                            int setReadingCount = 0;


                            //for each reading
                            for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                                reading reading = readings.get(r);

                                //for current set
                                if(reading.set_no == s){
                                    //increment setReadingCount
                                    setReadingCount += 1;

                                    if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("6000Ignored"))) {

                                        //check if page needs a break
                                        if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);


                                        //if reading is ignored, draw box
                                        if (Boolean.valueOf(reading.ignored))
                                            readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        else if (greyBox)
                                            readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        greyBox = !greyBox;

                                        printStringWidthRightAlign(setReadingCount + "", columnDict.get("calc5Index"));
                                        printStringWidthRightAlign(reading.value + "", columnDict.get("calc5Reading"));
                                        printStringWidthRightAlign(readings.get(r + 1).value, columnDict.get("calc5Reading"));
                                        printStringWidthRightAlign(readings.get(r + 2).value, columnDict.get("calc5Reading"));
                                        printStringWidthRightAlign(readings.get(r + 3).value, columnDict.get("calc5Reading"));
                                        printStringWidthRightAlign(readings.get(r + 4).value, columnDict.get("calc5Reading"));

                                        if (getBooleanConfig(defaultPrefConfig + "Time"))
                                            printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc5Time"));

                                        resetStringWidth();
                                        batchReadingsNote(reading, reportType, defaultPrefConfig);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "6000":
                case "utg":
                default:

                    // One reading per row: r runs over every reading, and the row number is r + 1
                    // rather than a group count. This branch serves "6000", "utg" and every report
                    // type not named in another case.
                    if (database.getBatchSetCount(currentBatch.batch_uid) < 2) {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //create table header
                        batchReadingsHeader(currentBatch, "", reportType, readings);


                        //for each reading
                        for (r = 0; r < readings.size(); r ++) {
                            reading reading = readings.get(r);

                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                greyBox = !greyBox;

                                // The row number is the reading's position, counting hidden
                                // ignored readings too.
                                printStringWidthRightAlign(r + 1 + "", columnDict.get("6000Column1"));
                                printStringWidthRightAlign(reading.value, columnDict.get("6000Column2"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("6000Column3"));

                                if (getBooleanConfig("calSetting")){
                                    // Calibration adjustments are stored with "|" between lines
                                    // and are printed one per line. They are right-aligned between
                                    // pageRight minus the Column4 measure and pageRight. For
                                    // example, a measure of 120 with pageRight 570 gives the span
                                    // 450 to 570.
                                    printStringRight(reading.cal_adjustment.replace("|","\n"), pageRight - columnDict.get("6000Column4"), pageRight, true);
                                    // y is lowered by one font size after the calibration text, so
                                    // the note that follows starts below it.
                                    y -= fontSize;
                                }


                                resetStringWidth();
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    } else {

                        //check if new page exists and create if needed
                        newPageCheck();

                        //for each batch set
                        for(s = 0; s < database.getBatchMaxSet(currentBatch.batch_uid); s++){

                            //create table header
                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);

                            //create setReadingCounter
                            int setReadingCount = 0;


                            //for each reading
                            for (r = 0; r < readings.size(); r ++) {
                                reading reading = readings.get(r);

                                //for current set
                                if(reading.set_no == s){
                                    //increment setReadingCount
                                    setReadingCount += 1;

                                    if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                        //check if page needs a break
                                        if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                            batchReadingsHeader(currentBatch, "s" + (s + 1) + " ", reportType, readings);


                                        //if reading is ignored, draw box
                                        if (Boolean.valueOf(reading.ignored))
                                            readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        else if (greyBox)
                                            readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                        greyBox = !greyBox;

                                        printStringWidthRightAlign(setReadingCount + "", columnDict.get("6000Column1"));
                                        printStringWidthRightAlign(reading.value, columnDict.get("6000Column2"));

                                        if (getBooleanConfig(defaultPrefConfig + "Time"))
                                            printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("6000Column3"));

                                        if (getBooleanConfig("calSetting")){
                                            printStringRight(reading.cal_adjustment.replace("|","\n"), pageRight - columnDict.get("6000Column4"), pageRight, true);
                                            y -= fontSize;
                                        }

                                        resetStringWidth();
                                        batchReadingsNote(reading, reportType, defaultPrefConfig);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "200":
                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("200Ignored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if (greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get(reportType + "Column1"));

                            // Value columns start at Column2. With vpr 3 the values go to Column2,
                            // Column3 and Column4, and the time to Column5.
                            for (int i = 0; i < currentBatch.vpr; i++)
                                printStringWidthRightAlign(readings.get(r + i).value, columnDict.get(reportType + "Column" + (i+2)));

                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column5"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "sst":
                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("sstIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if (greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            // sst rows reuse the shd column layout: number, two values, time.
                            // Reading r + 1 must be in range, so vpr must be at least 2.
                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("shdColumn1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get("shdColumn2"));
                            printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get("shdColumn3"));

                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("shdColumn4"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "sst8":
                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("sstIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if (greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            // sst8 rows take eight readings, and the printed column order differs
                            // from the stored order. Column2 to Column9 receive r, r+2, r+5, r+6,
                            // r+4, r+1, r+3 and r+7. Reading r+4 is printed as a duration string,
                            // not its value. The bound keeps r + 7 in range only when vpr is at
                            // least 8.
                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("sstColumn1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get("sstColumn2"));
                            printStringWidthRightAlign(readings.get(r+2).value + "", columnDict.get("sstColumn3"));
                            printStringWidthRightAlign(readings.get(r+5).value + "", columnDict.get("sstColumn4"));
                            printStringWidthRightAlign(readings.get(r+6).value + "", columnDict.get("sstColumn5"));
                            printStringWidthRightAlign(readings.get(r+4).durationString() + "", columnDict.get("sstColumn6"));
                            printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get("sstColumn7"));
                            printStringWidthRightAlign(readings.get(r+3).value + "", columnDict.get("sstColumn8"));
                            printStringWidthRightAlign(readings.get(r+7).value + "", columnDict.get("sstColumn9"));


                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("sstColumn10"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "duplex":

                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("6000Ignored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if (greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("rtrColumn1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get("rtrColumn2"));

                            // Column4 is filled only for two-reading rows. With vpr 1 it stays
                            // blank, and Column3 is not used in this branch.
                            if(currentBatch.vpr == 2) {
                                printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get("rtrColumn4"));
                            }

                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("rtrColumn5"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "rtr":
                    //check if new page exists and create if needed
                    newPageCheck();


                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);

                    // With vpr 1 every reading is its own row. Any other vpr is drawn as pairs.
                    if(currentBatch.vpr == 1) {



                        //for each reading
                        for (r = 0; r < readings.size(); r++) {
                            reading reading = readings.get(r);

                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("rtrIgnored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                greyBox = !greyBox;

                                // Column3 carries the reading's rtr attribute, between the value
                                // and the time.
                                printStringWidthRightAlign(r + 1 + "", columnDict.get(reportType + "Column1"));
                                printStringWidthRightAlign(reading.value, columnDict.get(reportType + "Column2"));
                                printStringWidthRightAlign(reading.rtrAttr() + "", columnDict.get(reportType + "Column3"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column5"));

                                resetStringWidth();
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    }else {

                        System.out.println("step4");

                        //for each pair of readings
                        for (r = 0; r < readings.size() - 1; r += 2) {
                            // Pairs are fixed at two whatever vpr is. The bound size - 1 keeps r +
                            // 1 in range, so with 7 readings r takes 0, 2 and 4, and the last
                            // reading is left out.
                            reading reading = readings.get(r);

                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("rtrIgnored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                greyBox = !greyBox;

                                // The row number counts pairs: r = 4 gives row 3.
                                printStringWidthRightAlign(r / 2 + 1 + "", columnDict.get(reportType + "Column1"));
                                printStringWidthRightAlign(reading.value, columnDict.get(reportType + "Column2"));
                                printStringWidthRightAlign(readings.get(r+1).value, columnDict.get(reportType + "Column4"));
                                // Carriage returns and line feeds are stripped so the attribute
                                // stays on the row's single line.
                                printStringWidthRightAlign(reading.rtrAttr().replace("\r", "").replace("\n", "") + "", columnDict.get(reportType + "Column3"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column5"));

                                resetStringWidth();
                                batchReadingsNote(reading, reportType, defaultPrefConfig);
                            }
                        }
                    }
                    break;
                case "rtr3d":
                    // valueCount is the number of values switched on for the batch and selects the
                    // "calcN" layout. The variable is shared with the dpma branch, which assigns
                    // it again.
                    int valueCount = currentBatch.valueOnCount();

                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("dpmIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if (greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc" + valueCount + "Index"));

                            // Index i in valueNames is matched to reading r + i. The names must
                            // follow the stored order within a group, and there must be no more
                            // names than vpr, for r + i to stay in range.
                            String[] valueNames = util.rtrValueNames(currentBatch, readings);

                            // Values switched off are skipped without printing a cell. The calcN
                            // layout chosen by valueCount expects exactly as many cells as there
                            // are values switched on.
                            for (int i = 0; i < valueNames.length; i++) {
                                if (currentBatch.valueOnRTR3D(valueNames[i]))
                                    printStringWidthRightAlign("" + readings.get(r + i).value, columnDict.get("calc" + valueCount + "Reading"));
                            }

                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc" + valueCount + "Time"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "dpm":
                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("dpmIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if(greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            // Stored order differs from column order. Column2 to Column6 receive
                            // r+2, r, r+1, r+3 and r+4.
                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get(reportType + "Column1"));
                            printStringWidthRightAlign(readings.get(r+2).value, columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign(reading.value, columnDict.get(reportType + "Column3"));
                            printStringWidthRightAlign(readings.get(r+1).value, columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign(readings.get(r+3).value, columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign(readings.get(r+4).value, columnDict.get(reportType + "Column6"));

                            // With vpr 6 the sixth reading fills Column7. Otherwise an empty
                            // string is printed there, so Column7 is still used before the time
                            // goes to Column8.
                            if (currentBatch.vpr == 6)
                                printStringWidthRightAlign(readings.get(r+5).value, columnDict.get(reportType + "Column7"));
                            else
                                printStringWidthRightAlign("" + "", columnDict.get(reportType + "Column7"));



                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column8"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "dpma":
                    // This reuses valueCount declared in the rtr3d branch. It is assigned here
                    // before any use.
                    valueCount = currentBatch.valueOnCount();

                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each reading
                    for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("dpmIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if(greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;


                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc" + valueCount + "Index"));

                            // The checks run in display order, each mapped to a fixed offset in
                            // the group: RH r+2, Ta r, Ts r+1, Td r+3, Ts-Td r+4, Tw r+5, v r+6.
                            // With v on, reading r + 6 must exist, so vpr must be at least 7. Each
                            // value switched on adds one cell, and valueCount must match their
                            // number.
                            if(currentBatch.valueOn("RH"))
                                printStringWidthRightAlign(readings.get(r+2).value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("Ta"))
                                printStringWidthRightAlign(reading.value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("Ts"))
                                printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("Td"))
                                printStringWidthRightAlign(readings.get(r+3).value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("Ts-Td"))
                                printStringWidthRightAlign(readings.get(r+4).value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("Tw"))
                                printStringWidthRightAlign(readings.get(r+5).value + "", columnDict.get("calc" + valueCount + "Reading"));
                            if(currentBatch.valueOn("v"))
                                printStringWidthRightAlign(readings.get(r+6).value + "", columnDict.get("calc" + valueCount + "Reading"));


                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc" + valueCount + "Time"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
                case "ata":
                    //check if new page exists and create if needed
                    newPageCheck();

                    //create table header
                    batchReadingsHeader(currentBatch, "", reportType, readings);


                    //for each group of nine readings
                    for (r = 0; r < readings.size() - 8; r += 9) {
                        // Groups of nine are fixed here and are not taken from vpr. The bound size
                        // - 8 keeps r + 8 in range. With 20 readings, r takes 0 and 9, and
                        // readings 18 and 19, too few for a group, are not printed.
                        reading reading = readings.get(r);

                        if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig("ataIgnored"))) {

                            //check if page needs a break
                            if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                batchReadingsHeader(currentBatch, "", reportType, readings);


                            //if reading is ignored, draw box
                            if (Boolean.valueOf(reading.ignored))
                                readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                            else if(greyBox)
                                readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                            greyBox = !greyBox;

                            // The row number counts groups of nine: r = 18 gives row 3.
                            printStringWidthRightAlign(r / 9 + 1 + "", columnDict.get(reportType + "Column1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get(reportType + "Column3"));
                            // Stored order within the nine differs from column order. r+6 and r+3
                            // fill Column4 and Column6 on the first line, and r+8 only decides
                            // which image is drawn.
                            printStringWidthRightAlign(readings.get(r+6).ataDollySize(), columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign(readings.get(r+7).value + "", columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign(readings.get(r+3).ataStatus() + "", columnDict.get(reportType + "Column6"));

                            if(readings.get(r+8).ataPassFailBoolean())
                                printImageWidth("pa2_pass.png", columnDict.get(reportType + "Column7"));
                            else
                                printImageWidth("pa2_fail.png", columnDict.get(reportType + "Column7"));

                            // Each group fills two text lines. The first carries the row number,
                            // five cells and the pass or fail image. The width is reset here so
                            // the second line starts again at Column1.
                            resetStringWidth();
                            // Empty strings in Column1 and Column4 to Column6 keep the second
                            // line's values under the same columns as the first.
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column1"));
                            printStringWidthRightAlign( readings.get(r+4).value, columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign( readings.get(r+2).value+"/"+readings.get(r+5).value, columnDict.get(reportType + "Column3"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column6"));


                            // On the second line Column7 is free, since the first line used it for
                            // the image, so the timestamp goes there.
                            if (getBooleanConfig(defaultPrefConfig + "Time"))
                                printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get(reportType + "Column7"));

                            resetStringWidth();
                            batchReadingsNote(reading, reportType, defaultPrefConfig);
                        }
                    }
                    break;
            }
        }
    }

}
