/*
 * Models the outcome of a file fetch: Unchanged, Modified and Failed end it, while Downloading
 * reports progress.
 */
package app.file.fetch

sealed class FetchResult(
    private val file: FileInfo,
    private val terminated: Boolean
) {
    val isTerminated: Boolean
        get() = terminated

    class Unchanged(file: FileInfo) : FetchResult(file, terminated = true)
    class Modified(file: FileInfo, val etag: String = "") : FetchResult(file, terminated = true)
    class Failed(file: FileInfo, private val exception: Throwable) : FetchResult(file, terminated = true)
    /**
     * This is the only case with isTerminated false, so it marks progress rather than an end
     * result.
     */
    class Downloading(file: FileInfo, private val contentLength: Long) : FetchResult(file, terminated = false)
}
