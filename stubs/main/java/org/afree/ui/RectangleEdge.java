/*
 * Stand-in for AFreeChart (not served by any registry): the side a legend stands on.
 */
package org.afree.ui;

public enum RectangleEdge {
    TOP, BOTTOM, LEFT, RIGHT
}
