// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): Moshi writers for
// stamp maps and lists; values are written with Moshi's adapter for their own type.
package ir.metrix.utils

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

fun mapWriter(moshi: Moshi, writer: JsonWriter, data: Map<String, Any?>) {
    writer.beginObject()
    for ((key, value) in data) {
        writer.name(key)
        writeValue(moshi, writer, value)
    }
    writer.endObject()
}

fun listWriter(moshi: Moshi, writer: JsonWriter, data: List<Map<String, Any?>>) {
    writer.beginArray()
    for (item in data) {
        mapWriter(moshi, writer, item)
    }
    writer.endArray()
}

private fun writeValue(moshi: Moshi, writer: JsonWriter, value: Any?) {
    when (value) {
        null -> writer.nullValue()
        is Map<*, *> -> {
            writer.beginObject()
            for ((k, v) in value) {
                writer.name(k.toString())
                writeValue(moshi, writer, v)
            }
            writer.endObject()
        }
        is Collection<*> -> {
            writer.beginArray()
            value.forEach { writeValue(moshi, writer, it) }
            writer.endArray()
        }
        is String -> writer.value(value)
        is Boolean -> writer.value(value)
        is Number -> writer.value(value)
        is Enum<*> -> writer.value(value.name)
        else -> writer.value(value.toString())
    }
}
