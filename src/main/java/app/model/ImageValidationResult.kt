package app.model

/** What the photo check found: the expected texts were read, and a face was seen. */
data class ImageValidationResult(
    val textValidated: Boolean,
    val faceValidated: Boolean,
)
