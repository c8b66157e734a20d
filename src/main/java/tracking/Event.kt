package tracking

/** An analytics event with its parameters. */
data class Event(val name: String, val params: Map<String, String> = emptyMap())
