package app.model

import com.google.gson.annotations.SerializedName

/** A contact the service may call in an emergency during a trip. */
data class EmergencyPhone(
    @field:SerializedName("Id") val id: Long = 0,
    @field:SerializedName("Name") val name: String? = null,
    @field:SerializedName("Phone") val phone: String? = null
)
