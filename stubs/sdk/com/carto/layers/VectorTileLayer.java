// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;
import com.carto.vectortiles.MBVectorTileDecoder;

public class VectorTileLayer extends TileLayer {
    private final MBVectorTileDecoder decoder;
    private VectorTileRenderOrder labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER;
    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) { super(dataSource); this.decoder = decoder; }
    public VectorTileRenderOrder getLabelRenderOrder() { return labelRenderOrder; }
    public void setLabelRenderOrder(VectorTileRenderOrder order) { labelRenderOrder = order; }
}
