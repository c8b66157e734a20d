// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

import com.carto.projections.Projection;

public abstract class VectorDataSource {
    private final Projection projection;
    protected VectorDataSource(Projection projection) { this.projection = projection; }
    public Projection getProjection() { return projection; }
}
