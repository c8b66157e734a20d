// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.styles;

public class LineStyleBuilder {
    private float width = 1f;
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public LineStyle buildStyle() { return new LineStyle(width); }
}
