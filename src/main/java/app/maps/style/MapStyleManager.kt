package app.maps.style

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Supplies the vector map's style package (a zip of the style and its assets): the copy kept from
 * an earlier download first, then a freshly downloaded one when the server gives a newer file.
 */
class MapStyleManager(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient()
) {

    /** Where a style package is, as a file path ZippedAssetPackage reads. */
    data class StyleInfo(val url: String, val assetPath: String)

    fun loadStyle(styleUrl: String): Flow<StyleInfo> = flow {
        if (styleUrl.isBlank()) return@flow
        val file = cacheFile(styleUrl)
        if (file.isFile && file.length() > 0) {
            emit(StyleInfo(styleUrl, file.absolutePath))
        }
        val downloaded = runCatching { download(styleUrl, file) }.getOrDefault(false)
        if (downloaded) {
            emit(StyleInfo(styleUrl, file.absolutePath))
        }
    }.flowOn(Dispatchers.IO)

    /** Downloads the package over [file] when the server's copy differs; true when it changed. */
    private fun download(styleUrl: String, file: File): Boolean {
        val request = Request.Builder().url(styleUrl).apply {
            if (file.isFile) header("If-Modified-Since", httpDate(file.lastModified()))
        }.build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val body = response.body ?: return false
            val temp = File(file.parentFile, file.name + ".part")
            temp.outputStream().use { out -> body.byteStream().copyTo(out) }
            return temp.length() > 0 && temp.renameTo(file)
        }
    }

    private fun cacheFile(styleUrl: String): File {
        val dir = File(context.filesDir, "map_styles").apply { mkdirs() }
        return File(dir, "style-" + Integer.toHexString(styleUrl.hashCode()) + ".zip")
    }

    private fun httpDate(time: Long): String =
        java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }
            .format(java.util.Date(time))
}
