/*
 * One support ticket screen. The companion builds the intents for a new ticket (type, trip flag,
 * optional bound ride) or for an existing one. All intent extras go unread here into the injected
 * TicketViewModelFactory. onCreate binds each LiveData of the view model to the screen: title,
 * progress, send button, message list with rating row, footer and input panel, send and rate
 * results, closing, dialing and contact replies. Sending, rating, the call menu and contact picks
 * flow back into the view model.
 */
package com.priravik.priravik.feature.ticket

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.net.Uri
import app.order.ContactInfo
import ui.callmethods.CallMethodsFragment
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.ActivityTicketBinding
import app.interactor.NetworkHelper
import app.model.KeyValue
import app.model.Order
import app.model.Ticket
import com.priravik.base.R
import javax.inject.Inject

/**
 * One support ticket: its messages (refreshed while the screen is open), a field to write to
 * support, and the rating row once support has answered.
 */
class TicketActivity : TicketActivityBase(), TicketMessagesAdapter.MessageCallbacks, CallMethodsFragment.CallMethodsListener {

    companion object {
        private const val EXTRA_TICKET = "ticket_extra"
        private const val EXTRA_TICKET_TYPE = "ticket_type_extra"
        private const val EXTRA_FROM_TRIP = "from_trip_extra"
        private const val EXTRA_NEW_TICKET = "new_ticket"
        private const val EXTRA_BOUND_RIDE = "bound_ride_id_extra"

        /** Opens a new ticket of [type], bound to the ride [boundRideId] unless it is -1 or null. */
        fun startNew(context: Context, boundRideId: Long?, type: KeyValue?, fromTrip: Boolean) {
            // A new ticket is always flagged true and carries no EXTRA_TICKET.
            val intent = Intent(context, TicketActivity::class.java)
                .putExtra(EXTRA_TICKET_TYPE, type)
                .putExtra(EXTRA_FROM_TRIP, fromTrip)
                .putExtra(EXTRA_NEW_TICKET, true)
            // -1 counts as no ride; startNew(ctx, -1L, type, false) adds no EXTRA_BOUND_RIDE, so
            // the ticket is not bound.
            if (boundRideId != null && boundRideId != -1L) intent.putExtra(EXTRA_BOUND_RIDE, boundRideId)
            context.startActivity(intent)
        }

        fun start(context: Context, boundRideId: Long?, type: KeyValue?, fromTrip: Boolean) =
            startNew(context, boundRideId, type, fromTrip)

        /** Opens an existing ticket. */
        fun start(context: Context, ticket: Ticket) {
            // An existing ticket is flagged false and carries no type, trip flag or ride.
            context.startActivity(
                Intent(context, TicketActivity::class.java)
                    .putExtra(EXTRA_TICKET, ticket)
                    .putExtra(EXTRA_NEW_TICKET, false)
            )
        }

        fun open(context: Context, ticket: Ticket) = start(context, ticket)
    }

    @Inject
    lateinit var networkHelper: NetworkHelper

    /**
     * Read only inside the viewModel provider lambda, so it must be injected before viewModel is
     * first accessed.
     */
    @Inject
    lateinit var viewModelFactory: TicketViewModelFactory

    private lateinit var binding: ActivityTicketBinding
    private lateinit var adapter: TicketMessagesAdapter

    /**
     * The whole extras bundle goes to the factory, or an empty Bundle when the intent or its
     * extras are null; viewModels calls this only when no TicketViewModel is retained yet.
     */
    private val viewModel: TicketViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                viewModelFactory.create(intent?.extras ?: Bundle()) as T
        }
    }

    override fun getSession(): ScreenInfo = ScreenInfo("TicketActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTicketBinding.inflate(layoutInflater)
        if (!setContentViewSafely(binding.root)) return
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeActionContentDescription(R.string.back)
        }

        adapter = TicketMessagesAdapter(this, mutableListOf(), this)
        // stackFromEnd keeps a short list anchored at the bottom, next to the input.
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = adapter

        viewModel.getTicketTitle().observe(this) { supportActionBar?.title = it }
        viewModel.isLoadingState().observe(this) { loading ->
            binding.progress.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        // A null sending value counts as not sending, so the button stays enabled.
        viewModel.isSendingState().observe(this) { sending -> binding.bSend.isEnabled = sending != true }
        // The list is replaced wholesale and fully redrawn, then scrolled to the last adapter
        // item; with 5 items it scrolls to position 4.
        viewModel.getMessagesState().observe(this) { data ->
            adapter.setMessages(data.messages.toMutableList())
            adapter.setRateTicket(data.rateTicket, data.rateTicketText)
            adapter.notifyDataSetChanged()
            if (adapter.itemCount > 0) binding.rvMessages.scrollToPosition(adapter.itemCount - 1)
        }
        viewModel.getFooterState().observe(this) { footer ->
            binding.tvFooter.text = listOfNotNull(footer.title, footer.text).joinToString("\n")
            binding.tvFooter.visibility = if (binding.tvFooter.text.isNullOrBlank()) View.GONE else View.VISIBLE
            // Writing is possible in an open ticket, or in a closed one that allows posting;
            // closed without that permission hides the input panel.
            val canWrite = footer.canPostInClosedTicket || !footer.isTicketClosed
            binding.inputPanel.visibility = if (canWrite) View.VISIBLE else View.GONE
        }
        // The input is cleared only on success, while a non-blank message is shown either way.
        viewModel.getSendMessageResult().observe(this) { (success, message) ->
            if (success) binding.etMessage.setText("")
            if (!message.isNullOrBlank()) showSnackbar(message, 0)
        }
        viewModel.getRateResultLive().observe(this) { (_, message) ->
            if (!message.isNullOrBlank()) showSnackbar(message, 0)
        }
        // Any emission closes the screen, whatever its value.
        viewModel.getCloseEvent().observe(this) { finish() }
        // Asking for a call: a number to dial, or the server's answer to the request.
        viewModel.getCallNumber().observe(this) { number ->
            if (!number.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
        }
        viewModel.getContactText().observe(this) { if (!it.isNullOrBlank()) showSnackbar(it, 0) }

        binding.bSend.setOnClickListener {
            // Whitespace is trimmed first, so "   " counts as empty and only marks the field with
            // an error; nothing is sent.
            val text = binding.etMessage.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                binding.etMessage.error = getString(R.string.EmptyFields)
            } else {
                viewModel.sendMessage(text)
            }
        }
    }

    /**
     * The ticket argument is not used; the result is the status of the bound trip's first value as
     * text, or null until that trip is loaded.
     */
    override fun getMessageText(ticket: Order): String? =
        viewModel.getBoundTripState().value?.first?.status?.toString()

    override fun onRatingSelected(rating: String) {
        viewModel.rateTicket(rating)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is added in code, not from a menu resource, and is handled in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, R.id.action_call, Menu.NONE, R.string.call)
        return super.onCreateOptionsMenu(menu)
    }

    // The ways to reach support, as a sheet; the one picked goes to the view model.
    override fun acceptsPlace(place: String?): Boolean = false
    /**
     * Cancelling or closing the contact sheet needs no action here.
     */
    override fun onCancel3() {}
    override fun onClose() {}
    /**
     * The picked contact and the tryContactDriver flag go unchanged to the view model.
     */
    override fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean) =
        viewModel.contactDriver(contact, tryContactDriver)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.action_call) {
            // The sheet gets the bound ride id as it is now, which is null if the view model has
            // not set it yet.
            CallMethodsFragment.newInstance(viewModel.getBoundRideId().value, "ticket", this, forFeedback = false)
                .show(supportFragmentManager, "call_methods")
            return true
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
