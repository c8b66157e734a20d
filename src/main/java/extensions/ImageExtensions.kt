package extensions

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val imageClient by lazy { OkHttpClient() }

/**
 * Shows the picture at [url] once it is downloaded, for as long as the view's screen lives. A
 * blank url or a failed download leaves the view empty.
 */
fun ImageView.loadImage(url: String?) {
    setImageDrawable(null)
    tag = url
    if (url.isNullOrBlank()) return
    val owner = findViewTreeLifecycleOwner() ?: return
    owner.lifecycleScope.launch {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                imageClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                }
            }.getOrNull()
        }
        if (bitmap != null && tag == url) setImageBitmap(bitmap)
    }
}
