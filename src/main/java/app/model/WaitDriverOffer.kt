/*
 * Carries a wait-for-driver offer as a raw type string and a time interval, read by Gson and
 * passed as a Parcelable. getOfferType maps the raw type onto the sealed WaitDriverOfferType,
 * whose objects each hold the string they match, so callers get one of three fixed objects rather
 * than a free string.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WaitDriverOffer(
    @field:SerializedName("type")
    val type: String? = null,
    @field:SerializedName("timeInterval")
    val timeInterval: String? = null
) : Parcelable {

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = WaitDriverOfferCreator()
    }

    class WaitDriverOfferCreator : Parcelable.Creator<WaitDriverOffer> {
        override fun createFromParcel(parcel: Parcel): WaitDriverOffer {
            return WaitDriverOffer(parcel)
        }

        override fun newArray(size: Int): Array<WaitDriverOffer?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads type and then timeInterval, the same order writeToParcel uses.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Recomputed from type on every call; nothing is cached.
     */
    fun getOfferType(): WaitDriverOfferType =
        WaitDriverOfferType.fromValue(type)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(timeInterval)
    }

    override fun toString(): String {
        return "WaitDriverOffer(type=$type, timeInterval=$timeInterval)"
    }

    /**
     * Описание типа получаемой информации
     */
    sealed class WaitDriverOfferType(
        val value: String
    ) {

        companion object WaitDriverOfferTypeCompanion {
            /**
             * Получить тип отображения блока на основе принимаемого значения поля WaitDriverOffer.type
             */
            fun fromValue(value: String?): WaitDriverOfferType {
                // Compares strings exactly, so case matters: "sheet" gives SheetType, while
                // "Sheet" or null falls through to EmptyType.
                return when (value) {
                    InCancelPanel.value -> InCancelPanel
                    SheetType.value -> SheetType
                    else -> EmptyType
                }
            }
        }

        /**
         * Пустое значение или неизвестное значение полученное от сервера
         */
        object EmptyType : WaitDriverOfferType("")

        /**
         * Отобразить в панели отмены
         */
        object InCancelPanel : WaitDriverOfferType("inCancelPanel")

        /**
         * Отображение в нижней шторке
         */
        object SheetType : WaitDriverOfferType("sheet")

    }

}
