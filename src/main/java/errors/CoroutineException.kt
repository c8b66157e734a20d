package errors

/** Wraps an exception from a coroutine with the name of the component that owned the coroutine. */
class CoroutineException(val owner: String, cause: Throwable) : RuntimeException("Coroutine failed in $owner", cause)
