/*
 * Presenter for the joint trip screen. It holds the current trip, its track link and the refresh
 * job, and answers the view's getters from that held trip. init takes the trip from the intent or
 * loads it from a deep link id, then calls the view's updateTripInfo, which reads back through the
 * getters. While the screen is started, a loop on IO reloads the trip, and PictureCache calls
 * onUpdate when a requested picture arrives. Booking, cancelling, contact and ticket actions run
 * through launchWithView, then refresh the trip or go to the main screen; release drops the cache
 * listener and stops refreshing.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.priravik.base.R
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.ticket.TicketActivity
import com.priravik.priravik.struct.JointTripItem
import com.priravik.tools.StringExtension
import debug.DebugFlags
import debug.DebugManager
import app.interactor.JointTripInteractor
import app.interactor.NavigateInteractor
import app.interactor.OnboardingInteractor
import app.interactor.ProfileEditor
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import app.maps.init.GeoUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.UpdateListener
import app.model.FieldState
import app.model.KeyValue
import app.model.RoutePoint
import models.TripField
import account.storage.ImagePriority
import account.storage.PictureCache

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
) : Presenter<JointTripInfoView>(),
    JointTripPresenter, UpdateListener {

    @Volatile
    private var tripInfo: JointTripItem? = null
    /**
     * Holds the one refresh loop started through startTripUpdates, which cancels the previous loop
     * before storing a new one.
     */
    @Volatile
    private var tripUpdatesJob: Job? = null
    /**
     * Fetched apart from the trip. It stays null while not yet loaded, and also when the fetch in
     * init throws, because runCatching swallows that error.
     */
    @Volatile
    private var trackLink: String? = null

    override fun init(view: JointTripInfoView, intent: Intent?) {
        // A loaded trip is shown and may bring the owner onboarding. A null trip closes the
        // screen, since there is nothing to show.
        val onLoaded = { v: JointTripInfoView?, trip: JointTripItem? ->
            if (trip != null) {
                v?.updateTripInfo()
                v?.onTripLoaded()
                tryToShowOnboarding()
            } else {
                v?.close()
            }
        }

        // A trip passed in the intent is shown as is, with no network load.
        @Suppress("DEPRECATION")
        intent?.getParcelableExtra<JointTripItem>("extraJointTripInfo")?.also {
            tripInfo = it
            // The current search params are attached to the passed trip before it is first shown.
            it.externalOptions = jointTripInteractor.getSearchParams()
            onLoaded(view, tripInfo)
            // The link is fetched after the trip is already on screen. The view is redrawn only if
            // a link came back.
            scope.launch(Dispatchers.IO) {
                trackLink = runCatching { jointTripInteractor.getTripLink(it.id) }.getOrNull()
                if (trackLink != null) launchWithView(scope) { updateTripInfo() }
            }
            // Returning here skips the deep link path and its loader.
            return
        }

        view.showLoader(null, null, -1, null)
        val job = scope.launch(Dispatchers.IO) {
            runCatching {
                val intentUri = intent?.data
                // Only a URI whose action is openintercityorder and whose id is numeric loads a
                // trip. For example, action=openintercityorder&id=42 loads trip 42 unless the held
                // trip already has id 42. Any exception is swallowed by runCatching, so a failed
                // load keeps the old trip; if that trip is null, onLoaded then closes the screen.
                if (intentUri != null && intentUri.getQueryParameter("action") == "openintercityorder") {
                    val tripId = intentUri.getQueryParameter("id")?.toLongOrNull()
                    if (tripId != null && tripId != tripInfo?.id) {
                        tripInfo = jointTripInteractor.getJointTripInfo(tripId)
                    }
                }
                // This runs even when no trip was loaded, with a null id.
                trackLink = jointTripInteractor.getTripLink(tripInfo?.id)
            }
        }
        // This also runs if the job is cancelled, so the loader is always hidden.
        job.invokeOnCompletion {
            launchWithView(scope) {
                hideLoader()
                onLoaded(this, tripInfo)
            }
        }
    }

    override fun handleIntent(intent: Intent?) {
        // A new intent runs init again on the attached view. A passed trip replaces the held one,
        // while a deep link shows the loader again.
        launchWithView(scope) {
            init(this, intent)
        }
    }

    /**
     * PictureCache callback. It redraws the trip, so the driver photo and the price pick up a
     * bitmap that has just been cached.
     */
    override fun onUpdate() {
        // While detached no redraw happens, but the listener stays registered until release.
        if (!isViewAttached()) return
        launchWithView(scope) {
            updateTripInfo()
        }
    }

    /**
     * Reloads the trip by its current id. A null result keeps the old trip and link and skips the
     * redraw. Exceptions are not caught here, so they reach the caller.
     */
    private suspend fun updateJointTripInfo() {
        val loadedInfo = jointTripInteractor.getJointTripInfo(tripInfo?.id)
        if (loadedInfo != null) {
            tripInfo = loadedInfo
            trackLink = jointTripInteractor.getTripLink(loadedInfo.id)
            launchWithView(scope) {
                updateTripInfo()
            }
        }
    }

    /** Reloads the trip every 10 s (or the debug interval) while the screen is started. */
    private fun startTripUpdates(forceUpdate: Boolean) {
        stopTripUpdates()
        // When this handler gets an escaped exception, it starts a new loop that waits before its
        // first reload.
        tripUpdatesJob = scope.launch(
            Dispatchers.IO + CoroutineExceptionHandler { _, _ -> startTripUpdates(false) }
        ) {
            // forceUpdate skips only the first wait. For example, with the debug flag set to 5, a
            // restart reloads at once and then every 5000 ms; with no flag the wait is 10000 ms.
            var shouldDelay = !forceUpdate
            while (true) {
                if (shouldDelay) {
                    val intervalSeconds = debugManager.getLong(DebugFlags.JointTripUpdateInterval) ?: 10L
                    delay(intervalSeconds * 1000)
                }
                shouldDelay = true
                // With no trip id the loop keeps waiting and never reloads.
                if (tripInfo?.id != null) updateJointTripInfo()
            }
        }
    }

    private fun stopTripUpdates() {
        // Cancellation takes effect at the loop's next suspension, which is its delay or a
        // suspending reload.
        tripUpdatesJob?.cancel()
        tripUpdatesJob = null
    }

    override fun onViewStarted(restarted: Boolean) {
        // A return to the screen reloads at once; the first start already has fresh data.
        startTripUpdates(restarted)
    }

    override fun onStop() {
        stopTripUpdates()
    }

    override fun release() {
        pictureCache.removeListener(this)
        stopTripUpdates()
    }

    override fun getTrip(): JointTripItem? = tripInfo

    override fun getTripId(): Long? = tripInfo?.id

    /**
     * Returns the same id as getTripId.
     */
    override fun getOrderId(): Long? = tripInfo?.id

    override fun getTripStatus(): String? = tripInfo?.status

    /**
     * A trip counts as booked if it is flagged so or holds any seats. For example, isBooked()
     * false with seatsCount() 2 gives true; a null trip gives false.
     */
    override fun isBooked(): Boolean = tripInfo?.let { it.isBooked() || it.seatsCount() > 0 } == true

    override fun getSeats(): Int = tripInfo?.seatsCount() ?: 0

    /**
     * With useCapacity the limit is the total capacity, otherwise the free seats. For example,
     * useCapacity false and freeSeats 3 give 3.
     */
    override fun getMaxSeats(): Int {
        return if (tripInfo?.useCapacity == true) {
            tripInfo?.capacityInfo?.capacity ?: 0
        } else {
            tripInfo?.freeSeats ?: 0
        }
    }

    /**
     * Both null and empty text give null, so no HTML parsing is done for blank fields.
     */
    private fun html(text: String?): CharSequence? = text?.takeIf { it.isNotEmpty() }?.let { StringExtension.fromHtml(it) }

    override fun getTitle(): CharSequence? = html(tripInfo?.comments?.title)

    override fun getSubtitle(): CharSequence? = html(tripInfo?.tripStatus?.text)

    override fun getDescription(): CharSequence? = html(tripInfo?.tripStatus?.subtitle)

    override fun getNote(): CharSequence? = html(tripInfo?.comments?.text)

    override fun getInfoText(): CharSequence? = html(tripInfo?.driver?.contact?.title)

    /** The trip's Title (its price), with the price picture (once loaded; its badge text until then) as a badge after it. */
    override fun getPrice(): CharSequence? {
        val title = StringExtension.fromHtml(tripInfo?.title)
        val priceInfo = tripInfo?.driver?.photo?.priceInfo ?: return title
        // The listener is added only while the price picture is not cached, so onUpdate redraws
        // once it arrives. This check runs on every redraw.
        if (!priceInfo.text.isNullOrEmpty() && !pictureCache.isCached(priceInfo.text)) pictureCache.addListener(this)
        val icon = pictureCache.getBitmap(priceInfo.text, ImagePriority.PRIMARY)
            ?: return SpannableStringBuilder(title).append(' ').append(priceInfo.badge.orEmpty())
        // The appended single space carries the ImageSpan, so it is drawn as the icon. For
        // example, title "500" becomes "500", a space, then the icon.
        return SpannableStringBuilder(title).append(' ').append(" ", ImageSpan(context, icon), 0)
    }

    override fun getPoints(): List<RoutePoint?> = tripInfo?.route?.points.orEmpty()

    /**
     * A point at exactly 0,0 counts as having no coordinates and is dropped from both the route
     * points and the path.
     */
    private fun Location.isEmpty() = latitude == 0.0 && longitude == 0.0

    override fun getRoutePoints(): List<Location> =
        tripInfo?.route?.points?.mapNotNull { it.location }.orEmpty().filterNot { it.isEmpty() }

    override fun getRoutePath(): List<Location> =
        tripInfo?.route?.geometry?.map { GeoUtils.createLocation(it.lng ?: 0.0, it.lat ?: 0.0) }
            .orEmpty().filterNot { it.isEmpty() }

    override fun getTrackLink(): String? = trackLink

    override fun getPhotoUrl(): String? = tripInfo?.driver?.photo?.url

    override fun getPhotoTitle(): String? = tripInfo?.driver?.name

    override fun getDriverPhoto(): Bitmap? {
        val url = getPhotoUrl()?.takeIf { it.isNotEmpty() } ?: return null
        if (!pictureCache.isCached(url)) {
            pictureCache.addListener(this)
        }
        // The driver photo is asked for with TEMP priority; the price picture uses PRIMARY.
        return pictureCache.getBitmap(url, ImagePriority.TEMP)
    }

    /**
     * True only for a non-empty URL that is not cached yet.
     */
    override fun isPhotoLoading(): Boolean = getPhotoUrl()?.let { it.isNotEmpty() && !pictureCache.isCached(it) } == true

    override fun isWarningVisible(): Boolean = tripInfo?.isCancelled() == true

    override fun isExtraFabVisible(): Boolean = canContactDriver()

    /** Seats can be booked on an active trip that is not booked yet and has free seats. */
    override fun isExtraActionAvailable(): Boolean =
        tripInfo?.active == true && !isBooked() && (tripInfo?.freeSeats ?: 0) > 0

    override fun isChatAvailable(): Boolean = tripInfo?.hasDriver == true && isBooked()

    /**
     * Always 0.
     */
    override fun getUnreadCount(): Int = 0

    /**
     * Same condition as isChatAvailable: a driver is present and the trip is booked.
     */
    override fun canContactDriver(): Boolean = tripInfo?.hasDriver == true && isBooked()

    /**
     * A null trip gives false, because isBooked is false then.
     */
    override fun canCancelTrip(): Boolean = isBooked() && tripInfo?.isDone() != true && tripInfo?.isCancelled() != true

    override fun onContactDriver() {
        // Without a trip id nothing is confirmed.
        tripInfo?.id?.let { tripContactsInteractor.confirmTrip(it) }
    }

    override fun onContactMethodUsed(contactId: String?, methodType: String?) {
        // The contact button stays disabled while the call request runs. Null ids are sent as
        // empty strings, and an empty reply message is not shown.
        val id = tripInfo?.id ?: return
        launchWithView(scope) {
            setContactDriverEnabled(false)
            val result = tripsInteractor.callToDriver(id, contactId.orEmpty(), methodType.orEmpty())
            result?.message?.takeIf { it.isNotEmpty() }?.let { showMessage(it) }
            setContactDriverEnabled(true)
        }
    }

    /**
     * Booking asks for the passenger's name first when the trip requires it, then for the number
     * of seats.
     */
    override fun onExtraAction(context: Context) {
        launchWithView(scope) {
            // The name field always gets both flags true. Surname and patronymic get the first
            // flag when present in fields and the second only when their value is "strict". For
            // example, NAME plus SURNAME "strict" gives surname (true, true) and patronymic
            // (false, false).
            setExtraActionProgress(false)
            val fields = tripInfo?.fields
            if (fields?.any { it.type == TripField.Type.NAME } == true) {
                val surname = fields.firstOrNull { it.type == TripField.Type.SURNAME }
                val patronymic = fields.firstOrNull { it.type == TripField.Type.PATRONYMIC }
                requestPersonalInfo(
                    FieldState("", true, true),
                    FieldState("", surname != null, surname?.value == "strict"),
                    FieldState("", patronymic != null, patronymic?.value == "strict")
                )
                return@launchWithView
            }
            val freeSeats = tripInfo?.freeSeats ?: 0
            if (freeSeats > 0) {
                showSeatsPicker(freeSeats)
                return@launchWithView
            }
            // Reached only when no name is required and no seat is free.
            showMessage(getStringResource(R.string.ProgramErrorMsg))
        }
    }

    /** The footer of a booked trip leads back to the main screen, where the trip is followed. */
    override fun onFooterClick() {
        navigateInteractor.navigate("MAIN", Bundle())
        launchWithView(scope) { close() }
    }

    /**
     * A "6" (driver) subject on an active trip asks how to contact; any other subject opens a
     * new ticket of that type.
     */
    override fun onTicketTypeSelected(context: Context, type: KeyValue) {
        // Besides the "6" key, a ticket type also needs no feedback recorded for the trip, and the
        // trip must be either active or have a driver.
        if (type.key == "6" && !tripContactsInteractor.hasFeedback(tripInfo?.id) && (tripInfo?.active == true || tripInfo?.hasDriver == true)) {
            launchWithView(scope) {
                showContactDialog(tripInfo?.id, ticketsInteractor.getTicketTypes())
            }
            return
        }
        // A missing trip id is passed as -1.
        TicketActivity.start(context, tripInfo?.id ?: -1L, type, true)
    }

    /** Opens the trip's existing ticket, or offers the ticket types for a new one. */
    override fun reportTrip(context: Context) {
        launchWithView(scope) {
            val tickets = ticketsInteractor.getTicketsForTrip(tripInfo?.id)
            if (!tickets.isNullOrEmpty()) {
                // Only the first ticket of the trip is opened.
                TicketActivity.open(context, tickets.first())
                return@launchWithView
            }
            val ticketTypes = ticketsInteractor.getTicketTypes()
            if (!ticketTypes.isNullOrEmpty()) {
                showTicketTypes(ticketTypes)
            } else {
                // With no ticket types, the feedback screen opens instead, with -1 for a missing
                // trip id.
                FeedBackActivity.start(context, tripInfo?.id ?: -1L)
            }
        }
    }

    override fun savePersonalInfo(name: String?, surname: String?, patronymic: String?) {
        launchWithView(scope) {
            profileInteractor.setFio(name, surname, patronymic)
            // The profile is saved after the name is set. On success the trip is reloaded, so the
            // seats picker uses the new free seat count; zero free seats shows nothing.
            val result = profileInteractor.saveProfile(false)
            hideLoader()
            if (result?.success == true) {
                updateJointTripInfo()
                val freeSeats = tripInfo?.freeSeats ?: 0
                if (freeSeats > 0) showSeatsPicker(freeSeats)
                return@launchWithView
            }
            showMessage(result?.message ?: getStringResource(R.string.ProgramErrorMsg))
        }
    }

    override fun bookSeats(seats: Int) {
        launchWithView(scope) {
            showLoader(null, null, -1, null)
            // A thrown error becomes a null result and shows the generic error message.
            val result = runCatching { jointTripInteractor.bookSeats(tripInfo?.id, seats) }.getOrNull()
            if (result?.success == true) {
                // The view's seat count is updated before the reload. A server message stays up
                // for 3000 ms before the main screen opens; this path does not close the screen.
                onSeatsChanged(seats)
                onSeatsConfirmed()
                updateJointTripInfo()
                if (result.message.isNullOrEmpty()) {
                    hideLoader()
                    navigateInteractor.navigate("MAIN", Bundle())
                } else {
                    showLoader(result.message, null, 3000L) {
                        hideLoader()
                        navigateInteractor.navigate("MAIN", Bundle())
                    }
                }
                return@launchWithView
            }
            hideLoader()
            showMessage(result?.message ?: getStringResource(R.string.ProgramErrorMsg))
        }
    }

    /** The confirmed cancel dialog: the reservation is cancelled and the trip forgotten. */
    override fun confirm() {
        launchWithView(scope) {
            showLoader(null, null, -1, null)
            val cancelResult = runCatching { jointTripInteractor.cancelJointTrip(tripInfo?.id) }.getOrNull()
            if (cancelResult?.success == true) {
                // The trip is removed and its contacts cleared before leaving, so the main screen
                // no longer lists it.
                tripInfo?.id?.let { tripId -> tripsInteractor.removeTrip(tripId) }
                tripContactsInteractor.clearContacts(tripInfo?.id)
                if (cancelResult.message.isNullOrEmpty()) {
                    hideLoader()
                    navigateInteractor.navigate("MAIN", Bundle())
                    close()
                } else {
                    showLoader(cancelResult.message, null, 3000L) {
                        hideLoader()
                        navigateInteractor.navigate("MAIN", Bundle())
                        close()
                    }
                }
                return@launchWithView
            }
            hideLoader()
            showMessage(cancelResult?.message ?: getStringResource(R.string.ProgramErrorMsg))
        }
    }

    private fun tryToShowOnboarding() {
        launchWithView(scope) {
            // Only the trip owner sees the onboarding, and only while onboardingInteractor reports
            // "SHARED_DETAILS" as not yet shown.
            if (tripInfo?.owner != true) return@launchWithView
            if (!onboardingInteractor.isShown("SHARED_DETAILS")) {
                openOnboarding("SHARED_DETAILS")
            }
        }
    }
}
