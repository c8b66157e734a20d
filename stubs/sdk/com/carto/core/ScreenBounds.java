// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

public class ScreenBounds {
    private final ScreenPos min, max;
    public ScreenBounds() { this(new ScreenPos(), new ScreenPos()); }
    public ScreenBounds(ScreenPos min, ScreenPos max) { this.min = min; this.max = max; }
    public ScreenPos getMin() { return min; }
    public ScreenPos getMax() { return max; }
    public float getWidth() { return max.getX() - min.getX(); }
    public float getHeight() { return max.getY() - min.getY(); }
}
