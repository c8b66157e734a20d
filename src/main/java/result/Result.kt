/*
 * Outcome of an operation: a possibly null value, or the thrown error.
 */
package result

sealed class Result<out T> {
    data class Success<out T>(val value: T?) : Result<T>()
    data class Failure(val error: Throwable) : Result<Nothing>()
}
