package app.model

import R3.b_2
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * equals, hashCode and copy cover only promoItem, not members inherited from
 * SuccessMessageResponse.
 */
data class ActivatePromoCodeResponse(
        @field:b_2("PromoItem") var promoItem: Country? = null
) : SuccessMessageResponse()
