package app.dataset

/**
 * Only isVisible is required. The message defaults to null; an interruptible loader can be
 * dismissed by the user, and solidColor draws it over an opaque background.
 */
data class LoadingVisibilityDataset(
    val isVisible: Boolean,
    val message: String? = null,
    val isInterruptible: Boolean = false,
    val solidColor: Boolean = false
) {
    val isShown: Boolean
        get() = isVisible
}
