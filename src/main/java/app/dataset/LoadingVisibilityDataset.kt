package app.dataset

/**
 * Only isVisible is required. Text defaults to null and solidColor to false.
 */
data class LoadingVisibilityDataset(
    val isVisible: Boolean,
    val text: String? = null,
    val solidColor: Boolean = false
)
