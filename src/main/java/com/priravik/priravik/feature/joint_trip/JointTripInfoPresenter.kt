package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import badges.Badge
import com.priravik.base.R
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.ticket.TicketActivity
import com.priravik.priravik.struct.JointTripItem
import com.priravik.tools.StringExtension
import debug.DebugFlags
import debug.DebugManager
import geo.LocationUtils
import html.HtmlUtils
import app.interactor.JointTripInteractor
import app.interactor.NavigateInteractor
import app.interactor.OnboardingInteractor
import app.interactor.ProfileEditor
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import navigation.LinkClickListener
import app.model.FieldState
import app.model.KeyValue
import app.model.RoutePoint
import models.TripField
import account.storage.ImagePriority
import account.storage.PictureCache
import java.util.concurrent.atomic.AtomicBoolean

class JointTripInfoPresenterImpl(
    private val context: Context,
    private val pictureCache: PictureCache,
    private val onboardingInteractor: OnboardingInteractor,
    private val tripsInteractor: TripRepository,
    private val jointTripInteractor: JointTripInteractor,
    private val profileInteractor: ProfileEditor,
    private val navigateInteractor: NavigateInteractor,
    private val tripContactsInteractor: TripContactsInteractor,
    private val ticketsInteractor: TicketsInteractor,
    private val debugManager: DebugManager
) : Presenter<JointTripView>(),
    JointTripPresenter, LinkClickListener {

    /**
     * Written from IO coroutines and read from the main thread, so it is volatile. A null value
     * means no trip is known yet.
     */
    @Volatile
    private var tripInfo: JointTripItem? = null
    @Volatile
    private var tripUpdatesJob: Job? = null

    override fun init(view: JointTripView, intent: Intent?) {
        // A loaded trip starts the content flow and the owner onboarding. A null trip closes the
        // screen, since there is nothing to show.
        val onLoaded = { v: JointTripView?, trip: JointTripItem? ->
            if (trip != null) {
                v?.showEmpty()
                v?.hideContent()
                tryToShowOnboading()
            } else {
                v?.closeScreen()
            }
        }

        // A trip passed in the intent is used as is, with no network load. Its state is replaced
        // by the interactor's current state.
        intent?.getParcelableExtra<JointTripItem>("extraJointTripInfo")?.also {
            tripInfo = it
            tripInfo?.state = jointTripInteractor.getState()
            onLoaded(view, tripInfo)
            return
        }

        // The full progress indicator appears only when no trip is known yet. A reload over a
        // known trip keeps the current content visible.
        val setProgressVisible = tripInfo == null
        view.setProgressVisible(setProgressVisible)
        view.showLoading()

        val job = scope.launch(Dispatchers.IO) {
            // Failures are swallowed here. Completion still runs, and with a null tripInfo the
            // screen closes.
            runCatching {
                val intentUri = intent?.data
                if (intentUri != null && intentUri.getQueryParameter("action") == "openintercityorder") {
                    val tripId = intentUri.getQueryParameter("id")?.toLongOrNull()
                    // The trip is fetched only when the deep link names a different id than the
                    // one already held.
                    if (tripId != null && tripId != tripInfo?.id) {
                        tripInfo = jointTripInteractor.getJointTripInfo(tripId)
                    }
                }
            }
        }
        addJob(job)
        // This also runs if the job is cancelled, so progress is always hidden.
        job.invokeOnCompletion {
            launchWithView(scope) {
                hideRetry()
                setProgressVisible(false)
                onLoaded(this, tripInfo)
            }
        }
    }

    override fun handleIntent(intent: Intent?) {
        launchWithView(scope) {
            // Re-runs init with the attached view. Reaching it without a view does nothing.
            init(this, intent)
        }
    }

    /**
     * PictureCache callback. It redraws the avatar and price so they pick up a bitmap that has
     * just been cached.
     */
    override fun onPictureLoaded() {
        if (!isAttached()) return
        launchWithView(scope) {
            setAvatar(avatar)
            showPrice(priceText)
        }
    }

    private suspend fun updateJointTripInfo() {
        // A null response keeps the previous trip info instead of clearing it.
        val loadedInfo = jointTripInteractor.getJointTripInfo(tripInfo?.id)
        if (loadedInfo != null) {
            tripInfo = loadedInfo
            launchWithView(scope) {
                if (isShown()) {
                    hideContent()
                }
            }
        }
    }

    override fun startTripUpdates(forceUpdate: Boolean) {
        // Cancels any earlier poller so only one runs at a time.
        stopTripUpdates()
        tripUpdatesJob = scope.launch(
            Dispatchers.IO + CoroutineExceptionHandler { _, _ -> startTripUpdates() }
        ) {
            // With forceUpdate the first fetch happens at once. Later passes always wait.
            var shouldDelay = !forceUpdate
            val isRunning = AtomicBoolean(true)
            // Polls the trip until the view stops being shown
            while (isRunning.get()) {
                if (shouldDelay) {
                    // The debug flag is in seconds and defaults to 10, so the delay is 10 * 1000 =
                    // 10000 ms.
                    val intervalSeconds = debugManager.getLong(DebugFlags.JointTripUpdateInterval) ?: 10L
                    delay(intervalSeconds * 1000)
                }
                shouldDelay = true
                updateJointTripInfo()
                launchWhenViewActive {
                    isRunning.set(isShown())
                }
            }
        }
    }

    override fun stopTripUpdates() {
        tripUpdatesJob?.cancel()
        tripUpdatesJob = null
    }

    override fun detach() {
        pictureCache.removeListener(this)
        stopTripUpdates()
    }

    override val statusText: CharSequence
        get() = StringExtension.fromHtml(tripInfo?.tripStatus?.text ?: "")
    override val subtitle: CharSequence
        get() = StringExtension.fromHtml(tripInfo?.tripStatus?.subtitle ?: "")
    override val isRefreshing: Boolean
        get() = tripInfo?.refreshing == true
    override val isTripActive: Boolean
        get() = tripInfo?.active == true
    override val isOwner: Boolean
        get() = tripInfo?.owner == true
    override val isJoinable: Boolean
        get() = false
    override val isEditable: Boolean
        get() = false
    override val isLoading: Boolean
        get() = tripInfo?.loading == true
    override val routeStops: List<Location>
        get() = tripInfo?.route?.geometry?.map {
            LocationUtils.createLocation(
                it.lat ?: 0.0,
                it.lng ?: 0.0
            )
        }.orEmpty().filterNot { LocationUtils.isEmpty(it) }
    override val routeLocations: List<Location>
        get() = tripInfo?.route?.points?.mapNotNull { it.location }.orEmpty().filterNot {
            LocationUtils.isEmpty(it)
        }
    override val ticketList: List<RoutePoint>
        get() = tripInfo?.route?.points ?: emptyList()
    override val capacity: Int
        get() {
            // useCapacity picks the capacity block, otherwise free seats. Either one is 0 when
            // absent.
            return if (tripInfo?.useCapacity == true) {
                tripInfo?.capacityInfo?.capacity ?: 0
            } else {
                tripInfo?.freeSeats ?: 0
            }
        }

    override fun feedbackTicketSelected(context: Context?, ticket: KeyValue) {
        // Subject "6" without existing feedback, on an active trip or one with a driver, shows the
        // ticket subject list instead of opening a ticket. -1 stands in for an unknown trip id.
        if (ticket.value == "6" && !tripContactsInteractor.hasFeedback(tripInfo?.id) && (isTripActive || hasDriver)) {
            launchWithView(scope) {
                val tripId = tripInfo?.id
                val tickets = ticketsInteractor.getTicketSubjects()
                showTickets(tripId, tickets)
            }
            return
        }
        if (context != null) {
            TicketActivity.start(context, tripInfo?.id ?: -1L, ticket, true)
        }
    }

    override val freeSeats: Int
        get() = 0
    override val hasDriver: Boolean
        get() = tripInfo?.hasDriver == true
    override val tripDate: String?
        get() = tripInfo?.route?.name
    override val driverName: String?
        get() = tripInfo?.driver?.name
    override val driverContactTitle: String?
        get() = tripInfo?.driver?.contact?.title

    private val avatarUrl: String?
        get() = tripInfo?.driver?.contact?.text

    override val avatar: Bitmap?
        get() {
            // No contact text means no avatar. The listener is registered only for a non-empty,
            // uncached URL, so onPictureLoaded can redraw later.
            val text = avatarUrl ?: return null
            if (text.isNotEmpty() && !pictureCache.isCached(text)) {
                pictureCache.addListener(this)
            }
            return pictureCache.getBitmap(text, ImagePriority.TEMP)
        }

    override val priceLabel: CharSequence
        get() = StringExtension.fromHtml(tripInfo?.comments?.text ?: "")
    override val titleText: CharSequence
        get() = StringExtension.fromHtml(tripInfo?.comments?.title ?: "")
    override val priceText: CharSequence
        get() {
            // A price image gives a badge next to the title. Without price info the title is shown
            // plain.
            tripInfo?.driver?.photo?.priceInfo?.also { priceInfo ->
                if (!priceInfo.text.isNullOrEmpty() && !pictureCache.isCached(priceInfo.text)) {
                    pictureCache.addListener(this)
                }
                val icon = pictureCache.getBitmap(priceInfo.text, ImagePriority.PRIMARY)
                return SpannableString.valueOf(
                    HtmlUtils.fromHtmlWithBadge(
                        context, tripInfo?.title ?: "", icon, Badge(priceInfo.text, priceInfo.badge)
                    )
                )
            }
            return StringExtension.fromHtml(tripInfo?.title ?: "")
        }

    override fun getContactType(): String? = tripInfo?.driver?.rating?.value?.toString()

    override val tripId: Long?
        get() = tripInfo?.id
    override val trip: JointTripItem?
        get() = tripInfo

    override fun saveFio(lastName: String?, firstName: String?, middleName: String?) {
        launchWithView(scope) {
            showLoading()
            profileInteractor.setFio(firstName, lastName, middleName)

            val result = profileInteractor.saveProfile(false)
            // On success the trip is refreshed first, so the owner continues with current fields
            // and seats.
            result?.takeIf { it.success }?.also {
                updateJointTripInfo()
                hideRetry()
                if (isOwner) {
                    nextButtonClick()
                }
                return@launchWithView
            }
            hideRetry()
            // The server message is preferred, with the generic error as fallback.
            result?.message?.also {
                showText(it)
                return@launchWithView
            }
            showText(getStringResource(R.string.ProgramErrorMsg))
        }
    }

    override fun bookFreeSeats(seats: Int) {
        launchWithView(scope) {
            showLoading()

            val result = jointTripInteractor.bookSeats(tripInfo?.id, seats)
            result?.takeIf { it.success }?.also {
                // The trip is marked updated before navigating so the main screen reflects the
                // booking.
                tripInfo?.id?.let { id -> tripsInteractor.updateTrip(id, true) }
                if (it.message.isNullOrEmpty()) {
                    showSeats(seats)
                    navigateInteractor.navigate("MAIN", Bundle())
                } else {
                    // A success message is shown with its icon for 3000 ms before the same
                    // navigation.
                    showLoading(
                        message = result.message,
                        icon = pictureCache.getBitmap(it.iconUrl, ImagePriority.PRIMARY),
                        delay = 3000L,
                        delayedTask = {
                            showSeats(seats)
                            navigateInteractor.navigate("MAIN", Bundle())
                        }
                    )
                }
                return@launchWithView
            }
            hideRetry()
            result?.message?.also {
                showText(it)
                return@launchWithView
            }
            showText(getStringResource(R.string.ProgramErrorMsg))
        }
    }

    override fun getSeatsCount(): Int {
        return tripInfo?.freeSeats ?: 0
    }

    override fun isBooked(): Boolean {
        // Booked is inferred only from a non-empty driver contact text.
        return !avatarUrl.isNullOrEmpty()
    }

    override fun resetRoute() {
        tripContactsInteractor.clearContacts(tripId)
    }

    override fun feedbackTrip(context: Context?) {
        launchWithView(scope) {
            setFeedbackProgress(true)

            val tickets = ticketsInteractor.getTripTickets(tripInfo?.id)
            // An existing ticket for this trip is opened directly. The subject picker appears only
            // when there is none.
            if (!tickets.isNullOrEmpty()) {
                if (context != null) {
                    tickets.firstOrNull()?.let { TicketActivity.open(context, it) }
                        ?: FeedBackActivity.start(context, tripInfo?.id ?: -1L)
                }
                setFeedbackProgress(false)
                return@launchWithView
            }
            val ticketSubjects = ticketsInteractor.getTicketSubjects()
            if (!ticketSubjects.isNullOrEmpty()) {
                showTicketTypes()
            }
            setFeedbackProgress(false)
        }
    }

    override fun callToDriver(typeContact: String, typeMethod: String) {
        launchWithView(scope) {
            // The call button stays disabled until the request returns. No call is made without a
            // trip id.
            setCallButtonEnabled(false)
            tripId?.also { id ->
                val result = tripsInteractor.callToDriver(id, typeContact, typeMethod)
                showText(result?.message)
            }
            setCallButtonEnabled(true)
        }
    }

    override fun cancelTrip() {
        launchWithView(scope) {
            showLoading()

            val cancelResult = jointTripInteractor.cancelJointTrip(tripInfo?.id)
            cancelResult?.takeIf { it.success }?.also {
                // The trip is removed locally before navigating away, so the list never shows a
                // cancelled trip.
                tripInfo?.id?.let { tripId -> tripsInteractor.removeTrip(tripId) }
                hideError()
                if (it.message.isNullOrEmpty()) {
                    hideRetry()
                    navigateInteractor.navigate("MAIN", Bundle())
                } else {
                    // A message is shown for 3000 ms before navigation, and no other action is
                    // offered.
                    showLoading(
                        message = cancelResult.message,
                        icon = pictureCache.getBitmap(it.iconUrl, ImagePriority.PRIMARY),
                        delay = 3000L,
                        delayedTask = {
                            navigateInteractor.navigate("MAIN", Bundle())
                        }
                    )
                }
                return@launchWithView
            }
            hideRetry()
            cancelResult?.message?.also {
                showText(it)
                return@launchWithView
            }
            showText(getStringResource(R.string.ProgramErrorMsg))
        }
    }

    override fun nextButtonClick() {
        launchWithView(scope) {
            val fields = tripInfo?.fields.let {
                // A NAME field means the passenger must enter a name before choosing seats.
                if (it?.firstOrNull { it.type == TripField.Type.NAME } != null) it else null
            }
            if (fields != null) {
                // First name is always shown and required. Surname and patronymic are shown when
                // present and required only when their value is "strict".
                showPassengerName(
                    FieldState(
                        "",
                        true,
                        true
                    ),
                    FieldState(
                        "",
                        tripInfo?.fields?.firstOrNull { it.type == TripField.Type.SURNAME } != null,
                        tripInfo?.fields?.firstOrNull { it.type == TripField.Type.SURNAME }?.value == "strict"
                    ),
                    FieldState(
                        "",
                        tripInfo?.fields?.firstOrNull { it.type == TripField.Type.PATRONYMIC } != null,
                        tripInfo?.fields?.firstOrNull { it.type == TripField.Type.PATRONYMIC }?.value == "strict"
                    )
                )
                return@launchWithView
            }
            val freeSeats = tripInfo?.freeSeats ?: 0
            // With no name fields the seat picker opens only when seats are free.
            if (freeSeats > 0) {
                showFreeSeats(freeSeats)
                return@launchWithView
            }
            showText(getStringResource(R.string.ProgramErrorMsg))
        }
    }

    private fun tryToShowOnboading() {
        launchWithView(scope) {
            // Onboarding is for owners only and is shown once per "SHARED_DETAILS" key.
            if (tripInfo?.owner != true) return@launchWithView
            val shown = onboardingInteractor.isShown("SHARED_DETAILS")
            if (!shown) {
                showContactType("SHARED_DETAILS")
            }
        }
    }
}
