package app.interactor

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.Flow
import storage.UploadRequest
import storage.UploadResult

/** Photos the user uploads (identity documents), kept in cloud storage by folder. */
interface StorageInteractor {
    /** The keys already uploaded to the request's folder. */
    suspend fun listUploaded(context: Context, request: UploadRequest): List<String>
    suspend fun loadStoredPhones(context: Context, request: UploadRequest): List<String> = listUploaded(context, request)
    fun upload(uri: Uri, key: String, context: Context, request: UploadRequest): Flow<UploadResult>
    /** Uploads the picture scaled down to fit [width] x [height]. */
    fun uploadResized(uri: Uri, key: String, width: Int, height: Int, context: Context, request: UploadRequest): Flow<UploadResult>
}
