/*
 * Declares loading and keeping the payment methods for a trip or for tariffs, selecting and
 * looking them up, and registering listeners. It also declares card binding, acquiring and
 * account-history calls. The default methods are aliases, each forwarding to loadPaymentMethods,
 * getPaymentMethodById, getPaymentMethodByType, removeBinding, getAccountMovements or
 * requestAcquiring, so implementers write only the abstract members.
 */
package app.interactor

import app.model.AccountMovement
import app.model.AcquiringResponse
import app.model.BindingSettings
import app.payment.BankCard
import app.payment.PaymentMethod
import com.priravik.priravik.struct.SuccessMessageResponse

interface PaymentMethodRepository {
    /**
     * Loads the methods available for a trip or for tariffs (both filters may be omitted) and
     * keeps them; listeners hear of the result.
     */
    suspend fun loadPaymentMethods(tripId: Long? = null, tariffIds: List<Int>? = null): List<PaymentMethod>?
    suspend fun refreshPaymentMethods() {
        // Reloads with both filters null and discards the returned list.
        loadPaymentMethods()
    }
    suspend fun getPaymentMethods(tripId: Long? = null, tariffIds: List<Int>? = null): List<PaymentMethod>? =
        loadPaymentMethods(tripId, tariffIds)
    suspend fun clearPaymentMethods()

    /** The methods last loaded; never null. */
    fun getMethods(): List<PaymentMethod>
    fun getSelectedMethod(): PaymentMethod?
    fun hasSelectedMethod(): Boolean
    fun removeListener(listener: PaymentMethodsListener?)
    fun addListener(listener: PaymentMethodsListener?)
    fun isSupported(paymentMethod: PaymentMethod?): Boolean
    /**
     * Both keys default to null, so a bare call looks up with neither an id nor a type.
     */
    fun getPaymentMethodById(id: Int? = null, type: String? = null): PaymentMethod?
    fun getPaymentMethodByType(type: String?): PaymentMethod?
    fun findPayment(id: Int?, type: String?): PaymentMethod? = getPaymentMethodById(id, type)
    /**
     * findPayment, findPaymentMethod and getPreferredPaymentMethod all pass both keys unchanged to
     * getPaymentMethodById.
     */
    fun findPaymentMethod(id: Int?, type: String?): PaymentMethod? = getPaymentMethodById(id, type)
    fun findPaymentByType(type: String?): PaymentMethod? = getPaymentMethodByType(type)

    suspend fun getBindingSettings(): BindingSettings?
    suspend fun removeBinding(
        accountId: Int,
        bindingId: Long?
    ): SuccessMessageResponse?

    suspend fun requestAcquiring(sum: String, guid: String): AcquiringResponse?
    suspend fun requestAcquiringByBinding(accountId: Int, bindingId: Long): AcquiringResponse?
    suspend fun getBankCards(accountId: Int): List<BankCard>?
    suspend fun getAccountMovements(accountId: Int): List<AccountMovement>?

    fun getPreferredPaymentMethod(id: Int?, type: String?): PaymentMethod? = getPaymentMethodById(id, type)
    /**
     * bindingId may be null and is passed on to removeBinding as is.
     */
    suspend fun deleteBankCard(accountId: Int, bindingId: Long?): SuccessMessageResponse? = removeBinding(accountId, bindingId)
    suspend fun getPaymentHistory(accountId: Int): List<AccountMovement>? = getAccountMovements(accountId)
    suspend fun acquiringAddPay(sum: String, guid: String): AcquiringResponse? = requestAcquiring(sum, guid)
}
