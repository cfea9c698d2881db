package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class pdfGenerator {
    BaseFont bf;
    HashMap<String, Integer> columnDict;
    // Configuration dictionary
    HashMap<String, String> configDict;
    Context context;
    Database database;
    Document document;
    int fontSize;
    int fontSizeHeader;
    int fontSizeSections;
    // Padding between sections
    int padding;
    // Bottom margin coordinate
    int pageBottom;
    float pageHeight;
    // Left margin coordinate
    int pageLeft;
    int pageNumber;
    // Right margin coordinate
    int pageRight;
    int pageStartY;
    // Top margin coordinate
    int pageTop;
    // Max width of content
    int pageWidth;
    private PdfWriter writer;
    int x;
    int y;
    AnnotatedImage annotationController = new AnnotatedImage();
    boolean batchNamed = false;
    String currentDate = "";
    long timestamp = 0L;

    public pdfGenerator(List<String> configLines, Context context, String databasePath) throws IOException, DocumentException {
        createPDFDocument(configLines, context, databasePath);
    }

    // Starts a new section either on a new page or after some padding, if the current page already has content.
    private void newPageCheck() {
        // pageStartY is where content begins below the header, so a larger y means this page
        // already holds content.
        if (y > pageStartY) {
            if (getBooleanConfig("sectionPageBreak")) {
                newPage();
            } else {
                y += padding;
            }
        }
    }

    private void newPage() {
        try {
            // The date is cleared so the next reading repeats it on the new page. The header must
            // run before pageStartY is taken, because it advances y past itself.
            document.newPage();
            currentDate = "";
            x = pageLeft;
            y = pageTop;
            pageHeader();
            pageFooter();
            pageStartY = y;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pageFooter() throws IOException {
        // Length from bottom of page to top of footer.
        float footerHeight = pageHeight - pageTop;
        // Counts pages as each footer is drawn, so the first page drawn shows 1.
        pageNumber++;
        if (getBooleanConfig("footerPageNumber")) {
            String pageString = pageNumber + "";
            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            cb.beginText();

            cb.setFontAndSize(bf, fontSize);
            cb.setColorFill(BaseColor.BLACK);
            cb.showTextAligned(cb.ALIGN_CENTER, pageString, pageLeft + (pageWidth / 2), pageHeight - footerHeight, 0);

            cb.endText();
            cb.restoreState();
        }
        PdfContentByte canvas = writer.getDirectContent();
        LineSeparator underline = new LineSeparator();
        underline.drawLine(canvas, pageLeft, pageRight, pageHeight - footerHeight + fontSize);
    }

    private void pageHeader() throws IOException {
        String headerImagePath;
        String headerText = getStringConfig("headerText");
        getStringConfig("headerPicture");
        // Space taken by the header text
        int headerEndY = 0;
        // Space taken by the header image
        int headerImageEndY = 0;

        if (!headerText.equals("")) {
            switch (getStringConfig("headerTextAlign")) {
                case "center":
                    printAtCoordinatesWithSize(pageLeft + (pageWidth / 2), pageHeight - y - fontSizeHeader, headerText, fontSizeHeader, Element.ALIGN_CENTER);
                    break;
                case "right":
                    printAtCoordinatesWithSize(pageRight, pageHeight - y - fontSizeHeader, headerText, fontSizeHeader, Element.ALIGN_RIGHT);
                    break;
                default:
                    printAtCoordinatesWithSize(pageLeft, pageHeight - y - fontSizeHeader, headerText, fontSizeHeader);
                    break;
            }
            // Here we set headerEndY. The font size and padding together are as much space as is needed to print the header text.
            headerEndY = fontSizeHeader + padding;
            // reset x after printing the header text
            x = pageLeft;
        }
        headerImagePath = context.getExternalFilesDir(null) + "/tempHeaderImage.jpeg";
        if (new File(headerImagePath).exists()) {
            try {
                Image baseHeaderImage = Image.getInstance(headerImagePath);
                // Scales the longer side to 7.2 points per unit of headerPictureSize. For example,
                // size 10 on a 400x200 image gives 0.18, so the image is drawn at 72x36.
                float scalePercentY = 7.2f * getIntConfig("headerPictureSize") / Math.max(baseHeaderImage.getWidth(), baseHeaderImage.getHeight());
                float scaledHeight = scalePercentY * baseHeaderImage.getHeight();
                float scaledWidth = scalePercentY * baseHeaderImage.getWidth();
                baseHeaderImage.scaleAbsolute(scaledWidth, scaledHeight);
                baseHeaderImage.setCompressionLevel(9);
                // The height of the header image is readily available from when we calculate the scale. We add padding manually.
                headerImageEndY = (int) scaledHeight + padding;
                switch (getStringConfig("headerPictureAlign")) {
                    case "center":
                        baseHeaderImage.setAbsolutePosition(pageLeft + (pageWidth - scaledWidth) / 2, pageHeight - y - scaledHeight);
                        break;
                    case "right":
                        baseHeaderImage.setAbsolutePosition(pageRight - scaledWidth, pageHeight - y - scaledHeight);
                        break;
                    default:
                        baseHeaderImage.setAbsolutePosition(pageLeft, pageHeight - y - scaledHeight);
                        break;
                }

                writer.getDirectContent().addImage(baseHeaderImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // We step down from the top of the page by the full height of the header
        y += Math.max(
                headerImageEndY,
                headerEndY
        );
        // we need to print a line under the report header.
        PdfContentByte canvas = writer.getDirectContent();
        LineSeparator underline = new LineSeparator();
        // The line is drawn 3 points above the new cursor, inside the header's padding.
        underline.drawLine(canvas, pageLeft, pageRight, pageHeight - y + 3);
    }

    /**
     * Breaks the page when an element of this height would pass pageBottom. Returns true if it
     * did, leaving y just below the new header.
     */
    private boolean spaceNeeded(int elementHeight) {
        if (y + elementHeight > pageBottom) {
            newPage();
            return true;
        } else {
            return false;
        }
    }

    private void horizontalGap() {
        x += fontSize;
    }

    /**
     * y is counted downward from the top while PDF coordinates count upward, so callers pass
     * pageHeight - y - size to put the text's top at the cursor.
     */
    private void printAtCoordinatesWithSize(float xPos, float yPos, String completeText, int fontSizeTemp) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        cb.beginText();

        cb.setFontAndSize(bf, fontSizeTemp);
        cb.setColorFill(BaseColor.BLACK);
        cb.showTextAligned(cb.ALIGN_LEFT, completeText, xPos, yPos, 0);

        cb.endText();
        cb.restoreState();
    }

    private void printAtCoordinatesWithSize(float xPos, float yPos, String completeText, int fontSizeTemp, int alignmentVar) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        cb.beginText();

        cb.setFontAndSize(bf, fontSizeTemp);
        cb.setColorFill(BaseColor.BLACK);
        cb.showTextAligned(alignmentVar, completeText, xPos, yPos, 0);

        cb.endText();
        cb.restoreState();
    }

    private Float getStringWidth(String text) {
        return bf.getWidthPoint(text, fontSize);
    }

    private Float getStringWidth(String text, int fontSizeOverride) {
        return bf.getWidthPoint(text, fontSizeOverride);
    }

    /**
     * Moves down one line but leaves x unchanged.
     */
    private void printString(String text) {
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize);
        y += fontSize;
    }

    /**
     * Draws at x, then advances x by the column width.
     */
    private void printStringWidthLeftAlign(String text, int spacing) {
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize);
        x += spacing;
    }

    /**
     * Advances first, so the text ends at the right edge of its column.
     */
    private void printStringWidthRightAlign(String text, int maxWidth) {
        x += maxWidth;
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize, Element.ALIGN_RIGHT);
    }

    /**
     * The icon is read from the app assets and fitted into a fontSize square whose right edge is
     * the new x. It is lowered 2 points so it lines up with the text baseline.
     */
    private void printImageWidth(String fileName, int maxWidth) {
        x += maxWidth;
        try {
            Bitmap bitmapImage =(BitmapFactory.decodeStream(context.getAssets().open(fileName)));
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image cellImage = Image.getInstance(stream.toByteArray());
            cellImage.scaleToFit(fontSize, fontSize);
            cellImage.setAbsolutePosition(x - fontSize, pageHeight - y - fontSize - 2);
            cellImage.setCompressionLevel(9);
            writer.getDirectContent().addImage(cellImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a full-width box, starting 2 points below the cursor, with the same offset as the
     * section divider. Black fill is restored afterward so later text isn't tinted.
     */
    private void readingIgnoredBox(int height) {
        PdfContentByte cb = writer.getDirectContent();
        Rectangle rect = new Rectangle(
                pageLeft,
                pageHeight - y - 2,
                pageRight,
                Math.min(
                        pageHeight - y - 2 - height,
                        pageBottom
                )
        );
        rect.setBackgroundColor(BaseColor.LIGHT_GRAY);
        cb.rectangle(rect);
        cb.closePathStroke();
        cb.setRGBColorFill(0,0,0);
    }

    private void readingGreyBox(int height) {
        PdfContentByte cb = writer.getDirectContent();
        Rectangle rect = new Rectangle(
                pageLeft,
                pageHeight - y - 2,
                pageRight,
                Math.min(
                        pageHeight - y - 2 - height,
                        pageBottom
                )
        );
        rect.setBackgroundColor(new BaseColor(230,230,230));
        cb.rectangle(rect);
        cb.closePathStroke();
        cb.setRGBColorFill(0,0,0);
    }

    /**
     * Starts the next row at the left margin.
     */
    private void resetStringWidth() {
        y += fontSize;
        x = pageLeft;
    }

    private void printStringSectionTitle(String text) {
        // No divider is drawn when the title is the first thing on the page.
        if (y != pageStartY ) {
            PdfContentByte canvas = writer.getDirectContent();
            LineSeparator underline = new LineSeparator();
            underline.setLineColor(new BaseColor(230,230,230));
            underline.drawLine(canvas, pageLeft, pageRight, pageHeight - y - 2);
            canvas.setRGBColorFill(0,0,0);
        }
        try {
            printAtCoordinatesWithSize(x, pageHeight - y - fontSizeSections, text, fontSizeSections);
            y += fontSizeSections + padding;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the wrapped height, lines times fontSize. With display false it only measures, so
     * callers can size boxes before drawing. Null text measures 0.
     */
    private int printString(String text, int start, int maxEnd, boolean display) {
        int maxWidth = maxEnd - start;
        String Text = text;
        if (Text != null) {
            List<String> lines = new ArrayList<String>();

            try {
                String[] preParsedLines;
                String hardLine;
                preParsedLines = Text.split("\n");
                for (int i1 = 0; i1 < preParsedLines.length; i1++) {
                    // Lines that fit are kept whole. Wider ones are split at spaces.
                    if (getStringWidth(preParsedLines[i1]) > maxWidth) {
                        String soughtParam = " ";
                        String[] words = preParsedLines[i1].split(soughtParam);
                        hardLine = "";
                        for (int index = 0; index < words.length; index++) {
                            if (getStringWidth(hardLine + words[index]) > maxWidth) {
                                lines.add(hardLine);
                                hardLine = "";
                            }
                            // The trailing space is left out of the fit test above, so a line may
                            // end one space past maxWidth.
                            hardLine = hardLine + words[index] + " ";
                        }
                        lines.add(hardLine);
                    } else {
                        lines.add(preParsedLines[i1]);
                    }
                }
                if (display) {
                    for (int i = 0; i < lines.size(); i++) {
                        // Checked per line, so a long block can continue on the next page.
                        spaceNeeded(fontSize);
                        this.x = start;
                        // This is where we print actual text.
                        printString(lines.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lines.size() * fontSize;
        } else {
            return 0;
        }
    }

    /**
     * Uses the body font size for both text size and line height.
     */
    private int printStringRight(String text, int start, int maxEnd, boolean display) {
        return printStringRight(text, start, maxEnd, display, fontSize);
    }

    /**
     * spacing is both the font size and the line height of the drawn lines. A null text throws
     * inside the try and yields 0 lines.
     */
    private int printStringRight(String text, int start, int maxEnd, boolean display, int spacing) {
        int maxWidth = maxEnd - start;

        List<String> lines = new ArrayList<String>();

        try {
            String[] preParsedLines;
            String hardLine;
            preParsedLines = text.split("\n");
            for (int i1 = 0; i1 < preParsedLines.length; i1++) {
                if (getStringWidth(preParsedLines[i1]) > maxWidth) {
                    String soughtParam = " ";
                    String[] words = preParsedLines[i1].split(soughtParam);
                    hardLine = "";
                    for (int index = 0; index < words.length; index++) {
                        if (getStringWidth(hardLine + words[index]) > maxWidth) {
                            lines.add(hardLine);
                            hardLine = "";
                        }
                        hardLine = hardLine + words[index] + " ";
                    }
                    lines.add(hardLine);
                } else {
                    lines.add(preParsedLines[i1]);
                }
            }
            if (display) {
                for (int i = 0; i < lines.size(); i++) {
                    spaceNeeded(spacing);
                    // The width of the string needs to be adjusted when we right-align it.
                    // To right-align, we move the cursor the end of the drawable area, and move left by the length of the string printed.
                    this.x = (int) (maxEnd - getStringWidth(lines.get(i), spacing));
                    printAtCoordinatesWithSize(x, pageHeight - y - spacing, lines.get(i), spacing);
                    this.y += spacing;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines.size() * spacing;
    }

    public void companyInfo() {
        String companyInfo = getStringConfig("companyDetails");
        // An empty companyDetails value skips the block, so no padding or page break is added.
        if (!companyInfo.equals("")) {
            newPageCheck();
            printString(companyInfo, pageLeft, pageRight, true);
            if (getBooleanConfig("companyDetailsPageBreak")) {
                newPage();
            }
        }
    }
}
