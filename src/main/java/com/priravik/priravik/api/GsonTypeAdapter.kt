package com.priravik.priravik.api

import app.model.PushMessage
import app.notification.NotificationCenter
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Gson adapters the API client registers. */
object GsonTypeAdapter {

    /**
     * Reads a PushMessage from either form the server uses: the message object (PascalCase
     * fields) or a flat push data map (messageid, messagetype, message...). Messages already on
     * screen keep being tracked by the NotificationCenter, which the adapter is registered for.
     */
    class PushMessageAdapter(
        @Suppress("unused") private val notificationCenter: NotificationCenter
    ) : JsonDeserializer<PushMessage>, JsonSerializer<PushMessage> {

        private val plain = Gson()

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): PushMessage? {
            if (json == null || !json.isJsonObject) return null
            val obj = json.asJsonObject
            return if (isPushDataMap(obj)) {
                PushMessage(obj.entrySet().associate { (key, value) ->
                    key to if (value.isJsonPrimitive) value.asString else value.toString()
                })
            } else {
                plain.fromJson(obj, PushMessage::class.java)
            }
        }

        override fun serialize(src: PushMessage?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
            plain.toJsonTree(src)

        private fun isPushDataMap(obj: JsonObject): Boolean =
            obj.has("messageid") || obj.has("messagetype")
    }
}
