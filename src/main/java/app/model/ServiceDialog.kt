package app.model

import com.google.gson.annotations.SerializedName

/** A dialog the server asks to show for a trip's service (websocket "service_dialog"). */
data class ServiceDialog(
    @field:SerializedName("OrderId") val orderId: Long? = null,
    @field:SerializedName("Type") val type: Int? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Buttons") val buttons: List<DialogButton>? = null
)
