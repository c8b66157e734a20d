package app.model

import com.priravik.priravik.struct.SuccessMessageResponse
import R3.b_2

/**
 * The header is read from "Information" and the reasons from "Types"; both default to null.
 */
data class CancelReasonsResponse(
    @b_2("Information")
    val header: Header? = null,
    @b_2("Types")
    val types: List<KeyValue>? = null
) : SuccessMessageResponse() {
    data class Header(
        @b_2("ImageUrl")
        val imageUrl: String? = null,
        @b_2("Title")
        val title: String? = null,
        @b_2("Subtitle")
        val subtitle: String? = null,
        @b_2("ButtonCode")
        val buttonCode: String? = null
    )
}
