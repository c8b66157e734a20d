package app.payment

import com.google.gson.annotations.SerializedName

/**
 * A bound bank card of a payment method.
 */
data class BankCard(
    @field:SerializedName("Id") var id: Long? = null,
    @field:SerializedName("BindingId") var bindingId: Long? = null,
    @field:SerializedName("MaskedNumber") var maskedNumber: String? = null,
    @field:SerializedName("Name") var name: String? = null,
    @field:SerializedName("Title") var title: String? = null,
    @field:SerializedName("Subtitle") var subtitle: String? = null,
    @field:SerializedName("Type") var type: String? = null,
    @field:SerializedName("IsChecked") var isChecked: Boolean = false,
    @field:SerializedName("IsSelected") var isSelected: Boolean? = null,
    @field:SerializedName("IsActive") var isActive: Boolean? = null,
    @field:SerializedName("CanDelete") var canDelete: Boolean? = null
)
