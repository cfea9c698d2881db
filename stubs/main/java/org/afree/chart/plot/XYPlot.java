/*
 * Stand-in for AFreeChart (not served by any registry): a line plot's data, axes and series colours.
 */
package org.afree.chart.plot;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;

import java.util.HashMap;
import java.util.Map;

public class XYPlot {

    /**
     * This renderer only records colours per series; unlike in AFreeChart, where the renderer
     * draws the items, the drawing here happens in AFreeChart.draw.
     */
    public static class Renderer {
        final Map<Integer, SolidColor> paints = new HashMap<>();

        public void setSeriesPaintType(int series, SolidColor paint) {
            paints.put(series, paint);
        }

        public SolidColor getSeriesPaintType(int series) {
            return paints.get(series);
        }
    }

    public final XYSeriesCollection dataset;
    public final String domainLabel, rangeLabel;
    private final ValueAxis domainAxis = new NumberAxis();
    private final ValueAxis rangeAxis = new NumberAxis();
    private final Renderer renderer = new Renderer();

    public XYPlot(XYSeriesCollection dataset, String domainLabel, String rangeLabel) {
        this.dataset = dataset;
        this.domainLabel = domainLabel;
        this.rangeLabel = rangeLabel;
    }

    public ValueAxis getDomainAxis() {
        return domainAxis;
    }

    public ValueAxis getRangeAxis() {
        return rangeAxis;
    }

    public Renderer getRenderer() {
        return renderer;
    }
}
