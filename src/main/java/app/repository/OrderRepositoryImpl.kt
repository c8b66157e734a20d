/*
 * Keeps one mutable Order2 that every setter edits inside runUpdate, and publishes clones of it
 * through a StateFlow. runUpdate serializes edits under the instance lock and uses isIdle to tell
 * the outermost call from nested ones. Only the outermost call clones the order and launches an
 * emit on the single-threaded scope. Route setters call refreshRoute from inside their own update,
 * so the order is published once per setter, and each setter returns the Job of that emit.
 */
package app.repository

import app.model.Carrier
import app.model.DeliveryInfo
import app.model.Option
import app.model.Order2
import app.model.RoutePoint
import app.model.ServiceRoutePoint
import app.model.TariffInfo
import app.payment.PaymentMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the order being edited and publishes a copy of it through [observeOrder]
 * after every change.
 */
class OrderRepositoryImpl : CheckoutService {

    /**
     * SupervisorJob keeps one failed emit from cancelling the scope and every later emit. One emit
     * at a time, in the order they were launched, so the last update's snapshot is the one that
     * stays published.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // Only the outermost update publishes a snapshot; updates nested inside it just change the order.
    private var isIdle = true
    /**
     * Starts as its own Order2(), not [order], so collectors see the edited order only after the
     * first outermost update.
     */
    private val orderFlow = MutableStateFlow(Order2())

    /**
     * Live and shared with callers; changes made directly on it are published only when some
     * update next runs.
     */
    override val order = Order2()

    /* ---------- helpers ---------- */

    private fun resetRoute() {
        // Adds two nulls to whatever is already in routePoints; submitOrder clears the list first,
        // so its route becomes exactly two empty points.
        runUpdate {
            order.serviceRoutePoints.clear()
            order.routePoints.add(null)
            order.routePoints.add(null)
        }
    }

    /**
     * The lock is reentrant, so nested calls from the same thread, such as refreshRoute inside a
     * setter, go through, while other threads wait until the outer update has taken its snapshot.
     */
    @Synchronized
    private fun runUpdate(task: () -> Unit): Job {
        val wasIdle = isIdle
        isIdle = false
        try {
            task()
        } catch (e: Throwable) {
            // A nested failure leaves the flag false; the outermost call resets it when the
            // exception reaches it.
            if (wasIdle) isIdle = true
            throw e
        }
        // Nested callers get this already-completed Job; the outer call publishes their changes.
        val completable = Job().apply { complete() }
        return if (wasIdle) {
            // Cloned while still holding the lock, so the emit, which runs later on the scope,
            // gets a separate object rather than the live order.
            val snapshot = order.clone()
            val emitJob = scope.launch {
                orderFlow.emit(snapshot)
            }
            isIdle = true
            emitJob
        } else {
            completable
        }
    }

