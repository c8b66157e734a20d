/*
 * Extends SuccessMessageResponse with a PromoItem entry, which Gson reads into a nullable Country.
 */
package app.model

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

data class ActivatePromoCodeResponse(
        @field:SerializedName("PromoItem") var promoItem: Country? = null
) : SuccessMessageResponse()
