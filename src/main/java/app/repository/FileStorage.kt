package app.repository

import android.net.Uri
import app.storage.StorageBucket
import app.storage.StorageFile
import kotlinx.coroutines.flow.Flow

interface FileStorage {

    /**
     * Returns list of file names which present in specified remote directory
     */
    suspend fun getFileNames(remotePath: String, bucket: StorageBucket): List<String>

    /**
     * The returned flow may emit null as well as StorageFile values.
     */
    fun observeFile(
        file: Uri,
        remotePath: Pair<String, String>,
        bucket: StorageBucket
    ): Flow<StorageFile?>

}
