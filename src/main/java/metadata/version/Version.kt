/*
 * Holds a binary metadata version, reads one from a stream and checks it against CURRENT.
 */
package metadata.version

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import java.io.DataInputStream
import java.io.InputStream

class Version(vararg
numbers: Int,
) :
    BinaryVersion(*numbers) {
    companion object {
        @JvmField
        val CURRENT: Version =
            Version(1, 0, 7)

        @JvmField
        val EMPTY: Version =
            Version()

        // Reads a count followed by that many version numbers.
        fun read(stream: InputStream): Version {
            val input =
                DataInputStream(stream)
            // A count of 0 or below gives an empty range, so no numbers are read; a count of 3
            // reads three more ints, such as 1, 0, 7.
            val numbers: IntArray = (1..input.readInt()).map { input.readInt() }.toIntArray()
            return Version(*numbers)
        }
    }

    fun isCompatible(): Boolean {
        return isCompatibleTo(CURRENT)
    }
}
