package app.route

import com.google.gson.annotations.SerializedName

/**
 * How one route point of a tariff is set up (the tariff's RouteMeta item): its kind ("point",
 * "delivery"...), title and hint, and what the client may do with it.
 */
data class Currency(
    @field:SerializedName("Tag") val tag: String? = null,
    @field:SerializedName("Name") val name: String? = null,
    @field:SerializedName("Type") val type: String? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Description") val description: String? = null,
    @field:SerializedName("MeetHint") val meetHint: String? = null,
    @field:SerializedName("IconRes") val iconRes: String? = null,
    @field:SerializedName("IsEditable") val isEditable: Boolean = true,
    @field:SerializedName("IsFixed") val isFixed: Boolean = false,
    @field:SerializedName("IsHidden") val isHidden: Boolean = false,
    @field:SerializedName("IsDisabled") val isDisabled: Boolean = false,
    @field:SerializedName("IsVisible") val isVisible: Boolean = true,
    @field:SerializedName("IsCommentEnabled") val isCommentEnabled: Boolean? = null,
    @field:SerializedName("IsAddressSearchEnabled") val isAddressSearchEnabled: Boolean? = null,
    @field:SerializedName("Validation") val validation: Validation? = null,
    @field:SerializedName("Extra") val extra: Extra? = null
) {
    fun isEnabled(): Boolean = !isDisabled && !isHidden

    data class Validation(
        @field:SerializedName("IsRequired") val isRequired: Boolean = false
    )

    /** An extra field the point offers (entrance, flat...). */
    data class Extra(
        @field:SerializedName("IsAvailable") private val available: Boolean = false,
        @field:SerializedName("IsRequired") val isRequired: Boolean = false
    ) {
        fun isAvailable(): Boolean = available
    }
}
