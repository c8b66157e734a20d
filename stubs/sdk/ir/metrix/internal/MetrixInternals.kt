// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): the internal
// component registry that the message stamps read their providers from.
package ir.metrix.internal

object MetrixInternals {
    private val components = HashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(type: Class<T>, component: T) {
        synchronized(components) { components[type] = component }
    }

    fun <T : Any> getComponent(type: Class<T>): T? = synchronized(components) {
        components[type]?.let { type.cast(it) }
    }
}

class MetrixException(message: String, cause: Throwable? = null) : Exception(message, cause)
