package app.captcha

import app.captchaconfig.CaptchaConfigSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Gets the token the server asks for when it answers X-Captcha-Required: true. The token comes
 * from the captcha service named in remote config; with no service configured there is no token,
 * and the call that asked for it fails.
 */
class CaptchaManager(
    private val configSource: CaptchaConfigSource,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
) {
    private val mutex = Mutex()

    /**
     * A fresh token, or null when none can be had. Each call asks anew, since the server asks again
     * only when the previous token was refused; calls are made one at a time.
     */
    suspend fun getToken(): String? = mutex.withLock {
        val config = configSource.getConfig() ?: return@withLock null
        val base = config.tokenUrl?.toHttpUrlOrNull() ?: return@withLock null
        val url = base.newBuilder().apply {
            config.siteKey?.let { addQueryParameter("k", it) }
        }.build()
        val token = withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.string()?.trim() else null
                }
            }.getOrNull()
        }
        token?.takeIf { it.isNotBlank() }
    }
}
