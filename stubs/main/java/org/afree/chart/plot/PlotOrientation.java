/*
 * Stand-in for AFreeChart (not served by any registry): only vertical plots are drawn.
 */
package org.afree.chart.plot;

public enum PlotOrientation {
    VERTICAL, HORIZONTAL
}
