/*
 * Gson maps the server's Information and Types keys onto a header and a key-value list. These sit
 * beside the fields inherited from SuccessMessageResponse, and each defaults to null when its key
 * is absent.
 */
package app.model

import com.priravik.priravik.struct.SuccessMessageResponse
import com.google.gson.annotations.SerializedName

data class CancelReasonsResponse(
    @SerializedName("Information")
    val header: Header? = null,
    @SerializedName("Types")
    val types: List<KeyValue>? = null
) : SuccessMessageResponse() {
    /**
     * Every header field is nullable, so a missing key leaves that field null.
     */
    data class Header(
        @SerializedName("ImageUrl")
        val imageUrl: String? = null,
        @SerializedName("Title")
        val title: String? = null,
        @SerializedName("Subtitle")
        val subtitle: String? = null,
        @SerializedName("ButtonCode")
        val buttonCode: String? = null
    )
}
