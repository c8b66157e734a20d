// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.utils

import com.carto.graphics.Bitmap
import java.io.File
import java.util.zip.ZipFile

object BitmapUtils {
    @JvmStatic
    fun createBitmapFromAndroidBitmap(bitmap: android.graphics.Bitmap?): Bitmap =
        Bitmap((bitmap?.width ?: 0).toLong(), (bitmap?.height ?: 0).toLong())
}

/** An asset package read from a zip file (a map style); lists the names it holds. */
class ZippedAssetPackage(private val path: String) {
    private val names: List<String> by lazy {
        runCatching { ZipFile(File(path)).use { zip -> zip.entries().toList().map { it.name } } }.getOrDefault(emptyList())
    }

    fun getAssetNames(): List<String> = names

    fun getAssetPath(): String = path
}
