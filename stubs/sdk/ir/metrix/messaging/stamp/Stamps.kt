// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): the stamp bases that
// the project's stamps (src ir/metrix/messaging/stamp) extend. A stamp is one JSON section of a
// message the SDK sends.
package ir.metrix.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.metrix.utils.listWriter
import ir.metrix.utils.mapWriter

enum class ParcelStampType(val key: String) {
    ACQUISITION_INFO_STAMP("acquisition"),
    APP_INFO_STAMP("app"),
    CONFIG_STAMP("config"),
    CONNECTION_INFO_STAMP("connection"),
    DEVICE_INFO_STAMP("device"),
    LOCATION_INFO_STAMP("location"),
    REFERRER_INFO_STAMP("referrer"),
    REFERRERS_LIST_STAMP("referrers")
}

sealed class ParcelStamp {
    abstract val type: ParcelStampType

    abstract fun toJson(moshi: Moshi, writer: JsonWriter)
}

abstract class MapStamp : ParcelStamp() {
    abstract fun collectStampData(): Map<String, Any?>
}

abstract class ListStamp : ParcelStamp() {
    abstract fun collectStampData(): List<Map<String, Any?>>
}

/** Collected again on every write. */
abstract class DynamicStamp : MapStamp() {
    override fun toJson(moshi: Moshi, writer: JsonWriter) {
        mapWriter(moshi, writer, collectStampData())
    }
}

/** Collected again on every write. */
abstract class DynamicListStamp : ListStamp() {
    override fun toJson(moshi: Moshi, writer: JsonWriter) {
        listWriter(moshi, writer, collectStampData())
    }
}
