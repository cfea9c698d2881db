package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

/**
 * Writes batch charts into an open PDF. y is the running offset from the page top, in the same
 * units as pageHeight.
 */
public class pdfGenerator {

    Context context;
    Database database;

    private PdfWriter writer;
    float pageHeight;
    int pageWidth;
    int pageLeft;
    int padding;
    int y;

    /**
     * Draws a line chart of one value taken from readings stored as flat groups of step values.
     * readingOffset selects the value within each group and must be below step when step > 1. For
     * example, with step 6 and offset 2, the method plots readings 2, 8, 14 and so on.
     */
    public void batchChartGen(String name, String units, int readingOffset, int step, List<reading> allReadings, Boolean doCharts, Boolean doHist) throws IOException {

        if (!doCharts && !doHist) {
            return;
        }

        List<reading> readings = new ArrayList<reading>();

        if (step > 1) {
            // take every step-th reading starting at the offset; the ignored flag comes from the first value of the group
            for (int x = readingOffset; x < allReadings.size(); x+=step) {
                reading current = allReadings.get(x);
                // This writes into a reading object shared with allReadings, so later calls on the
                // same list see the copied flag. With readingOffset 0 the value is copied onto
                // itself.
                current.ignored = allReadings.get(x-readingOffset).ignored;
                readings.add(current);
            }
        } else {
            readings.addAll(allReadings);
        }

        List<reading> filteredReadings = new ArrayList<reading>();

        // Walking backwards stores the kept readings in reverse order.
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
            // A line chart needs at least two readings in the stepped list.
            if (readings.size() > 1) {

                newPageCheck();

                XYSeries series = new XYSeries(context.getString(R.string.readings));
                // The unit is taken from the first reading even when that reading is ignored.
                String units1 =readings.get(0).units();

                int first = 0;
                // If every reading is ignored, the method returns without drawing, even though
                // newPageCheck has already run.
                while (Boolean.valueOf(readings.get(first).ignored)) {
                    first++;
                    if (first > readings.size()-1) {
                        return;
                    }
                }

                for (int x = 0; x < readings.size(); x++) {
                    if (!Boolean.valueOf(readings.get(x).ignored)) {
                        // The x value is the 1-based position in readings, ignored ones included,
                        // so skipped readings leave gaps in the reading numbers.
                        series.add(x + 1, Float.valueOf(readings.get(x).value).floatValue());
                    }
                }

                XYSeries series2 = new XYSeries(String.format("%s: %s", "Max",  stats.getMax()));
                // The Max, Avg and Min series are horizontal lines from the first kept reading
                // number to the last one plotted. The statistics come only from the readings that
                // are not ignored.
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

                // The axis padding is 10% of the spread, but never less than 0.1, so equal
                // readings still get a visible range. For example, min 50 and max 70 give 48 to
                // 72, and all readings at 50 give 49.9 to 50.1.
                float range = Math.max(0.1f, (stats.getMaxVal().floatValue() - stats.getMinVal().floatValue()) * 0.1f);

                chart.getXYPlot().getRangeAxis().setRange(stats.getMinVal().floatValue() - range, stats.getMaxVal().floatValue() + range);

                chart.getXYPlot().getDomainAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                chart.getLegend().setPosition(RectangleEdge.RIGHT);
                chart.setBackgroundPaintType(new SolidColor(Color.WHITE));

                // Series order is fixed by addSeries above: 0 readings, 1 Max, 2 Avg, 3 Min.
                chart.getXYPlot().getRenderer().setSeriesPaintType(0, new SolidColor(Color.RED));
                chart.getXYPlot().getRenderer().setSeriesPaintType(1, new SolidColor(Color.BLUE));
                chart.getXYPlot().getRenderer().setSeriesPaintType(3, new SolidColor(Color.GREEN));
                chart.getXYPlot().getRenderer().setSeriesPaintType(2, new SolidColor(Color.rgb(255,128,0)));

                int defaultChartSize;
                // A chartSize of 50 gives a height of 360.
                defaultChartSize = (int) (getIntConfig("chartSize") * 7.2f);

                int printChartWidth = pageWidth;
                int printChartHeight = defaultChartSize;

                Bitmap bitmap = Bitmap.createBitmap(printChartWidth, printChartHeight, Bitmap.Config.RGB_565);

                Canvas canvas= new Canvas();
                canvas.setBitmap(bitmap);

                RectShape area = new RectShape();
                area.setRect(0.0f, 0.0f, printChartWidth, printChartHeight);

                chart.draw(canvas, area);

                // The space check uses the full height plus padding before y is advanced.
                spaceNeeded(printChartHeight + padding);

                try {
                    y += padding;
                    // The same temporary file is overwritten by every chart.
                    String tmpImage = context.getExternalFilesDir(null) + "/temp.png";
                    System.out.println("IMAGE:" + tmpImage);
                    FileOutputStream out = new FileOutputStream(tmpImage);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    Image img = Image.getInstance(tmpImage);
                    img.scaleAbsolute(printChartWidth,printChartHeight);
                    img.setCompressionLevel(9);
                    // PDF coordinates start at the bottom-left corner, while y counts down from
                    // the top. For example, pageHeight 792, y 100 and height 360 place the image's
                    // lower edge at 332.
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
     * Adds the charts chosen in the configuration for one batch, picked by report type. Value
     * indices per report type are fixed here.
     */
    public void batchChart(batch b) throws IOException {

        // Reading lists are flat, with vpr values per reading, so vpr is passed as the step.
        String reportType = probe.reportType(b.probe_type, b.vpr, b.batch_defn);

        String prefix = probe.prefType(b.probe_type, b.vpr);

        switch (reportType) {
            case "dpm":

                List<reading> readings = database.getReadings(b.batch_uid);

                if (getBooleanConfig("dpmTaTsTdChart")) {
                    // The combined chart uses Ta at index 0, Ts at 1 and Td at 3.
                    batchChartGen3Lines(b.batch_name, context.getString(R.string.temperature), 0, "Ta", 1, "Ts", 3, "Td", b.vpr, readings);
                }
                batchChartGen(b.batch_name, "RH", 2, b.vpr, readings, getBooleanConfig("dpmRHChart"), getBooleanConfig("dpmRHHist"));
                batchChartGen(b.batch_name, "Ts-Td", 4, b.vpr, readings, getBooleanConfig("dpmTsTdChart"), getBooleanConfig("dpmTsTdHist"));

                // Tw exists at index 5 only when each reading has six values.
                if (b.vpr == 6) {
                    batchChartGen(b.batch_name, "Tw", 5, b.vpr, readings, getBooleanConfig("dpmTwChart"), getBooleanConfig("dpmTwHist"));
                }

                batchChartGen(b.batch_name, "Ta", 0, b.vpr, readings, getBooleanConfig("dpmTaChart"), getBooleanConfig("dpmTaHist"));
                batchChartGen(b.batch_name, "Ts", 1, b.vpr, readings, getBooleanConfig("dpmTsChart"), getBooleanConfig("dpmTsHist"));
                batchChartGen(b.batch_name, "Td", 3, b.vpr, readings, getBooleanConfig("dpmTdChart"), getBooleanConfig("dpmTdHist"));

                readings.clear();
                break;

            case "dpma":

                readings = database.getReadings(b.batch_uid);

                // The combined temperature chart needs all three values switched on for the batch.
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
                        batchChartGenLayers(b.batch_name, context.getString(R.string.thickness), 2, 1, 0, b.batch_defn, b.vpr, readings);
                    }
                }
                break;

            case "6000":
            case "utg":
            // Any report type not matched by another case is charted here as a single thickness
            // value per reading.
            default:

                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix + "Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 1, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                }
                break;

            case "6000stat":
                if (getBooleanConfig("6000Charts") || getBooleanConfig("6000Hist")) {

                    readings = database.getReadings(b.batch_uid);
                    // 6000stat readings come in groups of five, and only the first value of each
                    // group is charted.
                    batchChartGen(b.batch_name, context.getString(R.string.thickness), 0, 5, readings, getBooleanConfig("6000Charts"), getBooleanConfig("6000Hist"));

                }
                break;

            case "sst":
                if (getBooleanConfig("sstCharts") || getBooleanConfig("sstHist")) {

                    readings = database.getReadings(b.batch_uid);

                    batchChartGen(b.batch_name, context.getString(R.string.conductivity) + " γ", 0, 2, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));

                }
                break;
            case "sst8":
                if (getBooleanConfig("sstCharts") || getBooleanConfig("sstHist")) {
                    readings = database.getReadings(b.batch_uid);
                    // sst8 charts the value at index 5 of each group of eight.
                    batchChartGen(b.batch_name, context.getString(R.string.conductivity) + " Δγ", 5, 8, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                }
                break;

            case "shd":
                if (getBooleanConfig(prefix + "Charts") || getBooleanConfig(prefix+"Hist")) {
                    readings = database.getReadings(b.batch_uid);
                    // Integer.valueOf throws if probe_type is not numeric.
                    if (Integer.valueOf(b.probe_type) == 59) {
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
                        // The axis label is the part after the first "/" of the first reading's
                        // attr, so attr must contain a "/".
                        batchChartGen(b.batch_name, readings.get(0).attr.split("/")[1], 0, b.vpr, readings, getBooleanConfig(prefix + "Charts"), getBooleanConfig(prefix + "Hist"));
                    }
                }
                break;
            // These report types produce no charts.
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
                    if (b.vpr == 2) {
                        //multi layer coatings
                        if (getBooleanConfig("6000Charts")) {
                            // Dual-layer duplex batches use this fixed two-layer definition
                            // instead of the batch's own, and only the 6000Charts setting switches
                            // them on.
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

                // Each label's position in names is its value offset. Labels not listed below are
                // skipped.
                for (int x=0; x < names.length;x++) {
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

}
