/*
 * Copies the map, keeping its order, into the MetaHolder's extras.
 */
package app.notification

import app.model.MetaHolder

class ParamsMap(p: Map<String, Any?>) : MetaHolder() {
    init {
        @Suppress("UNCHECKED_CAST")
        extras = LinkedHashMap(p) as Map<String, Any>
    }
}
