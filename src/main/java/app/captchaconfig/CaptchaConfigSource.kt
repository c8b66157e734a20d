package app.captchaconfig

import app.remoteconfig.GetStringFromRemoteConfigUseCase
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The captcha settings from remote config "captcha": where a token is obtained (tokenUrl, with
 * the site key as query parameter "k") and how long one stays valid.
 */
class CaptchaConfigSource(private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase) {

    data class CaptchaConfig(
        @field:SerializedName("tokenUrl") val tokenUrl: String? = null,
        @field:SerializedName("siteKey") val siteKey: String? = null,
        @field:SerializedName("tokenLifetimeMs") val tokenLifetimeMs: Long? = null
    )

    fun getConfig(): CaptchaConfig? {
        val json = getStringFromRemoteConfigUseCase(REMOTE_CONFIG_KEY)
        if (json.isNullOrBlank()) return null
        return runCatching { Gson().fromJson(json, CaptchaConfig::class.java) }.getOrNull()
    }

    companion object {
        const val REMOTE_CONFIG_KEY = "captcha"
    }
}
