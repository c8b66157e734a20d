package storage

/** Where an upload goes: a folder of the storage bucket. */
sealed class UploadRequest {
    data class Folder(val folderId: String) : UploadRequest()
}
