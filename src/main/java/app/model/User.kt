/*
 * Holds the phone account's credentials, call centre and city, and turns them into request
 * parameters or a parcel. Blank strings count as missing in hasCredentials and toRequestParams.
 * login is declared in the body, so equals, copy and the parcel leave it out, and it is lost on a
 * parcel round trip.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import androidx.collection.ArrayMap

data class User(
    var phone: String? = "",
    var idPhone: Long? = null,
    var authKey: String? = "",
    var callCentre: String? = "",
    var location: City? = null
) : Parcelable {

    val hasCredentials: Boolean
        get() = phone.isNullOrBlank().not() && authKey.isNullOrBlank().not()

    /**
     * A missing location or a city id of -1 gives null, so no city parameter is sent.
     */
    val city: String?
        get() = location?.cityId?.takeIf { it != -1 }?.toString()

    /** The login the server gave this account in its hello response. */
    var login: String? = null

    fun clearAuthKey(): User = apply { authKey = "" }

    /**
     * Only non-blank values are added. For example, a blank authKey and city id 5 give only the
     * phone and city entries.
     */
    fun toRequestParams(): Map<String, String> = ArrayMap<String, String>().apply {
        phone?.takeIf { it.isNotBlank() }?.let { put("phone", it) }
        authKey?.takeIf { it.isNotBlank() }?.let { put("authKey", it) }
        city?.let { put("city", it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(phone)
            // Each nullable field is preceded by a 0/1 presence flag, and CREATOR must read the
            // fields back in exactly this order.
            if (idPhone == null) { writeInt(0) } else { writeInt(1); writeLong(idPhone!!) }
            writeString(authKey)
            writeString(callCentre)
            if (location == null) writeInt(0) else { writeInt(1); location!!.writeToParcel(this, flags) }
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(
                    phone = parcel.readString(),
                    idPhone = parcel.let { if (it.readInt() == 0) null else it.readLong() },
                    authKey = parcel.readString(),
                    callCentre = parcel.readString(),
                    location = parcel.let {
                        if (it.readInt() != 0) City.CREATOR.createFromParcel(it) else null
                    }
                )
            }
            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }
    }
}
