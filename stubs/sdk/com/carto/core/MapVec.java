// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

public class MapVec {
    private final double x, y, z;
    public MapVec() { this(0, 0, 0); }
    public MapVec(double x, double y) { this(x, y, 0); }
    public MapVec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
