package app.maps.init

import app.model.TileSourceInfo
import com.carto.ui.MapView
import kotlinx.coroutines.CoroutineScope

/** Puts the tile layers on a map view; [onLayersReady] runs on the main thread once they are in. */
interface MapInitializer {
    fun init(
        coroutineScope: CoroutineScope,
        mapView: MapView?,
        tileSourceInfo: TileSourceInfo?,
        onLayersReady: (suspend (MapView?) -> Unit)?
    )
}
