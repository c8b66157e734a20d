/*
 * Gson fills these read-only nullable fields from one onboarding entry's JSON keys: type, texts,
 * button, links and shown flag.
 */
package app.model

import com.google.gson.annotations.SerializedName

/**
 * Because the fields are val, they can change only through copy(), and any missing key leaves its
 * field null.
 */
data class OnboardingDto(
        @field:SerializedName("Type") val type: String? = null,
        @field:SerializedName("Title") val title: String? = null,
        @field:SerializedName("Description") val description: String? = null,
        @field:SerializedName("Button") val button: String? = null,
        @field:SerializedName("ButtonUrl") val buttonUrl: String? = null,
        @field:SerializedName("ImageUrl") val imageUrl: String? = null,
        @field:SerializedName("IsShown") val isShown: Boolean? = null
)
