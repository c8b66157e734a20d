package locationprovider

/**
 * The outcome of a provider call that went wrong: the exception (a ResolvableApiException when
 * the user can fix the settings from a dialog) and anything the provider adds to it.
 */
data class CityInfo(
    val exception: Throwable?,
    val data: Any?
)
