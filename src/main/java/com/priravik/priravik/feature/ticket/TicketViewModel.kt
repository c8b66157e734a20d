/*
 * Drives a support-ticket screen: it builds the ticket from the screen's Bundle arguments,
 * optionally resolves a trip bound to the ticket, and exposes each piece of screen state as
 * read-only LiveData over a private mutable holder or a SingleLiveEvent for one-shot actions. The
 * init block picks a single message load for a new ticket or a repeating poll for an existing one.
 * sendMessage and rateTicket stop that poll, call the repository and then restart it.
 * boundTripState is shared state: permissions, confirmation, contact requests and outgoing
 * messages all read the trip id from it, using -1 when no trip is set, while selectedContact is
 * set by contactDriver and used up by callTo.
 */
package com.priravik.priravik.feature.ticket

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import cache.MemoryCache
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.AlertLevels
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.struct.TicketMessagesResponse
import com.priravik.tools.StringExtension
import debug.DebugFlags
import debug.DebugManager
import ext.CarrierList
import app.interactor.AuthInteractor
import app.interactor.SettingsInteractor
import app.interactor.TicketRepository
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.SingleLiveEvent
import model.BoundTripViewData
import app.model.KeyValue
import app.model.ObjectWithType
import app.model.Order
import app.model.Ticket
import app.model.TicketMessage
import app.order.OrderStatus as Carrier
import app.order.ContactInfo
import app.notification.UiUtils
import java.util.concurrent.TimeUnit

/**
 * memoryCache and args are plain constructor parameters read only during construction; the other
 * dependencies are kept for later calls.
 */
