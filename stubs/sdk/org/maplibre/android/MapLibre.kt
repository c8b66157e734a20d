// Stand-in for MapLibre Native for Android (org.maplibre.gl:android-sdk), which is not served: the
// process-wide instance that the startup initializer creates.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val applicationContext: Context) {

    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre =
            instance ?: synchronized(this) {
                instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
            }
    }
}
