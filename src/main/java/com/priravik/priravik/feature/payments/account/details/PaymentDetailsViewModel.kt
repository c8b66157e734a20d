/*
 * Holds the state of one payment method's details screen: whether it can be unbound, its details,
 * its bank cards, the default-card result and delete results. restoreState must run first, because
 * the other methods act on the paymentMethod it reads from the Bundle. saveState writes the same
 * two keys back. Repository calls run in launched coroutines and publish with postValue, while
 * restoreState sets values directly.
 */
package com.priravik.priravik.feature.payments.account.details

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import app.model.AcquiringResponse
import app.model.PaymentDetailsDataset
import app.interactor.PaymentMethodRepository
import app.interactor.SessionRepository
import kotlinx.coroutines.launch
import app.payment.BankCard
import app.payment.PaymentMethod

class PaymentDetailsViewModel(
    private val authInteractor: SessionRepository,
    private val paymentsInteractor: PaymentMethodRepository
) : BaseViewModel() {

    private var paymentMethod: PaymentMethod? = null
    /**
     * Holds -1 until restoreState reads a stored value.
     */
    private var unbindCardId: Long = -1

    private val canUnbindMutable = MutableLiveData<Boolean>()
    private val cardDetailsMutable = MutableLiveData<PaymentDetailsDataset>()
    private val bankCardsMutable = MutableLiveData<List<BankCard>>()
    private val defaultCardMutable = MutableLiveData<Pair<Long, AcquiringResponse>>()
    private val deleteResultMutable = MutableLiveData<SuccessMessageResponse>()

    val canUnbind: LiveData<Boolean>
        get() = canUnbindMutable

    val cardDetails: LiveData<PaymentDetailsDataset>
        get() = cardDetailsMutable

    val bankCards: LiveData<List<BankCard>>
        get() = bankCardsMutable

    val defaultCard: LiveData<Pair<Long, AcquiringResponse>>
        get() = defaultCardMutable

    val deleteResult: LiveData<SuccessMessageResponse>
        get() = deleteResultMutable

    fun restoreState(src: Bundle?) {
        paymentMethod = src?.getParcelable("payment_method")
        // A null Bundle gives -1. A non-null Bundle without the key gives 0, because
        // Bundle.getLong defaults to 0.
        unbindCardId = src?.getLong("unbind_card") ?: -1

        // A method without cards counts as no linked card.
        val hasLinkedCard = paymentMethod?.cards?.isNotEmpty() == true

        // Unbinding needs a linked card and a non-blank card number. For example, a method with
        // cards but a null or blank cardNumber() gives false.
        canUnbindMutable.value = hasLinkedCard && paymentMethod?.cardNumber().isNullOrBlank().not()
        // Combines the method, which may be null, with hasLinkedCard and whether the repository
        // currently has a selected method.
        cardDetailsMutable.value = PaymentDetailsDataset(paymentMethod, hasLinkedCard, paymentsInteractor.hasSelectedMethod())
    }

    fun saveState(dst: Bundle) {
        dst.putParcelable("payment_method", paymentMethod)
        dst.putLong("unbind_card", unbindCardId)
    }

    fun refreshBankCards() {
        // Nothing is fetched when there is no method or its id is null.
        paymentMethod
            ?.id()
            ?.also { methodId ->
                launch {
                    paymentsInteractor
                        .getBankCards(accountId = methodId)
                        .also { cards ->
                            paymentMethod?.bankCards()?.let { stored ->
                                with (stored) {
                                    // The method's own card list is replaced in place, so a later
                                    // saveState parcels the fresh cards. A null fetch leaves that
                                    // list empty and posts an empty list.
                                    clear()
                                    cards?.also { addAll(it) }
                                }
                            }
                            bankCardsMutable.postValue(cards ?: emptyList())
                        }
                }
            }
    }

    fun deleteBankCard(paymentMethodId: Int?, bankCardId: Long?) {
        // Null ids and negative card ids are ignored, so the -1 default never reaches the
        // repository.
        if (paymentMethodId == null || bankCardId == null || bankCardId < 0) return

        launch {
            val response = paymentsInteractor.deleteBankCard(paymentMethodId, bankCardId)
            response?.let { deleteResultMutable.postValue(it) }
            // The list is refreshed even when the delete response is null.
            refreshBankCards()
        }
    }

    fun setDefaultBankCard(paymentMethodId: Int, bankCardId: Long?) {
        launch {
            // The chosen card is made the default by paying through its binding.
            val cardId = bankCardId ?: return@launch
            // A null response ends the coroutine without posting, so observers only ever see a
            // response paired with its card id.
            val response = paymentsInteractor.requestAcquiringByBinding(paymentMethodId, cardId) ?: return@launch
            defaultCardMutable.postValue(cardId to response)
        }
    }
}
