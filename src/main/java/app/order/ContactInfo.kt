package app.order

import com.google.gson.annotations.SerializedName

/** One party the user can contact (support, the driver…) with the ways to reach it. */
data class ContactInfo(
    @field:SerializedName("Id") val id: String?,
    @field:SerializedName("Title") val title: String?,
    @field:SerializedName("Methods") val methods: List<ContactMethod>,
) {
    val contactMethods: List<ContactMethod> get() = methods
}
