/*
 * Stand-in for AFreeChart (not served by any registry): builds the line charts the reports use.
 */
package org.afree.chart;

import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYSeriesCollection;

public class ChartFactory {

    public static AFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel, XYSeriesCollection dataset,
                                               PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        return new AFreeChart(title, new XYPlot(dataset, xAxisLabel, yAxisLabel), legend);
    }
}
