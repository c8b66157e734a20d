// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

public class MapBounds {
    private final MapPos min, max;
    public MapBounds() { this(new MapPos(), new MapPos()); }
    public MapBounds(MapPos min, MapPos max) { this.min = min; this.max = max; }
    public MapPos getMin() { return min; }
    public MapPos getMax() { return max; }
    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2);
    }
    public MapVec getDelta() { return new MapVec(max.getX() - min.getX(), max.getY() - min.getY(), max.getZ() - min.getZ()); }
    public boolean contains(MapPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY();
    }
}
