/*
 * Fetches support info from the server at most once per ride while a result is held, and turns it
 * into the call-methods sheet's state. The state is a loading flag, then either one contact with
 * its methods or, when there is none, the server's text. load publishes the results, and toContact
 * decides between the two outcomes.
 */
package com.priravik.priravik.feature.trip.call

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.model.SupportInfo
import app.order.ContactInfo
import app.order.ContactMethod
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Loads the ways to reach support for the call-methods sheet. With contacts, the sheet lists them
 * (contacts: list, animate, forFeedback); without any, it gets the support text as its message.
 */
class CallMethodsViewModel @Inject constructor(
    private val serverApi: PriravikApi,
) : BaseViewModel() {

    /**
     * True from the start of a load until its request ends, successful or not.
     */
    private val loadingData = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = loadingData

    private val messageData = MutableLiveData<String?>()
    val message: LiveData<String?> = messageData

    /**
     * Set only when the reply yields at least one contact method; the second value is always true
     * here.
     */
    private val contactsData = MutableLiveData<Triple<List<ContactInfo>, Boolean, Boolean>>()
    val contacts: LiveData<Triple<List<ContactInfo>, Boolean, Boolean>> = contactsData

    /**
     * The ride of the last load begun, compared against the current ride in load's guard.
     */
    private var loadedFor: Long? = null

    fun load(rideId: Long, place: String?, forFeedback: Boolean) {
        // A recreated view observes the kept values again, so the same ride is not loaded twice.
        if (loadedFor == rideId && (contactsData.value != null || messageData.value != null)) return
        loadedFor = rideId
        loadingData.value = true
        launch {
            // Any failure of the request becomes a null info, which leads to the message branch
            // with a null text.
            val info = runCatching { serverApi.getSupportInfo() }.getOrNull()
            val contacts = listOfNotNull(info?.let { toContact(it, place) })
            // Loading is cleared before the result is published, so observers see the flag drop
            // first.
            loadingData.value = false
            if (contacts.isNotEmpty()) {
                contactsData.value = Triple(contacts, true, forFeedback)
            } else {
                // Both a failed request and a reply without usable fields end here. If neither
                // value was ever set, a null text keeps the guard open, so the same ride loads
                // again.
                messageData.value = info?.text
            }
        }
    }

    /**
     * Builds the methods in the order call, email, link, skipping null or blank fields. For
     * example, phone "123", a blank email and no url give a single call method. Returns null when
     * all three are skipped.
     */
    private fun toContact(info: SupportInfo, place: String?): ContactInfo? {
        val methods = listOfNotNull(
            info.phone?.takeIf { it.isNotBlank() }?.let {
                ContactMethod(ContactMethod.TYPE_CALL, title = it, number = it, phone = it)
            },
            info.email?.takeIf { it.isNotBlank() }?.let {
                ContactMethod(ContactMethod.TYPE_EMAIL, title = it, link = "mailto:$it")
            },
            info.url?.takeIf { it.isNotBlank() }?.let {
                ContactMethod(ContactMethod.TYPE_LINK, title = info.title ?: it, link = it)
            },
        )
        if (methods.isEmpty()) return null
        // Without a place the contact is labelled "support".
        return ContactInfo(place ?: "support", info.title, methods)
    }
}
