/*
 * Price, display string and description of a payment, read from JSON by Gson, passed as a
 * Parcelable, and copyable through clone. The parcel holds price as a plain double followed by two
 * nullable strings.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrderPayment(
    @SerializedName("Price")
    var price: Double = 0.0,

    @SerializedName("PriceString")
    var priceString: String? = null,

    @SerializedName("Description")
    var description: String? = null

) : Parcelable, Cloneable {
    override fun describeContents(): Int = 0

    /**
     * Builds a new instance and copies the three fields into it. The strings are shared
     * references, which is harmless because Kotlin strings cannot be changed.
     */
    public override fun clone(): OrderPayment = OrderPayment().also {
        it.price = price
        it.priceString = priceString
        it.description = description
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is OrderPayment)
            return false

        // Compares price with compareTo, so NaN equals NaN and 0.0 differs from -0.0. This agrees
        // with Double.hashCode, which keeps equals and hashCode consistent.
        if (price.compareTo(other.price) != 0)
            return false

        if (priceString != other.priceString)
            return false

        if (description != other.description)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = price.hashCode()
        result = 31 * result + (priceString?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OrderPayment(price=$price" +
            ", priceString=$priceString" +
            ", description=$description)"
    }

    /**
     * Price is never null, so it needs no flag; writeString and readString carry the two nullable
     * strings as they are.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(price)
        parcel.writeString(priceString)
        parcel.writeString(description)
    }

    class OrderPaymentCreator: Parcelable.Creator<OrderPayment> {
        /**
         * Arguments are read in the order price, priceString, description, matching writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): OrderPayment = OrderPayment(
            parcel.readDouble(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<OrderPayment?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderPayment> = OrderPaymentCreator()
    }
}
