package account.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.UpdateListener
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pictures by URL (banners, icons, driver photos): kept in memory, PRIMARY ones also on disk.
 * Asking for a picture not loaded yet starts loading it and tells the listeners when it arrives.
 */
@Singleton
class PictureCache @Inject constructor(context: Context) {

    private val directory = File(context.cacheDir, "pictures")
    private val memory = object : LruCache<String, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val loading = java.util.Collections.synchronizedSet(HashSet<String>())
    private val listeners = CopyOnWriteArraySet<UpdateListener>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { OkHttpClient() }

    fun addListener(listener: UpdateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateListener) {
        listeners.remove(listener)
    }

    fun register(listener: UpdateListener) = addListener(listener)
    fun unregister(listener: UpdateListener) = removeListener(listener)
    fun attach(listener: UpdateListener) = addListener(listener)
    fun detach(listener: UpdateListener) = removeListener(listener)

    fun contains(url: String?): Boolean =
        !url.isNullOrBlank() && (memory.get(url) != null || fileOf(url).exists())

    fun isCached(url: String?): Boolean = contains(url)

    fun isLoaded(url: String?): Boolean = contains(url)

    /** Starts loading the picture in the background; listeners hear when it is in. */
    fun preload(url: String?) {
        if (url.isNullOrBlank() || contains(url)) return
        scope.launch { load(url) }
    }

    /** The picture if it is in memory or on disk; nothing is loaded. */
    fun getCached(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        memory.get(url)?.let { return it }
        val file = fileOf(url)
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.path)?.also { memory.put(url, it) }
    }

    /** The picture if cached; otherwise null, and it starts loading. */
    fun getBitmap(url: String?, priority: ImagePriority = ImagePriority.PRIMARY): Bitmap? {
        if (url.isNullOrBlank()) return null
        getCached(url)?.let { return it }
        if (loading.add(url)) {
            scope.launch {
                try {
                    if (download(url, priority) != null) listeners.forEach { it.onUpdate() }
                } finally {
                    loading.remove(url)
                }
            }
        }
        return null
    }

    fun get(url: String?, priority: ImagePriority = ImagePriority.PRIMARY): Bitmap? = getBitmap(url, priority)

    /** Loads the picture (from the cache when there) and returns it; null when it cannot be had. */
    suspend fun load(url: String?, priority: ImagePriority = ImagePriority.PRIMARY): Bitmap? {
        if (url.isNullOrBlank()) return null
        getCached(url)?.let { return it }
        return withContext(Dispatchers.IO) { download(url, priority) }?.also {
            listeners.forEach { listener -> listener.onUpdate() }
        }
    }

    private fun download(url: String, priority: ImagePriority): Bitmap? = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body?.bytes()?.takeIf { response.isSuccessful } ?: return null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            memory.put(url, bitmap)
            if (priority == ImagePriority.PRIMARY) {
                directory.mkdirs()
                fileOf(url).writeBytes(bytes)
            }
            bitmap
        }
    }.getOrNull()

    private fun fileOf(url: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        return File(directory, digest.joinToString("") { "%02x".format(it) })
    }

    private companion object {
        const val MEMORY_BYTES = 8 * 1024 * 1024
    }
}
