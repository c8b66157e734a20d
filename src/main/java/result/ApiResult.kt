package result

/**
 * The outcome of one request made for a screen: still running, done with its data, or failed.
 */
sealed class ApiResult<out T> {
    object Loading : ApiResult<Nothing>()
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val error: Throwable? = null, val message: String? = null) : ApiResult<Nothing>()
}
