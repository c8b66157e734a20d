/*
 * Gson maps an acquiring reply's FormUrl, Inside, PostParameter and ErrorMessage keys into these
 * nullable fields, which stay null when a key is absent.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class AcquiringResponse(
        @field:SerializedName("FormUrl") var formUrl: String? = null,
        @field:SerializedName("Inside") var inside: Boolean? = null,
        @field:SerializedName("PostParameter") var postParameter: String? = null,
        @field:SerializedName("ErrorMessage") var errorMessage: String? = null
)
