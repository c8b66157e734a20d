// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.layers;

public enum VectorTileRenderOrder { VECTOR_TILE_RENDER_ORDER_HIDDEN, VECTOR_TILE_RENDER_ORDER_LAYER, VECTOR_TILE_RENDER_ORDER_LAST }
