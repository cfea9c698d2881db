package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.xy.DefaultTableXYDataset;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

/**
 * Each instance writes one file. The constructor performs the whole export, and the public methods
 * it calls share the cursor, font, page metrics and column widths held in the fields below, so
 * they only make sense between document.open and document.close in createPDFDocument.
 */
public class pdfGenerator {
    /**
     * Embedded Identity-H font created once in createPDFDocument; every text call and every width
     * measurement uses it, so the wrapping worked out with getStringWidth matches what is actually
     * drawn.
     */
    BaseFont bf;
    /**
     * Maps column keys to widths. Values are looked up by key for every cell. A key missing from
     * the map yields null, which throws NullPointerException where it is unboxed to an int, as in
     * the subtraction from pageRight.
     */
    HashMap<String, Integer> columnDict;
    // Configuration dictionary
    HashMap<String, String> configDict;
    /**
     * Android context used for assets, string resources and the external files directory where the
     * temporary chart and picture files are written.
     */
    Context context;
    /**
     * Taken from MainActivity.database at the start of createPDFDocument; supplies batches and
     * their readings by batch uid.
     */
    Database database;
    /**
     * Opened in createPDFDocument and closed there after the last batch; newPage is the only other
     * method that touches it.
     */
    Document document;
    /**
     * Also the height of one table row: printString, resetStringWidth and most spaceNeeded
     * estimates step y by this value, and the PDF font size uses the same number.
     */
    int fontSize;                           //Font height in pixels
    /**
     * Size of the optional header text, read from headerFontSize, or 12 when that key and its pdf
     * form are missing.
     */
    int fontSizeHeader;
    /**
     * Set to fontSize + 10 in createPDFDocument; a section title moves y down by this plus
     * padding.
     */
    int fontSizeSections;                   //Font height of section headers in pixels
    // Padding between sections
    int padding;                            //Distance between blocks in pixels
    // Bottom margin coordinate
    int pageBottom;
    /**
     * Full page height in points; pageHeight - y turns the top-down cursor into iText's bottom-up
     * coordinate.
     */
    float pageHeight;
    // Left margin coordinate
    int pageLeft;
    /**
     * Incremented by pageFooter on each newPage, so the first page is numbered 1.
     */
    int pageNumber;
    /**
     * Page width minus pageLeft, so the right margin equals the left one.
     */
    int pageRight;
    /**
     * Cursor y just below the header of the current page. y equal to it means nothing has been
     * drawn on the page yet; newPageCheck, printStringSectionTitle and the per-batch page break
     * test for this.
     */
    int pageStartY;
    // Top margin coordinate
    int pageTop;
    // Max width of content
    int pageWidth;
    /**
     * Writer bound to document; all text, rules and images go through getDirectContent, so they
     * sit at absolute positions instead of flowing.
     */
    private PdfWriter writer;
    /**
     * Horizontal cursor in points from the page's left edge. The column helpers add column widths
     * to it, and resetStringWidth returns it to pageLeft.
     */
    int x;
    /**
     * Grows downward from the top of the page; each drawing helper places its text at pageHeight -
     * y - size, so the text's top meets the cursor.
     */
    int y;                                  //Current y position on the Canvas
    /**
     * Adds stored annotation strokes to pictures before they are embedded; insertImage passes it a
     * key built from the batch uid and a sequence number.
     */
    AnnotatedImage annotationController = new AnnotatedImage();
    /**
     * Set by batchName on first use and cleared before each batch, so only the first section title
     * of a batch carries the batch name.
     */
    boolean batchNamed = false;
    /**
     * Date part of the last full timestamp printed. It is cleared on each new page and each batch,
     * so the first time shown there includes its date.
     */
    String currentDate = "";
    /**
     * System.nanoTime of the previous time() call. It starts at 0, so the first logged interval is
     * measured from the clock's arbitrary origin.
     */
    long timestamp = 0L;

    /**
     * Runs the entire export. On return the PDF at documentPath is written and closed; setup and
     * writing failures are printed and rethrown.
     */
    public pdfGenerator(List<String> batchIds, Context context, String documentPath) throws IOException, DocumentException {
        createPDFDocument(batchIds, context, documentPath);
    }

    // Starts a new section either on a new page or after some padding, if the current page already has content.
    private void newPageCheck() {
        if (y > pageStartY) {
            // A missing sectionPageBreak key, with no pdf form either, counts as true, so breaking
            // to a new page is the default behaviour.
            if (getBooleanConfig("sectionPageBreak")) {
                newPage();
            } else {
                y += padding;
            }
        }
    }

    /**
     * Opens a new page and redraws its running elements. Order matters: x and y go to the top-left
     * margin first, pageHeader draws from that y and leaves y below its rule, and pageStartY is
     * taken only after that.
     */
    private void newPage() {
        try {
            document.newPage();
            // Clearing the date makes the first timestamp on the new page print with its date.
            currentDate = "";
            x = pageLeft;
            y = pageTop;
            pageHeader();
            pageFooter();
            pageStartY = y;
        } catch (Exception e) {
            // Any failure is only logged; the cursor may then be partly reset, and the caller
            // carries on drawing.
            e.printStackTrace();
        }
    }

    private void pageFooter() throws IOException {
        // Length from bottom of page to top of footer.
        float footerHeight = pageHeight - pageTop;
        // Pages are counted whether or not the number is shown.
        pageNumber++;
        if (getBooleanConfig("footerPageNumber")) {
            String pageString = pageNumber + "";
            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            cb.beginText();

            cb.setFontAndSize(bf, fontSize);
            cb.setColorFill(BaseColor.BLACK);
            // pageHeight - footerHeight equals pageTop, so the number's baseline sits pageTop
            // points above the bottom edge and mirrors the top margin: with pageTop 72 it is 72
            // points up, centred on the content width.
            cb.showTextAligned(cb.ALIGN_CENTER, pageString, pageLeft + (pageWidth / 2), pageHeight - footerHeight, 0);

            cb.endText();
            cb.restoreState();
        }
        PdfContentByte canvas = writer.getDirectContent();
        LineSeparator underline = new LineSeparator();
        // The rule runs one fontSize above that baseline, at pageTop + fontSize (84 with pageTop
        // 72 and fontSize 12), and is drawn even when the number is off. With numbers on,
        // pageBottom leaves the lowest cursor position at 87 on that page, 3 points above the
        // rule.
        underline.drawLine(canvas, pageLeft, pageRight, pageHeight - footerHeight + fontSize);
    }

