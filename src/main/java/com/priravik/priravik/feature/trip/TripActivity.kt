package com.priravik.priravik.feature.trip

import analytics.ScreenInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import app.databinding.ActivityTripBinding
import app.order.OrderStatus
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity

/**
 * The active trip: its status, driver and price, the time and distance left, and the actions of
 * the moment (cancel, rate, contact support).
 */
class TripActivity : BaseActivity() {

    private lateinit var binding: ActivityTripBinding
    private val viewModel: TripViewModel by viewModels()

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

        viewModel.currentTripLive.observe(this) { showTrip(it) }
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

        viewModel.init(intent)
    }

    private fun showTrip(trip: OrderStatus) {
        binding.tvStatus.text = trip.statusText ?: trip.driverStatus
        binding.tvDriver.text = listOfNotNull(trip.driver, trip.car).joinToString(" · ")
        binding.tvPrice.text = trip.priceString
        binding.bCancel.visibility = if (trip.isActive) View.VISIBLE else View.GONE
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