    /**
     * Fits the route points to the limits of the first tariff and appends an empty point
     * when there is room for one.
     */
    private fun refreshRoute(order: Order2, resize: Boolean = false) {
        val tariffs = order.tariffs
        // With no tariffs or an empty list the route is left unchanged.
        val mainTariff = tariffs?.firstOrNull() ?: return
        runUpdate {
            val routeMeta = mainTariff.routeMeta
            // No maxPoints means no upper limit; no pointTypes means a minimum of two points.
            val maxPointsCount = routeMeta?.maxPoints ?: Int.MAX_VALUE
            val minPointsCount = routeMeta?.pointTypes?.size ?: 2

            // Only setTariffs passes resize, so other callers can leave more points than
            // maxPoints.
            if (resize && order.routePoints.size > maxPointsCount) {
                // Keeps the first minPointsCount points, then at most maxPointsCount - minPointsCount
                // of the non-empty ones before the last index. E.g. 6 points, min 2, max 4: indices
                // 0..1 stay, and of 2..4 at most two of the filled ones.
                val truncatedList = order.routePoints.subList(0, minPointsCount).toMutableList()
                if (maxPointsCount > minPointsCount) {
                    truncatedList.addAll(
                        order.routePoints.subList(minPointsCount, order.routePoints.lastIndex)
                            .filterNotNull()
                            .take(maxPointsCount - minPointsCount)
                            .toMutableList()
                    )
                }
                @Suppress("UNCHECKED_CAST")
                order.routePoints = truncatedList as ArrayList<RoutePoint?>
            }

            val pointType = routeMeta?.pointTypes
            if (pointType != null) {
                // Pads to one slot per point type, e.g. [A] with three types becomes [A, null,
                // null].
                for (i in pointType.indices) {
                    if (i >= order.routePoints.size) {
                        order.routePoints.add(null)
                    }
                }
                // One more empty slot only when below both limits and no slot is empty (or fewer
                // than two slots): types 2, max 5, [A, B] becomes [A, B, null], while [A, null]
                // stays.
                if (pointType.size < maxPointsCount &&
                    order.routePoints.size < maxPointsCount &&
                    (order.routePoints.size < 2 || !order.routePoints.contains(null))
                ) {
                    order.routePoints.add(null)
                }
            } else if (
                order.routePoints.size < maxPointsCount &&
                (order.routePoints.size < 2 || !order.routePoints.contains(null))
            ) {
                // The same rule without point types: [] becomes [null], and [A, B] with max 3
                // becomes [A, B, null].
                order.routePoints.add(null)
            }
        }
    }

    /* ---------- CheckoutService methods ---------- */

    override fun bindOrder(orgId: String?, orderId: String?): Job = runUpdate {
        order.referralOrganizationId = orgId
        order.referralOrderId = orderId
    }

    override fun updatePrice(price: Double): Job = runUpdate { order.price = price }

    /**
     * isReady and isValid read the live order without the lock, not a published snapshot.
     */
    override val isReady: Boolean?
        get() = order.acceptCreateAnotherOrder

    override fun setDeliveryInfo(deliveryInfo: DeliveryInfo?): Job =
        runUpdate { order.deliveryInfo = deliveryInfo }

    override fun setPointAt(position: Int, point: ServiceRoutePoint?): Job = runUpdate {
        // An empty point also removes the route point there, shifting later ones down, yet is
        // still stored in serviceRoutePoints at that index; if either list lacks the index the
        // exception propagates and no snapshot is emitted.
        if (point?.isEmpty == true) {
            order.routePoints.removeAt(position)
        }
        order.serviceRoutePoints[position] = point
        refreshRoute(order)
    }

    override fun removePoint(position: Int): Job = runUpdate {
        // The first slot is cleared rather than removed, so the route keeps its start; other
        // positions are removed.
        if (position == 0) {
            order.routePoints[0] = null
        } else {
            order.routePoints.removeAt(position)
        }
        refreshRoute(order)
    }

    override val availableOptions: List<Option>
        get() {
            val result = ArrayList<Option>()
            order.options?.forEach { option ->
                if (!option.hasValue()) result.add(option)
            }
            return result
        }

    override fun setPhone(phone: String?): Job = runUpdate { order.otherPhone = phone }
    override fun setRecipient(fio: String?, phone: String?): Job = runUpdate {
        // deliveryInfo is created on demand here, in setContact and in setOrderInfo, so each keeps
        // the fields the others set.
        if (order.deliveryInfo == null)
            order.deliveryInfo = DeliveryInfo()
        order.deliveryInfo?.apply {
            this.fio = fio
            this.phone = phone
        }
    }

    override fun setDate(date: String?): Job = runUpdate { order.date = date }
    override fun setComment(comment: String?): Job = runUpdate { order.orderComment = comment }
    override fun submitOrder(): Job = runUpdate {
        // The next order is a new one: its own guid (a retry of the same order keeps its guid).
        order.generateGuid()
        order.serviceRoutePoints.clear()
        // Recreate one empty point for every point type of the first tariff
        order.routePoints.clear()
        val routePoints = order.tariffs?.firstOrNull()?.routeMeta?.pointTypes
        if (routePoints != null) {
            for (i in routePoints.indices) {
                order.routePoints.add(null)
            }
        } else {
            // Without point types the route falls back to two empty points through a nested
            // update.
            resetRoute()
        }
    }