class TicketViewModel(
    memoryCache: MemoryCache,
    private val authInteractor: AuthInteractor,
    private val ticketMessagesInteractor: TicketRepository,
    private val ticketsInteractor: TicketsInteractor,
    private val tripsInteractor: TripRepository,
    private val tripContactsInteractor: TripContactsInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val debugManager: DebugManager,
    args: Bundle
) : BaseViewModel() {

    /**
     * Used to build a blank Ticket when no usable ticket arrives in the arguments.
     */
    private val ticketTypeExtra: KeyValue? = args.getParcelable("ticket_type_extra")
    /**
     * Both flags are var because a successful sendMessage clears them, switching the screen from
     * new-ticket mode to existing-ticket mode.
     */
    private var fromTripExtra = args.getBoolean("from_trip_extra", false)
    private var isNewTicket = args.getBoolean("new_ticket", true)

    /**
     * Posted when sendMessage gets a null response and exposed through getTripState.
     */
    private val finishTrigger: SingleLiveEvent<Unit> = SingleLiveEvent()
    private val finishEvent: LiveData<Unit> = finishTrigger

    private val isLoadingTrigger: MutableLiveData<Boolean> = MutableLiveData()
    private val isLoading: LiveData<Boolean> = isLoadingTrigger

    private val isSendingTrigger: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * distinctUntilChanged keeps repeated false posts from notifying observers again.
     */
    private val isSending: LiveData<Boolean> = isSendingTrigger.distinctUntilChanged()
    
    private val ticketData: MutableLiveData<Ticket> = MutableLiveData()

    /**
     * Recomputed on each ticket change using isNewTicket at that moment: a new ticket shows its
     * note type, otherwise the id as text or an empty string, so after a send that returns id 1234
     * the title becomes "1234".
     */
    private val ticketTitle: LiveData<String?> = ticketData.map { ticket ->
        if (isNewTicket) ticket.noteType else ticket.id?.toString() ?: ""
    }

    private val messagesState: MutableLiveData<TicketMessagesData> = MutableLiveData()
    private val messagesStateLive: LiveData<TicketMessagesData> = messagesState

    private val footerState: MutableLiveData<TicketFooterData> = MutableLiveData()
    private val footerStateLive: LiveData<TicketFooterData> = footerState

    private val rateResult: SingleLiveEvent<Pair<Boolean, String?>> = SingleLiveEvent()
    private val rateResultLive: LiveData<Pair<Boolean, String?>> = rateResult

    private val refreshDoneState: MutableLiveData<Unit> = MutableLiveData()
    private val refreshDoneStateLive: LiveData<Unit> = refreshDoneState

    private val callEvent: SingleLiveEvent<Unit> = SingleLiveEvent()
    private val closeEvent: LiveData<Unit> = callEvent

    private val boundTripState: MutableLiveData<Pair<BoundTripViewData?, Boolean>> =
        MutableLiveData()

    private val boundTripStateLive: LiveData<Pair<BoundTripViewData?, Boolean>> = boundTripState
    /**
     * Recomputed whenever boundTripState changes, reading the ticket status current at that time.
     */
    private val permissionsState: LiveData<Pair<Boolean, Boolean>> = boundTripStateLive.map {
        mapPermissions(it.first)
    }
    private val sendMessageResult: SingleLiveEvent<Pair<Boolean, String?>> = SingleLiveEvent()
    private val sendMessageResultLive: LiveData<Pair<Boolean, String?>> = sendMessageResult
    /**
     * Set only by onBoundTripConfirmed, unlike boundRideIdEvent, which openBoundTrip fires as
     * (tripId, false).
     */
    private val ticketBoundRideId: MutableLiveData<Long> = MutableLiveData()
    private val boundRideIdLive: LiveData<Long> = ticketBoundRideId
    private val boundRideIdEvent: SingleLiveEvent<Pair<Long, Boolean>> = SingleLiveEvent()
    private val boundRideIdEventLive: LiveData<Pair<Long, Boolean>> = boundRideIdEvent

    private val callNumberEvent: SingleLiveEvent<String?> = SingleLiveEvent()
    private val callNumberEventLive: LiveData<String?> = callNumberEvent

    private val messageTextEvent: SingleLiveEvent<String> = SingleLiveEvent()
    private val messageTextEventLive: LiveData<String> = messageTextEvent

    private val contactResponseMessage: SingleLiveEvent<String?> = SingleLiveEvent()
    private val contactResponseMessageLive: LiveData<String?> = contactResponseMessage

    /**
     * Set by contactDriver and cleared by callTo, so each selection triggers at most one contact
     * request.
     */
    private var selectedContact: ContactInfo? = null
    /**
     * Stays false until the init coroutine reads isSynced, so canShowBoundTrip returns false
     * before then.
     */
    private var isTripActive = false
    private var refreshJob: Job? = null

    init {
        // Stays true until the first loadTicketMessages pass posts false, on success or failure.
        isLoadingTrigger.value = true

        var ticket = args.getParcelable<Ticket?>("ticket_extra")
        // With new_ticket true, its default, a passed ticket is dropped and a fresh one is built
        // from the ticket type.
        if (ticket != null && isNewTicket) {
            ticket = null
        }

        if (ticket == null) {
            ticket = Ticket(ticketTypeExtra)
        }

        ticketData.value = ticket

        launch {
            isTripActive = tripsInteractor.isSynced()

            var tripWrapper: BoundTripViewData? = null
            // containsKey is checked because getLong returns 0 for a missing key, which would look
            // like a real id.
            val boundRideId: Long? = if (args.containsKey("bound_ride_id_extra")) {
                args.getLong("bound_ride_id_extra")
            } else {
                null
            }
            if (boundRideId != null) {
                // A missing or non-list cache entry leaves nothing to search, so the lookup falls
                // through to the interactor.
                val tripsList = CarrierList.fromAny(memoryCache.get("Trips") as? List<*>)
                val boundRide = (tripsList ?: emptyList()).firstOrNull {
                    // An id of -1 never matches here, so that case always goes to
                    // tripsInteractor.getTrip(-1).
                    it.id == boundRideId && boundRideId != -1L
                }

                // Not in the cached trips: load the trip from the interactor
                tripWrapper = boundRide?.let { mapTripToViewData(it) } ?: withContext(Dispatchers.IO) {
                    mapTripToViewData(tripsInteractor.getTrip(boundRideId))
                }
            }

            // Nothing is posted when the trip type is unknown or no id was passed, so bound-trip
            // observers stay silent.
            if (tripWrapper != null) {
                boundTripState.postValue(tripWrapper to canShowBoundTrip())
            }

            // For a new ticket that may show a bound trip, refreshDoneState fires when no trip
            // resolved or the trip's id is -1; a real trip id suppresses it.
            if (isNewTicket) {
                if (canShowBoundTrip()) {
                    if (tripWrapper != null) {
                        if (tripWrapper.id == -1L) {
                            refreshDoneState.postValue(Unit)
                        }
                    } else {
                        refreshDoneState.postValue(Unit)
                    }
                }
                loadTicketMessages()
            } else {
                startRefreshMessages()
            }
        }
    }

    /**
     * Returns (call, chat). For example allowCallToDriver true, allowChatToDriver null and status
     * 6 give (true, false); any other status, or no trip, gives (false, false).
     */
    private fun mapPermissions(tripWrapper: BoundTripViewData?): Pair<Boolean, Boolean> {
        if (tripWrapper == null)
            return Pair(false, false)

        val allowCallToDriver = tripWrapper.allowCallToDriver ?: false
        val allowChatToDriver = tripWrapper.allowChatToDriver ?: false

        // Driver contact is only offered for tickets with status "6"
        if ("6" == ticketData.value?.status.toString() && (allowCallToDriver || allowChatToDriver)) {
            return Pair(allowCallToDriver, allowChatToDriver)
        } else {
            return Pair(false, false)
        }
    }

    /**
     * Maps the two known trip kinds to the same view data; for Carrier the route is formatted with
     * the user's city id, or -1 without a city, and every other type maps to null.
     */
    private fun mapTripToViewData(trip: ObjectWithType?): BoundTripViewData? {
        when (trip) {
            is Carrier ->
                return BoundTripViewData(
                    trip.id,
                    StringExtension.fromHtml(trip.statusShortText ?: ""),
                    UiUtils.formatRouteForPlace(authInteractor.getCity()?.id ?: -1, trip.routeEx),
                    trip.dateEx,
                    trip.allowCallToDriver,
                    trip.allowChatToDriver
                )
            is CourierTrip ->
                return BoundTripViewData(
                    trip.id,
                    StringExtension.fromHtml(trip.text ?: ""),
                    UiUtils.formatAddresses(trip.addresses?.map { it.text }),
                    trip.driverText,
                    trip.driverInfo?.allowCallToDriver,
                    trip.driverInfo?.allowChatToDriver
                )
            else -> return null
        }
    }

    /**
     * The bound trip is offered only when the screen was not opened from a trip and trips are
     * synced.
     */
    private fun canShowBoundTrip(): Boolean {
        return !fromTripExtra && isTripActive
    }

    fun getPermissionsState(): LiveData<Pair<Boolean, Boolean>> {
        return permissionsState
    }

    /**
     * Emits when a send gets no response, telling the screen to finish.
     */
    fun getTripState(): LiveData<Unit> {
        return finishEvent
    }

    fun getTicketTitle(): LiveData<String?> {
        return ticketTitle
    }

    private fun startRefreshMessages() {
        // Cancelling first keeps a single poll running when this is called again after a send or
        // rating.
        cancelRefresh()

        // Polls the ticket messages until the job is cancelled
        refreshJob = launch(Dispatchers.IO) {
            while (isActive) {
                loadTicketMessages()
                // The delay is read from the debug flag in seconds each pass, so a flag of 3 gives
                // 3000 ms and no flag gives 10000 ms; loadTicketMessages returns at once, so the
                // wait does not include the load itself.
                delay(TimeUnit.SECONDS.toMillis(debugManager.getLong(DebugFlags.ReplayDelaySetting) ?: 10L))
            }
        }
    }

    private fun cancelRefresh() {
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * Offline or without a ticket id, no request is made, yet empty messages and a footer with
     * null texts are still posted, so the screen leaves its loading state.
     */
    private fun loadTicketMessages() {
        launch(Dispatchers.IO) {
            var response: TicketMessagesResponse? = null
            val messages = mutableListOf<Order>()

            try {
                if (authInteractor.isConnected()) {
                    ticketData.value?.let { ticket ->
                        ticket.id?.let { ticketId ->
                            ticketsInteractor.getTickets()?.firstOrNull {
                                it.id != null && it.id == ticketId
                            }?.let {
                                // The ticket is replaced from the list only when its baseId
                                // differs from the held one, which avoids needless title and
                                // observer updates.
                                if (it.baseId != ticketData.value?.baseId) {
                                    ticketData.postValue(it)
                                }
                            }

                            val ticketResponse = ticketMessagesInteractor.getTicketMessages(ticketId)

                            messages.addAll(ticketResponse?.messages ?: emptyList())
                            response = ticketResponse
                        }
                    }
                }

                isLoadingTrigger.postValue(false)

                // When rating is allowed, the footer text moves out of the footer and into the
                // read-only text of the messages state; with canRating false it stays in the
                // footer and readOnlyText is null.
                val isReadOnly = response?.flags?.canRating ?: false
                val footerTitle = response?.footer?.title
                val footerText = if (isReadOnly) null else response?.footer?.text
                val isFooterEnabled = response?.flags?.canComment ?: false

                footerState.postValue(
                    TicketFooterData(
                        footerTitle,
                        footerText,
                        isFooterEnabled,
                        canShowBoundTrip(),
                        ticketData.value?.rateTicket ?: false
                    )
                )

                val readOnlyText = if (isReadOnly) response?.footer?.text else null

                messagesState.postValue(
                    TicketMessagesData(
                        messages,
                        isReadOnly,
                        readOnlyText
                    )
                )
            } catch (e: Exception) {
                // On failure the screen gets no messages and a disabled footer, keeping only the
                // ticket's own rateTicket flag.
                reportError(e)
                isLoadingTrigger.postValue(false)
                messagesState.postValue(
                    TicketMessagesData(
                        emptyList(),
                        false,
                        null
                    )
                )
                footerState.postValue(
                    TicketFooterData(
                        null,
                        null,
                        false,
                        false,
                        ticketData.value?.rateTicket ?: false
                    )
                )
            }
        }
    }

    fun getMessagesState(): LiveData<TicketMessagesData> {
        return messagesStateLive
    }

    fun getFooterState(): LiveData<TicketFooterData> {
        return footerStateLive
    }

    fun getRateResultLive(): LiveData<Pair<Boolean, String?>> {
        return rateResultLive
    }

    fun getSendMessageResult(): LiveData<Pair<Boolean, String?>> {
        return sendMessageResultLive
    }

    fun getBoundTripState(): LiveData<Pair<BoundTripViewData?, Boolean>> {
        return boundTripStateLive
    }

    fun getCloseEvent(): LiveData<Unit> {
        return closeEvent
    }

    fun getRefreshDoneState(): LiveData<Unit> {
        return refreshDoneStateLive
    }

    /**
     * Confirms the trip and records its id in ticketBoundRideId; a missing trip or id -1 does
     * nothing.
     */
    fun onBoundTripConfirmed() {
        (boundTripState.value?.first?.id ?: -1L).also { tripId ->
            if (tripId != -1L) {
                tripContactsInteractor.confirmTrip(tripId)

                ticketBoundRideId.value = tripId
            }
        }
    }

    /**
     * Same confirmation as onBoundTripConfirmed, but it fires a one-shot event to open the trip
     * instead of storing the id.
     */
    fun openBoundTrip() {
        (boundTripState.value?.first?.id ?: -1L).also { tripId ->
            if (tripId != -1L) {
                tripContactsInteractor.confirmTrip(tripId)

                boundRideIdEvent.value = tripId to false
            }
        }
    }

    /**
     * Polling stops during the rating request and restarts on Main afterwards whatever the
     * response.
     */
    fun rateTicket(rating: String) {
        cancelRefresh()

        launch(Dispatchers.IO) {
            val response = ticketMessagesInteractor.rateTicket(
                ticketData.value?.id,
                rating
            )

            // A null response posts (false, null).
            rateResult.postValue((response?.success == true) to response?.message)

            withContext(Dispatchers.Main) {
                startRefreshMessages()
            }
        }
    }

    /**
     * Runs on the caller's thread, since the sending flag is set with value rather than postValue.
     */
    fun sendMessage(message: String) {
        isSendingTrigger.value = true

        cancelRefresh()

        launch {
            val response = ticketMessagesInteractor.sendTicketMessage(
                TicketMessage(
                    ticketData.value?.id,
                    ticketData.value?.noteTypeId,
                    message,
                    boundTripState.value?.first?.id.let { tripId ->
                        if (tripId != -1L) {
                            tripId
                        } else {
                            null
                        }
                    }
                )
            )

            if (response != null) {
                // Any non-null response turns the screen into an existing ticket; the copy with
                // the new id is set on Main so the title switches to that id.
                isNewTicket = false
                fromTripExtra = false
                response.id?.let { newId ->
                    ticketData.value?.copy(newId)?.let {
                        withContext(Dispatchers.Main) {
                            ticketData.value = it
                        }
                    }
                }
                sendMessageResult.postValue(response.success to response.message)
                startRefreshMessages()
            } else {
                // A null response finishes the screen without restarting the poll.
                finishTrigger.postValue(Unit)
            }

            // Reset in both branches, after the response is handled.
            isSendingTrigger.postValue(false)
        }
    }

    fun isLoadingState(): LiveData<Boolean> {
        return isLoading
    }

    fun isSendingState(): LiveData<Boolean> {
        return isSending
    }

    fun formatTicketDate(ticket: Order?): String? {
        if (ticket == null)
            return null
        // The server's text for the date, else the raw date
        return ticket.dateString ?: ticket.getDate()
    }

    /**
     * Id -1 is ignored and an unknown trip type leaves the current state untouched.
     */
    fun loadBoundTrip(tripId: Long) {
        if (tripId == -1L) return
        launch(Dispatchers.IO) {
            val trip = tripsInteractor.getTrip(tripId)
            val tripWrapper = mapTripToViewData(trip) ?: return@launch
            boundTripState.postValue(Pair(tripWrapper, canShowBoundTrip()))
        }
    }

    fun callTo() {
        launch {
            // Only the first contact method is used; with no selected contact, method, contact id
            // or method type the request is skipped.
            val mapping = selectedContact?.contactMethods?.firstOrNull() ?: return@launch
            // The contact's id names the contact type, the method's type the way to reach it.
            val contactType = selectedContact?.id ?: return@launch
            val methodType = mapping.type ?: return@launch
            selectedContact = null
            val tripId = boundTripState.value?.first?.id ?: -1L
            val response = tripsInteractor.requestContact(tripId, contactType, methodType)
            contactResponseMessage.postValue(response?.message)
            val text = mapping.text
            if (!text.isNullOrBlank())
                // The optional text is URI-encoded before it is handed to the screen.
                messageTextEvent.postValue(Uri.encode(text))
        }
    }

    fun getBoundRideId(): LiveData<Long> {
        return boundRideIdLive
    }

    fun getBoundRideLive(): LiveData<Pair<Long, Boolean>> {
        return boundRideIdEventLive
    }

    fun getContactText(): LiveData<String?> {
        return contactResponseMessageLive
    }

    fun getMessageText(): LiveData<String> {
        return messageTextEventLive
    }

    fun getCallNumber(): LiveData<String?> {
        return callNumberEventLive
    }

    fun updateRateState() {
        // Clears the trip while keeping the visibility flag, which also drives permissions to
        // (false, false).
        boundTripState.value = null to canShowBoundTrip()
    }

    /**
     * Exposed to observers as getCloseEvent.
     */
    fun emitCallEvent() {
        callEvent.value = Unit
    }

    fun contactDriver(contact: ContactInfo, tryContactDriver: Boolean) {
        val tripId = boundTripState.value?.first?.id ?: -1L
        if (tryContactDriver) {
            // Confirmation runs before the contact check, so it happens even when the contact has
            // no methods.
            tripContactsInteractor.confirmTrip(tripId)
        }

        val method = contact.contactMethods.firstOrNull() ?: return
        selectedContact = contact
        // An enabled method hands its value to the screen to call directly; otherwise the contact
        // is requested from the server through callTo.
        if (method.isEnabled) {
            callNumberEvent.value = method.value
        } else {
            callTo()
        }
    }
}
