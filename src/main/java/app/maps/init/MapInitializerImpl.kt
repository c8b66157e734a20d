/*
 * Builds the tile layers of a Carto MapView and keeps them in step with the map style. init
 * resolves a tile source, and prepareMapResources applies debug overrides and wraps an HTTP source
 * in an on-disk cache. For vector tiles it builds a base layer and a POI layer for each style the
 * MapStyleManager emits; otherwise it builds one raster layer. Each batch is swapped onto the map
 * on the main thread, where applyTileOptions and applyMapOptions also set the zoom range, tile
 * size and view options. Vector decoders are shared through decoderCache, which is reset on every
 * style emission.
 */
package app.maps.init

import android.content.Context
import config.AppConfig
import debug.DebugFlags
import debug.DebugManager
import app.maps.style.MapStyleManager
import app.model.TileSourceInfo
import app.notification.AppSettings
import app.notification.LanguageHandler
import com.carto.components.Options
import com.carto.components.RenderProjectionMode
import com.carto.core.MapRange
import com.carto.core.MapVec
import com.carto.datasources.HTTPTileDataSource
import com.carto.datasources.PersistentCacheTileDataSource
import com.carto.layers.RasterTileLayer
import com.carto.layers.TileLayer
import com.carto.layers.VectorTileLayer
import com.carto.layers.VectorTileRenderOrder
import com.carto.styles.CompiledStyleSet
import com.carto.ui.MapView
import com.carto.utils.ZippedAssetPackage
import com.carto.vectortiles.MBVectorTileDecoder
import com.priravik.tools.LegacyEmulatorDetector
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class MapInitializerImpl(
    private val context: Context,
    private val mapStyleManager: MapStyleManager,
    private val debugManager: DebugManager
) : MapInitializer {

    /**
     * Decoders are cached by style name until the next style emission, which clears them so that
     * its package takes effect. Style parameters set on a decoder apply to every layer that shares
     * it.
     */
    private var decoderCache = ConcurrentHashMap<String, MBVectorTileDecoder>()

    /**
     * Returns at once, because all work runs in a coroutine of the given scope, so cancelling that
     * scope stops style collection and later layer swaps. A null mapView still gets its layers
     * built, but every map call is skipped.
     */
    override fun init(
        coroutineScope: CoroutineScope,
        mapView: MapView?,
        tileSourceInfo: TileSourceInfo?,
        onLayersReady: (suspend (MapView?) -> Unit)?
    ) {
        coroutineScope.launch(Dispatchers.Default) {
            // Without source info, a built-in vector source is used: tiles at zoom 2 to 17,
            // rendering up to 21, and 256-pixel tiles.
            val actualTileSourceInfo = tileSourceInfo ?: TileSourceInfo(
                urlTemplate = "https://maps01.tilehost.example/maps/app/{z}/{x}/{y}.mvt",
                maxRenderingZoom = 21,
                maxZoom = 17,
                minZoom = 2,
                tileSize = 256,
                tilesVersion = 0,
                mapStyleUrl = "https://maps.tilehost.example/assets/styles/mz.zip"
            )

            // The layers of the last style shown on this map
            var shownLayers = emptyList<TileLayer>()
            // Load layers
            prepareMapResources(mapStyleManager, actualTileSourceInfo, debugManager) { layers ->
                // Apply tile options
                launch(Dispatchers.Main) {
                    // Runs again for every emitted style, before the swap, and reads the
                    // tileSourceInfo exactly as it was passed to init.
                    applyTileOptions(mapView, tileSourceInfo, debugManager)

                    // A later style replaces the layers of the earlier one. Each batch is inserted
                    // from index 0, so it lands below any other layers on the map, with the base
                    // layer under the POI layer.
                    val firstStyle = shownLayers.isEmpty()
                    // shownLayers is only read and written inside these main-thread blocks, so
                    // each swap removes exactly the batch the previous one inserted.
                    shownLayers.forEach { mapView?.layers?.remove(it) }
                    shownLayers = layers
                    layers.forEachIndexed { ind, layer ->
                        mapView?.layers?.insert(ind, layer)
                    }

                    // The caller's own layers go on once, above the first style's
                    if (firstStyle) onLayersReady?.invoke(mapView)
                }
            }
        }
    }

    /**
     * Load map layers asynchronously
     */
    private suspend fun prepareMapResources(
        mapStyleManager: MapStyleManager,
        tileSourceInfo: TileSourceInfo?,
        debugManager: DebugManager?,
        block: ((List<TileLayer>) -> Unit)?
    ) {
        // A negative zoom flag counts as unset: takeIf turns it into null, so the fallback chain
        // below applies.
        val tileDebugUrl = debugManager?.getFlag(DebugFlags.TILE_URL)
        val tileZoomMin = debugManager?.getFlag(DebugFlags.MIN_ZOOM)?.takeIf { it >= 0 }
        val tileZoomMax = debugManager?.getFlag(DebugFlags.MAX_ZOOM)?.takeIf { it >= 0 }

        // A blank debug URL falls back to the source template. Only in that case does the
        // test-server rewrite apply, turning maps01.tilehost.example into maps.tilehost.example.
        val urlTemplate = if (tileDebugUrl.isNullOrBlank()) {
            tileSourceInfo?.urlTemplate ?: ""
        } else tileDebugUrl
        // On the test server numbered map hosts are replaced by the plain one
        val urlTemplateFix =
            if (tileDebugUrl.isNullOrBlank() && AppConfig.instance.isTestServer()) urlTemplate.replace(
                "maps[0-9]{0,2}.tilehost.example".toRegex(),
                "maps.tilehost.example"
            ) else urlTemplate
        // The format is inferred from the template text: a URL containing .mvt is treated as
        // vector tiles, and anything else as raster.
        val isMvt = urlTemplateFix.contains(".mvt")
        val tileVersion = tileSourceInfo?.tilesVersion ?: -1L
        val isDarkMode = AppSettings.instance.isNightMode()
        // These bound the tile levels requested from the server. The rendering range is set
        // separately in applyTileOptions.
        val minZoom = tileZoomMin ?: tileSourceInfo?.minZoom ?: 2
        val maxZoom = tileZoomMax ?: tileSourceInfo?.maxZoom ?: 17
        val remoteDataSource = HTTPTileDataSource(minZoom, maxZoom, urlTemplateFix)

        remoteDataSource.setMaxAgeHeaderCheck(true)
        val languageHandler = LanguageHandler.instance
        val lang =
            languageHandler.selectedLanguage?.code ?: languageHandler.systemLocale.language
        // The cache file is keyed by tiles version, format and night mode. For example, version 0
        // in vector format and day mode gives tiles-0-1-0.mbtiles, so changing any of these fills
        // a separate file.
        val dataSource = PersistentCacheTileDataSource(
            remoteDataSource,
            context.cacheDir.absolutePath + "/tiles-" + tileVersion + "-" + (if (isMvt) "1" else "0") + "-" + (if (isDarkMode) "1" else "0") + ".mbtiles"
        )
        dataSource.setCapacity(1024L * 1024L * 1024L)
        if (isMvt) {
            val style = debugManager?.getFlag(DebugFlags.STYLE_URL)?.takeIf { !it.isNullOrBlank() }
                ?: tileSourceInfo?.mapStyleUrl ?: ""

            // Build the layers for every style the manager delivers
            mapStyleManager.loadStyle(style).collect { styleInfo ->
                coroutineScope {
                    // Decoders built from an earlier package would keep its style
                    decoderCache.clear()
                    val zap = ZippedAssetPackage(styleInfo.assetPath)
                    val baseLayerJob =
                        async(block = { createVectorLayer(dataSource, zap, isDarkMode, lang) })
                    val poiLayerJob = async(block = { createPoiLayer(dataSource, zap, isDarkMode, lang) })
                    // Awaiting both inside coroutineScope hands the callback a complete pair, with
                    // the base layer first so it is inserted below the POI layer. The next
                    // emission is only collected after this hand-over.
                    val baseLayer = baseLayerJob.await()
                    val poiLayer = poiLayerJob.await()
                    block?.invoke(listOf(baseLayer, poiLayer))
                }
            }
        } else {
            // Raster tiles need no style, so one layer is delivered a single time and no style
            // updates follow.
            val baseLayer = RasterTileLayer(dataSource)
            baseLayer.isPreloading = true
            block?.invoke(listOf(baseLayer))
        }
    }

    /**
     * The POI style name is fixed, so its decoder key is constant. Dark mode sets theme "0" and
     * light mode "1". Because a cached decoder is shared, the parameters set last apply to every
     * layer that uses it.
     */
    private fun createPoiLayer(
        dataSource: PersistentCacheTileDataSource,
        zap: ZippedAssetPackage,
        isDarkMode: Boolean,
        lang: String
    ): VectorTileLayer {
        val decoderKey = "poi"
        var decoder = decoderCache[decoderKey]
        if (decoder == null) {
            val cs = CompiledStyleSet(zap, "poi")
            decoder = MBVectorTileDecoder(cs)
            decoderCache[decoderKey] = decoder
        }
        decoder.setStyleParameter("theme", if (isDarkMode) "0" else "1")
        decoder.setStyleParameter("lang", lang)
        val poiLayer = VectorTileLayer(dataSource, decoder)
        poiLayer.isPreloading = true
        poiLayer.labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST
        return poiLayer
    }

    /**
     * Day and night base styles are separate style sets in the package. The chosen name serves as
     * both cache key and style name. Unlike the POI layer, no theme parameter is set.
     */
    private fun createVectorLayer(
        dataSource: PersistentCacheTileDataSource,
        zap: ZippedAssetPackage,
        isDarkMode: Boolean,
        lang: String
    ): VectorTileLayer {
        val decoderKey = if (isDarkMode) "priravik_night" else "priravik_day"
        var decoder = decoderCache[decoderKey]
        if (decoder == null) {
            val cs = CompiledStyleSet(zap, decoderKey)
            decoder = MBVectorTileDecoder(cs)
            decoderCache[decoderKey] = decoder
        }
        decoder.setStyleParameter("lang", lang)
        val vectorTileLayer = VectorTileLayer(dataSource, decoder)
        vectorTileLayer.isPreloading = true
        vectorTileLayer.labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST
        return vectorTileLayer
    }

    /**
     * The zoom range set here governs rendering, so it can reach past the levels the data source
     * fetches. Tilt is pinned at 90 degrees, rotation is off and projection is planar.
     */
    private fun applyMapOptions(
        mapView: MapView?,
        minRenderingZoom: Int,
        maxRenderingZoom: Int,
        tileSize: Int,
        sourceUrl: String
    ) {
        val isMvt = sourceUrl.contains(".mvt")
        mapView?.getOptions()?.let { options ->
            options.setMainLightDirection(MapVec(0.0, 0.0, 1.0))
            options.setZoomGestures(true)
            options.setTileThreadPoolSize(2)
            options.setTileDrawSize(tileSize)
            options.setTiltRange(MapRange(90f, 90f))
            // On an emulator, vector maps are capped at 14.9: a maxRenderingZoom of 21 becomes
            // 14.9, while 12 stays 12. Raster maps and real devices keep the full value.
            val maxZoom = maxRenderingZoom.toFloat()
            val maxZoomFiltered =
                if (isMvt && LegacyEmulatorDetector.isEmulator(mapView.getContext())) {
                    if (maxZoom > 14.9f) 14.9f else maxZoom
                } else maxZoom
            options.setZoomRange(MapRange(minRenderingZoom.toFloat(), maxZoomFiltered))
            options.setRotatable(false)
            options.setRenderProjectionMode(RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR)
            options.setZoomGestures(true)
        }
    }


    /**
     * Apply tile options to map
     */
    private fun applyTileOptions(
        mapView: MapView?,
        tileSourceInfo: TileSourceInfo?,
        debugManager: DebugManager?
    ) {
        // Reads the same debug flags as prepareMapResources, but the upper bound comes from
        // MAX_RENDERING_ZOOM or maxRenderingZoom (21 by default) instead of the tile maxZoom.
        // TILE_SIZE overrides the 256-pixel draw size.
        val tileDebugUrl = debugManager?.getFlag(DebugFlags.TILE_URL)
        val tileZoomMin = debugManager?.getFlag(DebugFlags.MIN_ZOOM)?.takeIf { it >= 0 }
        val mapZoomMax = debugManager?.getFlag(DebugFlags.MAX_RENDERING_ZOOM)?.takeIf { it >= 0 }
        val tileSize = debugManager?.getFlag(DebugFlags.TILE_SIZE)?.takeIf { it >= 0 }


        // The resolved template is used only by applyMapOptions, which checks whether it contains
        // .mvt to tell vector from raster.
        val urlTemplate = if (tileDebugUrl.isNullOrEmpty()) {
            tileSourceInfo?.urlTemplate ?: ""
        } else tileDebugUrl
        val urlTemplateFix =
            if (tileDebugUrl.isNullOrEmpty() && AppConfig.instance.isTestServer()) urlTemplate.replace(
                "maps[0-9]{0,2}.tilehost.example".toRegex(),
                "maps.tilehost.example"
            ) else urlTemplate
        val minZoom = tileZoomMin ?: tileSourceInfo?.minZoom ?: 2
        val maxZoom = mapZoomMax ?: tileSourceInfo?.maxRenderingZoom ?: 21
        applyMapOptions(mapView, minZoom, maxZoom, tileSize ?: 256, urlTemplateFix)
    }
}