    override fun setItemComment(index: Int, comment: String?): Job = runUpdate {
        order.routePoints.getOrNull(index)?.comment = comment
    }

    override fun setPaymentMethod(method: PaymentMethod?): Job =
        runUpdate { order.paymentMethod = method }

    override fun setLegalAccepted(accepted: Boolean?): Job =
        runUpdate { order.legalAccepted = accepted }

    override fun setContact(fio: String?, phone: String?): Job = runUpdate {
        if (order.deliveryInfo == null)
            order.deliveryInfo = DeliveryInfo()
        order.deliveryInfo?.apply {
            this.orderFIO = fio
            orderPhone = phone
        }
    }

    override fun setPaymentData(data: String?): Job = runUpdate { order.paymentData = data }
    override fun setAccepted(accepted: Boolean?): Job =
        runUpdate { order.acceptCreateAnotherOrder = accepted }

    override val selectedOptions: List<Option>
        get() {
            val result = ArrayList<Option>()
            order.options?.forEach { option ->
                if (option.visible) result.add(option)
            }
            return result
        }

    override fun setOrderInfo(info: String?): Job = runUpdate {
        if (order.deliveryInfo == null)
            order.deliveryInfo = DeliveryInfo()
        order.deliveryInfo?.orderInfo = info
    }

    override fun selectOptions(options: List<Option>?, useNoRepeated: Boolean): Job = runUpdate {
        if (order.options == null)
            // With no options yet, the given list is adopted as a new list of the same Option
            // objects, so the loop below matches them against themselves.
            order.options = options?.toMutableList()
        order.options?.forEach { option ->
            options?.forEach { selected ->
                if (option.id == selected.id && (useNoRepeated ||
                    selected.notReused < 1)) {
                    option.value = selected.value
                }
            }
        }
    }

    override val isValid: Boolean?
        get() = order.legalAccepted

    /**
     * A later setRecipient, setContact or setOrderInfo then starts from a new DeliveryInfo.
     */
    override fun confirmOrder(): Job = runUpdate { order.deliveryInfo = null }
    /**
     * Leaves routePoints as they are and does not run refreshRoute.
     */
    override fun cancelOrder(): Job = runUpdate { order.serviceRoutePoints.clear() }

    override fun setRoute(route: List<RoutePoint>): Job = runUpdate {
        order.serviceRoutePoints.clear()
        // Copied into a new list so later edits leave the caller's list alone; refreshRoute may
        // then append an empty point.
        order.routePoints = ArrayList<RoutePoint?>().apply { addAll(route) }
        refreshRoute(order)
    }

    override val reusableOptions: List<Option>
        get() {
            val result = ArrayList<Option>()
            order.options?.forEach { option ->
                if (option.notReused == 0) {
                    if (option.value.isNullOrBlank() && !option.required.isNullOrBlank())
                        result.add(option)
                }
            }
            return result
        }

    override fun setOptions(options: List<Option>?): Job = runUpdate {
        order.options = options?.toMutableList()
    }
    override fun setCarrier(carrier: Carrier?): Job = runUpdate { order.carrier = carrier }
    override fun replacePoint(index: Int, point: RoutePoint?): Job = runUpdate {
        order.routePoints[index] = point
        // The service point at the same index is dropped; both lists must reach the index.
        order.serviceRoutePoints[index] = null
        refreshRoute(order)
    }

    override fun setTariffs(tariffs: List<TariffInfo>?): Job = runUpdate {
        order.tariffs = tariffs
        // true lets the new first tariff's maxPoints truncate the existing route.
        refreshRoute(order, true)
    }

    override fun observeOrder(): StateFlow<Order2> = orderFlow.asStateFlow()
}
