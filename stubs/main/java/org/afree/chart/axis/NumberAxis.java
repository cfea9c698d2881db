/*
 * Stand-in for AFreeChart (not served by any registry): a numeric axis and its tick sources.
 */
package org.afree.chart.axis;

public class NumberAxis extends ValueAxis {

    public static class TickUnitSource {
        final boolean integers;

        TickUnitSource(boolean integers) {
            this.integers = integers;
        }
    }

    public static TickUnitSource createIntegerTickUnits() {
        return new TickUnitSource(true);
    }
}
