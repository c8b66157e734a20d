/*
 * Wraps FirebaseRemoteConfig in injectable use cases, one per value type. Every getter reads
 * through rawValue, so a key that neither the server nor the in-app defaults hold yields the
 * caller's default or null, not the library's static zero value. The typed getters parse the raw
 * string themselves, and the extra get and named methods are aliases of invoke. The update and
 * reset use cases block on the library's tasks on the IO dispatcher and swallow any failure.
 */
package app.remoteconfig

import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The value under [key], or null when neither the server nor the defaults have it. */
internal fun FirebaseRemoteConfig.rawValue(key: String): String? =
    getValue(key).takeIf { it.source != FirebaseRemoteConfig.VALUE_SOURCE_STATIC }?.asString()

class GetBooleanFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    // rawValue only checks that the key exists. The boolean itself comes from asBoolean, and if
    // that throws on text it cannot read, the default is returned.
    operator fun invoke(key: String, default: Boolean = false): Boolean =
        remoteConfig.rawValue(key)?.let { runCatching { remoteConfig.getValue(key).asBoolean() }.getOrNull() } ?: default

    // get, getBoolean and isEnabled are aliases of invoke with the same default.
    operator fun get(key: String, default: Boolean = false): Boolean = invoke(key, default)
    fun getBoolean(key: String, default: Boolean = false): Boolean = invoke(key, default)
    fun isEnabled(key: String, default: Boolean = false): Boolean = invoke(key, default)
}

class GetStringFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    operator fun invoke(key: String): String? = remoteConfig.rawValue(key)
    operator fun get(key: String): String? = invoke(key)
}

class GetIntRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Text is trimmed and read as an Int, else as a Double cut toward zero. For example " 12 "
     * gives 12, "3.9" gives 3, "1e10" saturates to Int.MAX_VALUE, and "abc" gives the default.
     */
    operator fun invoke(key: String, default: Int = 0): Int =
        remoteConfig.rawValue(key)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: default

    operator fun get(key: String, default: Int = 0): Int = invoke(key, default)
    fun getInt(key: String, default: Int = 0): Int = invoke(key, default)
}

/**
 * Second name for the same class, so either name resolves to it.
 */
typealias GetIntFromRemoteConfigUseCase = GetIntRemoteConfigUseCase

class GetLongFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Same parsing as the Int getter, with Long bounds: "7.8" gives 7, and text that parses as
     * neither gives the default.
     */
    operator fun invoke(key: String, default: Long = 0L): Long =
        remoteConfig.rawValue(key)?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: default

    operator fun get(key: String, default: Long = 0L): Long = invoke(key, default)
    fun getLong(key: String, default: Long = 0L): Long = invoke(key, default)
}

typealias GetLongRemoteConfigUseCase = GetLongFromRemoteConfigUseCase

class GetDoubleFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Trimmed text that is not a number gives the default.
     */
    operator fun invoke(key: String, default: Double = 0.0): Double =
        remoteConfig.rawValue(key)?.trim()?.toDoubleOrNull() ?: default

    operator fun get(key: String, default: Double = 0.0): Double = invoke(key, default)
}

/** JSON objects kept in remote config, as their raw text. */
class GetObjectFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Blank text counts as absent, so callers never get an empty JSON string.
     */
    operator fun invoke(key: String): String? = remoteConfig.rawValue(key)?.takeIf { it.isNotBlank() }
    operator fun get(key: String): String? = invoke(key)
    fun getString(key: String): String? = invoke(key)
    fun getJson(key: String): String? = invoke(key)
}

/** Enum names kept in remote config; callers map the name onto their enum. */
class EnumRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Trimmed, and empty after trimming becomes null. The other members here build on this.
     */
    fun getRawValue(key: String): String? = remoteConfig.rawValue(key)?.trim()?.takeIf { it.isNotEmpty() }
    fun getString(key: String): String? = getRawValue(key)
    operator fun invoke(key: String): String? = getRawValue(key)

    /**
     * Names match case-insensitively after trimming. For example " active " finds ACTIVE, while an
     * unknown name or a missing key gives the default.
     */
    inline fun <reified T : Enum<T>> getEnum(key: String, default: T): T =
        getRawValue(key)?.let { name -> enumValues<T>().firstOrNull { it.name.equals(name, ignoreCase = true) } } ?: default
}

typealias GetEnumFromRemoteConfigUseCase = EnumRemoteConfigUseCase

class GetKeysFromRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    /**
     * Passes straight through to the library with no filtering.
     */
    operator fun invoke(prefix: String): Set<String> = remoteConfig.getKeysByPrefix(prefix)
}

/** Fetches and activates the config; false when nothing new was activated or the fetch failed. */
class UpdateRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    suspend operator fun invoke(): Boolean = withContext(Dispatchers.IO) {
        // Tasks.await blocks its thread, which is why this runs on Dispatchers.IO. Any exception,
        // such as a network failure, becomes false.
        runCatching { Tasks.await(remoteConfig.fetchAndActivate()) }.getOrDefault(false)
    }
}

/** Drops fetched values so only the defaults answer until the next update. */
class ResetRemoteConfigUseCase @Inject constructor(private val remoteConfig: FirebaseRemoteConfig) {
    suspend operator fun invoke() {
        // Failures are swallowed, so the call returns normally even if the reset did not happen.
        withContext(Dispatchers.IO) { runCatching { Tasks.await(remoteConfig.reset()) } }
    }
}
