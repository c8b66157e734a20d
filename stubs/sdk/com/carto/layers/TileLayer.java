// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;
    private boolean preloading;
    protected TileLayer(TileDataSource dataSource) { this.dataSource = dataSource; }
    public TileDataSource getDataSource() { return dataSource; }
    public boolean isPreloading() { return preloading; }
    public void setPreloading(boolean preloading) { this.preloading = preloading; }
}
