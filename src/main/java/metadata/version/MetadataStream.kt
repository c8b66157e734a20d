/*
 * Reads a version header and then the package fragment after it from the same stream, and closes
 * the stream when done; an incompatible version gives a null fragment paired with that version.
 */
package metadata.version

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite
import java.io.InputStream

fun InputStream.readMetadataAndVersion(): Pair<ProtoBuf.PackageFragment?, Version> =
    use { input ->
        val version =
            Version.read(input)
        // The metadata is only parsed when its version is compatible.
        val proto =
            if ((version.isCompatible())) {
                val extensionRegistryLite = ExtensionRegistryLite.newInstance()
                // The built-ins extensions are registered before parsing so that the parser can
                // recognise their fields.
                BuiltInsProtoBuf.registerAllExtensions(extensionRegistryLite)
                ProtoBuf.PackageFragment.parseFrom(input, extensionRegistryLite)
            } else null
        proto to version

    }
