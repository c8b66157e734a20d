// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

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
}
