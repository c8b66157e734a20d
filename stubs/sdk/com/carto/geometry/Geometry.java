// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Geometry {
    public abstract MapBounds getBounds();
    public MapPos getCenterPos() { return getBounds().getCenter(); }
}
