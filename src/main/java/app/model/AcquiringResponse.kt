package app.model

import R3.b_2

/**
 * Every property defaults to null, which gives a no-argument constructor, so callers must
 * null-check each field.
 */
data class AcquiringResponse(
        @field:b_2("FormUrl") var formUrl: String? = null,
        @field:b_2("Inside") var inside: Boolean? = null,
        @field:b_2("PostParameter") var postParameter: String? = null,
        @field:b_2("ErrorMessage") var errorMessage: String? = null
)
