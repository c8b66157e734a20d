package push

/**
 * Holds the string data map of a push message, plus a private source string that is part of
 * equality.
 */
data class RawPushMessage(
    val data: Map<String, String>,
    private val source: String,
)
