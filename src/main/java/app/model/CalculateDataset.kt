/*
 * Holds price and route estimates for display; toStruct() copies them into a CalculateResponse,
 * turning the title and subtitle into plain strings.
 */
package app.model

import android.content.Context
import com.priravik.priravik.struct.CalculateResponse

data class CalculateDataset(
    val priceTitle: ((Context?) -> CharSequence)? = null,
    val priceSubtitle: CharSequence? = null,
    val priceDetails: List<PriceDetailsItem>? = null,
    val hasPrice: Boolean? = null,
    val timeToArrival: Int? = null,
    val orderDistance: Float? = null
) {
    /**
     * The title lambda is invoked with a null Context, so it must not need one. hasPrice is not
     * carried into the struct.
     */
    fun toStruct() = CalculateResponse(
        priceString = priceTitle?.invoke(null)?.toString(),
        priceSubtitle = priceSubtitle?.toString(),
        priceDetails = priceDetails,
        timeToArrival = timeToArrival,
        orderDistance = orderDistance
    )
}
