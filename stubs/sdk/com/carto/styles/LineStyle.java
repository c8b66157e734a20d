// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.styles;

public class LineStyle extends Style {
    private final float width;
    LineStyle(float width) { this.width = width; }
    public float getWidth() { return width; }
}
