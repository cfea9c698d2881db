/*
 * Stand-in for AFreeChart (not served by any registry): draws a titled XY line chart on an android
 * Canvas, with axis labels and ticks, one line per series in its colour (a default palette
 * otherwise) and a legend.
 */
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.title.LegendTitle;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AFreeChart {
    private static final int[] PALETTE = {Color.RED, Color.BLUE, Color.rgb(0, 160, 0), Color.rgb(255, 128, 0),
            Color.MAGENTA, Color.rgb(0, 160, 160), Color.DKGRAY, Color.rgb(128, 0, 128)};

    private final String title;
    private final XYPlot plot;
    private final LegendTitle legend;
    private SolidColor background = new SolidColor(Color.WHITE);

    AFreeChart(String title, XYPlot plot, boolean legend) {
        this.title = title;
        this.plot = plot;
        this.legend = legend ? new LegendTitle() : null;
    }

    public XYPlot getXYPlot() {
        return plot;
    }

    public LegendTitle getLegend() {
        return legend;
    }

    public void setBackgroundPaintType(SolidColor paint) {
        background = paint;
    }

    private int seriesColor(int s) {
        SolidColor c = plot.getRenderer().getSeriesPaintType(s);
        return c != null ? c.getColor() : PALETTE[s % PALETTE.length];
    }

    public void draw(Canvas canvas, RectShape area) {
        float left = (float) area.x, top = (float) area.y, width = (float) area.width, height = (float) area.height;
        float text = Math.max(9f, Math.min(16f, height / 18f));
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(background.getColor());
        canvas.drawRect(left, top, left + width, top + height, fill);

        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.BLACK);
        label.setTextSize(text * 1.3f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextAlign(Paint.Align.CENTER);
        float plotTop = top + 4;
        if (title != null && !title.isEmpty()) {
            plotTop += text * 1.3f;
            canvas.drawText(title, left + width / 2, plotTop, label);
            plotTop += text * 0.8f;
        }
        label.setTypeface(Typeface.DEFAULT);
        label.setTextSize(text);

        XYSeriesCollection data = plot.dataset;
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            for (int i = 0; i < data.getSeries(s).getItemCount(); i++) {
                double[] p = data.getItem(s, i);
                xMin = Math.min(xMin, p[0]);
                xMax = Math.max(xMax, p[0]);
                yMin = Math.min(yMin, p[1]);
                yMax = Math.max(yMax, p[1]);
            }
        }
        if (xMin > xMax) { xMin = 0; xMax = 1; yMin = 0; yMax = 1; }
        ValueAxis rangeAxis = plot.getRangeAxis();
        // Unless setRange was called, each axis spans exactly the smallest to the largest data
        // value; AFreeChart's auto-ranging axes add a small margin beyond the data by default.
        if (rangeAxis.isRangeSet()) { yMin = rangeAxis.getLowerBound(); yMax = rangeAxis.getUpperBound(); }
        if (xMax == xMin) { xMin -= 1; xMax += 1; }
        if (yMax == yMin) { yMin -= 1; yMax += 1; }

        // Legend on the right (or below): a colour swatch and the key, one line per key line
        List<String[]> keys = new ArrayList<>();
        float legendWidth = 0;
        if (legend != null) {
            for (int s = 0; s < data.getSeriesCount(); s++) {
                String[] lines = String.valueOf(data.getSeries(s).getKey()).split("\n");
                keys.add(lines);
                for (String line : lines) legendWidth = Math.max(legendWidth, label.measureText(line));
            }
            legendWidth += text * 2.5f;
        }
        boolean legendRight = legend != null && legend.getPosition() == RectangleEdge.RIGHT;

        float plotLeft = left + text * 5f;
        float plotRight = left + width - 8 - (legendRight ? legendWidth : 0);
        float plotBottom = top + height - text * 3f - (legend != null && !legendRight ? text * 1.5f * keys.size() : 0);

        Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        axis.setColor(Color.GRAY);
        axis.setStrokeWidth(1);
        canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, axis);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axis);

        final double x0 = xMin, x1 = xMax, y0 = yMin, y1 = yMax;
        final float pl = plotLeft, pr = plotRight, pt = plotTop, pb = plotBottom;
        java.util.function.DoubleUnaryOperator px = x -> pl + (x - x0) / (x1 - x0) * (pr - pl);
        java.util.function.DoubleUnaryOperator py = y -> pb - (y - y0) / (y1 - y0) * (pb - pt);

        // x ticks: whole numbers when asked, at most about ten of them
        double xStep = Math.max(plot.getDomainAxis().hasIntegerTicks() ? 1 : 0, Math.ceil((xMax - xMin) / 10));
        if (xStep <= 0) xStep = (xMax - xMin) / 10;
        for (double x = Math.ceil(xMin / xStep) * xStep; x <= xMax + 1e-9; x += xStep) {
            float sx = (float) px.applyAsDouble(x);
            canvas.drawLine(sx, plotBottom, sx, plotBottom + 4, axis);
            canvas.drawText(tick(x), sx, plotBottom + text + 4, label);
        }
        label.setTextAlign(Paint.Align.RIGHT);
        // There are always six y labels that split the range into five equal parts, e.g. 0 to 7
        // gives 0, 1.40, 2.80, 4.20, 5.60, 7; AFreeChart picks round tick sizes instead.
        for (int i = 0; i <= 5; i++) {
            double y = yMin + (yMax - yMin) * i / 5;
            float sy = (float) py.applyAsDouble(y);
            canvas.drawLine(plotLeft - 4, sy, plotLeft, sy, axis);
            canvas.drawText(tick(y), plotLeft - 6, sy + text / 3, label);
        }
        label.setTextAlign(Paint.Align.CENTER);
        if (plot.domainLabel != null) canvas.drawText(plot.domainLabel, (plotLeft + plotRight) / 2, plotBottom + text * 2.4f, label);
        if (plot.rangeLabel != null) {
            canvas.save();
            canvas.rotate(-90, left + text, (plotTop + plotBottom) / 2);
            canvas.drawText(plot.rangeLabel, left + text, (plotTop + plotBottom) / 2, label);
            canvas.restore();
        }

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2);
        canvas.save();
        canvas.clipRect(plotLeft, plotTop - 2, plotRight, plotBottom + 2);
        for (int s = 0; s < data.getSeriesCount(); s++) {
            line.setColor(seriesColor(s));
            Path path = new Path();
            for (int i = 0; i < data.getSeries(s).getItemCount(); i++) {
                double[] p = data.getItem(s, i);
                float sx = (float) px.applyAsDouble(p[0]), sy = (float) py.applyAsDouble(p[1]);
                if (i == 0) path.moveTo(sx, sy); else path.lineTo(sx, sy);
                if (data.getSeries(s).getItemCount() == 1) canvas.drawCircle(sx, sy, 2, line);
            }
            canvas.drawPath(path, line);
        }
        canvas.restore();

        if (legend != null) {
            label.setTextAlign(Paint.Align.LEFT);
            float ly = legendRight ? plotTop + text : plotBottom + text * 3.5f;
            float lx = legendRight ? plotRight + 8 : plotLeft;
            for (int s = 0; s < keys.size(); s++) {
                fill.setColor(seriesColor(s));
                canvas.drawRect(lx, ly - text * 0.7f, lx + text * 1.5f, ly - text * 0.2f, fill);
                for (String l : keys.get(s)) {
                    canvas.drawText(l, lx + text * 2f, ly, label);
                    ly += text * 1.2f;
                }
                ly += text * 0.3f;
            }
        }
    }

    private static String tick(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((long) Math.rint(v));
        return String.format(Locale.US, "%.2f", v);
    }
}
