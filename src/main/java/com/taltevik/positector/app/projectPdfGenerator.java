/*
 * Lays out a project report as a PDF with iText: a project header block, then one section per area
 * listing each hole's readings, optionally followed by a floor-plan image with hole markers drawn
 * on it. createPDFDocument is the only entry point; it reads layout settings from the database's
 * global config, sets up page geometry and column widths, and then walks areas and holes. All
 * drawing goes through the writer's direct content at absolute coordinates, driven by a shared
 * cursor (x, y) that counts down from the top of the page. spaceNeeded and newPage move that
 * cursor to a fresh page, and newPage redraws the header and footer there.
 */
package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.itextpdf.license.LicenseKey;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class projectPdfGenerator {

    /**
     * Set on each createPDFDocument call; used for string resources, assets and the external files
     * directory.
     */
    Context context;
    /**
     * Copied from MapViewActivity's static database at the start of createPDFDocument; drawHole
     * also reads it for probe names.
     */
    Database database;

    /**
     * Created for the output file in createPDFDocument; every drawing helper takes its direct
     * content from it, so none of them may run before that.
     */
    private PdfWriter writer;
    Document document;

    /**
     * Global settings as strings, read only through getBooleanConfig, getStringConfig and
     * getIntConfig, which supply defaults for missing keys.
     */
    HashMap<String,String> configDict;
    /**
     * Column widths in points, scaled from a 450-point layout to the real content width; the eight
     * reading columns add up to 450 units, and so do four headerColumn widths.
     */
    HashMap<String,Integer> columnDict;

    int pageWidth;
    /**
     * Full page height in points, used to flip the top-down y cursor into PDF coordinates, whose
     * origin is at the bottom.
     */
    float pageHeight;
    /**
     * Top margin in points; the vertical margin setting multiplied by 7.2. It also places the
     * footer, which sits that many points above the bottom edge.
     */
    int pageTop;
    /**
     * Counted up by pageFooter on every new page, whether or not the number is printed.
     */
    int pageNumber;
    int padding;
    int fontSize;
    int fontSizeHeader;
    int fontSizeSections;
    int pageLeft;
    /**
     * Largest y, measured down from the top, that content may reach before spaceNeeded starts a
     * new page. It stops 3 points above the footer line.
     */
    int pageBottom;
    int pageRight;
    /**
     * Value of y just below the header on the current page; it tells whether anything has been
     * printed on the page yet.
     */
    int pageStartY;
    /**
     * Date part last returned by timeStamp. newPage clears it so that the first timestamp on each
     * page shows the full date.
     */
    String currentDate="";
    BaseFont bf;
    /**
     * Horizontal cursor in points from the left page edge. The print helpers advance it by each
     * cell's width.
     */
    int x;
    /**
     * Vertical cursor in points, measured downward from the top edge. Drawing converts it with
     * pageHeight - y.
     */
    int y;
    /**
     * Time of the last time() call in nanoseconds. It starts at 0, so the first report prints the
     * raw nanoTime value.
     */
    long timestamp=0;

    /**
     * Side length in pixels of the square marker bitmap built by drawHole.
     */
    private static final float BITMAP_SIZE=200f;


    private void newPageCheck(){

        // y is above pageStartY only once something has been printed below the header on this
        // page, so an empty page never gets a break or extra space.
        if(y>pageStartY){
            if(getBooleanConfig("sectionPageBreak")){
                newPage();
            }else{
                y+=padding;
            }
        }

    }

    private void newPage() {
        try{
            // Resetting the cursor before pageHeader matters because both header and footer
            // position themselves from x and y. pageStartY is taken after the header, so content
            // starts below the divider.
            document.newPage();
            currentDate="";
            x=pageLeft;
            y=pageTop;
            pageHeader();
            pageFooter();

            pageStartY=y;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void pageFooter() throws IOException{
        // footerOffset equals pageHeight - pageTop, so pageHeight - footerOffset is just pageTop.
        // The page number baseline therefore sits pageTop points above the bottom edge, and the
        // rule sits fontSize points higher. The counter is bumped even when numbering is turned
        // off, so numbers stay in step.
        float footerOffset=pageHeight-pageTop;

        //page number
        pageNumber++;
        if(getBooleanConfig("footerPageNumber")){
            String string = ""+pageNumber;

            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            cb.beginText();
            cb.setFontAndSize(bf, fontSize);
            cb.setColorFill(BaseColor.BLACK);
            cb.showTextAligned(Element.ALIGN_CENTER, string, pageLeft + pageWidth / 2, pageHeight - footerOffset, 0);
            cb.endText();
            cb.restoreState();
        }

        //line
        PdfContentByte cb = writer.getDirectContent();
        LineSeparator divider = new LineSeparator();
        divider.drawLine(cb ,pageLeft,pageRight,pageHeight-footerOffset+fontSize);
    }

    private void pageHeader() throws IOException{

        //header text
        int textHeight=0;
        // An empty or missing headerText skips the text, and textHeight stays 0, so only the
        // picture can push y down.
        String headerText= getStringConfig("headerText");
        if(!headerText.equals("")){

            switch (getStringConfig("headerTextAlign")){
                case "center":
                    printAtCoordinatesWithSize(pageLeft + pageWidth / 2, pageHeight - y - fontSizeHeader, headerText, fontSizeHeader, Element.ALIGN_CENTER);
                    break;
                case "right":
                    printAtCoordinatesWithSize(pageRight, pageHeight-y-fontSizeHeader, headerText, fontSizeHeader, Element.ALIGN_RIGHT);
                    break;
                default:
                    printAtCoordinatesWithSize(pageLeft, pageHeight-y-fontSizeHeader, headerText, fontSizeHeader);
            }

            textHeight=padding+fontSizeHeader;
            x=pageLeft;
        }


        //header picture
        String headerImagePath= context.getExternalFilesDir(null)+"/tempHeaderImage.jpeg";
        // The header picture is read from a fixed file in the external files directory on every
        // page; if the file is absent, no picture is drawn.
        File image = new File(headerImagePath);
        int imageHeight=0;
        if(image.exists()) {
            try {
                Image img = Image.getInstance(headerImagePath);
                // The longer side is scaled to headerPictureSize × 7.2 points. For example, a
                // setting of 10 and a 400×200 image give scale 72/400 = 0.18, so the image is
                // drawn 72×36 points and imageHeight becomes 36 + padding.
                float imageScale = getIntConfig("headerPictureSize") * 7.2f / Math.max(img.getWidth(), img.getHeight());

                float scaledHeight = img.getHeight() * imageScale;
                float imageWidth = img.getWidth() * imageScale;
                img.scaleAbsolute(imageWidth, scaledHeight);
                img.setCompressionLevel(9);
                imageHeight = (int) scaledHeight + padding;

                switch (getStringConfig("headerPictureAlign")) {
                    case "center":
                        img.setAbsolutePosition(pageLeft + (pageWidth - imageWidth) / 2, pageHeight - y - scaledHeight);
                        break;
                    case "right":
                        img.setAbsolutePosition(pageRight - imageWidth, pageHeight - y - scaledHeight);
                        break;
                    default:
                        img.setAbsolutePosition(pageLeft, pageHeight - y - scaledHeight);
                }
                PdfContentByte cb = writer.getDirectContent();
                cb.addImage(img);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Text and picture both start at the same y, so the header takes the taller of the two,
        // not their sum.
        y+=Math.max(imageHeight,textHeight);

        //line divider
        PdfContentByte cb = writer.getDirectContent();
        LineSeparator divider = new LineSeparator();
        // In PDF coordinates, +3 puts the divider 3 points above the new cursor line.
        divider.drawLine(cb ,pageLeft,pageRight,pageHeight-y+3);
    }

    private void printImageWidth(String imageName, int width) {
        try {
            InputStream ims = context.getAssets().open(imageName);
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            Image image = Image.getInstance(stream.toByteArray());
            // The icon is fitted into a fontSize square and placed 2 points lower than text on the
            // same row, so it lines up with that row.
            image.scaleToFit(fontSize,fontSize);
            image.setAbsolutePosition(x,pageHeight-y-fontSize-2);
            image.setCompressionLevel(9);

            PdfContentByte cb = writer.getDirectContent();
            cb.addImage(image);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // x moves by the cell width even if loading the asset failed, so the following cells keep
        // their columns.
        x+=width;
    }

    private boolean spaceNeeded(int height) {
        // height is the block about to be drawn. If it would cross pageBottom, the page is turned
        // first, and the return value reports whether that happened.
        if(y+height>pageBottom){
            newPage();
            return true;
        }
        return false;
    }

    /**
     * Draws left-aligned text with its baseline at PDF coordinates (X, Y); it saves and restores
     * graphics state so the font and fill do not leak into later drawing.
     */
    private void printAtCoordinatesWithSize(float X, float Y, String string, int size) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        cb.beginText();
        cb.setFontAndSize(bf, size);
        cb.setColorFill(BaseColor.BLACK);
        cb.showTextAligned(Element.ALIGN_LEFT, string, X, Y, 0);
        cb.endText();
        cb.restoreState();
    }

    private void printAtCoordinatesWithSize(float X, float Y, String string, int size, int align) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        cb.beginText();
        cb.setFontAndSize(bf, size);
        cb.setColorFill(BaseColor.BLACK);
        cb.showTextAligned(align, string, X, Y, 0);
        cb.endText();
        cb.restoreState();
    }

    private Float getStringWidth(String text){
        return bf.getWidthPoint(text,fontSize);
    }

    private Float getStringWidth(String text, int size){
        return bf.getWidthPoint(text,size);
    }

    private void printString(String text){
        // Prints at the cursor with the baseline fontSize below y, then moves y down one line; x
        // is left unchanged.
        printAtCoordinatesWithSize(x,pageHeight-y-fontSize, text,fontSize);

        y+=fontSize;
    }

    private void printStringWidthLeftAlign(String text, int width){
        printAtCoordinatesWithSize(x,pageHeight-y-fontSize, text,fontSize);

        x+=width;
    }

    private void printStringWidthRightAlign(String text, int width){
        // x is advanced first, so the text is right-aligned against the right edge of its cell.
        x+=width;
        printAtCoordinatesWithSize(x,pageHeight-y-fontSize, text,fontSize, Element.ALIGN_RIGHT);
    }

    private void readingGreyBox(int padding){

        PdfContentByte canvas = writer.getDirectContent();

        // Shades a band across the full content width starting 2 points below y and padding points
        // tall. It is drawn before the row's text so the text sits on top, and the fill colour is
        // then set back to black.
        Rectangle background=new Rectangle(pageLeft, pageHeight-y-2, pageRight, Math.min(pageHeight-y-2-padding,pageBottom));
        background.setBackgroundColor(new BaseColor(230, 230, 230));
        canvas.rectangle(background);
        canvas.closePathStroke();
        canvas.setRGBColorFill(0, 0, 0);
    }

    private void resetStringWidth(){
        y+=fontSize;
        x=pageLeft;
    }

    private void printStringSectionTitle(String text){

        // Skips the separator when the title is the first thing on the page, so no rule sits
        // directly under the header divider.
        if (y!=pageStartY){
            PdfContentByte cb = writer.getDirectContent();
            LineSeparator sep = new LineSeparator();
            sep.setLineColor(new BaseColor(230, 230, 230));
            sep.drawLine(cb ,pageLeft,pageRight,pageHeight-y-2);

            cb.setRGBColorFill(0, 0, 0);
        }

        try {
            printAtCoordinatesWithSize(x, pageHeight - y - fontSizeSections, text, fontSizeSections);
            y+=fontSizeSections+padding;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps text between xLeft and xRight and returns the height in points, fontSize per line.
     * With print set to false it only measures, which lets a caller reserve space first. A null
     * text gives 0, but an empty string still counts as one line.
     */
    private int printString(String text, int xLeft, int xRight, boolean print){
        if (text != null) {
            int xMax = xRight-xLeft;
            List<String> lines = new ArrayList<>();

            try {

                // Explicit newlines always start a line; only a piece wider than the column is
                // split further at spaces.
                String[] preParsedLines = text.split("\n");
                for (int i = 0; i < preParsedLines.length; i++) {
                    if (getStringWidth(preParsedLines[i]) > xMax) {
                        String[] words = preParsedLines[i].split(" ");
                        String current_line = "";
                        for (int j = 0; j < words.length; j++) {
                            // A word is moved to a new line only when the current line already has
                            // content, so a single word wider than the column stays on a line of
                            // its own rather than producing an empty line.
                            if (getStringWidth(current_line + words[j]) > xMax && !current_line.equals("")) {
                                lines.add(current_line);
                                current_line = "";
                            }
                            current_line += words[j] + " ";
                        }
                        lines.add(current_line);
                    } else {
                        lines.add(preParsedLines[i]);
                    }
                }

                if(print) {
                    //print lines
                    for (int i = 0; i < lines.size(); i++) {
                        // Each line checks for space on its own, so a long text can continue on
                        // the next page; after a page break the line still goes at xLeft.
                        spaceNeeded(fontSize);

                        x = xLeft;

                        printString(lines.get(i));
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            return lines.size()*fontSize;
        }
        return 0;
    }

    private int printStringRight(String text, int xLeft, int xRight, boolean print){
        return printStringRight(text, xLeft, xRight, print, fontSize);
    }

    /**
     * Same wrapping as printString, but each line is placed so it ends at xRight, by subtracting
     * its width at the given font size. Width checks for wrapping use the body fontSize.
     */
    private int printStringRight(String text, int xLeft, int xRight, boolean print, int fontsize){

        int xMax = xRight-xLeft;
        List<String> lines = new ArrayList<>();

        try {

            String[] preParsedLines = text.split("\n");
            for (int i = 0; i < preParsedLines.length; i++) {
                if (getStringWidth(preParsedLines[i]) > xMax) {
                    String[] words = preParsedLines[i].split(" ");
                    String current_line = "";
                    for (int j = 0; j < words.length; j++) {
                        if (getStringWidth(current_line + words[j]) > xMax) {
                            lines.add(current_line);
                            current_line = "";
                        }
                        current_line += words[j] + " ";
                    }
                    lines.add(current_line);
                } else {
                    lines.add(preParsedLines[i]);
                }
            }

            if(print) {
                //print lines
                for (int i = 0; i < lines.size(); i++) {
                    spaceNeeded(fontsize);

                    x=(int) (xRight-getStringWidth(lines.get(i), fontsize));

                    printAtCoordinatesWithSize(x,pageHeight-y-fontsize, lines.get(i),fontsize);

                    y+=fontsize;
                }
            }
            
        }catch (Exception e){
            e.printStackTrace();
        }

        return lines.size()*fontsize;
    }

    /**
     * Turns a seconds-since-epoch string into UTC "yyyy-MM-dd HH:mm:ss" text and drops the date
     * when it matches the previous call. For example, "86400" returns "1970-01-02 00:00:00", and a
     * following "90000" returns only "01:00:00". A non-numeric string throws
     * NumberFormatException.
     */
    public String timeStamp(String time) {
        SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String internalDate = dateFormat.format(Long.valueOf(time) * 1000);

        String dates[]=internalDate.split(" ");
        if(dates[0].equals(currentDate)){
            return dates[1];
        }else {
            this.currentDate = dates[0];
            return internalDate;
        }
    }

    /**
     * Writes the whole report to filename in one pass. Setup errors are printed and rethrown, so
     * the caller learns that no file was produced. The document is closed only at the end of the
     * successful path.
     */
    public void createPDFDocument(project project, Context context, String filename) throws IOException, DocumentException {

        //init pdf document
        this.context=context;

        // The database handle comes from MapViewActivity's static field, so it must already be
        // initialised before a report is built.
        database=MapViewActivity.database;

        try {
            // A missing or unreadable license file is only printed; generation goes on anyway.
            LicenseKey.loadLicenseFile(context.getAssets().open("itextkey.xml"));
        }catch (Exception e){e.printStackTrace();}

        time("Doc Start");

        configDict = database.getGlobalConfig();
        time("Config Load from DB");

        long startTime = System.nanoTime();

        document = null;
        pageNumber = 0;
        // Both body sizes derive from bodyFontSize: section titles are 4 points larger and padding
        // is half the size. With the default of 12, titles are 16 points and padding is 6.
        fontSize = getIntConfig("bodyFontSize");

        fontSizeSections=fontSize+4;

        fontSizeHeader = getIntConfig("headerFontSize");

        padding=fontSize/2;

        try {
            // Margin settings are multiplied by 7.2 to get points. For example, 10 gives 72, so on
            // Letter (612 points wide) pageRight is 540 and pageWidth is 468.
            pageLeft = (int) (getIntConfig("pageHMargin")*7.2);
            pageTop = (int) (getIntConfig("pageVMargin")*7.2);

            switch (getStringConfig("pageSize")){
                case "a4":
                    document = new Document(PageSize.A4, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.A4.getHeight();
                    pageRight = (int) (PageSize.A4.getWidth() - pageLeft);
                    break;
                default:
                    document = new Document(PageSize.LETTER, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.LETTER.getHeight();
                    pageRight = (int) (PageSize.LETTER.getWidth() - pageLeft);
            }

            // Reserve room for the footer: fontSize + 3 points when page numbers are shown,
            // otherwise just the 3 points above the rule.
            pageBottom = (int) (pageHeight - pageTop);
            if(getBooleanConfig("footerPageNumber")){
                pageBottom-=fontSize+3;
            }else{
                pageBottom-=3;
            }
            
            pageWidth=pageRight-pageLeft;

            writer = PdfWriter.getInstance(document,new FileOutputStream(filename));
            writer.setBoxSize("content", new Rectangle(pageLeft,pageTop,pageRight,pageBottom));
                        
            document.open();

            columnDict=new HashMap<>();

            // For a 468-point content width the scale is 1.04, so column2 is (int)(110 × 1.04) =
            // 114 points and column1 is 52.
            float scale=((float)pageRight-pageLeft)/450;
            System.out.println(pageRight-pageLeft+"-"+scale);
            columnDict.put("column1", (int) (50*scale));
            columnDict.put("column2", (int) (110*scale));
            columnDict.put("column3", (int) (80*scale));
            columnDict.put("column4", (int) (110*scale));
            columnDict.put("column5", (int) (25*scale));
            columnDict.put("column6", (int) (25*scale));
            columnDict.put("column7", (int) (25*scale));
            columnDict.put("column8", (int) (25*scale));
            columnDict.put("headerColumn", (int) (112.5*scale));

        }catch(Exception e){
            e.printStackTrace();
            // Without page geometry nothing can be laid out, so nothing is written and the caller
            // is told.
            throw e;
        }

        try {
            time("Page Setup");

            // The font is embedded with Identity-H encoding, so text in any script it covers can
            // be written.
            bf = BaseFont.createFont("assets/Cyberbit.ttf", BaseFont.IDENTITY_H, true);

            time("Font Setup");



            // Opens the first page through newPage, so it gets the same header and footer and
            // pageStartY as every later page.
            newPage();

            //document header section

            //left hand side
            printStringWidthLeftAlign(context.getString(R.string.project)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.project_name, columnDict.get("headerColumn"));

            printStringWidthLeftAlign(context.getString(R.string.inspector)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.inspector, columnDict.get("headerColumn"));

            resetStringWidth();

            // The address can wrap over several lines, so y is saved before it and restored
            // afterwards to print title and affiliation at the right. The block then continues
            // below whichever side ended lower.
            int yTop= this.y;
            printStringWidthLeftAlign(context.getString(R.string.address)+":", columnDict.get("headerColumn"));
            printString(project.address, x, x+columnDict.get("headerColumn"), true);
            int yBottom= this.y;

            // After printString, x is still the address column's left edge, so adding one
            // headerColumn puts title and affiliation in the third and fourth quarters.
            this.y=yTop;

            //right hand side
            x+=columnDict.get("headerColumn");
            printStringWidthLeftAlign(context.getString(R.string.title)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.title, columnDict.get("headerColumn"));

            resetStringWidth();
            // Affiliation goes one row below title in the same two right-hand columns, which is
            // why x skips two header columns after the reset.
            x+=columnDict.get("headerColumn")*2;
            printStringWidthLeftAlign(context.getString(R.string.affiliation)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.affiliation, columnDict.get("headerColumn"));

            resetStringWidth();
            // One blank line is left below the address. With a one-line address this ends two
            // lines below yTop, which also clears the affiliation row.
            this.y=(yBottom+fontSize);

            // Notes take the full content width and are wrapped; when empty, the label and the
            // block are skipped.
            if(!project.notes.equals("")){
                printStringWidthLeftAlign(context.getString(R.string.notes)+":", columnDict.get("headerColumn"));
                resetStringWidth();
                printString(project.notes, pageLeft,pageRight,true);
                this.y+=fontSize;
            }

            //ambient information
            printStringWidthLeftAlign(context.getString(R.string.ambient), columnDict.get("headerColumn"));

            resetStringWidth();
            printStringWidthLeftAlign(context.getString(R.string.instrument)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.ambient_type, columnDict.get("headerColumn"));

            resetStringWidth();
            printStringWidthLeftAlign(context.getString(R.string.serialNumber)+":", columnDict.get("headerColumn"));
            printStringWidthLeftAlign(project.ambient_sn, columnDict.get("headerColumn"));

            resetStringWidth();
            //end header section

            // loop through project areas
            HashMap<String, Integer> areas=database.getProjectAreas(project.id);
            // Areas come out in HashMap iteration order, not in insertion or name order.
            for(Map.Entry<String, Integer> area : areas.entrySet()){
                project.area a=database.getArea(area.getValue());

                printStringSectionTitle(a.area_name);

                boolean tableHeaderDrawn=false; //table header flag

                // loop through holes in selected area
                for (project.hole h: a.holes) {

                    // Each hole starts one blank line below the previous content.
                    y+=fontSize;

                    if(!tableHeaderDrawn) {
                        //header row for table of readings (added on first pass though of area)
                        spaceNeeded(fontSize *7);

                        // Reserving seven lines keeps the three-line table header on the same page
                        // as the first hole's reading. Columns 1–4 together hold the target
                        // caption, while the ambient and in-hole labels each span a pair of the
                        // last four columns.
                        printStringWidthLeftAlign(project.set_point==0 ? "" : context.getString(R.string.targetRH)+": "+project.set_point, columnDict.get("column1")+columnDict.get("column2")+columnDict.get("column3")+columnDict.get("column4"));
                        printStringWidthRightAlign(context.getString(R.string.ambient),columnDict.get("column5")+columnDict.get("column6"));
                        printStringWidthRightAlign(context.getString(R.string.inHole),columnDict.get("column7")+columnDict.get("column8"));
                        resetStringWidth();

                        x+=columnDict.get("column1")+columnDict.get("column2")+columnDict.get("column3")+columnDict.get("column4");
                        printStringWidthRightAlign("RH",columnDict.get("column5"));
                        printStringWidthRightAlign("Ta",columnDict.get("column6"));
                        printStringWidthRightAlign("RHis",columnDict.get("column7"));
                        printStringWidthRightAlign("Tis",columnDict.get("column8"));
                        resetStringWidth();

                        x+=columnDict.get("column1")+columnDict.get("column2")+columnDict.get("column3")+columnDict.get("column4");
                        printStringWidthRightAlign("(%)",columnDict.get("column5"));
                        printStringWidthRightAlign("(\u00B0"+project.units+")",columnDict.get("column6"));
                        printStringWidthRightAlign("(%)",columnDict.get("column7"));
                        printStringWidthRightAlign("(\u00B0"+project.units+")",columnDict.get("column8"));
                        resetStringWidth();

                        tableHeaderDrawn=true;
                    }

                    // Holes with a set point need an extra line for the pass/fail icon. A reading
                    // passes only when probe_rh is non-empty and below the set point, so an
                    // unmeasured hole shows the fail icon. For example, with set point 75, "72.5"
                    // passes and "80" fails.
                    if(project.set_point==0) {
                        spaceNeeded(fontSize *4);
                    }else {
                        spaceNeeded(fontSize * 5);

                        if(!h.probe_rh.equals("") && Float.valueOf(h.probe_rh)<project.set_point){
                            printImageWidth("pa2_pass.png", columnDict.get("column1"));
                        }else {
                            printImageWidth("pa2_fail.png", columnDict.get("column1"));
                        }
                        resetStringWidth();
                    }

                    printStringWidthLeftAlign(context.getString(R.string.location)+":", columnDict.get("column1"));
                    printStringWidthLeftAlign(h.location, columnDict.get("column2"));

                    printStringWidthLeftAlign(context.getString(R.string.measured)+":", columnDict.get("column3"));
                    printStringWidthLeftAlign(h.time_measured, columnDict.get("column4"));

                    printStringWidthRightAlign(h.ambient_rh, columnDict.get("column5"));
                    printStringWidthRightAlign(h.ambient_ta, columnDict.get("column6"));
                    printStringWidthRightAlign(h.probe_rh, columnDict.get("column7"));
                    printStringWidthRightAlign(h.probe_ta, columnDict.get("column8"));

                    resetStringWidth();

                    // Grey bands go under every other detail row, before that row's text is
                    // printed.
                    readingGreyBox(fontSize);
                    printStringWidthLeftAlign(context.getString(R.string.drilled)+":", columnDict.get("column1"));
                    printStringWidthLeftAlign(h.time_drilled, columnDict.get("column2"));

                    printStringWidthLeftAlign(context.getString(R.string.instrument)+":", columnDict.get("column3"));
                    printStringWidthLeftAlign("PosiTector CMMIS", columnDict.get("column4"));
                    resetStringWidth();

                    printStringWidthLeftAlign(context.getString(R.string.depth)+":", columnDict.get("column1"));
                    printStringWidthLeftAlign(h.depth, columnDict.get("column2"));

                    printStringWidthLeftAlign(context.getString(R.string.serialNumber)+":", columnDict.get("column3"));
                    printStringWidthLeftAlign(h.probe_sn+"", columnDict.get("column4"));
                    resetStringWidth();

                    readingGreyBox(fontSize);
                    printStringWidthLeftAlign(context.getString(R.string.inHole)+":", columnDict.get("column1"));
                    printStringWidthLeftAlign(h.timeElapsed()+" hours", columnDict.get("column2"));

                    printStringWidthLeftAlign(h.probe_last_cal.equals("") ? "" : context.getString(R.string.lastCal)+":", columnDict.get("column3"));
                    printStringWidthLeftAlign(h.probe_last_cal, columnDict.get("column4"));
                    resetStringWidth();

                    // The note's height is measured without printing so it can move to the next
                    // page as a whole. An empty note still prints an empty string, which takes one
                    // blank line.
                    spaceNeeded(printString(h.note, pageLeft, pageLeft+columnDict.get("column1")+columnDict.get("column2")+columnDict.get("column3")+columnDict.get("column4"), false));
                    printString(  h.note.equals("") ? "" : context.getString(R.string.notes)+": "+h.note, pageLeft, pageLeft+columnDict.get("column1")+columnDict.get("column2")+columnDict.get("column3")+columnDict.get("column4"), true);
                }

                //draw area floor plan
                if(getBooleanConfig("pdfBPicture")){
                    // The floor plan is drawn at the area's own pixel size: white background,
                    // one-pixel black border, then the optional picture and hole markers on top.
                    Bitmap bitmap = Bitmap.createBitmap(a.width,a.height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, a.width, a.height, paint);

                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(0, 0, a.width-1, a.height-1, paint);

                    if(!a.picture.equals("")) {
                        System.out.println("size:"+a.width+","+a.height);
                        byte[] decodedString = Base64.decode(a.picture, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        //draw rescaled floor plan
                        int w=0,h=0;
                        // Scales along whichever side is relatively larger so the whole picture
                        // fits, then centres it. For example, an 800×400 picture in a 400×300 area
                        // scales by width to 400×200 and is offset 50 pixels down.
                        if((float)decodedByte.getWidth()/a.width > (float)decodedByte.getHeight()/a.height){ //scale by width
                            w=a.width;
                            h=a.width*decodedByte.getHeight()/decodedByte.getWidth();
                        }else{ //scale by height
                            h=a.height;
                            w=a.height*decodedByte.getWidth()/decodedByte.getHeight();
                        }
                        // These local x and y shadow the cursor fields only inside this block; the
                        // field y is used again further down.
                        int x=(a.width-w)/2;
                        int y=(a.height-h)/2;
                        canvas.drawBitmap(decodedByte, new Rect(0, 0, decodedByte.getWidth(), decodedByte.getHeight()), new Rect(x,y,x+w,y+h),  null);

                    }

                    //draw hole points
                    for (project.hole h: a.holes) {
                        canvas.drawBitmap(drawHole(h,project.set_point),h.x,h.y,null);
                    }

                    //print bitmap to pdf
                    float scale=getIntConfig("batchPictureSize")/10f;

                    // The PDF width is batchPictureSize / 10 × 72 points, and the height keeps the
                    // bitmap's aspect ratio. For example, a setting of 50 gives 360 points, and a
                    // 400×300 bitmap then gets 270 points of height.
                    float width=(float)72*scale;
                    int height= (int) (width*bitmap.getHeight()/bitmap.getWidth());

                    // The page is turned only if the whole picture would not fit. x centres it
                    // inside the content width, measured from pageLeft.
                    spaceNeeded(height);
                    int x=(int) (pageWidth-width)/2;

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    Image picture = Image.getInstance(stream.toByteArray());

                    picture.scaleAbsolute(width,height);
                    picture.setAbsolutePosition(pageLeft+x, pageHeight-y-height);

                    // document.add uses the absolute position set above, and the cursor is then
                    // moved past the picture plus one line.
                    document.add(picture);

                    y+=height+fontSize;
                }
            }

            //end
            long endTime   = System.nanoTime();
            // Whole seconds, because the nanosecond difference uses integer division.
            System.out.println("TIME taken overall was "+((endTime - startTime)/1000000000));

            // Closing the document completes the PDF in the output stream; on the exception path
            // it is never reached.
            document.close();
            time("exiting");
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }

    }
    
    /**
     * A missing key defaults to true, so unset options such as sectionPageBreak or
     * footerPageNumber count as on. Any present value other than "true", ignoring case, is false.
     */
    private boolean getBooleanConfig(String key){
        
        if(configDict.containsKey(key)){
            return Boolean.valueOf(configDict.get(key));
        }
        
        String def= configDict.get(key);
        
        if(def!=null){
            return Boolean.valueOf(def);
        }else{
            return true;
        }
       
    }

    /**
     * A missing key gives "", which the callers treat as "not set", for example no header text, or
     * default alignment.
     */
    private String getStringConfig(String key){
        
        if(configDict.containsKey(key)){
            return configDict.get(key);
        }
        
        String def= configDict.get(key);
        
        if(def!=null){
            return def;
        }else{
            return "";
        }
       
    }

    /**
     * A missing key gives 12, which is used for font sizes, margins and picture sizes alike. A
     * non-numeric value throws NumberFormatException.
     */
    private Integer getIntConfig(String key){

        if(configDict.containsKey(key)){
            return Integer.valueOf(configDict.get(key));
        }

        String def= configDict.get(key);

        if(def!=null){
            return Integer.valueOf(def);
        }else{
            return 12;
        }

    }

    /**
     * Prints seconds since the previous call and then resets the reference point, so each report
     * covers one step.
     */
    private void time(String msg){
        long current_time=System.nanoTime();
        System.out.println(String.format("TIME taken by %s was %.2f",msg,(float)(current_time-timestamp)/1000000000));
        timestamp=current_time;
    }



    /**
     * Builds a 200×200 marker for a hole: a coloured disc, a stage icon in the lower middle, the
     * reading near the top and the probe name below it. The caller draws it with its top-left
     * corner at the hole's x, y.
     */
    Bitmap drawHole(project.hole hole, int set_point){
        Bitmap bitmap = Bitmap.createBitmap((int) BITMAP_SIZE, (int) BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        String status= "---";

        // A hole shows "---" until it has a measurement time; after that it shows probe_rh.
        if(!hole.time_measured.equals("")){
            status=hole.probe_rh;
        }

        Paint paint = new Paint();

        // Without a set point every disc is black. With one, measured holes are green below the
        // set point and red otherwise, while unmeasured holes keep Paint's default colour.
        if(set_point==0){
            paint.setColor(Color.BLACK);

        }else if(!status.equals("---")){
            if(Float.valueOf(status)<set_point) {
                paint.setColor(Color.argb(0xff, 0, 200, 0));
            }else{
                paint.setColor(Color.RED);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(BITMAP_SIZE /2f, BITMAP_SIZE /2f, BITMAP_SIZE /2f, paint);        

        paint.setColorFilter(new ColorMatrixColorFilter(MapViewActivity.NEGATIVE));

        // Only the most advanced stage gets an icon: measured, then probed, then drilled. Each is
        // drawn into the same 72×72 box centred at x = 100.
        if(!hole.time_measured.equals("")){
            canvas.drawBitmap(BitmapFactory.decodeResource(MapViewActivity.context.getResources(), R.drawable.cmmis_check_mark), null, new Rect(64,124,136,196), paint);
        }else if(!hole.time_probed.equals("")){
            canvas.drawBitmap(BitmapFactory.decodeResource(MapViewActivity.context.getResources(), R.drawable.cmmis_down_arrow), null, new Rect(64,124,136,196), paint);
        }else if(!hole.time_drilled.equals("")){
            canvas.drawBitmap(BitmapFactory.decodeResource(MapViewActivity.context.getResources(), R.drawable.cmmis_drill_bit), null, new Rect(64,124,136,196), paint);
        }

        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(72);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is centred horizontally, with the reading at baseline 74 in size 72 and the name at
        // baseline 114 in size 32.
        float x = BITMAP_SIZE / 2;

        //first text
        canvas.drawText(status, x, 74,paint);

        //second text
        paint.setTextSize(32);
        // The probe is looked up by serial number. If the result is empty or "0", the serial
        // number is printed instead of a name.
        String name=database.queryForString("SELECT name FROM probe WHERE gage_sn="+hole.probe_sn,"name");
        canvas.drawText(name.equals("0") || name.equals("") ? ""+hole.probe_sn : name, x, 114,paint);//text

        return bitmap;
    }

}
