// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.layers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The map's layer stack, bottom first. */
public class Layers {
    private final List<Layer> items = new CopyOnWriteArrayList<>();
    public int count() { return items.size(); }
    public Layer get(int index) { return items.get(index); }
    public void add(Layer layer) { items.add(layer); }
    public void insert(int index, Layer layer) { items.add(Math.max(0, Math.min(index, items.size())), layer); }
    public boolean remove(Layer layer) { return items.remove(layer); }
    public void clear() { items.clear(); }
    public List<Layer> getAll() { return new ArrayList<>(items); }
}
