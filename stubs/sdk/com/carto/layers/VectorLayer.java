// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.layers;

import com.carto.datasources.VectorDataSource;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;
    public VectorLayer(VectorDataSource dataSource) { this.dataSource = dataSource; }
    public VectorDataSource getDataSource() { return dataSource; }
}
