package metadata.version

import proto.MetadataProto
import kotlin.reflect.jvm.internal.impl.protobuf.f_2
import java.io.InputStream

fun InputStream.readMetadataAndVersion(): Pair<MetadataProto?, Version> =
    use { input ->
        val version =
            Version.read(input)
        // The metadata is only parsed when its version is compatible.
        val proto =
            if ((version.isCompatible())) {
                val extensionRegistryLite = f_2.d()
                ExtensionRegistrar.registerAll(extensionRegistryLite)
                MetadataProto.parseFrom(input, extensionRegistryLite)
            } else null
        proto to version

    }
