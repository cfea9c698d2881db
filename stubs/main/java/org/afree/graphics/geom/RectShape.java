/*
 * Stand-in for AFreeChart (not served by any registry): the rectangle a chart is drawn into.
 */
package org.afree.graphics.geom;

public class RectShape {
    public double x, y, width, height;

    public void setRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
