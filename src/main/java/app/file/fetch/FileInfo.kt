/*
 * Holds a file's URL and its optional etag; declared open so it can be subclassed.
 */
package app.file.fetch

open class FileInfo(
    val url: String,
    val etag: String?
)
