// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Vector elements kept in memory. */
public class LocalVectorDataSource extends VectorDataSource {
    private final List<VectorElement> elements = new CopyOnWriteArrayList<>();
    public LocalVectorDataSource(Projection projection) { super(projection); }
    public void add(VectorElement element) { if (element != null) elements.add(element); }
    public boolean remove(VectorElement element) { return element != null && elements.remove(element); }
    public void clear() { elements.clear(); }
    public List<VectorElement> getAll() { return new ArrayList<>(elements); }

    /** The bounds enclosing every element's geometry; empty bounds when there is none. */
    public MapBounds getDataExtent() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean any = false;
        for (VectorElement element : elements) {
            Geometry geometry = element.getGeometry();
            MapBounds bounds = geometry != null ? geometry.getBounds() : null;
            if (bounds == null) continue;
            minX = Math.min(minX, bounds.getMin().getX());
            minY = Math.min(minY, bounds.getMin().getY());
            maxX = Math.max(maxX, bounds.getMax().getX());
            maxY = Math.max(maxY, bounds.getMax().getY());
            any = true;
        }
        return any ? new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY)) : new MapBounds();
    }
}
