/*
 * Forwards Ktor content conversion to a converter installed later through setDelegate. Until one
 * is set, deserialize and serializeNullable both return null instead of failing, so a client can
 * hold this object before the real converter exists.
 */
package app.repository

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.ContentConverter
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import java.nio.charset.Charset

class DelegatingContentConverter : ContentConverter {

    private var delegate: ContentConverter? = null

    fun setDelegate(newSerializer: ContentConverter) {
        delegate = newSerializer
    }

    override suspend fun deserialize(
        charset: Charset,
        typeInfo: TypeInfo,
        content: ByteReadChannel
    ): Any? {
        // The delegate is read into a local once, so the null check and the call below use the
        // same converter even if setDelegate runs in between.
        val serializer = delegate
        return if (serializer == null) null else serializer.deserialize(
            charset,
            typeInfo,
            content
        )
    }

    override suspend fun serializeNullable(
        contentType: ContentType,
        charset: Charset,
        typeInfo: TypeInfo,
        value: Any?
    ): OutgoingContent? {
        val serializer = delegate
        return if (serializer == null) null else serializer.serializeNullable(
            contentType,
            charset,
            typeInfo,
            value
        )
    }
}
