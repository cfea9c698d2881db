/*
 * Stand-in for AFreeChart (not served by any registry): a named series of (x, y) points.
 */
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class XYSeries {
    private Comparable key;
    private final boolean autoSort;
    private final boolean allowDuplicateXValues;
    final List<double[]> items = new ArrayList<>();

    public XYSeries(Comparable key) {
        this(key, true, true);
    }

    public XYSeries(Comparable key, boolean autoSort, boolean allowDuplicateXValues) {
        this.key = key;
        this.autoSort = autoSort;
        this.allowDuplicateXValues = allowDuplicateXValues;
    }

    public void add(double x, double y) {
        if (!allowDuplicateXValues) {
            for (double[] item : items) {
                if (item[0] == x) {
                    // This stub throws IllegalArgumentException, whereas AFreeChart's XYSeries
                    // throws its SeriesException with this message.
                    throw new IllegalArgumentException("X-value already exists.");
                }
            }
        }
        items.add(new double[]{x, y});
        if (autoSort) {
            items.sort(Comparator.comparingDouble(item -> item[0]));
        }
    }

    public Comparable getKey() {
        return key;
    }

    public void setKey(Comparable key) {
        this.key = key;
    }

    public int getItemCount() {
        return items.size();
    }

    public double getMaxX() {
        double max = Double.NaN;
        for (double[] item : items) {
            if (Double.isNaN(max) || item[0] > max) max = item[0];
        }
        return max;
    }
}
