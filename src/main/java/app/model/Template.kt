/*
 * Holds a set of order fields (route, account, payment type, services, tariffs, remark, delivery
 * info) filled from JSON by SerializedName keys and passed around as a Parcelable. It exposes them
 * through the OrderTrackingInfo properties, mapping rem to code, services to options and tariffs
 * to codes, and always reports itself inactive with a null display name. extras flattens the
 * fields into a string-keyed map. toTrip copies them into a new OrderStatus, and matchesTrip
 * compares an OrderStatus back by route, account and tariffs only. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order and null-flag layout.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import androidx.collection.ArrayMap
import app.notification.ParamsMap
import app.notification.RouteMerger
import app.notification.UiUtils
import app.order.AllowedChanges
import app.order.OrderStatus
import com.google.gson.annotations.SerializedName

class Template(
    @SerializedName("ID")
    var id: Long? = null,
    @SerializedName("Position")
    var position: Int = 0,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("Route")
    var route: ArrayList<RoutePoint?> = arrayListOf(),
    @SerializedName("AccountId")
    private var account: Int? = null,
    @SerializedName("PaymentType")
    private var paymentType: String? = null,
    @SerializedName("MarkerColor")
    var markerColor: String? = null,
    @SerializedName("Services")
    private var servicesString: String? = null,
    @SerializedName("ServicesEx")
    private var services: List<Option>? = null,
    @SerializedName("Tariffs")
    private var tariffs: ArrayList<Int>? = null,
    @SerializedName("Type")
    var type: Int = 0,
    @SerializedName("Rem")
    private var rem: String? = null,
    @SerializedName("DeliveryInfo")
    private var deliveryInfo: DeliveryInfo? = null
) : Parcelable, Cloneable, OrderTrackingInfo {

    // Builds the name from the first and the last route points.
    fun buildName() {
        // Null entries are dropped first, so a route of [null, A, null] names itself after A
        // alone. An empty or all-null route gives "" rather than null.
        val points = route.filterNotNull()
        name = if (points.isNotEmpty()) {
            when (points.size) {
                1 -> points.getOrNull(0)?.getName(null)
                else -> UiUtils.helpers.joinNames(
                    listOf(points.getOrNull(0)?.getName(null), points.getOrNull(points.size - 1)?.getName(null))
                )
            }
        } else {
            ""
        }
    }

    /**
     * A null account reads as 0, which is also what isEnabled and extras see.
     */
    fun getAccount() = account ?: 0

    fun setAccount(account: Int?) {
        // setAccount(null) stores 0, not null. Because equals compares the raw field, a template
        // built with a null account differs from one that had setAccount(null) called.
        this.account = account ?: 0
    }

    fun getPaymentType() = paymentType

    fun setPaymentType(paymentType: String?) {
        this.paymentType = paymentType
    }

    fun getRem() = rem

    fun setRem(rem: String?) {
        this.rem = rem
    }

    fun getServices() = services

    // Merges the options into the current services unless force is set.
    fun setServices(options: List<Option>?, force: Boolean = false) {
        // With force, the options replace services outright, so passing null clears them.
        services = if (!force) UiUtils.helpers.mergeOptions(services, options, true) else options
    }

    /**
     * Only the raw string is set here; the services list is left as it is.
     */
    fun setServicesString(servicesString: String?) {
        this.servicesString = servicesString
    }

    fun getTariffs() = tariffs

    fun setTariffs(tariffs: ArrayList<Int>?) {
        this.tariffs = tariffs
    }

    fun getDeliveryInfo() = deliveryInfo

    fun setDeliveryInfo(deliveryInfo: DeliveryInfo?) {
        this.deliveryInfo = deliveryInfo
    }

    companion object CREATOR : Parcelable.Creator<Template> {
        /**
         * Reads in the order writeToParcel writes. The route list stores a count plus a
         * per-element null flag. Services and tariffs store one null flag for the list, then a
         * count, then elements without per-element flags.
         */
        override fun createFromParcel(parcel: Parcel): Template {
            return Template(
                id = if (parcel.readInt() == 0) null else parcel.readLong(),
                position = parcel.readInt(),
                name = parcel.readString(),
                route = arrayListOf<RoutePoint?>().also {
                    val count = parcel.readInt()
                    for (i in 0 until count) {
                        // A null route entry is kept as null, so list positions survive the round
                        // trip.
                        it.add(if (parcel.readInt() == 0) null else RoutePoint.CREATOR.createFromParcel(parcel))
                    }
                },
                account = if (parcel.readInt() == 0) null else parcel.readInt(),
                paymentType = parcel.readString(),
                markerColor = parcel.readString(),
                servicesString = parcel.readString(),
                services = if (parcel.readInt() == 0) null else arrayListOf<Option>().also {
                    val count = parcel.readInt()
                    for (i in 0 until count) {
                        it.add(Option.CREATOR.createFromParcel(parcel))
                    }
                },
                tariffs = if (parcel.readInt() == 0) null else arrayListOf<Int>().also {
                    val count = parcel.readInt()
                    for (i in 0 until count) {
                        it.add(parcel.readInt())
                    }
                },
                type = parcel.readInt(),
                rem = parcel.readString(),
                deliveryInfo = if (parcel.readInt() == 0) null else DeliveryInfo.CREATOR.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<Template?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Takes the last route entry as is, so a route ending in null gives null even when earlier
     * points exist.
     */
    override val destinationId: String? get() = route.lastOrNull()?.getId()
    override val steps: List<RoutePoint?> get() = route
    override val isActive: Boolean get() = false

    /**
     * True only when the account is null or 0.
     */
    override val isEnabled: Boolean get() = getAccount() == 0

    /**
     * code and setComment both work on rem, so a comment set through the interface shows up in
     * getRem and extras.
     */
    override val code: String? get() = rem
    override fun setComment(comment: String?) {
        rem = comment
    }
    override val options: List<Option>? get() = services
    override val codes: List<Int>? get() = tariffs
    override val displayName: String? get() = null

    /**
     * A fresh map is built on every access. The id goes under two keys as a string. rem is added
     * only when not blank, and tariffs only when non-null, while name, markerColor and paymentType
     * are added even when null. account is always present, for example "0" for a null account.
     * Services are cloned so edits to the map leave this template untouched, whereas deliveryInfo
     * is put as the same object. The RouteMerger entries are added last and overwrite any earlier
     * key of the same name.
     */
    override val extras: MetaHolder get() = ParamsMap(
        ArrayMap<String, Any?>().apply {
            if (id != null) {
                put("id", id.toString())
                put("templateId", id.toString())
            }
            put("name", name)
            if (!rem.isNullOrBlank()) {
                put("rem", rem)
            }
            put("markerColor", markerColor)
            if (tariffs != null) put("tariffs", tariffs)
            put("account", getAccount().toString())
            put("paymentType", paymentType)
            services?.apply {
                put("servicesex", map { it.clone() })
            }
            putAll(RouteMerger.of(route).toParams())
            deliveryInfo?.let { put("deliveryInfo", it) }
        }
    )

    /**
     * Inside with, unqualified names refer to the template built from the trip. Account goes
     * through getAccount on both sides, so null and 0 match. Services, rem, payment type and
     * delivery info are not compared.
     */
    fun matchesTrip(trip: OrderStatus) = with(trip.toTemplate()) {
        UiUtils.helpers.listsEqual(this@Template.route, route)
                && this@Template.getAccount() == getAccount()
                && UiUtils.helpers.listsEqual(this@Template.tariffs, tariffs)
    }

    /**
     * Route points and deliveryInfo are cloned, but the tariffs list is passed by reference, so
     * later changes to it show in both objects. The account is passed raw and may be null.
     */
    fun toTrip() = OrderStatus(
    ).apply {
        setAllowedChangesResponse(AllowedChanges( true, true, true, false, true, true, true, true, true, true, true, true))
        setDeliveryInfo(this@Template.deliveryInfo?.clone())
        setAccount(this@Template.account)
        setPaymentType(this@Template.paymentType)
        setRouteEx(arrayListOf<RoutePoint?>().also { list ->
            this@Template.route.forEach { point ->
                list.add(point?.clone())
            }
        })
        setTariffs(this@Template.tariffs)
        setServicesString(this@Template.servicesString)
        updateServices(this@Template.services, true)
        setRem(this@Template.rem)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using is means an instance of a subclass never equals a
        // plain Template.
        if (javaClass != other?.javaClass) return false

        other as Template

        if (position != other.position) return false
        if (type != other.type) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (!UiUtils.helpers.listsEqual(route, other.route)) return false
        if (account != other.account) return false
        if (paymentType != other.paymentType) return false
        if (markerColor != other.markerColor) return false
        if (servicesString != other.servicesString) return false
        if (!UiUtils.helpers.listsEqual(services, other.services)) return false
        if (!UiUtils.helpers.listsEqual(tariffs, other.tariffs)) return false
        if (rem != other.rem) return false
        if (deliveryInfo != other.deliveryInfo) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable Long gives 0 for null.
        var result = id.hashCode()
        result = 31 * result + position
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + route.hashCode()
        // Uses getAccount, so null and 0 hash alike even though equals tells them apart.
        result = 31 * result + getAccount()
        result = 31 * result + (paymentType?.hashCode() ?: 0)
        result = 31 * result + (markerColor?.hashCode() ?: 0)
        result = 31 * result + (servicesString?.hashCode() ?: 0)
        result = 31 * result + (services?.hashCode() ?: 0)
        result = 31 * result + (tariffs?.hashCode() ?: 0)
        result = 31 * result + type
        result = 31 * result + (rem?.hashCode() ?: 0)
        result = 31 * result + (deliveryInfo?.hashCode() ?: 0)
        return result
    }

    /**
     * Route points and services are deep-cloned, while the tariffs list and deliveryInfo are
     * shared with the original. Mutating either one affects both copies.
     */
    override fun clone() = Template().also {
        it.id = id
        it.position = position
        it.name = name
        it.route = arrayListOf<RoutePoint?>().also { array ->
            route.forEach { point ->
                array.add(point?.clone())
            }
        }
        it.account = account
        it.paymentType = paymentType
        it.markerColor = markerColor
        it.servicesString = servicesString
        it.services = services?.map { option ->
            option.clone()
        }?.toMutableList()
        it.tariffs = tariffs
        it.type = type
        it.rem = rem
        it.deliveryInfo = deliveryInfo
    }

    override fun toString(): String =
        "Template(id=$id, position=$position, name=$name, route=$route, account=$account, paymentType=$paymentType" +
                ", markerColor=$markerColor, servicesString=$servicesString, services=$services, tariffs=$tariffs" +
                ", type=$type, rem=$rem, deliveryInfo=$deliveryInfo)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each var is copied into a local val so the null checks smart-cast; the copies also keep
        // the written value consistent with the flag written before it.
        val id = id
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeInt(position)
        parcel.writeString(name)
        // The count is written before the elements so the reader knows how many flag-plus-point
        // pairs follow.
        parcel.writeInt(route.size)
        route.forEach {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        val account = account
        if (account == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(account)
        }
        parcel.writeString(paymentType)
        parcel.writeString(markerColor)
        parcel.writeString(servicesString)
        val services = services
        if (services == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(services.size)
            // Elements carry no null flag here, unlike route, because services holds non-null
            // Option values.
            services.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        val tariffs = tariffs
        if (tariffs == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tariffs.size)
            tariffs.forEach {
                parcel.writeInt(it)
            }
        }
        parcel.writeInt(type)
        parcel.writeString(rem)
        val deliveryInfo = deliveryInfo
        if (deliveryInfo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            deliveryInfo.writeToParcel(parcel, flags)
        }
    }
}
