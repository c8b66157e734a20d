/*
 * Caches a list stamp's collected entries and serializes them as a JSON list.
 */
package ir.metrix.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.metrix.utils.listWriter

/**
 * Lazily initializable generic List Stamp.
 */
abstract class OneTimeComputedListStamp : ListStamp() {
    /**
     * Computed on first toJson; if collection throws, the next access tries again.
     */
    private val parcelData by lazy { collectStampData() }

    override fun toJson(moshi: Moshi, writer: JsonWriter) {
        listWriter(moshi, writer, parcelData)
    }
}
