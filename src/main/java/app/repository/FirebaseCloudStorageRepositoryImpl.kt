/*
 * Uploads local files to Firebase Cloud Storage and lists file names under a remote folder,
 * creating one FirebaseStorage per bucket on first use. observeFile checks the folder and name
 * pair, then uploadToCloud joins it into "folder/name" and cancels any upload still running to
 * that path. The new task's progress, failure, success and cancellation reach the collector as
 * UploadEvent values through a callbackFlow. The task is kept by full path in uploadTasks until
 * the flow closes.
 */
package app.repository

import android.net.Uri
import app.storage.StorageBucket
import app.storage.UploadEvent
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FirebaseCloudStorageRepositoryImpl : FileStorage {

    /**
     * Filled lazily by getStorage. The Default bucket maps to the app's default instance, and any
     * other bucket is looked up by its bucketName.
     */
    private val storagesByBucket = mutableMapOf<StorageBucket, FirebaseStorage>()
    private val uploadTasks = mutableMapOf<String, UploadTask>()

    private fun getStorage(bucket: StorageBucket): FirebaseStorage =
        storagesByBucket.getOrPut(bucket) {
            if (bucket == StorageBucket.Default) {
                FirebaseStorage.getInstance()
            } else {
                FirebaseStorage.getInstance(bucket.bucketName())
            }
        }

    private fun getFileReference(
        fullPath: String,
        bucket: StorageBucket
    ): StorageReference =
        getStorage(bucket).reference.child(fullPath)

    /**
     * Both the folder and the file name must be non-blank, so ("avatars", "") is rejected.
     */
    private fun isValidRemotePath(remotePath: Pair<String, String>): Boolean =
        remotePath.first.isNotBlank() && remotePath.second.isNotBlank()

    override suspend fun getFileNames(
        remotePath: String,
        bucket: StorageBucket
    ): List<String> {
        // A blank path returns an empty list without querying storage.
        if (remotePath.isBlank()) return emptyList()
        return suspendCoroutine { continuation ->
            getFileReference(remotePath, bucket).listAll()
                .addOnSuccessListener { result ->
                    continuation.resume(result.items.map { it.name })
                }.addOnFailureListener {
                    // A failed listing also yields an empty list, so callers cannot tell an error
                    // from an empty folder.
                    continuation.resume(emptyList())
                }
        }
    }

    override fun observeFile(
        file: Uri,
        remotePath: Pair<String, String>,
        bucket: StorageBucket
    ): Flow<UploadEvent> = if (!isValidRemotePath(remotePath)) {
        // An invalid path produces a flow with a single Error event rather than throwing.
        flowOf(UploadEvent.Error(RuntimeException("Invalid remotePath")))
    } else {
        uploadToCloud(remotePath, bucket) { ref -> ref.putFile(file) }
    }

    @Suppress("OPT_IN_USAGE")
    private fun uploadToCloud(
        remotePath: Pair<String, String>,
        bucket: StorageBucket,
        upload: (StorageReference) -> UploadTask
    ): Flow<UploadEvent> {
        val fullPath = "${remotePath.first}/${remotePath.second}"
        // A still-running upload to the same path is cancelled before a new one starts
        val task = uploadTasks[fullPath]
        if (task != null && task.isInProgress) {
            task.cancel()
        }
        return callbackFlow {
            val newTask = upload(getFileReference(fullPath, bucket))
            newTask.addOnProgressListener { taskSnapshot ->
                    val total = taskSnapshot.totalByteCount
                    // Example: 512 of 2048 bytes gives 100*512/2048 = 25. A total of 0 gives 0
                    // instead of dividing by zero, and the result is clamped to 0..100.
                    val percent = (if (total > 0L) 100 * taskSnapshot.bytesTransferred / total else 0L).coerceIn(0L, 100L).toInt()
                    trySend(UploadEvent.Progress(percent))
                }.addOnFailureListener {
                    trySend(UploadEvent.Error(it))
                }.addOnSuccessListener {
                    trySend(UploadEvent.Completed)
                }
                .addOnCanceledListener {
                    // A cancellation, such as the one triggered when a newer upload targets the
                    // same path, is reported as an Error carrying a plain Exception.
                    trySend(UploadEvent.Error(Exception()))
                }
            // The task is recorded only after its listeners are attached, so a later upload to
            // this path can find and cancel it.
            uploadTasks[fullPath] = newTask

            // The path entry is dropped when the collector stops, so later uploads no longer see
            // this task.
            awaitClose {
                uploadTasks.remove(fullPath)
            }
        }.flowOn(Dispatchers.IO)
    }
}
