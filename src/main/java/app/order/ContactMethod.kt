package app.order

import com.google.gson.annotations.SerializedName

/**
 * One way to contact: a call ("call", to number), an sms ("sms", "sms_emergency_contact" to phone
 * with text), an e-mail ("email", to link) or a link ("link"). With needsConfirmation, message is
 * asked first.
 */
data class ContactMethod(
    @field:SerializedName("Type") val type: String?,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Number") val number: String? = null,
    @field:SerializedName("Phone") val phone: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Link") val link: String? = null,
    @field:SerializedName("Message") val message: String? = null,
    @field:SerializedName("NeedsConfirmation") val needsConfirmation: Boolean = false,
) {
    fun isCallable(): Boolean = type == TYPE_CALL && !number.isNullOrBlank()

    val isEnabled: Boolean get() = isCallable()

    val value: String? get() = number

    companion object {
        const val TYPE_CALL = "call"
        const val TYPE_EMAIL = "email"
        const val TYPE_LINK = "link"
    }
}
