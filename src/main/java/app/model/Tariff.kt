/*
 * Models a tariff returned by the server, with Gson filling the constructor properties from JSON
 * keys. It also offers helpers that classify the tariff by its code, choose an icon resource, look
 * up carriers and route currencies, and compare lists of tariffs by class id. Tariffs move between
 * Android components as Parcelables, and writeToParcel and TariffCreator must handle the same
 * fields in the same order. Nested objects and nullable values are preceded by a 0/1 presence
 * flag.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import app.route.Currency
import app.route.TariffDetails
import com.google.gson.annotations.SerializedName
import com.priravik.base.R

class Tariff(
        @SerializedName("ClassID")
        @get:JvmName("classIdValue") var classId: Int = 0,
        @SerializedName("Code")
        @get:JvmName("codeValue") var code: String? = null,
        @SerializedName("Name")
        @get:JvmName("nameValue") var name: String = "",
        @SerializedName("PricePrefix")
        @get:JvmName("pricePrefixValue") var pricePrefix: String? = null,
        @SerializedName("MinPriceString")
        private var minPrice: String? = null,
        @SerializedName("Description")
        private var description: String? = null,
        @SerializedName("SelectedDescription")
        private var selectedDescription: String? = null,
        @SerializedName("IsDefault")
        @get:JvmName("isDefaultValue") var isDefault: Int = 0,
        @SerializedName("Taximeter")
        private var taximeter: Int = 0,
        @SerializedName("Services")
        private var options: MutableList<Option>? = null,
        @SerializedName("Carriers")
        private var carriers: List<Carrier>? = null,
        @SerializedName("ClientHint")
        private var clientHint: String? = null,
        @SerializedName("RouteMeta")
        @get:JvmName("routeMetaValue") var routeMeta: TariffDetails? = null,
        @SerializedName("NeedShowingCommentInAdditionals")
        private var needShowingCommentInAdditional: Boolean = true,
        @SerializedName("MarketPlaceMeta")
        @get:JvmName("marketPlaceMetaValue") var marketPlaceMeta: MarketPlaceMeta? = null,
        @SerializedName("RentAgree")
        private var _rentAgree: Int? = null,
        @get:JvmName("fullDescriptionValue") var fullDescription: String? = null
) : TariffBase(), Parcelable, Cloneable {
    // Case-insensitive; a null code yields null == true, which is false.
    fun isBringAPurchase() = code?.equals("BRING_A_PURCHASE_NEW", ignoreCase = true) == true

    // A null code is replaced before comparing, so it matches none of the four cleaning codes and
    // gives false.
    fun isCleaning() = code.orEmpty().let {
        it.equals("APARTMENT_CLEANING", ignoreCase = true)
                || it.equals("HOUSE_CLEANING", ignoreCase = true)
                || it.equals("OFFICE_CLEANING", ignoreCase = true)
                || it.equals("DRYCLEANING", ignoreCase = true)
    }

    fun isCourierNew() = code?.equals("COURIER_NEW", ignoreCase = true) == true

    fun getIsDefault() = isDefault

    // True for either the courier code or the purchase code.
    fun isCourierOrPurchase() = isCourierNew() || isBringAPurchase()

    fun isCourier() = isCourierNew()

    fun isFoodsAndGoods() = code?.equals("Foods_and_Goods", ignoreCase = true) == true

    // Builds from the default constructor and copies every field. Options are cloned one by one,
    // carriers are copied into a new list, and routeMeta is cloned. marketPlaceMeta is assigned by
    // reference, so the copy shares it.
    public override fun clone() = Tariff().also { copy ->
        copy.classId = this.classId
        copy.code = this.code
        copy.name = this.name
        copy.pricePrefix = this.pricePrefix
        copy.minPrice = this.minPrice
        copy.description = this.description
        copy.selectedDescription = this.selectedDescription
        copy.fullDescription = this.fullDescription
        copy.isDefault = this.isDefault
        copy.taximeter = this.taximeter
        // A null list leaves the copy's default null in place. A non-null list, even an empty one,
        // becomes a new ArrayList, so changes to it do not reach the original.
        this.options?.also { services ->
            copy.options = ArrayList<Option>().also { servicesCopy ->
                services.forEach { service -> servicesCopy.add(service.clone()) }
            }
        }
        this.carriers?.also { carriers ->
            copy.carriers = ArrayList<Carrier>().also { carriesCopy ->
                carriers.forEach { carrier -> carriesCopy.add(carrier.copy()) }
            }
        }
        copy.clientHint = this.clientHint
        copy.routeMeta = this.routeMeta?.clone()
        copy.needShowingCommentInAdditional = this.needShowingCommentInAdditional
        copy.marketPlaceMeta = this.marketPlaceMeta
        copy._rentAgree = this._rentAgree
    }

    // Linear scan that returns on the first match. A null carrier list or no matching id gives
    // false.
    fun hasCarrier(carrierId: Int): Boolean {
        carriers?.forEach {
            if (it.carrierId == carrierId) return true
        }

        return false
    }

    fun getCarriers(): List<Carrier>? {
        return carriers
    }

    //Used Id of class id for compare
    fun getClassId() = classId

    // Two tariffs are equal only if every field matches. Lists are compared element by element,
    // and the javaClass check rejects objects of any other class.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Tariff

        if (classId != other.classId) return false
        if (code != other.code) return false
        if (name != other.name) return false
        if (pricePrefix != other.pricePrefix) return false
        if (minPrice != other.minPrice) return false
        if (description != other.description) return false
        if (selectedDescription != other.selectedDescription) return false
        if (isDefault != other.isDefault) return false
        if (taximeter != other.taximeter) return false
        if (options != other.options) return false
        if (carriers != other.carriers) return false
        if (clientHint != other.clientHint) return false
        if (routeMeta != other.routeMeta) return false
        if (needShowingCommentInAdditional != other.needShowingCommentInAdditional) return false
        if (fullDescription != other.fullDescription) return false
        if (marketPlaceMeta != other.marketPlaceMeta) return false
        if (_rentAgree != other._rentAgree) return false

        return true
    }

    fun getClientHint() = clientHint

    fun getCode() = code

    fun getDescription() = description

    // Each field is folded in with the usual 31 multiplier, and a null contributes 0. _rentAgree
    // is left out, but equal tariffs still hash the same because every hashed field is also
    // compared in equals.
    override fun hashCode(): Int {
        var result = classId
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + (pricePrefix?.hashCode() ?: 0)
        result = 31 * result + (minPrice?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (selectedDescription?.hashCode() ?: 0)
        result = 31 * result + isDefault
        result = 31 * result + taximeter
        result = 31 * result + (options?.hashCode() ?: 0)
        result = 31 * result + (carriers?.hashCode() ?: 0)
        result = 31 * result + (clientHint?.hashCode() ?: 0)
        result = 31 * result + (routeMeta?.hashCode() ?: 0)
        result = 31 * result + needShowingCommentInAdditional.hashCode()
        result = 31 * result + (fullDescription?.hashCode() ?: 0)
        result = 31 * result + (marketPlaceMeta?.hashCode() ?: 0)
        return result
    }

    fun getFullDescription(): String? {
        return fullDescription
    }

    // Maps a tariff code to its icon; unknown or missing codes get the car icon
    fun iconResFor(code: String?): Int {
        val value = code.orEmpty()
        // The first matching branch wins, and case is ignored, so "van_7" also gives the minivan
        // icon.
        return when {
            value.equals("CAR_ECONOMY", ignoreCase = true) -> R.drawable.ic_car
            value.equals("Taxi_RUS", ignoreCase = true) -> R.drawable.ic_taxi
            value.equals("CAR_COMFORT", ignoreCase = true) -> R.drawable.ic_comfort
            value.equals("CAR_BUSINESS", ignoreCase = true) -> R.drawable.ic_business
            value.equals("Kompaktven_6", ignoreCase = true) -> R.drawable.ic_compactvan
            value.equals("VAN_7", ignoreCase = true) -> R.drawable.ic_minivan
            value.equals("Hourly_payment", ignoreCase = true) -> R.drawable.ic_hourly_rate
            value.equals("Small_body", ignoreCase = true) -> R.drawable.ic_small_body
            value.equals("Standard_body", ignoreCase = true) -> R.drawable.ic_standard
            value.equals("Extended_body", ignoreCase = true) -> R.drawable.ic_elongated_body
            value.equals("Large_body", ignoreCase = true) -> R.drawable.ic_large_body
            value.equals("BUS_13", ignoreCase = true) -> R.drawable.ic_bus_13_seats
            value.equals("BUS_25", ignoreCase = true) -> R.drawable.ic_bus
            value.equals("EVACUATOR", ignoreCase = true) -> R.drawable.ic_wrecker
            value.equals("PORTER", ignoreCase = true) -> R.drawable.ic_loader
            value.equals("Personal_driver", ignoreCase = true) -> R.drawable.ic_private_driver
            value.equals("Towing", ignoreCase = true) -> R.drawable.ic_towing
            value.equals("Engine_starting", ignoreCase = true) -> R.drawable.ic_engine_run
            value.equals("High_tonnage_body", ignoreCase = true) -> R.drawable.ic_high_tonnage_body
            else -> R.drawable.ic_car
        }
    }

    // Uses this tariff's own code.
    fun getIconResId() = iconResFor(code)

    fun getMarketPlaceMeta() = marketPlaceMeta

    fun getMinPriceString() = minPrice

    // The JvmName keeps this getter from clashing with getMinPriceString() above.
    val minPriceString: String?
        @JvmName("minPriceStringValue") get() = minPrice

    fun getName() = name

    fun isNeedShowingCommentInAdditionals() = needShowingCommentInAdditional

    fun getServices() = options

    // Null when routeMeta is null, its currency list is null, or the index is out of range. For
    // example, index 3 on a two-item list gives null.
    fun getRouteMetaItem(index: Int): Currency? = routeMeta?.currencies?.getOrNull(index)

    fun getPricePrefix() = pricePrefix

    // Only exactly 1 counts; null or any other number gives false.
    fun isRentAgree() = _rentAgree == 1

    // A classId of 7 and a name of "Economy" give "7 Economy".
    override fun toString(): String {
        return String.format("%d %s", classId, name)
    }

    fun getRouteMeta() = routeMeta

    // Write order here is the read order in TariffCreator.createFromParcel. Adding, removing or
    // reordering a field on one side shifts every later read.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(classId)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(pricePrefix)
        parcel.writeString(minPrice)
        parcel.writeString(description)
        parcel.writeString(selectedDescription)
        parcel.writeInt(isDefault)
        parcel.writeInt(taximeter)
        // A null list writes a single 0. Otherwise it writes 1, the size, and each option's own
        // parcel form, so an empty list writes 1 and then 0.
        options.also {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)

                it.forEach { option -> option.writeToParcel(parcel, flags) }
            }
        }
        carriers.also {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)

                it.forEach { carrier -> carrier.writeToParcel(parcel, flags) }
            }
        }
        parcel.writeString(clientHint)
        routeMeta.also {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        // The boolean goes out as 1 or 0 and is read back as readInt() != 0.
        parcel.writeInt(if (needShowingCommentInAdditional) 1 else 0)
        marketPlaceMeta.also {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        _rentAgree.also {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it)
            }
        }
        // Written last, so the creator reads it last.
        parcel.writeString(fullDescription)
    }

    fun getTaximeter(): Int = taximeter

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tariff> = TariffCreator()

        /**
         * True when both are null, or when both are non-null, equal in size, and the sets of
         * their class ids are equal. Order is ignored: [1, 2] and [2, 1] both give the set
         * {1, 2}, so true. [1, 2] and [1, 3] give {1, 2} and {1, 3}, so
         * false. Two empty lists give true.
         */
        fun haveSameClassIds(first: List<Tariff>?,
                             second: List<Tariff>?): Boolean =
                if (first == null && second == null) {
                    true
                } else if ((first == null && second != null) || (first != null && second == null)) {
                    false
                } else if (first?.size != second?.size) {
                    false
                } else {
                    // Duplicates collapse in the sets even though the sizes matched. Class ids [1,
                    // 1, 2] and [1, 2, 2] both give {1, 2}, so true, while [1, 1] and [1, 2] give
                    // {1} and {1, 2}, so false.
                    val firstAllClassId = first?.map { it.getClassId() }
                    val secondAllClassId = second?.map { it.getClassId() } ?: ArrayList()
                    val allClassIds = firstAllClassId?.toSet()
                    allClassIds == secondAllClassId.toSet()
                }
    }

    // Rebuilds a Tariff by reading constructor arguments in the order writeToParcel wrote them.
    class TariffCreator : Parcelable.Creator<Tariff> {
        override fun createFromParcel(parcel: Parcel): Tariff {
            return Tariff(
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString() as String,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.run {
                        // A 0 flag means a null list. Otherwise it reads the size and then that
                        // many options through Option.CREATOR.
                        if (readInt() == 0)
                            null
                        else readInt().let { size ->
                            ArrayList<Option>(size).also {
                                repeat(size) { _ -> it.add(Option.CREATOR.createFromParcel(this)) }
                            }
                        }
                    },
                    parcel.run {
                        if (readInt() == 0)
                            null
                        else readInt().let { size ->
                            ArrayList<Carrier>(size).also {
                                // Only non-null results from Carrier.CREATOR are added, so the
                                // list can end up shorter than the written size.
                                repeat(size) { _ -> Carrier.CREATOR.createFromParcel(this)?.let(it::add) }
                            }
                        }
                    },
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else TariffDetails.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else MarketPlaceMeta.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Tariff?> {
            return arrayOfNulls(size)
        }
    }
}
