// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

public class MapRange {
    private final float min, max;
    public MapRange(float min, float max) { this.min = min; this.max = max; }
    public float getMin() { return min; }
    public float getMax() { return max; }
    public boolean inside(float value) { return value >= min && value <= max; }
}
