// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Projection {
    public abstract MapPos fromWgs84(MapPos pos);
    public abstract MapPos toWgs84(MapPos pos);
    public abstract MapBounds getBounds();
}
