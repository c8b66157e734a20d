// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.datasources

import com.carto.projections.EPSG3857
import com.carto.projections.Projection
import com.carto.vectorelements.VectorElement
import java.util.concurrent.CopyOnWriteArrayList

abstract class TileDataSource(private val minZoom: Int, private val maxZoom: Int) {
    fun getMinZoom(): Int = minZoom
    fun getMaxZoom(): Int = maxZoom
    open fun getProjection(): Projection = EPSG3857()
}

/** Tiles fetched from a URL template with {z}/{x}/{y}. */
class HTTPTileDataSource(minZoom: Int, maxZoom: Int, val baseURL: String) : TileDataSource(minZoom, maxZoom) {
    private var maxAgeHeaderCheck = false
    fun setMaxAgeHeaderCheck(check: Boolean) { maxAgeHeaderCheck = check }
    fun isMaxAgeHeaderCheck(): Boolean = maxAgeHeaderCheck
    fun buildTileURL(zoom: Int, x: Int, y: Int): String =
        baseURL.replace("{z}", zoom.toString()).replace("{x}", x.toString()).replace("{y}", y.toString())
}

/** A tile cache kept in a database file in front of another source. */
class PersistentCacheTileDataSource(val dataSource: TileDataSource, val databasePath: String) :
    TileDataSource(dataSource.getMinZoom(), dataSource.getMaxZoom()) {
    private var capacity = 0L
    fun setCapacity(capacity: Long) { this.capacity = capacity }
    fun getCapacity(): Long = capacity
}

abstract class VectorDataSource(private val projection: Projection) {
    fun getProjection(): Projection = projection
}

/** Vector elements kept in memory. */
class LocalVectorDataSource(projection: Projection) : VectorDataSource(projection) {
    private val elements = CopyOnWriteArrayList<VectorElement>()
    fun add(element: VectorElement?) { if (element != null) elements.add(element) }
    fun remove(element: VectorElement?): Boolean = element != null && elements.remove(element)
    fun clear() = elements.clear()
    fun getAll(): List<VectorElement> = elements.toList()
}
