package data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import listeners.UpdateListener
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's shared Gson. Registering a type adapter replaces it; listeners then hear that data
 * read with the old one should be read again.
 */
@Singleton
class GsonProvider @Inject constructor() {

    @Volatile
    var gson: Gson = GsonBuilder().create()
        private set

    private val listeners = CopyOnWriteArraySet<UpdateListener>()

    fun addListener(listener: UpdateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateListener) {
        listeners.remove(listener)
    }

    fun registerTypeAdapter(type: Type, adapter: Any) {
        gson = gson.newBuilder().registerTypeAdapter(type, adapter).create()
        listeners.forEach { it.onUpdate() }
    }
}
