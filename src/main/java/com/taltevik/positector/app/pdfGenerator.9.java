package com.taltevik.positector.app;

import android.content.Context;

import com.itextpdf.license.LicenseKey;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Builds a PDF report: sets up the document, page margins, fonts and column widths,
// writes each batch into the document, and provides config lookup helpers.
public class pdfGenerator {
    BaseFont bf;
    HashMap<String, Integer> columnDict;
    HashMap<String, String> configDict;
    Context context;
    Database database;
    Document document;
    int fontSize;
    int fontSizeHeader;
    int fontSizeSections;
    int padding;
    int pageBottom;
    float pageHeight;
    int pageLeft;
    int pageNumber;
    int pageRight;
    int pageStartY;
    int pageTop;
    int pageWidth;
    private PdfWriter writer;
    int y;
    boolean batchNamed = false;
    long timestamp = 0L;

    public void createPDFDocument(List<String> batchIds, Context c, String documentPath) throws IOException, DocumentException {

        context=c;
        String myLicenseKeyPath = "itextkey.xml";
        database = MainActivity.database;
        try {
            InputStream is = context.getAssets().open(myLicenseKeyPath);
            LicenseKey.loadLicenseFile(is);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        time("Doc Start");
        configDict= MainActivity.configDict;

        time("Config Load from DB");

        long startTime = System.nanoTime();
        document = null;
        pageNumber = 0;

        /******************************************
         * Page Setup
         *****************************************/
        fontSize=getIntConfig("bodyFontSize");
        fontSizeSections=fontSize+10;
        fontSizeHeader=getIntConfig("headerFontSize");
        padding = fontSize/2;
        try {
            // Margins are configured in tenths of an inch: 7.2 points is 0.1 inch, so 10 gives 72
            // points. A missing key falls back to 12, giving (int)(12 * 7.2) = 86 points.
            pageLeft = (int) (Float.valueOf(getIntConfig("pageHMargin")) * 7.2);
            pageTop = (int) (Float.valueOf(getIntConfig("pageVMargin")) * 7.2);
            // A missing pageSize comes back as an empty string and falls through to Letter, like
            // any unknown value.
            switch (getStringConfig("pageSize")) {
                case "a4":
                    document = new Document(PageSize.A4, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.A4.getHeight();
                    pageRight = (int) ((float) PageSize.A4.getWidth() - pageLeft);
                    break;
                case "usletter":
                    document = new Document(PageSize.LETTER, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.LETTER.getHeight();
                    pageRight = (int) ((float) PageSize.LETTER.getWidth() - pageLeft);
                    break;
                default:
                    document = new Document(PageSize.LETTER, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.LETTER.getHeight();
                    pageRight = (int) ((float) PageSize.LETTER.getWidth() - pageLeft);
                    break;
            }
            // Worked example for Letter with the default margin: 792 - 86 = 706, less 12 + 3 for
            // the page-number footer gives 691.
            pageBottom = (int) (pageHeight - pageTop);
            if (getBooleanConfig("footerPageNumber")) pageBottom -= (fontSize + 3);
            else pageBottom -= 3;
            pageWidth = pageRight - pageLeft;
            // The writer has to be attached before document.open, or the opened document has no
            // output.
            writer = PdfWriter.getInstance(document, new FileOutputStream(documentPath));
            writer.setBoxSize("content", new Rectangle(pageLeft, pageTop, pageRight, pageBottom));

            document.open();

            /******************************************
             * Column Setup
             *****************************************/
            columnDict = new HashMap<>();
            // Column widths below are given for a 450-point content width and scaled to the real
            // one. On Letter with 86-point margins the width is 612 - 172 = 440, so scale is about
            // 0.978 and a 150 column becomes 146.
            float scale = (float) pageRight - (float) pageLeft;
            scale /= 450;

            System.out.println((pageRight - pageLeft) + "-" + scale);

            // 6000
            columnDict.put("6000Column1", (int) (50 * scale));
            columnDict.put("6000Column2", (int) (100 * scale));
            columnDict.put("6000Column3", (int) (150 * scale));
            columnDict.put("6000Column4", (int) (150 * scale));

            // ATA
            columnDict.put("ataColumn1", (int) (40 * scale));
            columnDict.put("ataColumn2", (int) (75 * scale));
            columnDict.put("ataColumn3", (int) (75 * scale));
            columnDict.put("ataColumn4", (int) (65 * scale));
            columnDict.put("ataColumn5", (int) (65 * scale));
            columnDict.put("ataColumn6", (int) (65 * scale));
            columnDict.put("ataColumn7", (int) (65 * scale));

            // notes
            columnDict.put("noteColumn1", (int) (288 * scale));

            // DPM
            columnDict.put("dpmColumn1", (int) (50 * scale));
            columnDict.put("dpmColumn2", (int) (45 * scale));
            columnDict.put("dpmColumn3", (int) (45 * scale));
            columnDict.put("dpmColumn4", (int) (45 * scale));
            columnDict.put("dpmColumn5", (int) (45 * scale));
            columnDict.put("dpmColumn6", (int) (45 * scale));
            columnDict.put("dpmColumn7", (int) (45 * scale));
            columnDict.put("dpmColumn8", (int) (130 * scale));

            //RTR
            columnDict.put("rtrColumn1", (int) (50 * scale));
            columnDict.put("rtrColumn2", (int) (75 * scale));
            columnDict.put("rtrColumn3", (int) (100 * scale));
            columnDict.put("rtrColumn4", (int) (75 * scale));
            columnDict.put("rtrColumn5", (int) (150 * scale));

            //Spg
            columnDict.put("spgColumn1", (int) (50 * scale));
            columnDict.put("spgColumn2", (int) (100 * scale));
            columnDict.put("spgColumn3", (int) (150 * scale));

            //200
            columnDict.put("200Column1", (int) (50 * scale));
            columnDict.put("200Column2", (int) (75 * scale));
            columnDict.put("200Column3", (int) (75 * scale));
            columnDict.put("200Column4", (int) (75 * scale));
            columnDict.put("200Column5", (int) (150 * scale));

            //shd
            columnDict.put("shdColumn1", (int) (50 * scale));
            columnDict.put("shdColumn2", (int) (75 * scale));
            columnDict.put("shdColumn3", (int) (75 * scale));
            columnDict.put("shdColumn4", (int) (150 * scale));

            //Stats
            columnDict.put("statsColumn1", (int) (180 * scale));
            columnDict.put("statsColumn2", (int) (45 * scale));
            columnDict.put("statsColumn3", (int) (45 * scale));
            columnDict.put("statsColumn4", (int) (45 * scale));
            columnDict.put("statsColumn5", (int) (45 * scale));
            columnDict.put("statsColumn6", (int) (45 * scale));
            columnDict.put("statsColumn7", (int) (45 * scale));

            //ATA notes
            columnDict.put("ataNoteColumn1", (int) (70 * scale));
            columnDict.put("ataNoteColumn2", (int) (70 * scale));
            columnDict.put("ataNoteColumn3", (int) (30 * scale));
            columnDict.put("ataNoteColumn4", (int) (80 * scale));
            columnDict.put("ataNoteColumn5", (int) (20 * scale));
            columnDict.put("ataNoteColumn6", (int) (180 * scale));

            //sst
            columnDict.put("sstColumn1", (int) (35 * scale));
            columnDict.put("sstColumn2", (int) (30 * scale));
            columnDict.put("sstColumn3", (int) (30 * scale));
            columnDict.put("sstColumn4", (int) (30 * scale));
            columnDict.put("sstColumn5", (int) (50 * scale));
            columnDict.put("sstColumn6", (int) (50 * scale));
            columnDict.put("sstColumn7", (int) (30 * scale));
            columnDict.put("sstColumn8", (int) (30 * scale));
            columnDict.put("sstColumn9", (int) (45 * scale));
            columnDict.put("sstColumn10", (int) (120 * scale));

            //info
            columnDict.put("infoColumn1", (int) (150 * scale));
            columnDict.put("infoColumn2", (int) (150 * scale));

            //calc readings
            for (int i = 1; i < 10; i++) {
                // Reading and index widths for i columns, i from 1 to 9. The division is integer,
                // so floor changes nothing. With i = 3, reading is 258 / 3 = 86 and index is 50 +
                // 258 % 3 = 50, both times scale.
                columnDict.put("calc" + i + "Reading", (int) (Math.floor((246 + i * 4) / i) * scale));
                columnDict.put("calc" + i + "Time", (int) (154 - i * 4 * scale));
                columnDict.put("calc" + i + "Index", (int) ((50 + ((246 + i * 4) % i)) * scale));
                System.out.println(i + ":" + columnDict.get("calc" + i + "Reading") + "," + columnDict.get("calc" + i + "Index") + "," + columnDict.get("calc" + i + "Time"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure ends the export here, before fonts are made or batches written.
            return;
        }

        time("Page Setup");

        try {
            // Identity-H with an embedded font keeps glyphs for any Unicode text in the file
            // itself.
            bf = BaseFont.createFont( "assets/Cyberbit.ttf", "Identity-H", BaseFont.EMBEDDED);

            /******************************************
             * Doc Start
             *****************************************/
            time("Font Setup");
            newPage();
            companyInfo();
            time("Cover Page");



            // The combined statistics and chart appear only for two or more batches. An empty list
            // yields the cover page alone.
            if (batchIds.size() > 1) {
                List<batch> tempBatches = new ArrayList<batch>();
                for (int i = 0; i < batchIds.size(); i++) {
                    tempBatches.add(database.getBatchSmall(batchIds.get(i)));
                }
                jobStatistics3("Multi-Batch", tempBatches);
                jobChart3("Multi-Batch", tempBatches);
            }



            for (int i = 0; i < batchIds.size(); i++) {
                if (getBooleanConfig("batchPageBreak")) {
                    // Comparing y with pageStartY skips the break when the write position has not
                    // moved since the last new page.
                    if(y!=pageStartY) newPage();
                }
                batchNamed = false;

                batch currentBatch = database.getBatch(batchIds.get(i));

                batchInfo(currentBatch);

                batchNote(currentBatch);

                batchPicture(currentBatch);

                batchStatistics(currentBatch);

                batchReadings(currentBatch);

                batchChart(currentBatch);
            }

            // Integer division truncates this to whole seconds.
            System.out.println("TIME taken overall was " + ((System.nanoTime() - startTime) / 1000000000));

            //cleanup
            document.close();
            time("exiting");
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup order is the exact key, then the prefSanitize form, then a default of true. Any
     * stored text other than "true" (any case) reads as false.
     */
    private boolean getBooleanConfig(String key){
        if (configDict.containsKey(key)) {
            return Boolean.valueOf(configDict.get(key));
        } else {
            String temp=configDict.get(prefSanitize(key));
            if(temp!=null){
                return Boolean.valueOf(temp);
            }else{
                return true;
            }
        }
    }

    private String getStringConfig(String key){
        if (configDict.containsKey(key)) {
            return configDict.get(key);
        } else {
            String temp=configDict.get(prefSanitize(key));
            if(temp!=null){
                return temp;
            }else{
                return "";
            }
        }
    }

    /**
     * Same lookup order with a default of 12. A non-numeric value throws NumberFormatException.
     * For bodyFontSize that lookup sits outside both try blocks, so the exception reaches the
     * caller.
     */
    private Integer getIntConfig(String key){
        if (configDict.containsKey(key)) {
            return Integer.valueOf(configDict.get(key));
        } else {
            String temp=configDict.get(prefSanitize(key));
            if(temp!=null){
                return Integer.valueOf(temp);
            }else{
                return 12;
            }
        }
    }


    /**
     * The first matching prefix wins, so longer prefixes must come before their shorter forms.
     * replace swaps every occurrence, not just the prefix: "6000statFoo" becomes "pdfFoo". With no
     * match, "pdf" + key is used only if that key exists.
     */
    private String prefSanitize(String inString){
        String[] updatePrefs = {"6000stat","6000","dpm","dpma","ata","rtr","200","shd","duplex","sst8","sst"};
        for (String item:updatePrefs){
            if(inString.startsWith(item)){
                return inString.replace(item,"pdf");
            }
        }
        if (configDict.containsKey("pdf"+inString)) {
            return "pdf"+inString;
        }else{
            return inString;
        }
    }

    /**
     * Prints the time since the previous call. The first call measures from 0, so its figure is
     * not an interval.
     */
    private void time(String myString){
        System.out.println(String.format("TIME taken by %s was %.2f",myString,((System.nanoTime()-timestamp)/1E9f)));
        timestamp=System.nanoTime();
    }

    /**
     * Numbers must be separated by exactly one space. Empty input, a doubled space or a leading
     * space gives an empty token, which throws NumberFormatException.
     */
    public int[] intArrayFromString(String s){
        String[] numStrings = s.split(" ");

        int[] nums = new int[numStrings.length];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = Integer.parseInt(numStrings[i]);
        }
        return nums;
    }


}
