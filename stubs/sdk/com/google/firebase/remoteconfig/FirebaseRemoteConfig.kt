// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfig.
// No Firebase backend is reachable here: the config holds the defaults the app gives
// (setDefaultsAsync) plus any values set through [setValues]; fetch has nothing to fetch.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {

    private val defaults = ConcurrentHashMap<String, String>()
    private val fetched = ConcurrentHashMap<String, String>()
    private val activated = ConcurrentHashMap<String, String>()

    var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setDefaultsAsync(values: Map<String, Any?>): Task<Void?> {
        defaults.clear()
        values.forEach { (key, value) -> if (value != null) defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        configSettings = settings
        return Tasks.forResult(null)
    }

    /** Values as a fetch would bring them; they apply on the next [activate]. */
    fun setValues(values: Map<String, Any?>) {
        values.forEach { (key, value) -> if (value == null) fetched.remove(key) else fetched[key] = value.toString() }
    }

    /**
     * This stub ends at once and never throttles, whatever the minimum fetch interval; Firebase
     * limits fetches by that interval.
     */
    fun fetch(): Task<Void?> = Tasks.forResult(null)

    fun activate(): Task<Boolean> {
        val changed = fetched.isNotEmpty() && fetched != activated
        // Fetched values are merged over the active ones, so a key removed with setValues stays
        // active until reset; Firebase replaces the whole active config.
        activated.putAll(fetched)
        return Tasks.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> = activate()

    fun reset(): Task<Void?> {
        fetched.clear()
        activated.clear()
        return Tasks.forResult(null)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue {
        activated[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
        defaults[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
        return FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
    }

    fun getString(key: String): String = getValue(key).asString()
    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()
    fun getLong(key: String): Long = getValue(key).asLong()
    fun getDouble(key: String): Double = getValue(key).asDouble()

    fun getKeysByPrefix(prefix: String): Set<String> =
        (defaults.keys + activated.keys).filter { it.startsWith(prefix) }.toSortedSet()

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults.keys + activated.keys).associateWith { getValue(it) }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private val defaultInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = defaultInstance
    }
}
