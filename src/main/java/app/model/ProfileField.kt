package app.model

import com.google.gson.annotations.SerializedName

/**
 * A profile field the server asks for (hello ProfileFields): its type, the current value, and
 * whether it must be filled ("strict" rule/requirement) and where ("everywhere" scope).
 */
data class ProfileField(
    @field:SerializedName("Type")
    val type: FieldType? = null,
    @field:SerializedName("Value")
    var value: String? = null,
    @field:SerializedName("Title")
    val title: String? = null,
    @field:SerializedName("Text")
    val text: String? = null,
    @field:SerializedName("Rule")
    val rule: String? = null,
    @field:SerializedName("Requirement")
    val requirement: String? = null,
    @field:SerializedName("Scope")
    val scope: String? = null
) {
    /** Where the field is asked for ("everywhere", "profile"). */
    fun getPlace(): String? = scope

    /** The field's scope code ("everywhere", "after_create_order"). */
    val code: String? get() = scope

    /** How strictly it is asked for ("strict" = required). */
    fun getMode(): String? = rule ?: requirement

    /** True when the server marks the field as one that must be filled. */
    val required: Boolean
        get() = "strict" == rule || "strict" == requirement

    enum class FieldType {
        @SerializedName("phone") PHONE,
        @SerializedName("name") NAME,
        @SerializedName("surname") SURNAME,
        @SerializedName("patronymic") PATRONYMIC,
        @SerializedName("gender") GENDER,
        @SerializedName("identity_card") IDENTITY_CARD,
        @SerializedName("birth") BIRTH,
        @SerializedName("email") EMAIL,
        @SerializedName("email_subscription") EMAIL_SUBSCRIPTION
    }
}
