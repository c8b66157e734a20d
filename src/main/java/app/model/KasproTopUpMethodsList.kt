/*
 * Response model that Gson fills with a nullable list of top-up methods, extending
 * SuccessMessageResponse.
 */
package app.model

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.KasproTopUpMethod
import com.priravik.priravik.struct.SuccessMessageResponse

data class KasproTopUpMethodsList(
    @SerializedName("Methods")
    val methods: List<KasproTopUpMethod>? = null
) : SuccessMessageResponse()
