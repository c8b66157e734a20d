// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage): the members the app
// calls only. No Firebase backend is reachable here, so a bucket is a directory on this machine
// (under the system property "firebase.storage.dir", default <tmp>/firebase-storage/<bucket>);
// uploads copy the file there and listings read it back.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FirebaseStorage private constructor(val bucket: String) {

    internal val root: File = File(
        System.getProperty("firebase.storage.dir") ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path,
        bucket.removePrefix("gs://").ifBlank { DEFAULT_BUCKET }
    )

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private const val DEFAULT_BUCKET = "default"
        private val instances = HashMap<String, FirebaseStorage>()

        // This stub uses the fixed bucket name default; Firebase takes the bucket from the app's
        // options.
        @JvmStatic
        fun getInstance(): FirebaseStorage = getInstance(DEFAULT_BUCKET)

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseStorage = instances.getOrPut(url) { FirebaseStorage(url) }
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, val path: String) {

    val name: String
        get() = path.substringAfterLast('/')

    internal val file: File
        get() = File(storage.root, path)

    fun child(pathString: String): StorageReference {
        val joined = listOf(path, pathString).flatMap { it.split('/') }.filter { it.isNotEmpty() }.joinToString("/")
        return StorageReference(storage, joined)
    }

    fun listAll(): Task<ListResult> {
        val source = TaskCompletionSource<ListResult>()
        val dir = file
        if (!dir.exists()) {
            source.setResult(ListResult(emptyList(), emptyList()))
        } else if (!dir.isDirectory) {
            source.setException(StorageException(StorageException.ERROR_INVALID_CHECKSUM, "Not a folder: $path"))
        } else {
            val children = dir.listFiles().orEmpty().sortedBy { it.name }
            source.setResult(
                ListResult(
                    children.filter { it.isFile }.map { child(it.name) },
                    children.filter { it.isDirectory }.map { child(it.name) }
                )
            )
        }
        return source.task
    }

    fun putFile(uri: Uri): UploadTask = UploadTask(this) {
        val scheme = uri.scheme
        // Only file URIs, or ones without a scheme, are read here; a content URI fails with
        // ERROR_OBJECT_NOT_FOUND, while Firebase reads it through the ContentResolver.
        if (scheme == null || scheme == "file") FileInputStream(File(uri.path ?: "")) else {
            throw StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Cannot read $uri")
        }
    }
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

class StorageException(val errorCode: Int, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
        const val ERROR_INVALID_CHECKSUM = -13031
        const val ERROR_CANCELED = -13040
    }
}

/**
 * An upload that copies the source into the bucket directory on a background thread and reports
 * progress, success, failure or cancellation on the main thread.
 */
class UploadTask internal constructor(
    private val reference: StorageReference,
    private val open: () -> InputStream
) {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long, val storage: StorageReference)

    fun interface OnProgressListener { fun onProgress(snapshot: TaskSnapshot) }
    fun interface OnSuccessListener { fun onSuccess(snapshot: TaskSnapshot) }
    fun interface OnFailureListener { fun onFailure(e: Exception) }
    fun interface OnCanceledListener { fun onCanceled() }

    private val main = Handler(Looper.getMainLooper())
    private val progressListeners = mutableListOf<OnProgressListener>()
    private val successListeners = mutableListOf<OnSuccessListener>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private val canceledListeners = mutableListOf<OnCanceledListener>()
    private val canceled = AtomicBoolean(false)

    @Volatile
    var isInProgress: Boolean = true
        private set

    init {
        executor.execute { run() }
    }

    fun addOnProgressListener(listener: OnProgressListener): UploadTask = apply { synchronized(this) { progressListeners += listener } }
    /**
     * This stub never calls a listener added after the upload has finished; on Firebase's tasks it
     * would still run with the outcome.
     */
    fun addOnSuccessListener(listener: OnSuccessListener): UploadTask = apply { synchronized(this) { successListeners += listener } }
    fun addOnFailureListener(listener: OnFailureListener): UploadTask = apply { synchronized(this) { failureListeners += listener } }
    fun addOnCanceledListener(listener: OnCanceledListener): UploadTask = apply { synchronized(this) { canceledListeners += listener } }

    fun cancel(): Boolean {
        if (!isInProgress) return false
        canceled.set(true)
        return true
    }

    private fun run() {
        val target = reference.file
        try {
            target.parentFile?.mkdirs()
            val temp = File(target.path + ".part")
            // The total comes from available(), so totalByteCount can grow as bytes arrive;
            // Firebase reports the full size to upload.
            open().use { input ->
                val total = input.available().toLong().coerceAtLeast(1L)
                var done = 0L
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (canceled.get()) throw StorageException(StorageException.ERROR_CANCELED, "Upload canceled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val snapshot = TaskSnapshot(done, maxOf(total, done), reference)
                        post { synchronized(this) { progressListeners.toList() }.forEach { it.onProgress(snapshot) } }
                    }
                }
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }
                val snapshot = TaskSnapshot(done, done, reference)
                finish { synchronized(this) { successListeners.toList() }.forEach { it.onSuccess(snapshot) } }
            }
        } catch (e: Exception) {
            File(target.path + ".part").delete()
            if (canceled.get()) {
                finish { synchronized(this) { canceledListeners.toList() }.forEach { it.onCanceled() } }
            } else {
                val error = e as? StorageException ?: StorageException(StorageException.ERROR_UNKNOWN, e.message, e)
                finish { synchronized(this) { failureListeners.toList() }.forEach { it.onFailure(error) } }
            }
        }
    }

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    private fun finish(block: () -> Unit) {
        main.post {
            isInProgress = false
            block()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "firebase-storage-upload").apply { isDaemon = true } }
    }
}
