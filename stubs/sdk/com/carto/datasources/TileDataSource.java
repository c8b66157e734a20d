// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

public abstract class TileDataSource {
    private final int minZoom, maxZoom;
    protected TileDataSource(int minZoom, int maxZoom) { this.minZoom = minZoom; this.maxZoom = maxZoom; }
    public int getMinZoom() { return minZoom; }
    public int getMaxZoom() { return maxZoom; }
    public Projection getProjection() { return new EPSG3857(); }
}
