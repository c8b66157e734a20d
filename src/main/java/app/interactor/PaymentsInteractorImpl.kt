/*
 * Keeps payment methods in a memory cache, sends card, binding, top-up and history calls to the
 * server API, and tells registered listeners when methods are reloaded. loadPaymentMethods fetches
 * offers, passes any non-null result to the set use case, and then notifies every listener. Reads
 * such as getMethods, getSelectedMethod and the lookups all read the list stored under the
 * "PaymentMethods" cache key. Choosing a method by id falls back first to the id saved in shared
 * preferences, then to the "Cash" method with id 0.
 */
package app.interactor

import android.content.Context
import cache.MemoryCache
import app.model.AccountMovement
import app.model.AcquiringResponse
import app.model.BindingSettings
import app.payment.BankCard
import app.payment.PaymentMethod
import app.payment.usecase.SetPaymentMethodsUseCase
import app.repository.SessionStorage
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SuccessMessageResponse
import java.util.concurrent.CopyOnWriteArrayList

class PaymentsInteractorImpl constructor(
    private val context: Context,
    private val serverApi: PriravikApi,
    private val memoryCache: MemoryCache,
    private val authDataRepository: SessionStorage,
    private val setPaymentMethodsUseCase: SetPaymentMethodsUseCase
) : BaseRepository(), PaymentMethodRepository {

    /**
     * Listeners are added at most once and never as null. Copy-on-write lets iteration run over a
     * stable snapshot.
     */
    private val listeners = CopyOnWriteArrayList<PaymentMethodsListener?>()

    //region [PaymentMethodRepository]
    override fun getMethods(): List<PaymentMethod> =
        memoryCache.get(key = "PaymentMethods") as? List<PaymentMethod> ?: ArrayList()

    /**
     * Both flags are nullable, so a null flag counts as false, and the first match in list order
     * wins.
     */
    override fun getSelectedMethod(): PaymentMethod? = getMethods().find { it.isActive == true && it.isSelected == true }

    override suspend fun removeBinding(accountId: Int, bindingId: Long?): SuccessMessageResponse {
        return serverApi.deleteBinding(accountId, bindingId)
    }

    override suspend fun requestAcquiring(sum: String, guid: String): AcquiringResponse {
        return serverApi.topUp(sum, guid)
    }

    override suspend fun getBankCards(accountId: Int): List<BankCard> {
        return serverApi.getBankCards(accountId)
    }

    override fun hasSelectedMethod(): Boolean {
        // The result comes from the stored profile's payment-allowed flag. It is false when the
        // login response, the profile or the flag is missing.
        return authDataRepository.getLoginResponse()?.userProfile?.isPaymentAllowed ?: false
    }

    override fun isSupported(paymentMethod: PaymentMethod?): Boolean {
        // A null method or a null id both return false through the elvis, and so does an id of 0.
        if ((paymentMethod?.id ?: return false) == 0)
            return false

        if (paymentMethod?.type == "Cash")
            return false

        if (paymentMethod?.isBlocked == true) {
            return false
        }

        // Active with balance -5.0 gives true, active with 0.0 or a null balance gives false, and
        // any method that is not active gives true.
        return ((paymentMethod?.isActive == true) && (paymentMethod?.balance ?: 0.0) < 0.0) || (paymentMethod?.isActive != true)
    }

    override fun getPaymentMethodById(id: Int?, type: String?): PaymentMethod? {
        // A null id skips straight to the saved preference. If that finds nothing, the "Cash"
        // method with id 0 is the last resort.
        return id?.let { findPaymentMethod(it, type) }
            ?: findSavedPaymentMethod()
            ?: findPaymentMethod(0, "Cash")
    }

    override fun getPaymentMethodByType(type: String?): PaymentMethod? {
        return getMethods().find { it.type.equals(type, ignoreCase = true) }
    }

    override suspend fun loadPaymentMethods(tripId: Long?, tariffIds: List<Int>?): List<PaymentMethod>? {
        // A null tariffIds list is sent as an empty list.
        val paymentMethods = serverApi.getTripOffers(tripId, tariffIds ?: ArrayList())

        paymentMethods?.let { setPaymentMethodsUseCase(it) }

        // Listeners are called even when the server returns null, and they receive that null.
        notifyListeners { listener ->
            listener?.onMethodsChanged(paymentMethods)
        }

        return paymentMethods
    }

    override suspend fun requestAcquiringByBinding(accountId: Int, bindingId: Long): AcquiringResponse {
        return serverApi.payWithBinding(accountId, bindingId)
    }

    override suspend fun getBindingSettings(): BindingSettings {
        return serverApi.getConfig()
    }

    override suspend fun getAccountMovements(accountId: Int): List<AccountMovement> {
        return serverApi.getAccountMovements(accountId)
    }

    override suspend fun clearPaymentMethods() {
        setPaymentMethodsUseCase(emptyList())
    }

    override fun addListener(listener: PaymentMethodsListener?) {
        // The lock keeps the contains check and the add together, so two threads cannot add the
        // same listener twice.
        synchronized(listeners) {
            if (listener != null && !hasListener(listener)) {
                listeners.add(listener)
            }
        }
    }

    override fun removeListener(listener: PaymentMethodsListener?) {
        synchronized(listeners) {
            if (listener != null) {
                listeners.remove(listener)
            }
        }
    }
    //endregion [PaymentMethodRepository]

    fun hasListener(listener: PaymentMethodsListener?): Boolean {
        return listeners.contains(listener)
    }

    //region Helpers
    private fun notifyListeners(action: (PaymentMethodsListener?) -> Unit) {
        synchronized(listeners) {
            for (listener in listeners) {
                action(listener)
            }
        }
    }

    /**
     * Find method with same id and type (if type is set), otherwise any method with same id
     */
    private fun findPaymentMethod(id: Int, type: String?): PaymentMethod? {
        // With id 5 and type "Card", a method with id 5 and type "card" matches. If only a "Cash"
        // method has id 5, the second search returns it.
        return getMethods().find { (it.id == id) && (type.isNullOrEmpty() || it.type.equals(type, true)) } ?: getMethods().find { it.id == id }
    }

    private fun findSavedPaymentMethod(): PaymentMethod? {
        // Int.MAX_VALUE is the default that marks no saved id, and a missing type is read as null.
        val id = context.getSharedPreferences("priravik", Context.MODE_PRIVATE).getInt("method", Int.MAX_VALUE)
        val method = context.getSharedPreferences("priravik", Context.MODE_PRIVATE).getString("method_type", null)
        return if (id == Int.MAX_VALUE) null else findPaymentMethod(id, method)
    }
    //endregion
}
