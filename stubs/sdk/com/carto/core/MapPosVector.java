// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();
    public MapPosVector() {}
    public long size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public void add(MapPos pos) { items.add(pos); }
    public MapPos get(int index) { return items.get(index); }
    public void set(int index, MapPos pos) { items.set(index, pos); }
    public void clear() { items.clear(); }
}
