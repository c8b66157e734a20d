package app.interactor

import app.model.AccountMovement
import app.model.AcquiringResponse
import app.model.BindingSettings
import app.payment.BankCard
import app.payment.PaymentMethod
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * getMethods never returns null, while getPaymentMethods may; callers must handle both.
 */
interface PaymentMethodRepository {
    suspend fun refreshPaymentMethods()
    fun getMethods(): MutableList<PaymentMethod>
    /**
     * Both filters default to null, so a call with no arguments is allowed.
     */
    suspend fun getPaymentMethods(
        tripId: Long? = null,
        tariffIds: List<Int>? = null
    ): MutableList<PaymentMethod>?
    fun getSelectedMethod(): PaymentMethod?
    fun hasSelectedMethod(): Boolean
    /**
     * Listener arguments are nullable on both add and remove.
     */
    fun removeListener(listener: PaymentMethodsListener?)
    fun addListener(listener: PaymentMethodsListener?)
    fun isSupported(paymentMethod: PaymentMethod?): Boolean
    /**
     * Both lookup keys default to null and may be omitted.
     */
    fun getPaymentMethodById(id: Int? = null, type: String? = null): PaymentMethod?
    fun getPaymentMethodByType(type: String?): PaymentMethod?
    suspend fun getBindingSettings(): BindingSettings?
    suspend fun removeBinding(
        accountId: Int,
        bindingId: Long?
    ): SuccessMessageResponse?

    suspend fun requestAcquiring(sum: String, guid: String): AcquiringResponse?
    suspend fun requestAcquiringByBinding(accountId: Int, bindingId: Long): AcquiringResponse?
    suspend fun getBankCards(accountId: Int): MutableList<BankCard>?
    suspend fun getAccountMovements(accountId: Int): MutableList<AccountMovement>?
}
