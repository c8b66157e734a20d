// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.vectorelements;

import com.carto.core.MapBounds;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;
import java.util.HashMap;
import java.util.Map;

public abstract class VectorElement {
    private final Map<String, Variant> metaData = new HashMap<>();
    private boolean visible = true;
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setMetaDataElement(String key, Variant element) { metaData.put(key, element); }
    public Variant getMetaDataElement(String key) { Variant v = metaData.get(key); return v == null ? new Variant() : v; }
    public boolean containsMetaDataKey(String key) { return metaData.containsKey(key); }
    public abstract Geometry getGeometry();
    public MapBounds getBounds() { return getGeometry().getBounds(); }
}
