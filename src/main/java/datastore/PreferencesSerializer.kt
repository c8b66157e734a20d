/*
 * Parses stored bytes into a PreferenceMap. A protobuf parse failure is turned into a
 * CorruptionException so that DataStore's corruption handling applies.
 */
package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.IOException
import java.io.InputStream

class PreferencesSerializer {
    companion object {
        @Throws(IOException::class)
        fun readFrom(input: InputStream): PreferenceMap {
            // Other IOExceptions from the stream are not caught and propagate as declared.
            try {
                return PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                throw CorruptionException("Unable to parse preferences proto.", exception)
            }
        }
    }
}
