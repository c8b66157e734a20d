package com.priravik.priravik.struct

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * What the server requires to confirm the client's identity before an action (an order, a card
 * binding, the profile): up to three documents, an optional CPF, and whether it may be skipped.
 */
data class IdentityRequirements(
    @field:SerializedName("IsRequired") val required: Boolean? = null,
    @field:SerializedName("IsOptional") val isOptional: Boolean? = null,
    @field:SerializedName("IsFirstRequired") val isFirstRequired: Boolean? = null,
    @field:SerializedName("IsSecondRequired") val isSecondRequired: Boolean? = null,
    @field:SerializedName("IsThirdRequired") val isThirdRequired: Boolean? = null,
    @field:SerializedName("ConfirmIdentity") val confirmIdentity: Boolean? = null,
    @field:SerializedName("CpfRequired") val cpfRequired: Boolean? = null,
    @field:SerializedName("CityCheckRequired") val cityCheckRequired: Boolean? = null,
    @field:SerializedName("NeedsConfirmation") val needsConfirmation: Boolean? = null,
    @field:SerializedName("Skip") private val skip: Boolean? = null,
    @field:SerializedName("Reason") val reason: String? = null,
    @field:SerializedName("Message") val message: String? = null,
    @field:SerializedName("IsAllowed") private val allowed: Boolean? = null
) : Parcelable {

    /** The action may go on: the server says so, or nothing has to be confirmed for it. */
    fun isAllowed(): Boolean = allowed ?: !requiresIdentity()

    fun isRequired(): Boolean = required == true

    fun requiresIdentity(): Boolean = required == true || isFirstRequired == true || isSecondRequired == true

    fun requiresConfirm(): Boolean = confirmIdentity == true || needsConfirmation == true

    fun cpfRequired(): Boolean = cpfRequired == true

    fun getSkip(): Boolean = skip == true

    /** Why the requirements are asked for. */
    enum class Reason { CreateOrder, CardBinding, Profile }

    class Request {
        enum class Reason { CreateOrder, CardBinding, Profile }
    }

    class Check {
        enum class Reason { BY_FEATURE, BY_ORDER, BY_PAYMENT }
    }

    class Requirement {
        enum class Type { FOR_AGENTS, FOR_ORDER, FOR_PAYMENT }
    }

    /** The place the check is made for: an order by default, or the profile. */
    open class PlaceRequest(val place: String) {
        object Place : PlaceRequest("order") {
            val PROFILE: PlaceRequest = PlaceRequest("profile")
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<IdentityRequirements> {
        override fun createFromParcel(parcel: Parcel): IdentityRequirements =
            Gson().fromJson(parcel.readString(), IdentityRequirements::class.java)

        override fun newArray(size: Int): Array<IdentityRequirements?> = arrayOfNulls(size)
    }
}
