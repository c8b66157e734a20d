/*
 * Carries a tariff's route rules as Gson JSON and as an Android parcel. The parcel holds the whole
 * object as one JSON string, so writeToParcel and CREATOR must keep using the same Gson form.
 */
package app.route

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A tariff's route rules (RouteMeta): the point types it needs, the most points it takes, and the
 * setup of each point.
 */
data class TariffDetails(
    @field:SerializedName("PointTypes") val pointTypes: List<String>? = null,
    @field:SerializedName("MaxPoints") val maxPoints: Int? = null,
    @field:SerializedName("Points") val points: List<Currency>? = null,
    @field:SerializedName("Fields") val fields: List<Currency>? = null,
    @field:SerializedName("Currencies") @get:JvmName("currenciesValue") val currencies: List<Currency>? = null
) : Parcelable, Cloneable {

    /**
     * The property getter is renamed on the JVM so this method can keep the plain getter name. It
     * falls back to Points when no Currencies list came.
     */
    fun getCurrencies(): List<Currency>? = currencies ?: points

    /**
     * copy() is shallow, so the clone shares its lists with this object.
     */
    public override fun clone(): TariffDetails = copy()

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The object is written as a single string, and createFromParcel reads exactly that string
        // back.
        parcel.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TariffDetails> = object : Parcelable.Creator<TariffDetails> {
            override fun createFromParcel(parcel: Parcel): TariffDetails =
                Gson().fromJson(parcel.readString(), TariffDetails::class.java)

            override fun newArray(size: Int): Array<TariffDetails?> = arrayOfNulls(size)
        }
    }
}
