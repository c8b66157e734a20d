/*
 * Holds the app's Gson and Ktor converter. configure builds a Gson that has the PushMessage
 * adapter and installs it into both. Before configure runs, gson returns a new plain Gson on every
 * read, and the converter returns null for every conversion.
 */
package app.repository

import app.model.PushMessage
import app.notification.NotificationCenter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.priravik.priravik.api.GsonTypeAdapter.PushMessageAdapter
import io.ktor.serialization.ContentConverter
import io.ktor.serialization.gson.GsonConverter

class SerializationConfig {

    private var gsonInstance: Gson? = null

    val gson: Gson
        get() = gsonInstance ?: Gson()

    private val delegatingConverter = DelegatingContentConverter()

    val converter: ContentConverter
        get() = delegatingConverter

    fun configure(notificationCenter: NotificationCenter) {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(
            PushMessage::class.java,
            PushMessageAdapter(notificationCenter)
        )
        val created = builder.create()
        gsonInstance = created
        // converter always returns this same delegating instance, so a client that took it before
        // configure runs uses the Gson converter afterwards.
        delegatingConverter.setDelegate(GsonConverter(created))
    }
}
