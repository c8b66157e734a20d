// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.vectortiles

import com.carto.styles.CompiledStyleSet

class MBVectorTileDecoder(val compiledStyleSet: CompiledStyleSet) {
    private val parameters = HashMap<String, String>()

    fun setStyleParameter(name: String, value: String): Boolean {
        parameters[name] = value
        return true
    }

    fun getStyleParameter(name: String): String? = parameters[name]
}
