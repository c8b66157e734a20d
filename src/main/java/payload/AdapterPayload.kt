package payload

/**
 * Payloads passed to partial RecyclerView updates.
 */
sealed class AdapterPayload {
    sealed class Item : AdapterPayload() {
        sealed class Change : Item() {
            /** The row's data changed in place; rebind its content. */
            object Refresh : Change()
        }
    }
}
