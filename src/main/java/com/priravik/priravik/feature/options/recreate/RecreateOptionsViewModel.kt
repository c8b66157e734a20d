/*
 * Turns an options screen's arguments Bundle into LiveData for the title, delivery info, options,
 * alternative phone, comment and button text. restoreState is the only writer: it reads each value
 * once and publishes it, so observers receive nothing until it has been called. Before publishing,
 * the options list is copied and reordered by screen. The phone string is paired with a formatter
 * taken from the injected provider.
 */
package com.priravik.priravik.feature.options.recreate

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.phones.PhoneFormatter
import app.interactor.PhoneProvider
import app.model.DeliveryInfo
import app.model.Option
import app.notification.UiUtils

class RecreateOptionsViewModel constructor(
    private val phoneInteractor: PhoneProvider
) : BaseViewModel() {
    private val mutableTitle = MutableLiveData<String?>()
    private val mutableDeliveryInfo = MutableLiveData<DeliveryInfo?>()
    private val mutableOptions = MutableLiveData<ArrayList<Option>?>()
    /**
     * Pairs the raw phone string from the arguments with the formatter that should render it; the
     * string may be null, but the formatter is always supplied by phoneInteractor.
     */
    private val mutableOtherPhone = MutableLiveData<Pair<String?, PhoneFormatter>>()
    private val mutableComment = MutableLiveData<String?>()
    private val mutableButtonText = MutableLiveData<String?>()
    val title: LiveData<String?> = mutableTitle
    val deliveryInfo: LiveData<DeliveryInfo?> = mutableDeliveryInfo
    val options: LiveData<ArrayList<Option>?> = mutableOptions
    val otherPhone: LiveData<Pair<String?, PhoneFormatter>> = mutableOtherPhone
    val comment: LiveData<String?> = mutableComment
    val buttonText: LiveData<String?> = mutableButtonText

    /**
     * A null Bundle or a missing key yields null for that value. setValue is only allowed on the
     * main thread, so postValue is used elsewhere; postValue delivers later and keeps only the
     * latest value if several are posted before delivery.
     */
    fun restoreState(args: Bundle?) {
        val title = args?.getString("extraTitle")
        if (UiUtils.isMainThread()) mutableTitle.setValue(title) else mutableTitle.postValue(title)

        val deliveryInfo = args?.getParcelable<DeliveryInfo>("extraDeliveryInfo")
        if (UiUtils.isMainThread()) mutableDeliveryInfo.setValue(deliveryInfo) else mutableDeliveryInfo.postValue(deliveryInfo)

        val options = args?.getParcelableArrayList<Option>("extraOptions").sortedOptionsCopy()
        if (UiUtils.isMainThread()) mutableOptions.setValue(options) else mutableOptions.postValue(options)

        // Even with a null Bundle this emits a non-null pair, (null, formatter).
        val otherPhone = args?.getString("extraOtherPhone") to phoneInteractor.getPhoneFormatter()
        if (UiUtils.isMainThread()) mutableOtherPhone.setValue(otherPhone) else mutableOtherPhone.postValue(otherPhone)

        val comment = args?.getString("extraComment")
        if (UiUtils.isMainThread()) mutableComment.setValue(comment) else mutableComment.postValue(comment)

        val buttonText = args?.getString("extraButtonText")
        if (UiUtils.isMainThread()) mutableButtonText.setValue(buttonText) else mutableButtonText.postValue(buttonText)
    }

    /**
     * Returns null for a null list; otherwise builds a new ArrayList of each element's clone()
     * result and sorts it, so the list stored in the Bundle keeps its original order.
     */
    private fun ArrayList<Option>?.sortedOptionsCopy(): ArrayList<Option>? = this?.let {
        ArrayList(it.map { orderOption -> orderOption.clone() }).apply {
            sortWith(compareScreens)
        }
    }

    companion object {
        // Moves delivery screen options first, then order screen options
        private val compareScreens = Comparator<Option> { o1, o2 ->
            when {
                // Example: [other, order_screen, delivery_screen] sorts to [delivery_screen,
                // order_screen, other]; two unlisted places compare as 0, and the stable sort
                // keeps their relative order.
                o1.showingPlace == o2.showingPlace -> 0
                o1.showingPlace == "delivery_screen" -> -1
                o1.showingPlace == "order_screen"
                        && o2.showingPlace != "delivery_screen" -> -1
                // Reached when o1 is an unlisted place, or o1 is order_screen and o2 is
                // delivery_screen; in both cases o1 goes after o2.
                o2.showingPlace == "delivery_screen" || o2.showingPlace == "order_screen" -> 1
                else -> 0
            }
        }
    }
}
