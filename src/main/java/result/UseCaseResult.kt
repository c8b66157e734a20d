/*
 * Use-case outcome: Success may carry null data; Failure keeps the thrown error.
 */
package result

sealed class UseCaseResult<out T> {
    data class Success<out T>(val data: T?) : UseCaseResult<T>()
    data class Failure(val error: Throwable) : UseCaseResult<Nothing>()
}
