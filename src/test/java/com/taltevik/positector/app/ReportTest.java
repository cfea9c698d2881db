/*
 * Checks the batch PDF reports and the CSV and desktop-database exports. Tests build batches by
 * sending readings from simulated gauges and run the report or export menus. They then read report
 * text with offeredPdfText, page images with iText's PdfReader, and the file just written with
 * newest. Charts are told apart from small icons by image width, and comparison-chart lines by
 * pixel colour with has.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ReportTest extends AppFixture {

    Gauge gauge = thicknessGauge();

    /**
     * Each call opens a new batch, so successive calls make B1, B2 and B3 in turn.
     */
    String batchWith(String... values) {
        memory("New Batch");
        for (String v : values) send(gauge, v);
        return MainActivity.currentBatch.batch_uid;
    }

    File newest(String extension) {
        File newest = null;
        for (File f : main.getExternalFilesDir(null).listFiles()) {
            // The >= lets a later-listed file win a tie in modification time; when no file has the
            // extension, null is returned.
            if (f.getName().endsWith(extension) && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        }
        return newest;
    }

    @Test
    public void thicknessReportHoldsNameReadingsStatisticsPictureAndChart() throws Exception {
        launch(gauge);
        batchWith("2.1", "2.4", "2.7");
        phone.tap("Batch Picture");
        phone.tap(main.getString(R.string.picture));
        phone.back();
        memory("Batch Report");
        phone.tap("B1 n=3");
        phone.tap("Generate Selected");
        String pdf = offeredPdfText();
        // For 2.1, 2.4 and 2.7, the row gives count 3, mean 2.40 and standard deviation 0.30
        // (squared deviations 0.09 + 0 + 0.09 = 0.18, divided by n - 1 = 2, gives 0.09), then min
        // 2.1 and max 2.7.
        assertTrue(pdf, pdf.contains("B1") && pdf.contains("Summary") && pdf.contains("3 2.40 0.30 2.1 2.7")
                && pdf.contains("1 2.1") && pdf.contains("3 2.7"));
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(newest(".pdf").getPath());
        // the batch picture and the chart beside the statistics icons
        assertTrue(reader.getPageResources(1).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT).size() >= 4);
    }

    @Test
    public void dpmaReportHonoursSwitchTurnedOff() throws Exception {
        Gauge recorder = new Gauge("DPMR", "00:11:22:33:44:88");
        recorder.probeType = 69;
        recorder.probeSn = 555;
        recorder.modes[0] = 4;
        recorder.log.add(new float[]{45.5f, 21.5f, 40.5f});
        launch(recorder);
        phone.tap("Menu");
        phone.tap("Start Recording");
        memory("Batch Report Configuration");
        // The Readings switch starts on; turning it off stores "false" under pdfReadings, and the
        // report then leaves that section out.
        assertTrue(switchShown("Readings").isChecked());
        phone.tap("Readings");
        assertFalse(switchShown("Readings").isChecked());
        assertEquals("false", MainActivity.configDict.get("pdfReadings"));
        phone.back();
        phone.tap("Batch Report");
        phone.tap("Generate All DPMR 555 - DPMR 555");
        String pdf = offeredPdfText();
        assertTrue(pdf, pdf.contains("Summary"));
        assertFalse(pdf, pdf.contains("Readings"));
    }

    @Test
    public void multiBatchSummaryAndTsTdChartSwitchedOffAreLeftOut() throws Exception {
        Gauge dpm = Gauge.smartLink("00:11:22:33:44:66", DPM, 4, 77, 88);
        launch(dpm);
        for (int batch = 0; batch < 2; batch++) {
            memory("New Batch");
            send(dpm, "21.5", "12.0", "60.0", "9.5", "2.5", "15.0");
            send(dpm, "22.0", "19.0", "62.0", "9.1", "9.9", "14.0");
        }
        memory("Batch Report Configuration");
        phone.tap("Summary");
        // Switches Summary and Ts-Td Chart off, after which the report holds no Multi-Batch
        // Statistics.
        phone.tap("Ts-Td Chart");
        phone.back();
        phone.tap("Batch Report");
        phone.tap("Generate All SmartLink 77 - DPM 88");
        String pdf = offeredPdfText();
        assertTrue(pdf, pdf.contains("B2") && pdf.contains("Summary"));
        assertFalse(pdf, pdf.contains("Multi-Batch Statistics"));
        // six multi-batch charts (one a value), then six a batch: Ta Ts Td, RH, Tw, Ta, Ts and Td
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(newest(".pdf").getPath());
        int charts = 0;
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            com.itextpdf.text.pdf.PdfDictionary images = reader.getPageResources(page).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT);
            if (images == null) continue;
            for (com.itextpdf.text.pdf.PdfName name : images.getKeys()) {
                // Only images wider than 100 pixels count as charts; with two batches that gives 6
                // + 2 × 6 = 18.
                if (images.getAsStream(name).getAsNumber(com.itextpdf.text.pdf.PdfName.WIDTH).intValue() > 100) charts++;
            }
        }
        assertEquals(18, charts);
    }

    @Test
    public void dpmRhIsInPercentAndRtrReportNamesTapeAndValue() throws Exception {
        Gauge dpm = Gauge.smartLink("00:11:22:33:44:66", DPM, 4, 77, 88);
        launch(dpm);
        memory("New Batch");
        send(dpm, "21.5", "12.0", "60.0", "9.5", "2.5", "15.0");
        // RH, the third of the six values, is stored in %, while the first value is stored in C.
        assertEquals("%", MainActivity.database.getReadings(MainActivity.currentBatch.batch_uid).get(2).units);
        assertEquals("C", MainActivity.database.getReadings(MainActivity.currentBatch.batch_uid).get(0).units);
        Gauge rtr = Gauge.smartLink("00:11:22:33:44:99", 52, 0, 12, 34).advertise();
        // Restarts MainActivity with the RTR gauge's name and address as intent extras, so that
        // the next batch takes its readings.
        main = phone.start(MainActivity.class, new android.content.Intent().putExtra("DEVICE_NAME", "WiEx").putExtra("DEVICE_ADDRESS", rtr.address));
        memory("New Batch");
        send(rtr, "2.5");
        send(rtr, "3.1");
        memory("Batch Report");
        phone.tap("Generate All SmartLink 12 - RTR-H 34");
        String pdf = offeredPdfText();
        // Each RTR reading row shows its number and value followed by the X-Coarse/H tape name.
        assertTrue(pdf, pdf.contains("H (") && pdf.contains("1 2.5 X-Coarse/H") && pdf.contains("2 3.1 X-Coarse/H"));
    }

    /** The switch of the menu row showing the text. */
    android.widget.CompoundButton switchShown(String text) {
        // Scrolls first, since the list may not build the row for text until that row is on
        // screen.
        phone.scrollTo(phone.root(), text);
        // Finds the view showing the text, then climbs its parents to the row held directly by the
        // list, whose toggle is the switch.
        android.view.View row = phone.find(phone.root(), text);
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (android.view.View) row.getParent();
        return phone.shownToggle(row);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void reportThatCannotBeWrittenFails() throws Exception {
        launch(gauge);
        String uid = batchWith("2.1");
        // The pdfGenerator constructor writes the report, so a path in a missing directory throws
        // from the constructor.
        new pdfGenerator(java.util.Arrays.asList(uid), main, main.getExternalFilesDir(null) + "/missing/report.pdf");
    }

    @Test
    public void statisticsBatchExportsOneCsvRowPerReading() throws Exception {
        Gauge statGauge = new Gauge("PosiTector", "00:11:22:33:44:77");
        // These transfer strings imitate a gauge download: an rb block with one batch of vpr 5,
        // and a b block giving each reading five values, value_no 0 to 4.
        StringBuilder rows = new StringBuilder("<bhead>\nbatch_uid,seq_no,value_no,set_no,value,significant,units,timestamp\n</bhead>\n<b>\n");
        String[][] readings = {{"3.2", "0.1", "3.1", "3.3", "4"}, {"5.2", "0.2", "5.0", "5.4", "6"}};
        for (int r = 0; r < 2; r++) {
            // A reading's values 0 to 4 become Reading, StdDev, Min, Max and Count, so 3.2, 0.1,
            // 3.1, 3.3 and 4 fill one CSV row.
            for (int v = 0; v < 5; v++) rows.append(B1 + "," + (r + 1) + "," + v + ",0," + readings[r][v] + ",1,mils,1704110500\n");
        }
        statGauge.transfer.add("<rbhead>\nbatch_uid,batch_name,timestamp,probe_type,probe_sn,vpr\n</rbhead>\n<rb>\n" + B1 + ",Stat,1704110400,FNS,99,5\n</rb>");
        statGauge.transfer.add(rows + "</b>");
        launch(statGauge);
        memory("Export");
        phone.tap("Stat n=2");
        phone.tap("Export Selected");
        List<String> csv = Files.readAllLines(newest(".csv").toPath());
        assertTrue(csv.toString(), csv.contains("Reading_No,Batch_Name,Probe_Type,Batch_Notes,Batch_Date/Time,Spot_No,Reading,StdDev,Min,Max,Count,Units,Reading_Date/Time,Reading_Ignore,Reading_Notes,Gage_SN,Probe_SN,"));
        // The count 4 comes out as 4.0; one row per reading plus the header gives three lines.
        assertTrue(csv.toString(), csv.get(1).startsWith("1,Stat,FNS,") && csv.get(1).contains(",1,3.2,0.1,3.1,3.3,4.0,mils,"));
        assertTrue(csv.toString(), csv.get(2).startsWith("2,Stat,FNS,") && csv.get(2).contains(",1,5.2,0.2,5.0,5.4,6.0,mils,"));
        assertEquals(3, csv.size());
    }

    @Test
    public void exportWritesCsvRowsAndDesktopDbOfChosenBatches() throws Exception {
        launch(gauge);
        String first = batchWith("1.5", "1.6");
        batchWith("9.0");
        String third = batchWith("3.3", "3.4", "3.5");
        memory("Export");
        phone.tap("B1 n=2");
        phone.tap("B3 n=3");
        phone.tap("Export Selected");
        List<String> csv = Files.readAllLines(newest(".csv").toPath());
        // B1 has two readings and B3 three, so five CSV rows belong to them and none to the
        // skipped B2.
        assertEquals(5, csv.stream().filter(l -> l.matches("\\d+,B[13],.*")).count());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newest(".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The exported database holds only the two chosen batches; this check expects the first
        // batch's uid to sort before the third's.
        android.database.Cursor rb = db.rawQuery("SELECT batch_uid FROM rb ORDER BY batch_uid;", null);
        assertEquals(2, rb.getCount());
        rb.moveToFirst();
        assertEquals(first, rb.getString(0));
        rb.moveToNext();
        assertEquals(third, rb.getString(0));
        rb.close();
        android.database.Cursor b = db.rawQuery("SELECT count(*) FROM b;", null);
        b.moveToFirst();
        assertEquals(5, b.getInt(0));
        b.close();
        db.close();
        // The export ends by offering the files through a chooser intent.
        assertEquals(android.content.Intent.ACTION_CHOOSER, phone.offered.get(phone.offered.size() - 1).getAction());
    }

    @Test
    public void multiBatchReportHoldsComparisonChartBatches() throws Exception {
        launch(gauge);
        batchWith("1.0", "1.2");
        batchWith("2.0", "2.2");
        memory("Batch Report");
        phone.tap("Generate All SmartLink 1234 - FNS 5678");
        String pdf = offeredPdfText();
        // Over both batches, 1.0, 1.2, 2.0 and 2.2 give a mean of 6.4 / 4 = 1.60 and a standard
        // deviation of sqrt(1.04 / 3), about 0.59.
        assertTrue(pdf, pdf.contains("Multi-Batch Statistics") && pdf.contains("4 1.60 0.59 1.0 2.2"));
        // The comparison chart draws one line per batch (red, then blue), and no Avg line (orange).
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(newest(".pdf").getPath());
        com.itextpdf.text.pdf.PdfDictionary images = reader.getPageResources(1).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT);
        int comparisonCharts = 0;
        for (com.itextpdf.text.pdf.PdfName name : images.getKeys()) {
            byte[] png = new com.itextpdf.text.pdf.parser.PdfImageObject((com.itextpdf.text.pdf.PRStream) images.getAsStream(name)).getImageAsBytes();
            // Images that do not decode as a bitmap give null and are skipped.
            android.graphics.Bitmap chart = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
            if (chart != null && has(chart, 255, 0, 0) && has(chart, 0, 0, 255) && !has(chart, 255, 128, 0)) comparisonCharts++;
        }
        assertEquals(1, comparisonCharts);
    }

    /**
     * Reports whether any pixel is within 11 of the wanted colour on every channel; it stops at
     * the first match, so a miss scans all width × height pixels.
     */
    static boolean has(android.graphics.Bitmap bitmap, int r, int g, int b) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(android.graphics.Color.red(c) - r) < 12 && Math.abs(android.graphics.Color.green(c) - g) < 12
                        && Math.abs(android.graphics.Color.blue(c) - b) < 12) return true;
            }
        }
        return false;
    }
}
