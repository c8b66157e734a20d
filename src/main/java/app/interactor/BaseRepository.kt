package app.interactor

import java.util.concurrent.ConcurrentHashMap

abstract class BaseRepository {

    /**
     * ConcurrentHashMap allows concurrent access and rejects null keys and values.
     */
    private val cache: MutableMap<String, Any> = ConcurrentHashMap()
}
