/*
 * Stand-in for AFreeChart (not served by any registry): a solid colour, as an android ARGB int.
 */
package org.afree.graphics;

public class SolidColor {
    private final int color;

    public SolidColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
