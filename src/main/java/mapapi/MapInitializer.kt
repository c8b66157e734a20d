package mapapi

import android.view.ViewGroup
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.carto.ui.MapView
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * Builds a map in a container: a map view filling it, with the app's tile layers (through
 * [app.maps.init.MapInitializer]) and the options' first position.
 */
class MapInitializer @Inject constructor(private val layers: app.maps.init.MapInitializer) {

    /** The new map's controller; it reports [MapEvent.Loaded] once the layers are in. */
    suspend fun initialize(container: ViewGroup, options: MapOptions): MapController? = withContext(Dispatchers.Main) {
        val mapView = MapView(container.context)
        container.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val controller = MapController(mapView)
        val scope: CoroutineScope = container.findViewTreeLifecycleOwner()?.lifecycleScope ?: MainScope()
        layers.init(scope, mapView, null) { controller.notifyLoaded() }
        (options.initialPosition as? MapOptions.InitialPosition.Point)?.let {
            controller.moveToPosition(it.point, it.zoom)
        }
        controller.notifyShown()
        controller
    }
}
