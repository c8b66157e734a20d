package app.model

import R3.b_2

/**
 * Every field is nullable with a null default; isShown is Boolean?, so null must be handled apart
 * from false.
 */
data class OnboardingDto(
        @field:b_2("Type") val type: String? = null,
        @field:b_2("Title") val title: String? = null,
        @field:b_2("Description") val description: String? = null,
        @field:b_2("Button") val button: String? = null,
        @field:b_2("ButtonUrl") val buttonUrl: String? = null,
        @field:b_2("ImageUrl") val imageUrl: String? = null,
        @field:b_2("IsShown") val isShown: Boolean? = null
)
