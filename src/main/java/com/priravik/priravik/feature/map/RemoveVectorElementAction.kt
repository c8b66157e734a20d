/*
 * When invoked, removes the wrapped marker's element from the local vector data source it was
 * given.
 */
package com.priravik.priravik.feature.map

import com.carto.datasources.LocalVectorDataSource
import markers.DriverMarkerWrapper

internal class RemoveVectorElementAction(
    private val source: LocalVectorDataSource,
    private val marker: DriverMarkerWrapper
) : () -> Unit {

    override operator fun invoke() {
        source.remove(marker.element)
    }
}
