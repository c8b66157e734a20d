package models

import com.google.gson.annotations.SerializedName

/** A passenger field a joint trip asks for; value "strict" makes it required. */
data class TripField(
    @field:SerializedName("Type") val type: Type? = null,
    @field:SerializedName("Value") val value: String? = null
) {
    enum class Type {
        @SerializedName("name") NAME,
        @SerializedName("surname") SURNAME,
        @SerializedName("patronymic") PATRONYMIC
    }
}
