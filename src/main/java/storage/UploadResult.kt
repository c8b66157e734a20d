package storage

/** Progress of one upload, as the screens show it. */
sealed class UploadResult {
    object Loading : UploadResult()
    data class Progress(val percent: Int) : UploadResult()
    object Success : UploadResult()
    data class Failure(val error: Throwable) : UploadResult()
}
