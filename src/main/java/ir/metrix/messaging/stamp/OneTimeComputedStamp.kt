/*
 * Collects a map stamp's data once, on first access of parcelData, keeps it for the object's
 * lifetime and writes it as a JSON object.
 */
package ir.metrix.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.metrix.utils.mapWriter

/**
 * Lazily initializable generic MapStamp.
 */
abstract class OneTimeComputedStamp : MapStamp() {
    val parcelData by lazy { collectStampData() }

    override fun toJson(moshi: Moshi, writer: JsonWriter) {
        mapWriter(moshi, writer, parcelData)
    }
}
