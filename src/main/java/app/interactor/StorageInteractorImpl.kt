/*
 * Uploads photos to the default bucket of a file storage, one folder per request, and lists the
 * photos already there. upload streams the picture as it is. uploadResized first scales the
 * picture into a temporary JPEG, uploads that, and deletes it when the upload finishes, fails or
 * is cancelled. Both turn the storage's events into UploadResult values, with Loading first.
 */
package app.interactor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.repository.FileStorage
import app.storage.StorageBucket
import app.storage.UploadEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import storage.UploadRequest
import storage.UploadResult

/** Each photo is stored as "<folder>/<key>.jpg" in the default bucket. */
class StorageInteractorImpl(
    private val fileStorage: FileStorage
) : StorageInteractor {

    /**
     * Each request is read as a folder, and its folder id is the path prefix for listing and
     * uploading.
     */
    private fun folderOf(request: UploadRequest): String = when (request) {
        is UploadRequest.Folder -> request.folderId
    }

    /**
     * Only the last extension is cut, so "a.b.jpg" lists as "a.b", and a name with no dot stays
     * whole.
     */
    override suspend fun listUploaded(context: Context, request: UploadRequest): List<String> =
        fileStorage.getFileNames(folderOf(request), StorageBucket.Default).map { it.substringBeforeLast('.') }

    /**
     * Loading is emitted before the first storage event, and every event is then mapped by
     * toResult.
     */
    override fun upload(uri: Uri, key: String, context: Context, request: UploadRequest): Flow<UploadResult> =
        fileStorage.observeFile(uri, folderOf(request) to "$key.jpg", StorageBucket.Default)
            .map { it.toResult() }
            .onStart { emit(UploadResult.Loading) }

    override fun uploadResized(
        uri: Uri,
        key: String,
        width: Int,
        height: Int,
        context: Context,
        request: UploadRequest
    ): Flow<UploadResult> = flow {
        // Loading goes out before decoding starts, so the caller sees it while resize works;
        // flowOn below runs all of this on the IO dispatcher.
        emit(UploadResult.Loading)
        // An unreadable picture throws here, before the try, so no temporary file exists yet and
        // none needs deleting.
        val resized = resize(context, uri, width, height)
        try {
            fileStorage.observeFile(resized, folderOf(request) to "$key.jpg", StorageBucket.Default)
                .collect { emit(it.toResult()) }
        } finally {
            // resized is a file uri, so its path is the temporary file's path; it is deleted after
            // completion, error or cancellation.
            resized.path?.let { File(it).delete() }
        }
    }.flowOn(Dispatchers.IO)

    private fun UploadEvent?.toResult(): UploadResult = when (this) {
        is UploadEvent.Progress -> UploadResult.Progress(percent)
        UploadEvent.Completed -> UploadResult.Success
        is UploadEvent.Error -> UploadResult.Failure(error)
        // A null event is reported as Loading rather than as a result.
        null -> UploadResult.Loading
    }

    /** The picture scaled to fit the box, aspect kept, as a JPEG in the cache folder. */
    private fun resize(context: Context, uri: Uri, width: Int, height: Int): Uri {
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Cannot read $uri")
        // The scale never exceeds 1, so small pictures are not enlarged; e.g. 4000x3000 into a
        // 1000x1000 box gives min(1, 0.25, 0.333) = 0.25, so the result is 1000x750.
        val scale = minOf(1f, width.toFloat() / source.width, height.toFloat() / source.height)
        // Each side is kept at least 1 pixel, so a very thin picture still gives a valid bitmap;
        // filtering is on for a smoother result.
        val scaled = Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true
        )
        val file = File.createTempFile("upload", ".jpg", context.cacheDir)
        // The scaled picture is written at JPEG quality 90.
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}
