/*
 * Stand-in for AFreeChart (not served by any registry): series that share their x values; drawn
 * like any collection.
 */
package org.afree.data.xy;

public class DefaultTableXYDataset extends XYSeriesCollection {
}
