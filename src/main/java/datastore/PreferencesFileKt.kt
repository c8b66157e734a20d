/*
 * Maps a store name to its file in the DataStore directory, for example "settings" becomes
 * settings.preferences_pb.
 */
package datastore

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

fun Context.preferencesFile(name: String): File = dataStoreFile("$name.preferences_pb")
