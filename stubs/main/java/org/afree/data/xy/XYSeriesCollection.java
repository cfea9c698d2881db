/*
 * Stand-in for AFreeChart (not served by any registry): the series a chart draws.
 */
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection {
    final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeries(int index) {
        return series.get(index);
    }

    /** Point i of series s as {x, y}. */
    public double[] getItem(int s, int i) {
        return series.get(s).items.get(i);
    }
}
