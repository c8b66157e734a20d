package app.storage

/** What a storage upload reports: progress in percent, completion, or the error it ended with. */
sealed class UploadEvent {
    data class Progress(val percent: Int) : UploadEvent()
    object Completed : UploadEvent()
    data class Error(val error: Throwable) : UploadEvent()
}
