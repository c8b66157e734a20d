/*
 * Holds a mutable order draft (route points, tariffs, options, payment, contact and referral data)
 * and turns it into the request parameter map that extras builds and calculateParams returns.
 * clone copies the draft by calling clone on each option and building a new route list and a new
 * service-point map, while every other reference is assigned as is. The order passes between
 * components as a Parcelable. writeToParcel and OrderCreator must read and write the fields in one
 * order, with the same 0/1 presence flags.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import androidx.collection.ArrayMap
import app.notification.ParamsMap
import app.notification.UiUtils
import app.payment.PaymentMethod
import app.address.Address
import app.request.PaymentInfoRequest
import com.priravik.priravik.PriravikApplication
import com.priravik.tools.DeviceInfo
import java.util.UUID

/**
 * Every parameter has a default, so Order2(id) in clone works. The positional call in OrderCreator
 * depends on this parameter order, so reordering parameters changes how a parcel is read back.
 */
class Order2 (
        var id: Long? = null,
        var tariffs: List<TariffInfo>? = null,
        var carrier: Carrier? = null,
        override var options: List<Option>? = null,
        var routePoints: MutableList<RoutePoint?> = ArrayList(),
        var serviceRoutePoints: MutableMap<Int, ServiceRoutePoint?> = LinkedHashMap(),
        var paymentMethod: PaymentMethod? = null,
        var date: String? = null,
        var orderComment: String? = null,
        var guid: String? = null,
        var referralOrganizationId: String? = null,
        var referralOrderId: String? = null,
        var otherPhone: String? = null,
        var deliveryInfo: DeliveryInfo? = null,
        var paymentData: String? = null,
        var legalAccepted: Boolean? = null,
        var acceptCreateAnotherOrder: Boolean? = null,
        var price: Double? = null
) : Parcelable, Cloneable, Orderable {
    init {
        // a fresh guid is generated only when none was passed in
        if (guid == null) generateGuid()
    }

    /**
     * Visibility is resolved against this order, so an option can show or hide depending on the
     * order's own state. The result is null when options is null.
     */
    private val visibleOptions: List<Option>? get(){
        return options?.filter { it.resolveVisibility(this) == VisibilityMode.VISIBLE }
    }

    /**
     * A new list is built on each access, with one classId per tariff in tariff order. For
     * example, tariffs with classIds 3 and 7 give [3, 7]. It is empty, never null, when tariffs is
     * null.
     */
    val tariffTypes: ArrayList<Int> get() {
      return tariffs?.map { it.classId }?.toCollection(ArrayList()) ?: ArrayList()
    }

    /**
     * Only the first two slots are checked, and only for null. A point that is present but has a
     * blank address still counts.
     */
    fun hasBothEndpoints(): Boolean {
        return routePoints.size >= 2 && routePoints[0] != null && routePoints[1] != null
    }

    /**
     * Returns true for an index out of range, a null point or a null or blank address. For
     * example, index 5 on a two-element list gives true.
     */
    fun isRoutePointBlank(index: Int) = routePoints.getOrNull(index)?.address.isNullOrBlank()

    /**
     * True only when the chosen method's type name matches ignoring case and no payment data has
     * been stored yet. A null method gives false.
     */
    override fun needsGooglePayData(): Boolean =
            paymentMethod?.typeName?.equals("GooglePay", ignoreCase = true) == true
                    && paymentData.isNullOrBlank()

    /**
     * Always replaces the current guid. init calls it only when no guid was passed in.
     */
    fun generateGuid() {
        guid = UUID.randomUUID().toString()
    }

    override fun setComment2(comment: String?) {
        this.orderComment = comment
    }

    /**
     * Both setters write orderComment, the same field that code and the comment property read.
     */
    override fun setComment(comment: String?) = setComment2(comment)

    override val code: String? get() = orderComment

    /**
     * False when there is no payment method or its typeId is null. True only for typeId 0.
     */
    override val isEnabled: Boolean get() = paymentMethod?.typeId?.let { it == 0 } ?: false

    override val optionList: List<Option>? get() = options

    override val name: String? get() = otherPhone

    override val extras: MetaHolder get() {
        // The keys are request field names. date, guid and price are put even when null, while
        // most other keys are added only when a value is present.
        val map = ArrayMap<String, Any?>()
        map["date"] = date
        map["tariffTypes"] = tariffTypes
        carrier?.let { map["carrier"] = it.carrierId }

        // Index 0 is kept even when null, and later null slots are dropped. For example, [null, A,
        // null, B] becomes [null, A, B] before each entry goes to Address.fromRoutePoint.
        map["route"] = routePoints
                .filterIndexed { index, address ->  index == 0 || address!=null }
                .map { Address.fromRoutePoint(it) }

        map["comment"] = UiUtils.helpers.normalizeText(orderComment)
        // paymentInfo exists only when a method is chosen. accountId is set only if the method has
        // an account, and paymentData only when it is non-null.
        paymentMethod?.let { method ->
            map["paymentInfo"] = PaymentInfoRequest().also { pi ->
                pi.typeId = method.typeId
                pi.typeName = method.typeName
                method.account?.let { pi.accountId = it.id }
                paymentData?.let { pi.paymentData = it }
            }
        }
        // Only visible options with a non-blank value are sent, each as a KeyValue of its id text
        // and value. For example, id 12 with value "2" gives KeyValue("12", "2"). The options key
        // is set, possibly to an empty list, whenever options is non-null.
        visibleOptions?.filter { !it.value.isNullOrBlank() }?.let { visibleOptions ->
            val optionsJson = visibleOptions.map { KeyValue(it.id.toString(), it.value) }
            map["options"] = optionsJson
        }

        map["guid"] = guid
        // The IMEI, SSID and BSSID are read through the application instance and added only when
        // present; SSID and BSSID must also be non-blank.
        val instance = PriravikApplication.instance
        DeviceInfo.getImei(instance)?.let { imei -> map["imei"] = imei }
        // An empty or blank string leaves the key out, just as null does.
        if (!referralOrganizationId.isNullOrBlank())
            map["refOrgId"] = referralOrganizationId
        if (!referralOrderId.isNullOrBlank())
            map["refOrderId"] = referralOrderId
        if (!otherPhone.isNullOrBlank())
            map["anotherPhone"] = otherPhone
        deliveryInfo?.let { d-> map["deliveryInfo"] = d }

        val ssid = DeviceInfo.getWifiSSID(instance)
        if (!ssid.isNullOrBlank()) {
            map["ssid"] = ssid
        }
        val bssid = DeviceInfo.getWifiBSSID(instance)
        if (!bssid.isNullOrBlank()) {
            map["bssid"] = bssid
        }
        map["price"] = price
        return ParamsMap(map)
    }

    /** The parameters a price calculation of this order sends. */
    val calculateParams: MetaHolder get() = extras

    /**
     * The renamed setter keeps this property's JVM setter from clashing with the setComment
     * override.
     */
    var comment: String?
        get() = orderComment
        @JvmName("assignComment") set(value) { orderComment = value }

    /** The created trip's id, -1 before the order is sent. */
    var orderId: Long
        get() = id ?: -1L
        /**
         * Renamed so it does not clash with the explicit setOrderId(Long) below, which sets id
         * through this property.
         */
        @JvmName("assignOrderId") set(value) { id = value }

    fun setOrderId(value: Long) {
        orderId = value
    }

    /**
     * This is the same list as tariffTypes, rebuilt on each access.
     */
    val tariffIds: List<Int> get() = tariffTypes

    /**
     * Only the first tariff is used. The result is null when tariffs is null or empty.
     */
    val tariffId: Int? get() = tariffs?.firstOrNull()?.classId

    /**
     * Null slots are dropped, so indexes can shift relative to routePoints. For example, [A, null,
     * B] gives [A, B].
     */
    val points: List<RoutePoint> get() = routePoints.filterNotNull()

    val timeText: String? get() = date

    override val steps: List<RoutePoint?> get() = routePoints

    override val firstPointTitle: String? get() = routePoints.firstOrNull()?.title

    override val isActive: Boolean get() = !date.isNullOrBlank()

    override val codes: List<Int>? get() = tariffs?.map { it.classId }

    /**
     * Order2(id) runs init, which makes a new guid; the next line overwrites it so the copy keeps
     * the source guid. Adding or removing points in the copy leaves the source untouched, but the
     * point objects themselves are shared.
     */
    public override fun clone(): Order2 {
        return Order2(id).apply {
            guid = this@Order2.guid
            tariffs = this@Order2.tariffs
            carrier = this@Order2.carrier
            this@Order2.options?.let { orderOptions ->
                options = arrayListOf<Option>().apply {
                    addAll(orderOptions.map { it.clone() })
                }
            }
            orderComment = this@Order2.orderComment
            paymentMethod = this@Order2.paymentMethod
            date = this@Order2.date
            routePoints = ArrayList(this@Order2.routePoints)
            serviceRoutePoints = HashMap(this@Order2.serviceRoutePoints)
            referralOrganizationId = this@Order2.referralOrganizationId
            referralOrderId = this@Order2.referralOrderId
            otherPhone = this@Order2.otherPhone
            deliveryInfo = this@Order2.deliveryInfo
            paymentData = this@Order2.paymentData
            legalAccepted = this@Order2.legalAccepted
            acceptCreateAnotherOrder = this@Order2.acceptCreateAnotherOrder
            price = this@Order2.price
        }
    }


    /**
     * найти место для вставки новой/пустой точки ордера
     */
    fun findFirstEmptyRoutePoint() : Int {
      // The first visible required field with a blank or missing address sets result, so the
      // lowest such index is returned. It is -1 when there is none, or when tariffs, the first
      // tariff or its route metadata is null.
      var result = -1
      val tariff = tariffs?.firstOrNull()
      val checkFields = tariff?.routeMeta?.fields
      // Field index i is matched against routePoints[i]. The result == -1 guard keeps the first
      // match while the loop finishes.
      checkFields?.forEachIndexed { index, addressRow ->
        if (result == -1 && addressRow.isVisible && addressRow.validation?.isRequired == true
                && routePoints.getOrNull(index)?.address.isNullOrBlank()) {
          result = index
        }
      }
      return result
    }
    override fun describeContents() = 0

    /**
     * Each nullable value is written as 0, or as 1 followed by the value, and OrderCreator reads
     * in exactly this order, so a new field must be added on both sides. Route points are written
     * as a count, then a flag per slot. For example, [A, null] writes 2, 1, A, 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(id!!)
        }
        if (tariffs == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(tariffs!!.size)
            tariffs!!.forEach { it.writeToParcel(out, flags) }
        }
        if (carrier == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            carrier!!.writeToParcel(out, flags)
        }
        if (options == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(options!!.size)
            options!!.forEach { it.writeToParcel(out, flags) }
        }
        out.writeInt(routePoints.size)
        routePoints.forEach { rp ->
            if (rp == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                rp.writeToParcel(out, flags)
            }
        }
        // Each entry is written as its key, then a presence flag, then the value, in the map's
        // iteration order.
        out.writeInt(serviceRoutePoints.size)
        serviceRoutePoints.entries.forEach { e ->
            out.writeInt(e.key)
            if (e.value == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                e.value!!.writeToParcel(out, flags)
            }
        }
        // writeParcelable records null itself, so this field needs no separate flag.
        out.writeParcelable(paymentMethod, flags)
        out.writeString(date)
        out.writeString(orderComment)
        out.writeString(guid)
        out.writeString(referralOrganizationId)
        out.writeString(referralOrderId)
        out.writeString(otherPhone)
        if (deliveryInfo == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            deliveryInfo!!.writeToParcel(out, flags)
        }
        out.writeString(paymentData)
        // A Boolean takes two ints: a presence flag, then 1 or 0. For example, false writes 1, 0,
        // and null writes only 0.
        if (legalAccepted == null) {
          out.writeInt(0)
        } else {
          out.writeInt(1)
          out.writeInt(if (legalAccepted!!) 1 else 0)
        }
        if (acceptCreateAnotherOrder == null) {
          out.writeInt(0)
        } else {
          out.writeInt(1)
          out.writeInt(if (acceptCreateAnotherOrder!!) 1 else 0)
        }
        if (price == null) {
          out.writeInt(0)
        } else {
          out.writeInt(1)
          out.writeDouble(price!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Order2> = OrderCreator()
    }

    class OrderCreator : Parcelable.Creator<Order2> {
        /**
         * Kotlin evaluates arguments left to right, so the reads happen in the same order that
         * writeToParcel wrote them.
         */
        override fun createFromParcel(source: Parcel) = Order2(
            if (source.readInt() == 0) null else source.readLong(),
            if (source.readInt() == 0) null else ArrayList<TariffInfo>().apply {
                repeat(source.readInt()) {
                    add(TariffInfo.CREATOR.createFromParcel(source))
                }
            },
            if (source.readInt() == 0) null else Carrier.CREATOR.createFromParcel(source),
            if (source.readInt() == 0) null else ArrayList<Option>().apply {
                repeat(source.readInt()) {
                    add(Option.CREATOR.createFromParcel(source))
                }
            },
            ArrayList<RoutePoint?>().apply {
                repeat(source.readInt()) {
                    add(if (source.readInt() == 0) null else RoutePoint.CREATOR.createFromParcel(source))
                }
            },
            LinkedHashMap<Int, ServiceRoutePoint?>().apply {
                repeat(source.readInt()) {
                    put(source.readInt(), if (source.readInt() == 0) null else DriverAddress.CREATOR.createFromParcel(source))
                }
            },
            source.readParcelable<PaymentMethod>(Order2::class.java.classLoader),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            if (source.readInt() == 0) null else DeliveryInfo.CREATOR.createFromParcel(source),
            source.readString(),
            if (source.readInt() == 0) null else source.readInt() != 0,
            if (source.readInt() == 0) null else source.readInt() != 0,
            if (source.readInt() == 0) null else source.readDouble()
        )

        override fun newArray(size: Int) = arrayOfNulls<Order2>(size)
    }
}
