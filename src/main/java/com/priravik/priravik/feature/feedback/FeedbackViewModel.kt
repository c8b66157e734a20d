/*
 * Backs a feedback screen whose UI reads its LiveData streams: it polls the tickets of one trip,
 * opens ticket types and single tickets, and turns deep-link intents into those actions. A trip
 * chosen through selectBoundTrip is kept in boundTripId, which unbindTrip, findBoundTicketType and
 * callTo use later. onContactSelected stores a contact in pendingContact for callTo to use and
 * clear. It registers with the picture cache so that each cache update posts a fresh bitmap.
 */
package com.priravik.priravik.feature.feedback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import navigation.LinkClickListener
import listeners.UpdateListener
import debug.DebugFlags
import debug.DebugManager
import livedata.SingleLiveEvent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.LoginAnalytics
import app.model.KeyValue
import app.model.Ticket
import app.order.ContactInfo
import app.interactor.SessionRepository
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import account.storage.PictureCache
import com.priravik.priravik.feature.core.BaseViewModel
import java.util.concurrent.TimeUnit

class FeedbackViewModel(
    private val ticketsInteractor: TicketsInteractor,
    private val tripsInteractor: TripRepository,
    private val tripContactsInteractor: TripContactsInteractor,
    private val authInteractor: SessionRepository,
    private val feedbackAnalytics: LoginAnalytics,
    private val pictureCache: PictureCache,
    private val debugManager: DebugManager,
    tripId: Long
) : BaseViewModel(), LinkClickListener, UpdateListener {
    /**
     * Fires once when polling gets a null list or openTicket is given a null id.
     */
    private val resultEvent = SingleLiveEvent<Unit>()
    val resultEventLive get() = resultEvent as LiveData<Unit>

    private val ticketList = MutableLiveData<List<Ticket>>()
    val ticketListLive get() = ticketList as LiveData<List<Ticket>>

    // The ticket types to choose from when a ticket is added
    private val ticketExists = MutableLiveData<List<KeyValue>>()
    val ticketExistsLive get() = ticketExists as LiveData<List<KeyValue>>

    private val selectedTicket = MutableLiveData<Ticket?>()
    val selectedTicketLive get() = selectedTicket as LiveData<Ticket?>

    /**
     * A ticket type paired with the trip id it is opened for, which is tripId, boundTripId or an
     * order id from an intent.
     */
    private val ticketTypeSelection = MutableLiveData<Pair<KeyValue, Long>>()
    val ticketTypeSelectionLive get() = ticketTypeSelection as LiveData<Pair<KeyValue, Long>>

    /**
     * The bound trip id, paired with true when the screen's own trip is not bound.
     */
    private val boundTripPrompt = MutableLiveData<Pair<Long, Boolean>>()
    val boundTripPromptLive get() = boundTripPrompt as LiveData<Pair<Long, Boolean>>

    private val callNumber = MutableLiveData<String?>()
    val callNumberLive get() = callNumber as LiveData<String?>

    private val contactLink = MutableLiveData<String?>()
    val contactLinkLive get() = contactLink as LiveData<String?>

    private val unbindTripId = MutableLiveData<Long?>()
    val unbindTripIdLive get() = unbindTripId as LiveData<Long?>

    private val successMessageLive = MutableLiveData<String?>()
    val successMessageLiveData get() = successMessageLive as LiveData<String?>

    private val ticketTypeLocked = MutableLiveData<Unit>()
    val ticketTypeLockedLive get() = ticketTypeLocked as LiveData<Unit>

    /**
     * The cached bitmap, or null when the cache has none, paired with the connection state.
     */
    private val pictureState = MutableLiveData<Pair<Bitmap?, Boolean>>()
    val pictureStateLive get() = pictureState as LiveData<Pair<Bitmap?, Boolean>>

    /**
     * Holds the only polling job; observeTickets cancels any earlier one before starting.
     */
    private var observeJob: Job? = null

    /**
     * Filled in asynchronously by init, so it reads false until cached trips have loaded.
     */
    private var hasTickets = false
    /**
     * Stays -1 until selectBoundTrip gets a non-null id, and unbindTrip, findBoundTicketType and
     * callTo use it as it is.
     */
    private var boundTripId = -1L
    private val tripId: Long = tripId

    private var pendingContact: ContactInfo? = null

    init {
        // Paired with removeListener in onCleared.
        pictureCache.addListener(this)
        launch {
            hasTickets = tripsInteractor.loadCachedTrips().isNotEmpty()
        }
    }

    override fun onCleared() {
        pictureCache.removeListener(this)
        super.onCleared()
    }

    /**
     * An empty list is posted and ends polling. A null result cancels, posts an empty list and the
     * result event, and the loop then exits on isActive. The posts after cancel still run because
     * postValue does not suspend.
     */
    fun observeTickets() {
        cancelTicketsObservation()

        // polls the trip's tickets until the list is empty or the job is cancelled
        observeJob = launch(context = Dispatchers.IO) {
            while (isActive) {
                val value = ticketsInteractor.getTicketsForTrip(tripId)
                if (value != null) {
                    ticketList.postValue(value)
                    if (value.isEmpty()) {
                        cancel()
                    } else {
                        // The debug setting is read in seconds, so with no override each poll
                        // waits 10 * 1000 = 10000 ms.
                        val delayValue = debugManager[DebugFlags.ReplayDelaySetting] ?: 10L
                        delay(TimeUnit.SECONDS.toMillis(delayValue))
                    }
                } else {
                    cancel()
                    ticketList.postValue(emptyList())
                    resultEvent.postValue(Unit)
                }
            }
        }
    }

    /**
     * A null id opens key "6" on this screen's own trip, because openTicketType falls back to
     * tripId. A known bound trip opens directly; otherwise the UI is asked to prompt.
     */
    fun selectBoundTrip(boundTripId: Long?) {
        if (boundTripId == null) {
            openTicketType("6", false, null)
            return
        }

        this.boundTripId = boundTripId
        if (tripContactsInteractor.isBound(boundTripId)) {
            openTicketType("6", true, null)
        } else {
            boundTripPrompt.value = Pair(boundTripId, !tripContactsInteractor.isBound(tripId))
        }
    }

    fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean) {
        // The bound trip is unbound before the contact method is checked, so this happens even
        // when the contact has no method.
        if (tryContactDriver) tripContactsInteractor.unbind(boundTripId)

        // A contact without methods is ignored and pendingContact stays unchanged.
        val method = contact.methods.firstOrNull() ?: return
        pendingContact = contact
        // Only non-callable methods reach callTo at once; for a callable one pendingContact stays
        // set for a later callTo.
        if (method.isCallable()) {
            callNumber.value = method.number
        } else {
            callTo()
        }
    }

    fun unbindTrip() {
        tripContactsInteractor.unbind(boundTripId)
        unbindTripId.value = boundTripId
    }

    fun findBoundTicketType() {
        launch(context = Dispatchers.IO) {
            // The type is posted only when key "6" is found; unlike openTicketType there is no
            // fallback KeyValue.
            val type = ticketsInteractor.getTicketTypes()?.find { it.key == "6" }
            if (type != null) {
                ticketTypeSelection.postValue(Pair(type, boundTripId))
            }
        }
    }

    fun onTicketTypeSelected(type: KeyValue) {
        launch(context = Dispatchers.IO) {
            when {
                // Key "6" is refused once cached trips exist, and no analytics event is sent.
                type.key == "6" && hasTickets -> {
                    ticketTypeLocked.postValue(Unit)
                }
                else -> {
                    // A null key is reported as an empty string.
                    feedbackAnalytics.onAddSupport(key = type.key.orEmpty())

                    ticketTypeSelection.postValue(Pair(type, tripId))
                }
            }
        }
    }

    fun openTicket(ticketId: Long?) {
        when (ticketId) {
            null -> resultEvent.postValue(Unit)
            else -> launch(context = Dispatchers.IO) {
                // Posts null when the ticket list is null or no ticket has that id.
                selectedTicket.postValue(ticketsInteractor.getTickets()?.find { it.id == ticketId })
            }
        }
    }

    fun openTicketType(typeId: String, useBoundTrip: Boolean, tripId: Long?) {
        launch(context = Dispatchers.IO) {
            // useBoundTrip wins over an explicit id: with useBoundTrip true and tripId 5,
            // boundTripId is used.
            val realTripId = when {
                useBoundTrip -> boundTripId
                tripId != null -> tripId
                else -> this@FeedbackViewModel.tripId
            }
            val type = ticketsInteractor.getTicketTypes()?.find { it.key == typeId }
            // An unknown key is still posted, wrapped in a KeyValue with a null value.
            ticketTypeSelection.postValue(Pair(type ?: KeyValue(typeId, null), realTripId))
        }
    }

    fun handleIntent(intent: Intent?) {
        // When not connected, the intent's data is left in place.
        if (!authInteractor.isConnected()) return

        intent?.data?.let { data ->
            val createTicket = data.getQueryParameter("createticket")
            val orderId = data.getQueryParameter("order")?.toLongOrNull()
            val ticketId = data.getQueryParameter("id")

            // createticket takes precedence. A missing or blank id adds a ticket, and a
            // non-numeric id becomes null, so openTicket fires the result event.
            when {
                createTicket != null -> openTicketType(createTicket, false, orderId)
                ticketId.isNullOrBlank() -> addTicket()
                else -> openTicket(ticketId.toLongOrNull())
            }
        }
        // Clearing the data makes a second call with the same intent do nothing.
        intent?.data = null
    }

    fun cancelTicketsObservation() {
        observeJob?.cancel()
        observeJob = null
    }

    fun loadPicture() {
        // A blank placeholder becomes null before the cache lookup.
        val placeholder = authInteractor.getTrackingData()
            ?.imagePlaceholders
            ?.placeholder
            ?.takeIf { it.isNotBlank() }
        val bm = pictureCache.get(placeholder)
        val connected = authInteractor.isConnected()
        pictureState.postValue(Pair(bm, connected))
    }

    fun addTicket() {
        launch(context = Dispatchers.IO) {
            // A null or empty type list posts nothing.
            ticketsInteractor.getTicketTypes()
                ?.takeIf { it.isNotEmpty() }
                ?.let { ticketExists.postValue(it) }
        }
    }

    fun callTo() {
        launch {
            val contact = pendingContact
            val method = contact?.methods?.firstOrNull()
            // The contact's id names the contact type, the method's type the way to reach it.
            val name = contact?.id
            val methodType = method?.type
            // pendingContact is cleared only when method, id and type are all present; otherwise
            // it is kept for a later call.
            if (method == null || name == null || methodType == null) return@launch
            pendingContact = null
            val response = tripsInteractor.requestContact(boundTripId, name, methodType)
            // The message and the link are each posted only when non-blank, and the link is
            // URI-encoded first.
            response?.message?.takeIf { it.isNotBlank() }?.let { successMessageLive.postValue(it) }
            method.link?.takeIf { it.isNotBlank() }?.let { contactLink.postValue(Uri.encode(it)) }
        }
    }

    /**
     * Called by the picture cache through the listener registered in init.
     */
    override fun onUpdate() {
        loadPicture()
    }
}
