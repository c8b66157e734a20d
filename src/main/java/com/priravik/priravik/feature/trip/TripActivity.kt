package com.priravik.priravik.feature.trip

import analytics.ScreenInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import app.model.KeyValue
import app.databinding.ActivityTripBinding
import app.order.OrderStatus
import com.priravik.base.R
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.edittrip.EditTripActivity
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.ticket.TicketActivity
import com.priravik.priravik.feature.trip.cancel.CancelReasonsViewModel
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.interactor.TripEventRepository
import app.interactor.TripRepository
import app.trip.CancelReasonsFinder
import com.priravik.priravik.api.PriravikApi
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import offers.ui.OffersAdapter
import androidx.lifecycle.lifecycleScope
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.launch
import speedup.SpeedUpSearchDialog

/**
 * The active trip: its status, driver and price, the time and distance left, and the actions of
 * the moment (cancel, rate, contact support).
 */
class TripActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: TripViewModelFactory

    @Inject
    lateinit var tripRepository: TripRepository

    @Inject
    lateinit var tripEventRepository: TripEventRepository

    @Inject
    lateinit var serverApi: PriravikApi

    private lateinit var binding: ActivityTripBinding
    private val viewModel: TripViewModel by viewModels { viewModelFactory }

    /** The cancel-reasons sheet's model: the reasons the server offers for this trip. */
    private val cancelReasons: CancelReasonsViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CancelReasonsViewModel(tripRepository, CancelReasonsFinder(serverApi), tripEventRepository) as T
        }
    }

    /** The user asked to cancel: the reasons, once loaded, are offered once. */
    private var cancelAsked = false

    /** The cancel reason last picked, for the cancel asked once more. */
    private var pickedReason: KeyValue? = null

    override fun getSession(): ScreenInfo = ScreenInfo("TripActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTripBinding.inflate(layoutInflater)
        if (!setContentViewSafely(binding.root)) return
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeActionContentDescription(R.string.back)
            setTitle(R.string.TitleRide)
        }

        viewModel.currentTripLive.observe(this) {
            showTrip(it)
            startListening()
        }
        viewModel.isLoadingLive.observe(this) { loading ->
            binding.progress.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        viewModel.etaState.observe(this) { (minutes, km) ->
            binding.tvEta.text = if (minutes > 0) getString(R.string.trip_eta_fmt, minutes, km) else ""
        }
        viewModel.statusText.observe(this) { message -> if (!message.isNullOrBlank()) showSnackbar(message, 0) }
        viewModel.cancelResult.observe(this) { message -> if (!message.isNullOrBlank()) showSnackbar(message, 0) }
        viewModel.dismissLive.observe(this) { finish() }
        // The server offers to search longer (ExtendWaitTime): the yes goes to the server, then the offer closes.
        binding.bWaitLonger.setOnClickListener { viewModel.addWaitTime() }
        viewModel.closeEvent2.observe(this) { binding.bWaitLonger.visibility = View.GONE }

        // Cancel: the server's reasons are offered; the one picked goes through the view model's
        // selectCancelReason, whose event (squareEvent) cancels the trip with it.
        binding.bCancel.setOnClickListener {
            val trip = viewModel.currentTripLive.value ?: return@setOnClickListener
            viewModel.tryToShowCancelReasons(viewModel.offers.value?.size ?: 0)
            cancelAsked = true
            cancelReasons.init(this, bundleOf("extraTripId" to trip.id))
        }
        cancelReasons.cancelTypes.observe(this) { types ->
            if (!cancelAsked || types.isNullOrEmpty() || supportFragmentManager.isStateSaved) return@observe
            cancelAsked = false
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.CancelTrip)
                .setItems(types.map { it.value.orEmpty() }.toTypedArray()) { _, which ->
                    pickedReason = types[which]
                    viewModel.selectCancelReason(types[which])
                }
                .setNegativeButton(R.string.Cancel, null)
                .show()
        }
        cancelReasons.error.observe(this) { message ->
            cancelAsked = false
            showSnackbar(message ?: getString(R.string.ProgramErrorMsg), 0)
        }
        viewModel.squareEvent.observe(this) { (_, reason) -> viewModel.cancelTrip(reason) }
        // A reason the trip's cancel must be asked once more for (cancel): on yes it cancels with that reason.
        viewModel.cancel.observe(this) { (tripId, _, _) ->
            val reason = pickedReason ?: return@observe
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.WantToCancelTrip)
                .setPositiveButton(R.string.Yes) { _, _ -> viewModel.confirmCancel(tripId, reason) }
                .setNegativeButton(R.string.No, null)
                .show()
        }
        binding.bLike.setOnClickListener { viewModel.submitRating(true) }
        binding.bDislike.setOnClickListener { viewModel.submitRating(false) }
        binding.bSupport.setOnClickListener { viewModel.createTicketOrOpenExists() }
        // Support: the trip's one ticket opens, its several open its support list, none starts a ticket bound to it.
        viewModel.ticketRoute.observe(this) { ticket -> TicketActivity.open(this, ticket) }
        viewModel.ticketsForTrip.observe(this) { tripId -> FeedBackActivity.start(this, tripId) }
        viewModel.createTicket.observe(this) { type -> TicketActivity.startNew(this, viewModel.currentTripLive.value?.id, type, true) }
        // Auction offers: the drivers' offers, each to accept or decline before it expires.
        val offersAdapter = OffersAdapter(this, emptyList(), object : OffersAdapter.OfferActionListener {
            // The server withdraws an expired offer itself (offer/del over the socket).
            override fun onOfferExpired(offerId: String) {}
            override fun onAcceptOffer(offerId: String) = viewModel.acceptOffer(offerId)
            override fun onDeclineOffer(offerId: String) = viewModel.declineOffer(offerId)
        }, 0L, 0L)
        binding.rvOffers.layoutManager = LinearLayoutManager(this)
        binding.rvOffers.adapter = offersAdapter
        viewModel.offers.observe(this) { offers ->
            val open = offers.orEmpty().filter { it.orderId == viewModel.currentTripLive.value?.id }
            offersAdapter.submitOffers(open)
            binding.rvOffers.visibility = if (open.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // The receipt of a completed trip goes to the e-mail the user gives.
        binding.bReceipt.setOnClickListener {
            val email = android.widget.EditText(this).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                setHint(R.string.trip_receipt_email)
            }
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.trip_receipt)
                .setView(email)
                .setPositiveButton(R.string.Ok) { _, _ -> viewModel.sendReceipt(email.text.toString().trim()) }
                .setNegativeButton(R.string.Cancel, null)
                .show()
        }
        viewModel.receiptResult.observe(this) { (response, _) ->
            showSnackbar(response?.message ?: getString(R.string.ProgramErrorMsg), 0)
        }
        // The trip's route saved as a favourite; the button waits while it is saved.
        binding.bFavorite.setOnClickListener { viewModel.createFavorite(null, null, null) }
        viewModel.buttonStatesLive.observe(this) { (_, saving) -> binding.bFavorite.isEnabled = !saving }
        // Speed up the search: the server's offer in its sheet; the price agreed goes to the server.
        viewModel.tripState.observe(this) { state ->
            binding.bSpeedUp.visibility = if (state.isSpeedSearchPanelVisible) View.VISIBLE else View.GONE
        }
        binding.bSpeedUp.setOnClickListener {
            lifecycleScope.launch {
                val offer = viewModel.getSpeedUpSearchDataset() ?: return@launch
                SpeedUpSearchDialog.create(offer) { mode, value -> lifecycleScope.launch { viewModel.speedUpSearchConfirm(mode, value) } }
                    .show(supportFragmentManager, "speedUp")
            }
        }
        viewModel.actionMessage.observe(this) { message -> if (!message.isNullOrBlank()) showSnackbar(message, 0) }
        // Edit the trip while the server allows changes: the editor opens in the trip's city, and its end
        // restores the city and reloads the trip.
        val editor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.editTripComplete(false) }
        binding.bEdit.setOnClickListener { viewModel.editTrip(null, false) }
        viewModel.callToDialogLive.observe(this) { (id, category, payments) ->
            editor.launch(EditTripActivity.createTripIntent(this, id, category, payments))
        }
        binding.bChat.setOnClickListener {
            viewModel.currentTripLive.value?.let { ChatActivity.start(this, it.id) }
        }

        viewModel.init(intent)
    }

    /** Whether the screen follows the trip's auction, picture and trip updates (between start and stop). */
    private var listening = false

    /** Follows the trip once it is known; the view model ends this in [onStop]. */
    private fun startListening() {
        if (listening) return
        if (viewModel.currentTripLive.value == null) return
        listening = true
        viewModel.reload(false)
    }

    override fun onStart() {
        super.onStart()
        startListening()
    }

    override fun onStop() {
        if (listening) viewModel.stopListening()
        listening = false
        super.onStop()
    }

    private fun showTrip(trip: OrderStatus) {
        binding.tvStatus.text = trip.statusText ?: trip.driverStatus
        binding.tvDriver.text = listOfNotNull(trip.driver, trip.car).joinToString(" · ")
        binding.tvPrice.text = trip.priceString
        binding.bCancel.visibility = if (trip.isActive) View.VISIBLE else View.GONE
        binding.bEdit.visibility = if (trip.allowedChangesResponse?.isAllowedChange == true) View.VISIBLE else View.GONE
        binding.bWaitLonger.visibility = if (trip.isEntered && trip.extendWaitTime > 0) View.VISIBLE else View.GONE
        // The chat with the driver is offered once a driver is assigned and while the trip runs.
        binding.bChat.visibility = if (trip.isActive && !trip.driver.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.bReceipt.visibility = if (trip.isClosedAndNotCancelled) View.VISIBLE else View.GONE
        val canRate = trip.isAllowReview
        binding.bLike.visibility = if (canRate) View.VISIBLE else View.GONE
        binding.bDislike.visibility = if (canRate) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
