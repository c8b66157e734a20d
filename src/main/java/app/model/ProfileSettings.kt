package app.model

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

/** The client's settings: emergency contacts, identity requirement and notification switches. */
data class ProfileSettings(
    @field:SerializedName("EmergencyPhones") val emergencyPhones: List<EmergencyPhone>? = null,
    @field:SerializedName("IdentityRequired") val identityRequired: Boolean = false,
    @field:SerializedName("MaxEmergencyPhones") val maxEmergencyPhones: Int? = null
) : SuccessMessageResponse()
