package debug

/** A debug override of one field: its key (the action name for request fields), value and type. */
data class DebugField(
    var key: String,
    var value: String,
    var type: String,
) {
    val action: String
        get() = key
}
