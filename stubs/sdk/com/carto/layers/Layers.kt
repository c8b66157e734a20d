// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.layers

import com.carto.datasources.TileDataSource
import com.carto.datasources.VectorDataSource
import com.carto.vectortiles.MBVectorTileDecoder
import java.util.concurrent.CopyOnWriteArrayList

abstract class Layer {
    private var visible = true
    fun isVisible(): Boolean = visible
    fun setVisible(visible: Boolean) { this.visible = visible }
}

abstract class TileLayer(private val dataSource: TileDataSource) : Layer() {
    private var preloading = false
    fun getDataSource(): TileDataSource = dataSource
    fun isPreloading(): Boolean = preloading
    fun setPreloading(preloading: Boolean) { this.preloading = preloading }
}

enum class VectorTileRenderOrder { VECTOR_TILE_RENDER_ORDER_HIDDEN, VECTOR_TILE_RENDER_ORDER_LAYER, VECTOR_TILE_RENDER_ORDER_LAST }

class VectorTileLayer(dataSource: TileDataSource, val tileDecoder: MBVectorTileDecoder) : TileLayer(dataSource) {
    private var labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER
    fun getLabelRenderOrder(): VectorTileRenderOrder = labelRenderOrder
    fun setLabelRenderOrder(order: VectorTileRenderOrder) { labelRenderOrder = order }
}

class RasterTileLayer(dataSource: TileDataSource) : TileLayer(dataSource)

class VectorLayer(private val dataSource: VectorDataSource) : Layer() {
    fun getDataSource(): VectorDataSource = dataSource
}

/** The map's layer stack, bottom first. */
class Layers {
    private val items = CopyOnWriteArrayList<Layer>()
    fun count(): Int = items.size
    fun get(index: Int): Layer = items[index]
    fun add(layer: Layer) { items.add(layer) }
    fun insert(index: Int, layer: Layer) { items.add(index.coerceIn(0, items.size), layer) }
    fun remove(layer: Layer): Boolean = items.remove(layer)
    fun clear() = items.clear()
    fun getAll(): List<Layer> = items.toList()
}