    private void pageHeader() throws IOException {
        String headerImagePath;
        // A missing headerText key gives an empty string, which skips the text block and leaves
        // headerEndY at 0.
        String headerText = getStringConfig("headerText");
        getStringConfig("headerPicture");
        // Space taken by the header text
        int headerEndY = 0;
        // Space taken by the header image
        int headerImageEndY = 0;

        if (!headerText.equals("")) {
            // Alignment picks the anchor: the middle of the content width for center, pageRight
            // for right, pageLeft otherwise. The baseline sits fontSizeHeader below the cursor, so
            // the top of the text meets y.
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
        // The header image is read from a fixed file in the external files directory. When that
        // file is absent no image is drawn, and only the text sets the header height.
        headerImagePath = context.getExternalFilesDir(null) + "/tempHeaderImage.jpeg";
        if (new File(headerImagePath).exists()) {
            try {
                Image baseHeaderImage = Image.getInstance(headerImagePath);
                // Scale so the longer side becomes headerPictureSize × 7.2 points. With size 10
                // (72 points), a 400×200 image scales by 0.18 to 72×36.
                float scalePercentY = 7.2f * getIntConfig("headerPictureSize") / Math.max(baseHeaderImage.getWidth(), baseHeaderImage.getHeight());
                float scaledHeight = scalePercentY * baseHeaderImage.getHeight();
                float scaledWidth = scalePercentY * baseHeaderImage.getWidth();
                baseHeaderImage.scaleAbsolute(scaledWidth, scaledHeight);
                baseHeaderImage.setCompressionLevel(9);
                // The height of the header image is readily available from when we calculate the scale. We add padding manually.
                headerImageEndY = (int) scaledHeight + padding;
                // The image's top edge is placed at the cursor, the same height as the text, so
                // text and image share one band instead of stacking.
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
        // pageHeight - y + 3 puts the rule 3 points above the new cursor, inside the padding that
        // closed the taller of the two blocks.
        underline.drawLine(canvas, pageLeft, pageRight, pageHeight - y + 3);
    }

    private boolean spaceNeeded(int elementHeight) {
        // Returns true only when it started a new page; table drawers use this to reprint their
        // column headings. elementHeight must cover the whole block about to be drawn, since
        // nothing checks again midway. Example: with pageBottom 705, y 690 and a 20-point row, 710
        // > 705, so a page starts.
        if (y + elementHeight > pageBottom) {
            newPage();
            return true;
        } else {
            return false;
        }
    }

    private void horizontalGap() {
        // One fontSize of space between a right-aligned label and its left-aligned value, as used
        // by batchInfo.
        x += fontSize;
    }

    private void printAtCoordinatesWithSize(float xPos, float yPos, String completeText, int fontSizeTemp) {
        // Draws one left-aligned line at absolute PDF coordinates. saveState/restoreState keep the
        // font and black fill from leaking into later drawing.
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
        // Same as the four-argument form, but with a caller-chosen iText alignment, so xPos is the
        // left edge, centre or right edge of the text.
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
        // Width in points of text at the body size; the wrapping code compares it with column
        // widths.
        return bf.getWidthPoint(text, fontSize);
    }

    private Float getStringWidth(String text, int fontSizeOverride) {
        // Width at another size; printStringRight measures each line at its spacing, so the right
        // alignment matches the size actually drawn.
        return bf.getWidthPoint(text, fontSizeOverride);
    }

    private void printString(String text) {
        // Prints one line at x with its top at the cursor and moves down one row; the caller is
        // responsible for x.
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize);
        y += fontSize;
    }

    private void printStringWidthLeftAlign(String text, int spacing) {
        // Left-aligned cell: the text starts at x, and x then moves past the column width, so text
        // wider than the column runs into the next one.
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize);
        x += spacing;
    }

    private void printStringWidthRightAlign(String text, int maxWidth) {
        // Right-aligned cell: x first moves to the column's right edge and the text ends there.
        // Consecutive calls therefore fill columns left to right, and the order of calls, not the
        // column key, fixes each cell's position.
        x += maxWidth;
        printAtCoordinatesWithSize(x, pageHeight - y - fontSize, text, fontSize, Element.ALIGN_RIGHT);
    }

    private void printImageWidth(String fileName, int maxWidth) {
        x += maxWidth;
        try {
            InputStream icon = context.getAssets().open(fileName);
            // The asset is decoded and re-encoded as PNG bytes so Image.getInstance can take it
            // from memory.
            Bitmap bitmapImage = BitmapFactory.decodeStream(icon);
            icon.close();
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image cellImage = Image.getInstance(stream.toByteArray());
            cellImage.scaleToFit(fontSize, fontSize);
            // x - fontSize puts the icon's left edge one icon width before the column's right
            // edge; the -2 drops it 2 points below the row's text baseline.
            cellImage.setAbsolutePosition(x - fontSize, pageHeight - y - fontSize - 2);
            cellImage.setCompressionLevel(9);
            writer.getDirectContent().addImage(cellImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readingIgnoredBox(int height) {
        // Shades a full-width band for an ignored reading. The band starts 2 points below the
        // cursor and reaches height points further down, and Math.min takes the lower of that edge
        // and the pageBottom value. Callers draw it before the row's text so the text lands on
        // top; the fill is reset to black afterwards so that text is not grey.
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
        // Same band in a paler grey, drawn behind every second visible row so long tables read as
        // stripes.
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

    private void resetStringWidth() {
        // Ends a table row: moves down one fontSize and returns x to the left margin. Rows with
        // calibration text rely on this after stepping y back by one row.
        y += fontSize;
        x = pageLeft;
    }

    private void printStringSectionTitle(String text) {
        // The light rule above the title is skipped when the title is the first thing below the
        // page header. The title is drawn at x, so callers must leave x at pageLeft.
        if (y != pageStartY ) {
            PdfContentByte canvas = writer.getDirectContent();
            LineSeparator underline = new LineSeparator();
            underline.setLineColor(new BaseColor(230,230,230));
            underline.drawLine(canvas, pageLeft, pageRight, pageHeight - y - 2);
            canvas.setRGBColorFill(0,0,0);
        }
        try {
            printAtCoordinatesWithSize(x, pageHeight - y - fontSizeSections, text, fontSizeSections);
            // The title, its size and the padding gap together form the section heading's height.
            y += fontSizeSections + padding;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int printString(String text, int start, int maxEnd, boolean display) {
        // Wraps text into lines no wider than maxEnd - start, optionally draws them from x =
        // start, and returns their height as lines × fontSize. With display false it only
        // measures; batchReadingsHeight uses that to size a row before drawing it.
        int maxWidth = maxEnd - start;
        // Null text takes no space and draws nothing.
        if (text != null) {
            List<String> lines = new ArrayList<String>();

            try {
                String[] preParsedLines;
                String hardLine;
                // Hard line breaks are kept, and each paragraph is wrapped on its own. An empty
                // string still gives one empty line, so it counts as one row.
                preParsedLines = text.split("\n");
                for (int i1 = 0; i1 < preParsedLines.length; i1++) {
                    // Only paragraphs wider than the column are split on spaces; shorter ones keep
                    // their exact spacing.
                    if (getStringWidth(preParsedLines[i1]) > maxWidth) {
                        String[] words = preParsedLines[i1].split(" ");
                        hardLine = "";
                        for (int index = 0; index < words.length; index++) {
                            // Greedy fill: a word joins the current line unless the line plus the
                            // word would be too wide, in which case the line is closed first. With
                            // maxWidth 100 and words 40 points wide, the third word would make
                            // about 126, so each line holds two words. Lines keep a trailing
                            // space, which is measured together with the next word.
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
                        // Room is checked for each line, so a long note can continue on the next
                        // page. x is set for every line because a page break moves it back to
                        // pageLeft.
                        spaceNeeded(fontSize);
                        this.x = start;
                        // This is where we print actual text.
                        printString(lines.get(i));
                    }
                }
            } catch (Exception e) {
                // Any failure is logged, and the height of the lines collected so far is still
                // returned.
                e.printStackTrace();
            }
            return lines.size() * fontSize;
        } else {
            return 0;
        }
    }

    private int printStringRight(String text, int start, int maxEnd, boolean display) {
        // Right-aligned wrap at the body font size, with one fontSize per line.
        return printStringRight(text, start, maxEnd, display, fontSize);
    }

    private int printStringRight(String text, int start, int maxEnd, boolean display, int spacing) {
        // Like printString, but every line ends at maxEnd, and spacing is both the font size and
        // the row height. Wrapping is measured at fontSize, while the right alignment uses the
        // width at spacing. Returns lines × spacing.
        int maxWidth = maxEnd - start;

        List<String> lines = new ArrayList<String>();

        try {
            String[] preParsedLines;
            String hardLine;
            preParsedLines = text.split("\n");
            for (int i1 = 0; i1 < preParsedLines.length; i1++) {
                if (getStringWidth(preParsedLines[i1]) > maxWidth) {
                    String[] words = preParsedLines[i1].split(" ");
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
                    // Room is checked per line, so wrapped text may break across pages.
                    spaceNeeded(spacing);
                    // The width of the string needs to be adjusted when we right-align it.
                    // To right-align, we move the cursor the end of the drawable area, and move left by the length of the string printed.
                    this.x = (int) (maxEnd - getStringWidth(lines.get(i), spacing));
                    printAtCoordinatesWithSize(x, pageHeight - y - spacing, lines.get(i), spacing);
                    this.y += spacing;
                }
            }
        } catch (Exception e) {
            // A null text fails at split, is logged, and yields 0 because no lines were collected.
            e.printStackTrace();
        }
        return lines.size() * spacing;
    }

    public void companyInfo() {
        // Prints the companyDetails text across the full width as its own section; an empty or
        // missing value prints nothing. With companyDetailsPageBreak on, the rest of the report
        // starts on a new page.
        String companyInfo = getStringConfig("companyDetails");
        if (!companyInfo.equals("")) {
            newPageCheck();
            printString(companyInfo, pageLeft, pageRight, true);
            if (getBooleanConfig("companyDetailsPageBreak")) {
                newPage();
            }
        }
    }

	/**
	 * Draws one line chart comparing the chosen value number across batches of one report type,
	 * one series per batch, with the reading position as x. It does nothing unless jobCompareChart
	 * is on and at least two batches match.
	 */
	public void batchChartComparison(String chartTitle, List<batch> uidList, String _axisTitle, int valueNo, String reportType) throws IOException{
		if(getBooleanConfig("jobCompareChart")){
			List<String> _uidList = new ArrayList<String>();
			List<String> _uids = new ArrayList<String>();
			for(int i=0; i<uidList.size(); i++){
				// probe.reportType decides which batches belong together. Names are collected
				// alongside uids in the same order so the legend labels match.
				if(probe.reportType(uidList.get(i).probe_type, uidList.get(i).vpr, uidList.get(i).batch_defn).equals(reportType)){
					_uidList.add(uidList.get(i).batch_uid);
					_uids.add(uidList.get(i).batch_name);
				}
			}
			if(_uidList.size()>1){
				this.newPageCheck();
				XYSeriesCollection collection = new XYSeriesCollection();
				String axisTitle = _axisTitle;
				boolean firstRun = true;
				// min and max are seeded from the first reading of the first batch with data,
				// whatever its value number or ignored flag, and then widen with every plotted
				// value.
				float minValue = 0;
				float maxValue = 0;
				for (int i=0; i<_uidList.size(); i++){
					List<reading> readings = database.getReadings(_uidList.get(i));
					// A batch with fewer than two readings gets no series and is left out of the
					// legend.
					if(readings.size()>1){
						final XYSeries series = new XYSeries(_uids.get(i));
						float value = Float.valueOf(readings.get(0).valueNoLocale());
						if(firstRun){
							// The axis title takes its unit from the first batch with data only.
							axisTitle+=" ("+readings.get(0).units()+")";
							minValue = value;
							maxValue = value;
							firstRun = false;
						}
						for(int r=0; r<readings.size(); r++){
							// Only readings of the requested value number that are not ignored are
							// plotted. x is r + 1, the position in the batch's full reading list,
							// so skipped readings leave gaps.
							if(readings.get(r).value_no==valueNo && !Boolean.valueOf(readings.get(r).ignored)){
								value = Float.valueOf(readings.get(r).valueNoLocale());
								if(value<minValue){
									minValue = value;
								}
								if(value>maxValue){
									maxValue = value;
								}
								series.add(r+1, value);
							}
						}
						// A batch whose name is already a series key gets its timestamp appended,
						// so each legend entry is distinct.
						for (int s=0; s<collection.getSeriesCount();s++) {
							if(collection.getSeries(s).getKey().equals(series.getKey())){
								series.setKey(series.getKey()+" ("+database.getBatchSmall(_uidList.get(i)).timestamp+")");
							}
						}
						collection.addSeries(series);
					}
				}
				//if no series produced, stop
				if(firstRun){
					return;
				}
				AFreeChart chart = ChartFactory.createXYLineChart(
						chartTitle,
						context.getString(R.string.readingNumber),
						axisTitle,
						collection,
						PlotOrientation.VERTICAL,
						true,
						true,
						false
					);
				// 10% headroom on each side, with +1 so a flat series still gets a range: min 100
				// and max 140 give 4.1, so the axis runs from 95.9 to 144.1. This local padding
				// hides the field; the this.padding uses below are the layout gap.
				float padding = ((maxValue-minValue)+1)*0.1f;
				chart.getXYPlot().getRangeAxis().setRange(minValue-padding, maxValue+padding);
				// Integer ticks on x, because the axis counts readings.
				chart.getXYPlot().getDomainAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				chart.getLegend().setPosition(RectangleEdge.RIGHT);
				chart.setBackgroundPaintType(new SolidColor(Color.WHITE));
				// The chart is chartSize × 7.2 points tall (chartSize 40 gives 288), and the
				// bitmap is as many pixels wide as the content width is in points.
				int height = (int) (getIntConfig("chartSize")*7.2f);
				int width = pageWidth;
				// RGB_565 has no alpha channel; the white background paint set above fills the
				// whole bitmap.
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				RectShape r = new RectShape();
				r.setRect(0, 0, width, height);
				chart.draw(canvas, r);
				
				//start drawing
				this.spaceNeeded(this.padding+height);
				try{
					this.y+=this.padding;
					Image image;
					// Every chart reuses the same temp.png path; each chart is written and read
					// back before the next one overwrites it.
					String imageName = context.getExternalFilesDir(null) + "/temp.png";
					System.out.println("IMAGE:"+imageName);
					FileOutputStream fos = new FileOutputStream(imageName);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					image = Image.getInstance(imageName);
					// Height is set to the rendered size; width keeps the loaded image's own
					// width.
					image.scaleAbsolute(image.getWidth(), height);
					image.setCompressionLevel(9);
					// The lower-left corner at pageHeight - y - height puts the image's top at the
					// padded cursor.
					image.setAbsolutePosition(this.pageLeft , this.pageHeight - this.y - height);
					writer.getDirectContent().addImage(image);
					this.y += height + this.padding;
				}catch(Exception e){
					e.printStackTrace();
				}
				//end drawing
			}
		}
	}
	
	//print name once for joined batch
	public String batchName(String batchName){
		// Returns the name on the first call after batchNamed is cleared, and an empty string
		// after that. Callers that add a trailing space to the name therefore get titles such as
		// the bare Readings heading for later sections of the batch.
		if(!batchNamed){
			batchNamed = true;
			return batchName;
		}else{
			return("");
		}
	}
	
	public void jobStatistics3(String reportTitle, List<batch> uidList){
		// Prints one statistics row per kind of value, pooled across all the given batches:
		// readings with the same label and unit from different batches are counted together.
		this.newPageCheck();
		// Reserves the title, the heading row and its padding, so the heading is not left alone at
		// the foot of a page.
		spaceNeeded(fontSizeSections+(fontSize*2)+padding);
		this.printStringSectionTitle(reportTitle+" "+context.getString(R.string.statistics));
		// Heading: columns 1 and 2 stay blank, then count, mean, standard deviation, minimum and
		// maximum; the arrows mark minimum and maximum.
		this.printStringWidthRightAlign("", columnDict.get("statsColumn1"));
		this.printStringWidthRightAlign("", columnDict.get("statsColumn2"));
		this.printStringWidthRightAlign("#",columnDict.get("statsColumn3"));
		this.printStringWidthRightAlign("x",columnDict.get("statsColumn4"));
		this.printStringWidthRightAlign("\u03c3",columnDict.get("statsColumn5"));
		this.printStringWidthRightAlign("\u2193",columnDict.get("statsColumn6"));
		this.printStringWidthRightAlign("\u2191",columnDict.get("statsColumn7"));
		this.resetStringWidth();
		this.y+=padding;
		
		// LinkedHashMap keeps the rows in the order each group is first met across the batches.
		LinkedHashMap<String, ArrayList<reading>> dict = new LinkedHashMap<String, ArrayList<reading>>();
		for(batch batch : uidList){
			String[] labels = batch.batchLabels();
			List<reading> readings = database.getReadings(batch.batch_uid);
			for(reading reading : readings){
				// Readings without units, with a blank label or labelled Duration are left out of
				// the pooled statistics. labels must have an entry for every value_no used by the
				// batch's readings.
				if(!reading.units().equals("") && !labels[reading.value_no].equals("") && !labels[reading.value_no].equals("Duration")){
					// Key example: label Ta with unit °C gives "Ta (°C)", and a reading with the
					// same key from another batch joins this list.
					String key = labels[reading.value_no]+" ("+reading.units()+")";
					if(!dict.containsKey(key)){
						dict.put(key, new ArrayList<reading>());
					}
					dict.get(key).add(reading);
				}
			}
		}
		for (Map.Entry<String, ArrayList<reading>> pair : dict.entrySet()) {
			ArrayList<reading> readings = pair.getValue();
			if(readings.size()>0){
				jobStatisticsByType3(pair.getKey(),readings);
			}
		}
	}
	
	public void jobChart3(String chartTitle, List<batch> uidList) throws IOException{
		// Draws the multi-batch charts when any of the three chart flags is on. Each pooled kind
		// of value gets a readings chart via batchChartGen, and with jobCompareChart on, per-type
		// comparison charts follow.
		if(getBooleanConfig("jobCharts") || getBooleanConfig("jobHist") || getBooleanConfig("jobCompareChart")){
			LinkedHashMap<String, ArrayList<reading>> dict = new LinkedHashMap<String, ArrayList<reading>>();
			for(batch batch : uidList){
				String[] labels = batch.batchLabels();
				List<reading> readings = database.getReadings(batch.batch_uid);
				for(reading reading : readings){
					// Same grouping as jobStatistics3, except that Duration readings are kept
					// here.
					if(!reading.units().equals("") && !labels[reading.value_no].equals("")){
						String key = labels[reading.value_no]+" ("+reading.units()+")";
						if(!dict.containsKey(key)){
							dict.put(key, new ArrayList<reading>());
						}
						dict.get(key).add(reading);
					}
				}
			}
			
			for (Map.Entry<String, ArrayList<reading>> pair : dict.entrySet()) {
				ArrayList<reading> readings = pair.getValue();
				if(readings.size()>0){
					// The text before the opening parenthesis becomes the axis name, so "Ta (°C)"
					// yields "Ta " with its trailing space. Offset 0 and step 1 plot every reading
					// of the group in order.
					batchChartGen(chartTitle, pair.getKey().split("\\(")[0], 0, 1, readings, getBooleanConfig("jobCharts"), getBooleanConfig("jobHist"));
				}
			}
			
			if(getBooleanConfig("jobCompareChart")){
				//remove AT-A batches from the comparison list
				for(int i=uidList.size()-1; i>-1; i--){
					if(uidList.get(i).probe_type.equals("ata")){
						uidList.remove(i);
					}
				}
				// Four comparisons of value number 0, one per report type; batchChartComparison
				// skips any type with fewer than two matching batches.
				batchChartComparison(chartTitle, uidList, "PosiTector 6000 "+context.getString(R.string.thickness), 0, "6000");
				batchChartComparison(chartTitle, uidList, "PosiTector UTG "+context.getString(R.string.thickness), 0, "utg");
				batchChartComparison(chartTitle, uidList, "PosiTector SPG "+context.getString(R.string.surfaceProfile), 0, "spg");
				batchChartComparison(chartTitle, uidList, "PosiTector RTR "+context.getString(R.string.surfaceProfile), 0, "rtr");
			}
		}
	}
	
	public void jobStatisticsByType3(String type, List<reading> readings){
		// Prints one pooled row under the heading drawn by jobStatistics3; stats works out count,
		// mean, σ, minimum and maximum from the readings added to it.
		int prevYBatch = this.y;
		stats s = new stats();
		for(reading reading:readings){
			s.addReading(reading);
		}
		this.spaceNeeded(this.fontSize);
		// The label is indented by one fontSize inside column 1, and x is moved back afterwards,
		// so the right-aligned columns that follow stay under their headings.
		this.x+=fontSize;
		this.printStringWidthLeftAlign(type,columnDict.get("statsColumn1"));
		this.x-=fontSize;
		// Column 2 is left blank to match the empty heading cell.
		this.printStringWidthRightAlign("", columnDict.get("statsColumn2"));
		this.printStringWidthRightAlign(""+s.getCount(),columnDict.get("statsColumn3"));
		this.printStringWidthRightAlign(s.getMean(),columnDict.get("statsColumn4"));
		this.printStringWidthRightAlign(s.getStdev(),columnDict.get("statsColumn5"));
		this.printStringWidthRightAlign(s.getMin(),columnDict.get("statsColumn6"));
		this.printStringWidthRightAlign(s.getMax(),columnDict.get("statsColumn7"));
		this.resetStringWidth();
		// Padding follows the row only when the cursor has moved.
		if(this.y!=prevYBatch){
			this.y+=this.padding;
		}
	}
	
	public List<reading> jobBatchTypeFilter(List<batch> uidList, String reportType){
		// Collects every reading of the batches whose report type equals reportType, batch by
		// batch in list order; the result is empty when none match.
		List<String> _uidList = new ArrayList<String>();
		for(int i=0; i<uidList.size(); i++){
			if(probe.reportType(uidList.get(i).probe_type, uidList.get(i).vpr, uidList.get(i).batch_defn).equals(reportType)){
				_uidList.add(uidList.get(i).batch_uid);
			}
		}
		List<reading> readings = new ArrayList<reading>();
		for(int i=0; i<_uidList.size(); i++){
			readings.addAll(database.getReadings(_uidList.get(i)));
		}
		return readings;
	}
	
	public void batchInfo(batch batch){
		// Prints the batch details as label/value rows when <prefType>Info is on: label
		// right-aligned in infoColumn1, a fontSize gap, value left-aligned in infoColumn2.
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"Info")){
			this.newPageCheck();
			// Room for the title and five rows is reserved up front; the rtr3d block further down
			// makes its own check.
			this.spaceNeeded(this.fontSizeSections+(this.fontSize*5)+this.padding);
			this.printStringSectionTitle(batchName(batch.batch_name));
			this.printStringWidthRightAlign(context.getString(R.string.created)+":", columnDict.get("infoColumn1"));
			this.horizontalGap();
			this.printStringWidthLeftAlign(timeStamp(batch.timestamp), columnDict.get("infoColumn2"));
			this.resetStringWidth();
			// Report type ata shows only the gauge serial. The other types show the gauge serial
			// unless gage_type is CMMIS, then the probe type and probe serial.
			if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("ata")){
				this.printStringWidthRightAlign("PosiTest AT-A S/N:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.gagesn, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}else{
				if(!batch.gage_type.equals("CMMIS")){
					// WiEx gauges use a different serial label from the other gauge types.
					if(batch.gage_type.equals("WiEx")){
						this.printStringWidthRightAlign("PosiTector SmartLink S/N:", columnDict.get("infoColumn1"));
					}else{
						this.printStringWidthRightAlign("PosiTector Body S/N:", columnDict.get("infoColumn1"));
					}
					this.horizontalGap();
					this.printStringWidthLeftAlign(""+batch.gagesn, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
				// The 6000 and duplex report types add a model number to the probe name; the
				// others print the probe type after the shorter prefix.
				if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("6000") || probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("duplex")){
					this.printStringWidthRightAlign(context.getString(R.string.probeType)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign("PosiTector 6000 "+batch.probe_type, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}else{
					this.printStringWidthRightAlign(context.getString(R.string.probeType)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign("PosiTector "+batch.probe_type, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
				this.printStringWidthRightAlign(context.getString(R.string.probe)+" S/N:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.probe_sn, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			// A name made only of spaces counts as empty, so no CAL row is printed.
			if(batch.cal_name!=null && !batch.cal_name.replace(" ", "").equals("")){
				this.printStringWidthRightAlign("CAL:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.cal_name, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			// An emissivity row, set off by padding, appears only for the DPM-IR probe.
			if(batch.probe_type.equals("DPM-IR")){
				this.y+=this.padding;
				this.printStringWidthRightAlign(context.getString(R.string.emissivity)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(batch.emissivityDPMIR(), columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			// rtr3d batches add the filter rows parsed from batch_defn; room for five rows plus
			// padding is checked after the padding has been added.
			if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("rtr3d")){
				xmlParser xmlBatch = new xmlParser(batch.batch_defn);
				y+=padding;
				spaceNeeded((fontSize*5)+padding);
				// The tape grade is the part before "/" in the first linearised reading's attr. A
				// missing reading or attr is logged, and the label then stands without a value.
				try{
					this.printStringWidthRightAlign(context.getString(R.string.tapeGrade)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign(database.getRTRFirstReadingLinearize(batch.batch_uid).get(0).attr.split("/")[0], columnDict.get("infoColumn2"));
				}catch(Exception e){
					e.printStackTrace();
				}
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.orientation)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(xmlBatch.getString("orientation"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.shortFilter)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				// A cutoff below 0.000001 prints the none string. Otherwise the value is divided
				// by 1000 and printed in mm without trailing zeros: 2500 gives 2.5 mm and 800
				// gives 0.8 mm.
				this.printStringWidthLeftAlign((xmlBatch.getFloat("s_cutoff")<0.000001?context.getString(R.string.none):new BigDecimal(""+(xmlBatch.getFloat("s_cutoff")/1000.0f)).stripTrailingZeros().toPlainString()+" mm"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.cutoffFilter)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign((xmlBatch.getFloat("l_cutoff")<0.000001?context.getString(R.string.none):new BigDecimal(""+(xmlBatch.getFloat("l_cutoff")/1000.0f)).stripTrailingZeros().toPlainString()+" mm"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.discard)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				// discard uses the same zero test but prints the raw string, trimmed, with no
				// unit.
				this.printStringWidthLeftAlign((xmlBatch.getFloat("discard")<0.000001?context.getString(R.string.none):""+xmlBatch.getString("discard").trim()), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				// The c1 boundary row appears only when the batch has Rpc switched on.
				if(batch.valueOnRTR3D("Rpc")){
					this.printStringWidthRightAlign(context.getString(R.string.rpcBoundaryc1)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign(xmlBatch.getString("c1").trim()+" µm", columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
			}
		}
	}
	
	public void batchNote(batch batch){
		// Prints the batch note across the full width when <prefType>BNote is on and the note is
		// not empty; wrapping can carry it onto following pages.
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"BNote")){
			if(batch.note_text!=null && !batch.note_text.equals("")){
				this.newPageCheck();
				this.printString(batch.note_text, this.pageLeft, this.pageRight, true);
			}
		}
	}
	
	public void batchPicture(batch batch) throws IOException{
		// Embeds the batch picture centred and sized by batchPictureSize when <prefType>BPicture
		// is on. The annotation key is the batch uid followed by _-1, where readingPicture uses
		// the reading's seq_no instead.
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"BPicture")){
			if(!batch.picture.equals("")){
				this.newPageCheck();
				this.insertImage(batch.picture,batch.batch_uid+"_"+-1, false, true);
			}
		}
	}

    /**
     * Prints the summary statistics of a batch, preceded by its PA2, PSPC or SmartBatch parameters if it has any
     * @param batch         Batch to summarise
     */
    public void batchStatistics(batch batch) {
        // The enable key is <reportType>Summary, built from the report type rather than prefType.
        final String reportType = probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn);
        if(!this.getBooleanConfig(reportType + "Summary"))
            return;

        List<reading> readings = database.getReadings(batch.batch_uid);
        // A batch with no readings gets no summary at all.
        if(readings.size() < 1)
            return;

        // Parsed once and reused for the type 200 layer names and for every threshold test below.
        xmlParser parser = new xmlParser(batch.batch_defn);

        //get names for each value
        String[] valueNames;
        // valueNames is indexed by value number within a row; an empty name hides that value's row
        // in the per-value table.
        switch(reportType) {
            case "v2":
                valueNames = batch.v2labels();
                // readings.get(i) supplies the unit for value i, so the first row of readings must
                // hold values 0 to n-1 in order. A value without a unit, or labelled Duration,
                // gets an empty name and no row.
                for(int i = 0; i < valueNames.length; i++) {
                    if(readings.get(i).units().equals("") || valueNames[i].equals("Duration")) {
                        valueNames[i] = "";
                    } else {
                        valueNames[i] += " (" + readings.get(i).units() + ")";
                    }
                }
                break;
            case "6000stat":
                // Only the first of the five values per row is summarised.
                valueNames = new String[] {
                    context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")",
                    "",
                    "",
                    "",
                    "",
                };
                break;
            case "200":
                // One row per layer, named from Layer1Name, Layer2Name and so on in batch_defn;
                // these names carry no unit.
                valueNames = new String[batch.vpr.intValue()];
                for(int i = 0; i < batch.vpr.intValue(); i++)
                    valueNames[i] = parser.getString("Layer" + (i+1) + "Name");
                break;
            case "sst":
                valueNames = new String[] {context.getString(R.string.conductivity) + " \u03B3 (" + readings.get(0).units() + ")", ""};
                break;
            case "sst8":
                // Only values 5 and 6 (Δγ and ρA) are summarised, each with the unit of the
                // matching reading in the first row.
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

                // probe_type holds the probe name. SHD-A (ProbeType 59) is labelled HA, all others HD.
                if(batch.probe_type.equals("SHD-A"))
                    valueNames[0] = "HA (" + readings.get(0).units() + ")";
                else
                    valueNames[0] = "HD (" + readings.get(0).units() + ")";

                valueNames[1] = "";
                break;
            case "ata":
                // Report type ata prints no summary, not even the threshold blocks.
                return;
            case "dpm":
                valueNames = new String[6];
                valueNames[0] = "Ta (" + readings.get(0).units() + ")";
                valueNames[1] = "Ts (" + readings.get(1).units() + ")";
                valueNames[2] = "RH (" + readings.get(2).units() + ")";
                valueNames[3] = "Td (" + readings.get(3).units() + ")";
                valueNames[4] = "Ts-Td (" + readings.get(4).units() + ")";
                // Tw exists only with six values per row. With five, index 5 stays null, but the
                // per-value loop stops at vpr and never reads it.
                if(batch.vpr > 5)
                    valueNames[5] = "Tw (" + readings.get(5).units() + ")";
                break;
            case "dpma":
                valueNames = new String[7];
                // Each value keeps its slot but is named only when the batch has it switched on,
                // so values that are off get no row.
                valueNames[0] = batch.valueOn("Ta") ? "Ta (" + readings.get(0).units() + ")" : "";
                valueNames[1] = batch.valueOn("Ts") ? "Ts (" + readings.get(1).units() + ")" : "";
                valueNames[2] = batch.valueOn("RH") ? "RH (" + readings.get(2).units() + ")" : "";
                valueNames[3] = batch.valueOn("Td") ? "Td (" + readings.get(3).units() + ")" : "";
                valueNames[4] = batch.valueOn("Ts-Td") ? "Ts-Td (" + readings.get(4).units() + ")" : "";
                valueNames[5] = batch.valueOn("Tw") ? "Tw (" + readings.get(5).units() + ")" : "";
                valueNames[6] = batch.valueOn("v") ? "v (" + readings.get(6).units() + ")" : "";
                break;
            case "rtr3d":
                // Names come from util.rtrValueNames, and each is kept, with its rtr3d unit, only
                // if the batch has it switched on.
                valueNames = util.rtrValueNames(batch, readings);
                for(int i = 0; i < valueNames.length; i++) {
                    valueNames[i] = batch.valueOnRTR3D(valueNames[i]) ? valueNames[i] + " (" + readings.get(i).unitsRTR3D() + ")" : "";
                }
                break;
            case "rtr":
                valueNames = new String[2];
                // After line breaks are removed, the second "/" segment of attr names the measured
                // parameter.
                valueNames[0] = readings.get(0).attr.replace("\r", "").replace("\n", "").split("/")[1] + " (" + readings.get(0).units() + ")";
                // Pd is named only when there is a second reading; with one value per row the loop
                // never reaches index 1.
                if(readings.size() > 1)
                    valueNames[1] = "Pd (" + readings.get(1).units() + ")";
                break;
            case "spg":
                valueNames = new String[] {context.getString(R.string.surfaceProfile) + " (" + readings.get(0).units() + ")"};
                break;
            case "duplex":
                valueNames = new String[2];

                // One value per row is plain thickness; two values are labelled N and Zn, in that
                // order.
                if(batch.vpr <= 1)
                    valueNames[0] = context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")";
                else {
                    valueNames[0] = "N (" + readings.get(0).units() + ")";
                    valueNames[1] = "Zn (" + readings.get(1).units() + ")";
                }
                break;
            default:
                // Any other report type summarises a single thickness value.
                valueNames = new String[] {context.getString(R.string.thickness) + " (" + readings.get(0).units() + ")"};
        }

        //get stats for each value & each spot
        stats[] valueStats = new stats[batch.vpr];

        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            valueStats = new stats[database.getBatchSetCount(batch.batch_uid)];
        }

        // Every slot gets an empty stats object, so no later index reads a null entry.
        for(int i = 0; i < valueStats.length; i++) {
            valueStats[i] = new stats();
        }
        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            for(int i = 0; i < readings.size(); i++) {
                // set_no is used directly as the slot index, so it must be below getBatchSetCount.
                if(readings.get(i).value_no == 0) {
                    valueStats[readings.get(i).set_no].addReading(readings.get(i));
                }
            }
        } else {
            for(int i = 0; i < readings.size(); i++) {
                // Readings are stored row by row, so i % vpr is the value number: with vpr 3,
                // readings 0, 3, 6 and so on go to value 0, and 1, 4, 7 and so on to value 1.
                valueStats[i % batch.vpr].addReading(readings.get(i));
            }
        }

        newPageCheck();

        //print thresholds
        if(batch.batch_defn != null && !batch.batch_defn.equals("")) {
            // Only one parameter block is printed, chosen by the first key batch_defn defines:
            // PA2MIN, then SETPOINT, then READ_PER_SPT.
            if(!parser.getString("PA2MIN").equals("")) {
                // Room for the title and six parameter rows.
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
                    // Counts non-ignored readings, and those at or above the setpoint; the equal
                    // and the greater branch both count as good.
                    if (!Boolean.valueOf(readings.get(i).ignored)) {
                        float val = Float.valueOf(readings.get(i).value);
                        readingsTotal += 1;
                        if (val == setpoint)
                            readingsGood += 1;
                        else if (val > setpoint) {
                            readingsGood += 1;
                        }
                    }
                }

                // Room for the title and the three parameter rows that follow.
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
                spaceNeeded(fontSizeSections + (fontSize * 2));
                printStringSectionTitle(batchName(batch.batch_name + " ") + "PSPC Status");
                printStringWidthLeftAlign("Test 1 (% >= NDFT):", columnDict.get("statsColumn1"));
                // Percentage of good readings, e.g. 18 of 20 gives 90.0. Test 1 passes when it
                // reaches PCTUPPER.
                float percentGood = (float) readingsGood / readingsTotal * 100;
                printStringWidthRightAlign(String.format("%.1f", percentGood), columnDict.get("statsColumn2"));
                if (percentGood >= parser.getFloat("PCTUPPER"))
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                else
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                resetStringWidth();

                // Lowest allowed reading as a whole number: SETPOINT × PCTNLOWER / 100, truncated,
                // so 125 and 80 give 100.
                Integer test2result = (int) ((parser.getFloat("SETPOINT") / 100) * parser.getFloat("PCTNLOWER"));
                printStringWidthLeftAlign("Test 2 (Min >= " + test2result + "): ", columnDict.get("statsColumn1"));
                // Uses slot 0, which holds value 0 of a single-set batch, or the first set (s1) of
                // a batch split into sets.
                printStringWidthRightAlign(valueStats[0].getMin(), columnDict.get("statsColumn2"));
                if (valueStats[0].getMinVal() >= test2result)
                    printImageWidth("pa2_pass.png", columnDict.get("statsColumn7"));
                else
                    printImageWidth("pa2_fail.png", columnDict.get("statsColumn7"));
                resetStringWidth();
            }
            else if(!parser.getString("READ_PER_SPT").equals("")) {
                //SmartBatch parameters
                spaceNeeded(fontSizeSections + (fontSize * 8));
                // Eight Smart Batch rows follow; the room for them was reserved just above.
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
            // Gap between the parameter block and the summary table.
            y += padding;
        }

        //print title at top of next page
        spaceNeeded(fontSizeSections + (padding * 2) + fontSize * (batch.vpr + 1) * database.getBatchMaxSet(batch.batch_uid));

        // The room reserved just above covers the title, two paddings and (vpr + 1) × set count
        // rows, e.g. vpr 1 with 5 sets gives 10 rows, so a short summary is not split from its
        // title.
        printStringSectionTitle(batchName(batch.batch_name + " ") + context.getString(R.string.summary));
        // Heading cells: a blank label cell, count, mean, σ, then minimum and maximum as icons,
        // and PA2 or SB when those tests apply.
        printStringWidthRightAlign("", columnDict.get("statsColumn1"));
        printStringWidthRightAlign("#", columnDict.get("statsColumn2"));
        printStringWidthRightAlign("x", columnDict.get("statsColumn3"));
        printStringWidthRightAlign("\u03C3", columnDict.get("statsColumn4"));
        printImageWidth("min.png", columnDict.get("statsColumn5"));
        printImageWidth("max.png", columnDict.get("statsColumn6"));
        if(!parser.getString("PA2MIN").equals("")) {
            printStringWidthRightAlign("PA2", columnDict.get("statsColumn7"));
        }
        else if(!parser.getString("READ_PER_SPT").equals("")) {
            printStringWidthRightAlign("SB", columnDict.get("statsColumn7"));
        }
        resetStringWidth();
        y += padding;

        // A batch split into sets prints a batch row built from the set means and then one row per
        // set; otherwise there is one row per value.
        if(database.getBatchSetCount(batch.batch_uid) > 1) {
            int spotCount = valueStats.length;
            stats batchStats = new stats();
            for(int i = 0; i < spotCount; i++) {
                if(valueStats[i].count > 0) {
                    // The batch row treats each non-empty set's mean as one data point, so its
                    // count is the number of sets with readings and its σ is the spread between
                    // sets.
                    batchStats.addReading(valueStats[i].getMeanVal().floatValue(), valueStats[i].getMeanSig());
                }
            }

            printStringWidthLeftAlign(batch.batch_name, columnDict.get("statsColumn1"));
            printStringWidthRightAlign("" + batchStats.getCount(), columnDict.get("statsColumn2"));
            printStringWidthRightAlign(batchStats.getMean(), columnDict.get("statsColumn3"));
            printStringWidthRightAlign(batchStats.getStdev(), columnDict.get("statsColumn4"));
            printStringWidthRightAlign("" + batchStats.getMin(), columnDict.get("statsColumn5"));
            printStringWidthRightAlign("" + batchStats.getMax(), columnDict.get("statsColumn6"));
            // PA2 batch test: the mean of the set means must be at least PA2MIN, no more than
            // PA2MAX when that is non-zero, and the number of sets at least PA2SPOTS.
            if(!parser.getString("PA2MIN").equals("")) {
                Boolean pa2result = true;
                if(batchStats.getMeanVal() < parser.getFloat("PA2MIN")) {
                    pa2result = false;
                } else if(parser.getFloat("PA2MAX") != 0 && batchStats.getMeanVal() > parser.getFloat("PA2MAX")) {
                    pa2result = false;
                } else if(database.getBatchSetCount(batch.batch_uid) < parser.getFloat("PA2SPOTS")) {
                    pa2result = false;
                }
                if(pa2result) {
                    // Then every set with readings needs at least PA2READ readings and a mean
                    // between PA2MIN × PA2PMIN / 100 and PA2MAX × PA2PMAX / 100; with PA2MIN 100
                    // and PA2PMIN 80, a set mean of 79 fails the batch.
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
                // Smart Batch batch test: at least SPT_PER_BCH sets, and the mean of set means
                // inside B_MIN to B_MAX, where a B_MAX of 0 means no upper limit.
                if(batchStats.getCountVal() < parser.getFloat("SPT_PER_BCH")) {
                    pa2result = false;
                } else if(batchStats.getMeanVal() < parser.getFloat("B_MIN")) {
                    pa2result = false;
                } else if(parser.getFloat("B_MAX") != 0 && batchStats.getMeanVal() > parser.getFloat("B_MAX")) {
                    pa2result = false;
                } else {
                    for(int i = 0; i < database.getBatchMaxSet(batch.batch_uid); i++) {
                        if(valueStats[i].count > 0) {
                            // Each set needs READ_PER_SPT minus the low and high ignore counts,
                            // e.g. 5 - 1 - 1 = 3 readings, and a mean inside SPT_MIN to SPT_MAX;
                            // the first failing set ends the check.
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

            // Rows alternate: the pale band is drawn on every second printed set row, starting
            // with the second.
            Boolean isColoured = false;
            for(int i = 0; i < database.getBatchMaxSet(batch.batch_uid); i++) {
                if(valueStats[i].count > 0) {
                    // Each set row checks for room itself, unlike the per-value rows in the other
                    // branch, which rely on the earlier reservation.
                    spaceNeeded(fontSize);
                    if(isColoured) {
                        readingGreyBox(fontSize);
                    }
                    isColoured = !isColoured;

                    // Set rows are labelled s1, s2 and so on from the zero-based set number. Empty
                    // sets are skipped but keep their number, so the labels can jump.
                    printStringWidthLeftAlign("s" + (i + 1), columnDict.get("statsColumn1"));
                    printStringWidthRightAlign("" + valueStats[i].getCount(), columnDict.get("statsColumn2"));
                    printStringWidthRightAlign(valueStats[i].getMean(), columnDict.get("statsColumn3"));
                    printStringWidthRightAlign(valueStats[i].getStdev(), columnDict.get("statsColumn4"));
                    printStringWidthRightAlign("" + valueStats[i].getMin(), columnDict.get("statsColumn5"));
                    printStringWidthRightAlign("" + valueStats[i].getMax(), columnDict.get("statsColumn6"));
                    // The per-set pass mark repeats the per-set part of the batch test above, for
                    // this set alone.
                    if (!parser.getString("PA2MIN").equals("")) {
                        Boolean pa2result = true;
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
            // Loops over value numbers. Rows with an empty name are skipped and do not toggle the
            // shading.
            for(int i = 0; i < batch.vpr; i++) {
                //re-order dpm values: RH first, then Ta, then Ts
                int index = i;
                // For dpm, positions 0 to 2 show RH, Ta and Ts (values 2, 0 and 1), and the rest
                // keep their own order, matching the readings table.
                if (reportType.equals("dpm")) {
                    if (i == 0)
                        index = 2;
                    if (i == 1)
                        index = 0;
                    if (i == 2)
                        index = 1;
                }

                if (!valueNames[index].equals("")) {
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

    /**
     * Decodes a base64 picture, adds its stored annotations, and embeds it when write is true;
     * returns the vertical space used, padding + height + padding. inlineview true sizes the
     * picture by readingPictureSize and aligns it right; false sizes it by batchPictureSize and
     * centres it. With write false nothing is drawn and y is untouched, but the temp file is still
     * written and x ends at pageLeft.
     */
    private int insertImage(final String data, final String comment, final boolean inlineview, final boolean write) {
        // Base64.decode runs outside the try, so malformed input throws IllegalArgumentException
        // to the caller; readingPicture catches it.
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // The annotated bitmap is written as JPEG to a fixed temp file and read back, so iText
        // embeds the pixels with the annotations on them.
        String filename = context.getExternalFilesDir(null) + "/temp.jpeg";
        try {
            // Saving image; the strokes are drawn before the file is opened, so a failure leaves no open stream.
            bitmap = annotationController.getImageWithAnnotations(comment, bitmap);
            FileOutputStream fos = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();


            Image img = Image.getInstance(filename);


            float multfactor;
            if (inlineview) {

// Scale so the longer side matches the configured picture size
                multfactor = ((getIntConfig("readingPictureSize") * 7.2F) / Math.max(img.getWidth(), img.getHeight()));

                // Example: readingPictureSize 20 gives 144 points, so a 640×480 photo scales by
                // 0.225 to 144×108.
                img.scaleAbsolute(img.getWidth() * multfactor, img.getHeight() * multfactor);
                // Right edge flush with pageRight.
                x = (int) (pageRight - (img.getWidth() * multfactor));

            } else {
                multfactor = ((getIntConfig("batchPictureSize") * 7.2F) / Math.max(img.getWidth(), img.getHeight()));

                img.scaleAbsolute(img.getWidth() * multfactor, img.getHeight() * multfactor);
                // Centred in the content width: left edge at pageLeft plus half the unused width.
                x = (int) (pageLeft + ((pageWidth - img.getWidth() * multfactor) / 2));


            }


            if (write) {
                System.out.println("photo insert");
                // spaceNeeded may call newPage, which resets x to pageLeft, so the computed x is
                // saved and put back.
                int xStore = x;
                // Room is checked for the top padding and the image.
                spaceNeeded(padding + (int) (img.getHeight() * multfactor));
                x = xStore;
                y += padding;

                // Compression 0-9

                img.setCompressionLevel(9);

                // The lower-left corner at pageHeight - y - scaled height puts the image's top at
                // the padded cursor.
                img.setAbsolutePosition(x, pageHeight - y - (img.getHeight() * multfactor));
                writer.getDirectContent().addImage(img);


                // The cursor ends one padding below the image, so the total move is padding +
                // height + padding, the same as the value returned.
                y += padding + img.getHeight() * multfactor;
            }
            x = pageLeft;
            // batchReadingsHeight adds this value to a row's height when measuring with write
            // false.
            return (int) (padding + (img.getHeight() * multfactor) + padding);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 after any failure inside the try, which has already been logged.
        return 0;
    }

    /**
     * Embeds only readingInfo.picture, with the annotation key <batch uid>_<seq_no>. A null or
     * empty picture, or any failure, gives 0; with write false it only measures.
     */
    public int readingPicture(final reading readingInfo, final Boolean write) {

        int height = 0;

        try {

            if (readingInfo.picture != null && !readingInfo.picture.equals("")) {

                height += insertImage(readingInfo.picture, readingInfo.batch_uid + "_" + readingInfo.seq_no, true, write);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    /**
     * Formats Unix seconds as UTC in the form yyyy-MM-dd HH:mm:ss. The date is included only when
     * it differs from the previous call's date; otherwise only the time is returned, so readings
     * from one day show the date once per page and batch. Input that is not a number throws
     * NumberFormatException from Long.valueOf.
     */
    public String timeStamp(String timeStamp) {

        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Multiplied by 1000 because format takes milliseconds.
        String time = dateFormat.format(Long.valueOf(timeStamp) * 1000);

        String[] split = time.split(" ");
        if (split[0].equals(currentDate)) {

            return split[1];
        } else {
            currentDate = split[0];
            return time;
        }

    }

    /**
     * Prints one batch's readings table in the layout of its report type. Shared row rules: a row
     * is hidden only when its first reading is ignored and the Ignored key is true; its height is
     * measured with batchReadingsHeight before drawing, and a page break reprints the heading.
     * Ignored rows get a light grey band and every second row a pale one, and each row is followed
     * by its note and picture.
     */
    public void batchReadings(batch currentBatch){
        String reportType = probe.reportType(currentBatch.probe_type, currentBatch.vpr, currentBatch.batch_defn);
        // prefType supplies the stem of the configuration keys (Readings, Time, Notes, Pictures,
        // Ignored), while reportType picks the layout.
        String defaultPrefConfig = probe.prefType(currentBatch.probe_type, currentBatch.vpr);

        List<reading> readings = database.getReadings(currentBatch.batch_uid);
        Boolean greyBox = false;
        int r = 0;
        int s;

        // The batch's first timestamp always prints with its date.
        currentDate = "";

        // Nothing is printed unless <prefType>Readings is on and there is at least one reading.
        if(getBooleanConfig(defaultPrefConfig + "Readings") && readings.size() > 0) {
            switch (reportType) {
                case "v2":
                    int readingsPerRow = currentBatch.vpr;

                    //check if new page exists and create if needed
                    newPageCheck();

                    // Fewer than two sets gives one table; otherwise each set gets its own table,
                    // with the set label before its heading.
                    if (database.getBatchSetCount(currentBatch.batch_uid) < 2) {

                        //create table header
                        batchReadingsHeader(currentBatch, "", reportType, readings);


                        //for each reading
                        for (r = 0; r < readings.size() - (currentBatch.vpr - 1); r += currentBatch.vpr) {
                            // A row is vpr consecutive readings. The loop bound keeps r + vpr - 1
                            // inside the list, so a trailing partial row is dropped: 10 readings
                            // with vpr 3 give rows at 0, 3 and 6, and reading 9 is not shown.
                            reading reading = readings.get(r);

                            // The first reading of the row carries the ignored flag for the whole
                            // row.
                            if (!Boolean.valueOf(reading.ignored) || (Boolean.valueOf(reading.ignored) && !getBooleanConfig(defaultPrefConfig + "Ignored"))) {

                                //check if page needs a break
                                if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
                                    batchReadingsHeader(currentBatch, "", reportType, readings);


                                //if reading is ignored, draw box
                                if (Boolean.valueOf(reading.ignored))
                                    readingIgnoredBox(batchReadingsHeight(reading, defaultPrefConfig));
                                else if (greyBox)
                                    readingGreyBox(batchReadingsHeight(reading, defaultPrefConfig));
                                // The toggle also counts ignored rows, so the stripes keep their
                                // rhythm across them.
                                greyBox = !greyBox;

                                // Row numbers come from the position in the list and count hidden
                                // rows too, so hidden rows leave gaps in the numbering.
                                printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc" + readingsPerRow + "Index"));

                                // Each value uses the calc<vpr>Reading width; for vpr values,
                                // index, readings and time add up to the full 450-unit row.
                                for (int i = 0; i < readingsPerRow; i++)
                                    printStringWidthRightAlign(readings.get(r + i).value, columnDict.get("calc" + readingsPerRow + "Reading"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("calc" + readingsPerRow + "Time"));

                                resetStringWidth();
                                // The note and picture go below the row, after the cursor has
                                // moved down.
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
                                // Every set rescans the full reading list and keeps only the rows
                                // whose first reading has this set_no.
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

                                        // Set rows are numbered from 1 within the set, counting
                                        // hidden rows.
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

                            // Here the hide test reads the shdIgnored key.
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

                                // Two values per row, the HA/HD value and then the duration,
                                // matching the heading.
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
                                        if (spaceNeeded(batchReadingsHeight(reading, defaultPrefConfig)))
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

                                // Five values per row in calc5 widths; the heading names them x,
                                // σ, ↓, ↑ and n.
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
                // default sits in the middle of the switch, but Java still matches the explicit
                // labels below it first, so only report types without a case of their own land
                // here. One reading per row.
                case "6000":
                case "utg":
                default:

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

                                printStringWidthRightAlign(r + 1 + "", columnDict.get("6000Column1"));
                                printStringWidthRightAlign(reading.value, columnDict.get("6000Column2"));

                                if (getBooleanConfig(defaultPrefConfig + "Time"))
                                    printStringWidthRightAlign(timeStamp(reading.timestamp), columnDict.get("6000Column3"));

                                // The calibration text, split on "|", prints right-aligned in the
                                // last column ending at pageRight, one line per part.
                                // printStringRight has already moved y down by all its lines, so y
                                // steps back one row and resetStringWidth then lands just below
                                // the last line; batchReadingsHeight counts the same extra lines.
                                if (getBooleanConfig("calSetting")){
                                    printStringRight(reading.cal_adjustment.replace("|","\n"), pageRight - columnDict.get("6000Column4"), pageRight, true);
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

                            // Layer values go to 200Column2, 3 and 4 in turn; the time always uses
                            // 200Column5.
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

                            // sst reuses the shd widths for its two values and the time.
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

                            // The eight values per row are shown in heading order, not storage
                            // order: γ1 (r), γ2 (r+2), Δγ (r+5), ρA (r+6), duration (r+4), T1
                            // (r+1), T2 (r+3), volume (r+7).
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

                            // Duplex uses the rtr widths. The second value takes rtrColumn4's
                            // width directly after column 2, because x is cumulative and column 3
                            // is not used in this table.
                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("rtrColumn1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get("rtrColumn2"));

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

                    // With one value per row each row shows the value and its attribute text;
                    // otherwise rows are pairs of readings.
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

                                // Pd is printed before the attribute, so it takes a 75-unit slot
                                // after column 2 and the attribute the 100-unit slot after that,
                                // matching the heading order.
                                printStringWidthRightAlign(r / 2 + 1 + "", columnDict.get(reportType + "Column1"));
                                printStringWidthRightAlign(reading.value, columnDict.get(reportType + "Column2"));
                                printStringWidthRightAlign(readings.get(r+1).value, columnDict.get(reportType + "Column4"));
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
                    // Number of values switched on; it picks the calc<n> widths so the shown
                    // columns fill the row.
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

                            // valueNames[i] lines up with reading r + i; only values that are
                            // switched on are printed.
                            String[] valueNames = util.rtrValueNames(currentBatch, readings);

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

                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get(reportType + "Column1"));
                            // Columns in heading order RH, Ta, Ts, Td, Ts-Td come from storage
                            // indexes 2, 0, 1, 3 and 4.
                            printStringWidthRightAlign(readings.get(r+2).value, columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign(reading.value, columnDict.get(reportType + "Column3"));
                            printStringWidthRightAlign(readings.get(r+1).value, columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign(readings.get(r+3).value, columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign(readings.get(r+4).value, columnDict.get(reportType + "Column6"));

                            // With five values the Tw cell is printed empty, so the time column
                            // keeps its place.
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
                    // valueCount was declared in the rtr3d case; switch cases share one scope, so
                    // it is only assigned here.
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


                            // Same order as dpm, but each value appears only when switched on,
                            // with widths from calc<n> for n enabled values.
                            printStringWidthRightAlign(r / currentBatch.vpr + 1 + "", columnDict.get("calc" + valueCount + "Index"));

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
                        // Nine readings make one test, and the bound keeps r + 8 inside the list.
                        // Each test takes two text lines.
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

                            // First line: pressure (r), duration (r+1), dolly size (r+6), rate
                            // (r+7), result (r+3) and a pass/fail icon from r+8.
                            printStringWidthRightAlign(r / 9 + 1 + "", columnDict.get(reportType + "Column1"));
                            printStringWidthRightAlign(reading.value + "", columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign(readings.get(r+1).value + "", columnDict.get(reportType + "Column3"));
                            printStringWidthRightAlign(readings.get(r+6).ataDollySize(), columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign(readings.get(r+7).value + "", columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign(readings.get(r+3).ataStatus() + "", columnDict.get(reportType + "Column6"));

                            if(readings.get(r+8).ataPassFailBoolean())
                                printImageWidth("pa2_pass.png", columnDict.get(reportType + "Column7"));
                            else
                                printImageWidth("pa2_fail.png", columnDict.get(reportType + "Column7"));

                            resetStringWidth();
                            // Second line: the limit (r+4) under pressure and r+2 and r+5 joined
                            // by "/" under duration; the time goes in column 7.
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column1"));
                            printStringWidthRightAlign( readings.get(r+4).value, columnDict.get(reportType + "Column2"));
                            printStringWidthRightAlign( readings.get(r+2).value+"/"+readings.get(r+5).value, columnDict.get(reportType + "Column3"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column4"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column5"));
                            printStringWidthRightAlign( "", columnDict.get(reportType + "Column6"));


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

    /**
     * Prints the section title and the two heading lines (names, then units in parentheses) for a
     * readings table of batchType, followed by a padding gap. cal_settings is a title prefix;
     * callers pass an empty string or a set label such as "s2 ". The cell order must match
     * batchReadings, since positions come from the running x.
     */
    public void batchReadingsHeader(batch batch, String cal_settings, String batchType, List<reading> readings) {
        // Room for the title, both heading lines, one row and the paddings, so a heading never
        // ends a page alone.
        spaceNeeded(fontSizeSections + (padding * 2) + (fontSize * 3));
        printStringSectionTitle(batchName(batch.batch_name + " ") + cal_settings + context.getString(R.string.readings));
        if (batchType.equals("shd")) {
            printStringWidthRightAlign("#", columnDict.get("shdColumn1"));
            // SHD-A (ProbeType 59) gets the HA heading; every other probe type gets HD.
            if(batch.probe_type.equals("SHD-A"))
                printStringWidthRightAlign("HA", columnDict.get("shdColumn2"));
            else
                printStringWidthRightAlign("HD", columnDict.get("shdColumn2"));
            printStringWidthRightAlign(context.getString(R.string.duration), columnDict.get("shdColumn3"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("shdColumn4"));
            }
            resetStringWidth();
            // Unit line: each unit comes from the first row's reading at that value's index.
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column3"));
            resetStringWidth();
        } else if (batchType.equals("sst")) {
            printStringWidthRightAlign("#", columnDict.get("shdColumn1"));
            printStringWidthRightAlign("\u03B3", columnDict.get("shdColumn2"));
            printStringWidthRightAlign("T", columnDict.get("shdColumn3"));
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
            printStringWidthRightAlign("", columnDict.get("sstColumn1"));
            printStringWidthRightAlign("", columnDict.get("sstColumn2"));
            printStringWidthRightAlign("(" + readings.get(2).units() + ")", columnDict.get("sstColumn3"));
            printStringWidthRightAlign("", columnDict.get("sstColumn4"));
            // ρA's unit is left-aligned in its column, unlike the other units.
            printStringWidthLeftAlign("(" + readings.get(6).units() + ")", columnDict.get("sstColumn5"));
            printStringWidthRightAlign("", columnDict.get("sstColumn6"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get("sstColumn7"));
            printStringWidthRightAlign("(" + readings.get(3).units() + ")", columnDict.get("sstColumn8"));
            printStringWidthRightAlign("(" + readings.get(7).units() + ")", columnDict.get("sstColumn9"));
            resetStringWidth();
        } else if (batchType.equals("duplex")) {
            printStringWidthRightAlign("#", columnDict.get("rtrColumn1"));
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
                // The value's heading is the second "/" segment of the first reading's attr.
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
                // A value without a unit leaves its cell blank by moving x one column width.
                if (readings.get(i).units().equals("")) {
                    x += columnDict.get("calc" + count + "Reading");
                } else {
                    printStringWidthRightAlign("(" + readings.get(i).units() + ")", columnDict.get("calc" + count + "Reading"));
                }
            }
            resetStringWidth();
        } else if (batchType.equals("rtr3d")) {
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
                printStringWidthRightAlign("", columnDict.get("dpmColumn7"));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("dpmColumn8"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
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
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get(batchType + "Column2"));
            printStringWidthRightAlign("(" + readings.get(1).units() + ")", columnDict.get(batchType + "Column3"));
            printStringWidthRightAlign("(" + readings.get(6).units() + ")", columnDict.get(batchType + "Column4"));
            printStringWidthRightAlign("(" + readings.get(7).units() + ")", columnDict.get(batchType + "Column5"));
            resetStringWidth();
        } else if (batchType.equals("200")) {
            xmlParser parser = new xmlParser(batch.batch_defn);
            printStringWidthRightAlign("#", columnDict.get(batchType + "Column1"));
            for (int i = 0; i < batch.vpr; i++) {
                printStringWidthRightAlign(parser.getString("Layer" + (i + 1) + "Name"), columnDict.get("200Column" + (i + 2)));
            }
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("200Column5"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get(batchType + "Column1"));
            // All layers share the first reading's unit.
            for (int i = 0; i < batch.vpr; i++) {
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
            printStringWidthRightAlign("#", columnDict.get("calc5Index"));
            printStringWidthRightAlign("x", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u03C3", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u2193", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("\u2191", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("n", columnDict.get("calc5Reading"));
            if (getBooleanConfig("6000Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("calc5Time"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("calc5Index"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            printStringWidthRightAlign("", columnDict.get("calc5Reading"));
            resetStringWidth();
        } else if (batchType.equals("6000") || batchType.equals("utg")) {
            printStringWidthRightAlign("#", columnDict.get("6000Column1"));
            printStringWidthRightAlign(context.getString(R.string.thickness), columnDict.get("6000Column2"));
            if (getBooleanConfig(batchType + "Time")) {
                printStringWidthRightAlign(context.getString(R.string.time), columnDict.get("6000Column3"));
            }
            // Shown only when calSetting is on and gage_type is WiEx.
            if (getBooleanConfig("calSetting") && batch.gage_type.equals("WiEx")) {
                printStringWidthRightAlign(context.getString(R.string.calsettings), columnDict.get("6000Column4"));
            }
            resetStringWidth();
            printStringWidthRightAlign("", columnDict.get("6000Column1"));
            printStringWidthRightAlign("(" + readings.get(0).units() + ")", columnDict.get("6000Column2"));
            resetStringWidth();
        } else {
            // Other report types use <batchType>Column1 to 3, so those keys must exist in
            // columnDict.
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
        y += padding;
    }

	//get height for batch readings
	public int batchReadingsHeight(reading reading, String reportType){
		// Measures a reading row before it is drawn: one fontSize for the row, a second line for
		// ata, the wrapped note, the picture's space and any extra calibration lines. Callers pass
		// the prefType stem as reportType, so the ata test and the configuration keys here use
		// prefType values.
		int height = fontSize;

		if(reportType.equals("ata")){
			height+=fontSize;
			// With layers on, the layer table (attr[0] + 2 rows: glue, one row per layer,
			// substrate) and the note sit side by side, so the taller of the two counts; attr[0] 2
			// and fontSize 12 give 48.
			if(getBooleanConfig("ataLayers")){
				int[] attr = intArrayFromString(reading.attr);
				int noteHeight = printString(reading.note_text, pageRight-columnDict.get("ataNoteColumn6"), pageRight, false);
				int ataHeight = fontSize * (attr[0]+2);
				height+=Math.max(ataHeight,noteHeight);
			} else {
				// Without the layer table, the note is measured in the normal note column whether
				// or not notes are switched on.
				height+=printString(reading.note_text, pageRight-columnDict.get("noteColumn1"), pageRight, false);
			}
		} else {
			if (getBooleanConfig(reportType+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				height+=printString(reading.note_text, pageRight-columnDict.get("noteColumn1"), pageRight, false);
			}
		}

		// Picture space is counted when any of the three picture fields is set, but readingPicture
		// measures only picture, so a row with only rpic1 or rpic2 adds 0. Measuring still decodes
		// the picture and writes the temp file.
		if (getBooleanConfig(reportType+"Pictures") && !(reading.picture.equals("")&&reading.rpic1.equals("")&&reading.rpic2.equals(""))) {
			height+=readingPicture(reading, false);
		}

		if (getBooleanConfig("calSetting")) {
			// printStringRight in measuring mode returns lines × fontSize. The first line shares
			// the row, so one fontSize comes off, and single-line text adds nothing.
			int calOffset = printStringRight(reading.cal_adjustment.replace("|","\n"), pageRight - columnDict.get("6000Column4"), pageRight, false);
			height += calOffset - fontSize;
		}

		return height;
	}

	//print note for batch reading
	public void batchReadingsNote(reading reading, String reportType, String prefStub){
		// Draws what sits below a reading row: for ata with layers, a table of glue and interface
		// values with the note beside it; otherwise the note right-aligned in the note column. The
		// picture follows if enabled.
		if(reportType.equals("ata") && getBooleanConfig("ataLayers")){
			int noteBottom = y;//record top of note, so the note can start level with the layers
			String[] glueLabels = {"B","C","D","E","F","Y"};

			int[] attr = intArrayFromString(reading.attr);
			// attr is space-separated integers: attr[0] is the layer count, followed by value
			// pairs from the substrate upwards, and valIndex points at the last pair. With attr[0]
			// 2, valIndex is 8: the glue row prints attr[7] and attr[8], layer 2 attr[5] and
			// attr[6], layer 1 attr[3] and attr[4], and the substrate attr[1] and attr[2].
			int valIndex = 4 + 2*attr[0];

			//glue top
			x = pageLeft+columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(context.getString(R.string.glue)+" Y:",columnDict.get("ataNoteColumn2"));
			printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
			printStringWidthLeftAlign("Y/Z "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
			printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
			resetStringWidth();
			valIndex-=2;
			//iterate through glue layers
			for(int i=0;i<attr[0];i++){
				x = pageLeft+columnDict.get("ataNoteColumn1");
				// Layers count down from the top, and glueLabels[attr[0]-i-1] names each one, so
				// attr[0] must be at most the six labels available. Each interface pairs the layer
				// with the one above it, and Y for the topmost.
				printStringWidthLeftAlign(context.getString(R.string.layer)+" "+(attr[0]-i)+": "+glueLabels[attr[0]-i-1],columnDict.get("ataNoteColumn2"));
				printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
				if(i==0){
					printStringWidthLeftAlign(glueLabels[attr[0]-i-1]+"/Y "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
				} else {
					printStringWidthLeftAlign(glueLabels[attr[0]-i-1]+"/"+glueLabels[attr[0]-i]+" "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
				}
				printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
				resetStringWidth();
				valIndex-=2;
			}
			//substrate bottom
			x = pageLeft+columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(context.getString(R.string.substrate)+": A",columnDict.get("ataNoteColumn2"));
			printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
			printStringWidthLeftAlign("A/B "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
			printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
			resetStringWidth();

			//print note to the right
			int ataBottom = y;
			// The note restarts at the top of the table, and the cursor ends below whichever of
			// the two is longer.
			if (getBooleanConfig(prefStub+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				y = noteBottom;//reset to top
				printStringRight(reading.note_text,pageRight-columnDict.get("ataNoteColumn6"), pageRight, true);
				y = Math.max(y,ataBottom);
			}
		} else {
			if (getBooleanConfig(prefStub+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				printStringRight(reading.note_text,pageRight-columnDict.get("noteColumn1"), pageRight, true);
			}
		}

		x = pageRight-columnDict.get("noteColumn1");
		if (getBooleanConfig(prefStub+"Pictures") && !(reading.picture.equals("")&&reading.rpic1.equals("")&&reading.rpic2.equals(""))) {
			readingPicture(reading, true);
		}
		// The next row starts at the left margin.
		x = pageLeft;
	}

	//generate a chart with 3 series
	public void batchChartGen3Lines(String chartName, String metric, int meas1Offset, String meas1, int meas2Offset, String meas2, int meas3Offset, String meas3, int readingsPerCycle, List<reading> readings) throws IOException {

		// Needs at least two readings. Rows are readingsPerCycle readings long: reading i belongs
		// to row i / readingsPerCycle and is value i % readingsPerCycle, so each offset picks one
		// value per row, with the row number from 1 as x.
		if(readings.size()>1) {

			newPageCheck();

			XYSeries series1;
			XYSeries series2;
			XYSeries series3;
			float minValue;
			float maxValue;

			series1 = new XYSeries(meas1);
			series2 = new XYSeries(meas2);
			series3 = new XYSeries(meas3);
			String units = readings.get(0).units();
			// Axis limits start from the first reading, whatever its value, and widen with each
			// plotted value.
			minValue = Float.valueOf(readings.get(0).value);
			maxValue = Float.valueOf(readings.get(0).value);
			for(int i=0;i<readings.size();i++){
				// The row's ignored flag is read from its first reading, at i - offset.
				if((i%readingsPerCycle)==meas1Offset&&!Boolean.valueOf(readings.get(i-meas1Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series1.add((i/readingsPerCycle)+1,newVal);
				}
				if((i%readingsPerCycle)==meas2Offset&&!Boolean.valueOf(readings.get(i-meas2Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series2.add((i/readingsPerCycle)+1,newVal);
				}
				if((i%readingsPerCycle)==meas3Offset&&!Boolean.valueOf(readings.get(i-meas3Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series3.add((i/readingsPerCycle)+1,newVal);
				}
			}

			XYSeriesCollection xyDataset = new XYSeriesCollection();
			xyDataset.addSeries(series1);
			xyDataset.addSeries(series2);
			xyDataset.addSeries(series3);
			String rangeAxisLabel = (metric + " (" + units + ")");
			AFreeChart aFreeChart = ChartFactory.createXYLineChart(chartName, context.getString(R.string.readingNumber), rangeAxisLabel, xyDataset, PlotOrientation.VERTICAL, true, true, false);
			//set x axis to int scale
			ValueAxis xAxis = aFreeChart.getXYPlot().getDomainAxis();
			xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			ValueAxis yAxis = aFreeChart.getXYPlot().getRangeAxis();

			//set minimum range
			float buffer = (maxValue-minValue+1)*.1f;
			// Headroom is 10% of the spread plus 0.1: values from 15 to 25 give 1.1, so the axis
			// runs from 13.9 to 26.1.
			yAxis.setRange(minValue-buffer,maxValue+buffer);

			aFreeChart.getLegend().setPosition(RectangleEdge.RIGHT);
			aFreeChart.setBackgroundPaintType(new SolidColor(Color.WHITE));
			// Series colours follow the order in which the series were added.
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(0, new SolidColor(Color.BLUE));
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(1, new SolidColor(Color.GREEN));
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(2, new SolidColor(Color.RED));

			float chartRatio = 7.2f;
			int pxHeight = (int) (chartRatio * getIntConfig("chartSize"));
			Bitmap bitmap = Bitmap.createBitmap(pageWidth, pxHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			RectShape rectShape = new RectShape();
			rectShape.setRect(0.0f, 0.0f, pageWidth, pxHeight);
			aFreeChart.draw(canvas, rectShape);

			//ensure we won't go off the page
			spaceNeeded(pxHeight + padding);

			//Write image to PDF file
			try {
				y += padding;
				String name = context.getExternalFilesDir(null) + "/temp.png";
				System.out.println("IMAGE:" + name);
				FileOutputStream fos = new FileOutputStream(name);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Image image = Image.getInstance(name);
				// Stretched to exactly the content width and the chart height in points.
				image.scaleAbsolute(pageWidth, pxHeight);
				image.setCompressionLevel(9);
				image.setAbsolutePosition(pageLeft, pageHeight - y - pxHeight);//fit on current page
				writer.getDirectContent().addImage(image);
				y += pxHeight + padding;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//generate chart with layered values
	public void batchChartGenLayers(String chartName, String metric, int layer3Offset, int layer2Offset, int layer1Offset, String message, int readingsPerCycle, List<reading> readings) throws IOException {

		// Draws stacked layer totals: series1 is layer 1 alone, series2 layers 1 and 2 summed,
		// series3 layers 1 to 3 summed, one point per row. Offsets give each layer's position in a
		// row, and each sum adds the readings just before it, so layer n must sit directly after
		// layer n-1. A row [10, 20, 30] with offsets 2, 1, 0 plots 10, 30 and 60.
		if(readings.size()>1) {
			xmlParser parser = new xmlParser(message);

			newPageCheck();

			XYSeries series3;
			XYSeries series2;
			XYSeries series1;
			float minValue;
			float maxValue;

			// autoSort on and duplicate x values off, so each row gives one point per series, as
			// DefaultTableXYDataset expects.
			series3 = new XYSeries(parser.getString("Layer3Name") + "\n+" + parser.getString("Layer2Name") + "\n+" + parser.getString("Layer1Name"),true,false);
			series2 = new XYSeries(parser.getString("Layer2Name") + "\n+" + parser.getString("Layer1Name"),true,false);
			series1 = new XYSeries(parser.getString("Layer1Name"),true,false);
			String units = readings.get(0).units();
			// The axis starts at 0, so minValue only tracks the sums; the maximum starts from the
			// first reading.
			minValue = 0;
			maxValue = Float.valueOf(readings.get(0).value);
			//running total used only for the axis range
			float sum = 0;
			for(int i=0;i<readings.size();i++){
				// The third layer exists only with more than two values per row.
				if(readingsPerCycle>2&&(i%readingsPerCycle)==layer3Offset&&!Boolean.valueOf(readings.get(i-layer3Offset).ignored)){
					float layerSum = Float.valueOf(readings.get(i).value) + Float.valueOf(readings.get(i-1).value) + Float.valueOf(readings.get(i-2).value);
					sum = layerSum;
					series3.add((i/readingsPerCycle)+1,layerSum);
				}
				if((i%readingsPerCycle)==layer2Offset&&!Boolean.valueOf(readings.get(i-layer2Offset).ignored)){
					float layerSum = Float.valueOf(readings.get(i).value) + Float.valueOf(readings.get(i-1).value);
					sum = layerSum;
					series2.add((i/readingsPerCycle)+1,layerSum);
				}
				if((i%readingsPerCycle)==layer1Offset&&!Boolean.valueOf(readings.get(i-layer1Offset).ignored)){
					float layerSum = Float.valueOf(readings.get(i).value);
					sum = 0;
					sum += layerSum;
					series1.add((i/readingsPerCycle)+1,layerSum);
				}
				// sum holds the total computed most recently, so maxValue ends up as the largest
				// total seen.
				if(sum<minValue)minValue = sum;
				if(sum>maxValue)maxValue = sum;
			}

			DefaultTableXYDataset xyDataset = new DefaultTableXYDataset();
			//if there are only 2 layers, we only need 2 series
			if(readingsPerCycle>2)
				xyDataset.addSeries(series3);
			xyDataset.addSeries(series2);
			xyDataset.addSeries(series1);
			String rangeAxisLabel = (metric+ " (" + units + ")" );
			AFreeChart aFreeChart = ChartFactory.createXYLineChart(chartName,context.getString(R.string.readingNumber),rangeAxisLabel,xyDataset,PlotOrientation.VERTICAL,true,true,false);
			//set x axis to int scale
			ValueAxis xAxis = aFreeChart.getXYPlot().getDomainAxis();
			xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			ValueAxis yAxis = aFreeChart.getXYPlot().getRangeAxis();

			//set minimum range
			float buffer = (maxValue-minValue+1)*.1f;
			// The lower bound is fixed at 0, with 10% of (spread + 1) as headroom above.
			yAxis.setRange(0,maxValue+buffer);

			aFreeChart.getLegend().setPosition(RectangleEdge.RIGHT);
			aFreeChart.setBackgroundPaintType(new SolidColor(Color.WHITE));

			float chartRatio = 7.2f;
			int pxHeight = (int) (chartRatio * getIntConfig("chartSize"));
			Bitmap bitmap = Bitmap.createBitmap(pageWidth, pxHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			RectShape rectShape = new RectShape();
			rectShape.setRect(0.0f, 0.0f, pageWidth, pxHeight);
			aFreeChart.draw(canvas, rectShape);

			//ensure we won't go off the page
			spaceNeeded(pxHeight + padding);

			//Write image to PDF file
			try {
				y += padding;
				String name = context.getExternalFilesDir(null) + "/temp.png";
				System.out.println("IMAGE:" + name);
				FileOutputStream fos = new FileOutputStream(name);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Image image = Image.getInstance(name);
				image.scaleAbsolute(pageWidth, pxHeight);
				image.setCompressionLevel(9);
				image.setAbsolutePosition(pageLeft, pageHeight - y - pxHeight);//fit on current page
				writer.getDirectContent().addImage(image);
				y += pxHeight + padding;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Draws a readings chart with flat max, average and min lines for one value of a batch. With
     * doCharts and doHist both false it returns at once; only doCharts leads to drawing.
     */
    public void batchChartGen(String name, String units, int readingOffset, int step, List<reading> allReadings, Boolean doCharts, Boolean doHist) throws IOException {

        if (!doCharts && !doHist) {
            return;
        }

        List<reading> readings = new ArrayList<reading>();

        // With step > 1 the list holds several values per row: offset picks one value and step
        // jumps from row to row, so step 5 and offset 0 take readings 0, 5, 10 and so on.
        if (step > 1) {
            // take every step-th reading starting at the offset; the ignored flag comes from the first value of the group
            for (int x = readingOffset; x < allReadings.size(); x+=step) {
                reading current = allReadings.get(x);
                // The picked reading's ignored flag is overwritten with the flag of its row's
                // first reading. This changes the reading objects themselves, which are the same
                // objects held in allReadings.
                current.ignored = allReadings.get(x-readingOffset).ignored;
                readings.add(current);
            }
        } else {
            readings.addAll(allReadings);
        }

        List<reading> filteredReadings = new ArrayList<reading>();

        // Non-ignored readings are collected, in reverse order, for the statistics.
        for (int x=readings.size()-1; x > -1; x--) {
            if (!Boolean.valueOf(readings.get(x).ignored)) {
                filteredReadings.add(readings.get(x));
            }
        }

        stats stats = new stats();

        double[] values = new double[filteredReadings.size()];
        for (int x = 0; x < filteredReadings.size(); x++) {
            values[x] = Double.valueOf(filteredReadings.get(x).value);
            stats.addReading(filteredReadings.get(x));
        }

        if (doCharts) {
            if (readings.size() > 1) {

                newPageCheck();

                XYSeries series = new XYSeries(context.getString(R.string.readings));
                String units1 =readings.get(0).units();

                int first = 0;
                // first is the index of the first plotted reading, where the flat lines start. If
                // every reading is ignored, no chart is drawn.
                while (Boolean.valueOf(readings.get(first).ignored)) {
                    first++;
                    if (first > readings.size()-1) {
                        return;
                    }
                }

                // x is the position in the picked list plus 1, i.e. the row number, with gaps
                // where readings are ignored.
                for (int x = 0; x < readings.size(); x++) {
                    if (!Boolean.valueOf(readings.get(x).ignored)) {
                        series.add(x + 1, Float.valueOf(readings.get(x).value).floatValue());
                    }
                }

                // Three flat two-point series draw max, average and min across the plotted span,
                // each labelled with its value.
                XYSeries series2 = new XYSeries(String.format("%s: %s", "Max",  stats.getMax()));
                series2.add(first+1, stats.getMaxVal());
                series2.add(series.getMaxX(), stats.getMaxVal());

                XYSeries series3 = new XYSeries(String.format("Avg: %s", stats.getMean()));
                series3.add(first+1, stats.getMeanVal());
                series3.add(series.getMaxX(), stats.getMeanVal());

                XYSeries series4 = new XYSeries(String.format("%s: %s", "Min", stats.getMin()));
                series4.add(first+1, stats.getMinVal());
                series4.add(series.getMaxX(), stats.getMinVal());

                final XYSeriesCollection dataset = new XYSeriesCollection();
                dataset.addSeries(series);
                dataset.addSeries(series2);
                dataset.addSeries(series3);
                dataset.addSeries(series4);

                String unitString = units;
                unitString = unitString + " (" + units1 + ")";

                AFreeChart chart = ChartFactory.createXYLineChart(
                        name,
                        context.getString(R.string.readingNumber),
                        unitString,
                        dataset,
                        PlotOrientation.VERTICAL,
                        true,
                        true,
                        false
                );

                // Headroom is 10% of the spread, at least 0.1: values from 80 to 120 give 4, an
                // axis of 76 to 124, while readings all at 50 give 49.9 to 50.1.
                float range = Math.max(0.1f, (stats.getMaxVal().floatValue() - stats.getMinVal().floatValue()) * 0.1f);

                chart.getXYPlot().getRangeAxis().setRange(stats.getMinVal().floatValue() - range, stats.getMaxVal().floatValue() + range);

                chart.getXYPlot().getDomainAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                chart.getLegend().setPosition(RectangleEdge.RIGHT);
                chart.setBackgroundPaintType(new SolidColor(Color.WHITE));

                // Readings red, max blue, average orange, min green, set by series index.
                chart.getXYPlot().getRenderer().setSeriesPaintType(0, new SolidColor(Color.RED));
                chart.getXYPlot().getRenderer().setSeriesPaintType(1, new SolidColor(Color.BLUE));
                chart.getXYPlot().getRenderer().setSeriesPaintType(3, new SolidColor(Color.GREEN));
                chart.getXYPlot().getRenderer().setSeriesPaintType(2, new SolidColor(Color.rgb(255,128,0)));

                int defaultChartSize;
                defaultChartSize = (int) (getIntConfig("chartSize") * 7.2f);

                int printChartWidth = pageWidth;
                int printChartHeight = defaultChartSize;

                Bitmap bitmap = Bitmap.createBitmap(printChartWidth, printChartHeight, Bitmap.Config.RGB_565);

                Canvas canvas= new Canvas();
                canvas.setBitmap(bitmap);

                RectShape area = new RectShape();
                area.setRect(0.0f, 0.0f, printChartWidth, printChartHeight);

                chart.draw(canvas, area);

                spaceNeeded(printChartHeight + padding);

                try {
                    y += padding;
                    String tmpImage = context.getExternalFilesDir(null) + "/temp.png";
                    System.out.println("IMAGE:" + tmpImage);
                    FileOutputStream out = new FileOutputStream(tmpImage);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    Image img = Image.getInstance(tmpImage);
                    img.scaleAbsolute(printChartWidth,printChartHeight);
                    img.setCompressionLevel(9);
                    img.setAbsolutePosition(pageLeft, pageHeight - y - printChartHeight);
                    writer.getDirectContent().addImage(img);

                    y += printChartHeight + padding;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Picks the charts for one batch by report type, reading the chart and histogram flags for
     * each one.
     */
    public void batchChart(batch b) throws IOException {

        String reportType = probe.reportType(b.probe_type, b.vpr, b.batch_defn);

        String prefix = probe.prefType(b.probe_type, b.vpr);

        switch (reportType) {
            case "dpm":

                // readings is declared in this case; all cases of a switch share one scope, so
                // later cases assign it instead of declaring it again.
                List<reading> readings = database.getReadings(b.batch_uid);

                if (getBooleanConfig("dpmTaTsTdChart")) {
                    // Ta, Ts and Td are values 0, 1 and 3 of each dpm row; RH is 2, Ts-Td 4 and Tw
                    // 5.
                    batchChartGen3Lines(b.batch_name, context.getString(R.string.temperature), 0, "Ta", 1, "Ts", 3, "Td", b.vpr, readings);
                }
                batchChartGen(b.batch_name, "RH", 2, b.vpr, readings, getBooleanConfig("dpmRHChart"), getBooleanConfig("dpmRHHist"));
                batchChartGen(b.batch_name, "Ts-Td", 4, b.vpr, readings, getBooleanConfig("dpmTsTdChart"), getBooleanConfig("dpmTsTdHist"));

                if (b.vpr == 6) {
                    batchChartGen(b.batch_name, "Tw", 5, b.vpr, readings, getBooleanConfig("dpmTwChart"), getBooleanConfig("dpmTwHist"));
                }

                batchChartGen(b.batch_name, "Ta", 0, b.vpr, readings, getBooleanConfig("dpmTaChart"), getBooleanConfig("dpmTaHist"));
                batchChartGen(b.batch_name, "Ts", 1, b.vpr, readings, getBooleanConfig("dpmTsChart"), getBooleanConfig("dpmTsHist"));
                batchChartGen(b.batch_name, "Td", 3, b.vpr, readings, getBooleanConfig("dpmTdChart"), getBooleanConfig("dpmTdHist"));

                // Clears the list returned by getReadings once all the dpm charts are done.
                readings.clear();
                break;

            case "dpma":

                readings = database.getReadings(b.batch_uid);

                // The combined temperature chart needs all three temperatures switched on.
                if (getBooleanConfig("dpmTaTsTdChart") && b.valueOn("Ta") && b.valueOn("Ts") && b.valueOn("Td")) {
                    batchChartGen3Lines(b.batch_name, context.getString(R.string.temperature), 0, "Ta", 1, "Ts", 3, "Td", b.vpr, readings);
                }

                if (b.valueOn("RH")) {
                    batchChartGen(b.batch_name, "RH", 2, b.vpr, readings, getBooleanConfig("dpmRHChart"), getBooleanConfig("dpmRHHist"));
                }

                if (b.valueOn("Ts-Td")) {
                    batchChartGen(b.batch_name, "Ts-Td", 4, b.vpr, readings, getBooleanConfig("dpmTsTdChart"), getBooleanConfig("dpmTsTdHist"));
                }

                if (b.valueOn("Tw")) {
                    batchChartGen(b.batch_name, "Tw", 5, b.vpr, readings, getBooleanConfig("dpmTwChart"), getBooleanConfig("dpmTwHist"));
                }

                if (b.valueOn("Ta")) {
                    batchChartGen(b.batch_name, "Ta", 0, b.vpr, readings, getBooleanConfig("dpmTaChart"), getBooleanConfig("dpmTaHist"));
                }

                if (b.valueOn("Ts")) {
                    batchChartGen(b.batch_name, "Ts", 1, b.vpr, readings, getBooleanConfig("dpmTsChart"), getBooleanConfig("dpmTsHist"));
                }

                if (b.valueOn("Td")) {
                    batchChartGen(b.batch_name, "Td", 3, b.vpr, readings, getBooleanConfig("dpmTdChart"), getBooleanConfig("dpmTdHist"));
                }

                if (b.valueOn("v")) {
                    batchChartGen(b.batch_name, "v", 6, b.vpr, readings, getBooleanConfig("dpmvChart"), getBooleanConfig("dpmvHist"));
                }

                break;

            case "200":
                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    if (b.vpr == 1) {
                        batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 1, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    } else {
                        // Several values per row give the stacked chart, with layers 3, 2 and 1 at
                        // row offsets 2, 1 and 0.
                        batchChartGenLayers(b.batch_name, context.getString(R.string.thickness), 2, 1, 0, b.batch_defn, b.vpr, readings);
                    }
                }
                break;

            // default again sits mid-switch; the explicit labels below still take their own cases.
            case "6000":
            case "utg":
            default:

                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 1, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                }
                break;

            case "6000stat":
                if (getBooleanConfig("6000Charts") || getBooleanConfig("6000Hist")) {

                    readings = database.getReadings(b.batch_uid);
                    // Every fifth reading from 0, which is the first of the five values per row.
                    batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 5, readings, getBooleanConfig("6000Charts"), getBooleanConfig("6000Hist"));

                }
                break;

            case "sst":
                if (getBooleanConfig("sstCharts") || getBooleanConfig("sstHist")) {

                    readings = database.getReadings(b.batch_uid);

                    // Charts the first of two values per row.
                    batchChartGen(b.batch_name, context.getString(R.string.conductivity) + " γ", 0, 2, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));

                }
                break;
            case "sst8":
                if (getBooleanConfig("sstCharts") || getBooleanConfig("sstHist")) {
                    readings = database.getReadings(b.batch_uid);
                    // Charts Δγ, value 5 of the eight per row.
                    batchChartGen(b.batch_name, context.getString(R.string.conductivity) + " Δγ", 5, 8, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                }
                break;

            case "shd":
                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix+"Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    if (b.probe_type.equals("SHD-A")) {
                        // First of two values per row, labelled HA or HD as in the tables.
                        batchChartGen(b.batch_name, "HA", 0, 2, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    } else {
                        batchChartGen(b.batch_name, "HD", 0, 2, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    }
                }
                break;

            case "rtr":

                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);

                    if (readings.size() > 0) {
                        // Step vpr picks the first value of each row, and the axis name is the
                        // second "/" segment of attr.
                        batchChartGen(b.batch_name, readings.get(0).attr.split("/")[1], 0, b.vpr, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    }
                }
                break;
            // No charts for these two report types.
            case "ata":
            case "rtr3d":
                break;

            case "spg":
                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    batchChartGen(b.batch_name, context.getString(R.string.surfaceProfile), 0, 1, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                }
                break;

            case "duplex":
                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    // Two values per row give the stacked chart, with layer names from the inline
                    // definition; it is drawn only when 6000Charts is on.
                    if (b.vpr == 2) {
                        //multi layer coatings
                        if (getBooleanConfig("6000Charts")) {
                            batchChartGenLayers(b.batch_name, context.getString(R.string.thickness), 0, 1, 0, "<Layers><Layer1Colour>blue</Layer1Colour><Layer2Colour>green</Layer2Colour><Layer3Colour>red</Layer3Colour><Layer1Name>Zn</Layer1Name><Layer2Name>N</Layer2Name></Layers>", 2, readings);
                        }
                    } else {
                        batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 1, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    }
                }
                break;

            case "v2":

                String[] names =b.v2labels();

                 readings = database.getReadings(b.batch_uid);

                for (int x=0; x < names.length;x++) {
                    // Only the labels Ta, Ts, RH and B get a chart, each using the flags of the
                    // matching report family; x is the label's position within the row.
                    switch (names[x]) {
                        case "Ta":
                            batchChartGen(b.batch_name, "Ta", x, b.vpr, readings, getBooleanConfig("dpmTaChart"), getBooleanConfig("dpmTaHist"));

                            break;
                        case "Ts":
                            batchChartGen(b.batch_name, "Ts", x, b.vpr, readings, getBooleanConfig("dpmTsChart"), getBooleanConfig("dpmTsHist"));
                            break;
                        case "RH":
                            batchChartGen(b.batch_name, "RH", x, b.vpr, readings, getBooleanConfig("dpmRHChart"), getBooleanConfig("dpmRHHist"));
                            break;
                        case "B":
                            batchChartGen(b.batch_name, names[x], x, b.vpr, readings, getBooleanConfig("shdCharts"), getBooleanConfig("shdHist"));
                            break;
                    }
                }

                break;
        }

    }

    /**
     * Sets up page metrics, the writer and column widths, writes every section, and closes the
     * document; setup or writing failures are printed and rethrown.
     */
    public void createPDFDocument(List<String> batchIds, Context c, String documentPath) throws IOException, DocumentException {

        context=c;
        // Loads the iText license key from the app's assets; a missing or unreadable key is logged
        // and the export goes on.
        String myLicenseKeyPath = "itextkey.xml";
        database = MainActivity.database;
        try {
            InputStream is = context.getAssets().open(myLicenseKeyPath);
            LicenseKey.loadLicenseFile(is);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // The first time() line measures from timestamp 0, so its figure is not a real duration.
        time("Doc Start");
        // Shared configuration map from MainActivity; every get*Config lookup reads it.
        configDict= MainActivity.configDict;

        time("Config Load from DB");

        long startTime = System.nanoTime();
        document = null;
        pageNumber = 0;

        /******************************************
         * Page Setup
         *****************************************/
        fontSize=getIntConfig("bodyFontSize");
        // Section titles are 10 points larger than body text.
        fontSizeSections=fontSize+10;
        fontSizeHeader=getIntConfig("headerFontSize");
        // Integer half of the body size: 12 gives 6, 11 gives 5.
        padding = fontSize/2;
        try {
            // Margins are configured in units of 7.2 points, a tenth of an inch at 72 points per
            // inch, so 10 gives 72 points.
            pageLeft = (int) (Float.valueOf(getIntConfig("pageHMargin")) * 7.2);
            pageTop = (int) (Float.valueOf(getIntConfig("pageVMargin")) * 7.2);
            // An unknown or missing page size falls back to US letter.
            switch (getStringConfig("pageSize")) {
                case "a4":
                    document = new Document(PageSize.A4, pageLeft, pageLeft, pageTop, pageTop);
                    pageHeight = PageSize.A4.getHeight();
                    // The right edge mirrors the left margin: A4 is 595 points wide and letter
                    // 612, so letter with pageLeft 72 gives pageRight 540.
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
            // Lowest cursor position: the bottom margin equals the top one, plus room for the page
            // number and a 3-point gap. Letter (792 high) with pageTop 72, fontSize 12 and numbers
            // on gives 792 - 72 - 15 = 705.
            pageBottom = (int) (pageHeight - pageTop);
            if (getBooleanConfig("footerPageNumber")) pageBottom -= (fontSize + 3);
            else pageBottom -= 3;
            pageWidth = pageRight - pageLeft;
            // The writer must exist before document.open, and it writes straight to the target
            // path.
            writer = PdfWriter.getInstance(document, new FileOutputStream(documentPath));
            writer.setBoxSize("content", new Rectangle(pageLeft, pageTop, pageRight, pageBottom));

            document.open();

            /******************************************
             * Column Setup
             *****************************************/
            columnDict = new HashMap<>();
            // The widths below are given for a 450-unit row and scaled to the real content width:
            // pageWidth 468 gives 1.04, so 6000Column1 becomes 52.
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
                columnDict.put("calc" + i + "Reading", (int) (Math.floor((246 + i * 4) / i) * scale));
                columnDict.put("calc" + i + "Time", (int) ((154 - i * 4) * scale));
                columnDict.put("calc" + i + "Index", (int) ((50 + ((246 + i * 4) % i)) * scale));
                System.out.println(i + ":" + columnDict.get("calc" + i + "Reading") + "," + columnDict.get("calc" + i + "Index") + "," + columnDict.get("calc" + i + "Time"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure ends the export here, before fonts are made or batches written,
            // and the caller is told.
            throw e;
        }

        time("Page Setup");

        try {
            // Identity-H with embedding covers the Greek letters and arrows used in headings.
            bf = BaseFont.createFont( "assets/Cyberbit.ttf", "Identity-H", BaseFont.EMBEDDED);

            /******************************************
             * Doc Start
             *****************************************/
            time("Font Setup");
            // The first newPage draws the header and footer and sets x, y and pageStartY, which
            // are zero until then.
            newPage();
            companyInfo();
            time("Cover Page");



            // Only with several batches: the pooled summary when jobSummary is on, and the
            // multi-batch charts.
            if (batchIds.size() > 1) {
                List<batch> tempBatches = new ArrayList<batch>();
                for (int i = 0; i < batchIds.size(); i++) {
                    tempBatches.add(database.getBatchSmall(batchIds.get(i)));
                }
                if (getBooleanConfig("jobSummary")) jobStatistics3("Multi-Batch", tempBatches);
                jobChart3("Multi-Batch", tempBatches);
            }



            for (int i = 0; i < batchIds.size(); i++) {
                if (getBooleanConfig("batchPageBreak")) {
                    // A batch starts on a new page only when the current page already has content.
                    if(y!=pageStartY) newPage();
                }
                // Each batch's first section title shows its name again.
                batchNamed = false;

                batch currentBatch = database.getBatch(batchIds.get(i));

                // The section order is fixed, and each method checks its own enable key.
                batchInfo(currentBatch);

                batchNote(currentBatch);

                batchPicture(currentBatch);

                batchStatistics(currentBatch);

                batchReadings(currentBatch);

                batchChart(currentBatch);
            }

            // Whole seconds, because the nanosecond difference is divided as a long.
            System.out.println("TIME taken overall was " + ((System.nanoTime() - startTime) / 1000000000));

            //cleanup
            document.close();
            time("exiting");
        } catch (
                Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private boolean getBooleanConfig(String key){
        // Looks up key, then its prefSanitize form; a missing key counts as true. Any value other
        // than "true", in any letter case, is false.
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
        // Same lookup order; a missing key gives an empty string.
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

    private Integer getIntConfig(String key){
        // Same lookup order; a missing key gives 12, and a value that is not an integer throws
        // NumberFormatException.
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


    private String prefSanitize(String inString){
        // Maps a report-type key to its generic pdf form. The list is checked in order, with
        // longer names before their prefixes (6000stat before 6000, dpma before dpm, sst8 before
        // sst), so the longest match wins: dpmaTime becomes pdfTime. String.replace swaps every
        // occurrence of the name, not only the leading one.
        String[] updatePrefs = {"6000stat","6000","dpma","dpm","ata","rtr","200","shd","duplex","sst8","sst"};
        for (String item:updatePrefs){
            if(inString.startsWith(item)){
                return inString.replace(item,"pdf");
            }
        }
        // Keys without a report-type prefix try "pdf" + key, e.g. chartSize becomes pdfchartSize,
        // but only when that key exists.
        if (configDict.containsKey("pdf"+inString)) {
            return "pdf"+inString;
        }else{
            return inString;
        }
    }

    private void time(String myString){
        // Logs the seconds since the previous call and starts a new interval.
        System.out.println(String.format("TIME taken by %s was %.2f",myString,((System.nanoTime()-timestamp)/1E9f)));
        timestamp=System.nanoTime();
    }

    public int[] intArrayFromString(String s){
        // Parses space-separated integers; two spaces in a row give an empty token, which parseInt
        // rejects with NumberFormatException.
        String[] numStrings = s.split(" ");

        int[] nums = new int[numStrings.length];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = Integer.parseInt(numStrings[i]);
        }
        return nums;
    }
}
