package com.priravik.priravik.feature.trip

import analytics.ScreenInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import app.databinding.ActivityTripBinding
import app.order.OrderStatus
import com.priravik.base.R
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.core.BaseActivity
import javax.inject.Inject

/**
 * The active trip: its status, driver and price, the time and distance left, and the actions of
 * the moment (cancel, rate, contact support).
 */
class TripActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: TripViewModelFactory

    private lateinit var binding: ActivityTripBinding
    private val viewModel: TripViewModel by viewModels { viewModelFactory }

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
        viewModel.closeEvent2.observe(this) { finish() }

        binding.bCancel.setOnClickListener { viewModel.cancelTrip(null) }
        binding.bLike.setOnClickListener { viewModel.submitRating(true) }
        binding.bDislike.setOnClickListener { viewModel.submitRating(false) }
        binding.bSupport.setOnClickListener { viewModel.createTicketOrOpenExists() }
        // Auction offers: the button shows how many there are and lists them to accept one.
        viewModel.offers.observe(this) { offers ->
            val count = offers?.size ?: 0
            binding.bOffers.visibility = if (count > 0) View.VISIBLE else View.GONE
            binding.bOffers.text = getString(R.string.h5_trip_offers, count)
        }
        binding.bOffers.setOnClickListener {
            val offers = viewModel.offers.value.orEmpty()
            if (offers.isEmpty() || supportFragmentManager.isStateSaved) return@setOnClickListener
            val titles = offers.map { offer ->
                listOfNotNull(offer.price(), offer.car(), offer.feedTime()).filter { it.isNotBlank() }.joinToString(" · ")
            }.toTypedArray()
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.h5_trip_offers, offers.size))
                .setItems(titles) { _, which -> offers.getOrNull(which)?.id()?.let { viewModel.acceptOffer(it) } }
                .setNegativeButton(R.string.Cancel, null)
                .show()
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
        if (listening || !lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) return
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
        // The chat with the driver is offered once a driver is assigned and while the trip runs.
        binding.bChat.visibility = if (trip.isActive && !trip.driver.isNullOrBlank()) View.VISIBLE else View.GONE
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
