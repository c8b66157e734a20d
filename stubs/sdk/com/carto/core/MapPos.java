// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

public class MapPos {
    private final double x, y, z;
    public MapPos() { this(0, 0, 0); }
    public MapPos(double x, double y) { this(x, y, 0); }
    public MapPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    @Override public boolean equals(Object o) {
        return o instanceof MapPos && ((MapPos) o).x == x && ((MapPos) o).y == y && ((MapPos) o).z == z;
    }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
