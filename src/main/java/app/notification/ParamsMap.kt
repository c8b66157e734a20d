package app.notification

import app.model.MetaHolder

class ParamsMap(p: Map<String, Any>) : MetaHolder() {
    init {
        // Entries are copied into a new map, so later changes to p are not seen here.
        extras = mutableMapOf()
        extras?.putAll(p)
    }
}
