// Stand-in for the Metrix SDK (ir.metrix:metrix): Metrix.newEvent and
// setPushToken. Messages are built as the SDK builds them (name, time, the stamps as JSON) and kept
// in memory (readable by tests); nothing leaves the device. Without initialize the component
// stamps can't be read, so such messages carry only the config stamp.
package ir.metrix

import android.content.Context
import android.util.Log
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.metrix.di.AndroidMetrixComponent
import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixInternals
import ir.metrix.internal.utils.common.nowMillis
import ir.metrix.messaging.stamp.AcquisitionStamp
import ir.metrix.messaging.stamp.AppInfoStamp
import ir.metrix.messaging.stamp.ConfigStamp
import ir.metrix.messaging.stamp.ConnectionInfoStamp
import ir.metrix.messaging.stamp.DeviceInfoStamp
import ir.metrix.messaging.stamp.LocationInfoStamp
import ir.metrix.messaging.stamp.ParcelStamp
import ir.metrix.messaging.stamp.ReferrerInfoStamp
import ir.metrix.messaging.stamp.ReferrersListStamp
import okio.Buffer

object Metrix {
    private const val TAG = "Metrix"

    data class Message(val type: String, val name: String?, val time: Long, val json: String)

    private val moshi = Moshi.Builder().build()
    private val messages = ArrayList<Message>()

    @Volatile
    var appId: String? = null
        private set

    @Volatile
    var pushToken: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, appId: String) {
        this.appId = appId
        if (MetrixInternals.getComponent(MetrixComponent::class.java) == null) {
            MetrixInternals.registerComponent(MetrixComponent::class.java, AndroidMetrixComponent(context))
        }
    }

    @JvmStatic
    fun newEvent(slug: String) {
        newEvent(slug, emptyMap())
    }

    @JvmStatic
    fun newEvent(slug: String, attributes: Map<String, String>) {
        record("custom", slug, attributes)
    }

    @JvmStatic
    fun setPushToken(token: String) {
        pushToken = token
        record("pushToken", null, mapOf("token" to token))
    }

    @JvmStatic
    fun getMessages(): List<Message> = synchronized(messages) { messages.toList() }

    private fun stamps(): List<ParcelStamp> =
        if (MetrixInternals.getComponent(MetrixComponent::class.java) == null) {
            listOf(ConfigStamp)
        } else {
            listOf(
                ConfigStamp, AppInfoStamp, DeviceInfoStamp, ConnectionInfoStamp, LocationInfoStamp,
                AcquisitionStamp, ReferrerInfoStamp, ReferrersListStamp
            )
        }

    private fun record(type: String, name: String?, attributes: Map<String, String>) {
        val time = nowMillis()
        val buffer = Buffer()
        val writer = JsonWriter.of(buffer)
        writer.beginObject()
        writer.name("type").value(type)
        name?.let { writer.name("name").value(it) }
        writer.name("time").value(time)
        writer.name("attributes").beginObject()
        attributes.forEach { (k, v) -> writer.name(k).value(v) }
        writer.endObject()
        for (stamp in stamps()) {
            val section = Buffer()
            val ok = runCatching {
                JsonWriter.of(section).use { stamp.toJson(moshi, it) }
            }.onFailure { Log.w(TAG, "stamp ${stamp.type} failed", it) }.isSuccess
            if (ok) writer.name(stamp.type.key).jsonValue(moshi.adapter(Any::class.java).fromJson(section))
        }
        writer.endObject()
        writer.close()
        synchronized(messages) { messages.add(Message(type, name, time, buffer.readUtf8())) }
    }
}
