/*
 * Wraps WebSocket messages as a type, an event and a guid, plus a data payload that is itself a
 * JSON string. Incoming text becomes a contract through fromJson, and the payload is then decoded
 * on demand into the caller's type. Outgoing messages are built by create or fromLocation, which
 * encode the payload with toJson. Every Gson call is wrapped in runCatching, so malformed input
 * yields null instead of throwing.
 */
package app.model

import android.location.Location
import com.google.gson.Gson
import app.reflect.TypeCapture
import com.google.gson.annotations.SerializedName

class WebSocketMessageContract(
    @SerializedName("type") var type: String? = null,
    @SerializedName("data") var data: String? = null,
    @SerializedName("event") var event: String? = null,
    @SerializedName("guid") var guid: String? = null,
) {
    /**
     * Copies only the guid; type and event are fixed, and data is left null.
     */
    fun toReply(): WebSocketMessageContract = WebSocketMessageContract(
        type = "reply",
        data = null,
        event = "set",
        guid = guid,
    )

    /**
     * Passes token.type to Gson so that a generic target type can be described; any parse
     * exception becomes null, and a null data string also gives null.
     */
    fun <T : Any?> parseDataByToken(token: TypeCapture<T>): T? {
        val result = runCatching { (Gson().fromJson<T>(data, token.type)) }
        return result.getOrNull()
    }

    fun <T : Any?> parseDataAs(clazz: Class<T>): T? {
        val result = runCatching { (Gson().fromJson<T>(data, clazz)) }
        return result.getOrNull()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebSocketMessageContract) return false

        if (type != other.type) return false
        if (data != other.data) return false
        if (event != other.event) return false
        if (guid != other.guid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (event?.hashCode() ?: 0)
        result = 31 * result + (guid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WebSocketMessageContract(type=$type, data=$data, event=$event, guid=$guid)"
    }

    companion object Factory {
        fun fromLocation(location: Location?): WebSocketMessageContract {
            return WebSocketMessageContract(
                type = "client_coords",
                event = "set",
            ).apply {
                // data is set only when ClientCoordinate.fromLocation returns a value; otherwise
                // the message carries no payload.
                ClientCoordinate.fromLocation(location)?.let { this.data = toJson(it) }
            }
        }

        /**
         * A null data argument is encoded by Gson as the string "null", so data ends up as "null"
         * rather than null.
         */
        fun create(type: String, event: String, data: Any?): WebSocketMessageContract {
            return WebSocketMessageContract(
                type = type,
                data = toJson(data),
                event = event,
            )
        }

        fun toJson(data: Any?): String? {
            val result = runCatching { Gson().toJson(data) }
            return result.getOrNull()
        }

        /**
         * A null message or malformed text gives null instead of an exception.
         */
        fun fromJson(message: String?): WebSocketMessageContract? {
            val result = runCatching { Gson().fromJson(message, WebSocketMessageContract::class.java) }
            return result.getOrNull()
        }
    }
}
