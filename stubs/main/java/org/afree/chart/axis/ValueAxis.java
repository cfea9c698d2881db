/*
 * Stand-in for AFreeChart (not served by any registry): an axis with an optional fixed range and
 * optional whole-number ticks.
 */
package org.afree.chart.axis;

public class ValueAxis {
    Double lower, upper;
    boolean integerTicks;

    public void setRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public void setStandardTickUnits(NumberAxis.TickUnitSource source) {
        integerTicks = source.integers;
    }

    public boolean isRangeSet() {
        return lower != null;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }

    public boolean hasIntegerTicks() {
        return integerTicks;
    }
}
