package cache

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/** Values kept for the life of the process under string keys, shared by the repositories. */
@Singleton
class MemoryCache @Inject constructor() {

    private val values = ConcurrentHashMap<String, Any>()

    operator fun get(key: String): Any? = values[key]

    fun put(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    operator fun set(key: String, value: Any?) = put(key, value)

    fun remove(key: String): Any? = values.remove(key)

    fun clear(key: String) {
        values.remove(key)
    }

    fun clear() = values.clear()

    fun contains(key: String): Boolean = values.containsKey(key)
}
