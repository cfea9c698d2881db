/*
 * Stand-in for AFreeChart (not served by any registry): where the chart's legend goes.
 */
package org.afree.chart.title;

import org.afree.ui.RectangleEdge;

public class LegendTitle {
    RectangleEdge position = RectangleEdge.BOTTOM;

    public void setPosition(RectangleEdge position) {
        this.position = position;
    }

    public RectangleEdge getPosition() {
        return position;
    }
}
